package net.ralsania.dataviewer.ui.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTablePage;

import org.jspecify.annotations.Nullable;

/**
 * Shared helper for splitting table data by group columns.
 * <p>
 * Each chart type that supports grouping calls {@link #split} to partition
 * the table rows into groups. When no group columns are specified, all rows
 * are treated as a single unnamed group.
 * <p>
 * Group keys are built from the {@code toString()} of each group column value.
 */
public class ByGroupSplitter {

	/**
	 * A named group of row indices. The name is built from group column values joined by " / ".
	 */
	public record Group(String name, List<Integer> rowIndices) {}

	/**
	 * Splits the rows of the given data table page by the specified group columns.
	 * <p>
	 * When {@code aByColumns} is null or empty, returns a single group with all rows and an empty name.
	 * When one group column is specified, the group name is the column value (toString).
	 * When multiple group columns are specified, the group name joins values with " / ".
	 *
	 * @param aPage the data table page to split. Is not modified.
	 * @param aByColumns the group columns to split by. May be null or empty.
	 * @return a list of groups, one per distinct combination of group column values.
	 * Never null.
	 */
	public static List<Group> split(IDataTablePage aPage, @Nullable List<DataTableColumnMeta> aByColumns) {
		// Row indices are 0-based and span the whole page, matching how callers read them back
		// through getValueAbs.
		if (aByColumns == null || aByColumns.isEmpty()) {
			var allRows = new ArrayList<Integer>(aPage.getRowCount());
			for (int i = 0; i < aPage.getRowCount(); i++) {
				allRows.add(i);
			}
			return List.of(new Group("", allRows));
		}

		// Column indices are resolved once here rather than for every row.
		int[] byColIndices = aByColumns.stream().mapToInt(DataTableColumnMeta::getIndex).toArray();

		// Use LinkedHashMap to preserve first-seen order
		var groups = new LinkedHashMap<String, List<Integer>>();
		for (int row = 0; row < aPage.getRowCount(); row++) {
			String key = buildGroupKey(aPage, row, byColIndices);
			// Rows keep their table order inside each group, and groups appear in the order their
			// first row was seen.
			groups.computeIfAbsent(key, _ -> new ArrayList<>()).add(row);
		}

		var result = new ArrayList<Group>(groups.size());
		for (var entry : groups.entrySet()) {
			result.add(new Group(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	private static String buildGroupKey(IDataTablePage aPage, int aRow, int[] aByColIndices) {
		if (aByColIndices.length == 1) {
			Object val = aPage.getValueAbs(aRow, aByColIndices[0]);
			// A null value gives an empty key, so null rows form a group whose name is empty;
			// chart types then treat it like the ungrouped case when naming series.
			return val != null ? val.toString() : "";
		}

		var sb = new StringBuilder();
		for (int i = 0; i < aByColIndices.length; i++) {
			if (i > 0) {
				sb.append(" / ");
			}
			Object val = aPage.getValueAbs(aRow, aByColIndices[i]);
			// Values are joined as text, so distinct combinations can collide, e.g. ("a / b", "c")
			// and ("a", "b / c") both give "a / b / c" and share one group.
			sb.append(val != null ? val.toString() : "");
		}
		return sb.toString();
	}

}
