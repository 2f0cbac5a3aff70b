/*
 * Draws Kaplan-Meier survival curves from a time column and a censor flag column, one curve per
 * by-group. createChart fetches the time, censor and group columns and splits the rows with
 * ByGroupSplitter. Each group's usable rows become observations for KaplanMeierEstimator.estimate.
 * Each result becomes a solid line series. When any rows in the group were censored, it also gets
 * a scatter series of plus markers at the curve's level. Both series use the palette colour chosen
 * by the group's position among non-empty groups.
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
import org.knowm.xchart.style.lines.SeriesLines;
import org.knowm.xchart.style.markers.SeriesMarkers;

public class KaplanMeierChartType implements ChartTypeDefinition {

  @Override
  public String getName() {
    return "Kaplan-Meier Plot";
  }

  @Override
  public String getDescription() {
    return "Survival plot for time-to-event data (e.g., ADTTE). "
        + "Select the time column (AVAL) and the censor indicator (CNSR, 0=event, 1=censored). "
        + "Use 'By Group' for treatment arm comparison (e.g., TRTA).";
  }

  @Override
  public String getIconName() {
    return "chart-kaplan-meier";
  }

  @Override
  public List<ChartColumnRequirement> getRequirements() {
    return List.of(
        ChartColumnRequirement.oneNumeric("Time (AVAL)"),
        ChartColumnRequirement.oneNumeric("Censor (CNSR)")
    );
  }

  @Override
  public Chart<?, ?> createChart(
      IDataTableRef aDataTable,
      List<List<DataTableColumnMeta>> aSelectedColumns,
        List<DataTableColumnMeta> aByGroupColumns,
        ChartThemeOption aTheme) throws IOException {

    // Slot 0 holds the time column and slot 1 the censor flag.
    DataTableColumnMeta colTime = aSelectedColumns.get(0).get(0);
    DataTableColumnMeta colCensor = aSelectedColumns.get(1).get(0);

    // Fetch only needed columns including group columns
    List<Integer> allIndices = new ArrayList<>();
    allIndices.add(colTime.getIndex());
    allIndices.add(colCensor.getIndex());
    // Group columns are appended only when not already present, so a group column that is also the
    // time or censor column is requested once.
    if (aByGroupColumns != null) {
      for (DataTableColumnMeta col : aByGroupColumns) {
        if (!allIndices.contains(col.getIndex()))
          allIndices.add(col.getIndex());
      }
    }

    IDataTableManager dtm = aDataTable.getManager();
    IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

    XYChart chart = new XYChartBuilder()
        .width(800).height(600)
        .title("Kaplan-Meier Survival Plot")
        .theme(aTheme.getBuilderTheme())
        .build();

    if (aTheme.isCustomTheme()) {
      chart.getStyler().setTheme(aTheme.createTheme());
    }

    // Line is the default render style for the curves; each censor series switches itself to
    // Scatter below.
    chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
    chart.getStyler().setMarkerSize(6);
    chart.setXAxisTitle("Time");
    chart.setYAxisTitle("Survival Probability");
    // Survival lies between 0 and 1, and the 1.05 maximum leaves room above the starting point at
    // 1.0.
    chart.getStyler().setYAxisMin(0.0);
    chart.getStyler().setYAxisMax(1.05);

    List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);
    // The legend is shown only when there is more than one group.
    chart.getStyler().setLegendVisible(groups.size() > 1);

    int seriesIdx = 0;
    for (ByGroupSplitter.Group group : groups) {
      // Collect observations for this group
      List<KaplanMeierEstimator.Observation> observations = new ArrayList<>();
      for (int row : group.rowIndices()) {
        Double time = toDouble(page.getValueAbs(row, colTime.getIndex()));
        Double censor = toDouble(page.getValueAbs(row, colCensor.getIndex()));
        // Rows whose time or censor value is null or not numeric are left out of the estimate.
        if (time != null && censor != null) {
          // CNSR: 0 = event occurred, 1 = censored
          boolean isEvent = censor.intValue() == 0;
          observations.add(new KaplanMeierEstimator.Observation(time, isEvent));
        }
      }

      // A group with no usable rows adds no series and does not advance seriesIdx, so the next
      // group takes its colour.
      if (observations.isEmpty()) continue;

      KaplanMeierEstimator.KMResult km = KaplanMeierEstimator.estimate(observations);

      // Survival curve (step function) as line series
      List<Number> xCurve = new ArrayList<>();
      List<Number> yCurve = new ArrayList<>();
      for (KaplanMeierEstimator.SurvivalPoint pt : km.curvePoints()) {
        xCurve.add(pt.time());
        yCurve.add(pt.survival());
      }

      // An empty group name falls back to "Survival".
      String seriesName = group.name().isEmpty() ? "Survival" : group.name();
      // estimate starts every non-empty result at (0, 1.0), so any group that reaches this point
      // has curve points.
      if (!xCurve.isEmpty()) {
        XYSeries curveSeries = chart.addSeries(seriesName, xCurve, yCurve);
        curveSeries.setMarker(SeriesMarkers.NONE);
        curveSeries.setLineStyle(SeriesLines.SOLID);
        // The colour is picked from the palette by group position so that the censor series below
        // can reuse the same colour.
        curveSeries.setLineColor(chart.getStyler().getSeriesColors()[seriesIdx % chart.getStyler().getSeriesColors().length]);
      }

      // Censored observations as '+' markers
      if (!km.censorMarks().isEmpty()) {
        List<Number> xCensor = new ArrayList<>();
        List<Number> yCensor = new ArrayList<>();
        for (KaplanMeierEstimator.CensorMark cm : km.censorMarks()) {
          xCensor.add(cm.time());
          yCensor.add(cm.survival());
        }
        // The suffix keeps this series name distinct from the curve's name; the series is hidden
        // from the legend below.
        String censorName = seriesName + " (censored)";
        XYSeries censorSeries = chart.addSeries(censorName, xCensor, yCensor);
        censorSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
        censorSeries.setMarker(SeriesMarkers.PLUS);
        // Gives the censor marks the palette colour set on this group's curve; the modulo wraps
        // when groups outnumber colours.
        censorSeries.setMarkerColor(chart.getStyler().getSeriesColors()[seriesIdx % chart.getStyler().getSeriesColors().length]);
        censorSeries.setShowInLegend(false);
      }

      seriesIdx++;
    }

    return chart;
  }

  /**
   * Returns null for null, for strings that do not parse and for any non-Number, non-String value;
   * "1e3" parses to 1000.0.
   */
  private static @Nullable Double toDouble(@Nullable Object aValue) {
    if (aValue instanceof Number num) return num.doubleValue();
    if (aValue instanceof String str) {
      try { return Double.parseDouble(str); } catch (NumberFormatException e) { return null; }
    }
    return null;
  }
}
