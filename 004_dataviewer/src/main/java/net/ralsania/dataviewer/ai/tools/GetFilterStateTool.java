/*
 * Reports, for an agent tool call, whether an open table has an active filter and, if so, that
 * filter's condition as a JSON tree. getDefinition advertises two optional string arguments,
 * library and table. execute resolves the target table from them, reads the condition from the
 * table's metadata, and serialises it with ConditionJsonSerializer. The table itself is never
 * modified.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code getFilterState} — read-only. Reports the active filter {@link ICondition} on an open
 * table as the same JSON tree the LLM passes into {@code setFilter}.
 *
 * <p>The condition is read directly from
 * {@link net.ralsania.datatable.DataTableMeta#getCondition()} — no DB / library round-trip needed.
 */
public final class GetFilterStateTool extends AbstractTool {

	@Override public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
			"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
			"Table name. Omit with 'library' to target the currently focused tab.");
		return new ToolDefinition(
			"getFilterState",
			"Return the current filter condition on an open table as a JSON tree. Returns "
				+ "{hasFilter:false} when the table has no filter. Omit 'library' and 'table' to "
				+ "target the currently focused tab. Requires the table to be open — call "
				+ "loadTable first.",
			schema,
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// Both names default to null when omitted. Choosing the table, including the focused-tab
		// fallback described in the definition, is left entirely to requireOpenTableDc4.
		IDataTableRef ref  = requireOpenTableDc4(aContext, libName, tblName);
		ICondition cond = ref.getMetaData().getCondition();
		ObjectNode out  = newObj();
		out.put("name",      ref.getName());
		// The condition key is written only when hasFilter is true. A caller must therefore check
		// hasFilter before reading condition, because an unfiltered table yields just name and
		// hasFilter:false.
		out.put("hasFilter", cond != null);
		if (cond != null) {
			out.set("condition", ConditionJsonSerializer.toJson(cond, MAPPER));
		}

		return toJson(out);
	}
}
