package net.ralsania.datatable.provider.databricks;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One version of a Delta table: its columns, rows (null when a data file carries no statistics), data files
 * and their size.
 */
public record DeltaSnapshotInfo(long version, List<Column> columns, @Nullable Long rowCount, long fileCount,
                                long sizeInBytes)
{
  /** @param unshowableReason why the column cannot be shown in a table, null when it can */
  public record Column(String name, String type, @Nullable String unshowableReason) {
  }
}
