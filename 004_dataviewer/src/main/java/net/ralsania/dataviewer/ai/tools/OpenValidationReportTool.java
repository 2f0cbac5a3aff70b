package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataClass;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * <b>openValidationReport</b> — open an attached validation report as a report view
 * (with Overview, Rules, Data sets and Findings tabs). If a report view for the library
 * is already open, its tab is focused instead of creating a duplicate.
 *
 * <p>The report must already be attached (via {@code loadValidationReport} or
 * {@code runCoreValidation}); an attached report with zero findings still opens.
 *
 * <p>On success it returns the tab shape of the {@code Findings} tab
 * ({@code TabEntryJsonBuilder} + the {@code source} block);
 * {@code totalRowCount} is the number of findings and {@code rowCount} how many are shown.
 *
 * <p><b>Args:</b>
 * <ul>
 *   <li>{@code library} (optional string) — library name; omitted → the library of the
 *       currently focused tab is used.</li>
 *   <li>{@code columnFields} (optional string array, default {@code ["name"]}) — A-28
 *       field selector for the response's {@code columnFields}/{@code columnRows} block.</li>
 * </ul>
 *
 * <p><b>Errors</b>:
 * <ul>
 *   <li>{@link ToolException} — no report attached to the library.</li>
 * </ul>
 */
public final class OpenValidationReportTool extends AbstractTool {

	@Override
	public AiFeature feature() {
		return AiFeature.VALIDATION;
	}

	@Override
	public DataClass dataClass() {
		return DataClass.META;
	}

	private static final List<String> DEFAULT_FIELDS = List.of("name");

	private static final String PARAM_LIBRARY = "library";

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(),
				"Library name. Omit to use the library of the currently focused tab.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");

		return new ToolDefinition("openValidationReport", "Open the validation report attached "
				+ "to a library as a report view with the tabs Overview, Rules, Data sets and "
				+ "Findings; the response describes the Findings table (totalRowCount is the number "
				+ "of findings in the report, rowCount the findings currently shown — fewer when "
				+ "the user filtered the view). If a report view for the library is already open, that "
				+ "tab is focused instead of creating a duplicate. The report must already be attached "
				+ "— call loadValidationReport (for an external file) or runCoreValidation (to "
				+ "generate one) to attach a report first. An attached report with zero findings "
				+ "opens too (a clean run). Omit 'library' to use the library of the currently "
				+ "focused tab.", schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		// A null library means "use the focused tab's library"; the lookup below resolves it or
		// fails.
		String libName = optionalString(aArguments, PARAM_LIBRARY, null);
		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);

		AgentUiBridge.OpenValidationReportResult result =
				aContext.ui().openValidationReport(lib);

		// The switch has no default branch, so every result type of openValidationReport must be
		// handled here or this method stops compiling.
		switch (result) {
		case AgentUiBridge.NoReport none ->
			throw new ToolException("Library " + lib.getName() + " has no validation report "
					+ "attached. Attach a report via loadValidationReport (for an external file) "
					+ "or generate one via runCoreValidation first.");
		case AgentUiBridge.EmptyReport empty ->
			throw new ToolException("The validation report of library " + lib.getName() + " has no findings.");

		// alreadyOpen is passed into the response options, so a refocused existing view is
		// reported differently from a newly created one.
		case AgentUiBridge.Opened(IDataTableRef reportTabRef, String reportKind, boolean alreadyOpen) -> {
			// Bring the report tab to front.
			aContext.ui().focusTable(reportTabRef);

			// In the restricted view the response carries only the flag and the source, so no
			// column or row data of the findings table is returned.
			if (restricted(aContext)) {
				// Restricted view: acknowledgement only, no tab description.
				ObjectNode ack = newObj();
				ack.put("tabOpened", true);
				ObjectNode src = ack.putObject("source");
				src.put("library", lib.getName());
				// reportKind is written only when it is non-empty; a null or "" kind leaves the
				// key out instead of sending an empty value.
				if (reportKind != null && !reportKind.isEmpty()) src.put("reportKind", reportKind);
				return toJson(ack);
			}

			// Tab shape of the Findings tab plus the report source.
			AgentUiBridge.TabDescription desc = aContext.ui().describeTab(reportTabRef);
			// The tab's own library name is preferred; the requested library fills in only when
			// the description has none.
			TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
					desc.libraryName() != null ? desc.libraryName() : lib.getName(),
					desc.focused(),
					desc.sqlQuery(),
					desc.hiddenColumns(),
					desc.pinnedColumns());

			ObjectNode out = TabEntryJsonBuilder.build(aContext, reportTabRef, ui,
					TabEntryJsonBuilder.Options.openResult(alreadyOpen)
							.withColumnFields(fields),
					MAPPER);
			// The source block is added after build so it lives in the same object as the tab
			// shape; if build already wrote a "source" key, putObject replaces it.
			ObjectNode src = out.putObject("source");
			src.put("library", lib.getName());
			if (reportKind != null && !reportKind.isEmpty()) {
				src.put("reportKind", reportKind);
			}
			// Signal the UI action to the agent.
			out.put("tabOpened", true);
			return toJson(out);
		}
		}
	}
}
