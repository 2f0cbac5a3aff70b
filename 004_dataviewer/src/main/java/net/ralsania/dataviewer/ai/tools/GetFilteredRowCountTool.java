package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code getFilteredRowCount} — read-only. Returns the number of rows matching the active
 * filter on an open table, plus the unfiltered total. Cheap on the Data Viewer side: the
 * filtered count comes from {@link IDataTableRef#getMetaData() metaData.rowCount} (already
 * filter-aware), and the unfiltered total comes from
 * {@link net.ralsania.datatable.DataTableMeta#getTotalRowCount()}.
 */
public final class GetFilteredRowCountTool extends AbstractTool {

	@Override public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
			"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
			"Table name. Omit with 'library' to target the currently focused tab.");
		return new ToolDefinition(
			"getFilteredRowCount",
			"Return the number of rows matching the current filter on an open table, plus the "
				+ "unfiltered total row count. Omit 'library' and 'table' to target the "
				+ "currently focused tab. Requires the table to be open — call loadTable first.",
			schema,
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef ref  = requireOpenTableDc4(aContext, libName, tblName);
		DataTableMeta meta = ref.getMetaData();
		ObjectNode out = newObj();
		out.put("name",              ref.getName());
		// Same null-condition test as getFilterState, so both tools agree on whether a filter is
		// active.
		out.put("hasFilter",         meta.getCondition() != null);
		// getRowCount is the filter-aware count; with no filter it is expected to equal
		// totalRowCount.
		out.put("filteredRowCount",  meta.getRowCount());
		// Unfiltered total, read from the same metadata object so no query is issued.
		out.put("totalRowCount",     meta.getTotalRowCount());

		return toJson(out);
	}
}
