package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code createSqlTable} — executes an SQL query within a library (Apache Calcite),
 * opens the result as an SQL result tab and focuses it.
 */
public final class CreateSqlTableTool extends AbstractTool {

    /**
     * Default column-projection field selector. Tools that always open a tab
     * return only the {@code name} column by default; agents opt into more
     * via the {@code columnFields} input.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library to execute against. Omit to use the focused tab's library.");
        JsonSchemas.property(schema, "sql", JsonSchemas.stringSchema(),
                "SQL statement.");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        JsonSchemas.required(schema, new String[]{"sql"});
        return new ToolDefinition("createSqlTable",
                "Run an SQL query against a library's datasets via Apache Calcite and open "
                        + "the result as a new tab. Omit 'library' to use the focused tab's library.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String libName = optionalString(aArguments, "library", null);
        String sql = requireString(aArguments, "sql");

        // Validate the column-field selector before executing the SQL and
        // opening a tab, so an invalid selector leaves no stray tab behind.
        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

        // With no library given, the focused tab's library is used.
        IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);
        IDataTableRef result;
        try {
            result = lib.getManager().executeSql(lib, sql);
        } catch (IOException ex) {
            throw new ToolException("SQL execution failed: " + ex.getMessage(), ex);
        } catch (UnsupportedOperationException ex) {
            // Managers without SQL support signal it with UnsupportedOperationException, which
            // becomes a tool error.
            throw new ToolException("SQL execution not supported by this manager.", ex);
        }
        // Open as an SQL result tab so the tab carries the SQL string.
        aContext.ui().openSqlResultTab(result, sql);
        // Focus follows opening so the new tab is the one describeTab reports as focused.
        aContext.ui().focusTable(result);

        AgentUiBridge.TabDescription desc = aContext.ui().describeTab(result);
        // When the tab description lacks a library or query, the resolved library name and the
        // submitted SQL fill the gaps so the response always carries both.
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName() != null ? desc.libraryName() : lib.getName(),
                desc.focused(), desc.sqlQuery() != null ? desc.sqlQuery() : sql,
                desc.hiddenColumns(), desc.pinnedColumns());
        ObjectNode out = TabEntryJsonBuilder.build(aContext, result, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
        return toJson(out);
    }
}
