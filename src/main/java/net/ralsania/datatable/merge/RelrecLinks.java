package net.ralsania.datatable.merge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads the links of an SDTM RELREC table. Rows with the same RELID form one relationship. A row
 * with a subject identifier or an IDVARVAL links single records (record level); a row without
 * both links all records of its domain by IDVAR (dataset level).
 */
public final class RelrecLinks {

    /** Columns that identify a subject, pool, associated person or device. */
    public static final List<String> SUBJECT_COLUMNS = List.of("USUBJID", "APID", "POOLID", "SPDEVID");

    private RelrecLinks() {
    }

    /**
     * The related domains of a scan.
     *
     * @param selectable   the related domains that can be merged, in RELREC order.
     * @param mixedSkipped the related domains skipped because their links mix record and dataset level.
     */
    public record RelrecScan(List<String> selectable, List<String> mixedSkipped) {
    }

    /** One RELREC row, reduced to what a merge needs. */
    public record Link(String relid, String rdomain, @Nullable String subject, @Nullable String idvar,
            @Nullable String idvarval) {

        public boolean isRecordLevel() {
            // Either a subject or an IDVARVAL makes the link record level.
            return subject != null || idvarval != null;
        }
    }

    /**
     * Scans RELREC for the domains related to the primary domain (or dataset).
     *
     * @param aRelrec         the RELREC table.
     * @param aPrimaryDomain  the domain of the table to merge into, or null.
     * @param aPrimaryDataset the dataset name of that table (for split datasets), or null.
     * @param aStandard       the standard; decides the subject columns.
     */
    public static RelrecScan scan(IDataTable aRelrec, @Nullable String aPrimaryDomain,
            @Nullable String aPrimaryDataset, MergeStandard aStandard) {
        // Links are grouped by RELID in order of first appearance.
        Map<String, List<Link>> byRelid = new LinkedHashMap<>();
        for (Link l : links(aRelrec, aStandard)) {
            byRelid.computeIfAbsent(l.relid(), k -> new ArrayList<>()).add(l);
        }
        Set<String> recordLevel = new LinkedHashSet<>();
        Set<String> datasetLevel = new LinkedHashSet<>();
        for (List<Link> rel : byRelid.values()) {
            // Relationships that do not involve the primary domain or dataset are ignored.
            if (rel.stream().noneMatch(l -> isPrimary(l.rdomain(), aPrimaryDomain, aPrimaryDataset))) {
                continue;
            }
            // The level is decided per relationship. Every non-primary domain in a relationship
            // with any record-level link counts as record level, even if its own link is dataset
            // level.
            boolean anyRecord = rel.stream().anyMatch(Link::isRecordLevel);
            boolean anyDataset = rel.stream().anyMatch(l -> !l.isRecordLevel());
            for (Link l : rel) {
                if (!isPrimary(l.rdomain(), aPrimaryDomain, aPrimaryDataset)) {
                    if (anyRecord) {
                        recordLevel.add(l.rdomain());
                    }
                    if (anyDataset) {
                        datasetLevel.add(l.rdomain());
                    }
                }
            }
        }
        // Record-level domains come first, then domains that are only dataset level.
        Set<String> all = new LinkedHashSet<>(recordLevel);
        all.addAll(datasetLevel);
        List<String> selectable = new ArrayList<>();
        List<String> mixed = new ArrayList<>();
        for (String d : all) {
            (recordLevel.contains(d) && datasetLevel.contains(d) ? mixed : selectable).add(d);
        }
        return new RelrecScan(selectable, mixed);
    }

    /**
     * The links of RELREC with a RELID and an RDOMAIN, in table order; RDOMAIN upper-cased.
     * Empty if RELREC lacks the RELID or RDOMAIN column.
     */
    public static List<Link> links(IDataTable aRelrec, MergeStandard aStandard) {
        int relidCol = aRelrec.getColumnIndex("RELID");
        int rdomainCol = aRelrec.getColumnIndex("RDOMAIN");
        List<Link> links = new ArrayList<>();
        if (relidCol < 0 || rdomainCol < 0) {
            return links;
        }
        List<Integer> subjectCols = new ArrayList<>();
        for (String c : aStandard.subjectColumns()) {
            int i = aRelrec.getColumnIndex(c);
            if (i >= 0) {
                subjectCols.add(i);
            }
        }
        int idvarCol = aRelrec.getColumnIndex("IDVAR");
        int idvarvalCol = aRelrec.getColumnIndex("IDVARVAL");
        for (long r = 0; r < aRelrec.getRowCount(); r++) {
            String relid = text(aRelrec, r, relidCol);
            String rdomain = text(aRelrec, r, rdomainCol);
            // Rows without a RELID or RDOMAIN are skipped.
            if (relid == null || rdomain == null) {
                continue;
            }
            String subject = null;
            for (int c : subjectCols) {
                // The first subject column with a non-blank value, in the standard's order,
                // supplies the subject.
                subject = subject != null ? subject : text(aRelrec, r, c);
            }
            links.add(new Link(relid, rdomain.toUpperCase(Locale.ROOT), subject, text(aRelrec, r, idvarCol),
                    text(aRelrec, r, idvarvalCol)));
        }
        return links;
    }

    static boolean isPrimary(String aRdomain, @Nullable String aDomain, @Nullable String aDataset) {
        // equalsIgnoreCase(null) is false, so a null domain and a null dataset match nothing.
        return aRdomain.equalsIgnoreCase(aDomain) || aRdomain.equalsIgnoreCase(aDataset);
    }

    private static @Nullable String text(IDataTable aTable, long aRow, int aCol) {
        if (aCol < 0) {
            return null;
        }
        IDataValue v = aTable.getDataValue(aRow, aCol);
        if (v == null || v.isMissingOrInvalid()) {
            return null;
        }
        String s = v.getValueAsString();
        // Values are trimmed; blank values count as absent.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
