/*
 * Immutable integer cell value, built directly or through Lombok's Jackson-ready builder. Its text
 * form is the decimal long.
 */
package net.ralsania.datatable.values;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.extern.jackson.Jacksonized;

/** An integer value. */
@EqualsAndHashCode
@Builder
@Jacksonized
public final class DataValueLong implements IDataValue {
	private final long value;

	public DataValueLong(long aValue) {
		value = aValue;
	}

	public long getLong() {
		return value;
	}

	/**
	 * The boxed Long lets DataValueSupport.compare order two longs exactly rather than as doubles.
	 */
	@Override
	public Long getValue() {
		return value;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.LONG;
	}

	@Override
	public String getValueAsString() {
		return Long.toString(value);
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
