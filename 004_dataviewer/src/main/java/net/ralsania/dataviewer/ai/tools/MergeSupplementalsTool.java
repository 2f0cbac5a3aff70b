/*
 * Exposes a "mergeSupplementals" tool that pulls supplemental SDTM variables from the base's
 * companion dataset into an open base table. The base must have STUDYID, USUBJID and DOMAIN before
 * the manager's mergeSupplementalVariables is asked for a merged table. applyMergedToBase then
 * carries the result into the base tab, which is focused and described for the response. The JSON
 * answer is the tab entry as a mutation result plus a "merge" block with kind "supplemental", the
 * added columns and their count, and the errors and skipped items.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/** Merge supplemental variables from SUPPxx into base in place. */
public final class MergeSupplementalsTool extends AbstractTool {

	/**
	 * DOMAIN is required here in addition to the two subject keys.
	 */
	private static final String[] REQUIRED_COLS = { "STUDYID", "USUBJID", "DOMAIN" };

	private static final List<String> DEFAULT_FIELDS = List.of("name");

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library. Omit with 'table' to target the focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table. Omit with 'library' to target the focused tab.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");
		// No property is marked required, so an empty argument object is accepted at the schema
		// level.
		return new ToolDefinition("mergeSupplementals",
				"Merge supplemental SDTM variables from the companion SUPPxx dataset into "
						+ "the base tab in place. Requires the base to be an SDTM dataset "
						+ "with STUDYID, USUBJID, and DOMAIN columns. Omit 'library' and "
						+ "'table' to target the currently focused tab.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef base = requireOpenTableDc4(aContext, libName, tblName);
		List<String> missing = new ArrayList<>();
		for (String c : REQUIRED_COLS) {
			// Every required column is tested. For example, a base lacking only DOMAIN yields an
			// error listing "DOMAIN" alone.
			if (base.getMetaData().getColumnIndex(c) < 0) {
				missing.add(c);
			}
		}
		if (!missing.isEmpty()) {
			throw new ToolException("Cannot merge supplementals — required columns not found on "
					+ "base: " + String.join(", ", missing)
					+ ". (Supplemental merge requires STUDYID, USUBJID, and DOMAIN.)");
		}

		IDataTableRef merged;
		try {
			// The merge is computed by the base table's own manager and returned as a new ref;
			// base is not replaced.
			merged = base.getManager().mergeSupplementalVariables(base);
		}
		catch (IOException ex) {
			// A manager without this operation signals it by throwing
			// UnsupportedOperationException, which gets its own message here.
			throw new ToolException("Supplemental merge failed: " + ex.getMessage(), ex);
		}
		catch (UnsupportedOperationException ex) {
			throw new ToolException("Supplemental merge not supported by this manager.", ex);
		}

		// Only after this call does the visible base tab change. All checks above fail before any
		// UI update.
		AgentUiBridge.MergeResult mr = aContext.ui().applyMergedToBase(base, merged);
		java.util.List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, base);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		// Describes the base ref, whose tab now holds the merged columns.
		ObjectNode out = TabEntryJsonBuilder.build(aContext, base, ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields),
				MAPPER);
		ObjectNode merge = out.putObject("merge");
		merge.put("kind", "supplemental");
		com.fasterxml.jackson.databind.node.ArrayNode ac = merge.putArray("addedColumns");
		mr.mergedColumns().forEach(ac::add);
		// Same count as the addedColumns array just filled.
		merge.put("addedCount", mr.mergedColumns().size());
		// The merged ref's metadata is what MergeResultJson uses to report errors and skipped
		// entries.
		MergeResultJson.putErrorsAndSkipped(aContext, merge, mr, merged.getMetaData());
		return toJson(out);
	}
}
