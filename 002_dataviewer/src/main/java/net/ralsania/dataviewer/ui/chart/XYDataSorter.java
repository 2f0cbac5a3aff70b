package net.ralsania.dataviewer.ui.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * Utility for sorting XY data lists by their X-axis values.
 */
final class XYDataSorter
{

	private XYDataSorter()
	{
		throw new UnsupportedOperationException("utility class");
	}

	/**
	 * Sorts the given X and Y data lists in-place by X-axis values.
	 *
	 * @param aXData
	 *            the X-axis data values (sorted in-place)
	 * @param aYData
	 *            the Y-axis data values (sorted in-place)
	 */
	static void sortByX(List<Number> aXData, List<Number> aYData)
	{
		sortByX(aXData, aYData, null);
	}

	/**
	 * Sorts the given X, Y and optional error data lists in-place by X-axis values.
	 *
	 * @param aXData
	 *            the X-axis data values (sorted in-place)
	 * @param aYData
	 *            the Y-axis data values (sorted in-place)
	 * @param aErrorData
	 *            optional error data values (sorted in-place), or {@code null}
	 */
	static void sortByX(List<Number> aXData, List<Number> aYData, @Nullable List<Number> aErrorData)
	{
		// With zero or one point there is nothing to reorder, so the lists are left as they are.
		if (aXData.size() <= 1)
		{
			return;
		}

		Integer[] indices = IntStream.range(0, aXData.size())
				.boxed()
				.toArray(Integer[]::new);

		// Sorting an index permutation lets Y and error values follow their X partner. The sort is
		// stable, so equal X values keep their input order.
		Arrays.sort(indices, Comparator.comparingDouble(i -> aXData.get(i).doubleValue()));

		// The results are built into copies first, because the source lists are still being read
		// by index while the loop runs.
		List<Number> sortedX = new ArrayList<>(aXData.size());
		List<Number> sortedY = new ArrayList<>(aYData.size());
		List<Number> sortedE = aErrorData != null ? new ArrayList<>(aErrorData.size()) : null;

		for (int idx : indices)
		{
			sortedX.add(aXData.get(idx));
			sortedY.add(aYData.get(idx));
			if (sortedE != null && aErrorData != null)
			{
				sortedE.add(aErrorData.get(idx));
			}
		}

		// The caller's lists are cleared and refilled so they are changed in place rather than
		// replaced.
		aXData.clear();
		aXData.addAll(sortedX);
		aYData.clear();
		aYData.addAll(sortedY);
		if (sortedE != null && aErrorData != null)
		{
			aErrorData.clear();
			aErrorData.addAll(sortedE);
		}
	}

}
