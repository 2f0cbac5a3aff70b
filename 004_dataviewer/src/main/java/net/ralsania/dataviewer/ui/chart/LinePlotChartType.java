/*
 * Plots one or more numeric Y columns against a numeric X column as lines, optionally with error
 * bars and split by group. createChart fetches each distinct column once and splits the rows with
 * ByGroupSplitter. For each Y column and each group, it collects the rows where x, y and, if
 * chosen, the error value are all numeric. Each non-empty set is handed to XYDataSorter and added
 * as its own series, so there are at most Y columns times groups series.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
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

public class LinePlotChartType implements ChartTypeDefinition {

  @Override
  public String getName() {
    return "Line Plot";
  }

  @Override
  public String getDescription() {
    return "Plots numeric Y columns against an X column as connected lines. "
        + "Optionally add error bars and use 'By Group' for separate lines.";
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
  public Chart<?, ?> createChart(
      IDataTableRef aDataTable,
      List<List<DataTableColumnMeta>> aSelectedColumns,
        List<DataTableColumnMeta> aByGroupColumns,
        ChartThemeOption aTheme) throws IOException {

    DataTableColumnMeta colX = aSelectedColumns.get(0).get(0);
    List<DataTableColumnMeta> yCols = aSelectedColumns.get(1);
    // The error-bar slot may be empty; colErr then stays null and no error lists are built.
    DataTableColumnMeta colErr = aSelectedColumns.get(2).isEmpty() ? null : aSelectedColumns.get(2).get(0);

    // Fetch only needed columns including group columns
    List<Integer> allIndices = new ArrayList<>();
    allIndices.add(colX.getIndex());
    for (DataTableColumnMeta yCol : yCols) {
      if (!allIndices.contains(yCol.getIndex())) {
        allIndices.add(yCol.getIndex());
      }
    }
    if (colErr != null && !allIndices.contains(colErr.getIndex())) {
      allIndices.add(colErr.getIndex());
    }
    if (aByGroupColumns != null) {
      for (DataTableColumnMeta col : aByGroupColumns) {
        if (!allIndices.contains(col.getIndex())) {
          allIndices.add(col.getIndex());
        }
      }
    }

    IDataTableManager dtm = aDataTable.getManager();
    IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

    XYChart chart = new XYChartBuilder()
        .width(800).height(600)
        .theme(aTheme.getBuilderTheme())
        .build();

    if (aTheme.isCustomTheme()) {
      chart.getStyler().setTheme(aTheme.createTheme());
    }

    chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
    // Only the x axis gets a title; the chart title is hidden.
    chart.getStyler().setChartTitleVisible(false);
    chart.setXAxisTitle(colX.getName());

    List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);

    // Y columns form the outer loop, so series are added as Y1 (A), Y1 (B), Y2 (A), Y2 (B).
    for (DataTableColumnMeta yCol : yCols) {
      for (ByGroupSplitter.Group group : groups) {
        List<Number> xData = new ArrayList<>();
        List<Number> yData = new ArrayList<>();
        List<Number> errData = colErr != null ? new ArrayList<>() : null;

        for (int row : group.rowIndices()) {
          Number xVal = toNumber(page.getValueAbs(row, colX.getIndex()));
          Number yVal = toNumber(page.getValueAbs(row, yCol.getIndex()));
          // A row missing x or y is skipped for this Y column only; other Y columns may still use
          // it.
          if (xVal == null || yVal == null) continue;

          if (colErr != null) {
            Number eVal = toNumber(page.getValueAbs(row, colErr.getIndex()));
            // With error bars, a row without a numeric error is dropped before x and y are added,
            // so errData keeps the same length as xData and yData.
            if (eVal == null) continue;
            errData.add(eVal);
          }

          xData.add(xVal);
          yData.add(yVal);
        }

        // A group with no usable rows adds no series.
        if (xData.isEmpty()) continue;

        // errData is null here when no error column was chosen.
        XYDataSorter.sortByX(xData, yData, errData);

        // A group name is appended in parentheses, as in "Dose (Arm A)"; ungrouped series use the
        // bare column name.
        String seriesName = group.name().isEmpty()
            ? yCol.getName()
            : yCol.getName() + " (" + group.name() + ")";

        if (errData != null) {
          chart.addSeries(seriesName, xData, yData, errData);
        } else {
          chart.addSeries(seriesName, xData, yData);
        }
      }
    }

    return chart;
  }

  /**
   * Number values are returned unchanged and strings are parsed to Double; anything else, or a
   * string that does not parse, gives null, and the caller then skips the row.
   */
  private static @Nullable Number toNumber(@Nullable Object aValue) {
    if (aValue instanceof Number num) return num;
    if (aValue instanceof String str) {
      try { return Double.parseDouble(str); } catch (NumberFormatException e) { return null; }
    }
    return null;
  }
}
