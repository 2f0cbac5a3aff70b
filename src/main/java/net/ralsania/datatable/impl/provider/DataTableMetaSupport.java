package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** Collects the name and columns of a table while a provider discovers them. */
public class DataTableMetaSupport {
  private final DataTableMeta.DataTableMetaBuilder table;
  private final List<DataTableColumnMeta> columns = new ArrayList<>();

  /** @param aBase meta data to start from (its name and columns), or null to start empty */
  public DataTableMetaSupport(final @Nullable DataTableMeta aBase) {
    // toBuilder keeps every field of aBase, not only its name and columns.
    table = aBase != null ? aBase.toBuilder() : DataTableMeta.builder();
    if (aBase != null) {
      // The base columns come first, so the next addColumn index equals their count.
      columns.addAll(Arrays.asList(aBase.getColumns()));
    }
  }

  public void setTable(final @Nullable URI aUri, final String aName) {
    table.tableURI(aUri).name(aName);
  }

  /** Appends a column at the next index. */
  public DataTableColumnMeta addColumn(final String aName, final DataValueType aType) {
    // The index is the position in this list; the third column added to an empty support gets 2.
    final DataTableColumnMeta col =
        DataTableColumnMeta.builder().name(aName).type(aType).index(columns.size()).build();
    columns.add(col);
    return col;
  }

  public int getTableColumnCount() {
    return columns.size();
  }

  /** A builder of the table's meta data with the columns added so far. */
  public DataTableMeta.DataTableMetaBuilder getTableMeta() {
    // Each call sets the columns added so far on the one builder held here.
    return table.setColumns(columns);
  }
}
