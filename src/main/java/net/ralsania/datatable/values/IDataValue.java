package net.ralsania.datatable.values;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jspecify.annotations.Nullable;

/** A typed cell value. Jackson reads and writes its fields, typed by the simple class name. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({ @Type(DataValueString.class), @Type(DataValueLong.class), @Type(DataValueDouble.class), @Type(DataValueBoolean.class),
		@Type(DataValueMissing.class), @Type(DataValueFormatted.class), @Type(DataValueVariable.class), @Type(ComplexValue.class) })
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface IDataValue {

	// Not written by Jackson, since only fields are detected.
	DataValueType getType();

	/** The Java value: String, Long, Double, Boolean, a {@link MissingValue} or a complex object. */
	@Nullable Object getValue();

	String getValueAsString();

	// Only types that can be missing override this.
	default boolean isMissingOrInvalid() {
		return false;
	}

	default @Nullable Number getValueAsNumber() {
		// Only numeric Java values count; text such as "5" gives null, not 5.
		return getValue() instanceof Number n ? n : null;
	}

	/** The numeric value, NaN where there is none. */
	default double getValueAsDouble() {
		Number n = getValueAsNumber();
		// A missing value therefore gives NaN here.
		return n == null ? Double.NaN : n.doubleValue();
	}
}
