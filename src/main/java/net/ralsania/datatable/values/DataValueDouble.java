/*
 * Immutable double cell value whose text form drops the trailing .0 of integral values. NaN
 * reports as missing or invalid; infinities do not.
 */
package net.ralsania.datatable.values;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.extern.jackson.Jacksonized;

/** A floating point value; NaN counts as missing. */
@EqualsAndHashCode
@Builder
@Jacksonized
public final class DataValueDouble implements IDataValue {
	private final double value;

	public DataValueDouble(double aValue) {
		value = aValue;
	}

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.DOUBLE;
	}

	/** Integral values without fraction digits ("3" not "3.0"), others in their shortest exact form. */
	@Override
	public String getValueAsString() {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		// Below 1e15 an integral double fits a long exactly, so 3.0 prints as 3.
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		// BigDecimal.valueOf starts from the shortest decimal form, so 0.1 stays 0.1 and 1e20
		// prints without an exponent.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	@Override
	public boolean isMissingOrInvalid() {
		return Double.isNaN(value);
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
