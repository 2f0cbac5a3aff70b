package net.ralsania.datatable.impl.provider;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;

import org.jspecify.annotations.Nullable;

/**
 * Builds an in-memory table from source rows of type T: rows are collected into slices, and each
 * full slice is written column by column through {@link #addData2Column}; then the listener gets a
 * ROW_LOADED event (and may cancel).
 */
public abstract class AbstractTableDataParser<T> {
  @Getter
  private final IDataTableProvider provider;
  @Getter
  private final DataTableMeta meta;
  /**
   * There is one column per meta column at the same index, and addData2Column fills columns[i]
   * from meta column i.
   */
  private final CachedDataTableColumn[] columns;
  private final List<T> slice = new ArrayList<>();
  /**
   * This is the pool behind tri. It lives as long as the parser and grows with the number of
   * distinct texts.
   */
  private final Map<String, String> strings = new HashMap<>();
  private int rowSliceSize = 1000;
  private long rowCount;
  private @Nullable ILoadingProgressListener loadingProgressListener;

  protected AbstractTableDataParser(final IDataTableProvider aProvider, final DataTableMeta aMeta) {
    provider = aProvider;
    meta = aMeta;
    columns = new CachedDataTableColumn[aMeta.getColumnCount()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = new CachedDataTableColumn(aMeta.getColumn(i).getType());
    }
  }

  public void setRowSliceSize(final int aRowSliceSize) {
    // Values below 1 become 1. A new size applies from the next addDataRow, and rows already held
    // stay.
    rowSliceSize = Math.max(1, aRowSliceSize);
  }

  public void setLoadingProgressListener(final @Nullable ILoadingProgressListener aListener) {
    loadingProgressListener = aListener;
  }

  /** @throws InterruptedIOException the listener cancelled the load */
  public void addDataRow(final T aRow) throws InterruptedIOException {
    // If the listener cancels during this flush, the exception comes after the row was written.
    slice.add(aRow);
    if (slice.size() >= rowSliceSize) {
      flush();
    }
  }

  /** Writes the rows still held and returns the table of all rows added. */
  public IDataTable completeTable() throws InterruptedIOException {
    // The final flush fires one more ROW_LOADED event, so the listener can still cancel here. The
    // built meta counts the rows actually added, not the row count of the meta.
    flush();
    return new CachedDataTable(
        meta.toBuilder().rowCount(rowCount).totalRowCount(rowCount).build(), columns);
  }

  private void flush() throws InterruptedIOException {
    if (slice.isEmpty()) {
      return;
    }
    for (int i = 0; i < columns.length; i++) {
      addData2Column(slice, i, meta.getColumn(i), columns[i]);
    }
    // rowCount is raised before the event, so the event carries the rows written including this
    // slice.
    rowCount += slice.size();
    slice.clear();
    // A meta row count of zero or less is reported as a total of -1.
    final long total = meta.getRowCount() > 0 ? meta.getRowCount() : -1;
    // The event is fired after the slice is written and cleared, so a cancel still leaves those
    // rows counted and none pending.
    ILoadingProgressListener.fireOrAbort(loadingProgressListener, new LoadingProgressEvent(null,
        LoadingProgressEvent.EventType.ROW_LOADED, rowCount, total, columns.length,
        columns.length));
  }

  /**
   * The text without trailing blanks; equal texts are returned as one instance, so repeated
   * values of a table are held once.
   */
  protected String tri(final String aText) {
    final String s = aText.stripTrailing();
    // "AB  " and "AB" give the same instance.
    return strings.computeIfAbsent(s, k -> k);
  }

  /** Appends the values of column aColumnIndex of all rows of aRowSlice to aDataColumn. */
  protected abstract void addData2Column(List<T> aRowSlice, int aColumnIndex,
                                         DataTableColumnMeta aMetaColumn,
                                         CachedDataTableColumn aDataColumn);
}
