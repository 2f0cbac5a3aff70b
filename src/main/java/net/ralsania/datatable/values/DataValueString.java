/*
 * Immutable text cell value whose text form and toString are the wrapped string itself. It never
 * reports as missing, though DataValueSupport.isEmptyOrMissing treats blank text as empty.
 */
package net.ralsania.datatable.values;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

/** A text value. */
@Getter
@EqualsAndHashCode
@Builder
@Jacksonized
public final class DataValueString implements IDataValue {
	private final String value;

	public DataValueString(String aValue) {
		value = aValue;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.STRING;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
