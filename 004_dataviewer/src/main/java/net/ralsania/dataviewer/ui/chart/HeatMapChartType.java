/*
 * Builds an XChart heat map from three selected columns: one label column for each axis and one
 * numeric value column. createChart reads the three columns through the table manager and turns
 * each row into an x label, a y label and a value. Values that share the same label pair are
 * summed. The labels are then laid out in first-seen order, and one [xIndex, yIndex, value] triple
 * is emitted for every label pair, with zero for pairs that have no rows. The triples are added as
 * a single series. Grouping is switched off, so aByGroupColumns is not read.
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

import org.knowm.xchart.HeatMapChart;
import org.knowm.xchart.HeatMapChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.HeatMapStyler;

public class HeatMapChartType implements ChartTypeDefinition {

  @Override
  public String getName() {
    return "Heat Map";
  }

  @Override
  public String getDescription() {
    return "Displays a matrix of values as colored cells. Requires two columns for the X and Y axes and one numeric column for the heat value.";
  }

  @Override
  public String getIconName() {
    return "chart-heat-map";
  }

  @Override
  public boolean supportsByGroup() { return false; }

  @Override
  public List<ChartColumnRequirement> getRequirements() {
    return List.of(
        ChartColumnRequirement.one("X Axis (Row Labels)"),
        ChartColumnRequirement.one("Y Axis (Column Labels)"),
        ChartColumnRequirement.oneNumeric("Heat Value")
    );
  }

  @Override
  public Chart<?, ?> createChart(
      IDataTableRef aDataTable,
      List<List<DataTableColumnMeta>> aSelectedColumns,
      List<DataTableColumnMeta> aByGroupColumns,
      ChartThemeOption aTheme) throws IOException {

    // Slots are read in the order getRequirements declares them, and each is expected to hold one
    // column; slot 2 is the numeric heat value.
    DataTableColumnMeta colX = aSelectedColumns.get(0).get(0);
    DataTableColumnMeta colY = aSelectedColumns.get(1).get(0);
    DataTableColumnMeta colVal = aSelectedColumns.get(2).get(0);

    IDataTableManager dtm = aDataTable.getManager();

    // Only the three chart columns are requested; cells are then looked up by each column's own
    // index through getValueAbs.
    IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, new int[] { colX.getIndex(), colY.getIndex(), colVal.getIndex() });

    // Collect unique labels as ordered sets
    Set<String> xLabelsSet = new LinkedHashSet<>();
    Set<String> yLabelsSet = new LinkedHashSet<>();
    Map<String, Map<String, Double>> matrix = new LinkedHashMap<>();

    for (int r = 0; r < page.getRowCount(); r++) {
      Object xRaw = page.getValueAbs(r, colX.getIndex());
      Object yRaw = page.getValueAbs(r, colY.getIndex());
      Object vRaw = page.getValueAbs(r, colVal.getIndex());

      // Null labels become the empty string, so all rows with a null x (or y) share one label
      // instead of being dropped.
      String xLabel = xRaw != null ? xRaw.toString() : "";
      String yLabel = yRaw != null ? yRaw.toString() : "";
      double val = 0;

      // A string that does not parse skips the whole row, so its labels never appear; a null or
      // any other non-Number, non-String value keeps the row with value 0.
      if (vRaw instanceof Number num) {
        val = num.doubleValue();
      } else if (vRaw instanceof String str) {
        try { val = Double.parseDouble(str); } catch (NumberFormatException e) { continue; }
      }

      xLabelsSet.add(xLabel);
      yLabelsSet.add(yLabel);
      // Duplicate label pairs add up: rows (A, B, 2) and (A, B, 3) give cell A/B the value 5.
      matrix.computeIfAbsent(xLabel, k -> new LinkedHashMap<>()).merge(yLabel, val, Double::sum);
    }

    List<String> xLabels = new ArrayList<>(xLabelsSet);
    List<String> yLabels = new ArrayList<>(yLabelsSet);

    // Build z-value matrix as List of Number[]
    List<Number[]> heatData = new ArrayList<>();
    // Emits a dense grid of xLabels.size() times yLabels.size() triples, so 2 x labels and 3 y
    // labels yield 6 triples; a pair never seen gets 0.0.
    for (int xi = 0; xi < xLabels.size(); xi++) {
      Map<String, Double> rowMap = matrix.getOrDefault(xLabels.get(xi), Map.of());
      for (int yi = 0; yi < yLabels.size(); yi++) {
        double val = rowMap.getOrDefault(yLabels.get(yi), 0.0);
        heatData.add(new Number[] { xi, yi, val });
      }
    }

    HeatMapChart chart = new HeatMapChartBuilder()
        .width(800).height(600).title("Heat Map")
        .xAxisTitle(colX.getName())
        .yAxisTitle(colY.getName())
        .theme(aTheme.getBuilderTheme())
        .build();

    // A custom theme is set on the styler after build and replaces the theme passed to the
    // builder.
    if (aTheme.isCustomTheme()) {
      chart.getStyler().setTheme(aTheme.createTheme());
    }

    // The two label lists name the ticks for the indices used in heatData, and the series takes
    // the value column's name.
    chart.addSeries(colVal.getName(), xLabels, yLabels, heatData);

    return chart;
  }
}
