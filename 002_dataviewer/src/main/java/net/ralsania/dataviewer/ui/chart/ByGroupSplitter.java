package net.ralsania.dataviewer.ui.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTablePage;

/**
 * Utility for splitting a data page into groups by one or more by-column values.
 *
 * <p><b>Ownership:</b> Not owned. Thread-safe: yes (stateless utility).
 */
public final class ByGroupSplitter {

    private ByGroupSplitter() {}

    /**
     * A group of row indices that share the same combined by-column value.
     *
     * @param name the display name (values joined by " / ")
     * @param rowIndices relative row indices (0-based within the page)
     */
    public record Group(String name, List<Integer> rowIndices) {}

    /**
     * Splits the data page into groups by the given by-columns. When no by-columns are specified,
     * returns a single group with an empty name containing all rows.
     *
     * @param aPage the source data page
     * @param aByColumns the columns to group by, or null/empty for a single group
     * @return an ordered list of groups preserving first-encountered order
     */
    public static List<Group> split(
            IDataTablePage aPage, List<DataTableColumnMeta> aByColumns) {
        if (aByColumns == null || aByColumns.isEmpty()) {
            // An empty page still yields one group, with an empty row list, rather than no groups.
            List<Integer> allRows = new ArrayList<>(aPage.getRowCount());
            for (int i = 0; i < aPage.getRowCount(); i++) {
                allRows.add(i);
            }
            return List.of(new Group("", allRows));
        }

        // Column indices are resolved once up front so the per-row loop reads values by absolute
        // index without re-querying the metadata list.
        int[] byColIndices = aByColumns.stream().mapToInt(DataTableColumnMeta::getIndex).toArray();
        // LinkedHashMap keeps groups in the order their key is first met, so group order follows
        // row order of the page.
        Map<String, List<Integer>> groups = new LinkedHashMap<>();

        for (int row = 0; row < aPage.getRowCount(); row++) {
            // Keys are compared as strings, so distinct values with equal toString text, or a null
            // and an empty value, fall into the same group.
            String key = buildGroupKey(aPage, row, byColIndices);
            groups.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
        }

        List<Group> result = new ArrayList<>(groups.size());
        for (Map.Entry<String, List<Integer>> entry : groups.entrySet()) {
            result.add(new Group(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Builds the display name and grouping key for one row; a null cell contributes an empty
     * string.
     */
    private static String buildGroupKey(IDataTablePage aPage, int aRow, int[] aByColIndices) {
        // Single-column keys skip the StringBuilder; the result equals what the loop below would
        // build for one column.
        if (aByColIndices.length == 1) {
            Object val = aPage.getValueAbs(aRow, aByColIndices[0]);
            return val != null ? val.toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aByColIndices.length; i++) {
            // Separator goes only between values, so columns "A" and "B" give "A / B"; a value
            // that itself contains " / " can make two different rows share a key.
            if (i > 0) {
                sb.append(" / ");
            }
            Object val = aPage.getValueAbs(aRow, aByColIndices[i]);
            sb.append(val != null ? val.toString() : "");
        }
        return sb.toString();
    }
}
