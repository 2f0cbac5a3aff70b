/*
 * Draws a scatter chart of the mean of a numeric column for each distinct category value, with a
 * 95% confidence interval shown as an error bar. createChart loads the category, value and
 * by-group columns for the whole table in one page. It splits the rows into groups with
 * ByGroupSplitter and adds one series per group that has data. The category list is collected once
 * over every row, so all series share the same x positions. A tick-label formatter maps those
 * integer positions back to category text, and each group is shifted by a small offset so that
 * dots in the same category do not overlap.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Dot plot with mean ± 95 % CI.
 * <p>
 * Computes the mean and 95 % confidence interval of a numeric column
 * for each distinct value of a grouping column and displays them as
 * labeled dots with error bars. The ByGroup column splits the data
 * into separate series, offset along the x-axis (e.g., treatment arms).
 */
public class DotPlotChartType implements ChartTypeDefinition {

    @Override
    public String getName() {
        return "Dot Plot (Mean \u00B1 CI)";
    }

    @Override
    public String getDescription() {
        return "Computes mean and 95% confidence interval per group and displays "
                + "as dots with error bars. Select a grouping column and a numeric "
                + "value column. Use 'By Group' for a secondary grouping (e.g., "
                + "treatment arm).";
    }

    @Override
    public String getIconName() {
        return "chart-dot-plot";
    }

    @Override
    public List<ChartColumnRequirement> getRequirements() {
        return List.of(ChartColumnRequirement.one("Category (Group)"),
                ChartColumnRequirement.oneNumeric("Value"));
    }

    @Override
    public Chart<?, ?> createChart(IDataTableRef aDataTable,
            List<List<DataTableColumnMeta>> aSelectedColumns,
            List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException {
        // The outer list follows the order of getRequirements: entry 0 holds the category column
        // and entry 1 holds the value column.
        DataTableColumnMeta colCategory = aSelectedColumns.get(0).get(0);
        DataTableColumnMeta colValue = aSelectedColumns.get(1).get(0);

        // Collect all column indices we need
        List<Integer> allIndices = new java.util.ArrayList<>();
        allIndices.add(colCategory.getIndex());
        allIndices.add(colValue.getIndex());
        // By-group columns may be null. A by-group column that is also the category or value
        // column is requested only once.
        if (aByGroupColumns != null) {
            for (DataTableColumnMeta col : aByGroupColumns) {
                if (!allIndices.contains(col.getIndex())) {
                    allIndices.add(col.getIndex());
                }
            }
        }

        IDataTableManager dtm = aDataTable.getManager();
        // Rows are read later through getValueAbs with the table's own column indices, not with
        // positions in the requested array.
        IDataTablePage page = dtm.getRecords(aDataTable, 0, -1,
                allIndices.stream().mapToInt(Integer::intValue).toArray());

        // Split by group
        List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);

        XYChart chart = new XYChartBuilder().width(800).height(600)
                .title("Dot Plot (Mean \u00B1 95% CI)").theme(aTheme.getBuilderTheme()).build();
        // A custom theme replaces the styler theme after the builder has already applied the
        // builder theme.
        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }

        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
        chart.getStyler().setMarkerSize(10);

        chart.setXAxisTitle(colCategory.getName());
        chart.setYAxisTitle(colValue.getName());
        // The legend only helps to tell groups apart, so it is hidden when there is a single
        // group.
        chart.getStyler().setLegendVisible(groups.size() > 1);

        // Collect all unique categories across all groups
        List<String> allCategories = collectUniqueCategories(page, colCategory.getIndex());

        // An x value is a category index plus a group offset, so rounding maps it back to its
        // category. For example, 2.075 rounds to index 2. Ticks outside the category range get an
        // empty label.
        chart.getStyler().setxAxisTickLabelsFormattingFunction(val -> {
            int idx = (int) Math.round(val.doubleValue());
            if (idx >= 0 && idx < allCategories.size()) {
                return allCategories.get(idx);
            }
            return "";
        });

        // Apply series offset to spread groups apart on the x-axis
        double groupOffset = groups.size() > 1 ? 0.15 : 0;

        int groupIdx = 0;
        for (ByGroupSplitter.Group group : groups) {
            // For each unique category, gather values within this group
            Map<String, List<Double>> categoryValues = new LinkedHashMap<>();
            // Rows whose value does not convert to a number are skipped. A null category is
            // counted under the empty string, matching collectUniqueCategories.
            for (int row : group.rowIndices()) {
                Object catRaw = page.getValueAbs(row, colCategory.getIndex());
                String cat = catRaw != null ? catRaw.toString() : "";
                Double val = toDouble(page.getValueAbs(row, colValue.getIndex()));
                if (val != null) {
                    categoryValues.computeIfAbsent(cat, _ -> new ArrayList<>()).add(val);
                }
            }

            // Build x (position), y (mean), and error bar data
            List<Number> xData = new ArrayList<>();
            List<Number> yData = new ArrayList<>();
            List<Number> errData = new ArrayList<>();
            // Offsets are centred on the category position. With three groups they are -0.15, 0
            // and +0.15. With two groups they are -0.075 and +0.075.
            double offset = (groupIdx - (groups.size() - 1) / 2.0) * groupOffset;

            // Walking allCategories keeps every series in the shared order. A category with no
            // numeric values in this group is skipped, so a series can leave gaps.
            for (String cat : allCategories) {
                List<Double> values = categoryValues.get(cat);
                if (values == null || values.isEmpty()) {
                    continue;
                }

                int n = values.size();
                double mean = values.stream().mapToDouble(Double::doubleValue).average()
                        .orElse(0);

                // This is the sample standard deviation (divide by n-1). With n = 1 it stays 0 and
                // the interval has zero width. Worked example for values 2, 4, 6: mean 4, squared
                // deviations sum to 8, stddev = sqrt(8/2) = 2, and the half-width is 1.96·2/√3 ≈
                // 2.26.
                double stddev = 0;
                if (n > 1) {
                    double sumSqDiff = values.stream().mapToDouble(v -> (v - mean) * (v - mean))
                            .sum();
                    stddev = Math.sqrt(sumSqDiff / (n - 1));
                }
                // 95% CI using z ≈ 1.96
                double ci = 1.96 * stddev / Math.sqrt(n);

                // The x position is the index in the page-wide list, which is the same index the
                // tick formatter reads back.
                int catIdx = allCategories.indexOf(cat);
                xData.add(catIdx + offset);
                yData.add(mean);
                errData.add(ci);
            }

            // A group with no numeric values adds no series. When there is no by-group split the
            // group name is empty, so a fixed series name is used instead.
            if (!xData.isEmpty()) {
                String seriesName = group.name().isEmpty() ? "Mean \u00B1 CI" : group.name();
                // The error list gives the interval half-width for each point, so a bar runs from
                // mean − ci to mean + ci.
                var series = chart.addSeries(seriesName, xData, yData, errData);
                series.setMarker(SeriesMarkers.DIAMOND);
            }

            groupIdx++;
        }

        // Horizontal padding
        chart.getStyler().setXAxisMin(-0.5);
        // Limits of -0.5 and size − 0.5 give each category a slot one unit wide, so offset dots
        // stay inside the plot.
        chart.getStyler().setXAxisMax(allCategories.size() - 0.5);

        return chart;
    }

    /**
     * Number values are widened to double and strings are parsed. Any other type, or a string that
     * does not parse, gives null, which callers skip.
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

    /**
     * Collects unique category values in first-occurrence order across the
     * whole page.
     */
    private static List<String> collectUniqueCategories(IDataTablePage aPage, int aColIdx) {
        // A category's x position is its index in the returned list.
        Set<String> seen = new LinkedHashSet<>();
        for (int r = 0; r < aPage.getRowCount(); r++) {
            Object catRaw = aPage.getValueAbs(r, aColIdx);
            seen.add(catRaw != null ? catRaw.toString() : "");
        }
        return new java.util.ArrayList<>(seen);
    }
}
