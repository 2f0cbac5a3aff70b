/*
 * Pivots a source table so that each distinct combination of by-column values becomes one output
 * row and each key value becomes a column. A first pass records, for each by-group, which source
 * row holds each key value, and collects the key values in first-seen order. The column list is
 * then built in value-then-key order, and a second pass fills each row in that same order, so the
 * two loops must stay in step. A repeated key within one group fails the whole call.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Transposes a long table into a wide one: one row per by-group, one column per value of the key
 * column holding the primary value, and for each secondary value column one trailing column per
 * key value ({@code KEY_SECONDARY}). The by columns and the key must identify each row.
 */
final class TransposeTool {

    private TransposeTool() {
    }

    static LocalTable transpose(IDataTable aSource, String[] aByColumns, String aKey, @Nullable String aLabel,
            String aPrimary, String @Nullable [] aSecondary) throws IOException {
        int[] by = StatisticTools.indexes(aSource, aByColumns);
        int key = ToolTable.requireColumn(aSource, aKey);
        int label = aLabel == null || aLabel.isBlank() ? -1 : ToolTable.requireColumn(aSource, aLabel);
        // Slot 0 is the primary value column and secondary columns follow in the given order; the
        // output columns keep this order.
        String[] valueNames = new String[1 + (aSecondary == null ? 0 : aSecondary.length)];
        valueNames[0] = aPrimary;
        if (aSecondary != null) {
            System.arraycopy(aSecondary, 0, valueNames, 1, aSecondary.length);
        }
        int[] values = StatisticTools.indexes(aSource, valueNames);

        // Key values in order of first appearance, with the first label seen.
        Map<String, @Nullable String> keys = new LinkedHashMap<>();
        // Arrays compare by identity, so the map needs the row comparator to merge equal
        // by-values; it also sorts the output rows by them.
        TreeMap<IDataValue[], Map<String, Long>> groups = new TreeMap<>(ToolTable.ROW_ORDER);
        for (long r = 0; r < aSource.getRowCount(); r++) {
            String k = ToolTable.text(aSource.getDataValue(r, key));
            // A missing key value still gets its own column, named _MISSING.
            k = k == null ? "_MISSING" : k;
            // The label is set again while it is still null, so the first non-null label of a key
            // wins over earlier rows that had none.
            if (!keys.containsKey(k) || keys.get(k) == null) {
                keys.put(k, label < 0 ? null : ToolTable.text(aSource.getDataValue(r, label)));
            }
            IDataValue[] group = StatisticTools.values(aSource, r, by);
            // Remembers the source row of each key in the group; a second row with the same group
            // and key leaves prior non-null.
            Long prior = groups.computeIfAbsent(group, g -> new HashMap<>()).putIfAbsent(k, r);
            if (prior != null) {
                throw new IOException("The by columns and %s do not identify each row: %s = %s occurs twice in group %s."
                        .formatted(aKey, aKey, k, Arrays.toString(group)));
            }
        }

        List<DataTableColumnMeta> columns = StatisticTools.sourceColumns(aSource, by);
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        columns.forEach(c -> names.add(c.getName()));
        for (int v = 0; v < values.length; v++) {
            DataTableColumnMeta vm = aSource.getMetaData().getColumn(values[v]);
            for (Map.Entry<String, @Nullable String> k : keys.entrySet()) {
                // Example: keys A and B, primary VAL and secondary WT give columns A, B, A_WT,
                // B_WT; a key equal to a by-column name, ignoring case, becomes name_2.
                String name = unique(names, v == 0 ? k.getKey() : k.getKey() + "_" + vm.getName());
                String lbl = k.getValue() == null ? k.getKey() : k.getValue();
                columns.add(DataTableColumnMeta.builderFrom(vm).name(name)
                        .label(v == 0 ? lbl : lbl + " (" + vm.getName() + ")").build());
            }
        }

        List<IDataValue[]> rows = new ArrayList<>();
        for (Map.Entry<IDataValue[], Map<String, Long>> g : groups.entrySet()) {
            // The by-values fill the first slots and the rest are filled in column order; a key
            // the group lacks becomes missing.
            IDataValue[] row = Arrays.copyOf(g.getKey(), columns.size());
            int c = by.length;
            for (int v : values) {
                for (String k : keys.keySet()) {
                    Long r = g.getValue().get(k);
                    row[c++] = r == null ? ToolTable.MISSING : aSource.getDataValue(r, v);
                }
            }
            rows.add(row);
        }
        return ToolTable.of(aSource.getMetaData().getName() + "_T", "Transpose of " + aSource.getMetaData().getName()
                + " by " + aKey, columns, rows, Map.of());
    }

    /** A name not yet taken (case ignored), suffixed _2, _3... where needed; the name is taken. */
    static String unique(Set<String> aTaken, String aName) {
        String n = aName;
        // Set.add returns false while the name is taken, so the loop tries _2, _3 and so on, and
        // the name it returns is left registered in aTaken.
        for (int i = 2; !aTaken.add(n); i++) {
            n = aName + "_" + i;
        }
        return n;
    }
}
