/*
 * Runs the createFrequencyTable tool and holds StatsValidation, the column checks it shares with
 * createDescriptiveTable. execute resolves the source tab, validates variables and byVariables
 * without the numeric rule, and asks the source manager's frequencyTable for the counts. The
 * result is then opened, focused, described and serialised, followed by a source block echoing the
 * inputs. Every check and the computation itself run before any tab is opened, so a rejected or
 * failed request leaves no new tab.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code createFrequencyTable} — frequency table computed against the currently
 * open tab via the source manager's {@code frequencyTable}; the result is opened
 * and focused as a new tab.
 *
 * <p>Validation (column existence, duplicates, role overlap) and the bridge calls
 * live here; the manager only computes. Omit {@code library}+{@code table} to
 * target the currently focused tab, or pass both to target a specific dataset.
 */
public final class CreateFrequencyTableTool extends AbstractTool {

    /**
     * Default column-projection field selector. Tools that always open a tab
     * return only the {@code name} column by default; agents opt into more
     * via the {@code columnFields} input.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    /**
     * These keys are shared between argument parsing and the echoed source block.
     */
    private static final String PARAM_VARIABLES = "variables";
    private static final String PARAM_BY_VARIABLES = "byVariables";

    /**
     * Only variables is required; library and table are meant to be given together or both left
     * out.
     */
    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Source library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Source table name. Omit with 'library' to target the currently focused tab.");
        JsonSchemas.property(schema, PARAM_VARIABLES, JsonSchemas.stringArray(),
                "Columns to cross-tabulate (order matters).");
        JsonSchemas.property(schema, PARAM_BY_VARIABLES, JsonSchemas.stringArray(),
                "Optional: columns to group by (stratification).");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        JsonSchemas.required(schema, new String[]{PARAM_VARIABLES});
        return new ToolDefinition("createFrequencyTable",
                "Compute a frequency table from a source table and open the result as a new tab. "
                        + "Counts and percentages for each distinct value or combination of the given "
                        + "'variables'. When 'byVariables' are provided, percentages sum to 100% within "
                        + "each by-group. Produces exactly what the Statistics \u2192 Create Frequency (By) "
                        + "menu action would produce. "
                        + "Omit 'library' and 'table' to target the currently focused tab.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String libName = optionalString(aArguments, "library", null);
        String tblName = optionalString(aArguments, "table", null);
        IDataTableRef src = requireOpenTableDc4(aContext, libName, tblName);
        List<String> vars = optionalStringList(aArguments, PARAM_VARIABLES);
        List<String> byVars = optionalStringList(aArguments, PARAM_BY_VARIABLES);
        // numericOnly is false, so columns of any type may be counted.
        StatsValidation.validate(src, vars, byVars, /* numericOnly= */ false);

        IDataTableRef result;
        try {
            // byVariables is passed as null when empty, and variables keep their given order in
            // the array.
            result = src.getManager().frequencyTable(src,
                    byVars.isEmpty() ? null : toArray(byVars),
                    toArray(vars));
        } catch (IOException ex) {
            throw new ToolException("frequencyTable failed: " + ex.getMessage(), ex);
        } catch (UnsupportedOperationException ex) {
            throw new ToolException("Frequency tables not supported by this manager.", ex);
        }
        // The result is opened first so that focusTable and describeTab act on a tab that already
        // exists.
        aContext.ui().openComputedResult(result);
        aContext.ui().focusTable(result);

        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
        AgentUiBridge.TabDescription desc = aContext.ui().describeTab(result);
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(), desc.focused(), desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
        ObjectNode out = TabEntryJsonBuilder.build(aContext, result, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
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

    /**
     * Shared validation for stats tools (createFrequencyTable, createDescriptiveTable).
     * Checks column existence, duplicates (case-insensitive), role overlap between
     * variables/byVariables, and optionally numeric-type requirement on variables.
     */
    static final class StatsValidation {
        /**
         * The private constructor means the class only groups static checks and is never
         * instantiated.
         */
        private StatsValidation() {}

        /**
         * Checks run in a fixed order and the first failure wins: variables must be non-empty,
         * then variables and byVariables must exist, then variables must be free of duplicates,
         * then each byVariable is checked for repeats and overlap, and last comes the numeric
         * rule. aByVars may be null, but aVars must be non-empty.
         */
        static void validate(IDataTableRef aRef, List<String> aVars,
                             List<String> aByVars, boolean aNumericOnly) throws ToolException {
            if (aVars == null || aVars.isEmpty()) {
                throw new ToolException("variables must contain at least one column name.");
            }
            // Existence
            requireColumnsExist(aRef, aVars);
            // byVariables are checked for existence only when present; null and empty lists both
            // pass.
            if (aByVars != null && !aByVars.isEmpty()) {
                requireColumnsExist(aRef, aByVars);
            }
            // Duplicates within each role
            Set<String> vsLower = new HashSet<>();
            // Names are lowercased with Locale.ROOT, so case variants count as the same column
            // regardless of the default locale; for example, variables [Age, AGE] fails as a
            // duplicate.
            for (String v : aVars) {
                if (!vsLower.add(v.toLowerCase(Locale.ROOT))) {
                    throw new ToolException("Duplicate column " + v + " in 'variables'.");
                }
            }
            if (aByVars != null) {
                Set<String> bsLower = new HashSet<>();
                // Each byVariable is first tested for a repeat within byVariables and then against
                // the lowercased variables set; variables [Age] with byVariables [age] fails as a
                // role overlap.
                for (String v : aByVars) {
                    if (!bsLower.add(v.toLowerCase(Locale.ROOT))) {
                        throw new ToolException("Duplicate column " + v + " in 'byVariables'.");
                    }
                    if (vsLower.contains(v.toLowerCase(Locale.ROOT))) {
                        throw new ToolException("Column " + v + " listed in both 'variables' and "
                                + "'byVariables'. Pick one role for each column.");
                    }
                }
            }
            // Numeric-only check (descriptive statistics)
            if (aNumericOnly) {
                // bad and badTypes are parallel lists, so index i holds a column name and its type
                // name.
                List<String> bad = new ArrayList<>();
                List<String> badTypes = new ArrayList<>();
                // This loop runs after the existence checks, so every name looked up here was
                // already found on the table. Only DOUBLE and LONG pass, and every other type,
                // including a null type, is collected rather than failing at the first.
                for (String v : aVars) {
                    DataTableColumnMeta c = aRef.getMetaData().getColumn(v);
                    DataValueType t = c.getType();
                    if (t != DataValueType.DOUBLE
                            && t != DataValueType.LONG) {
                        bad.add(v);
                        badTypes.add(t != null ? t.name() : "null");
                    }
                }
                if (!bad.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Entries are joined as name (TYPE) with comma separators; for example, bad
                    // [region, code] with types X and Y gives 'region (X), code (Y)'.
                    for (int i = 0; i < bad.size(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(bad.get(i)).append(" (").append(badTypes.get(i)).append(")");
                    }
                    throw new ToolException("Non-numeric columns: " + sb
                            + ". Descriptive statistics require numeric columns. "
                            + "For non-numeric columns use getFrequencyTable.");
                }
            }
        }

        /**
         * Delegates to AbstractTool's check so that validate can call it unqualified; the
         * existence rule itself lives there.
         */
        private static void requireColumnsExist(IDataTableRef aRef, List<String> aCols)
                throws ToolException {
            AbstractTool.requireColumnsExist(aRef, aCols);
        }
    }
}
