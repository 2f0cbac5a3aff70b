package net.ralsania.datatable.values;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A structured value, e.g. a list or an object of a JSON source. */
@Getter
@EqualsAndHashCode
public final class ComplexValue implements IDataValue {
	private final Object value;

	public ComplexValue(Object aValue) {
		value = aValue;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.COMPLEX;
	}

	@Override
	public String getValueAsString() {
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
