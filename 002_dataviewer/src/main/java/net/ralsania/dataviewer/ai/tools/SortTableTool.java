/*
 * Exposes a "sortTable" tool that sets or extends the sort order of an open table tab from JSON
 * arguments. execute resolves the target tab, checks the mode, and has parseColumns check every
 * requested column against the table's metadata before anything changes. It then either replaces
 * the order or appends to the existing one, rejecting any column already in the sort. The result
 * is pushed through the UI bridge, and the refreshed tab is returned as JSON.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * Change a table's sort order on an open tab.
 *
 * <p>Two modes — <em>REPLACE</em> (default) replaces the entire sort order set,
 * <em>ADD</em> appends the supplied columns to the end of the current sort
 * order (each new column becomes a lower-priority sort key).</p>
 *
 * <p><b>Sort-order validation.</b> Each column in <code>columns[]</code>
 * must exist on the table. In REPLACE mode an empty <code>columns[]</code>
 * <em>clears</em> the current sort. In ADD mode the list must contain at
 * least one entry, and none of its columns may already be part of the sort.</p>
 */
public final class SortTableTool extends AbstractTool {

  /**
   * Used when the caller passes no "columnFields", so the response's column block lists only
   * column names.
   */
  private static final List<String> DEFAULT_FIELDS = List.of("name");
  private static final String PARAM_COLUMN = "column";
  private static final String PARAM_COLUMNS = "columns";
  private static final String MODE_REPLACE = "REPLACE";

  @Override
  public ToolDefinition getDefinition() {
    ObjectNode schema = JsonSchemas.object();
    JsonSchemas.property(schema, "library",
        JsonSchemas.stringSchema(),
        "Library name. Omit with 'table' to target the currently focused tab.");
    JsonSchemas.property(schema, "table",
        JsonSchemas.stringSchema(),
        "Table name. Omit with 'library' to target the currently focused tab.");
    ObjectNode colSpec = JsonSchemas.object();
    JsonSchemas.property(colSpec, PARAM_COLUMN, JsonSchemas.stringSchema(), "Column name.");
    JsonSchemas.property(colSpec, "direction",
        JsonSchemas.stringEnum(List.of("ASC", "DESC")),
        "Sort direction. Default ASC.");
    JsonSchemas.required(colSpec, PARAM_COLUMN);
    JsonSchemas.property(schema, PARAM_COLUMNS, JsonSchemas.arrayOf(colSpec),
        "List of columns to sort by, primary first. Empty in REPLACE mode clears the current sort.");
    JsonSchemas.property(schema, "mode",
        JsonSchemas.stringEnum(List.of(MODE_REPLACE, "ADD")),
        "REPLACE (default): replace the whole sort order. ADD: append these columns after the existing sort keys.");
    JsonSchemas.property(schema, "columnFields",
        JsonSchemas.stringArray(),
        "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
            + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
    JsonSchemas.required(schema, PARAM_COLUMNS);
    return new ToolDefinition(
        "sortTable",
        "Apply a sort order to an open table. Two modes: REPLACE (default) replaces the whole "
            + "sort order — pass an empty columns array to clear the sort entirely. ADD appends "
            + "the given columns to the end of the current sort order as additional (lower-priority) "
            + "sort keys. Omit 'library' and 'table' to target the currently focused tab. "
            + "Requires the table to be open — call loadTable first.",
        schema, false);
  }

  @Override
  public String execute(final JsonNode aArguments, final ViewerAgentContext aContext)
      throws ToolException {
    String libName = optionalString(aArguments, "library", null);
    String tblName = optionalString(aArguments, "table", null);
    IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

    // Upper-casing with Locale.ROOT makes "add" or "Replace" valid too, and keeps the check
    // independent of the user's locale; an absent mode means REPLACE.
    String modeStr = optionalStringNonNull(aArguments, "mode", MODE_REPLACE)
        .toUpperCase(Locale.ROOT);
    if (!modeStr.equals(MODE_REPLACE) && !modeStr.equals("ADD")) {
      throw new ToolException("Unknown mode: " + modeStr + ". Allowed: REPLACE, ADD.");
    }
    boolean add = modeStr.equals("ADD");

    // A missing key and a non-array value such as an object are both rejected here, so
    // parseColumns can assume it gets an array.
    JsonNode cols = aArguments.get(PARAM_COLUMNS);
    if (cols == null || !cols.isArray()) {
      throw new ToolException("'columns' must be an array.");
    }
    // Every entry is validated before the UI is touched, so one bad column or direction leaves the
    // current sort unchanged.
    List<DataTableColumnOrder> newOrders = parseColumns(cols, ref);
    // An empty list means "clear" only in REPLACE mode; in ADD mode it would be a no-op, so it is
    // refused with a hint.
    if (add && newOrders.isEmpty()) {
      throw new ToolException("columns must contain at least one entry when mode=ADD. "
          + "Use mode=REPLACE with an empty columns array to clear the sort.");
    }

    // The current order may be null or not a real order; both cases are treated as "no existing
    // keys" below.
    DataTableOrder existing = ref.getMetaData().getOrder();
    DataTableOrder order;
    if (add) {
      // Any clash with a column already in the sort order is a hard error.
      Set<String> existingCols = new HashSet<>();
      if (DataTableOrder.isRealOrder(existing) && existing != null) {
        for (DataTableColumnOrder co : existing.getOrders()) {
          existingCols.add(co.getColumn().toLowerCase(Locale.ROOT));
        }
      }
      List<DataTableColumnOrder> merged = new ArrayList<>();
      if (DataTableOrder.isRealOrder(existing) && existing != null) {
        // Existing keys keep their priority and the new ones follow. For example, existing [date
        // DESC] plus ADD [name] gives [date DESC, name ASC].
        Collections.addAll(merged, existing.getOrders());
      }
      for (DataTableColumnOrder co : newOrders) {
        String lc = co.getColumn().toLowerCase(Locale.ROOT);
        if (existingCols.contains(lc)) {
          int pos = positionOf(existing, co.getColumn());
          throw new ToolException("Column " + co.getColumn()
              + " is already part of the sort order at position " + pos + ". "
              + "Use mode=REPLACE to rebuild the full sort, or call "
              + "sortTable with empty columns first to clear.");
        }
        merged.add(co);
        // Recording each appended column also rejects a repeat within the same request, such as
        // ADD [a, A].
        existingCols.add(lc);
      }
      order = DataTableOrder.builder()
          .orders(merged.toArray(DataTableColumnOrder[]::new)).build();
    } else {
      // REPLACE — an empty parsed list explicitly clears the current sort.
      order = newOrders.isEmpty() ? null
          : DataTableOrder.builder()
              .orders(newOrders.toArray(DataTableColumnOrder[]::new)).build();
    }
    // The order is applied before the tab is described, so the response shows the new sort.
    aContext.ui().setOrder(ref, order);

    List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
    // Focusing the tab and reading its UI state supplies the library name, SQL query and hidden or
    // pinned columns copied into TabUiInfo below.
    AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);
    TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(desc.libraryName(), desc.focused(),
        desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
    ObjectNode entry = TabEntryJsonBuilder.build(aContext, aContext.ui().currentTable(ref), ui,
        TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
    return toJson(entry);
  }

  /** Validates each column and parses an optional direction. */
  private List<DataTableColumnOrder> parseColumns(final JsonNode aCols, final IDataTableRef aRef)
      throws ToolException {
    List<DataTableColumnOrder> res = new ArrayList<>();
    Iterator<JsonNode> it = aCols.iterator();
    while (it.hasNext()) {
      JsonNode c = it.next();
      // path() yields a missing node for an absent key, and asText(null) then returns null, so
      // absent and empty names both reach the error below.
      String col = c.path(PARAM_COLUMN).asText(null);
      if (col == null || col.isEmpty()) {
        throw new ToolException("sort column entry missing 'column'.");
      }
      int idx = aRef.getMetaData().getColumnIndex(col);
      // A negative index means the table has no such column; the error appends the table's column
      // candidates so the caller can retry.
      if (idx < 0) {
        throw new ToolException("Column not found: " + col + ". "
            + renderColumnCandidates(aRef));
      }
      // Direction defaults to ASC and is matched case-insensitively; the long forms ASCENDING and
      // DESCENDING are also accepted.
      String dirStr = c.path("direction").asText("ASC").toUpperCase(Locale.ROOT);
      OrderDirection dir;
      switch (dirStr) {
        case "ASC", "ASCENDING" -> dir = OrderDirection.ASCENDING;
        case "DESC", "DESCENDING" -> dir = OrderDirection.DESCENDING;
        default -> throw new ToolException("Unknown sort direction: " + dirStr
            + ". Allowed: ASC, DESC.");
      }
      res.add(DataTableColumnOrder.builder().column(col).direction(dir).build());
    }
    return res;
  }

  /** Returns the 1-based position of {@code aColumn} in {@code aOrder}, or -1. */
  private static int positionOf(final @Nullable DataTableOrder aOrder, final String aColumn) {
    if (!DataTableOrder.isRealOrder(aOrder) || aOrder == null) {
      return -1;
    }
    DataTableColumnOrder[] os = aOrder.getOrders();
    for (int i = 0; i < os.length; i++) {
      if (os[i].getColumn().equalsIgnoreCase(aColumn)) {
        return i + 1;
      }
    }
    return -1;
  }
}
