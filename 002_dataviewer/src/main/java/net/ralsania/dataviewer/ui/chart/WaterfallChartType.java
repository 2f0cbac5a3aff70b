/*
 * Builds a waterfall chart from one label column and one numeric column. Rows are read into
 * parallel label and value lists, skipping rows whose value is not numeric. Each value becomes a
 * span from the running total before it to the total after it. The spans are drawn as stacked bar
 * series: an invisible base series lifts each coloured segment to its height, and addSpan splits
 * spans into parts above and below the axis. A closing "Total" bar runs from zero to the final
 * sum.
 */
package net.ralsania.dataviewer.ui.chart;

import java.awt.Color;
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
import org.knowm.xchart.style.CategoryStyler;

/**
 * Waterfall Chart implementation. Shows cumulative effect of sequential
 * positive and negative values. Uses a stacked bar chart: a transparent base
 * series plus separate green (increase) and red (decrease) series.
 */
public class WaterfallChartType implements ChartTypeDefinition
{

	@Override
	public String getName()
	{
		return "Waterfall Chart";
	}

	@Override
	public String getDescription()
	{
		return "Shows cumulative effect of sequential positive and negative values."
				+ " Select one column for step labels and one numeric column for the change values.";
	}

	@Override
	public String getIconName()
	{
		return "chart-waterfall-plot";
	}

	@Override
	public boolean supportsByGroup()
	{
		return false;
	}

	@Override
	public List<ChartColumnRequirement> getRequirements()
	{
		return List.of(
				ChartColumnRequirement.one("Step Labels"),
				ChartColumnRequirement.oneNumeric("Values"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns,
			List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException
	{
		DataTableColumnMeta labelCol = aSelectedColumns.get(0).get(0);
		DataTableColumnMeta valueCol = aSelectedColumns.get(1).get(0);

		IDataTableManager dtm = aDataTable.getManager();
		IDataTablePage page = dtm.getRecords(aDataTable, 0L, -1,
				new int[]
				{ labelCol.getIndex(), valueCol.getIndex() });

		List<String> labels = new ArrayList<>();
		List<Double> values = new ArrayList<>();

		for (int r = 0; r < page.getRowCount(); r++)
		{
			Object labelRaw = page.getValueAbs(r, labelCol.getIndex());
			Object valueRaw = page.getValueAbs(r, valueCol.getIndex());

			// A missing label becomes an empty string, but the whole row is dropped when its value
			// does not convert, so labels and values stay index-aligned.
			String label = labelRaw != null ? labelRaw.toString() : "";
			Double val = toDouble(valueRaw);
			if (val != null)
			{
				labels.add(label);
				values.add(val);
			}
		}

		if (labels.isEmpty())
		{
			// Reached for an empty table as well as when no row yields a number.
			throw new IllegalArgumentException("No valid data rows for waterfall chart.");
		}

		// Compute base, increase, and decrease for each step
		List<Number> baseData = new ArrayList<>();
		List<Number> increaseData = new ArrayList<>();
		List<Number> decreaseData = new ArrayList<>();
		List<Number> increaseBelowData = new ArrayList<>();
		List<Number> decreaseBelowData = new ArrayList<>();

		double runningTotal = 0;

		for (double val : values)
		{
			// Zero counts as an increase and adds a zero-height green segment.
			if (val >= 0)
			{
				addSpan(runningTotal, runningTotal + val, baseData, increaseData, increaseBelowData);
				// Every step adds exactly one entry to each of the five lists, so each series
				// matches the label count.
				decreaseData.add(0);
				decreaseBelowData.add(0);
			}
			else
			{
				// Example: with a running total of 10 and a value of -15, the span is -5 to 10 and
				// crosses zero, so addSpan records base 0, 10 as decrease above the axis and -5 as
				// decrease below it.
				addSpan(runningTotal + val, runningTotal, baseData, decreaseData, decreaseBelowData);
				increaseData.add(0);
				increaseBelowData.add(0);
			}
			runningTotal += val;
		}

		// Total bar at the end
		labels.add("Total");
		if (runningTotal >= 0)
		{
			// The total bar starts at zero, so it needs no base offset.
			baseData.add(0);
			increaseData.add(runningTotal);
			decreaseData.add(0);
		}
		else
		{
			baseData.add(0);
			increaseData.add(0);
			decreaseData.add(runningTotal);
		}
		// The below-axis series also need an entry for the Total label to keep their length equal
		// to the labels.
		increaseBelowData.add(0);
		decreaseBelowData.add(0);

		CategoryChart chart = new CategoryChartBuilder()
				.width(800).height(600)
				.title("Waterfall Chart")
				.xAxisTitle(labelCol.getName())
				.yAxisTitle(valueCol.getName())
				.theme(aTheme.getBuilderTheme()).build();

		if (aTheme.isCustomTheme())
		{
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		chart.getStyler().setDefaultSeriesRenderStyle(CategorySeries.CategorySeriesRenderStyle.Bar);
		chart.getStyler().setStacked(true);
		chart.getStyler().setPlotGridLinesVisible(false);
		chart.getStyler().setAvailableSpaceFill(0.85);

		// Transparent base series
		CategorySeries baseSeries = chart.addSeries("_base", labels, baseData);
		// A fully transparent base keeps its height as an offset for the coloured segments while
		// drawing nothing.
		baseSeries.setFillColor(new Color(0, 0, 0, 0));
		baseSeries.setLineColor(new Color(0, 0, 0, 0));
		baseSeries.setShowInLegend(false);

		// Increase (green)
		CategorySeries incSeries = chart.addSeries("Increase", labels, increaseData);
		incSeries.setFillColor(new Color(0x4C, 0xAF, 0x50));

		// Decrease (red)
		CategorySeries decSeries = chart.addSeries("Decrease", labels, decreaseData);
		decSeries.setFillColor(new Color(0xF4, 0x43, 0x36));

		// Parts of steps below the axis, in the same colours
		CategorySeries incBelowSeries = chart.addSeries("_increaseBelow", labels, increaseBelowData);
		incBelowSeries.setFillColor(new Color(0x4C, 0xAF, 0x50));
		incBelowSeries.setShowInLegend(false);
		CategorySeries decBelowSeries = chart.addSeries("_decreaseBelow", labels, decreaseBelowData);
		decBelowSeries.setFillColor(new Color(0xF4, 0x43, 0x36));
		decBelowSeries.setShowInLegend(false);

		return chart;
	}

	/**
	 * Adds one entry each to the base, above-axis and below-axis lists for the span from aLow to
	 * aHigh. Wholly non-negative spans sit on a base of aLow. Wholly non-positive spans hang from
	 * a base of aHigh with a negative height: aLow -8 and aHigh -3 give base -3 and below -5.
	 * Spans crossing zero get base 0, with aHigh above the axis and aLow below it.
	 */
	private static void addSpan(double aLow, double aHigh, List<Number> aBase, List<Number> aAbove,
			List<Number> aBelow)
	{
		// Stacked bars grow away from zero on each side, so a span is split at the axis.
		if (aLow >= 0)
		{
			aBase.add(aLow);
			aAbove.add(aHigh - aLow);
			aBelow.add(0);
		}
		else if (aHigh <= 0)
		{
			aBase.add(aHigh);
			aAbove.add(0);
			aBelow.add(aLow - aHigh);
		}
		else
		{
			aBase.add(0);
			aAbove.add(aHigh);
			aBelow.add(aLow);
		}
	}

	private static @Nullable Double toDouble(@Nullable Object aValue)
	{
		// Numbers and parseable strings convert; null, unparseable text and any other type give
		// null, so the caller drops the row.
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
