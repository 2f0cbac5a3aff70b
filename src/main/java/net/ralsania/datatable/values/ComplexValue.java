package net.ralsania.datatable.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A structured value, e.g. a list or an object of a JSON source. */
@Getter
@EqualsAndHashCode
public final class ComplexValue implements IDataValue {
	private final Object value;

	/**
	 * The property name matches the field Jackson writes, so a written value reads back into the
	 * same object.
	 */
	@JsonCreator
	public ComplexValue(@JsonProperty("value") Object aValue) {
		value = aValue;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.COMPLEX;
	}

	@Override
	public String getValueAsString() {
		// String.valueOf gives "null" for a null value instead of throwing.
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
