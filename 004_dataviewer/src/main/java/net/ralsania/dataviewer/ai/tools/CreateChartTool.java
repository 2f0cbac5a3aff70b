/*
 * Opens a new chart view tab over an open table, pre-filled from the call's arguments. The execute
 * method resolves the source table, from library and table names or from the focused tab, and then
 * matches the chart type name against ChartTypeRegistry ignoring case. It checks that every named
 * column exists and that the theme is known. It then builds a ChartSpec for the UI bridge to open
 * and returns a short JSON confirmation. The helper methods do the registry lookup and build the
 * list of available types for the error message.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.chart.ChartThemeOption;
import net.ralsania.dataviewer.ui.chart.ChartTypeDefinition;
import net.ralsania.dataviewer.ui.chart.ChartTypeRegistry;

import org.jspecify.annotations.Nullable;

/**
 * Opens a chart view of an open table as a new tab, with the chart
 * parameters pre-filled. The LLM supplies a chart type name matching a
 * {@link ChartTypeDefinition} from {@link ChartTypeRegistry}, plus the
 * column / group / cosmetic parameters.
 *
 * <p>The source table must be open. Each call produces a new chart view
 * tab — multiple charts coexist freely.</p>
 */
public final class CreateChartTool extends AbstractTool {

    private static final String PARAM_LIBRARY = "library";
    private static final String PARAM_CHART_TYPE = "chartType";

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, PARAM_LIBRARY,
            JsonSchemas.stringSchema(),
            "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table",
            JsonSchemas.stringSchema(),
            "Table name. Omit with 'library' to target the currently focused tab.");
        // The chart type is the only required property; matching ignores case, as findChartType
        // shows.
        JsonSchemas.property(schema, PARAM_CHART_TYPE,
            JsonSchemas.stringSchema(),
            "Chart type name (e.g. 'Scatter Plot', 'Box Plot', 'Line Plot', "
                + "'Frequency Bar Chart', 'Pie Chart'). Case-insensitive.");
        JsonSchemas.property(schema, "xColumns",
            JsonSchemas.stringArray(),
            "X-axis / first-requirement columns.");
        JsonSchemas.property(schema, "yColumns",
            JsonSchemas.stringArray(),
            "Y-axis / second-requirement columns.");
        JsonSchemas.property(schema, "byGroupColumns",
            JsonSchemas.stringArray(),
            "Optional: columns to split into separate series.");
        JsonSchemas.property(schema, "title", JsonSchemas.stringSchema(),
            "Chart title.");
        JsonSchemas.property(schema, "xLabel", JsonSchemas.stringSchema(),
            "X-axis label.");
        JsonSchemas.property(schema, "yLabel", JsonSchemas.stringSchema(),
            "Y-axis label.");
        JsonSchemas.property(schema, "theme",
            JsonSchemas.stringEnum(List.of("XCHART", "GGPLOT2", "MATLAB", "DARK")),
            "Optional: chart theme. Default XCHART.");

        // Library, table, columns and cosmetics may all be omitted; only the chart type must be
        // given.
        JsonSchemas.required(schema, new String[]{PARAM_CHART_TYPE});

        return new ToolDefinition(
            "createChart",
            "Create a new chart view as a tab in the viewer, pre-filled with the given parameters. "
                + "Live preview, editable columns / theme / style; Save / Copy / Print via the preview's right-click menu. "
                + "Multiple chart views may coexist — each is its own tab. To modify an already-open chart, focus its tab and call changeChart. "
                + "Omit 'library' and 'table' to use the currently focused tab as the source. "
                + "Requires the source table to be open — call loadTable first.",
            schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext)
        throws net.ralsania.ai.tool.ToolException {

        String libName = optionalString(aArguments, PARAM_LIBRARY, null);
        String tblName = optionalString(aArguments, "table", null);
        // The table is resolved before the chart type is looked at, so a missing table is reported
        // ahead of an unknown chart type.
        IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);
        String chartType = requireString(aArguments, PARAM_CHART_TYPE);

        ChartTypeDefinition type = findChartType(chartType);
        // The error names up to ten registered types, so the caller can retry with a valid name.
        if (type == null) {
            throw new net.ralsania.ai.tool.ToolException(
                "Unknown chart type: " + chartType
                    + ". Available types: " + listChartTypes());
        }

        List<String> xCols = optionalStringList(aArguments, "xColumns");
        List<String> yCols = optionalStringList(aArguments, "yColumns");
        List<String> byCols = optionalStringList(aArguments, "byGroupColumns");

        // The set removes a column named in several roles, so each name is checked once, in
        // first-seen order.
        Set<String> all = new LinkedHashSet<>();
        all.addAll(xCols);
        all.addAll(yCols);
        all.addAll(byCols);
        requireColumnsExist(ref, all);

        String theme = optionalString(aArguments, "theme", null);
        // An absent or empty theme skips validation and reaches the spec unchanged. A given theme
        // is upper-cased first, so the error message shows the upper-cased form.
        if (theme != null && !theme.isEmpty()) {
            theme = theme.toUpperCase(Locale.ROOT);
            boolean known = false;
            for (ChartThemeOption opt : ChartThemeOption.values()) {
                if (opt.name().equals(theme)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                throw new net.ralsania.ai.tool.ToolException(
                    "Unknown theme: " + theme
                        + ". Allowed: XCHART, GGPLOT2, MATLAB, DARK.");
            }
        }

        // The registry's own spelling of the type name goes into the spec and the reply, not the
        // caller's spelling. The column lists are copied into new lists.
        AgentUiBridge.ChartSpec spec = new AgentUiBridge.ChartSpec(
            type.getName(),
            new ArrayList<>(xCols),
            new ArrayList<>(yCols),
            new ArrayList<>(byCols),
            optionalString(aArguments, "title", null),
            optionalString(aArguments, "xLabel", null),
            optionalString(aArguments, "yLabel", null),
            theme);
        // The bridge's result is not checked; the reply always reports opened as true.
        aContext.ui().openChartView(ref, spec);

        ObjectNode out = newObj();
        out.put("opened", true);
        out.put("chartType", type.getName());
        ObjectNode source = out.putObject("source");
        source.put("name", ref.getName());
        // The library is echoed only when the caller named it; a call on the focused tab reports
        // just the table name.
        if (libName != null && !libName.isEmpty()) {
            source.put("library", libName);
        }
        return toJson(out);
    }

    /**
     * A linear, case-insensitive scan that returns the first matching registry entry, or null for
     * a null or unmatched name.
     */
    private static @Nullable ChartTypeDefinition findChartType(String aName) {
        if (aName == null) {
            return null;
        }
        for (ChartTypeDefinition t : ChartTypeRegistry.getInstance().getTypes()) {
            if (aName.equalsIgnoreCase(t.getName())) {
                return t;
            }
        }
        return null;
    }

    private static String listChartTypes() {
        List<ChartTypeDefinition> types = ChartTypeRegistry.getInstance().getTypes();
        StringBuilder sb = new StringBuilder();
        // At most ten names are listed. For example, with 14 registered types the text shows the
        // first ten followed by ", … (plus 4 more)"; an empty registry yields an empty string.
        int shown = Math.min(10, types.size());
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(types.get(i).getName());
        }
        if (types.size() > shown) {
            sb.append(", … (plus ").append(types.size() - shown).append(" more)");
        }
        return sb.toString();
    }
}
