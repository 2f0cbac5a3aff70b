/*
 * Applies a partial update to the chart view that is focused in the viewer, without changing its
 * chart type. The execute method first reads the focused chart's info and fails if none is
 * focused. It then collects the optional fields, rejects a call that would change nothing and
 * validates the theme against ChartThemeOption. It hands one ChartSpec to the UI bridge, then
 * reads the chart info again so the reply can report the effective columns, by-group columns and
 * theme after the update.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.chart.ChartThemeOption;

/**
 * Mutates the currently-focused chart view's config in place: axis labels,
 * title, theme and column selections.
 *
 * <p>Targets only chart-view tabs — if the focused tab is not a chart view,
 * fails with an explanation. To target a different chart view, focus its
 * tab first.</p>
 *
 * <p>Fields omitted from the call are left unchanged.</p>
 */
public final class ChangeChartTool extends AbstractTool {

    /**
     * These keys serve as the schema property names, the argument lookups and the entries in the
     * reply's changedFields, so all three always use the same spelling.
     */
    private static final String KEY_X_COLUMNS       = "xColumns";
    private static final String KEY_Y_COLUMNS       = "yColumns";
    private static final String KEY_BY_GROUP_COLUMNS = "byGroupColumns";
    private static final String KEY_TITLE           = "title";
    private static final String KEY_X_LABEL         = "xLabel";
    private static final String KEY_Y_LABEL         = "yLabel";
    private static final String KEY_THEME           = "theme";

    @Override
    public ToolDefinition getDefinition() {
        // No property is marked required, because every field is optional here; the
        // at-least-one-field rule is enforced in execute instead.
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, KEY_X_COLUMNS,
            JsonSchemas.stringArray(),
            "Optional: replace X-axis / first-requirement columns.");
        JsonSchemas.property(schema, KEY_Y_COLUMNS,
            JsonSchemas.stringArray(),
            "Optional: replace Y-axis / second-requirement columns.");
        JsonSchemas.property(schema, KEY_BY_GROUP_COLUMNS,
            JsonSchemas.stringArray(),
            "Optional: replace by-group columns.");
        JsonSchemas.property(schema, KEY_TITLE, JsonSchemas.stringSchema(),
            "Optional: replace chart title.");
        JsonSchemas.property(schema, KEY_X_LABEL, JsonSchemas.stringSchema(),
            "Optional: replace X-axis label.");
        JsonSchemas.property(schema, KEY_Y_LABEL, JsonSchemas.stringSchema(),
            "Optional: replace Y-axis label.");
        JsonSchemas.property(schema, KEY_THEME,
            JsonSchemas.stringEnum(List.of("XCHART", "GGPLOT2", "MATLAB", "DARK")),
            "Optional: replace chart theme.");

        return new ToolDefinition(
            "changeChart",
            "Update the currently-focused chart view: column selections, "
                + "cosmetics (title, xLabel, yLabel), and theme. Targets the "
                + "chart tab that is currently selected in the viewer. Fields "
                + "omitted from the call are left unchanged. Does NOT change "
                + "the chart type — to use a different chart type, open a new "
                + "chart via createChart. Errors if the focused tab is not a "
                + "chart view.",
            schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext)
        throws net.ralsania.ai.tool.ToolException {

        // The focused chart is read before any argument is parsed, so a call made with no chart in
        // focus fails with this message even if its arguments are also invalid.
        AgentUiBridge.ChartViewInfo info = aContext.ui().focusedChartViewInfo();
        if (info == null) {
            throw new net.ralsania.ai.tool.ToolException(
                "No chart view is currently focused. Open a chart via "
                    + "createChart first, or focus an existing chart tab.");
        }

        // A column list only counts as a change when it is non-empty; an empty list is neither
        // counted in anyChange nor listed in changedFields.
        List<String> xCols = optionalStringList(aArguments, KEY_X_COLUMNS);
        List<String> yCols = optionalStringList(aArguments, KEY_Y_COLUMNS);
        List<String> byCols = optionalStringList(aArguments, KEY_BY_GROUP_COLUMNS);
        // A null default marks a field as absent; an empty title or label string is non-null and
        // so counts as a change.
        String title = optionalString(aArguments, KEY_TITLE, null);
        String xLabel = optionalString(aArguments, KEY_X_LABEL, null);
        String yLabel = optionalString(aArguments, KEY_Y_LABEL, null);
        String theme = optionalString(aArguments, KEY_THEME, null);

        // The theme only counts as a change when it is non-empty, unlike title and labels. For
        // example, a call with only theme "" is rejected here as having no fields to update.
        boolean anyChange = !xCols.isEmpty() || !yCols.isEmpty()
            || !byCols.isEmpty()
            || title != null || xLabel != null || yLabel != null
            || (theme != null && !theme.isEmpty());
        if (!anyChange) {
            throw new net.ralsania.ai.tool.ToolException(
                "No fields to update. Provide at least one of: xColumns, yColumns, byGroupColumns, title, xLabel, yLabel, theme.");
        }

        if (theme != null && !theme.isEmpty()) {
            // Locale.ROOT keeps upper-casing independent of the JVM's default locale. This makes
            // the theme case-insensitive: "ggplot2" becomes "GGPLOT2" and matches the enum
            // constant of that name.
            String up = theme.toUpperCase(java.util.Locale.ROOT);
            boolean known = false;
            for (ChartThemeOption opt : ChartThemeOption.values()) {
                if (opt.name().equals(up)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                // The message echoes the theme as the caller wrote it, not the upper-cased form.
                throw new net.ralsania.ai.tool.ToolException(
                    "Unknown theme: " + theme
                        + ". Allowed: XCHART, GGPLOT2, MATLAB, DARK.");
            }
            // The normalized name replaces the input, so the spec always carries the enum
            // constant's exact spelling.
            theme = up;
        }

        // Fields are listed in this fixed key order, whatever order the arguments arrived in.
        List<String> changedFields = new ArrayList<>();
        if (!xCols.isEmpty()) changedFields.add(KEY_X_COLUMNS);
        if (!yCols.isEmpty()) changedFields.add(KEY_Y_COLUMNS);
        if (!byCols.isEmpty()) changedFields.add(KEY_BY_GROUP_COLUMNS);
        if (title != null) changedFields.add(KEY_TITLE);
        if (xLabel != null) changedFields.add(KEY_X_LABEL);
        if (yLabel != null) changedFields.add(KEY_Y_LABEL);
        if (theme != null && !theme.isEmpty()) changedFields.add(KEY_THEME);

        // Passing the focused chart's own type is what keeps the chart type unchanged. Absent
        // fields travel as null or empty values in this partial spec.
        AgentUiBridge.ChartSpec partial = new AgentUiBridge.ChartSpec(
            info.chartType(),
            xCols,
            yCols,
            byCols,
            title,
            xLabel,
            yLabel,
            theme);
        // A false result from the bridge is reported the same way as having no focused chart.
        boolean applied = aContext.ui().updateFocusedChartView(partial);
        if (!applied) {
            throw new net.ralsania.ai.tool.ToolException(
                "No chart view is currently focused.");
        }

        // This second read reflects the state after the update. If it returns null, the reply
        // falls back to the first read's chart type and leaves out source name and effectiveSpec.
        AgentUiBridge.ChartViewInfo after = aContext.ui().focusedChartViewInfo();

        ObjectNode out = newObj();
        ObjectNode chart = out.putObject("chart");
        chart.put("chartType",
            after != null ? after.chartType() : info.chartType());
        ObjectNode source = chart.putObject("source");
        if (after != null && after.sourceName() != null) {
            source.put("name", after.sourceName());
        }
        ArrayNode cf = chart.putArray("changedFields");
        changedFields.forEach(cf::add);

        if (after != null) {
            ObjectNode eff = chart.putObject("effectiveSpec");
            ArrayNode cols = eff.putArray("columns");
            // Each column-selection slot becomes its own nested array. For example, slots [a] and
            // [b, c] produce [["a"],["b","c"]].
            for (List<String> slot : after.columnSelections()) {
                ArrayNode a = cols.addArray();
                slot.forEach(a::add);
            }
            ArrayNode by = eff.putArray("byGroupColumns");
            after.byGroupColumns().forEach(by::add);
            eff.put("theme", after.theme());
        }
        return toJson(out);
    }
}
