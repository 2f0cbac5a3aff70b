/*
 * Exposes a "mergeSupplementalsDm" tool that adds SUPPDM qualifier columns to an open base table.
 * It resolves the base, checks for STUDYID and USUBJID, and has the base's manager produce a
 * merged table. The UI bridge then applies that merged table to the base tab. The base tab is
 * focused and described, and the response is its tab entry plus a "merge" block. That block lists
 * the added columns, their count, and the errors and skipped items written by MergeResultJson.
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

/** Merge subject-level supplemental qualifiers from SUPPDM into base in place. */
public final class MergeSupplementalsDmTool extends AbstractTool {

	/**
	 * Both names are checked and every missing one is collected, so one error can report "STUDYID,
	 * USUBJID" together instead of stopping at the first.
	 */
	private static final String[] REQUIRED_COLS = { "STUDYID", "USUBJID" };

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
		// The schema has no required properties; all three arguments are optional.
		return new ToolDefinition("mergeSupplementalsDm",
				"Merge subject-level supplemental qualifiers from the SUPPDM dataset into the "
						+ "base tab in place, joining by USUBJID. Works for any SDTM domain that "
						+ "has STUDYID and USUBJID. IDVAR/IDVARVAL on SUPPDM rows are ignored "
						+ "because DM is unique per subject. Omit 'library' and 'table' to "
						+ "target the currently focused tab.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef base = requireOpenTableDc4(aContext, libName, tblName);
		List<String> missing = new ArrayList<>();
		for (String c : REQUIRED_COLS) {
			// A negative column index is taken to mean the column is absent from the base
			// metadata.
			if (base.getMetaData().getColumnIndex(c) < 0) {
				missing.add(c);
			}
		}
		if (!missing.isEmpty()) {
			throw new ToolException("Cannot merge SUPPDM — required columns not found on base: "
					+ String.join(", ", missing) + ". (SUPPDM merge requires STUDYID and USUBJID.)");
		}

		IDataTableRef merged;
		try {
			// The manager returns a separate merged ref; base stays the target that the UI later
			// updates.
			merged = base.getManager().mergeSupplementalDmVariables(base);
		}
		catch (IOException ex) {
			// I/O failures and an unsupported operation get distinct messages. Any other runtime
			// exception from the manager propagates unchanged.
			throw new ToolException("SUPPDM merge failed: " + ex.getMessage(), ex);
		}
		catch (UnsupportedOperationException ex) {
			throw new ToolException("SUPPDM merge not supported by this manager.", ex);
		}

		// Writes the merged data into the base tab. mr reports which column names were actually
		// added.
		AgentUiBridge.MergeResult mr = aContext.ui().applyMergedToBase(base, merged);
		java.util.List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, base);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		// The entry is built for base, not merged, because the base tab is what the user sees
		// after the merge.
		ObjectNode out = TabEntryJsonBuilder.build(aContext, base, ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields),
				MAPPER);
		ObjectNode merge = out.putObject("merge");
		merge.put("kind", "supplementalDm");
		com.fasterxml.jackson.databind.node.ArrayNode ac = merge.putArray("addedColumns");
		// addedColumns and addedCount come from the same list; for example, three merged columns
		// give addedCount 3.
		mr.mergedColumns().forEach(ac::add);
		merge.put("addedCount", mr.mergedColumns().size());
		// Errors and skipped items are reported against the merged table's metadata rather than
		// the base's.
		MergeResultJson.putErrorsAndSkipped(aContext, merge, mr, merged.getMetaData());
		return toJson(out);
	}
}
