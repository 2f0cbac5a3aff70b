package net.ralsania.dataviewer.ui.chart;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * Spaghetti Plot chart type - individual subject trajectories over time.
 * Input: 1 time column + 1 value column + 1 subject ID column.
 * Uses XYChart with one series per subject line.
 * With ByGroup: lines colored by group, legend shows one entry per group.
 *
 */
public class SpaghettiPlotChartType implements ChartTypeDefinition
{
	@Override
	public String getName()
	{
		return "Spaghetti Plot";
	}

	@Override
	public String getDescription()
	{
		return "Individual subject trajectories over time. "
			+ "Select a time column, a value column, and a subject ID column. "
			+ "Each subject becomes one line. Use 'By Group' for treatment arm coloring.";
	}

	@Override
	public String getIconName()
	{
		return "chart-spaghetti-plot";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements()
	{
		return List.of(ChartColumnRequirement.oneNumeric("X Axis (Time)"), ChartColumnRequirement.oneNumeric("Y Axis (Value)"),
				ChartColumnRequirement.one("Subject ID"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns,
			List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException
	{
		DataTableColumnMeta colTime = aSelectedColumns.get(0).get(0);
		DataTableColumnMeta colValue = aSelectedColumns.get(1).get(0);
		DataTableColumnMeta colSubject = aSelectedColumns.get(2).get(0);

		// Collect all column indices
		List<Integer> allIndices = new ArrayList<>();
		allIndices.add(colTime.getIndex());
		allIndices.add(colValue.getIndex());
		allIndices.add(colSubject.getIndex());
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
		// Only the needed columns are fetched; values are then read by each column's table index
		// through getValueAbs, so every index used below must be in this list.
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

		// Group rows by subject
		Map<String, List<Integer>> subjectRows = new LinkedHashMap<>();
		for (int r = 0; r < page.getRowCount(); r++)
		{
			Object subRaw = page.getValueAbs(r, colSubject.getIndex());
			String subId = subRaw != null ? subRaw.toString() : "";
			// Rows with a null subject are pooled under the empty ID and drawn as one line.
			// LinkedHashMap keeps subjects in first-seen order, which fixes series order and group
			// color order.
			subjectRows.computeIfAbsent(subId, s -> new ArrayList<>()).add(r);
		}

		// Determine group membership per subject
		Map<String, String> subjectGroup = new LinkedHashMap<>();
		boolean hasGroups = aByGroupColumns != null && !aByGroupColumns.isEmpty();

		if (hasGroups)
		{
			int[] byColIndices = aByGroupColumns.stream().mapToInt(DataTableColumnMeta::getIndex).toArray();
			for (var entry : subjectRows.entrySet())
			{
				// A subject's group comes from its first row only; later rows with other group
				// values are ignored. Each list holds at least one row, so get(0) cannot fail.
				int firstRow = entry.getValue().get(0);
				StringBuilder grp = new StringBuilder();
				for (int i = 0; i < byColIndices.length; i++)
				{
					if (i > 0)
					{
						// Several by-group columns join into one key, e.g. "A" and "M" give "A /
						// M"; a null value adds an empty part.
						grp.append(" / ");
					}
					Object val = page.getValueAbs(firstRow, byColIndices[i]);
					grp.append(val != null ? val.toString() : "");
				}
				subjectGroup.put(entry.getKey(), grp.toString());
			}
		}

		XYChart chart = new XYChartBuilder().width(800).height(600).title("Spaghetti Plot").theme(aTheme.getBuilderTheme()).build();
		if (aTheme.isCustomTheme())
		{
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
		chart.getStyler().setChartTitleVisible(true);
		chart.getStyler().setMarkerSize(0);
		chart.setXAxisTitle(colTime.getName());
		chart.setYAxisTitle(colValue.getName());
		// Provisional setting; when any group gets a color the legend is forced visible further
		// down, whatever the subject count.
		chart.getStyler().setLegendVisible(hasGroups && subjectRows.size() <= 50);

		Color[] seriesColors = chart.getStyler().getSeriesColors();
		// When grouping, track group names and assign colors per group
		Map<String, Color> groupColorMap = new LinkedHashMap<>();

		// One series per subject, each line visible in plot
		for (var entry : subjectRows.entrySet())
		{
			String subId = entry.getKey();
			List<Integer> rows = entry.getValue();

			List<Number> xData = new ArrayList<>();
			List<Number> yData = new ArrayList<>();

			for (int row : rows)
			{
				// A row is dropped when time or value is missing or not numeric, so a line may
				// skip points; a subject with no usable rows adds no series and no group color.
				Double time = toDouble(page.getValueAbs(row, colTime.getIndex()));
				Double value = toDouble(page.getValueAbs(row, colValue.getIndex()));
				if (time != null && value != null)
				{
					xData.add(time);
					yData.add(value);
				}
			}

			if (!xData.isEmpty())
			{
				// Sort points by X (time)
				XYDataSorter.sortByX(xData, yData);

				// Series name = subject ID
				XYSeries series = chart.addSeries(subId, xData, yData);
				series.setMarker(SeriesMarkers.NONE);

				// Hide per-subject series from legend
				series.setShowInLegend(false);

				if (hasGroups)
				{
					String grp = subjectGroup.getOrDefault(subId, "");
					Color grpColor = groupColorMap.computeIfAbsent(grp, s ->
					{
						// Size is read before the new key is stored, so the first group takes
						// color 0, the second color 1, and with 10 theme colors the 11th group
						// reuses color 0.
						int idx = groupColorMap.size() % seriesColors.length;
						return seriesColors[idx];
					});
					series.setLineColor(grpColor);
				}
			}
		}

		// Add one legend entry per group
		if (hasGroups && !groupColorMap.isEmpty())
		{
			for (var entry : groupColorMap.entrySet())
			{
				// A one-point NaN series draws nothing in the plot but gives the legend one entry
				// in the group's color, standing in for all the hidden subject lines.
				// Trailing spaces keep the name distinct from any subject series of the same name.
				String legendName = entry.getKey();
				while (chart.getSeries(legendName) != null)
				{
					legendName += " ";
				}
				XYSeries legendSeries = chart.addSeries(legendName, List.of((Number)Double.NaN), List.of((Number)Double.NaN));
				legendSeries.setLineColor(entry.getValue());
				legendSeries.setMarker(SeriesMarkers.NONE);
				legendSeries.setShowInLegend(true);
			}
			chart.getStyler().setLegendVisible(true);
		}

		return chart;
	}

	/**
	 * Numbers and numeric strings convert; anything else, including null and unparsable text,
	 * gives null so the caller skips the row.
	 */
	private static @Nullable Double toDouble(@Nullable Object aValue)
	{
		if (aValue instanceof Number num)
		{
			return num.doubleValue();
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
