package net.ralsania.datatable.edit;

import org.jspecify.annotations.Nullable;

/**
 * A pending metadata edit of a column; a null part keeps the column's own value.
 */
public record ColumnMetaEdit(@Nullable String newName, @Nullable String newLabel, @Nullable String newDisplayFormat) {
}
