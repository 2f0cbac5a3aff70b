/*
 * Draws a bubble chart from three numeric columns for X, Y and bubble size, optionally split by
 * group columns. createChart loads these and any group columns in one getRecords call, partitions
 * the rows with ByGroupSplitter.split, and adds one series per group, converting each cell with
 * toNumber.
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
import org.knowm.xchart.BubbleChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Defines a chart type for bubble charts.
 * <p>
 * Accepts three numeric columns: X axis, Y axis, and bubble size. Use "By Group" columns
 * to split bubbles into distinctly-colored series.
 */
public class BubbleChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Bubble Chart";
	}

	@Override
	public String getDescription() {
		return "Plots three numeric columns as X, Y coordinates with bubble size. Use 'By Group' to color bubbles by group.";
	}

	@Override
	public String getIconName() {
		return "chart-bubble-chart";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		return List.of(
				ChartColumnRequirement.oneNumeric("X Axis"),
				ChartColumnRequirement.oneNumeric("Y Axis"),
				ChartColumnRequirement.oneNumeric("Bubble Size"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns, @Nullable List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme)
	throws IOException {
		// Each of the three slots from getRequirements holds exactly one column, so the first
		// entry of each list is read in slot order.
		var colX = aSelectedColumns.get(0).get(0);
		var colY = aSelectedColumns.get(1).get(0);
		var colSize = aSelectedColumns.get(2).get(0);

		// Collect all indices we need
		var allIndices = new ArrayList<Integer>();
		allIndices.add(colX.getIndex());
		allIndices.add(colY.getIndex());
		allIndices.add(colSize.getIndex());
		// Group columns already among the three plotted columns are not added again.
		if (aByGroupColumns != null) {
			for (var col : aByGroupColumns) {
				if (!allIndices.contains(col.getIndex())) {
					allIndices.add(col.getIndex());
				}
			}
		}

		// Get all data
		IDataTableManager dtm = aDataTable.getManager();
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

		var chart = new BubbleChartBuilder()
				.width(800)
				.height(600)
				.xAxisTitle(colX.getName())
				.yAxisTitle(colY.getName())
				.theme(aTheme.getBuilderTheme())
				.build();
		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		var groups = ByGroupSplitter.split(page, aByGroupColumns);
		// The legend shows only when grouping yields more than one group, since a single series
		// needs no legend.
		chart.getStyler().setLegendVisible(groups.size() > 1);

		for (var group : groups) {
			var xData = new ArrayList<Number>();
			var yData = new ArrayList<Number>();
			var sizeData = new ArrayList<Number>();

			for (int row : group.rowIndices()) {
				Number xVal = toNumber(page.getValueAbs(row, colX.getIndex()));
				Number yVal = toNumber(page.getValueAbs(row, colY.getIndex()));
				Number sVal = toNumber(page.getValueAbs(row, colSize.getIndex()));
				// A row is plotted only when all three cells convert, which keeps the three lists
				// the same length; a row with X 2, Y "abc" and size 5 is dropped.
				if (xVal != null && yVal != null && sVal != null) {
					xData.add(xVal);
					yData.add(yVal);
					sizeData.add(sVal);
				}
			}

			if (!xData.isEmpty()) {
				// Ungrouped data, or a group whose key is empty, is named after the bubble size
				// column.
				String seriesName = group.name().isEmpty() ? colSize.getName() : group.name();
				chart.addSeries(seriesName, xData, yData, sizeData);
			}
		}

		return chart;
	}

	@SuppressWarnings("NullAway")
	private static @Nullable Number toNumber(@Nullable Object aValue) {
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
