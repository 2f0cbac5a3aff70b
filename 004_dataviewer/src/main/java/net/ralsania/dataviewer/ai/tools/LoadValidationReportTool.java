/*
 * Exposes a "loadValidationReport" tool that attaches an existing report file to a library. It
 * resolves the library via requireLibraryDc4, expands and normalizes the path, and checks that it
 * names a regular file. It then hands both to the UI bridge's loadValidationReport. The bridge's
 * result is copied into a JSON object with the library name, the total finding count and the
 * per-member finding strings.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/** Attach a validation report (CDISC CORE JSON / Pinnacle21 CSV/XLSX) to a library. */
public final class LoadValidationReportTool extends AbstractTool {

	private static final String PARAM_LIBRARY = "library";

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(),
				"Library name. Omit to target the focused tab's library.");
		JsonSchemas.property(schema, "path", JsonSchemas.stringSchema(),
				"Absolute path to the validation report file. Supported formats include "
						+ "CORE JSON and Pinnacle21 CSV/XLSX — the type is detected from the "
						+ "file's extension.");
		// Only path is required; library may be omitted, in which case null is handed on to
		// requireLibraryDc4.
		JsonSchemas.required(schema, "path");
		return new ToolDefinition("loadValidationReport",
				"Attach an existing validation report file (CDISC CORE JSON or Pinnacle21 "
						+ "CSV/XLSX) to the given library. Returns per-member finding counts and "
						+ "the overall total. Omit 'library' to target the focused tab's library.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, PARAM_LIBRARY, null);
		String rawPath = requireString(aArguments, "path");
		// The library is resolved before the path is checked, so a bad library name is reported
		// even when the file is also missing.
		IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);
		Path path = resolvePath(rawPath);
		// isRegularFile is false both for a missing path and for a directory. The message shows
		// the resolved absolute path, not the raw input.
		if (!Files.isRegularFile(path)) {
			throw new ToolException("Validation report file not found: " + path);
		}

		AgentUiBridge.ValidationReportResult res = aContext.ui().loadValidationReport(lib, path);
		ObjectNode out = newObj();
		out.put("library", res.library());
		out.put("totalFindingCount", res.totalFindingCount());
		ArrayNode members = out.putArray("memberFindings");
		// Member finding strings are copied in the order the bridge returns them.
		for (String m : res.memberFindings()) {
			members.add(m);
		}
		return toJson(out);
	}

	/**
	 * Trims the input and expands a leading "~/" with the user.home property. For example,
	 * "~/r/core.json" with home "/home/u" becomes "/home/u/r/core.json", because substring(1)
	 * keeps the slash. A bare "~" or "~name" is left as is. Relative paths are made absolute
	 * against the working directory and then normalized. Any exception from path parsing is
	 * wrapped in a ToolException that quotes the raw input.
	 */
	private static Path resolvePath(String aRaw) throws ToolException {
		String p = aRaw.trim();
		if (p.startsWith("~/")) {
			p = System.getProperty("user.home") + p.substring(1);
		}
		try {
			return Paths.get(p).toAbsolutePath().normalize();
		}
		catch (Exception ex) {
			throw new ToolException("Invalid path '" + aRaw + "': " + ex.getMessage(), ex);
		}
	}
}
