/*
 * Runs one "Find next" step on an open table tab and reports the result as JSON. The arguments are
 * checked first: the table is resolved, the text must not be empty, direction and scope must be
 * known values, and a regex must compile. They are then packed into AgentUiBridge.FindParams for
 * the bridge's findInTable call, and the tab is brought to the front. The response is the usual
 * tab entry from TabEntryJsonBuilder, built from a describeTab snapshot taken after the search,
 * with a "find" object added that holds either the match position or a reason for failure.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * MCP tool: {@code findInTable}.
 *
 * <p>Runs a single "Find next" in an open Data Viewer tab: the search starts from the tab's
 * currently selected cell and the first match becomes the selection (thereby becoming the
 * starting point for the next call). Search parameters (direction, scope, case-sensitivity,
 * whole-words, regex, wrap) are passed explicitly per call — stateless from the agent's
 * point of view.
 *
 * <p>If {@code library} and {@code table} are omitted, the search runs against the currently
 * focused tab.
 */
public final class FindInTableTool extends AbstractTool {

    /**
     * Used when the caller gives no columnFields, so the response's column block lists only column
     * names.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("name");

    /**
     * These constants are shared by the schema and the validation in execute, so the advertised
     * enum values and the accepted values cannot drift apart.
     */
    private static final String FIELD_FOUND = "found";
    private static final String DIR_FORWARD = "FORWARD";
    private static final String SCOPE_SELECTION = "SELECTION";

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
                "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
                "Table name. Omit with 'library' to target the currently focused tab.");
        JsonSchemas.property(schema, "text", JsonSchemas.stringSchema(), "Search text.");
        JsonSchemas.property(schema, "direction",
                JsonSchemas.stringEnum(List.of(DIR_FORWARD, "BACKWARD")),
                "Search direction. Default FORWARD.");
        JsonSchemas.property(schema, "scope",
                JsonSchemas.stringEnum(List.of("ALL", SCOPE_SELECTION)),
                "Search scope. Default ALL.");
        JsonSchemas.property(schema, "caseSensitive", JsonSchemas.booleanSchema(),
                "Case-sensitive comparison. Default false.");
        JsonSchemas.property(schema, "wholeWords", JsonSchemas.booleanSchema(),
                "Match whole words only. Default false.");
        JsonSchemas.property(schema, "regex", JsonSchemas.booleanSchema(),
                "Interpret 'text' as a regex. Default false.");
        JsonSchemas.property(schema, "wrap", JsonSchemas.booleanSchema(),
                "Wrap at the end of the table. Default true.");
        JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
                "Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
                        + "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
        // Only "text" is required; every other argument has a default in execute.
        JsonSchemas.required(schema, new String[]{"text"});
        return new ToolDefinition("findInTable",
                "Search for text in an open table. Runs a single 'Find next' starting from the "
                        + "currently selected cell. Call again to advance; a successful find selects the "
                        + "matched cell, which becomes the starting point for the next call. "
                        + "Omit 'library' and 'table' to target the currently focused tab.",
                schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
        String lib = optionalString(aArguments, "library", null);
        String tbl = optionalString(aArguments, "table", null);
        // The table is resolved before any other argument is checked, so a bad library or table
        // name is reported before a bad search text.
        IDataTableRef ref = requireOpenTableDc4(aContext, lib, tbl);

        String text = requireString(aArguments, "text");
        // An empty string is rejected explicitly, so the UI search never runs with nothing to
        // match.
        if (text.isEmpty()) {
            throw new ToolException("Search text must not be empty.");
        }

        // The value is upper-cased with Locale.ROOT, so "backward" is accepted as BACKWARD and the
        // result does not depend on the default locale's casing rules. Any other value, such as
        // "UP", is rejected.
        String directionStr = optionalStringNonNull(aArguments, "direction", DIR_FORWARD).toUpperCase(Locale.ROOT);
        if (!directionStr.equals(DIR_FORWARD) && !directionStr.equals("BACKWARD")) {
            throw new ToolException("Unknown direction: " + directionStr + ". Allowed: " + DIR_FORWARD + ", BACKWARD.");
        }
        // Scope gets the same case-insensitive check, so "selection" becomes SELECTION.
        String scopeStr = optionalStringNonNull(aArguments, "scope", "ALL").toUpperCase(Locale.ROOT);
        if (!scopeStr.equals("ALL") && !scopeStr.equals(SCOPE_SELECTION)) {
            throw new ToolException("Unknown scope: " + scopeStr + ". Allowed: ALL, " + SCOPE_SELECTION + ".");
        }

        boolean caseSensitive = optionalBoolean(aArguments, "caseSensitive", false);
        boolean wholeWords = optionalBoolean(aArguments, "wholeWords", false);
        boolean regex = optionalBoolean(aArguments, "regex", false);
        // Wrap is the only flag that defaults to true.
        boolean wrap = optionalBoolean(aArguments, "wrap", true);

        // The pattern is compiled only to check its syntax and the compiled result is discarded;
        // the bridge receives the raw text. For example, "a(b" with regex=true fails here with the
        // hint, instead of failing inside the UI search.
        if (regex) {
            try {
                Pattern.compile(text);
            } catch (PatternSyntaxException ex) {
                throw new ToolException("Invalid regex: " + ex.getMessage()
                        + ". Check escaping, or set regex=false to search for plain text.");
            }
        }

        // The strings are turned into booleans here: forward is true only for FORWARD, and the
        // selection-only flag is true only for SELECTION. The argument order must match the
        // record's component order.
        AgentUiBridge.FindParams params = new AgentUiBridge.FindParams(
                text,
                directionStr.equals(DIR_FORWARD),
                scopeStr.equals(SCOPE_SELECTION),
                caseSensitive,
                wholeWords,
                regex,
                wrap);

        AgentUiBridge.FindOutcome outcome = aContext.ui().findInTable(ref, params);
        // A successful find selects a cell; bring that tab to the front.
        aContext.ui().focusTable(ref);

        List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
        // The tab is described after the search and the focus change, so the focused state and the
        // hidden and pinned columns in the response match the tab as it is now.
        AgentUiBridge.TabDescription desc = aContext.ui().describeTab(ref);
        TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
                desc.libraryName(), desc.focused(), desc.sqlQuery(), desc.hiddenColumns(),
                desc.pinnedColumns());

        ObjectNode entry = TabEntryJsonBuilder.build(aContext, ref, ui,
                TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);

        // The "find" object is added to the finished tab entry, so it sits beside the regular tab
        // fields.
        ObjectNode find = entry.putObject("find");
        // requireNonNull makes a null outcome fail at once instead of inside the switch.
        switch (Objects.requireNonNull(outcome)) {
            // Example response: {found:true,row:12,column:"AGE",matchedText:"42"}. The column key
            // is left out when the bridge reports no column name.
            case AgentUiBridge.Match(int visibleRow, String columnName, String matchedText) -> {
                find.put(FIELD_FOUND, true);
                find.put("row", visibleRow);
                if (columnName != null) {
                    find.put("column", columnName);
                }
                find.put("matchedText", matchedText);
            }
            // Both failure cases set found to false; only "reason" tells a plain miss (NOT_FOUND)
            // from one the user cancelled (USER_ABORTED).
            case AgentUiBridge.NoMatch ignored -> {
                find.put(FIELD_FOUND, false);
                find.put("reason", "NOT_FOUND");
            }
            case AgentUiBridge.Aborted ignored -> {
                find.put(FIELD_FOUND, false);
                find.put("reason", "USER_ABORTED");
            }
        }

        return toJson(entry);
    }
}
