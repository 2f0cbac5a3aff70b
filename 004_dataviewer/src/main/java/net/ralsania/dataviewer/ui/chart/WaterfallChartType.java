/*
 * Builds a waterfall as an XChart stacked category bar chart: each numeric row is a step that
 * moves a running total up or down, and a final "Total" bar shows where it ends. createChart
 * collects label/value pairs, walks them while keeping the running total, and uses addSpan to
 * split each step's interval into a transparent base plus pieces above and below the axis. Five
 * parallel lists, each with exactly one entry per category, become five series. By-group columns
 * are not used.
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

/**
 * Waterfall Chart type - shows cumulative effect of sequential positive/negative values.
 * Input: 1 column for step labels + 1 numeric column for values.
 * Uses stacked CategoryChart with invisible base bars and colored increase/decrease bars.
 *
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
		return "Shows cumulative effect of sequential positive and negative values. "
			+ "Select one column for step labels and one numeric column for the change values.";
	}

	@Override
	public String getIconName()
	{
		return "chart-waterfall-plot";
	}

	@Override
	public boolean supportsByGroup()
	{
		// createChart never reads aByGroupColumns, so grouping is switched off for this type.
		return false;
	}

	@Override
	public List<ChartColumnRequirement> getRequirements()
	{
		return List.of(ChartColumnRequirement.one("Step Labels"), ChartColumnRequirement.oneNumeric("Values"));
	}

	@Override
	public Chart<?, ?> createChart(IDataTableRef aDataTable, List<List<DataTableColumnMeta>> aSelectedColumns,
			List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException
	{
		DataTableColumnMeta labelCol = aSelectedColumns.get(0).get(0);
		DataTableColumnMeta valueCol = aSelectedColumns.get(1).get(0);

		IDataTableManager dtm = aDataTable.getManager();
		// Only the label and value columns are requested, read back by their own indices.
		IDataTablePage page = dtm.getRecords(aDataTable, 0, -1, new int[]{labelCol.getIndex(), valueCol.getIndex()});

		// Build ordered list of (label, value) pairs
		List<String> labels = new ArrayList<>();
		List<Double> values = new ArrayList<>();

		for (int r = 0; r < page.getRowCount(); r++)
		{
			Object labelRaw = page.getValueAbs(r, labelCol.getIndex());
			Object valueRaw = page.getValueAbs(r, valueCol.getIndex());

			String label = labelRaw != null ? labelRaw.toString() : "";
			Double val = toDouble(valueRaw);

			// Rows whose value does not convert are dropped with their label; a null label becomes
			// an empty string.
			if (val != null)
			{
				labels.add(label);
				values.add(val);
			}
		}

		// With no usable rows there is nothing to stack, so the caller gets an
		// IllegalArgumentException instead of an empty chart.
		if (labels.isEmpty())
		{
			throw new IllegalArgumentException("No valid data rows for waterfall chart.");
		}

		// Compute waterfall layout
		List<Number> baseData = new ArrayList<>();
		List<Number> increaseData = new ArrayList<>();
		List<Number> decreaseData = new ArrayList<>();
		List<Number> increaseBelowData = new ArrayList<>();
		List<Number> decreaseBelowData = new ArrayList<>();

		double runningTotal = 0;
		for (int i = 0; i < values.size(); i++)
		{
			double val = values.get(i);

			// A zero step counts as an increase and adds a zero-height span.
			if (val >= 0)
			{
				// Positive: base at running total, bar extends upward
				addSpan(runningTotal, runningTotal + val, baseData, increaseData, increaseBelowData);
				// The opposite-direction lists get 0 so all five lists stay aligned with labels.
				decreaseData.add(0);
				decreaseBelowData.add(0);
			}
			else
			{
				// Negative: base at running total + val, bar extends downward
				addSpan(runningTotal + val, runningTotal, baseData, decreaseData, decreaseBelowData);
				increaseData.add(0);
				increaseBelowData.add(0);
			}

			runningTotal += val;
		}

		// Append "Total" bar
		labels.add("Total");
		if (runningTotal >= 0)
		{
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
		// Both below-axis lists also get an entry for "Total" so their length matches labels.
		increaseBelowData.add(0);
		decreaseBelowData.add(0);

		CategoryChart chart = new CategoryChartBuilder().width(800).height(600).title("Waterfall Chart").xAxisTitle(labelCol.getName())
				.yAxisTitle(valueCol.getName()).theme(aTheme.getBuilderTheme()).build();
		if (aTheme.isCustomTheme())
		{
			chart.getStyler().setTheme(aTheme.createTheme());
		}

		chart.getStyler().setDefaultSeriesRenderStyle(CategorySeries.CategorySeriesRenderStyle.Bar);
		// Stacking sums the series per category, which is what lets the base offset the visible
		// pieces.
		chart.getStyler().setStacked(true);
		chart.getStyler().setPlotGridLinesVisible(false);
		chart.getStyler().setAvailableSpaceFill(0.85);

		// Add series in order: base, increase, decrease
		CategorySeries baseSeries = chart.addSeries("_base", labels, baseData);
		baseSeries.setFillColor(new Color(0, 0, 0, 0));
		baseSeries.setLineColor(new Color(0, 0, 0, 0));
		baseSeries.setShowInLegend(false);

		// The legend shows only "Increase" and "Decrease"; the below-axis series reuse the same
		// colours and are hidden from it.
		CategorySeries incSeries = chart.addSeries("Increase", labels, increaseData);
		incSeries.setFillColor(new Color(76, 175, 80));

		CategorySeries decSeries = chart.addSeries("Decrease", labels, decreaseData);
		decSeries.setFillColor(new Color(244, 67, 54));

		// Parts of steps below the axis, in the same colours
		CategorySeries incBelowSeries = chart.addSeries("_increaseBelow", labels, increaseBelowData);
		incBelowSeries.setFillColor(new Color(76, 175, 80));
		incBelowSeries.setShowInLegend(false);
		CategorySeries decBelowSeries = chart.addSeries("_decreaseBelow", labels, decreaseBelowData);
		decBelowSeries.setFillColor(new Color(244, 67, 54));
		decBelowSeries.setShowInLegend(false);

		return chart;
	}

	/**
	 * Splits the interval from aLow to aHigh (aLow ≤ aHigh) into one entry each for aBase, aAbove
	 * and aBelow. Fully above zero: base aLow, above the height. Fully below: base aHigh, below
	 * aLow − aHigh, so (-6, -2) gives base -2, below -4. Crossing zero: base 0, above aHigh, below
	 * aLow.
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

	/**
	 * Numbers become doubles and Strings are parsed; any other type, null or an unparseable String
	 * gives null.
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
