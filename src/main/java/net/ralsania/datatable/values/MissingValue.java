package net.ralsania.datatable.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of a missing cell value. Each kind has its own NaN bit pattern, so that a missing value
 * kept in a double column can be told apart again by {@link #forValue(double, MissingValue)}.
 */
public final class MissingValue {
	/** Plain missing value. */
	public static final MissingValue MIS = new MissingValue(".", 0x7ff8000000000100L);
	/** Value that could not be read or parsed. */
	public static final MissingValue MIS_ERROR = new MissingValue("?", 0x7ff8000000000200L);
	/** Missing for an unknown reason, e.g. a NaN of the source. */
	public static final MissingValue MIS_UNKNOWN = new MissingValue(".", 0x7ff8000000000300L);

	private final String text;
	/**
	 * Written as the long bit pattern and read back through forBits.
	 */
	@JsonValue
	private final long nanBits;

	private MissingValue(String aText, long aNanBits) {
		text = aText;
		nanBits = aNanBits;
	}

	/** The NaN that encodes this missing value in a double column. */
	public double asDouble() {
		// Each kind's own NaN bits, so forValue can recover the kind later.
		return Double.longBitsToDouble(nanBits);
	}

	/** The missing value that {@code aValue} encodes, {@code aDefault} for any other NaN or number. */
	public static MissingValue forValue(double aValue, MissingValue aDefault) {
		// Raw bits, because doubleToLongBits collapses every NaN to one pattern and would lose the
		// kind.
		long bits = Double.doubleToRawLongBits(aValue);
		// Compares bits, not text, since MIS and MIS_UNKNOWN share ".".
		for (MissingValue mv : new MissingValue[] { MIS, MIS_ERROR, MIS_UNKNOWN }) {
			if (mv.nanBits == bits) {
				return mv;
			}
		}
		// Also for ordinary numbers and foreign NaNs.
		return aDefault;
	}

	/** The kind whose bit pattern Jackson wrote. */
	@JsonCreator
	static MissingValue forBits(long aNanBits) {
		// An unknown pattern reads as MIS, so only the three constants ever exist and == compares
		// kinds.
		return forValue(Double.longBitsToDouble(aNanBits), MIS);
	}

	@Override
	public String toString() {
		return text;
	}
}
