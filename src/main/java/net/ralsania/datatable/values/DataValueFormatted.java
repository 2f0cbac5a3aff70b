/*
 * Wraps a native cell value together with an optional display text. Type, value, string, number
 * and missing checks all delegate to the native value, so comparisons and arithmetic ignore the
 * label and only toString shows it.
 */
package net.ralsania.datatable.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** A value together with its display form (e.g. the decoded label of a format). */
@Getter
@EqualsAndHashCode
public final class DataValueFormatted implements IDataValue {
	private final IDataValue nativeValue;
	private final @Nullable String formattedValue;

	@JsonCreator
	public DataValueFormatted(@JsonProperty("nativeValue") IDataValue aNativeValue,
			@JsonProperty("formattedValue") @Nullable String aFormattedValue) {
		nativeValue = aNativeValue;
		formattedValue = aFormattedValue;
	}

	@Override
	public DataValueType getType() {
		return nativeValue.getType();
	}

	@Override
	public @Nullable Object getValue() {
		return nativeValue.getValue();
	}

	@Override
	public String getValueAsString() {
		return nativeValue.getValueAsString();
	}

	@Override
	public boolean isMissingOrInvalid() {
		return nativeValue.isMissingOrInvalid();
	}

	@Override
	public @Nullable Number getValueAsNumber() {
		return nativeValue.getValueAsNumber();
	}

	@Override
	public String toString() {
		// A null display text falls back to the native string; for example, a long 1 labelled
		// "Yes" prints Yes, and without a label it prints 1.
		return formattedValue != null ? formattedValue : getValueAsString();
	}
}
