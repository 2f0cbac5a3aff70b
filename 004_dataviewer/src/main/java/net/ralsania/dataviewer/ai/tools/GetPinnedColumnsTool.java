/*
 * Reports the pinned columns of one open table in the order the UI returns them, alongside the
 * table's total column count. execute resolves the table from the optional library and table
 * arguments and asks aContext.ui() for the pinned column names. It then writes name, columnCount,
 * pinnedCount and pinnedColumns into one object.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code getPinnedColumns} — read-only. Returns the ordered list of currently-pinned columns
 * on an open tab, plus the total column count so the LLM can phrase comparisons like
 * "3 of 24 columns are pinned".
 */
public final class GetPinnedColumnsTool extends AbstractTool {

	@Override public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
			"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
			"Table name. Omit with 'library' to target the currently focused tab.");
		return new ToolDefinition(
			"getPinnedColumns",
			"Return the ordered list of currently-pinned columns on an open table, plus the "
				+ "total column count and pinned count. Omit 'library' and 'table' to target the "
				+ "currently focused tab. Requires the table to be open — call loadTable first.",
			schema,
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef ref    = requireOpenTableDc4(aContext, libName, tblName);
		// The UI's order is copied unchanged into pinnedColumns. pinnedCount is the size of this
		// same list, so it always equals that array's length. For example, 3 pinned columns out of
		// 24 gives pinnedCount 3 and columnCount 24.
		List<String> pinned = aContext.ui().getPinnedColumns(ref);
		ObjectNode out = newObj();
		out.put("name",         ref.getName());
		// columnCount comes from the table metadata, not from the UI, so it counts all columns
		// whether pinned or not.
		out.put("columnCount",  ref.getMetaData().getColumnCount());
		out.put("pinnedCount",  pinned.size());
		ArrayNode arr = out.putArray("pinnedColumns");
		for (String name : pinned) arr.add(name);
		return toJson(out);
	}
}
