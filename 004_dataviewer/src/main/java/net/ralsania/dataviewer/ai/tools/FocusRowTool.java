/*
 * Scrolls an open table tab to one row, given as a 1-based index, and selects that row. The raw
 * rowIndex argument is checked to be numeric, and the table is resolved and the index checked
 * against its row count before the bridge's focusRow call. The tab is then focused and described,
 * and that snapshot is turned into the usual tab entry by TabEntryJsonBuilder.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * MCP tool: {@code focusRow}.
 *
 * <p>Scrolls a row into view by 1-based visible row index and replaces the row selection
 * with just that row. If no columns are selected at call time, every column is selected as
 * a side effect; otherwise the column selection is preserved.
 */
public final class FocusRowTool extends AbstractTool {

    /**
     * Used when the caller gives no columnFields, so the column block lists only names.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    /**
     * One constant is used for the schema, the lookup and the error messages, so they always name
     * the same argument.
     */
    private static final String PARAM_ROW_INDEX = "rowIndex";

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Table name. Omit with 'library' to target the currently focused tab.");
        JsonSchemas.property(schema, PARAM_ROW_INDEX, JsonSchemas.integerSchema(),
                "1-based index into the currently visible rows (post-filter, post-sort).");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        JsonSchemas.required(schema, new String[]{PARAM_ROW_INDEX});
        return new ToolDefinition("focusRow",
                "Scroll a row into view by 1-based visible row index, and replace the row selection "
                        + "with just that row. If no columns are currently selected, selects every column; "
                        + "otherwise preserves the column selection. "
                        + "Omit 'library' and 'table' to target the currently focused tab.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String lib = optionalString(aArguments, "library", null);
        String tbl = optionalString(aArguments, "table", null);
        // The raw node is read so that missing or non-numeric values, such as "5" sent as a
        // string, are rejected with a clear message. isNumber also accepts decimals, and asInt
        // truncates them: 2.7 becomes row 2.
        JsonNode rowNode = aArguments.get(PARAM_ROW_INDEX);
        if (rowNode == null || !rowNode.isNumber()) {
            throw new ToolException("'" + PARAM_ROW_INDEX + "' must be an integer.");
        }
        int rowIndex = rowNode.asInt();

        IDataTableRef ref = requireOpenTableDc4(aContext, lib, tbl);
        // The upper bound is the row count from the table's metadata. The int index is widened to
        // long for the comparison. For example, with 50 rows, 0 and 51 are rejected and 1 to 50
        // pass. With 0 rows, every index is rejected.
        long visibleRows = ref.getMetaData().getRowCount();
        if (rowIndex < 1 || rowIndex > visibleRows) {
            throw new ToolException("Row index " + rowIndex + " out of range. Currently "
                    + "visible rows: 1.." + visibleRows + ". Adjust the filter if you're "
                    + "looking for a row that is currently hidden.");
        }
        // The index passed on is still 1-based; no conversion happens here.
        aContext.ui().focusRow(ref, rowIndex, true);
        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
        // The description is taken after focusRow, so the response reflects the new selection.
        AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(), desc.focused(), desc.sqlQuery(), desc.hiddenColumns(),
                desc.pinnedColumns());
        return toJson(TabEntryJsonBuilder.build(aContext, ref, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER));
    }
}
