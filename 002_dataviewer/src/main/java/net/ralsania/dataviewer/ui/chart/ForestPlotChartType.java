/*
 * Builds an XChart scatter chart that draws each table row as one estimate with its interval,
 * arranged as a forest plot. createChart loads the four chosen columns and keeps only rows whose
 * estimate, lower and upper values all convert to numbers. It reverses the kept lists, places row
 * i at y = i and uses a tick formatter to turn those positions back into labels. It then adds a
 * dashed reference series, a diamond estimate series and one line series per interval, in that
 * order. Grouping is not supported.
 */
package net.ralsania.dataviewer.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
 * Forest plot showing pre-computed effect estimates with confidence intervals.
 */
public class ForestPlotChartType implements ChartTypeDefinition {

    @Override
    public String getName() {
        return "Forest Plot";
    }

    @Override
    public String getDescription() {
        return "Displays pre-computed effect estimates (e.g., hazard ratios) with confidence intervals across subgroups."
                + " Select columns for subgroup label, point estimate, lower CI, and upper CI.";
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
        return List.of(
                ChartColumnRequirement.one("Subgroup Label"),
                ChartColumnRequirement.oneNumeric("Estimate (e.g., HR)"),
                ChartColumnRequirement.oneNumeric("Lower CI"),
                ChartColumnRequirement.oneNumeric("Upper CI")
        );
    }

    @Override
    public Chart<?, ?> createChart(IDataTableRef aDataTable,
            List<List<DataTableColumnMeta>> aSelectedColumns,
            List<DataTableColumnMeta> aByGroupColumns,
            ChartThemeOption aTheme) throws IOException {

        // Slots of aSelectedColumns are read in the order getRequirements lists them: label,
        // estimate, lower, upper, each taking the first column chosen for it.
        DataTableColumnMeta colLabel = aSelectedColumns.get(0).get(0);
        DataTableColumnMeta colEstimate = aSelectedColumns.get(1).get(0);
        DataTableColumnMeta colLower = aSelectedColumns.get(2).get(0);
        DataTableColumnMeta colUpper = aSelectedColumns.get(3).get(0);

        IDataTableManager dtm = aDataTable.getManager();
        // Only the four needed columns are requested, starting at row 0. Values are then read with
        // getValueAbs using each column's own table index.
        IDataTablePage page = dtm.getRecords(aDataTable, 0, -1,
                new int[]{colLabel.getIndex(), colEstimate.getIndex(),
                        colLower.getIndex(), colUpper.getIndex()});

        List<String> labels = new ArrayList<>();
        List<Double> estimates = new ArrayList<>();
        List<Double> lowerCIs = new ArrayList<>();
        List<Double> upperCIs = new ArrayList<>();

        // The four lists grow together, so index i in each always refers to the same kept row.
        for (int r = 0; r < page.getRowCount(); r++) {
            Object labelRaw = page.getValueAbs(r, colLabel.getIndex());
            Double est = toDouble(page.getValueAbs(r, colEstimate.getIndex()));
            Double lo = toDouble(page.getValueAbs(r, colLower.getIndex()));
            Double hi = toDouble(page.getValueAbs(r, colUpper.getIndex()));
            // A row is kept only when all three numbers convert. A missing label becomes an empty
            // string and never drops the row. For example, estimate 0.8, lower "0.6" and upper
            // "abc" is skipped because "abc" fails to parse.
            if (est != null && lo != null && hi != null) {
                labels.add(labelRaw != null ? labelRaw.toString() : "");
                estimates.add(est);
                lowerCIs.add(lo);
                upperCIs.add(hi);
            }
        }

        // Fails when nothing survives the filter, such as an empty table or columns with no
        // numeric values, rather than returning an empty chart.
        if (labels.isEmpty()) {
            throw new IllegalArgumentException("No valid rows for forest plot.");
        }

        // Reverse so first entry appears at top
        Collections.reverse(labels);
        // All four lists are reversed together so they stay aligned. Since row i is later drawn at
        // y = i, the last kept row ends up at y = 0, the bottom.
        Collections.reverse(estimates);
        Collections.reverse(lowerCIs);
        Collections.reverse(upperCIs);

        // Height grows by 40 pixels per row plus 100, with a floor of 400: 5 rows give max(400,
        // 300) = 400, and 12 rows give 580.
        XYChart chart = new XYChartBuilder()
                .width(800)
                .height(Math.max(400, labels.size() * 40 + 100))
                .title("Forest Plot")
                .theme(aTheme.getBuilderTheme())
                .build();

        // A custom theme replaces the builder theme before the styler settings below, so those
        // settings are made on top of it.
        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }

        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
        chart.getStyler().setChartTitleVisible(true);
        chart.getStyler().setLegendVisible(false);
        chart.getStyler().setMarkerSize(10);
        chart.setXAxisTitle(colEstimate.getName());
        chart.setYAxisTitle("");

        // Map Y tick positions to subgroup labels
        chart.getStyler().setYAxisTickLabelsFormattingFunction(val -> {
            // Ticks are rounded to the nearest row index, so a tick at 1.9 shows labels.get(2).
            // Ticks outside 0..size-1, such as -0.5, show an empty label.
            int idx = (int) Math.round(val.doubleValue());
            if (idx >= 0 && idx < labels.size()) {
                return labels.get(idx);
            }
            return "";
        });
        // The Y range runs half a unit past the first and last row, so 3 rows span -0.5 to 2.5 and
        // no marker sits on the plot edge.
        chart.getStyler().setYAxisMin(-0.5);
        chart.getStyler().setYAxisMax(labels.size() - 0.5);
        chart.getStyler().setPlotGridVerticalLinesVisible(true);
        chart.getStyler().setPlotGridHorizontalLinesVisible(false);

        // Vertical reference line at x = 1 (null effect for ratios)
        // Uses a Line series spanning the Y range
        List<Number> refX = List.of(1.0, 1.0);
        // The reference line uses the same Y range set on the axis above, so it reaches both plot
        // edges.
        List<Number> refY = List.of(-0.5, labels.size() - 0.5);
        var refSeries = chart.addSeries("Reference", refX, refY);
        refSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        refSeries.setMarker(SeriesMarkers.NONE);
        refSeries.setLineColor(Color.GRAY);
        refSeries.setLineStyle(new BasicStroke(
                1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                10f, new float[]{4f, 4f}, 0f));
        refSeries.setShowInLegend(false);

        // Scatter points for estimates
        List<Number> estX = new ArrayList<>();
        List<Number> estY = new ArrayList<>();
        // Y is the list position i, which matches the tick formatter and the interval series built
        // below.
        for (int i = 0; i < estimates.size(); i++) {
            estX.add(estimates.get(i));
            estY.add(i);
        }
        var estSeries = chart.addSeries("Estimate", estX, estY);
        estSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
        estSeries.setMarker(SeriesMarkers.DIAMOND);
        // Assign the colour the cycler would give this series, so it is known before painting.
        Color[] seriesColors = chart.getStyler().getSeriesColors();
        // The series count is 2 here because the reference series was added first, so the estimate
        // takes palette entry 1. Adding or removing a series before this point shifts that index.
        // The modulo keeps the index inside a short palette.
        estSeries.setMarkerColor(seriesColors[(chart.getSeriesCollection().size() - 1) % seriesColors.length]);

        // CI horizontal lines (individual XY series per CI)
        for (int i = 0; i < labels.size(); i++) {
            // Each interval is a two-point line from lower to upper at the row's Y. The index
            // suffix keeps every series name distinct, since XChart rejects duplicate series
            // names.
            List<Number> ciX = List.of(lowerCIs.get(i), upperCIs.get(i));
            List<Number> ciY = List.of(i, i);
            var ciSeries = chart.addSeries("CI_" + i, ciX, ciY);
            ciSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
            ciSeries.setMarker(SeriesMarkers.NONE);
            ciSeries.setLineStyle(new BasicStroke(2f));
            // This reuses the estimate series' marker colour so every interval matches its
            // diamond; that colour is set explicitly when the series is added above.
            ciSeries.setLineColor(estSeries.getMarkerColor());
            ciSeries.setShowInLegend(false);
        }

        return chart;
    }

    private static @Nullable Double toDouble(@Nullable Object aValue) {
        // Numbers convert directly and strings go through Double.parseDouble, which also accepts
        // forms such as " 2.5 " or "NaN". A failed parse, null or any other type gives null, so
        // the caller drops the row.
        if (aValue instanceof Number num) {
            return num.doubleValue();
        }
        if (aValue instanceof String str) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
