/*
 * Builds one candlestick series from Open, High, Low and Close columns, with an optional numeric X
 * column. createChart fetches only the chosen columns. It keeps rows where all four prices, and x
 * when chosen, are numeric, and copies them into parallel lists in row order. The lists are turned
 * into primitive arrays for addSeries, using the form with x values only when an X column was
 * chosen. Grouping is switched off, so aByGroupColumns is not read.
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
import org.knowm.xchart.OHLCChart;
import org.knowm.xchart.OHLCChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.OHLCStyler;

public class OHLCChartType implements ChartTypeDefinition {

  @Override
  public String getName() {
    return "OHLC Chart";
  }

  @Override
  public String getDescription() {
    return "Candlestick chart for financial data. "
        + "Requires Open, High, Low, Close columns and optionally an X axis column for time/sequence.";
  }

  @Override
  public String getIconName() {
    return "chart-ohlc-chart";
  }

  @Override
  public boolean supportsByGroup() { return false; }

  @Override
  public List<ChartColumnRequirement> getRequirements() {
    return List.of(
        new ChartColumnRequirement("X Axis (optional)", 0, 1, true),
        ChartColumnRequirement.oneNumeric("Open"),
        ChartColumnRequirement.oneNumeric("High"),
        ChartColumnRequirement.oneNumeric("Low"),
        ChartColumnRequirement.oneNumeric("Close")
    );
  }

  @Override
  public Chart<?, ?> createChart(
      IDataTableRef aDataTable,
      List<List<DataTableColumnMeta>> aSelectedColumns,
      List<DataTableColumnMeta> aByGroupColumns,
      ChartThemeOption aTheme) throws IOException {

    // Slot 0 is the optional X column, and slots 1 to 4 hold open, high, low and close.
    DataTableColumnMeta colX = aSelectedColumns.get(0).isEmpty() ? null : aSelectedColumns.get(0).get(0);
    DataTableColumnMeta colOpen = aSelectedColumns.get(1).get(0);
    DataTableColumnMeta colHigh = aSelectedColumns.get(2).get(0);
    DataTableColumnMeta colLow = aSelectedColumns.get(3).get(0);
    DataTableColumnMeta colClose = aSelectedColumns.get(4).get(0);

    // Fetch all needed columns
    List<Integer> allIndices = new ArrayList<>();
    // The x index comes first when present, followed by the four price indices.
    if (colX != null) allIndices.add(colX.getIndex());
    allIndices.add(colOpen.getIndex());
    allIndices.add(colHigh.getIndex());
    allIndices.add(colLow.getIndex());
    allIndices.add(colClose.getIndex());

    IDataTableManager dtm = aDataTable.getManager();
    IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

    List<Double> xData = colX != null ? new ArrayList<>() : null;
    List<Double> openData = new ArrayList<>();
    List<Double> highData = new ArrayList<>();
    List<Double> lowData = new ArrayList<>();
    List<Double> closeData = new ArrayList<>();

    for (int r = 0; r < page.getRowCount(); r++) {
      Double open = toDouble(page.getValueAbs(r, colOpen.getIndex()));
      Double high = toDouble(page.getValueAbs(r, colHigh.getIndex()));
      Double low = toDouble(page.getValueAbs(r, colLow.getIndex()));
      Double close = toDouble(page.getValueAbs(r, colClose.getIndex()));

      // A row with any non-numeric price is dropped entirely.
      if (open == null || high == null || low == null || close == null) continue;

      if (colX != null) {
        Double x = toDouble(page.getValueAbs(r, colX.getIndex()));
        // x is added only after every check has passed, so xData keeps the same length as the
        // price lists.
        if (x == null) continue;
        xData.add(x);
      }

      openData.add(open);
      highData.add(high);
      lowData.add(low);
      closeData.add(close);
    }

    // If the page has no rows, or every row is rejected, createChart throws
    // IllegalArgumentException instead of returning an empty chart.
    if (openData.isEmpty()) {
      throw new IllegalArgumentException("No valid OHLC data rows found.");
    }

    OHLCChart chart = new OHLCChartBuilder()
        .width(800).height(600).title("OHLC Chart")
        .theme(aTheme.getBuilderTheme())
        .build();

    if (aTheme.isCustomTheme()) {
      ((OHLCStyler) chart.getStyler()).setTheme(aTheme.createTheme());
    }

    // Each boxed list is unboxed into a double array in row order; no sorting by x is done.
    double[] openArr = openData.stream().mapToDouble(Double::doubleValue).toArray();
    double[] highArr = highData.stream().mapToDouble(Double::doubleValue).toArray();
    double[] lowArr = lowData.stream().mapToDouble(Double::doubleValue).toArray();
    double[] closeArr = closeData.stream().mapToDouble(Double::doubleValue).toArray();

    if (xData != null) {
      double[] xArr = xData.stream().mapToDouble(Double::doubleValue).toArray();
      chart.addSeries("OHLC", xArr, openArr, highArr, lowArr, closeArr);
    } else {
      chart.addSeries("OHLC", openArr, highArr, lowArr, closeArr);
    }

    return chart;
  }

  /**
   * Numbers are widened to double; strings that do not parse and any other type give null.
   */
  private static @Nullable Double toDouble(@Nullable Object aValue) {
    if (aValue instanceof Number num) return num.doubleValue();
    if (aValue instanceof String str) {
      try { return Double.parseDouble(str); } catch (NumberFormatException e) { return null; }
    }
    return null;
  }
}
