package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * MCP tool: {@code getByGroupColumns}.
 *
 * <p>Returns the columns currently marked as "by-group" variables on an open table.
 * By-group columns are the leading prefix of the sort order and are used as
 * group separators for stratified statistics.
 *
 * <p>{@code library} and {@code table} are both optional — omit them to target
 * the currently focused Data Viewer tab.
 */
public final class GetByGroupColumnsTool extends AbstractTool {

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Table name. Omit with 'library' to target the currently focused tab.");
        return new ToolDefinition("getByGroupColumns",
                "Return the columns currently marked as by-group variables on an open table. "
                        + "By-group columns are the leading prefix of the sort order used for group "
                        + "separators and stratified statistics. "
                        + "Omit 'library' and 'table' to target the currently focused tab.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String lib = optionalString(aArguments, "library", null);
        String tbl = optionalString(aArguments, "table", null);
        IDataTableRef ref = requireOpenTableDc4(aContext, lib, tbl);
        // The order the tab uses, with its by-group count; null when the table has no sort order,
        // which yields an empty list.
        DataTableOrder order = aContext.ui().effectiveOrder(ref);
        ObjectNode out = newObj();
        out.put("name", ref.getName());
        ArrayNode arr = out.putArray("byGroupColumns");
        int count = 0;
        // Variables are listed only when the by-group count is positive, so a sort order with no
        // by-group part yields an empty array and a count of 0.
        if (order != null && order.getByGroupCount() > 0) {
            for (String c : order.getByVariables()) {
                arr.add(c);
                count++;
            }
        }
        // byGroupCount is the number of names actually written to the array, so it always equals
        // the array's length.
        out.put("byGroupCount", count);
        return toJson(out);
    }
}
