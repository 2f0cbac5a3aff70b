/*
 * Implements the sortTable agent tool, which sets or extends the sort order of an open table and
 * answers with a JSON description of the resulting tab. getDefinition publishes the argument
 * schema. execute resolves the table, checks the mode, and has parseColumns turn each entry into a
 * checked column order. It then builds either a merged, replacement or null order and hands it to
 * the UI bridge through setOrder. Every argument is validated before setOrder is called, so a bad
 * entry throws without touching the table. positionOf only supplies the position quoted in the ADD
 * duplicate error.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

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
 * Tool {@code sortTable}: applies a sort order to an open table. Two modes:
 * <ul>
 *   <li>{@code REPLACE} (default): the supplied {@code columns} array replaces the table's
 *       existing sort order in full. An empty array clears the sort.</li>
 *   <li>{@code ADD}: the supplied columns are appended to the table's existing sort order
 *       as additional (lower-priority) sort keys.</li>
 * </ul>
 *
 * <p>Omitted locators target the currently focused tab.</p>
 */
public final class SortTableTool extends AbstractTool {
    /** Default {@code columnFields} selector when the caller omits the parameter. */
    private static final List<String> DEFAULT_FIELDS = List.of("name");
    /**
     * Key of each sort entry's column name, shared by the schema, the required-field rule and
     * parseColumns so the three stay in step.
     */
    private static final String PARAM_COLUMN = "column";
    private static final String PARAM_COLUMNS = "columns";
    private static final String MODE_REPLACE = "REPLACE";

    /**
     * Top level requires only columns, and each entry requires only column, so clearing the sort
     * still needs an explicit empty array.
     */
    @Override public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Table name. Omit with 'library' to target the currently focused tab.");

        ObjectNode colSpec = JsonSchemas.object();
        JsonSchemas.property(colSpec, PARAM_COLUMN, JsonSchemas.stringSchema(), "Column name.");
        JsonSchemas.property(colSpec, "direction",
                JsonSchemas.stringEnum(List.of("ASC", "DESC")), "Sort direction. Default ASC.");
        JsonSchemas.required(colSpec, PARAM_COLUMN);
        JsonSchemas.property(schema, PARAM_COLUMNS, JsonSchemas.arrayOf(colSpec),
                "List of columns to sort by, primary first. Empty in REPLACE mode clears the current sort.");

        JsonSchemas.property(schema, "mode",
                JsonSchemas.stringEnum(List.of(MODE_REPLACE, "ADD")),
                "REPLACE (default): replace the whole sort order. "
                        + "ADD: append these columns after the existing sort keys.");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. "
                        + "Default [name].");
        JsonSchemas.required(schema, PARAM_COLUMNS);
        return new ToolDefinition("sortTable",
                "Apply a sort order to an open table. Two modes: REPLACE (default) "
                        + "replaces the whole sort order — pass an empty columns array to "
                        + "clear the sort entirely. ADD appends the given columns to the "
                        + "end of the current sort order as additional (lower-priority) "
                        + "sort keys. Omit 'library' and 'table' to target the currently "
                        + "focused tab. Requires the table to be open — call loadTable first.",
                schema, false);
    }

    @Override public String execute(JsonNode aArguments, ViewerAgentContext aContext)
            throws ToolException {
        String libName = optionalString(aArguments, "library", null);
        String tblName = optionalString(aArguments, "table", null);
        IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);
        // Upper-casing with Locale.ROOT lets "add" or "Replace" match without locale-specific case
        // mapping; an absent mode falls back to REPLACE.
        String modeStr = optionalStringNonNull(aArguments, "mode", MODE_REPLACE)
                .toUpperCase(java.util.Locale.ROOT);
        // Any other string is rejected here, because a case-folded value outside the schema enum
        // would otherwise silently fall through to REPLACE.
        if (!modeStr.equals(MODE_REPLACE) && !modeStr.equals("ADD")) {
            throw new ToolException("Unknown mode: " + modeStr
                    + ". Allowed: REPLACE, ADD.");
        }
        boolean add = modeStr.equals("ADD");
        // Jackson's get returns null for an absent key, so both a missing and a non-array value
        // end in the same error.
        JsonNode cols = aArguments.get(PARAM_COLUMNS);
        if (cols == null || !cols.isArray()) {
            throw new ToolException("'" + PARAM_COLUMNS + "' must be an array.");
        }
        // Parsing happens before any order is built, so an unknown column or direction aborts the
        // call with the table's sort unchanged.
        List<DataTableColumnOrder> newOrders = parseColumns(cols, ref);
        // An empty ADD is rejected rather than treated as a no-op, and the message points to
        // REPLACE with an empty array for clearing.
        if (add && newOrders.isEmpty()) {
            throw new ToolException("columns must contain at least one entry when "
                    + "mode=ADD. Use mode=REPLACE with an empty columns array to "
                    + "clear the sort.");
        }
        // The current order may be null or not a real order, which is why both ADD loops below
        // check isRealOrder and null before reading its keys.
        DataTableOrder existing = ref.getMetaData().getOrder();
        DataTableOrder order;
        if (add) {
            // Build merged order: existing keys first (in original order), then the newly
            // requested columns. A column already used as an existing sort key is rejected
            // (case-insensitively); the model should REPLACE if it wants to rebuild the order.
            java.util.Set<String> existingCols = new java.util.HashSet<String>();
            if (DataTableOrder.isRealOrder(existing) && existing != null) {
                for (DataTableColumnOrder co : existing.getOrders()) {
                    existingCols.add(co.getColumn().toLowerCase(java.util.Locale.ROOT));
                }
            }
            List<DataTableColumnOrder> merged = new ArrayList<DataTableColumnOrder>();
            if (DataTableOrder.isRealOrder(existing) && existing != null) {
                java.util.Collections.addAll(merged, existing.getOrders());
            }
            // Example: existing [A ASC] plus new [b DESC, C] gives [A ASC, b DESC, C ASC]. New [a]
            // throws, reporting position 1, because "a" is already in the lower-cased set.
            for (int i = 0; i < newOrders.size(); i++) {
                DataTableColumnOrder co = newOrders.get(i);
                String lc = co.getColumn().toLowerCase(java.util.Locale.ROOT);
                if (existingCols.contains(lc)) {
                    int pos = positionOf(existing, co.getColumn());
                    throw new ToolException("Column " + co.getColumn()
                            + " is already part of the sort order at position "
                            + pos + ". Use mode=REPLACE to rebuild the full sort, "
                            + "or call sortTable with empty columns first to clear.");
                }
                merged.add(co);
                // Recording each accepted column also rejects a column repeated within the same
                // request.
                existingCols.add(lc);
            }
            order = DataTableOrder.builder().orders(
                    merged.toArray(new DataTableColumnOrder[merged.size()])).build();
        } else if (newOrders.isEmpty()) {
            // A null order is how REPLACE with an empty columns array clears the sort in setOrder.
            order = null;
        } else {
            order = DataTableOrder.builder().orders(
                    newOrders.toArray(new DataTableColumnOrder[newOrders.size()])).build();
        }
        aContext.ui().setOrder(ref, order);
        // The field selector is read only after the order is applied, falling back to [name] when
        // omitted.
        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
        AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);
        // Tab facts from the UI bridge are repacked into TabUiInfo, which the JSON builder reads
        // for library, focus, SQL query, hidden and pinned columns.
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(),
                desc.focused(),
                desc.sqlQuery(),
                desc.hiddenColumns(),
                desc.pinnedColumns());
        // mutationResult turns on the per-column block, and the sort block is taken from the table
        // metadata's order after setOrder.
        ObjectNode entry = TabEntryJsonBuilder.build(ref, ui,
                TabEntryJsonBuilder.Options.mutationResult()
                        .withColumnFields(fields),
                MAPPER);
        return toJson(entry);
    }

    private List<DataTableColumnOrder> parseColumns(JsonNode aCols, IDataTableRef aRef)
            throws ToolException {
        List<DataTableColumnOrder> res = new ArrayList<DataTableColumnOrder>();
        for (JsonNode c : aCols) {
            // path yields a missing node for an absent key, so asText(null) returns null and the
            // check below reports the missing column name.
            String col = c.path(PARAM_COLUMN).asText(null);
            if (col == null || col.isEmpty()) {
                throw new ToolException("sort column entry missing '" + PARAM_COLUMN + "'.");
            }
            // A negative index means the table has no such column; the error appends the table's
            // column candidates. The name is kept as given, not replaced by the table's spelling.
            int idx = aRef.getMetaData().getColumnIndex(col);
            if (idx < 0) {
                throw new ToolException("Column not found: " + col + ". "
                        + renderColumnCandidates(aRef));
            }
            // Direction defaults to ASC when absent and is matched case-insensitively, so "desc"
            // and the long forms ASCENDING or DESCENDING are also accepted.
            String dirStr = c.path("direction").asText("ASC").toUpperCase(java.util.Locale.ROOT);
            OrderDirection dir;
            switch (dirStr) {
                case "ASC":
                case "ASCENDING":
                    dir = OrderDirection.ASCENDING;
                    break;
                case "DESC":
                case "DESCENDING":
                    dir = OrderDirection.DESCENDING;
                    break;
                default:
                    throw new ToolException("Unknown sort direction: " + dirStr
                            + ". Allowed: ASC, DESC.");
            }
            // Only column and direction are set; case sensitivity and any other settings keep the
            // builder's defaults.
            res.add(DataTableColumnOrder.builder().column(col).direction(dir).build());
        }
        // Entries keep request order, primary key first; an empty array yields an empty list.
        return res;
    }

    /**
     * Returns the 1-based position of the named column inside the existing order's key list, or
     * {@code -1} if the order is missing or does not contain the column. Used to report a
     * duplicated column in ADD mode.
     */
    private static int positionOf(
            @Nullable DataTableOrder aOrder, String aColumn) {
        // Without a real order there is no position to report.
        if (!DataTableOrder.isRealOrder(aOrder) || aOrder == null) {
            return -1;
        }
        DataTableColumnOrder[] os = aOrder.getOrders();
        for (int i = 0; i < os.length; i++) {
            // Case-insensitive comparison matches the lower-cased lookup execute uses to detect
            // the duplicate.
            if (os[i].getColumn().equalsIgnoreCase(aColumn)) {
                // Converts to 1-based, so the third existing key reports position 3.
                return i + 1;
            }
        }
        return -1;
    }
}
