/*
 * Shared helpers for building in-memory result tables: value factories that turn null or
 * non-finite input into one shared missing value, a column-by-column ordering of value arrays, and
 * column lookup that fails with an IOException. of assembles the metadata and rows into a
 * LocalTable.
 */
package net.ralsania.datatable.manager.local.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Helpers of the table tools: result tables, values and column lookups.
 */
final class ToolTable {

    private ToolTable() {
    }

    /**
     * A single missing value, shared by every helper that needs one.
     */
    static final IDataValue MISSING = new DataValueMissing(MissingValue.MIS);

    /** Orders value arrays column by column. */
    static final Comparator<IDataValue[]> ROW_ORDER = (a, b) -> {
        // The loop runs over a's length and expects b to be at least as long, as it is for keys
        // built from the same column list.
        for (int i = 0; i < a.length; i++) {
            int c = DataValueSupport.compare(a[i], b[i], true);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    };

    /** A table of the given columns and rows; the columns get their index. */
    static LocalTable of(String aName, @Nullable String aLabel, List<DataTableColumnMeta> aColumns,
            List<IDataValue[]> aRows, Map<String, Object> aMeta) {
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (DataTableColumnMeta c : aColumns) {
            // Each column is rebuilt with its position in the new table, whatever index it carried
            // in its source.
            cols.add(DataTableColumnMeta.builderFrom(c).index(cols.size()).build());
        }
        // The row count and the total row count are both the number of rows given.
        return new LocalTable(DataTableMeta.builder().name(aName).label(aLabel).setColumns(cols)
                .rowCount(aRows.size()).totalRowCount(aRows.size()).metaData(aMeta).build(), aRows);
    }

    static DataTableColumnMeta column(String aName, @Nullable String aLabel, DataValueType aType, int aLength) {
        return DataTableColumnMeta.builder().name(aName).label(aLabel).type(aType).length(aLength).build();
    }

    static IDataValue num(double aValue) {
        // NaN and infinities become the missing value, so mean and std results never hold a
        // non-finite double.
        return Double.isFinite(aValue) ? new DataValueDouble(aValue) : MISSING;
    }

    static IDataValue num(long aValue) {
        return new DataValueLong(aValue);
    }

    static IDataValue str(@Nullable String aValue) {
        return aValue == null ? MISSING : new DataValueString(aValue);
    }

    static boolean isBlank(@Nullable IDataValue aValue) {
        return DataValueSupport.isEmptyOrMissing(aValue);
    }

    /** The trimmed text of a value; null for a missing or blank value. */
    static @Nullable String text(@Nullable IDataValue aValue) {
        // isBlank is checked first, so getValueAsString is only reached for a non-null value.
        return isBlank(aValue) ? null : aValue.getValueAsString().trim();
    }

    /** The column of a table, case ignored. */
    static int requireColumn(IDataTable aTable, String aName) throws java.io.IOException {
        // A negative index means the column does not exist, and the IOException names both the
        // table and the column.
        int c = aTable.getColumnIndex(aName);
        if (c < 0) {
            throw new java.io.IOException("Table " + aTable.getMetaData().getName() + " has no column " + aName + ".");
        }
        return c;
    }
}
