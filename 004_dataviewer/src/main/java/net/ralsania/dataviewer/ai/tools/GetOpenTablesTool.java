package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code getOpenTables} — read-only. Returns each open table tab with library, name, row/column
 * counts, label, and the UI focus flag. Tab order is preserved so LLMs can reason about position.
 *
 * <p>{@code includeColumns} emits only a compact column projection by default
 * ({@code columnFields: ["name", "type"]}); the caller can request additional fields via the
 * {@code columnFields} selector.
 */
public final class GetOpenTablesTool extends AbstractTool {

	/**
	 * Default projection when columnFields is omitted; it keeps the payload small when
	 * includeColumns is true.
	 */
	private static final List<String> DEFAULT_FIELDS = List.of("name", "type");

	@Override public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "includeColumns", JsonSchemas.booleanSchema(),
			"When true, emit 'columnFields' + 'columnRows' per table. Default false to keep the payload compact.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
			"Optional A-28 field selector. When 'includeColumns' is true, restricts "
				+ "'columnFields' / 'columnRows' to the requested fields, in the given order. "
				+ "Allowed: name, label, type, nativeType, length, displayFormat. "
				+ "Default [name, type].");
		return new ToolDefinition(
			"getOpenTables",
			"Lists every currently-open table tab. Tab order matches the UI (left-to-right). "
				+ "The focused tab is flagged with focused=true. Each entry includes filter/sort "
				+ "state; set includeColumns=true to also include the column schema (default fields: name, type — override via columnFields).",
			schema,
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		boolean includeColumns = optionalBoolean(aArguments, "includeColumns", false);
		// Fields are parsed even when includeColumns is false; they only shape the output when
		// columns are emitted.
		List<String> fields    = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		ObjectNode res = newObj();
		ArrayNode arr = newArr();
		TabEntryJsonBuilder.Options opts =
			new TabEntryJsonBuilder.Options(includeColumns, null, fields);
		// Iteration order of openTables is kept in the array, which is what lets the model reason
		// about tab position.
		for (IDataTableRef ref : aContext.openTables()) {
			// UI state such as focus, SQL query, and hidden or pinned columns comes from the UI
			// bridge, not from table metadata.
			AgentUiBridge.TabDescription desc = aContext.ui().describeTab(ref);
			TabEntryJsonBuilder.TabUiInfo ui   = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName(), desc.focused(), desc.sqlQuery(),
				desc.hiddenColumns(), desc.pinnedColumns());
			// Every tab is built with the same options, so all entries share one column
			// projection.
			arr.add(TabEntryJsonBuilder.build(aContext, ref, ui, opts, MAPPER));
		}

		res.set("tables", arr);
		res.put("totalTables", arr.size());
		// tabs the data access policy hides are counted, not listed
		int hidden = aContext.inaccessibleTableCount();
		if (hidden > 0) {
			res.put("inaccessibleTableCount", hidden);
		}
		return toJson(res);
	}
}
