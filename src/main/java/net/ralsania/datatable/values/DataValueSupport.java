package net.ralsania.datatable.values;

import java.math.BigDecimal;
import java.math.MathContext;

import org.jspecify.annotations.Nullable;

/** Conversion, cleaning and comparison of cell values. */
public class DataValueSupport {
	/**
	 * 15 significant digits, e.g. 0.30000000000000004 rounds to 0.300000000000000 and strips to
	 * 0.3.
	 */
	private static final MathContext CLEAN_CONTEXT = new MathContext(15);
	/** At most this many significant digits may remain for a rounded value to count as cleaned. */
	private static final int CLEAN_MAX_PRECISION = 13;

	/**
	 * Converts {@code aValue} to a value of type {@code aType}. Text is parsed; null, blank text and NaN
	 * give a missing value for the non-text types.
	 *
	 * @throws NumberFormatException where the text does not parse as the type
	 */
	public static IDataValue getAsDataValue(@Nullable Object aValue, DataValueType aType) {
		// An existing value is returned unchanged even when its type differs from aType.
		if (aValue instanceof IDataValue dv) {
			return dv;
		}
		if (aValue instanceof MissingValue mv) {
			return new DataValueMissing(mv);
		}
		// Text types never become missing: null gives empty text.
		if (aType == DataValueType.STRING || aType == DataValueType.OTHER) {
			return new DataValueString(aValue == null ? "" : aValue.toString());
		}
		if (aType == DataValueType.VARIABLE) {
			// String.valueOf turns null into the column name "null".
			return new DataValueVariable(String.valueOf(aValue));
		}
		// A null complex value falls through to the missing check below.
		if (aType == DataValueType.COMPLEX && aValue != null) {
			return new ComplexValue(aValue);
		}
		String text = aValue == null ? "" : aValue.toString().trim();
		// A lone "." is read as missing.
		if (text.isEmpty() || ".".equals(text) || aType == DataValueType.MISSING) {
			return new DataValueMissing(MissingValue.MIS);
		}
		return switch (aType) {
			// A Number is truncated, e.g. 2.7 gives 2; text must be an integer, so "2.0" throws.
			case LONG -> new DataValueLong(aValue instanceof Number n ? n.longValue() : Long.parseLong(text));
			case DOUBLE -> {
				double d = aValue instanceof Number n ? n.doubleValue() : Double.parseDouble(text);
				// A NaN keeps its missing kind when its bits match one, otherwise it becomes MIS.
				yield Double.isNaN(d) ? new DataValueMissing(MissingValue.forValue(d, MissingValue.MIS)) : new DataValueDouble(d);
			}
			case BOOLEAN -> {
				if (aValue instanceof Boolean b) {
					yield new DataValueBoolean(b);
				}
				// Boolean.parseBoolean alone would turn any other text into false.
				if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
					throw new NumberFormatException("not a boolean: " + text);
				}
				yield new DataValueBoolean(Boolean.parseBoolean(text));
			}
			// Every current constant is handled above, so a new type needs its own case.
			default -> throw new IllegalArgumentException("no conversion to " + aType);
		};
	}

	/** Value of a new cell of type {@code aType}: empty text, false, or missing. */
	public static IDataValue defaultForType(DataValueType aType) {
		return switch (aType) {
			case STRING, OTHER -> new DataValueString("");
			case BOOLEAN -> new DataValueBoolean(false);
			default -> new DataValueMissing(MissingValue.MIS);
		};
	}

	public static boolean isEmptyOrMissing(@Nullable IDataValue aValue) {
		// Blank text counts as empty although a DataValueString is never missing.
		return aValue == null || aValue.isMissingOrInvalid() || aValue.getValueAsString().isBlank();
	}

	/**
	 * A double with binary rounding noise (e.g. 0.30000000000000004) rounded to its short decimal form;
	 * any other value is returned as the same instance, so identity tells whether it was cleaned. A formatted
	 * value is cleaned on its native value and keeps its display text.
	 */
	public static IDataValue getCleanedValue(IDataValue aValue) {
		if (aValue instanceof DataValueFormatted f) {
			IDataValue n = getCleanedValue(f.getNativeValue());
			return n == f.getNativeValue() ? f : new DataValueFormatted(n, f.getFormattedValue());
		}
		// new BigDecimal(double) throws on NaN and infinity.
		if (aValue instanceof DataValueDouble d && !d.isMissingOrInvalid() && !Double.isInfinite(d.getValue())) {
			// The constructor takes the exact binary value, so the noise is visible to rounding.
			BigDecimal rounded = new BigDecimal(d.getValue()).round(CLEAN_CONTEXT).stripTrailingZeros();
			double r = rounded.doubleValue();
			// Only short results count as noise, e.g. 0.3 has precision 1; a new instance is made
			// only when the double changes.
			if (rounded.precision() <= CLEAN_MAX_PRECISION && r != d.getValue()) {
				return new DataValueDouble(r);
			}
		}
		return aValue;
	}

	/** Ascending order of values; missing values sort first. Numbers compare numerically, text by code point. */
	public int compare(@Nullable IDataValue aValue1, @Nullable IDataValue aValue2) {
		// Case-sensitive, as the static form with true.
		return compare(aValue1, aValue2, true);
	}

	/** As {@link #compare(IDataValue, IDataValue)}; {@code aCaseSensitive == false} compares text ignoring case. */
	public static int compare(@Nullable IDataValue aValue1, @Nullable IDataValue aValue2, boolean aCaseSensitive) {
		boolean mis1 = aValue1 == null || aValue1.isMissingOrInvalid();
		boolean mis2 = aValue2 == null || aValue2.isMissingOrInvalid();
		if (mis1 || mis2) {
			// Missing and null sort first; two missing values are equal, whatever their kind.
			return Boolean.compare(!mis1, !mis2);
		}
		Object v1 = aValue1.getValue();
		Object v2 = aValue2.getValue();
		if (v1 instanceof Long l1 && v2 instanceof Long l2) {
			// Exact for longs; through double, longs above 2^53 could compare equal.
			return Long.compare(l1, l2);
		}
		if (v1 instanceof Number n1 && v2 instanceof Number n2) {
			// Mixed long and double compare as doubles, so 3 equals 3.0.
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
		if (v1 instanceof Boolean b1 && v2 instanceof Boolean b2) {
			return Boolean.compare(b1, b2);
		}
		// Other mixes, e.g. a number against text, compare as text, so "10" sorts before "9".
		String s1 = aValue1.getValueAsString();
		String s2 = aValue2.getValueAsString();
		return aCaseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
	}
}
