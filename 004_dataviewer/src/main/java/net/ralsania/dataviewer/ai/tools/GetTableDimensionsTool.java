/*
 * Returns the size and state of one open table as a small JSON object. The output holds the row
 * count, total row count, column count, and whether a filter or sort is active. Every value is
 * read from the table's metadata. The table is resolved by requireOpenTableDc4 from the optional
 * library and table arguments.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Subclass of {@link AbstractTool}. Return the total row and column counts for
 * an open table plus metadata about the current filter/order state.
 */
public final class GetTableDimensionsTool extends AbstractTool
	{

	@Override
	public ToolDefinition getDefinition()
		{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		return new ToolDefinition("getTableDimensions",
				"Return row/column counts for an open table plus whether a filter or "
						+ "sort is currently applied. Omit 'library' and 'table' to target "
						+ "the currently focused tab. Requires the table to be open \u2014 "
						+ "call loadTable first.",
				schema, false);
		}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext)
			throws ToolException
		{
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// Resolution of the library and table pair, or the focused tab, is delegated here. The
		// tool reports only on a table this call returns.
		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		DataTableMeta meta = ref.getMetaData();
		ObjectNode out = newObj();
		out.put("name", ref.getName());
		// Both the metadata's row count and its total row count are reported side by side, so a
		// consumer can compare the two.
		out.put("rowCount", meta.getRowCount());
		out.put("totalRowCount", meta.getTotalRowCount());
		out.put("columnCount", meta.getColumnCount());
		// A filter counts as applied whenever the metadata holds any non-null condition.
		out.put("hasFilter", meta.getCondition() != null);
		// Sort state here comes from the metadata's order, whereas GetSortOrderTool asks the UI
		// for the effective order.
		out.put("hasSort", DataTableOrder.isRealOrder(meta.getOrder()));
		return toJson(out);
		}
	}
