package net.ralsania.datatable.edit;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A column added in the edit layer. Its cells hold {@link #defaultValue()} until edited; edits and
 * metadata edits are keyed by {@link #syntheticName()}.
 */
public record AddedColumn(String syntheticName, String name, @Nullable String label, DataValueType type, int length,
        @Nullable String displayFormat, IDataValue defaultValue, InsertAnchor insertAfter) {
}
