package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Pie chart that shows proportions of categorical values as slices.
 * <p>
 * Requires one categorical (label) column and optionally one numeric (value) column.
 * <p>
 * <b>Slicing algorithm:</b>
 * <ol>
 *   <li>The label column is read for all rows.
 *   <li>The value column is read for all rows (if provided).
 *   <li>Rows are grouped by unique label value in a {@link LinkedHashMap}
 *       (preserving first-seen order).
 *   <li>If no value column is given, count of occurrences per label is used.
 *   <li>If a value column is given, values are summed per label; rows with a
 *       non-numeric value are skipped.
 * </ol>
 * @see ChartTypeDefinition
 */
public class PieChartType implements ChartTypeDefinition {

	@Override
	public String getName() {
		return "Pie Chart";
	}

	@Override
	public String getDescription() {
		return "Shows proportions of categorical values as pie slices. Select one column for " +
				"slice labels (counts occurrences) and optionally a numeric column for slice values.";
	}

	@Override
	public String getIconName() {
		return "chart-pie-chart";
	}

	@Override
	public boolean supportsByGroup() {
		return false;
	}

	@Override
	public List<ChartColumnRequirement> getRequirements() {
		return List.of(ChartColumnRequirement.one("Slice Labels"),
				new ChartColumnRequirement("Slice Values (optional)", 0, 1, true));
	}

	@Override
	public Chart<?, ?> createChart(final IDataTableRef aDataTable, final List<List<DataTableColumnMeta>> aSelectedColumns,
			final List<DataTableColumnMeta> aByGroupColumns, final ChartThemeOption aTheme) throws IOException {

		DataTableColumnMeta labelCol = aSelectedColumns.get(0).get(0);
		// The second requirement allows zero columns, so its list may be empty; a null value
		// column switches the loop below to counting rows per label.
		DataTableColumnMeta valueCol = aSelectedColumns.get(1).isEmpty() ? null : aSelectedColumns.get(1).get(0);

		int[] colIndices = valueCol != null ? new int[] { labelCol.getIndex(), valueCol.getIndex() }
				: new int[] { labelCol.getIndex() };

		IDataTableManager dtm = aDataTable.getManager();
		// Offset 0 with count -1 is used here to read every row, and only the label and optional
		// value columns are requested.
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, colIndices);

		// Aggregate: label -> sum (or count) — insertion-ordered
		Map<String, Double> slices = new LinkedHashMap<>();
		for (int r = 0; r < page.getRowCount(); r++) {
			Object labelRaw = page.getValueAbs(r, labelCol.getIndex());
			// Null labels become the empty string, so all null rows share one slice instead of
			// being dropped.
			String label = labelRaw != null ? labelRaw.toString() : "";

			double val;
			if (valueCol != null) {
				Number num = toNumber(page.getValueAbs(r, valueCol.getIndex()));
				// A row whose value is missing or not parseable adds nothing, so its label only
				// appears if another row for it has a number.
				if (num == null) continue;
				val = num.doubleValue();
			} else {
				val = 1.0; // count occurrences
			}
			// Summing per label: rows ("A",2), ("B",5), ("A",3) give A=5.0 and B=5.0, with A first
			// because it was seen first.
			slices.merge(label, val, Double::sum);
		}

		PieChart chart = new PieChartBuilder()
				.width(800).height(600).title("Pie Chart")
				.theme(aTheme.getBuilderTheme())
				.build();
		if (aTheme.isCustomTheme()) {
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		for (var entry : slices.entrySet()) {
			chart.addSeries(entry.getKey(), entry.getValue());
		}

		return chart;
	}

	/**
	 * Accepts Number as is and parses String with Double.parseDouble; any other type, null or
	 * unparseable text yields null.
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
