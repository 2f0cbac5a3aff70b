/*
 * Draws a box-and-whisker chart for one or more numeric columns, optionally split by group
 * columns. createChart loads all needed columns in one getRecords call, partitions the rows with
 * ByGroupSplitter.split, and adds one series per column and group that has numeric values.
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
import org.knowm.xchart.BoxChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Defines a chart type for box plots (min, Q1, median, Q3, max).
 * <p>
 * Accepts one or more numeric columns. Use "By Group" columns to split each column into groups
 * for grouped box plots.
 */
public class BoxPlotChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Box Plot";
	}

	@Override
	public String getDescription() {
		return "Shows the distribution of one or more numeric columns as box-and-whisker plots. Use 'By Group' to split each column into groups.";
	}

	@Override
	public String getIconName() {
		return "chart-box-plot";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		return List.of(ChartColumnRequirement.oneOrMoreNumeric("Columns"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns, @Nullable List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme)
	throws IOException {
		// Only the first requirement slot is read, since getRequirements declares a single slot of
		// one or more numeric columns.
		var columns = aSelectedColumns.get(0);

		// Collect all indices we need
		var allIndices = new ArrayList<Integer>();
		for (var col : columns) {
			allIndices.add(col.getIndex());
		}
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

		var chart = new BoxChartBuilder()
				.title("Box Plot")
				.xAxisTitle("Variables")
				.yAxisTitle("Values")
				.theme(aTheme.getBuilderTheme())
				.build();
		// The builder theme is set first, and a custom theme then replaces it on the styler.
		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		var groups = ByGroupSplitter.split(page, aByGroupColumns);

		// For each selected column, add one series per group
		for (var col : columns) {
			for (var group : groups) {
				var data = new ArrayList<Number>();
				for (int row : group.rowIndices()) {
					Object val = page.getValueAbs(row, col.getIndex());
					// Only Number instances are kept; nulls and strings are skipped, unlike the
					// bubble chart, which parses numeric strings.
					if (val instanceof Number num) {
						data.add(num);
					}
				}

				// With columns A and B and groups x and y, series are added as A (x), A (y), B
				// (x), B (y); a group with an empty name, as when no group columns are given, uses
				// the bare column name.
				String seriesName = group.name().isEmpty()
						? col.getName()
						: col.getName() + " (" + group.name() + ")";
				// A column and group pair without numeric values adds no series, so the chart may
				// end up with none.
				if (!data.isEmpty()) {
					chart.addSeries(seriesName, data);
				}
			}
		}

		return chart;
	}

}
