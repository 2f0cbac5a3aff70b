/*
 * Computes descriptive statistics for numeric columns of an open table and returns them inline as
 * JSON. The table is resolved, then the variable and grouping lists are validated by the shared
 * frequency-table validation and the statistics scope check. Only after both pass is the manager's
 * descriptiveTable called. The response echoes the request in a "source" block and then renders
 * the result table into the same object through TableRefRenderer. Failures from the manager or the
 * renderer are rethrown as ToolException with the original cause attached.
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
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/** MCP tool embedding the Descriptive Table stats inline. */
public final class GetDescriptiveStatsTool extends AbstractTool {

    /**
     * These names are shared by the schema, the argument lookup and the validation calls, so they
     * always refer to the same arguments.
     */
    private static final String PARAM_VARIABLES = "variables";
    private static final String PARAM_BY_VARIABLES = "byVariables";

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library. Omit with 'table' to target the focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Table. Omit with 'library' to target the focused tab.");
        JsonSchemas.property(schema, PARAM_VARIABLES, JsonSchemas.stringArray(),
                "Numeric columns (DOUBLE/LONG).");
        JsonSchemas.property(schema, PARAM_BY_VARIABLES, JsonSchemas.stringArray(),
                "Optional: grouping columns.");
        // Only variables is required; byVariables may be left out, which means no grouping.
        JsonSchemas.required(schema, new String[]{PARAM_VARIABLES});
        return new ToolDefinition("getDescriptiveStats",
                "Descriptive statistics inline (no new tab) for one or more "
                        + "numeric columns. Use for agent-driven exploration. "
                        + "For a user-visible tab, prefer createDescriptiveTable.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext)
            throws ToolException {
        String lib = optionalString(aArguments, "library", null);
        String tbl = optionalString(aArguments, "table", null);
        IDataTableRef src = requireOpenTableDc4(aContext, lib, tbl);

        List<String> vars = optionalStringList(aArguments, PARAM_VARIABLES);
        // Below, byVars is only tested with isEmpty(), so an empty list means ungrouped
        // statistics.
        List<String> byVars = optionalStringList(aArguments, PARAM_BY_VARIABLES);
        // Validation runs before any computation, so a bad column name or type throws before the
        // manager is called.
        CreateFrequencyTableTool.StatsValidation.validate(src, vars, byVars, true);
        requireStatisticsScope(aContext, src, vars, byVars, false);

        IDataTableRef result;
        try {
            // An empty grouping list is passed as null rather than an empty array.
            result = src.getManager().descriptiveTable(src,
                    byVars.isEmpty() ? null : toArray(byVars),
                    toArray(vars));
        } catch (IOException ex) {
            throw new ToolException("descriptiveTable failed: " + ex.getMessage(), ex);
        } catch (UnsupportedOperationException ex) {
            throw new ToolException(
                    "Descriptive tables not supported by this manager.", ex);
        }

        ObjectNode out = newObj();
        ObjectNode source = out.putObject("source");
        source.put("name", src.getName());
        ArrayNode va = source.putArray("variables");
        vars.forEach(va::add);
        // byVariables is written to the source block only when grouping was requested, so
        // ungrouped responses have no empty array.
        if (!byVars.isEmpty()) {
            ArrayNode ba = source.putArray("byVariables");
            byVars.forEach(ba::add);
        }
        try {
            // The result table's contents are written into the same object that already holds the
            // source block.
            TableRefRenderer.renderInto(out, MAPPER, result, 500);
        } catch (IOException ex) {
            throw new ToolException("Failed to render result: " + ex.getMessage(), ex);
        }
        return toJson(out);
    }
}
