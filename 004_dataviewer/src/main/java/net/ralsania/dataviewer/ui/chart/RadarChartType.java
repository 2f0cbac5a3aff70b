package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.RadarChart;
import org.knowm.xchart.RadarChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Radar (spider) chart that displays multiple numeric columns as axes radiating
 * from the center, with each by-group creating a separate polygon.
 * <p>
 * <b>Algorithm:</b>
 * <ol>
 *   <li>Read all selected numeric columns from the table (at least 3 are required).
 *   <li>Compute the min and max of each variable across the entire dataset.
 *   <li>If no by-group column is selected, the mean of each variable is computed
 *       across all rows and displayed as a single series.
 *   <li>If a by-group column is selected, the mean of each variable is computed
 *       per group — each group becomes a separate radar polygon.
 *   <li>Each mean is normalized to the range {@code [0, 1]} using the min-max
 *       range of its variable.
 *   <li>The radar axes are the numeric columns themselves.
 * </ol>
 * @see ChartTypeDefinition
 */
public class RadarChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Radar Chart";
	}

	@Override
	public String getDescription() {
		return "Displays multiple numeric columns as axes radiating from a center. " +
				"Each by-group value becomes a separate polygon. " +
				"Values are normalized to 0–1 per axis. Without by-group, shows the mean.";
	}

	@Override
	public String getIconName() {
		return "chart-radar-chart";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		return List.of(ChartColumnRequirement.oneOrMoreNumeric("Axes (Variables)"));
	}

	@Override
	public Chart<?, ?> createChart(final IDataTableRef aDataTable, final List<List<DataTableColumnMeta>> aSelectedColumns,
			final List<DataTableColumnMeta> aByGroupColumns, final ChartThemeOption aTheme) throws IOException {

		List<DataTableColumnMeta> axisCols = aSelectedColumns.get(0);
		// Checked here because the declared requirement only demands one or more numeric columns,
		// while a radar needs at least three axes.
		if (axisCols.size() < 3) {
			throw new IllegalArgumentException("Radar chart requires at least 3 numeric columns.");
		}

		// Collect all column indices we need
		List<Integer> allIndices = new ArrayList<>();
		for (final DataTableColumnMeta col : axisCols) {
			allIndices.add(col.getIndex());
		}
		if (aByGroupColumns != null) {
			for (final DataTableColumnMeta col : aByGroupColumns) {
				// Duplicates are skipped so a by-group column that is also an axis is requested
				// only once.
				if (!allIndices.contains(col.getIndex())) {
					allIndices.add(col.getIndex());
				}
			}
		}

		IDataTableManager dtm = aDataTable.getManager();
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1,
				allIndices.stream().mapToInt(Integer::intValue).toArray());

		// Compute min/max per axis across the entire dataset for normalization
		double[] mins = new double[axisCols.size()];
		double[] maxs = new double[axisCols.size()];
		for (int i = 0; i < axisCols.size(); i++) {
			// Starting at the extremes means an axis with no numeric values keeps min above max,
			// which the range test below treats as zero range.
			mins[i] = Double.MAX_VALUE;
			maxs[i] = -Double.MAX_VALUE;
		}
		for (int r = 0; r < page.getRowCount(); r++) {
			for (int i = 0; i < axisCols.size(); i++) {
				Number num = toNumber(page.getValueAbs(r, axisCols.get(i).getIndex()));
				if (num != null) {
					double v = num.doubleValue();
					mins[i] = Math.min(mins[i], v);
					maxs[i] = Math.max(maxs[i], v);
				}
			}
		}

		RadarChart chart = new RadarChartBuilder()
				.width(800).height(600).title("Radar Chart")
				.theme(aTheme.getBuilderTheme())
				.build();
		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		// Set axis labels
		String[] labels = axisCols.stream()
				.map(DataTableColumnMeta::getName)
				.toArray(String[]::new);
		chart.setRadiiLabels(labels);

		// Group rows by categories
		List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);

		for (final ByGroupSplitter.Group group : groups) {
			// Compute mean per variable for this group
			double[] sums = new double[axisCols.size()];
			int[] counts = new int[axisCols.size()];

			// Counts are per axis, so a row missing one value still contributes to the other axes'
			// means.
			for (final int row : group.rowIndices()) {
				for (int i = 0; i < axisCols.size(); i++) {
					Number num = toNumber(page.getValueAbs(row, axisCols.get(i).getIndex()));
					if (num != null) {
						sums[i] += num.doubleValue();
						counts[i]++;
					}
				}
			}

			// Normalize and add series
			double[] normalized = new double[axisCols.size()];
			for (int i = 0; i < axisCols.size(); i++) {
				// A group with no numbers on an axis gets the dataset minimum before normalization.
				double mean = counts[i] > 0 ? sums[i] / counts[i] : mins[i];
				double range = maxs[i] - mins[i];
				// Normalizes against the whole dataset, not the group: min 10, max 30 and mean 25
				// give 0.75. A constant or empty axis is drawn at the midpoint 0.5.
				normalized[i] = range > 0 ? (mean - mins[i]) / range : 0.5;
			}

			// An empty group name marks the single ungrouped case, labelled "Mean".
			String seriesName = group.name().isEmpty() ? "Mean" : group.name();
			chart.addSeries(seriesName, normalized);
		}

		return chart;
	}

	/**
	 * Same conversion rule as the other chart types: Number passes through, String is parsed,
	 * anything else is null.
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
