/*
 * Runs one SQL statement against a library, which is either named or taken from the focused tab,
 * and returns the first rows as JSON without opening a tab. The row limit is clamped before the
 * library is resolved. Each table in the library is queried by its member name, and the reply
 * echoes the library name and the statement ahead of the rendered rows.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Run an SQL statement inline. Renders the first {@code maxRows} rows back to the agent
 * but does not modify GUI state. Use {@code createSqlTable} for results that should be visible
 * to the user.
 */
public final class ExecuteSqlTool extends AbstractTool
{
	private static final String PARAM_LIBRARY = "library";

	@Override
	public ToolDefinition getDefinition()
	{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(), //
				"Library to execute against. Omit to use the focused tab's library. Each member becomes a SQL table.");
		JsonSchemas.property(schema, "sql", JsonSchemas.stringSchema(), //
				"SQL statement. Table names are the member names, unquoted identifiers are case-insensitive.");
		JsonSchemas.property(schema, "maxRows", JsonSchemas.integerSchema(), //
				"Maximum rows to return (default 100, hard cap 1000).");
		JsonSchemas.required(schema, new String[] { "sql" });
		return new ToolDefinition(//
				"executeSql", //
				"Run an SQL statement inline and return the first rows (no tab). Use for agent-driven " //
						+ "exploration. For a user-visible tab, prefer createSqlTable. Omit 'library' " //
						+ "to use the focused tab's library.", //
				schema, //
				false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
	{
		String libName = optionalString(aArguments, PARAM_LIBRARY, null);
		String sql = requireString(aArguments, "sql");
		// The limit is capped at 1000 first, then non-positive values fall back to 100. For
		// example, 5000 becomes 1000, 0 or -5 become 100, and an absent value stays 100.
		int maxRows = Math.min(optionalInt(aArguments, "maxRows", 100), 1000);
		if (maxRows <= 0)
		{
			maxRows = 100;
		}
		// A missing or unresolvable library fails here, before any SQL runs.
		IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);
		try
		{
			// The statement runs without a row limit; `maxRows` is applied only when rendering the
			// result.
			IDataTableRef result = lib.getManager().executeSql(lib, sql);
			ObjectNode out = newObj();
			out.put(PARAM_LIBRARY, lib.getName());
			out.put("sql", sql);
			TableRefRenderer.renderInto(out, MAPPER, result, maxRows);
			return toJson(out);
		}
		catch (IOException ex)
		{
			throw new ToolException("SQL execution failed: " + ex.getMessage(), ex);
		}
		catch (UnsupportedOperationException ex)
		{
			throw new ToolException("SQL execution not supported by this manager.", ex);
		}
	}
}
