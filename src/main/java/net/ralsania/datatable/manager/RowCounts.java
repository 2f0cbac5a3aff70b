package net.ralsania.datatable.manager;

/**
 * The row count of a table view and of its unfiltered source; a negative value is not known.
 */
public record RowCounts(long rowCount, long totalRowCount) {
}
