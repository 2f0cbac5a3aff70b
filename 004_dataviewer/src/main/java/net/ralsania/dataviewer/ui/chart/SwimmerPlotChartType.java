/*
 * Draws one bar per subject row, whose length is its duration, ordered from longest to shortest in
 * an XChart category chart. createChart loads the subject, duration and by-group columns, keeps
 * rows with a non-null subject and a duration that converts to a number, and sorts them. The
 * groups from ByGroupSplitter then choose between a single "Duration" series and one stacked
 * series per group, in which every subject appears but only rows of that group carry their
 * duration.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * Swimmer Plot chart type - bars showing individual subject timelines.
 * Input: 1 subject ID column + 1 duration/end-time column.
 * Uses CategoryChart with bar rendering.
 * With ByGroup: bars colored by group (stacked series).
 *
 */
public class SwimmerPlotChartType implements ChartTypeDefinition
{
	@Override
	public String getName()
	{
		return "Swimmer Plot";
	}

	@Override
	public String getDescription()
	{
		return "Horizontal bar chart showing individual subject timelines. "
			+ "Select a subject ID column and a numeric duration column. "
			+ "Use 'By Group' to color bars by response or treatment.";
	}

	@Override
	public String getIconName()
	{
		return "chart-swimmer-plot";
	}

	@Override
	public List<ChartColumnRequirement> getRequirements()
	{
		// createChart reads index 0 as the subject column and index 1 as the duration column.
		return List.of(ChartColumnRequirement.one("Subject ID"), ChartColumnRequirement.oneNumeric("Duration"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns,
			List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException
	{
		DataTableColumnMeta colSubject = aSelectedColumns.get(0).get(0);
		DataTableColumnMeta colDuration = aSelectedColumns.get(1).get(0);

		// Collect all relevant indices
		List<Integer> allIndices = new ArrayList<>();
		allIndices.add(colSubject.getIndex());
		allIndices.add(colDuration.getIndex());
		// A null by-group list is allowed here and just adds no columns.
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
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, allIndices.stream().mapToInt(Integer::intValue).toArray());

		// Collect row data sorted by duration descending
		List<SubjectRow> rows = new ArrayList<>();
		for (int r = 0; r < page.getRowCount(); r++)
		{
			Object subRaw = page.getValueAbs(r, colSubject.getIndex());
			Double dur = toDouble(page.getValueAbs(r, colDuration.getIndex()));
			// Rows sharing a subject ID are not merged; each kept row becomes its own SubjectRow
			// holding its page row index for the group lookup later.
			if (subRaw != null && dur != null)
			{
				rows.add(new SubjectRow(subRaw.toString(), dur, r));
			}
		}
		// List.sort is stable, so rows with equal durations keep their page order.
		rows.sort(Comparator.comparingDouble(SubjectRow::duration).reversed());

		List<String> subjects = rows.stream().map(SubjectRow::subject).toList();

		// Height grows 25 pixels per bar plus 100, but never below 400: 10 rows give 350, raised
		// to 400; 40 rows give 1100.
		CategoryChart chart = new CategoryChartBuilder().width(800).height(Math.max(400, rows.size() * 25 + 100))
				.title("Swimmer Plot").xAxisTitle(colSubject.getName()).yAxisTitle(colDuration.getName())
				.theme(aTheme.getBuilderTheme()).build();
		if (aTheme.isCustomTheme())
		{
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		chart.getStyler().setDefaultSeriesRenderStyle(CategorySeries.CategorySeriesRenderStyle.Bar);
		chart.getStyler().setPlotGridLinesVisible(true);
		chart.getStyler().setAvailableSpaceFill(0.7);

		List<ByGroupSplitter.Group> groups = ByGroupSplitter.split(page, aByGroupColumns);
		// With zero or one group there is nothing to tell apart, so the legend is hidden.
		chart.getStyler().setLegendVisible(groups.size() > 1);

		// This branch also covers an empty group list, in which case every kept row is plotted
		// without regard to grouping.
		if (groups.size() <= 1)
		{
			// Single series - all durations in order
			List<Number> durations = rows.stream().<Number>map(r -> r.duration()).toList();
			chart.addSeries("Duration", subjects, durations);
		}
		else
		{
			// Stacked-by-group: each group gets a series with zero-filled non-group subjects
			for (ByGroupSplitter.Group group : groups)
			{
				List<String> groupSubjects = new ArrayList<>();
				List<Number> groupDurations = new ArrayList<>();

				// Build set of row indices in this group for quick lookup
				Set<Integer> groupRowSet = new HashSet<>(group.rowIndices());

				for (SubjectRow sr : rows)
				{
					if (groupRowSet.contains(sr.row()))
					{
						groupSubjects.add(sr.subject());
						groupDurations.add(sr.duration());
					}
					else
					{
						// Non-group subjects get zero width for this series
						groupSubjects.add(sr.subject());
						// Every group series lists all subjects in the same sorted order, which
						// stacking needs; rows A(10, group X) and B(5, group Y) give X = [10, 0]
						// and Y = [0, 5].
						groupDurations.add(0);
					}
				}

				// The group name becomes the series and legend name.
				chart.addSeries(group.name(), groupSubjects, groupDurations);
			}

			// Stacking places the one non-zero piece of each subject's column at the bottom, so
			// each bar shows in its group's colour.
			chart.getStyler().setStacked(true);
		}

		return chart;
	}

	/**
	 * Numbers become doubles and Strings are parsed; anything else, or an unparseable String,
	 * gives null and the row is skipped.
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
