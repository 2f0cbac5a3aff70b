/*
 * A missing cell that wraps one MissingValue kind. It always reports itself as missing, so
 * DataValueSupport.compare sorts it first and treats all missing values as equal, whatever their
 * kind.
 */
package net.ralsania.datatable.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A missing cell value. */
@Getter
@EqualsAndHashCode
public final class DataValueMissing implements IDataValue {
	private final MissingValue value;

	@JsonCreator
	public DataValueMissing(@JsonProperty("value") MissingValue aValue) {
		value = aValue;
	}

	@Override
	public DataValueType getType() {
		return DataValueType.MISSING;
	}

	@Override
	public String getValueAsString() {
		// Shows the text of the kind, for example "." or "?".
		return value.toString();
	}

	@Override
	public boolean isMissingOrInvalid() {
		return true;
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
