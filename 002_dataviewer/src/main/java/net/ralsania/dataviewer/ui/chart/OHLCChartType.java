/*
 * Builds an XChart OHLC chart from four required price columns and an optional X column.
 * createChart loads the chosen columns and keeps rows whose open, high, low and close values, plus
 * the X value when one is chosen, all convert to numbers. It fails if no row remains. The kept
 * values become parallel double arrays passed to a single series. Without an X column it calls the
 * addSeries overload that takes no X values and titles the axis with BY_POSITION_X_TITLE.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.OHLCChart;
import org.knowm.xchart.OHLCChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * OHLC (Open-High-Low-Close) candlestick chart for financial data.
 */
public class OHLCChartType implements ChartTypeDefinition {

    /**
     * Fixed X axis title used when no X column is chosen.
     */
    static final String BY_POSITION_X_TITLE = "Row";

    @Override
    public String getName() {
        return "OHLC Chart";
    }

    @Override
    public String getDescription() {
        return "Candlestick chart for financial data. Requires Open, High, Low, Close columns"
                + " and optionally an X axis column for time/sequence.";
    }

    @Override
    public String getIconName() {
        return "chart-ohlc-chart";
    }

    @Override
    public boolean supportsByGroup() {
        return false;
    }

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
    public Chart<?, ?> createChart(IDataTableRef aDataTable,
            List<List<DataTableColumnMeta>> aSelectedColumns,
            List<DataTableColumnMeta> aByGroupColumns,
            ChartThemeOption aTheme) throws IOException {

        // The X slot is optional. When it is empty, colX is null and the rest of the method takes
        // the no-X path.
        DataTableColumnMeta colX = aSelectedColumns.get(0).isEmpty() ? null : aSelectedColumns.get(0).get(0);
        DataTableColumnMeta colOpen = aSelectedColumns.get(1).get(0);
        DataTableColumnMeta colHigh = aSelectedColumns.get(2).get(0);
        DataTableColumnMeta colLow = aSelectedColumns.get(3).get(0);
        DataTableColumnMeta colClose = aSelectedColumns.get(4).get(0);

        // Indices are added without de-duplication, so a column picked for two roles appears twice
        // in the request.
        List<Integer> allIndices = new ArrayList<>();
        if (colX != null) {
            allIndices.add(colX.getIndex());
        }
        allIndices.add(colOpen.getIndex());
        allIndices.add(colHigh.getIndex());
        allIndices.add(colLow.getIndex());
        allIndices.add(colClose.getIndex());

        IDataTableManager dtm = aDataTable.getManager();
        IDataTablePage page = dtm.getRecords(aDataTable, 0, -1,
                allIndices.stream().mapToInt(Integer::intValue).toArray());

        // xData exists only when there is an X column. Whether it is null later decides which
        // addSeries overload runs.
        java.util.List<Double> xData = colX != null ? new ArrayList<>() : null;
        java.util.List<Double> openData = new ArrayList<>();
        java.util.List<Double> highData = new ArrayList<>();
        java.util.List<Double> lowData = new ArrayList<>();
        java.util.List<Double> closeData = new ArrayList<>();

        for (int r = 0; r < page.getRowCount(); r++) {
            Double open = toDouble(page.getValueAbs(r, colOpen.getIndex()));
            Double high = toDouble(page.getValueAbs(r, colHigh.getIndex()));
            Double low = toDouble(page.getValueAbs(r, colLow.getIndex()));
            Double close = toDouble(page.getValueAbs(r, colClose.getIndex()));
            // Rows missing any of the four prices are dropped before the X value is read.
            if (open == null || high == null || low == null || close == null) {
                continue;
            }
            // A row with a non-numeric X is dropped before anything is added to the lists, so all
            // five lists stay aligned.
            if (colX != null && xData != null) {
                Double x = toDouble(page.getValueAbs(r, colX.getIndex()));
                if (x == null) {
                    continue;
                }
                xData.add(x);
            }
            openData.add(open);
            highData.add(high);
            lowData.add(low);
            closeData.add(close);
        }

        // Fails when no row survives, for example an empty table or columns holding only text.
        if (openData.isEmpty()) {
            throw new IllegalArgumentException("No valid OHLC data rows found.");
        }

        OHLCChart chart = new OHLCChartBuilder()
                .width(800)
                .height(600)
                .title("OHLC Chart")
                .theme(aTheme.getBuilderTheme())
                .build();

        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }

        chart.setXAxisTitle(colX != null ? colX.getName() : BY_POSITION_X_TITLE);
        // The Y title joins the four column names with slashes, giving "Open / High / Low / Close"
        // for columns with those names.
        chart.setYAxisTitle(Stream.of(colOpen, colHigh, colLow, colClose)
                .map(DataTableColumnMeta::getName)
                .collect(Collectors.joining(" / ")));

        // The series takes primitive arrays, so each list is unboxed. All the arrays have the same
        // length because rows were added whole.
        double[] openArr = openData.stream().mapToDouble(Double::doubleValue).toArray();
        double[] highArr = highData.stream().mapToDouble(Double::doubleValue).toArray();
        double[] lowArr = lowData.stream().mapToDouble(Double::doubleValue).toArray();
        double[] closeArr = closeData.stream().mapToDouble(Double::doubleValue).toArray();

        // With X values, the series places each candle at its X. Otherwise only the four price
        // arrays are passed.
        if (xData != null) {
            double[] xArr = xData.stream().mapToDouble(Double::doubleValue).toArray();
            chart.addSeries("OHLC", xArr, openArr, highArr, lowArr, closeArr);
        } else {
            chart.addSeries("OHLC", openArr, highArr, lowArr, closeArr);
        }

        return chart;
    }

    private static @Nullable Double toDouble(@Nullable Object aValue) {
        // Uses the same conversion as the other chart types: numbers widen to double, strings are
        // parsed, and failures, null or other types give null.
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
