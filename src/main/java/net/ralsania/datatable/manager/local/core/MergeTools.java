/*
 * Builds merged tables from a base read through IDataTable, so the base can be a filtered or
 * sorted view. Each merge builds a column list of the base columns plus the added ones, and fresh
 * row arrays that copy the base values before the added slots are filled. result() then renumbers
 * the columns and carries the base meta data over with condition and order cleared. mergeRelrec
 * chains one join per requested relationship, so each join works on the output of the previous
 * one. indexBy, key and matches provide the shared row lookup and value comparison.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.merge.RelrecLinks;
import net.ralsania.datatable.merge.RelrecLinks.Link;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Merges of tables into a base table. The merged columns follow the base's columns; a merged
 * column with a join problem carries it in its {@code MERGE_ERROR} meta data.
 */
final class MergeTools {

    /**
     * Column meta data key whose text describes a join problem of that column.
     */
    static final String MERGE_ERROR = "MERGE_ERROR";
    /**
     * Table meta data key holding the skipped QNAM names, sorted and comma-separated; result()
     * drops any inherited value so an earlier merge's list is not carried over.
     */
    static final String SUPP_SKIPPED_QNAMS = "SUPP_SKIPPED_QNAMS";

    /** Opens a table of the study by its dataset name. */
    @FunctionalInterface
    interface TableLoader {
        /**
         * mergeRelrec calls this with the upper-cased RDOMAIN of each requested relationship.
         */
        IDataTable load(String aName) throws IOException;
    }

    private MergeTools() {
    }

    /**
     * Adds the key table's other columns to each base row, looked up by the by columns. Where a
     * key occurs more than once in the key table, its first row is used and the columns say so.
     */
    static LocalTable mergeKeyTable(IDataTable aBase, IDataTable aKey, String[] aByColumns) throws IOException {
        int[] kb = StatisticTools.indexes(aBase, aByColumns);
        int[] kk = StatisticTools.indexes(aKey, aByColumns);
        // Maps each key to its first key row: putIfAbsent returns the earlier row for a repeat,
        // which is counted. Keys A, B, A give {A:0, B:1} and one duplicate.
        Map<List<String>, Long> first = new HashMap<>();
        int duplicates = 0;
        for (long r = 0; r < aKey.getRowCount(); r++) {
            if (first.putIfAbsent(key(aKey, r, kk), r) != null) {
                duplicates++;
            }
        }
        DataTableMeta km = aKey.getMetaData();
        List<Integer> add = new ArrayList<>();
        // Only key columns the base lacks are added, so the by columns and any shared column keep
        // the base's values.
        for (int c = 0; c < km.getColumnCount(); c++) {
            if (!aBase.getMetaData().containsColumn(km.getColumn(c).getName())) {
                add.add(c);
            }
        }
        // The same message is attached to every added column once any key repeats.
        String error = duplicates == 0 ? null : "%d rows of %s repeat a key of %s; the first row of a key is merged."
                .formatted(duplicates, km.getName(), String.join(", ", aByColumns));
        List<DataTableColumnMeta> columns = baseColumns(aBase);
        for (int c : add) {
            columns.add(withError(km.getColumn(c), km.getColumn(c).getName(), error));
        }
        List<IDataValue[]> rows = new ArrayList<>();
        int nb = aBase.getMetaData().getColumnCount();
        for (long r = 0; r < aBase.getRowCount(); r++) {
            IDataValue[] row = baseRow(aBase, r, columns.size());
            // key() turns a null cell into "", so base and key rows with missing by values match
            // each other.
            Long k = first.get(key(aBase, r, kb));
            for (int i = 0; i < add.size(); i++) {
                // Added values go after the nb base columns; a base row whose key is absent gets
                // MISSING.
                row[nb + i] = k == null ? ToolTable.MISSING : aKey.getDataValue(k, add.get(i));
            }
            rows.add(row);
        }
        return result(aBase, columns, rows, Map.of());
    }

    /**
     * Turns the qualifiers (QNAM, QLABEL, QVAL) of a SUPPxx table into columns. With a domain,
     * only the domain's rows (RDOMAIN) count and IDVAR/IDVARVAL pick the records; without one
     * (SUPPDM into any table) the qualifiers apply to all rows of the subject (USUBJID).
     * Qualifiers the base already has as a column are skipped and listed in the
     * {@code SUPP_SKIPPED_QNAMS} meta data.
     */
    static LocalTable mergeSupplemental(IDataTable aBase, IDataTable aSupp, @Nullable String aDomain)
            throws IOException {
        int subjBase = ToolTable.requireColumn(aBase, "USUBJID");
        int subj = ToolTable.requireColumn(aSupp, "USUBJID");
        int qnam = ToolTable.requireColumn(aSupp, "QNAM");
        int qval = ToolTable.requireColumn(aSupp, "QVAL");
        // Optional columns give a negative index when absent, which the code below treats as not
        // present.
        int qlabel = aSupp.getColumnIndex("QLABEL");
        int rdomain = aSupp.getColumnIndex("RDOMAIN");
        int idvar = aSupp.getColumnIndex("IDVAR");
        int idvarval = aSupp.getColumnIndex("IDVARVAL");
        Map<String, List<Long>> bySubject = indexBy(aBase, subjBase);

        // Insertion order keeps the first appearance of each QNAM, which becomes the order of the
        // new columns.
        Map<String, Qualifier> quals = new LinkedHashMap<>();
        Set<String> skipped = new TreeSet<>();
        for (long r = 0; r < aSupp.getRowCount(); r++) {
            String name = ToolTable.text(aSupp.getDataValue(r, qnam));
            // Rows without QNAM are ignored; with a domain and an RDOMAIN column, rows of other
            // domains are skipped, compared case-insensitively.
            if (name == null || (aDomain != null && rdomain >= 0
                    && !aDomain.equalsIgnoreCase(ToolTable.text(aSupp.getDataValue(r, rdomain))))) {
                continue;
            }
            // A qualifier that collides with a base column is recorded before any Qualifier is
            // created, so it never gets a column.
            if (aBase.getMetaData().containsColumn(name)) {
                skipped.add(name);
                continue;
            }
            Qualifier q = quals.computeIfAbsent(name, n -> new Qualifier());
            // The first row with non-null label text sets the label; later labels are ignored.
            if (q.label == null && qlabel >= 0) {
                q.label = ToolTable.text(aSupp.getDataValue(r, qlabel));
            }
            IDataValue value = aSupp.getDataValue(r, qval);
            // The width counts every QVAL of the QNAM, including rows that match no base row.
            q.length = Math.max(q.length, value.getValueAsString().length());
            String var = aDomain == null || idvar < 0 ? null : ToolTable.text(aSupp.getDataValue(r, idvar));
            int varCol = var == null ? -1 : aBase.getColumnIndex(var);
            // When IDVAR names no base column, the qualifier gets an error and this SUPP row adds
            // no value; a later bad row overwrites the message.
            if (var != null && varCol < 0) {
                q.error = "IDVAR " + var + " is not a column of the table.";
                continue;
            }
            String val = idvarval < 0 ? null : ToolTable.text(aSupp.getDataValue(r, idvarval));
            // Without IDVAR every base row of the subject gets the value; with one, only rows
            // whose IDVAR cell matches IDVARVAL. A repeated put keeps the last value and counts a
            // duplicate, e.g. two values for one subject with three rows count three.
            for (long b : bySubject.getOrDefault(ToolTable.text(aSupp.getDataValue(r, subj)), List.of())) {
                if (varCol < 0 || matches(aBase.getDataValue(b, varCol), val)) {
                    if (q.values.put(b, value) != null) {
                        q.duplicates++;
                    }
                }
            }
        }
        List<DataTableColumnMeta> columns = baseColumns(aBase);
        int nb = columns.size();
        // One STRING column per qualifier, at least 1 wide; an IDVAR error takes precedence over
        // the duplicate message.
        quals.forEach((name, q) -> columns.add(withError(
                ToolTable.column(name, q.label, DataValueType.STRING, Math.max(1, q.length)), name,
                q.error != null ? q.error : q.duplicates == 0 ? null
                        : q.duplicates + " records have more than one value; the last is merged.")));
        List<IDataValue[]> rows = new ArrayList<>();
        // The values iterate in the same insertion order as forEach above, so qualifier i fills
        // column nb + i.
        List<Qualifier> ql = new ArrayList<>(quals.values());
        for (long r = 0; r < aBase.getRowCount(); r++) {
            IDataValue[] row = baseRow(aBase, r, columns.size());
            for (int i = 0; i < ql.size(); i++) {
                row[nb + i] = ql.get(i).values.getOrDefault(r, ToolTable.MISSING);
            }
            rows.add(row);
        }
        return result(aBase, columns, rows,
                skipped.isEmpty() ? Map.of() : Map.of(SUPP_SKIPPED_QNAMS, String.join(",", skipped)));
    }

    private static final class Qualifier {
        @Nullable String label;
        @Nullable String error;
        int length;
        int duplicates;
        final Map<Long, IDataValue> values = new HashMap<>();
    }

    /**
     * Merges the related domains of RELREC relationships as a left join: each base row is repeated
     * for every related record (the cross product per relationship) and kept once without a match.
     * Record-level links relate the records named by IDVAR/IDVARVAL within a subject;
     * dataset-level links relate records whose IDVAR values are equal within a subject. Related
     * columns the base has already get the domain as prefix; STUDYID, DOMAIN and the subject
     * columns are not merged.
     */
    static LocalTable mergeRelrec(LocalTable aBase, String aDomain, @Nullable String aDataset, IDataTable aRelrec,
            MergeStandard aStandard, RelrecMergeSpec aSpec, TableLoader aLoader) throws IOException {
        // Links are grouped by RELID in the order RelrecLinks yields them.
        Map<String, List<Link>> byRelid = new LinkedHashMap<>();
        for (Link l : RelrecLinks.links(aRelrec, aStandard)) {
            byRelid.computeIfAbsent(l.relid(), k -> new ArrayList<>()).add(l);
        }
        LocalTable current = aBase;
        for (RelrecMergeSpec.Item item : aSpec.getRelationships()) {
            String rd = item.getRdomain().toUpperCase(Locale.ROOT);
            IDataTable related = aLoader.load(rd);
            // The subject column is the first of the standard's subject columns present in both
            // the original base and the related table.
            String subject = aStandard.subjectColumns().stream()
                    .filter(c -> aBase.getColumnIndex(c) >= 0 && related.getColumnIndex(c) >= 0).findFirst()
                    .orElseThrow(() -> new IOException("No subject column shared with " + rd + "."));
            // The current table is indexed anew for each relationship, because earlier joins may
            // have repeated its rows.
            Map<String, List<Long>> baseBySubject = indexBy(current, current.getColumnIndex(subject));
            Map<String, List<Long>> relBySubject = indexBy(related, related.getColumnIndex(subject));
            Map<Long, Set<Long>> pairs = new HashMap<>();
            for (Map.Entry<String, List<Link>> rel : byRelid.entrySet()) {
                List<Link> links = rel.getValue();
                // A relationship is used only if it matches the item's RELID (when given) and
                // links both the requested domain and the base's domain or dataset.
                if ((item.getRelid() != null && !item.getRelid().equals(rel.getKey()))
                        || links.stream().noneMatch(l -> l.rdomain().equals(rd))
                        || links.stream().noneMatch(l -> isPrimary(l, aDomain, aDataset))) {
                    continue;
                }
                // Every primary link is paired with every link to the requested domain within the
                // relationship.
                for (Link p : links) {
                    for (Link q : links) {
                        if (isPrimary(p, aDomain, aDataset) && q.rdomain().equals(rd)) {
                            pair(current, baseBySubject, p, related, relBySubject, q, pairs);
                        }
                    }
                }
            }
            current = join(current, related, rd, subject, pairs);
        }
        return current;
    }

    private static boolean isPrimary(Link aLink, String aDomain, @Nullable String aDataset) {
        // A null dataset name never matches, since equalsIgnoreCase(null) is false.
        return aLink.rdomain().equalsIgnoreCase(aDomain) || aLink.rdomain().equalsIgnoreCase(aDataset);
    }

    /** Adds the pairs of base and related rows that a link pair relates. */
    private static void pair(IDataTable aBase, Map<String, List<Long>> aBaseBySubject, Link aP, IDataTable aRel,
            Map<String, List<Long>> aRelBySubject, Link aQ, Map<Long, Set<Long>> aPairs) throws IOException {
        if (aP.isRecordLevel() && aQ.isRecordLevel()) {
            // Record-level links relate records only within one named subject; each selected base
            // row is paired with every selected related row.
            if (aP.subject() == null || !aP.subject().equals(aQ.subject())) {
                return;
            }
            List<Long> relRows = select(aRel, aRelBySubject.getOrDefault(aQ.subject(), List.of()), aQ);
            for (long b : select(aBase, aBaseBySubject.getOrDefault(aP.subject(), List.of()), aP)) {
                aPairs.computeIfAbsent(b, k -> new LinkedHashSet<>()).addAll(relRows);
            }
        } else if (!aP.isRecordLevel() && !aQ.isRecordLevel() && aP.idvar() != null && aQ.idvar() != null) {
            int pc = ToolTable.requireColumn(aBase, aP.idvar());
            int qc = ToolTable.requireColumn(aRel, aQ.idvar());
            for (Map.Entry<String, List<Long>> s : aBaseBySubject.entrySet()) {
                Map<String, List<Long>> relByValue = new HashMap<>();
                for (long r : aRelBySubject.getOrDefault(s.getKey(), List.of())) {
                    String v = ToolTable.text(aRel.getDataValue(r, qc));
                    if (v != null) {
                        relByValue.computeIfAbsent(v, k -> new ArrayList<>()).add(r);
                    }
                }
                for (long b : s.getValue()) {
                    List<Long> rel = relByValue.get(ToolTable.text(aBase.getDataValue(b, pc)));
                    if (rel != null) {
                        aPairs.computeIfAbsent(b, k -> new LinkedHashSet<>()).addAll(rel);
                    }
                }
            }
        }
    }

    /** The rows of the subject that a record-level link names (all of them without IDVAR). */
    private static List<Long> select(IDataTable aTable, List<Long> aRows, Link aLink) throws IOException {
        // A link without IDVAR names the whole subject.
        if (aLink.idvar() == null) {
            return aRows;
        }
        int c = ToolTable.requireColumn(aTable, aLink.idvar());
        return aRows.stream().filter(r -> matches(aTable.getDataValue(r, c), aLink.idvarval())).toList();
    }

    private static LocalTable join(IDataTable aBase, IDataTable aRel, String aRdomain, String aSubject,
            Map<Long, Set<Long>> aPairs) {
        DataTableMeta rm = aRel.getMetaData();
        // Case-insensitive, so a related "visit" clashes with a base "VISIT".
        Set<String> taken = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        List<DataTableColumnMeta> columns = baseColumns(aBase);
        columns.forEach(c -> taken.add(c.getName()));
        List<Integer> add = new ArrayList<>();
        for (int c = 0; c < rm.getColumnCount(); c++) {
            String n = rm.getColumn(c).getName();
            // Study, domain and subject columns are left out so the base keeps its own values for
            // them.
            if (n.equalsIgnoreCase("STUDYID") || n.equalsIgnoreCase("DOMAIN") || n.equalsIgnoreCase(aSubject)
                    || RelrecLinks.SUBJECT_COLUMNS.stream().anyMatch(n::equalsIgnoreCase)) {
                continue;
            }
            add.add(c);
            // A clashing name gets the domain as prefix, e.g. VISIT from CM becomes CM_VISIT, made
            // unique if that name is taken too.
            String name = taken.contains(n) ? TransposeTool.unique(taken, aRdomain + "_" + n) : n;
            taken.add(name);
            columns.add(DataTableColumnMeta.builderFrom(rm.getColumn(c)).name(name).build());
        }
        int nb = aBase.getMetaData().getColumnCount();
        List<IDataValue[]> rows = new ArrayList<>();
        for (long r = 0; r < aBase.getRowCount(); r++) {
            Set<Long> rel = aPairs.get(r);
            // Left join: an unpaired base row yields one row with MISSING related values; a row
            // paired with two related rows yields two rows, in pairing order.
            for (Long q : rel == null || rel.isEmpty() ? java.util.Collections.<Long>singleton(null) : rel) {
                IDataValue[] row = baseRow(aBase, r, columns.size());
                for (int i = 0; i < add.size(); i++) {
                    row[nb + i] = q == null ? ToolTable.MISSING : aRel.getDataValue(q, add.get(i));
                }
                rows.add(row);
            }
        }
        return result(aBase, columns, rows, Map.of());
    }

    /** Whether a cell holds the text (as number where the cell is numeric). */
    static boolean matches(IDataValue aValue, @Nullable String aText) {
        String t = ToolTable.text(aValue);
        // Two empty texts match; one empty and one present never do.
        if (t == null || aText == null) {
            return t == null && aText == null;
        }
        Number n = aValue.getValueAsNumber();
        // A numeric cell is compared as a double, so 3 matches "3.0", and text that does not parse
        // matches nothing.
        if (n != null) {
            try {
                return n.doubleValue() == Double.parseDouble(aText);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return t.equals(aText.trim());
    }

    private static Map<String, List<Long>> indexBy(IDataTable aTable, int aColumn) {
        // Rows with null key text are left out; each list holds rows in ascending order.
        Map<String, List<Long>> index = new HashMap<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            String k = ToolTable.text(aTable.getDataValue(r, aColumn));
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        return index;
    }

    private static List<String> key(IDataTable aTable, long aRow, int[] aColumns) {
        List<String> k = new ArrayList<>();
        for (int c : aColumns) {
            String t = ToolTable.text(aTable.getDataValue(aRow, c));
            // Null text becomes "" so the key list never holds null.
            k.add(t == null ? "" : t);
        }
        return k;
    }

    private static List<DataTableColumnMeta> baseColumns(IDataTable aBase) {
        return new ArrayList<>(aBase.getMetaData().getAllColumns().toList());
    }

    private static IDataValue[] baseRow(IDataTable aBase, long aRow, int aWidth) {
        // Slots from the base width on stay null for the caller to fill.
        IDataValue[] row = new IDataValue[aWidth];
        for (int c = 0; c < aBase.getMetaData().getColumnCount(); c++) {
            row[c] = aBase.getDataValue(aRow, c);
        }
        return row;
    }

    private static DataTableColumnMeta withError(DataTableColumnMeta aColumn, String aName, @Nullable String aError) {
        return DataTableColumnMeta.builderFrom(aColumn).name(aName)
                .metaData(aError == null ? Map.of() : Map.of(MERGE_ERROR, aError)).build();
    }

    /** The merged table: the base's meta data with the new columns and rows. */
    private static LocalTable result(IDataTable aBase, List<DataTableColumnMeta> aColumns, List<IDataValue[]> aRows,
            Map<String, Object> aMeta) {
        DataTableMeta bm = aBase.getMetaData();
        Map<String, Object> meta = new HashMap<>();
        bm.getMetaDataKeys().forEach(k -> meta.put(k, bm.getMetaData(k)));
        // The new meta data is copied over the base's, and the columns are renumbered 0..n-1 to
        // match their list positions.
        meta.remove(SUPP_SKIPPED_QNAMS);
        meta.putAll(aMeta);
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (DataTableColumnMeta c : aColumns) {
            cols.add(DataTableColumnMeta.builderFrom(c).index(cols.size()).build());
        }
        return new LocalTable(DataTableMeta.builderFrom(bm).setColumns(cols).rowCount(aRows.size())
                .totalRowCount(aRows.size()).condition(null).order(null).metaData(meta).build(), aRows);
    }
}
