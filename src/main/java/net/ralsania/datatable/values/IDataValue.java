package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/** A typed cell value. */
public interface IDataValue {

	DataValueType getType();

	/** The Java value: String, Long, Double, Boolean, a {@link MissingValue} or a complex object. */
	@Nullable Object getValue();

	String getValueAsString();

	default boolean isMissingOrInvalid() {
		return false;
	}

	default @Nullable Number getValueAsNumber() {
		return getValue() instanceof Number n ? n : null;
	}

	/** The numeric value, NaN where there is none. */
	default double getValueAsDouble() {
		Number n = getValueAsNumber();
		return n == null ? Double.NaN : n.doubleValue();
	}
}
