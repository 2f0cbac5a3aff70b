/*
 * Exposes the "setByGroupEnd" agent tool. execute reads the optional library and table, the
 * required column and an optional field selector. It then resolves an open table and asks the UI
 * bridge to mark that column as the last by-group variable. Next it focuses and describes the tab
 * and returns a mutation-result tab entry built from that description. Every argument is read
 * before the table is resolved, so a missing column fails before any lookup or change.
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
 * Tool that marks a column as the last by-group variable on an open
 * table. The end of a level - this and all preceding sort columns are
 * treated as by-group variables.
 *
 * <p>Usage pattern:
 * <pre>
 * sortTable(library, table, [STUDYID, USUBJID])      // establish sort
 * setByGroupEnd(library, table, column: USUBJID)     // mark USUBJID as the level end
 * </pre>
 */
public final class SetByGroupEndTool extends AbstractTool {

	/**
	 * This selector is used when the caller passes no columnFields, so by default the response
	 * describes columns by name only.
	 */
	private static final List<String> DEFAULT_FIELDS = List.of("name");

	private static final String PARAM_COLUMN = "column";

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, PARAM_COLUMN, JsonSchemas.stringSchema(),
				"The column to mark as the last by-group variable. Must already be part of the "
						+ "table's sort order.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");
		// Only the column is mandatory; library and table may both be omitted.
		JsonSchemas.required(schema, PARAM_COLUMN);
		return new ToolDefinition("setByGroupEnd",
				"Mark a sorted column as the last by-group variable on an open table. All sort "
						+ "columns up to and including this one become by-group variables. The column "
						+ "must already be in the sort order — call sortTable first. Omit 'library' and "
						+ "'table' to target the currently focused tab.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// requireString throws a ToolException when the column is absent, which stops the call
		// before requireOpenTableDc4 and the UI change run.
		String column = requireString(aArguments, PARAM_COLUMN);
		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		// This method does not check the column against the sort order itself; it hands the table
		// reference and the raw column name straight to the bridge.
		aContext.ui().setByGroupEnd(ref, column);

		// The tab is described after the change, so the hidden and pinned columns and the query in
		// the response reflect the new state.
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);

		// Five fields of the description are copied into the UI info that TabEntryJsonBuilder
		// expects.
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		// The mutation-result options are narrowed by the field selector read earlier, and MAPPER
		// supplies the node factory for the built entry.
		return toJson(TabEntryJsonBuilder.build(aContext, ref, ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER));
	}
}
