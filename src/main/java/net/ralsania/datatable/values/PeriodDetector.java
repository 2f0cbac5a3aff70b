package net.ralsania.datatable.values;

/**
 * Finds the repeating decimal period of a double that is exactly a fraction with a small denominator,
 * e.g. 1/3 = 0.(3) or 1/6 = 0.1(6).
 */
public final class PeriodDetector {
	/**
	 * Fractions with denominators up to this are tried.
	 */
	private static final long MAX_DENOMINATOR = 100_000L;
	private static final PeriodInfo NONE = new PeriodInfo(false, 0L, new int[0], new int[0], false);

	private PeriodDetector() {
	}

	/**
	 * @param negative     whether the value is negative
	 * @param integerPart  the absolute integer part
	 * @param preDigits    fraction digits ahead of the period
	 * @param periodDigits digits of the repeating period
	 * @param hasPeriod    whether a period was found
	 */
	public record PeriodInfo(boolean negative, long integerPart, int[] preDigits, int[] periodDigits, boolean hasPeriod) {
	}

	public static PeriodInfo analyze(double aValue) {
		double abs = Math.abs(aValue);
		// NaN, infinity and values of 1e12 or more report no period.
		if (Double.isNaN(aValue) || Double.isInfinite(aValue) || abs >= 1e12) {
			return NONE;
		}
		long intPart = (long) abs;
		double frac = abs - intPart;
		// continued fraction convergents h/k of the fraction part
		long h0 = 0, h1 = 1, k0 = 1, k1 = 0;
		double x = frac;
		// At most 40 continued fraction terms.
		for (int i = 0; i < 40 && k1 <= MAX_DENOMINATOR; i++) {
			long a = (long) Math.floor(x);
			long h2 = a * h1 + h0;
			long k2 = a * k1 + k0;
			h0 = h1; h1 = h2; k0 = k1; k1 = k2;
			if (k1 > MAX_DENOMINATOR) {
				break;
			}
			// Accepted only when the fraction reproduces the double exactly, e.g. 0.5 at 1/2.
			if ((double) (intPart * k1 + h1) / k1 == abs) {
				// The digits are those of the absolute value; the sign is kept apart.
				return digits(aValue < 0, intPart, h1, k1);
			}
			double rest = x - a;
			// The expansion ended without an exact match.
			if (rest == 0) {
				break;
			}
			x = 1 / rest;
		}
		return NONE;
	}

	private static PeriodInfo digits(boolean aNegative, long aInt, long aNum, long aDen) {
		// long division; the first repeated remainder marks the start of the period
		java.util.Map<Long, Integer> seen = new java.util.HashMap<>();
		java.util.List<Integer> ds = new java.util.ArrayList<>();
		long r = aNum % aDen;
		// A remainder is below aDen, so the loop stops within aDen digits, e.g. six for 1/7.
		while (r != 0 && !seen.containsKey(r)) {
			seen.put(r, ds.size());
			r *= 10;
			ds.add((int) (r / aDen));
			r %= aDen;
		}
		if (r == 0) {
			// Terminating fraction: all digits are pre-digits, e.g. 1/4 gives [2, 5].
			return new PeriodInfo(aNegative, aInt, ds.stream().mapToInt(Integer::intValue).toArray(), new int[0], false);
		}
		// E.g. 1/6: remainder 4 repeats after the digit 1, giving pre [1] and period [6].
		int start = seen.get(r);
		int[] all = ds.stream().mapToInt(Integer::intValue).toArray();
		return new PeriodInfo(aNegative, aInt, java.util.Arrays.copyOfRange(all, 0, start),
				java.util.Arrays.copyOfRange(all, start, all.length), true);
	}
}
