/*
 * Reports the sort order currently in effect on one open table. Whether a sort exists is decided
 * by DataTableOrder.isRealOrder on the order the UI reports. When a sort exists, each column
 * order's name, direction and case flag are listed, along with the by-group count.
 * requireOpenTableDc4 resolves the table from the optional library and table arguments.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Subclass of {@link AbstractTool}. Return the current sort order of an open table.
 */
public final class GetSortOrderTool extends AbstractTool
	{

	@Override
	public ToolDefinition getDefinition()
		{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		return new ToolDefinition("getSortOrder",
				"Return the current sort order on an open table as a list of "
						+ "{column, direction} entries. Returns {hasSort:false} when unsorted. "
						+ "Omit 'library' and 'table' to target the currently focused tab. "
						+ "Requires the table to be open \u2014 call loadTable first.",
				schema, false);
		}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
		{
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// Resolution and the open-table requirement are both delegated here. The library and table
		// may be null when omitted.
		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		// The order comes from the UI's effectiveOrder rather than the table metadata, which
		// GetTableDimensionsTool reads instead.
		DataTableOrder order = aContext.ui().effectiveOrder(ref);
		ObjectNode out = newObj();
		out.put("name", ref.getName());
		boolean hasSort = DataTableOrder.isRealOrder(order);
		out.put("hasSort", hasSort);
		// The extra null check keeps order.getOrders() from being reached on a null order,
		// whatever isRealOrder returns for null.
		if (hasSort && order != null)
			{
			ArrayNode arr = out.putArray("columns");
			for (DataTableColumnOrder co : order.getOrders())
				{
				ObjectNode n = arr.addObject();
				n.put("column", co.getColumn());
				// Direction is written by its enum constant name.
				n.put("direction", co.getDirection().name());
				n.put("caseSensitive", co.isCaseSensitive());
				}
			// The by-group count is written only when a sort is present. An unsorted table yields
			// just name and hasSort.
			out.put("byGroupCount", order.getByGroupCount());
			}
		return toJson(out);
		}
	}
