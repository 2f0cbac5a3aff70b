/*
 * Builds an XY scatter chart from a numeric X column, a numeric Y column and an optional error
 * column, split into one series per by-group. createChart fetches all needed columns in one page,
 * sets up the styler, lets ByGroupSplitter divide the rows into groups, and turns each group's
 * numeric rows into a series. Each series is sorted by X before it is added. A row is dropped if
 * any value it needs cannot be read as a number. toNumber and getAllColumnIndices are stateless
 * helpers used only by createChart.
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
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.markers.SeriesMarkers;

/**
 * Scatter plot that plots two numeric columns as X/Y coordinates.
 * <p>
 * Requires one numeric (x-axis) and one numeric (y-axis) column. An optional
 * third column provides symmetric error bars. An optional "By Group" column
 * creates separate series.
 * <p>
 * <b>Algorithm:</b>
 * <ol>
 *   <li>Read the X and Y columns for all rows (optionally the error column).
 *   <li>If a by-group column is selected, group values by the distinct values
 *       in that column.
 *   <li>For each group, filter the X/Y pair data points, sort them by X and add a series.
 * </ol>
 * @see ChartTypeDefinition
 */
public class ScatterPlotChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Scatter Plot";
	}

	@Override
	public String getDescription() {
		return "Plots two numeric columns as X/Y coordinates. Optionally add error bars " +
				"and use 'By Group' for separate series.";
	}

	@Override
	public String getIconName() {
		return "chart-scatter-plot";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		return List.of(
				ChartColumnRequirement.oneNumeric("X Axis"),
				ChartColumnRequirement.oneNumeric("Y Axis"),
				new ChartColumnRequirement("Error Bars (optional)", 0, 1, true)
		);
	}

	@Override
	public Chart<?, ?> createChart(final IDataTableRef aDataTable, final List<List<DataTableColumnMeta>> aSelectedColumns,
			final List<DataTableColumnMeta> aByGroupColumns, final ChartThemeOption aTheme) throws IOException {

		DataTableColumnMeta colX = aSelectedColumns.get(0).get(0);
		DataTableColumnMeta colY = aSelectedColumns.get(1).get(0);
		// The third requirement allows zero or one column, so an empty list means no error bars; a
		// null colErr switches off error handling in every later step.
		DataTableColumnMeta colErr = aSelectedColumns.get(2).isEmpty() ? null : aSelectedColumns.get(2).get(0);

		// Collect all relevant column indices
		int[] allCols = getAllColumnIndices(colX, colY, colErr, aByGroupColumns);

		IDataTableManager dtm = aDataTable.getManager();
		// The loop reads values with getValueAbs using each column's own index, so every column it
		// touches must be among the indices fetched here.
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allCols);

		XYChart chart = new XYChartBuilder()
				.width(800).height(600)
				.theme(aTheme.getBuilderTheme())
				.build();
		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}
		// Scatter is set as the default render style, so the series added below need no style of
		// their own.
		chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
		chart.getStyler().setChartTitleVisible(false);
		chart.getStyler().setMarkerSize(16);
		chart.getStyler().setYAxisGroupPosition(0, Styler.YAxisPosition.Right);
		chart.setXAxisTitle(colX.getName());
		chart.setYAxisTitle(colY.getName());

		// Group rows by categories
		List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);
		// The legend appears only when the rows split into more than one group.
		chart.getStyler().setLegendVisible(groups.size() > 1);

		for (final ByGroupSplitter.Group group : groups) {
			List<Number> xData = new ArrayList<>();
			List<Number> yData = new ArrayList<>();
			List<Number> errData = colErr != null ? new ArrayList<>() : null;

			for (final int row : group.rowIndices()) {
				Number xVal = toNumber(page.getValueAbs(row, colX.getIndex()));
				Number yVal = toNumber(page.getValueAbs(row, colY.getIndex()));
				// A row missing either coordinate is skipped, so xData and yData grow together.
				if (xVal == null || yVal == null) continue;

				if (colErr != null && errData != null) {
					Number eVal = toNumber(page.getValueAbs(row, colErr.getIndex()));
					// A row whose error value is not numeric is dropped before its x and y are
					// added, so all three lists keep the same length and order.
					if (eVal == null) continue;
					errData.add(eVal);
				}

				xData.add(xVal);
				yData.add(yVal);
			}

			if (!xData.isEmpty()) {
				// The sorter gets the error list so it can reorder it in step with X; errData is
				// null when there is no error column.
				XYDataSorter.sortByX(xData, yData, errData);
				// Without a group name, the series is named after both axes; columns "Age" and
				// "Weight" give "Age / Weight".
				String seriesName = group.name().isEmpty() ? colX.getName() + " / " + colY.getName() : group.name();
				if (errData != null) {
					chart.addSeries(seriesName, xData, yData, errData)
							.setMarker(SeriesMarkers.CROSS);
				} else {
					chart.addSeries(seriesName, xData, yData)
							.setMarker(SeriesMarkers.CROSS);
				}
			}
		}

		return chart;
	}

	/**
	 * X and Y always come first, then the error and by-group columns in order, each only if its
	 * index is new; X=2, Y=5, error=5, groups=[7] gives [2, 5, 7].
	 */
	private static int[] getAllColumnIndices(final DataTableColumnMeta aColX, final DataTableColumnMeta aColY,
			final @Nullable DataTableColumnMeta aColErr, final List<DataTableColumnMeta> aByGroupColumns) {
		List<Integer> indices = new ArrayList<>();
		indices.add(aColX.getIndex());
		indices.add(aColY.getIndex());
		if (aColErr != null && !indices.contains(aColErr.getIndex())) {
			indices.add(aColErr.getIndex());
		}
		if (aByGroupColumns != null) {
			for (final DataTableColumnMeta col : aByGroupColumns) {
				if (!indices.contains(col.getIndex())) {
					indices.add(col.getIndex());
				}
			}
		}
		return indices.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * A Number is returned unchanged and a String is parsed with Double.parseDouble; null and any
	 * other type give null, so the caller skips that row.
	 */
	private static @Nullable Number toNumber(final @Nullable Object aValue) {
		if (aValue instanceof Number num) return num;
		if (aValue instanceof String str) {
			try {
				return Double.parseDouble(str);
			} catch (NumberFormatException ignored) {
				return null;
			}
		}
		return null;
	}
}
