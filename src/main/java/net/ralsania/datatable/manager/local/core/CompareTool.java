/*
 * Builds an in-memory comparison table in three passes inside compare. It lays out the output
 * columns with per-column metadata, pairs row indexes of A and B, and turns each pair into a row
 * whose status CellEquality decides with the given numeric tolerance. Only B columns that have a
 * same-named A column take part in that decision. key turns a row's key cells into a list of texts
 * used as a map key, and withMeta copies a column's metadata under a new name.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.compare.CellEquality;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

/**
 * Compares table A with table B. Rows match by the key columns (the n-th row of a key in A with
 * the n-th of that key in B), or by position without keys. The result has a {@code _STATUS}
 * column ({@link RowStatus}), the columns of A ({@code COMPARE_SOURCE = A}), then the columns of B
 * ({@code COMPARE_SOURCE = B}); a B column that A also has is named {@code B.name} and names its
 * A peer in {@code COMPARE_PEER}. Unmatched B rows come last.
 */
final class CompareTool {

    static final String STATUS = "_STATUS";

    private CompareTool() {
    }

    static LocalTable compare(IDataTable aA, IDataTable aB, String[] aKeyColumns, double aTolerance)
            throws IOException {
        // A null key array behaves like an empty one and selects positional pairing.
        String[] keys = aKeyColumns == null ? new String[0] : aKeyColumns;
        CellEquality equality = new CellEquality(CompareConfig.builder().numericTolerance(aTolerance).build());
        DataTableMeta ma = aA.getMetaData();
        DataTableMeta mb = aB.getMetaData();
        int na = ma.getColumnCount();
        int nb = mb.getColumnCount();

        List<DataTableColumnMeta> columns = new ArrayList<>();
        columns.add(ToolTable.column(STATUS, "Compare status", DataValueType.STRING, 9));
        for (int c = 0; c < na; c++) {
            columns.add(withMeta(ma.getColumn(c), ma.getColumn(c).getName(), Map.of("COMPARE_SOURCE", "A")));
        }
        // Holds, for each B column, the index of the same-named A column, or a negative value when
        // A has none; it decides both the B. prefix and which cells are compared.
        int[] peerInA = new int[nb];
        for (int c = 0; c < nb; c++) {
            DataTableColumnMeta cm = mb.getColumn(c);
            peerInA[c] = ma.getColumnIndex(cm.getName());
            columns.add(peerInA[c] < 0 ? withMeta(cm, cm.getName(), Map.of("COMPARE_SOURCE", "B"))
                    : withMeta(cm, "B." + cm.getName(), Map.of("COMPARE_SOURCE", "B",
                            "COMPARE_PEER", ma.getColumn(peerInA[c]).getName())));
        }

        // Pair rows: index in A (or -1), index in B (or -1).
        List<long[]> pairs = new ArrayList<>();
        // Positional pairing pads the shorter table with -1: with 3 rows in A and 5 in B the pairs
        // are (0,0), (1,1), (2,2), (-1,3), (-1,4).
        if (keys.length == 0) {
            for (long r = 0; r < Math.max(aA.getRowCount(), aB.getRowCount()); r++) {
                pairs.add(new long[] { r < aA.getRowCount() ? r : -1, r < aB.getRowCount() ? r : -1 });
            }
        } else {
            int[] ka = StatisticTools.indexes(aA, keys);
            int[] kb = StatisticTools.indexes(aB, keys);
            // Each key maps to a queue of its B rows in ascending order, so polling hands the n-th
            // B row to the n-th A row of that key; if key K is in A rows 0 and 4 but only in B row
            // 2, A0 pairs with B2 and A4 gets -1.
            Map<List<String>, Deque<Long>> bRows = new LinkedHashMap<>();
            for (long r = 0; r < aB.getRowCount(); r++) {
                bRows.computeIfAbsent(key(aB, r, kb), k -> new ArrayDeque<>()).add(r);
            }
            Map<Long, Boolean> matchedB = new HashMap<>();
            for (long r = 0; r < aA.getRowCount(); r++) {
                Deque<Long> q = bRows.get(key(aA, r, ka));
                Long b = q == null ? null : q.poll();
                pairs.add(new long[] { r, b == null ? -1 : b });
                if (b != null) {
                    matchedB.put(b, true);
                }
            }
            // B rows that no A row polled are appended in B order, which puts them after all A
            // rows.
            for (long r = 0; r < aB.getRowCount(); r++) {
                if (!matchedB.containsKey(r)) {
                    pairs.add(new long[] { -1, r });
                }
            }
        }

        List<IDataValue[]> rows = new ArrayList<>();
        for (long[] p : pairs) {
            IDataValue[] row = new IDataValue[1 + na + nb];
            // Prefilling with missing values leaves the absent side of an unmatched pair missing.
            Arrays.fill(row, ToolTable.MISSING);
            for (int c = 0; c < na && p[0] >= 0; c++) {
                row[1 + c] = aA.getDataValue(p[0], c);
            }
            for (int c = 0; c < nb && p[1] >= 0; c++) {
                row[1 + na + c] = aB.getDataValue(p[1], c);
            }
            RowStatus status;
            if (p[1] < 0) {
                status = RowStatus.ONLY_IN_A;
            } else if (p[0] < 0) {
                status = RowStatus.ONLY_IN_B;
            } else {
                status = RowStatus.EQUAL;
                // The loop stops at the first differing peer pair; columns only in A or only in B
                // never make a row MODIFIED.
                for (int c = 0; c < nb && status == RowStatus.EQUAL; c++) {
                    if (peerInA[c] >= 0 && !equality.equal(row[1 + peerInA[c]], row[1 + na + c])) {
                        status = RowStatus.MODIFIED;
                    }
                }
            }
            row[0] = ToolTable.str(status.name());
            rows.add(row);
        }
        return ToolTable.of("COMPARE_" + ma.getName(), ma.getName() + " compared with " + mb.getName(), columns,
                rows, Map.of());
    }

    private static DataTableColumnMeta withMeta(DataTableColumnMeta aColumn, String aName, Map<String, Object> aMeta) {
        return DataTableColumnMeta.builderFrom(aColumn).name(aName).metaData(aMeta).build();
    }

    private static List<String> key(IDataTable aTable, long aRow, int[] aColumns) {
        List<String> k = new ArrayList<>();
        for (int c : aColumns) {
            // A null text becomes an empty string, so such cells group with empty text under the
            // same key.
            String t = ToolTable.text(aTable.getDataValue(aRow, c));
            k.add(t == null ? "" : t);
        }
        return k;
    }
}
