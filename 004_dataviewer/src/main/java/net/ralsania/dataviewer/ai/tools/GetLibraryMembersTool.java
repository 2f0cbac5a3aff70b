/*
 * Lists the members of one library for an agent tool call, marking which members are open and
 * giving row and column counts for those that are. execute resolves the library from an optional
 * name via requireLibraryDc4 and asks the library's manager for its members. For each member it
 * looks up an open table by library name and member name in the context. Only members found there
 * contribute counts. A failure while listing members is rethrown as a ToolException.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * getLibraryMembers — read-only. Lists all tables (members) inside a library, together
 * with loaded status and row/column counts when the table is currently open. When
 * {@code library} is omitted, the focused top-level tab's library is used.
 */
public final class GetLibraryMembersTool extends AbstractTool {

	/**
	 * The same key serves as the input argument name and as the output key that holds the resolved
	 * library name.
	 */
	private static final String PARAM_LIBRARY = "library";

	@Override public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(),
			"Name of the library. Omit to target the focused tab's owning library.");
		return new ToolDefinition(
			"getLibraryMembers",
			"Lists all tables inside a library with loaded status and row/column counts when available. Omit 'library' to target the focused tab's library.",
			schema,
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, PARAM_LIBRARY, null);
		IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);

		ObjectNode res = newObj();
		// The resolved name is echoed back so the caller learns which library was used when the
		// argument was omitted.
		res.put(PARAM_LIBRARY, lib.getName());
		ArrayNode arr = newArr();
		try {
			for (ILibraryMemberRef m : lib.getManager().getLibraryMembers(lib).toList()) {
				ObjectNode entry = newObj();
				entry.put("name",  m.getName());
				entry.put("label", m.getLabel());
				entry.put("uri",   m.getUri());
				// The lookup uses the resolved library's name rather than the raw argument, so a
				// null argument still matches tables opened under the focused library.
				IDataTableRef open = aContext.findOpenTable(lib.getName(), m.getName());
				boolean loaded = open != null;
				entry.put("loaded", loaded);
				// For members that are not open, rowCount and columnCount are absent rather than
				// zero. For example, an unopened member produces only name, label, uri and
				// loaded:false.
				if (open != null) {
					DataTableMeta meta = open.getMetaData();
					entry.put("rowCount",    meta.getRowCount());
					entry.put("columnCount", meta.getColumnCount());
				}

				arr.add(entry);
			}
		} catch (IOException ex) {
			throw new ToolException("Failed to list members: " + ex.getMessage(), ex);
		}

		res.set("members", arr);
		return toJson(res);
	}
}
