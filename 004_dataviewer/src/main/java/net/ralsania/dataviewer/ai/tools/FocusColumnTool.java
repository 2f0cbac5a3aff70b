/*
 * Brings one column of an open table tab into view and selects it. The column name and the
 * columnFields selector are read and the column is checked to exist before any UI call. If the
 * pre-change describeTab snapshot lists the column as hidden, it is added back to the visible set
 * before it is scrolled to and selected. The tab is then focused and described again, and that
 * later snapshot feeds the TabEntryJsonBuilder response. The response therefore shows the column
 * as visible.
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
 * MCP tool: {@code focusColumn}.
 *
 * <p>Scrolls a column into view and selects it in the focused tab. If no row is selected,
 * every row is selected; otherwise the row selection is preserved. If the column is currently
 * hidden, it is auto-unhidden via {@link AgentUiBridge#setVisibleColumns}.
 */
public final class FocusColumnTool extends AbstractTool {

    /**
     * Used when the caller gives no columnFields, so the column block lists only names.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    /**
     * One constant is used for the schema property, the required list and the argument lookup, so
     * all three stay in step.
     */
    private static final String PARAM_COLUMN = "column";

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Table name. Omit with 'library' to target the currently focused tab.");
        JsonSchemas.property(schema, PARAM_COLUMN, JsonSchemas.stringSchema(), "Column to focus.");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        // Only the column is required; library and table may both be left out to target the
        // focused tab.
        JsonSchemas.required(schema, new String[]{PARAM_COLUMN});
        return new ToolDefinition("focusColumn",
                "Scroll a column into view and mark it as the selected column. If the column is "
                        + "currently hidden, it is auto-unhidden first. If no row is currently selected, "
                        + "selects every row; otherwise preserves the row selection. "
                        + "Omit 'library' and 'table' to target the currently focused tab.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String lib = optionalString(aArguments, "library", null);
        String tbl = optionalString(aArguments, "table", null);
        String column = requireString(aArguments, PARAM_COLUMN);
        // The field selector is parsed before any UI call, so a problem with it is reported before
        // the tab changes.
        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

        IDataTableRef ref = requireOpenTableDc4(aContext, lib, tbl);
        // Existence is checked against the table before anything is unhidden or scrolled, so an
        // unknown name throws and leaves the tab untouched.
        requireColumnsExist(ref, List.of(column));

        // A hidden column is added back to the visible set before scrolling to it.
        AgentUiBridge.TabDescription preDesc = aContext.ui().describeTab(ref);
        // The visibility call happens only for a hidden column; an already visible column skips
        // it, and a one-element list with ADD touches no other column.
        if (preDesc.hiddenColumns().contains(column)) {
            aContext.ui().setVisibleColumns(ref, List.of(column), AgentUiBridge.VisibilityMode.ADD);
        }

        // Scrolling happens before selection, so the selected column is on screen.
        aContext.ui().scrollColumnIntoView(ref, column);
        aContext.ui().selectColumn(ref, column, true);
        // This second snapshot is taken after the unhide, scroll and select steps, so
        // hiddenColumns no longer contains the focused column.
        AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(), desc.focused(), desc.sqlQuery(), desc.hiddenColumns(),
                desc.pinnedColumns());
        return toJson(TabEntryJsonBuilder.build(aContext, ref, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER));
    }
}
