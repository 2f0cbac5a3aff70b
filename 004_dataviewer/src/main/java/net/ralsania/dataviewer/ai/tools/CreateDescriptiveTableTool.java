/*
 * Runs the createDescriptiveTable tool. execute resolves the source tab, validates variables and
 * byVariables through the shared StatsValidation with the numeric-only rule on, and passes the
 * column arrays to the source manager's descriptiveTable. The computed table is then opened and
 * focused through the UI bridge, described, and serialised with TabEntryJsonBuilder, followed by a
 * source block echoing the input columns.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code createDescriptiveTable} — descriptive statistics (n, mean, std, min,
 * quartiles, max, missing) for one or more numeric columns of the currently
 * open tab, optionally stratified by group columns.
 * Validation matches {@link CreateFrequencyTableTool}; the same
 * {@code StatsValidation} rules apply, with the additional requirement that
 * every column in {@code variables} be numeric.
 */
public final class CreateDescriptiveTableTool extends AbstractTool {

    /**
     * Default column-projection field selector. Tools that always open a tab
     * return only the {@code name} column by default; agents opt into more
     * via the {@code columnFields} input.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    /**
     * These keys are read from the arguments and reused unchanged as keys in the response's source
     * block.
     */
    private static final String PARAM_VARIABLES = "variables";
    private static final String PARAM_BY_VARIABLES = "byVariables";

    /**
     * Only variables is required; omitting both library and table targets the focused tab.
     */
    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Source library. Omit with 'table' to target the focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Source table. Omit with 'library' to target the focused tab.");
        JsonSchemas.property(schema, PARAM_VARIABLES, JsonSchemas.stringArray(),
                "Numeric columns (DOUBLE/LONG).");
        JsonSchemas.property(schema, PARAM_BY_VARIABLES, JsonSchemas.stringArray(),
                "Optional: grouping columns (any type).");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        JsonSchemas.required(schema, new String[]{PARAM_VARIABLES});
        return new ToolDefinition("createDescriptiveTable",
                "Compute descriptive statistics (n, mean, std, min, q1, median, q3, max, missing) "
                        + "for one or more numeric columns and open the result as a new tab. "
                        + "Every column in 'variables' must be numeric. Use createFrequencyTable for non-numeric columns.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String libName = optionalString(aArguments, "library", null);
        String tblName = optionalString(aArguments, "table", null);
        IDataTableRef src = requireOpenTableDc4(aContext, libName, tblName);
        // variables is read as an optional list even though the schema requires it; an empty or
        // absent list is then rejected by StatsValidation.
        List<String> vars = optionalStringList(aArguments, PARAM_VARIABLES);
        List<String> byVars = optionalStringList(aArguments, PARAM_BY_VARIABLES);
        // Validation runs before the manager is called, so unknown, duplicate, doubly assigned or
        // non-numeric columns fail without computing or opening anything.
        CreateFrequencyTableTool.StatsValidation.validate(src, vars, byVars, /* numericOnly= */ true);

        IDataTableRef result;
        try {
            // An empty byVariables list reaches the manager as null rather than as an empty array.
            result = src.getManager().descriptiveTable(src,
                    byVars.isEmpty() ? null : toArray(byVars),
                    toArray(vars));
        } catch (IOException ex) {
            throw new ToolException("descriptiveTable failed: " + ex.getMessage(), ex);
        } catch (UnsupportedOperationException ex) {
            throw new ToolException("Descriptive tables not supported by this manager.", ex);
        }
        // The result is opened before it is focused and described, so describeTab sees an open,
        // focused tab.
        aContext.ui().openComputedResult(result);
        aContext.ui().focusTable(result);

        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
        AgentUiBridge.TabDescription desc = aContext.ui().describeTab(result);
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(), desc.focused(), desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
        ObjectNode out = TabEntryJsonBuilder.build(aContext, result, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
        // The source block names the input table and lists variables, adding byVariables only when
        // some were given.
        ObjectNode source = out.putObject("source");
        source.put("name", src.getName());
        ArrayNode varsA = source.putArray(PARAM_VARIABLES);
        vars.forEach(varsA::add);
        if (!byVars.isEmpty()) {
            ArrayNode byA = source.putArray(PARAM_BY_VARIABLES);
            byVars.forEach(byA::add);
        }
        return toJson(out);
    }
}
