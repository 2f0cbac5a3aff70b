/*
 * Builds an XChart category chart that draws each value column as sticks against the label column,
 * with one series per value column and by-group group. The label, value and by-group columns are
 * loaded in one page, ByGroupSplitter turns that page into row groups, and each group's rows are
 * paired label-to-value for every value column. Rows whose value does not convert to a number are
 * skipped, and a series with no usable rows is not added.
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
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Stick Chart type - vertical bars from zero to value, rendered as sticks.
 * Input: 1 column for category/time labels + 1..N value columns.
 * With ByGroup: multiple series, one per group.
 *
 */
public class StickChartType implements ChartTypeDefinition
{
	@Override
	public String getName()
	{
		return "Stick Chart";
	}

	@Override
	public String getDescription()
	{
		return "Displays values as vertical sticks (lollipop chart). "
			+ "Select one column for labels and one or more numeric columns for values. "
			+ "Use 'By Group' for colored series.";
	}

	@Override
	public String getIconName()
	{
		return "chart-stick-chart";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements()
	{
		// createChart relies on this slot order: index 0 holds the single label column and index 1
		// the list of value columns.
		return List.of(ChartColumnRequirement.one("Category Labels"), ChartColumnRequirement.oneOrMoreNumeric("Values"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns,
			List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException
	{
		DataTableColumnMeta labelCol = aSelectedColumns.get(0).get(0);
		List<DataTableColumnMeta> valueCols = aSelectedColumns.get(1);

		// Collect all column indices
		List<Integer> allIndices = new ArrayList<>();
		allIndices.add(labelCol.getIndex());
		// A column chosen for several roles is requested only once; the index list keeps the order
		// label, value columns, then by-group columns.
		for (DataTableColumnMeta col : valueCols)
		{
			if (!allIndices.contains(col.getIndex()))
			{
				allIndices.add(col.getIndex());
			}
		}
		if (aByGroupColumns != null)
		{
			for (DataTableColumnMeta col : aByGroupColumns)
			{
				if (!allIndices.contains(col.getIndex()))
				{
					allIndices.add(col.getIndex());
				}
			}
		}

		IDataTableManager dtm = aDataTable.getManager();
		// Values are then read with getValueAbs by each column's own index, not by its position in
		// the requested list.
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

		CategoryChart chart = new CategoryChartBuilder().width(800).height(600).title("Stick Chart").xAxisTitle(labelCol.getName())
				.yAxisTitle("Values").theme(aTheme.getBuilderTheme()).build();
		if (aTheme.isCustomTheme())
		{
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		// The Stick render style applies to every series added below, since none sets its own
		// style.
		chart.getStyler().setDefaultSeriesRenderStyle(CategorySeries.CategorySeriesRenderStyle.Stick);
		chart.getStyler().setPlotGridLinesVisible(true);

		// For each value column, create series per group
		List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);

		// Value column is the outer loop, so series come out grouped by column: columns A and B
		// with groups X and Y give A (X), A (Y), B (X), B (Y).
		for (DataTableColumnMeta valueCol : valueCols)
		{
			for (ByGroupSplitter.Group group : groups)
			{
				List<String> labels = new ArrayList<>();
				List<Number> values = new ArrayList<>();

				for (int row : group.rowIndices())
				{
					Object labelRaw = page.getValueAbs(row, labelCol.getIndex());
					Number val = toNumber(page.getValueAbs(row, valueCol.getIndex()));

					// The whole row is dropped, label included, so labels and values stay the same
					// length for addSeries.
					if (val == null)
					{
						continue;
					}

					labels.add(labelRaw != null ? labelRaw.toString() : "");
					values.add(val);
				}

				if (!labels.isEmpty())
				{
					// An empty group name yields the bare column name, so an ungrouped chart shows
					// plain column names in its legend.
					String seriesName = group.name().isEmpty()
						? valueCol.getName()
						: valueCol.getName() + " (" + group.name() + ")";

					chart.addSeries(seriesName, labels, values);
				}
			}
		}

		return chart;
	}

	private static @Nullable Number toNumber(@Nullable Object aValue)
	{
		// A Number is returned as is, keeping its own type; a String goes through
		// Double.parseDouble; any other type, and null, gives null.
		if (aValue instanceof Number num)
		{
			return num;
		}
		if (aValue instanceof String str)
		{
			try
			{
				return Double.parseDouble(str);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}
}
