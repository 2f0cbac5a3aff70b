/*
 * Lists every library open in the viewer context with its name, label, uri and member count.
 * execute walks aContext.openLibraries() and counts each library's members through that library's
 * manager.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * getOpenLibraries — read-only. Returns all open libraries.
 */
public final class GetOpenLibrariesTool extends AbstractTool {

	@Override public ToolDefinition getDefinition() {
		return new ToolDefinition(
			"getOpenLibraries",
			"Lists all libraries currently open in the viewer. Returns each library's name, URI, and number of members (tables).",
			JsonSchemas.object(),
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		ObjectNode res = newObj();
		ArrayNode arr = newArr();
		for (IDataTableLibraryRef lib : aContext.openLibraries()) {
			ObjectNode entry = newObj();
			entry.put("name", lib.getName());
			entry.put("label", lib.getLabel());
			entry.put("uri",  lib.getUri());
			int memberCount;
			// An IOException while listing members does not fail the whole call. That library
			// reports memberCount -1 and the remaining libraries are still listed.
			try { memberCount = (int) lib.getManager().getLibraryMembers(lib).count(); }
			catch (IOException ignored) { memberCount = -1; }

			entry.put("memberCount", memberCount);
			arr.add(entry);
		}

		res.set("libraries", arr);
		// Each open library adds exactly one entry, so totalLibraries always equals the length of
		// the libraries array.
		res.put("totalLibraries", arr.size());
		return toJson(res);
	}
}
