/*
 * Builds frequency and descriptive statistic tables from a source table, optionally split by
 * by-columns. Both group rows in TreeMaps keyed by value arrays ordered with ToolTable.ROW_ORDER,
 * so output comes sorted by group. Each returns a new in-memory table whose leading columns copy
 * the metadata of the by-columns. quantile, indexes, values and sourceColumns are shared helpers.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Frequency and descriptive statistic tables, optionally per by-group.
 */
final class StatisticTools {

    private StatisticTools() {
    }

    /**
     * Counts each distinct combination of the columns' values (missing values included) with its
     * percentage of the rows of its by-group. Sorted by the by-groups, then the values.
     */
    static LocalTable frequency(IDataTable aSource, String @Nullable [] aByColumns, String[] aColumns)
            throws IOException {
        int[] by = indexes(aSource, aByColumns);
        int[] cols = indexes(aSource, aColumns);
        // The by-columns come first in each key, so sorting by key orders rows by group, then by
        // value, and a key's group is its prefix.
        int[] all = concat(by, cols);
        TreeMap<IDataValue[], long[]> counts = new TreeMap<>(ToolTable.ROW_ORDER);
        TreeMap<IDataValue[], long[]> groupTotals = new TreeMap<>(ToolTable.ROW_ORDER);
        for (long r = 0; r < aSource.getRowCount(); r++) {
            IDataValue[] key = values(aSource, r, all);
            counts.computeIfAbsent(key, k -> new long[1])[0]++;
            // The group key is the first by.length values. With no by-columns it is the empty
            // array, which equals every other empty key, so there is one total equal to the row
            // count.
            groupTotals.computeIfAbsent(Arrays.copyOf(key, by.length), k -> new long[1])[0]++;
        }
        List<IDataValue[]> rows = new ArrayList<>();
        for (Map.Entry<IDataValue[], long[]> e : counts.entrySet()) {
            long n = e.getValue()[0];
            long total = groupTotals.get(Arrays.copyOf(e.getKey(), by.length))[0];
            // Each output row is the key values followed by COUNT and PERCENT.
            IDataValue[] row = Arrays.copyOf(e.getKey(), all.length + 2);
            row[all.length] = ToolTable.num(n);
            // For example, a combination seen 3 times in a group of 12 rows gives 25.0.
            row[all.length + 1] = ToolTable.num(100.0 * n / total);
            rows.add(row);
        }
        List<DataTableColumnMeta> columns = sourceColumns(aSource, all);
        columns.add(ToolTable.column("COUNT", "Count", DataValueType.LONG, 8));
        columns.add(ToolTable.column("PERCENT", "Percent", DataValueType.DOUBLE, 8));
        return ToolTable.of("FREQ_" + aSource.getMetaData().getName(),
                "Frequency of " + String.join(", ", aColumns), columns, rows, Map.of());
    }

    /**
     * Statistics of numeric columns: one row per by-group and column with N, MEAN, STD, MIN, Q1,
     * MEDIAN, Q3, MAX and the count of MISSING values. Quartiles average the two middle values
     * where the rank falls between them.
     */
    static LocalTable descriptive(IDataTable aSource, String @Nullable [] aByColumns,
            @Nullable ILoadingProgressListener aListener, String[] aColumns) throws IOException {
        int[] by = indexes(aSource, aByColumns);
        int[] cols = indexes(aSource, aColumns);
        TreeMap<IDataValue[], List<Long>> groups = new TreeMap<>(ToolTable.ROW_ORDER);
        for (long r = 0; r < aSource.getRowCount(); r++) {
            // Row numbers are collected per by-group once, then reused for every analysis column.
            groups.computeIfAbsent(values(aSource, r, by), k -> new ArrayList<>()).add(r);
        }
        DataTableMeta meta = aSource.getMetaData();
        List<IDataValue[]> rows = new ArrayList<>();
        for (int i = 0; i < cols.length; i++) {
            DataTableColumnMeta cm = meta.getColumn(cols[i]);
            for (Map.Entry<IDataValue[], List<Long>> g : groups.entrySet()) {
                // The array is sized for the whole group; only the first n slots are filled.
                double[] x = new double[g.getValue().size()];
                int n = 0;
                for (long r : g.getValue()) {
                    Number v = aSource.getDataValue(r, cols[i]).getValueAsNumber();
                    // Values with no numeric form, or NaN, are left out of the statistics and
                    // later counted as MISSING.
                    if (v != null && !Double.isNaN(v.doubleValue())) {
                        x[n++] = v.doubleValue();
                    }
                }
                // The row layout is the by-values, VARIABLE, LABEL, the eight stats values and
                // MISSING, which is by.length + 11 slots.
                IDataValue[] row = Arrays.copyOf(g.getKey(), by.length + 11);
                int k = by.length;
                row[k++] = ToolTable.str(cm.getName());
                row[k++] = ToolTable.str(cm.getLabel());
                // A copy trimmed to n is passed in, because stats sorts its argument in place.
                for (IDataValue v : stats(Arrays.copyOf(x, n))) {
                    row[k++] = v;
                }
                // MISSING counts the group's rows that were skipped above.
                row[k] = ToolTable.num((long) (g.getValue().size() - n));
                rows.add(row);
            }
            // Progress is reported after each analysis column, as i+1 of cols.length.
            ILoadingProgressListener.fireOrAbort(aListener, new LoadingProgressEvent(null,
                    LoadingProgressEvent.EventType.COLUMN_LOADED, 0, aSource.getRowCount(), i + 1, cols.length));
        }
        List<DataTableColumnMeta> columns = sourceColumns(aSource, by);
        columns.add(ToolTable.column("VARIABLE", "Variable", DataValueType.STRING, 32));
        columns.add(ToolTable.column("LABEL", "Label", DataValueType.STRING, 200));
        columns.add(ToolTable.column("N", "N", DataValueType.LONG, 8));
        for (String s : List.of("MEAN", "STD", "MIN", "Q1", "MEDIAN", "Q3", "MAX")) {
            columns.add(ToolTable.column(s, s.charAt(0) + s.substring(1).toLowerCase(), DataValueType.DOUBLE, 8));
        }
        columns.add(ToolTable.column("MISSING", "Missing", DataValueType.LONG, 8));
        return ToolTable.of("DESC_" + meta.getName(), "Descriptive statistics of " + String.join(", ", aColumns),
                columns, rows, Map.of());
    }

    /** N, mean, standard deviation, min, Q1, median, Q3 and max of the values. */
    private static IDataValue[] stats(double[] aValues) {
        // Sorting is needed for MIN, MAX and the quantiles.
        int n = aValues.length;
        Arrays.sort(aValues);
        double sum = 0;
        for (double v : aValues) {
            sum += v;
        }
        // With no values the mean is 0/0, which is NaN; ToolTable.num turns NaN into a missing
        // value.
        double mean = sum / n;
        double ss = 0;
        for (double v : aValues) {
            ss += (v - mean) * (v - mean);
        }
        // This is the sample standard deviation (divisor n-1). For 1, 2, 3 the mean is 2, ss is 2
        // and std is 1. A single value gives NaN, which is stored as missing.
        double std = n > 1 ? Math.sqrt(ss / (n - 1)) : Double.NaN;
        return new IDataValue[] { ToolTable.num((long) n), ToolTable.num(mean), ToolTable.num(std),
            ToolTable.num(n > 0 ? aValues[0] : Double.NaN), ToolTable.num(quantile(aValues, 0.25)),
            ToolTable.num(quantile(aValues, 0.5)), ToolTable.num(quantile(aValues, 0.75)),
            ToolTable.num(n > 0 ? aValues[n - 1] : Double.NaN) };
    }

    /** The p-quantile of sorted values: x[np] where np is not whole, else the mean of x[np] and x[np+1] (1-based). */
    static double quantile(double[] aSorted, double aP) {
        int n = aSorted.length;
        if (n == 0) {
            return Double.NaN;
        }
        // For example, with n=5 and p=0.25, np is 1.25 and the result is aSorted[1]. With n=4 and
        // p=0.5, np is 2 and the result averages aSorted[1] and aSorted[2].
        double np = n * aP;
        int j = (int) Math.floor(np);
        if (np == j) {
            // When np is 0 the first value is used alone. When np equals n (p=1), Math.min keeps
            // the index inside the array.
            return j == 0 ? aSorted[0] : (aSorted[j - 1] + aSorted[Math.min(j, n - 1)]) / 2;
        }
        return aSorted[j];
    }

    static int[] indexes(IDataTable aTable, String @Nullable [] aColumns) throws IOException {
        // A null column list means no by-groups. It gives an empty index array and so one group
        // covering all rows.
        if (aColumns == null) {
            return new int[0];
        }
        int[] idx = new int[aColumns.length];
        for (int i = 0; i < idx.length; i++) {
            // The first unknown name stops the call with an IOException.
            idx[i] = ToolTable.requireColumn(aTable, aColumns[i]);
        }
        return idx;
    }

    /**
     * Copies the chosen columns of one row in the order given; this array is used as a map key.
     */
    static IDataValue[] values(IDataTable aTable, long aRow, int[] aColumns) {
        IDataValue[] v = new IDataValue[aColumns.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = aTable.getDataValue(aRow, aColumns[i]);
        }
        return v;
    }

    /**
     * The source column metadata is reused as it is; ToolTable.of later replaces each column's
     * index.
     */
    static List<DataTableColumnMeta> sourceColumns(IDataTable aTable, int[] aColumns) {
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (int c : aColumns) {
            cols.add(aTable.getMetaData().getColumn(c));
        }
        return cols;
    }

    private static int[] concat(int[] aA, int[] aB) {
        int[] r = Arrays.copyOf(aA, aA.length + aB.length);
        System.arraycopy(aB, 0, r, aA.length, aB.length);
        return r;
    }
}
