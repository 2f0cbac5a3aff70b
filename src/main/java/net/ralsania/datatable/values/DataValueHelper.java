package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/** Helpers on cell values. */
public final class DataValueHelper {
	private DataValueHelper() {
	}

	/** Whether both values are equal; formatted values compare by their native value, all missing values are equal. */
	public static boolean valuesEqual(@Nullable IDataValue aValue1, @Nullable IDataValue aValue2) {
		// Two nulls are equal; one null equals nothing, not even a missing value.
		if (aValue1 == null || aValue2 == null) {
			return aValue1 == aValue2;
		}
		// Case-sensitive, so "a" and "A" differ.
		return DataValueSupport.compare(aValue1, aValue2, true) == 0;
	}
}
