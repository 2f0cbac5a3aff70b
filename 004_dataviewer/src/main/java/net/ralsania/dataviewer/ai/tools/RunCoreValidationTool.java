/*
 * Exposes the "runCoreValidation" agent tool. The definition advertises a single optional library
 * argument. execute resolves that library, passes it to the UI bridge, which runs the interactive
 * CORE check, and turns the bridge's result into a JSON object. The response always reports the
 * cancelled flag and the library name, and adds finding data only for a run that was not
 * cancelled.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Tool that runs CDISC CORE validation against a library, opening the
 * CORE check property dialog for the user, and reporting the resulting
 * report structure.
 */
public final class RunCoreValidationTool extends AbstractTool {

	/**
	 * The same key is used in the schema and in execute, so the advertised argument name and the
	 * argument that is read stay in step.
	 */
	private static final String PARAM_LIBRARY = "library";

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(),
				"Library name. Omit to target the focused tab's library.");

		return new ToolDefinition("runCoreValidation",
				"Run CDISC CORE validation against a library. Opens the CORE check property dialog "
						+ "for the user to configure rules, standard, CT packages, etc. On OK, runs the "
						+ "check asynchronously and attaches the report to the library; on Cancel, "
						+ "returns without side effects. Omit 'library' to target the focused tab's "
						+ "library.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		// An absent argument gives null, and resolving that case is left to requireLibraryDc4.
		String libName = optionalString(aArguments, PARAM_LIBRARY, null);
		IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);

		// All user interaction happens inside this bridge call, and the result it returns is the
		// only source for the response fields.
		AgentUiBridge.ValidationReportResult res = aContext.ui().runCoreCheckInteractive(lib);

		ObjectNode out = newObj();
		out.put("cancelled", res.cancelled());
		out.put("library", res.library());
		// A cancelled run produces only the two keys "cancelled" and "library", so callers must
		// check "cancelled" before reading "totalFindingCount" or "memberFindings".
		if (!res.cancelled()) {
			out.put("totalFindingCount", res.totalFindingCount());
			ArrayNode members = out.putArray("memberFindings");
			for (String m : res.memberFindings()) {
				members.add(m);
			}
		}
		return toJson(out);
	}
}
