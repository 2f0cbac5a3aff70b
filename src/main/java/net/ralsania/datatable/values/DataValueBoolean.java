/*
 * Immutable boolean cell value. Lombok's builder with Jacksonized lets Jackson build it through
 * the builder, and equality compares the wrapped primitive.
 */
package net.ralsania.datatable.values;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.extern.jackson.Jacksonized;

/** A boolean value. */
@EqualsAndHashCode
@Builder
@Jacksonized
public final class DataValueBoolean implements IDataValue {
	private final boolean value;

	public DataValueBoolean(boolean aValue) {
		value = aValue;
	}

	/**
	 * Primitive accessor that avoids the boxing done by getValue.
	 */
	public boolean getBoolean() {
		return value;
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.BOOLEAN;
	}

	@Override
	public String getValueAsString() {
		return Boolean.toString(value);
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
