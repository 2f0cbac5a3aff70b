/*
 * Builds a chart of per-category means with 95% confidence-interval error bars from one category
 * column and one numeric value column, optionally split into series by by-group columns.
 * createChart reads the needed columns in a single page from row 0 and splits its rows with
 * ByGroupSplitter. For each group it averages the values per category and adds one series. Each
 * category gets an integer x position shared by all series, and the tick formatter turns those
 * positions back into category text.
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

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.markers.SeriesMarkers;

/**
 * Dot plot showing mean +/- 95% confidence interval per group. Displays group
 * means as dots with error bars for the confidence interval. A secondary "By
 * group" column further splits each category into series (e.g., treatment arm).
 *
 * <p>
 * The 95% CI is computed as: mean +/- 1.96 * (SD / sqrt(N))
 * </p>
 */
public class DotPlotChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Dot Plot (Mean ± CI)";
	}

	@Override
	public String getDescription() {
		return "Computes mean and 95% confidence interval per group and displays as dots with error bars. Select a grouping column and a numeric value column. Use 'By Group' for a secondary grouping (e.g., treatment arm).";
	}

	@Override
	public String getIconName() {
		return "chart-dot-plot";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		// createChart reads aSelectedColumns in this order: index 0 is the category and index 1
		// the value, taking the first column of each.
		return List.of(ChartColumnRequirement.one("Category (Group)"), ChartColumnRequirement.oneNumeric("Value"));
	}

	@Override
	public Chart<?, ?> createChart(final IDataTableRef aDataTable, final List<List<DataTableColumnMeta>> aSelectedColumns, final List<DataTableColumnMeta> aByGroupColumns,
			final ChartThemeOption aTheme) throws IOException {
		final DataTableColumnMeta colCategory = aSelectedColumns.get(0).get(0);
		final DataTableColumnMeta colValue = aSelectedColumns.get(1).get(0);

		// These are the column indices fetched in the page. A by-group column that repeats the
		// category or value column is not added a second time.
		final List<Integer> allIndices = new ArrayList<>();
		allIndices.add(colCategory.getIndex());
		allIndices.add(colValue.getIndex());
		if (aByGroupColumns != null) {
			for (final DataTableColumnMeta col : aByGroupColumns) {
				if (!allIndices.contains(col.getIndex())) {
					allIndices.add(col.getIndex());
				}
			}
		}

		final IDataTableManager dtm = aDataTable.getManager();
		final IDataTablePage page = dtm.getRecords(aDataTable, 0L, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

		final List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);

		final XYChart chart = new XYChartBuilder().width(800).height(600).title("Dot Plot (Mean ± 95% CI)").theme(aTheme.getBuilderTheme()).build();

		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		final XYStyler styler = chart.getStyler();
		styler.setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Scatter);
		styler.setMarkerSize(10);
		chart.setXAxisTitle(colCategory.getName());
		chart.setYAxisTitle(colValue.getName());
		// Only show legend if we have multiple groups
		styler.setLegendVisible(groups.size() > 1);

		// Collect all unique categories across all groups for consistent x-axis
		final List<String> allCategories = collectUniqueCategories(page, colCategory.getIndex());

		// Set category axis labels
		styler.setXAxisTickLabelsFormattingFunction(val -> {
			// Ticks are rounded to the nearest category index, so a point shifted to 1.15 still
			// labels as category 1. Positions outside the list, such as the axis ends at -0.5, get
			// an empty label.
			final int idx = (int) Math.round(val.doubleValue());
			if (idx >= 0 && idx < allCategories.size()) {
				return allCategories.get(idx);
			}
			return "";
		});

		// Offset each group series slightly so they don't overlap
		final double groupOffset = groups.size() > 1 ? 0.15 : 0.0;

		int groupIdx = 0;
		for (final ByGroupSplitter.Group group : groups) {
			// Collect values per category
			final Map<String, List<Double>> categoryValues = new LinkedHashMap<>();

			// Rows with a null or unparsable value are dropped. A null category becomes the empty
			// string, so such rows still form a category.
			for (final int row : group.rowIndices()) {
				final Object catRaw = page.getValueAbs(row, colCategory.getIndex());
				final String cat = catRaw != null ? catRaw.toString() : "";
				final Double val = toDouble(page.getValueAbs(row, colValue.getIndex()));
				if (val != null) {
					categoryValues.computeIfAbsent(cat, s -> new ArrayList<>()).add(val);
				}
			}

			final List<Number> xData = new ArrayList<>();
			final List<Number> yData = new ArrayList<>();
			final List<Number> errData = new ArrayList<>();

			// This centres the series around each category. With three groups and a spacing of
			// 0.15, groupIdx 0, 1 and 2 get offsets of -0.15, 0 and +0.15. With one group the
			// offset is 0.
			final double offset = (groupIdx - (double) (groups.size() - 1) / 2) * groupOffset;

			for (final String cat : allCategories) {
				final List<Double> values = categoryValues.get(cat);
				// A category with no usable values in this group adds no point, so a series can
				// have fewer points than there are categories.
				if (values == null || values.isEmpty()) {
					continue;
				}

				final int n = values.size();
				final double mean = values.stream().mapToDouble(d -> d).average().orElse(0);

				// Compute 95% CI using standard error
				double stddev = 0;
				// This is the sample standard deviation, with n-1 as divisor. A single value
				// leaves stddev at 0, so its interval is 0. For values 2 and 4: mean 3, sumSqDiff
				// 2, stddev ≈1.414, ci = 1.96·1.414/√2 = 1.96.
				if (n > 1) {
					final double sumSqDiff = values.stream().mapToDouble(v -> (v - mean) * (v - mean)).sum();
					stddev = Math.sqrt(sumSqDiff / (n - 1));
				}
				final double ci = 1.96 * stddev / Math.sqrt(n);

				final int catIdx = allCategories.indexOf(cat);
				xData.add(catIdx + offset);
				yData.add(mean);
				errData.add(ci);
			}

			if (!xData.isEmpty()) {
				// A group with no points adds no series. An empty group name falls back to a fixed
				// series name.
				final String seriesName = group.name().isEmpty() ? "Mean ± CI" : group.name();
				final XYSeries series = chart.addSeries(seriesName, xData, yData, errData);
				series.setMarker(SeriesMarkers.DIAMOND);
			}
			groupIdx++;
		}

		// Set explicit x-axis range
		styler.setXAxisMin(-0.5);
		// The axis runs half a unit past the first and last category. With 3 categories it spans
		// -0.5 to 2.5.
		styler.setXAxisMax(allCategories.size() - 0.5);

		return chart;
	}

	private static @Nullable Double toDouble(final @Nullable Object aValue) {
		if (aValue instanceof Number num) {
			return num.doubleValue();
		}
		if (aValue instanceof String str) {
			try {
				// Text values that parse as numbers count as values; any other text yields null
				// and is skipped by the caller.
				return Double.parseDouble(str);
			} catch (final NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Collects all unique category values from the given column, preserving
	 * order.
	 */
	private static List<String> collectUniqueCategories(final IDataTablePage aPage, final int aColIdx) {
		final Set<String> seen = new LinkedHashSet<>();
		// This scans every row of the page, not just one group, so all series share the same
		// category positions, ordered by first appearance.
		for (int r = 0; r < aPage.getRowCount(); r++) {
			final Object catRaw = aPage.getValueAbs(r, aColIdx);
			seen.add(catRaw != null ? catRaw.toString() : "");
		}
		return new ArrayList<>(seen);
	}
}
