package net.ralsania.dataviewer.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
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
import org.knowm.xchart.style.markers.SeriesMarkers;

/**
 * Shift plot that plots baseline values (X) vs. post-baseline values (Y) with a
 * y = x reference line. Points above the line indicate increases; below indicate
 * decreases.
 * <p>
 * Requires two numeric columns: the baseline value and the post-baseline value.
 * An optional "By Group" column (e.g. treatment arm) creates separate series.
 * <p>
 * <b>Algorithm:</b>
 * <ol>
 *   <li>Read the baseline and post-baseline columns for all rows.
 *   <li>Compute the global min/max of both columns to draw the y = x reference
 *       line across the full data range.
 *   <li>Add a dashed gray reference line spanning the global min/max, extended
 *       by a 5% margin on each side.
 *   <li>For each group (or "Subjects"), create a scatter series.
 * </ol>
 * @see ChartTypeDefinition
 */
public class ShiftPlotChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Shift Plot";
	}

	@Override
	public String getDescription() {
		return "Scatter of baseline vs post-baseline values with a y=x reference line. " +
				"Points above the line show increases, below show decreases. " +
				"Use 'By Group' for treatment arm coloring.";
	}

	@Override
	public String getIconName() {
		return "chart-shift-plot";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		return List.of(
				ChartColumnRequirement.oneNumeric("Baseline Value"),
				ChartColumnRequirement.oneNumeric("Post-Baseline Value")
		);
	}

	@Override
	public Chart<?, ?> createChart(final IDataTableRef aDataTable, final List<List<DataTableColumnMeta>> aSelectedColumns,
			final List<DataTableColumnMeta> aByGroupColumns, final ChartThemeOption aTheme) throws IOException {

		DataTableColumnMeta colBase = aSelectedColumns.get(0).get(0);
		DataTableColumnMeta colPost = aSelectedColumns.get(1).get(0);

		// Collect all relevant column indices
		List<Integer> allIndices = new ArrayList<>();
		allIndices.add(colBase.getIndex());
		allIndices.add(colPost.getIndex());
		if (aByGroupColumns != null) {
			for (final DataTableColumnMeta col : aByGroupColumns) {
				// Duplicates are skipped so a by-group column equal to a value column is requested
				// once.
				if (!allIndices.contains(col.getIndex())) {
					allIndices.add(col.getIndex());
				}
			}
		}

		IDataTableManager dtm = aDataTable.getManager();
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1,
				allIndices.stream().mapToInt(Integer::intValue).toArray());

		// Find global min/max for the reference line
		double globalMin = Double.MAX_VALUE;
		double globalMax = -Double.MAX_VALUE;
		for (int r = 0; r < page.getRowCount(); r++) {
			Double base = toDouble(page.getValueAbs(r, colBase.getIndex()));
			Double post = toDouble(page.getValueAbs(r, colPost.getIndex()));
			// Only complete pairs count, matching the points plotted below, so the line covers
			// exactly the plotted range.
			if (base != null && post != null) {
				double minVal = Math.min(base, post);
				double maxVal = Math.max(base, post);
				globalMin = Math.min(globalMin, minVal);
				globalMax = Math.max(globalMax, maxVal);
			}
		}

		XYChart chart = new XYChartBuilder()
				.width(800).height(600).title("Shift Plot")
				.theme(aTheme.getBuilderTheme())
				.build();
		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}
		chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
		chart.getStyler().setMarkerSize(8);
		chart.setXAxisTitle(colBase.getName() + " (Baseline)");
		chart.setYAxisTitle(colPost.getName() + " (Post-Baseline)");

		// Add y = x reference line
		if (globalMin < globalMax) {
			// A 5% pad on each end: data spanning 10 to 30 gives a margin of 1 and a line from 9
			// to 31.
			double margin = (globalMax - globalMin) * 0.05;
			// X and Y use the same endpoints, so the segment lies on y = x. It is added before the
			// groups so group series follow it.
			XYSeries refLine = chart.addSeries("y = x",
					List.of(globalMin - margin, globalMax + margin),
					List.of(globalMin - margin, globalMax + margin));
			refLine.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
			refLine.setMarker(SeriesMarkers.NONE);
			refLine.setLineColor(Color.GRAY);
			// The dash array of 4 on, 4 off gives the dashed look; the 10.0 is the miter limit,
			// unused with bevel joins.
			refLine.setLineStyle(new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_BEVEL, 10.0f, new float[]{4.0f, 4.0f}, 0.0f));
			refLine.setShowInLegend(false);
		}

		// Group rows by categories
		List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);
		// Hidden with one group; the reference line is also kept out of the legend.
		chart.getStyler().setLegendVisible(groups.size() > 1);

		for (final ByGroupSplitter.Group group : groups) {
			List<Number> xData = new ArrayList<>();
			List<Number> yData = new ArrayList<>();

			for (final int row : group.rowIndices()) {
				Double base = toDouble(page.getValueAbs(row, colBase.getIndex()));
				Double post = toDouble(page.getValueAbs(row, colPost.getIndex()));
				if (base != null && post != null) {
					xData.add(base);
					yData.add(post);
				}
			}

			if (!xData.isEmpty()) {
				// "Subjects" names the single series when no by-group column splits the rows.
				String seriesName = group.name().isEmpty() ? "Subjects" : group.name();
				chart.addSeries(seriesName, xData, yData);
			}
		}

		return chart;
	}

	/**
	 * Returns Double so the callers can pass values straight to Math.min/max and the series lists;
	 * null means the cell is not numeric.
	 */
	private static @Nullable Double toDouble(final @Nullable Object aValue) {
		if (aValue instanceof Number num) return num.doubleValue();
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
