/*
 * Serves one window of a view's rows as a page. A page-relative row is shifted by first, and a
 * page column is translated through columns into a view column; both are then read from the view.
 * Formatted values look up a format by view column and fall back to the value's own string when
 * there is no format, or the format has no entry for the value.
 */
package net.ralsania.datatable.manager.local.core;

import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Rows {@code first .. first + rowCount - 1} of a view, for the columns {@code columns}; values of
 * columns with a format are shown with the format's label.
 */
record LocalPage(LocalTable view, long first, int rowCount, int[] columns, @Nullable LocalFormat[] formats)
        implements IDataTablePage {

    @Override
    public long getFirstRow() {
        return first;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public IDataValue getDataValue(int aRow, int aColumn) {
        // For example, with first 100 and columns {3, 7}, page cell (2, 1) reads view row 102 in
        // view column 7.
        return getDataValueAbs(first + aRow, columns[aColumn]);
    }

    @Override
    public DataValueFormatted getFormattedDataValue(int aRow, int aColumn) {
        return getFormattedDataValueAbs(first + aRow, columns[aColumn]);
    }

    @Override
    public @Nullable Object getValue(int aRow, int aColumn) {
        return getDataValue(aRow, aColumn).getValue();
    }

    @Override
    public IDataValue getDataValueAbs(long aRow, int aColumnIndex) {
        // Rows outside first..first+rowCount-1 are refused; for example, first 100 and rowCount 50
        // accept rows 100..149. The column index is not checked here.
        if (aRow < first || aRow >= first + rowCount) {
            throw new IndexOutOfBoundsException("Row " + aRow + " is not on the page " + first + ".." + (first + rowCount - 1));
        }
        return view.getDataValue(aRow, aColumnIndex);
    }

    @Override
    public DataValueFormatted getFormattedDataValueAbs(long aRow, int aColumnIndex) {
        IDataValue v = getDataValueAbs(aRow, aColumnIndex);
        // formats is indexed by the view column index, not by the page column, so it must cover
        // every index that columns holds.
        LocalFormat f = formats[aColumnIndex];
        String label = f != null ? f.label(v) : null;
        // A null label, whether from no format or no matching entry, falls back to the plain
        // string of the value.
        return new DataValueFormatted(v, label != null ? label : v.getValueAsString());
    }

    @Override
    public @Nullable Object getValueAbs(long aRow, int aColumnIndex) {
        return getDataValueAbs(aRow, aColumnIndex).getValue();
    }

    @Override
    public long getRealRowIndexAbs(long aRow) {
        // Passed straight to the view without the page's row check, so any view row can be
        // resolved.
        return view.getRealRowIndex(aRow);
    }
}
