package net.ralsania.datatable.manager;

import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A block of rows read from a table view. Methods without suffix take the row within the page and
 * the position of the column among the read columns; the {@code Abs} methods take the row index
 * of the view and the column index of the table.
 */
public interface IDataTablePage {
    /** Index of the first row of the page within the view. */
    long getFirstRow();

    int getRowCount();

    int getColumnCount();

    /**
     * aRow is page-relative: view row = getFirstRow() + aRow, e.g. a page starting at 200 has view
     * row 205 at aRow 5.
     */
    IDataValue getDataValue(int aRow, int aColumn);

    DataValueFormatted getFormattedDataValue(int aRow, int aColumn);

    @Nullable Object getValue(int aRow, int aColumn);

    IDataValue getDataValueAbs(long aRow, int aColumnIndex);

    DataValueFormatted getFormattedDataValueAbs(long aRow, int aColumnIndex);

    @Nullable Object getValueAbs(long aRow, int aColumnIndex);

    /** View row {@code aRow} of a page that holds all columns. */
    default IDataTableRow getRowAbs(long aRow) {
        // The row reads through this page on every call, so it only works while this page holds
        // view row aRow; column arguments are table column indexes.
        return new IDataTableRow() {
            @Override
            public int getColumnCount() {
                return IDataTablePage.this.getColumnCount();
            }

            @Override
            public IDataValue getDataValue(int aColumn) {
                return getDataValueAbs(aRow, aColumn);
            }

            @Override
            public DataValueFormatted getFormattedDataValue(int aColumn) {
                return getFormattedDataValueAbs(aRow, aColumn);
            }
        };
    }

    /** Index of the view row {@code aRow} in the unfiltered, unsorted source. */
    long getRealRowIndexAbs(long aRow);
}
