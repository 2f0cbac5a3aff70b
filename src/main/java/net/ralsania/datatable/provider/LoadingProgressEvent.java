package net.ralsania.datatable.provider;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Progress of loading or computing a table. A total below 1 is unknown.
 *
 * @param table the table the event is about, null while it does not exist yet
 */
public record LoadingProgressEvent(@Nullable IDataTable table, EventType type, long loadedRows,
                                   long totalRows, int loadedColumns, int totalColumns)
{
  /**
   * Each type is named in the cancellation message of fireOrAbort.
   */
  public enum EventType {
    LOADING_STARTED,
    METADATA_LOADED,
    COLUMN_LOADED,
    ROW_LOADED,
    SORTING_STARTED,
    LOADING_DONE,
    LOADING_FAILED
  }
}
