/*
 * Exposes a "loadTable" tool that opens a library member as a viewer tab, focuses it, and returns
 * that tab's JSON entry. execute records whether the table was already open before opening it, so
 * the response can say whether the call opened a new tab or refocused an existing one. The tab
 * description from the UI bridge and the table ref are combined by TabEntryJsonBuilder. The column
 * schema block in the response uses the caller's columnFields or, by default, name and type.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/** Open a table as a tab (or focus it if already open). Returns the tab entry JSON. */
public final class LoadTableTool extends AbstractTool {

	/**
	 * Fallback passed to optionalColumnFields when the caller sends no columnFields selector.
	 */
	private static final List<String> DEFAULT_FIELDS = List.of("name", "type");

	private static final String PARAM_LIBRARY = "library";
	private static final String PARAM_TABLE = "table";

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(),
				"Library name.");
		JsonSchemas.property(schema, PARAM_TABLE, JsonSchemas.stringSchema(),
				"Table name.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name, type].");
		// Only library and table are mandatory; columnFields may be left out and then
		// DEFAULT_FIELDS applies.
		JsonSchemas.required(schema, PARAM_LIBRARY, PARAM_TABLE);
		return new ToolDefinition("loadTable",
				"Open a library member as a table tab in the viewer. If already open, the tab is "
						+ "focused and existing state (filter, sort, visible columns) is preserved. "
						+ "Returns the resulting tab entry including a column schema block "
						+ "(default fields: name, type — override via columnFields). For more "
						+ "detail call getTableSchema.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = requireString(aArguments, PARAM_LIBRARY);
		String tblName = requireString(aArguments, PARAM_TABLE);
		java.util.List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		// Checked before openTable on purpose: once the table is opened it would always be found
		// open, and openResult could no longer tell a fresh open from a refocus.
		boolean alreadyOpen = aContext.findOpenTable(libName, tblName) != null;
		// The member is resolved from the requested names before any UI call, so an unknown
		// library or table is reported without opening anything.
		ILibraryMemberRef mem = requireMember(aContext, libName, tblName);
		IDataTableRef ref = aContext.ui().openTable(mem);
		// A null ref from the bridge becomes a ToolException naming both parts, e.g. "Failed to
		// open table LIB/AE.".
		if (ref == null) {
			throw new ToolException("Failed to open table " + libName + "/" + tblName + ".");
		}
		aContext.ui().focusTable(ref);

		AgentUiBridge.TabDescription desc = aContext.ui().describeTab(ref);
		// The library name falls back to the requested one when the description has none. The
		// focused flag is fixed to true because focusTable has just been called on this ref.
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName() != null ? desc.libraryName() : libName,
				true,
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());

		ObjectNode entry = TabEntryJsonBuilder.build(aContext, ref, ui,
				TabEntryJsonBuilder.Options.openResult(alreadyOpen).withColumnFields(fields),
				MAPPER);
		return toJson(entry);
	}
}
