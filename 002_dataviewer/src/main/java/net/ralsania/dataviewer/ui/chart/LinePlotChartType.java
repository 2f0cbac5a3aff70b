/*
 * Builds an XChart line chart with one series per Y column per group, optionally with error bars.
 * createChart loads every needed column once and splits the page's rows into groups with
 * ByGroupSplitter. For each Y column and group it keeps only rows whose X, Y and, when chosen,
 * error values convert to numbers. Each series is sorted by X through XYDataSorter before it is
 * added, because the line joins points in list order.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Line plot with optional error bars and optional "by group".
 */
public class LinePlotChartType implements ChartTypeDefinition {

    @Override
    public String getName() {
        return "Line Plot";
    }

    @Override
    public String getDescription() {
        return "Plots numeric Y columns against an X column as connected lines."
                + " Optionally add error bars and use 'By Group' for separate lines.";
    }

    @Override
    public String getIconName() {
        return "chart-line-plot";
    }

    @Override
    public List<ChartColumnRequirement> getRequirements() {
        return List.of(
                ChartColumnRequirement.oneNumeric("X Axis"),
                ChartColumnRequirement.oneOrMoreNumeric("Y Axis (Series)"),
                new ChartColumnRequirement("Error Bars (optional)", 0, 1, true)
        );
    }

    @Override
    public Chart<?, ?> createChart(IDataTableRef aDataTable,
            List<List<DataTableColumnMeta>> aSelectedColumns,
            List<DataTableColumnMeta> aByGroupColumns,
            ChartThemeOption aTheme) throws IOException {

        DataTableColumnMeta colX = aSelectedColumns.get(0).get(0);
        List<DataTableColumnMeta> yCols = aSelectedColumns.get(1);
        // The optional error slot may be empty, in which case colErr is null and no error lists
        // are built.
        DataTableColumnMeta colErr = aSelectedColumns.get(2).isEmpty() ? null : aSelectedColumns.get(2).get(0);

        // Collect all column indices to load
        List<Integer> allIndices = new ArrayList<>();
        // The contains checks keep each column index only once, so a column chosen as both X and Y
        // is requested a single time.
        allIndices.add(colX.getIndex());
        for (DataTableColumnMeta yCol : yCols) {
            if (!allIndices.contains(yCol.getIndex())) {
                allIndices.add(yCol.getIndex());
            }
        }
        if (colErr != null && !allIndices.contains(colErr.getIndex())) {
            allIndices.add(colErr.getIndex());
        }
        // By-group columns may be null. When present they are loaded too, so their values are in
        // the page handed to the splitter.
        if (aByGroupColumns != null) {
            for (DataTableColumnMeta col : aByGroupColumns) {
                if (!allIndices.contains(col.getIndex())) {
                    allIndices.add(col.getIndex());
                }
            }
        }

        IDataTableManager dtm = aDataTable.getManager();
        IDataTablePage page = dtm.getRecords(aDataTable, 0, -1,
                allIndices.stream().mapToInt(Integer::intValue).toArray());

        XYChart chart = new XYChartBuilder()
                .width(800)
                .height(600)
                .theme(aTheme.getBuilderTheme())
                .build();

        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }

        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        chart.getStyler().setChartTitleVisible(false);
        chart.setXAxisTitle(colX.getName());
        chart.setYAxisTitle(yCols.stream()
                .map(DataTableColumnMeta::getName)
                .collect(Collectors.joining(", ")));

        // Split into groups
        List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);

        // Series are ordered by Y column first, then by group: Y columns A and B with groups g1
        // and g2 give A (g1), A (g2), B (g1), B (g2).
        for (DataTableColumnMeta yCol : yCols) {
            for (ByGroupSplitter.Group group : groups) {
                List<Number> xData = new ArrayList<>();
                List<Number> yData = new ArrayList<>();
                List<Number> errData = colErr != null ? new ArrayList<>() : null;

                for (int row : group.rowIndices()) {
                    Number xVal = toNumber(page.getValueAbs(row, colX.getIndex()));
                    Number yVal = toNumber(page.getValueAbs(row, yCol.getIndex()));
                    if (xVal == null || yVal == null) {
                        continue;
                    }

                    // With an error column, a row whose error value does not convert is skipped
                    // entirely, so xData, yData and errData always stay the same length.
                    if (colErr != null && errData != null) {
                        Number eVal = toNumber(page.getValueAbs(row, colErr.getIndex()));
                        if (eVal == null) {
                            continue;
                        }
                        errData.add(eVal);
                    }

                    xData.add(xVal);
                    yData.add(yVal);
                }

                // A group with no usable row adds no series at all.
                if (xData.isEmpty()) {
                    continue;
                }

                // Sort by X, keeping Y and error values aligned
                XYDataSorter.sortByX(xData, yData, errData);

                // A group name of "x" turns Y column "Height" into series "Height (x)"; an empty
                // name leaves just "Height".
                String seriesName = group.name().isEmpty()
                        ? yCol.getName()
                        : yCol.getName() + " (" + group.name() + ")";

                // The four-argument addSeries passes errData as the error bar values.
                if (errData != null) {
                    chart.addSeries(seriesName, xData, yData, errData);
                } else {
                    chart.addSeries(seriesName, xData, yData);
                }
            }
        }

        return chart;
    }

    private static @Nullable Number toNumber(@Nullable Object aValue) {
        // A Number is returned as it is and keeps its own type. Only strings are parsed, to
        // Double, and anything else, including null, becomes null.
        if (aValue instanceof Number num) {
            return num;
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
