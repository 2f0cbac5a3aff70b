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
 * Tool that pins or unpins columns on an open table. Pinned columns
 * appear in a leftmost subtable that doesn't scroll horizontally with
 * the data area, so they remain visible while the user scrolls right.
 *
 * <p>Modes:
 * <ul>
 *   <li>{@code SET} — replace the pin set entirely with these columns,
 *       in the given order.</li>
 *   <li>{@code ADD} — pin these columns in addition to whatever is
 *       already pinned; existing pin order is preserved and new
 *       columns are appended.</li>
 *   <li>{@code REMOVE} — unpin these columns; columns that aren't
 *       currently pinned are silently skipped.</li>
 * </ul>
 */
public final class SetPinnedColumnsTool extends AbstractTool {

	/**
	 * Responses list only column names unless columnFields asks for more.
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
				"Columns to pin/unpin. Required for all modes.");
		JsonSchemas.property(schema, "mode", JsonSchemas.stringEnum(List.of("SET", "ADD", "REMOVE")),
				"SET: replace the pin set entirely with these columns (in given order). "
						+ "ADD: pin these in addition to currently pinned columns (existing pin "
						+ "order preserved, new columns appended). REMOVE: unpin these columns. "
						+ "Default SET.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");
		return new ToolDefinition("setPinnedColumns",
				"Pin or unpin columns on an open table. Three modes: SET (replace pin set "
						+ "with exactly these columns), ADD (pin these in addition to currently "
						+ "pinned), REMOVE (unpin these columns; columns not pinned are silently "
						+ "skipped). Omit 'library' and 'table' to target the currently focused "
						+ "tab. Requires the table to be open — call loadTable first. Pinned "
						+ "columns appear in a leftmost subtable that doesn't scroll "
						+ "horizontally; the resulting pin set is reported as the top-level "
						+ "'pinnedColumns' field.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);

		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		// Mode matching ignores case under the root locale; a missing mode defaults to SET.
		String modeStr = optionalStringNonNull(aArguments, "mode", "SET").toUpperCase(Locale.ROOT);
		List<String> cols = optionalStringList(aArguments, "columns");

		AgentUiBridge.PinMode mode;
		// The mode is validated before the column list, so a wrong mode is reported even when
		// columns are also missing.
		switch (modeStr) {
			case "SET" -> mode = AgentUiBridge.PinMode.SET;
			case "ADD" -> mode = AgentUiBridge.PinMode.ADD;
			case "REMOVE" -> mode = AgentUiBridge.PinMode.REMOVE;
			default -> throw new ToolException("Unknown mode: " + modeStr
					+ ". Allowed: SET, ADD, REMOVE.");
		}

		// Every mode needs at least one column; unlike the visibility tool there is no reset mode
		// here to fall back on.
		if (cols == null || cols.isEmpty()) {
			throw new ToolException("columns must contain at least one column name.");
		}
		// Columns are checked against the table even for REMOVE. An unknown name fails, but a
		// known yet unpinned column reaches the bridge, which skips it.
		requireColumnsExist(ref, cols);

		// All checks have passed by this point; this is the only call that changes the pin set.
		aContext.ui().setPinnedColumns(ref, cols, mode);

		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		// The description is taken after pinning, so the reported pinnedColumns field shows the
		// resulting pin set.
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);

		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode entry = TabEntryJsonBuilder.build(aContext, ref, ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
		return toJson(entry);
	}
}
