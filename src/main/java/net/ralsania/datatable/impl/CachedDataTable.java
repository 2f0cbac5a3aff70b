/*
 * Wraps a table description and one in-memory column per described column; cell and row reads go
 * straight to the columns, and the row count is fixed when the table is built.
 */
package net.ralsania.datatable.impl;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.IDataValue;

/** A table whose values are held in memory, one {@link CachedDataTableColumn} per column. */
public final class CachedDataTable implements IDataTable {
  private final DataTableMeta meta;
  private final CachedDataTableColumn[] columns;
  private final long rowCount;

  /** @param aColumns one per column of aMeta, all of the same size */
  public CachedDataTable(final DataTableMeta aMeta, final CachedDataTableColumn[] aColumns) {
    if (aColumns.length != aMeta.getColumnCount()) {
      throw new IllegalArgumentException(
          aColumns.length + " columns for a table of " + aMeta.getColumnCount());
    }
    meta = aMeta;
    // The shallow copy keeps later changes to the caller's array from swapping columns, while the
    // column objects stay shared.
    columns = aColumns.clone();
    // Only the first column is measured: rows appended later are not counted, and differing column
    // sizes are not checked.
    rowCount = aColumns.length == 0 ? 0 : aColumns[0].size();
  }

  @Override
  public DataTableMeta getMetaData() {
    return meta;
  }

  @Override
  public long getRowCount() {
    return rowCount;
  }

  @Override
  public IDataValue getDataValue(final long aRow, final int aColumn) {
    // No check against rowCount here; the column checks aRow against its own size.
    return columns[aColumn].getDataValue(aRow);
  }

  @Override
  public IDataTableRow getRow(final long aRow) {
    if (aRow < 0 || aRow >= rowCount) {
      throw new IndexOutOfBoundsException("row " + aRow + " of " + rowCount);
    }
    // The returned row reads the columns on each call instead of copying the values.
    return new IDataTableRow() {
      @Override
      public int getColumnCount() {
        return columns.length;
      }

      @Override
      public IDataValue getDataValue(final int aColumn) {
        return columns[aColumn].getDataValue(aRow);
      }
    };
  }
}
