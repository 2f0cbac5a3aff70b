package net.ralsania.datatable.manager.local.core;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The content of a table as read from or written to a file: columns and row-major values.
 */
record LocalTableData(String name, @Nullable String label, List<DataTableColumnMeta> columns, List<IDataValue[]> rows) {
}
