package net.ralsania.datatable.values;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

/** A reference to another column, e.g. the right side of a column-to-column comparison. */
@Getter
@EqualsAndHashCode
@Builder
@Jacksonized
public final class DataValueVariable implements IDataValue {
	/** Name of the column referred to. */
	private final String value;

	/**
	 * Holds the name of the referenced column, not its value.
	 */
	public DataValueVariable(String aValue) {
		value = aValue;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.VARIABLE;
	}

	@Override
	public String getValueAsString() {
		// The column name; compare orders variables as text.
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
