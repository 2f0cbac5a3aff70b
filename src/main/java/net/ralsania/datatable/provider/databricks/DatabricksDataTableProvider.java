/*
 * Turns a Databricks table URI into a loaded table. plan parses the URI, fetches the table and its
 * snapshot through the workspace session, picks the columns and builds the metadata.
 * provideMetaData stops there, while provide also streams the snapshot's rows, up to the URI's
 * limit, into a Parser that fills the columns.
 */
package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Opens a Delta table of a signed-in workspace at the version, with the row limit and the columns its
 * {@link DatabricksUri} names (latest version, all rows, all showable columns where it names none).
 */
public class DatabricksDataTableProvider extends AbstractDataTableProvider {

  /** What an open reads: the table, its snapshot and the columns. */
  private record Plan(TableInfo table, DeltaTableReader reader, DeltaTableReader.Snapshot snapshot,
                      List<DeltaSnapshotInfo.Column> columns, DataTableMeta meta)
  {
  }

  @Override
  public List<FileInfo> getSupportedFileInfos() {
    return DatabricksProviderSupplier.FIS;
  }

  @Override
  public List<Property> getProviderProperties(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // There are no options: the URI alone says what is read.
    return List.of();
  }

  @Override
  public IDataTable provide(final URI aUri, final @Nullable FileInfo aFileInfo) throws IOException {
    return provide(aUri, aFileInfo, Map.of());
  }

  @Override
  public IDataTable provide(final URI aUri, final @Nullable FileInfo aFileInfo,
                            final Map<Property, String> aProperties)
      throws IOException
  {
    final Plan plan = plan(aUri);
    // Fired with no table yet and before any row is read; the row total is -1 when the snapshot
    // has no row count.
    fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED, plan.meta().getRowCount(),
        plan.columns().size());
    final Parser parser = new Parser(this, plan.meta());
    parser.setLoadingProgressListener(getLoadingProgressListener());
    // The URI is parsed again only for its row limit; plan has already parsed it successfully.
    plan.reader().read(plan.table(), plan.snapshot(), plan.columns(), DatabricksUri.parse(aUri).limit(),
        parser::addDataRow);
    return parser.completeTable();
  }

  @Override
  public DataTableMeta provideMetaData(final URI aUri, final @Nullable FileInfo aFileInfo) throws IOException {
    return plan(aUri).meta();
  }

  private Plan plan(final URI aUri) throws IOException {
    final DatabricksUri ref;
    try {
      ref = DatabricksUri.parse(aUri);
    }
    catch (final IllegalArgumentException e) {
      // A malformed URI is reported as an IOException, like the other open failures.
      throw new IOException(e.getMessage(), e);
    }
    if (!ref.isMember()) {
      throw new IOException("Not a Databricks table: " + aUri);
    }
    final DatabricksSession session = DatabricksSessions.require(aUri);
    final TableInfo table = session.getCatalogClient().getTable(ref.catalog(), ref.schema(), ref.table());
    final String reason = table.notOpenableReason();
    if (reason != null) {
      throw new IOException(reason);
    }
    final DeltaTableReader reader = session.getTableReader();
    final DeltaTableReader.Snapshot snapshot = reader.snapshot(table, ref.version());
    final List<DeltaSnapshotInfo.Column> columns = new ArrayList<>();
    for (final DeltaSnapshotInfo.Column c : snapshot.info().columns()) {
      // With no named columns, every showable column is taken; otherwise names match ignoring
      // case, and a named column that cannot be shown fails the open.
      final boolean chosen = ref.columns().isEmpty() ? c.unshowableReason() == null
          : ref.columns().stream().anyMatch(n -> n.equalsIgnoreCase(c.name()));
      if (chosen && c.unshowableReason() != null) {
        throw new IOException(c.unshowableReason() + " (" + c.name() + ")");
      }
      if (chosen) {
        columns.add(c);
      }
    }
    // Every named column must have matched: naming a and b when the snapshot has only a gives 1 <
    // 2, so the open fails.
    if (columns.size() < ref.columns().size()) {
      throw new IOException(table.fullName() + " version " + snapshot.info().version()
          + " lacks some of the columns " + ref.columns() + ".");
    }
    final DataTableMetaSupport dtms = new DataTableMetaSupport(null);
    dtms.setTable(aUri, table.name());
    columns.forEach(c -> dtms.addColumn(c.name(), typeOf(c.type())));
    final Long rows = snapshot.info().rowCount();
    // Example: 1000 rows with limit 100 give 100; an unknown count stays -1, which progress events
    // treat as unknown.
    final long total = rows == null ? -1 : ref.limit() == null ? rows : Math.min(rows, ref.limit());
    return new Plan(table, reader, snapshot, columns, dtms.getTableMeta().rowCount(total).build());
  }

  static DataValueType typeOf(final String aDeltaType) {
    return switch (aDeltaType.toLowerCase(Locale.ROOT)) {
      case "byte", "short", "integer", "long" -> DataValueType.LONG;
      case "float", "double" -> DataValueType.DOUBLE;
      case "boolean" -> DataValueType.BOOLEAN;
      // Any decimal type, such as decimal(10,2), becomes DOUBLE; other types, such as date or
      // timestamp, are kept as text.
      default -> aDeltaType.startsWith("decimal") ? DataValueType.DOUBLE : DataValueType.STRING;
    };
  }

  /** Appends rows of Java values (numbers, booleans, texts, dates) to the columns. */
  private static final class Parser extends AbstractTableDataParser<@Nullable Object[]> {
    Parser(final DatabricksDataTableProvider aProvider, final DataTableMeta aMeta) {
      super(aProvider, aMeta);
    }

    @Override
    protected void addData2Column(final List<@Nullable Object[]> aRowSlice, final int aColumnIndex,
                                  final DataTableColumnMeta aMetaColumn, final CachedDataTableColumn aDataColumn)
    {
      // Values are stored by column type: null is missing, and a number is stored as a double
      // unless the column is text. A boolean column stores 1 for "true" in any case and 0
      // otherwise, a text column goes through tri, and anything else is stored as its text.
      for (final @Nullable Object[] row : aRowSlice) {
        final Object value = row[aColumnIndex];
        if (value == null) {
          aDataColumn.addElement(MissingValue.MIS);
        }
        else if (value instanceof final Number n && aDataColumn.getType() != DataValueType.STRING) {
          aDataColumn.addElement(n.doubleValue());
        }
        else if (aDataColumn.getType() == DataValueType.BOOLEAN) {
          aDataColumn.addElement(Boolean.parseBoolean(value.toString()) ? 1 : 0);
        }
        else if (aDataColumn.getType() == DataValueType.STRING) {
          aDataColumn.addElement(tri(value.toString()));
        }
        else {
          aDataColumn.addElement(value.toString());
        }
      }
    }
  }
}
