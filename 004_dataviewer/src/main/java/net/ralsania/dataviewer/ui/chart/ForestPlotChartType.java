/*
 * Draws a forest plot from estimates and confidence bounds that are already computed, with one
 * horizontal line per table row. createChart reads the label, estimate, lower and upper columns
 * and keeps only rows whose three numeric values all convert. It reverses the rows so the first
 * row is drawn at the top. Each row's y position is its list index, and a tick-label formatter
 * shows the row's label at that position. The chart holds a dashed reference series at x = 1, one
 * scatter series of estimates, and one two-point line series per row for its interval, drawn in
 * the estimate colour. By-group splitting is turned off and the by-group argument is not used.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.markers.SeriesMarkers;

/**
 * Forest plot for subgroup analysis.
 * <p>
 * Displays pre-computed effect estimates (e.g., hazard ratios) with
 * confidence intervals across subgroups. Select a <em>Subgroup Label</em>
 * column, a <em>Estimate</em> column, a <em>Lower CI</em> column, and an
 * <em>Upper CI</em> column. Each row in the dataset becomes one line in
 * the plot.
 * <p>
 * A dashed vertical reference line is drawn at x&nbsp;=&nbsp;1 (null
 * effect for hazard ratios). No <em>By Group</em> columns are allowed.
 */
public class ForestPlotChartType implements ChartTypeDefinition {

    @Override
    public String getName() {
        return "Forest Plot";
    }

    @Override
    public String getDescription() {
        return "Displays pre-computed effect estimates (e.g., hazard ratios) "
                + "with confidence intervals across subgroups. Select columns for "
                + "subgroup label, point estimate, lower CI, and upper CI.";
    }

    @Override
    public String getIconName() {
        return "chart-forest-plot";
    }

    @Override
    public boolean supportsByGroup() {
        return false;
    }

    @Override
    public List<ChartColumnRequirement> getRequirements() {
        return List.of(ChartColumnRequirement.one("Subgroup Label"),
                ChartColumnRequirement.oneNumeric("Estimate (e.g., HR)"),
                ChartColumnRequirement.oneNumeric("Lower CI"),
                ChartColumnRequirement.oneNumeric("Upper CI"));
    }

    @Override
    public Chart<?, ?> createChart(IDataTableRef aDataTable,
            List<List<DataTableColumnMeta>> aSelectedColumns,
            List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException {
        // The four entries follow the order of getRequirements: label, estimate, lower bound,
        // upper bound.
        DataTableColumnMeta colLabel = aSelectedColumns.get(0).get(0);
        DataTableColumnMeta colEstimate = aSelectedColumns.get(1).get(0);
        DataTableColumnMeta colLower = aSelectedColumns.get(2).get(0);
        DataTableColumnMeta colUpper = aSelectedColumns.get(3).get(0);

        IDataTableManager dtm = aDataTable.getManager();
        // Values are read back through getValueAbs with the table's own column indices.
        IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, new int[]{colLabel.getIndex(),
                colEstimate.getIndex(), colLower.getIndex(), colUpper.getIndex()});

        List<String> labels = new java.util.ArrayList<>();
        List<Double> estimates = new java.util.ArrayList<>();
        List<Double> lowerCIs = new java.util.ArrayList<>();
        List<Double> upperCIs = new java.util.ArrayList<>();

        for (int r = 0; r < page.getRowCount(); r++) {
            Object labelRaw = page.getValueAbs(r, colLabel.getIndex());
            Double est = toDouble(page.getValueAbs(r, colEstimate.getIndex()));
            Double lo = toDouble(page.getValueAbs(r, colLower.getIndex()));
            Double hi = toDouble(page.getValueAbs(r, colUpper.getIndex()));
            // A row is dropped unless all three numbers convert. Its label may still be null and
            // then becomes "". The four lists stay the same length and stay aligned by index.
            if (est != null && lo != null && hi != null) {
                labels.add(labelRaw != null ? labelRaw.toString() : "");
                estimates.add(est);
                lowerCIs.add(lo);
                upperCIs.add(hi);
            }
        }

        // When no row is usable, the caller gets an exception instead of an empty chart.
        if (labels.isEmpty()) {
            throw new IllegalArgumentException("No valid rows for forest plot.");
        }

        // Reverse order so first item appears at top
        java.util.Collections.reverse(labels);
        // All four lists are reversed together so index i still describes one row. Index 0 is
        // plotted lowest, so the first data row ends up at the highest y.
        java.util.Collections.reverse(estimates);
        java.util.Collections.reverse(lowerCIs);
        java.util.Collections.reverse(upperCIs);

        // Use XY chart with custom Y-positions
        XYChart chart = new XYChartBuilder().width(800).height(Math.max(400, labels.size() * 40 + 100))
                .title("Forest Plot").theme(aTheme.getBuilderTheme()).build();
        // The height set above grows with the row count: 40 pixels per row plus 100, with at least
        // 400. For example, 10 rows give 500 and 5 rows give 400.
        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }
        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
        chart.getStyler().setChartTitleVisible(true);
        chart.getStyler().setLegendVisible(false);
        chart.getStyler().setMarkerSize(10);
        chart.setXAxisTitle(colEstimate.getName());
        // The axis title is left blank because the subgroup labels on the ticks already name the
        // rows.
        chart.setYAxisTitle("");
        // Hide Y-axis numeric values but show subgroup labels
        chart.getStyler().setyAxisTickLabelsFormattingFunction(val -> {
            // The y value is rounded to a row index, and that row's label is shown. Positions
            // outside the rows get an empty label.
            int idx = (int) Math.round(val.doubleValue());
            if (idx >= 0 && idx < labels.size()) {
                return labels.get(idx);
            }
            return "";
        });
        // Extend Y axis so labels aren't cut
        chart.getStyler().setYAxisMin(-0.5);
        // The range -0.5 to n − 0.5 keeps half a slot above the top row and below the bottom row.
        // The reference line below uses the same extent.
        chart.getStyler().setYAxisMax(labels.size() - 0.5);
        chart.getStyler().setPlotGridVerticalLinesVisible(true);
        chart.getStyler().setPlotGridHorizontalLinesVisible(false);

        // Reference line at x = 1 (for hazard ratios / odds ratios)
        List<Number> refX = List.of(1.0, 1.0);
        // The reference line is a two-point vertical segment at x = 1 that spans the whole y
        // range.
        List<Number> refY = List.of(-0.5, labels.size() - 0.5);
        var refSeries = chart.addSeries("Reference", refX, refY);
        refSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        refSeries.setMarker(SeriesMarkers.NONE);
        refSeries.setLineColor(java.awt.Color.GRAY);
        // The dash pattern draws 4 units and then leaves 4 units blank.
        refSeries.setLineStyle(new java.awt.BasicStroke(1f, java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_BEVEL, 10f, new float[]{4f, 4f}, 0f));
        refSeries.setShowInLegend(false);

        // Estimate series (scatter dots)
        List<Number> estX = new java.util.ArrayList<>();
        List<Number> estY = new java.util.ArrayList<>();
        for (int i = 0; i < estimates.size(); i++) {
            estX.add(estimates.get(i));
            // The y value is the row index, which is the index the tick formatter resolves to a
            // label.
            estY.add(i);
        }
        var estSeries = chart.addSeries("Estimate", estX, estY);
        estSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
        estSeries.setMarker(SeriesMarkers.DIAMOND);
        // Assign the colour the cycler would give this series, so it is known before painting.
        java.awt.Color[] seriesColors = chart.getStyler().getSeriesColors();
        // The estimate series was added just after the reference series, so size − 1 is 1 and it
        // takes the second palette colour. The modulo wraps the index if the palette is shorter.
        estSeries.setMarkerColor(seriesColors[(chart.getSeriesCollection().size() - 1) % seriesColors.length]);

        // CI lines as horizontal line series (one per subgroup)
        for (int i = 0; i < labels.size(); i++) {
            // Each interval is a horizontal segment at y = i, drawn from the lower bound to the
            // upper bound. The name CI_i keeps series names distinct.
            List<Number> ciX = List.of(lowerCIs.get(i), upperCIs.get(i));
            List<Number> ciY = List.of((Number) i, (Number) i);
            var ciSeries = chart.addSeries("CI_" + i, ciX, ciY);
            ciSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
            ciSeries.setMarker(SeriesMarkers.NONE);
            ciSeries.setLineStyle(new java.awt.BasicStroke(2f));
            // The interval line takes the estimate's marker colour, which is why that colour was
            // fixed above.
            ciSeries.setLineColor(estSeries.getMarkerColor());
            ciSeries.setShowInLegend(false);
        }

        return chart;
    }

    /**
     * Number values are widened and strings are parsed. Other types and strings that do not parse
     * give null, and the row is then dropped.
     */
    private static @Nullable Double toDouble(@Nullable Object aValue) {
        if (aValue instanceof Number num) {
            return num.doubleValue();
        }
        if (aValue instanceof String str) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException _) {
                return null;
            }
        }
        return null;
    }
}
