/*
 * Exposes the "setColumnVisibility" agent tool. It resolves an open table and then reads a
 * case-insensitive mode that defaults to SET. For SET, ADD and REMOVE it first checks that the
 * column list is non-empty and that every named column exists, and only then forwards the list to
 * the UI bridge with the matching visibility mode. RESET ignores the column list and restores the
 * default layout. After any change it focuses and describes the tab and returns a mutation-result
 * tab entry.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Locale;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Tool that shows / hides columns on an open table and resets the column layout.
 */
public final class SetColumnVisibilityTool extends AbstractTool {

	/**
	 * This is the default columnFields selector, so the response lists only column names unless
	 * the caller asks for more.
	 */
	private static final List<String> DEFAULT_FIELDS = List.of("name");

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, "columns", JsonSchemas.stringArray(),
				"Columns to show/hide (required for SET/ADD/REMOVE; ignored for RESET).");
		// The enum limits what the schema advertises, but execute still rejects any other value
		// through its default branch.
		JsonSchemas.property(schema, "mode", JsonSchemas.stringEnum(List.of("SET", "ADD", "REMOVE", "RESET")),
				"SET: make exactly these columns visible in order. ADD: unhide these in addition to currently "
						+ "visible. REMOVE: hide these. RESET: restore default visibility and default column "
						+ "order. Default SET.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");
		return new ToolDefinition("setColumnVisibility",
				"Show or hide columns on an open table. Four modes: SET (make exactly these "
						+ "visible), ADD (unhide these too), REMOVE (hide these), RESET (restore "
						+ "default layout — the 'columns' argument is ignored in this mode). Omit "
						+ "'library' and 'table' to target the currently focused tab. Requires the "
						+ "table to be open — call loadTable first. Hiding a column is purely a UI "
						+ "toggle; existing filters and sort orders referencing a hidden column "
						+ "still apply.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);

		// The table is resolved before the mode is parsed, so a call naming an unknown table
		// reports the table error even when its mode is also invalid.
		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		// Upper-casing with Locale.ROOT accepts inputs such as "add" or "Reset" and avoids
		// locale-specific case rules. For example, "remove" becomes "REMOVE".
		String modeStr = optionalStringNonNull(aArguments, "mode", "SET").toUpperCase(Locale.ROOT);
		// The list may be null when the argument is absent; requireNonEmptyColumns treats that the
		// same as an empty list.
		List<String> cols = optionalStringList(aArguments, "columns");

		// In each list-taking branch both checks run before the bridge call, so a missing or
		// unknown column leaves the layout untouched. RESET skips them entirely, so mode "reset"
		// with columns ["X"] succeeds even if X does not exist.
		switch (modeStr) {
			case "SET" -> {
				requireNonEmptyColumns(cols);
				requireColumnsExist(ref, cols);
				aContext.ui().setVisibleColumns(ref, cols, AgentUiBridge.VisibilityMode.SET);
			}
			case "ADD" -> {
				requireNonEmptyColumns(cols);
				requireColumnsExist(ref, cols);
				aContext.ui().setVisibleColumns(ref, cols, AgentUiBridge.VisibilityMode.ADD);
			}
			case "REMOVE" -> {
				requireNonEmptyColumns(cols);
				requireColumnsExist(ref, cols);
				aContext.ui().setVisibleColumns(ref, cols, AgentUiBridge.VisibilityMode.REMOVE);
			}
			case "RESET" -> aContext.ui().resetColumnLayout(ref);
			// This throw happens after the table is resolved but before any UI change.
			default -> throw new ToolException("Unknown mode: " + modeStr
					+ ". Allowed: SET, ADD, REMOVE, RESET.");
		}

		// The field selector is read only after the visibility change; the response is then built
		// from a fresh description of the focused tab.
		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);

		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode entry = TabEntryJsonBuilder.build(aContext, ref, ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
		return toJson(entry);
	}

	/**
	 * Null and empty lists are both rejected, and the message points the caller to RESET as the
	 * way to restore the default layout.
	 */
	private static void requireNonEmptyColumns(List<String> aCols) throws ToolException {
		if (aCols == null || aCols.isEmpty()) {
			throw new ToolException("columns must contain at least one column name. "
					+ "Use mode=RESET to restore the default column layout.");
		}
	}
}
