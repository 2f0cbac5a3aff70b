/*
 * Runs the createCompareTable tool. execute resolves the base from the open tabs and gets the
 * right table either from an open tab or from its library member. It checks any key columns on
 * both sides and then asks the UI bridge to compare. The bridge returns only a table name, so the
 * new tab is found again by a case-insensitive scan of the open tables. That tab is then focused,
 * described and serialised through TabEntryJsonBuilder, and a trailing source block echoes the
 * inputs that produced it.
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
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * {@code createCompareTable} — compares the currently open base tab with a right
 * table identified by {@code (rightLibrary, rightTable)}. By default the full
 * right table is fetched from its library, using the owning member's manager,
 * so the compare is not limited by what is currently filtered in an open tab.
 * Set {@code useOpenRight=true} to honour an already-open right tab's current
 * filter instead.
 */
public final class CreateCompareTableTool extends AbstractTool {

    /**
     * Default column-projection field selector. Compare results already carry
     * {@code source.rightLibrary} and {@code source.rightTable}, so name is the
     * minimum needed to identify the compare tab.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    /**
     * Each parameter name is also a key in the response's source block, so renaming one changes
     * both the accepted input and the echoed output.
     */
    private static final String PARAM_RIGHT_LIBRARY = "rightLibrary";
    private static final String PARAM_RIGHT_TABLE = "rightTable";
    private static final String PARAM_USE_OPEN_RIGHT = "useOpenRight";
    private static final String PARAM_KEY_COLUMNS = "keyColumns";
    private static final String PARAM_NUMERIC_TOLERANCE = "numericTolerance";

    /**
     * Only rightLibrary and rightTable are required by the schema; keyColumns, numericTolerance
     * and columnFields fall back to defaults inside execute.
     */
    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Base library. Omit with 'table' to target the focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Base table. Omit with 'library' to target the focused tab.");
        JsonSchemas.property(schema, PARAM_RIGHT_LIBRARY, JsonSchemas.stringSchema(),
                "Library of the compare (right) table.");
        JsonSchemas.property(schema, PARAM_RIGHT_TABLE, JsonSchemas.stringSchema(),
                "Compare table name.");
        JsonSchemas.property(schema, PARAM_USE_OPEN_RIGHT, JsonSchemas.booleanSchema(),
                "When true, use the already-open right tab (honours its filter). "
                        + "Default false (full library fetch).");
        JsonSchemas.property(schema, PARAM_KEY_COLUMNS, JsonSchemas.stringArray(),
                "Optional: columns to match rows by. When omitted, row-by-row matching.");
        JsonSchemas.property(schema, PARAM_NUMERIC_TOLERANCE, JsonSchemas.numberSchema(),
                "Optional: tolerance for numeric comparisons. Default 0 (exact match).");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        JsonSchemas.required(schema, new String[]{PARAM_RIGHT_LIBRARY, PARAM_RIGHT_TABLE});
        return new ToolDefinition("createCompareTable",
                "Compare an already-open base table with another table and display the result as a new tab. "
                        + "Omit 'library' and 'table' to use the currently focused tab as the base. "
                        + "The right table is identified by (rightLibrary, rightTable). "
                        + "By default (useOpenRight=false) the full right table is fetched; set "
                        + "useOpenRight=true to honour an open right tab's current filter.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        // The base is resolved before the right-table arguments are read, so a missing base is
        // reported ahead of a missing rightLibrary or rightTable.
        String libName = optionalString(aArguments, "library", null);
        String tblName = optionalString(aArguments, "table", null);
        IDataTableRef base = requireOpenTableDc4(aContext, libName, tblName);
        String rightLib = requireString(aArguments, PARAM_RIGHT_LIBRARY);
        String rightTbl = requireString(aArguments, PARAM_RIGHT_TABLE);
        boolean useOpenRight = optionalBoolean(aArguments, PARAM_USE_OPEN_RIGHT, false);
        // The result is later tested with isEmpty without a null check, so an absent keyColumns
        // must come back as an empty list, which the schema describes as row-by-row matching.
        List<String> keyCols = optionalStringList(aArguments, PARAM_KEY_COLUMNS);
        double tolerance = optionalDouble(aArguments, PARAM_NUMERIC_TOLERANCE, 0.0);

        IDataTableRef right;
        // With useOpenRight the right table is the open tab in its current filtered state.
        // Otherwise the member's own manager builds a new reference, with null for both extra
        // arguments, so an open tab's filter plays no part.
        if (useOpenRight) {
            right = aContext.findOpenTable(rightLib, rightTbl);
            if (right == null) {
                throw new ToolException("Right table " + rightLib + "/" + rightTbl
                        + " is not open. Open it via loadTable first, or set " + PARAM_USE_OPEN_RIGHT + "=false "
                        + "to use the full library table.");
            }
        } else {
            ILibraryMemberRef mem = requireMember(aContext, rightLib, rightTbl);
            try {
                right = mem.getManager().getDataTableRef(mem, null, null);
            } catch (IOException ex) {
                throw new ToolException("Failed to read right table " + rightLib + "/" + rightTbl + ": " + ex.getMessage(), ex);
            }
        }

        // Every key column must exist on both sides, and the first missing name aborts the call.
        // For example, keyColumns [id, date] where the right table lacks date fails on date and
        // lists the right table's columns as candidates.
        if (!keyCols.isEmpty()) {
            for (String c : keyCols) {
                if (base.getMetaData().getColumnIndex(c) < 0) {
                    throw new ToolException("Key column " + c + " not found on base. "
                            + renderColumnCandidates(base));
                }
                if (right.getMetaData().getColumnIndex(c) < 0) {
                    throw new ToolException("Key column " + c + " not found on right. "
                            + renderColumnCandidates(right));
                }
            }
        }

        // The bridge runs the compare and opens its tab, but only the resulting table name comes
        // back, so the reference must be looked up among the open tables.
        AgentUiBridge.CompareResult cr = aContext.ui().compare(base, right, keyCols, tolerance);
        IDataTableRef result = findOpenByName(aContext, cr.tableName());
        // A null or unmatched name means the new tab cannot be described, so the call fails even
        // though the compare has already run.
        if (result == null) {
            throw new ToolException("Compare completed (" + cr.tableName()
                    + ") but the resulting tab could not be located.");
        }
        aContext.ui().focusTable(result);

        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
        // describeTab runs after focusTable, so the focused flag copied into the UI info reflects
        // the new focus.
        AgentUiBridge.TabDescription desc = aContext.ui().describeTab(result);
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(), desc.focused(), desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
        ObjectNode out = TabEntryJsonBuilder.build(aContext, result, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
        // The source block always records numericTolerance, including the default 0.0, while
        // keyColumns appears only when at least one was given.
        ObjectNode source = out.putObject("source");
        source.put("leftName", base.getName());
        source.put(PARAM_RIGHT_LIBRARY, rightLib);
        source.put(PARAM_RIGHT_TABLE, rightTbl);
        source.put(PARAM_USE_OPEN_RIGHT, useOpenRight);
        source.put(PARAM_NUMERIC_TOLERANCE, tolerance);
        if (!keyCols.isEmpty()) {
            ArrayNode ka = source.putArray(PARAM_KEY_COLUMNS);
            keyCols.forEach(ka::add);
        }
        return toJson(out);
    }

    /**
     * Scans the open tables linearly and returns the first whose name matches ignoring case; for
     * example, 'CMP_1' matches a tab named 'cmp_1'. A null aName or no match yields null, and a
     * table with a null name never matches because equalsIgnoreCase returns false for null.
     */
    private static @Nullable IDataTableRef findOpenByName(ViewerAgentContext aCtx, @Nullable String aName) {
        if (aName == null) {
            return null;
        }
        for (IDataTableRef r : aCtx.openTables()) {
            if (aName.equalsIgnoreCase(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reads leniently: a missing value, JSON null or non-number such as the string "0.01" yields
     * aDefault rather than an error, while the number 0.01 is returned as 0.01.
     */
    private static double optionalDouble(JsonNode aArgs, String aField, double aDefault) {
        JsonNode n = aArgs.get(aField);
        if (n == null || n.isNull() || !n.isNumber()) {
            return aDefault;
        }
        return n.asDouble(aDefault);
    }
}
