package net.ralsania.dataviewer.ui.tableview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Classification and listing helpers for the RELREC relationship-merge picker.
 *
 * <p>
 * A RELREC {@code RDOMAIN} is classified as <b>record-level</b> when {@code IDVARVAL} is populated on <i>both</i> the
 * primary (RDOMAIN == primary) and the related record, otherwise as <b>reference-level</b>. {@link #scan} partitions
 * relationships into <em>selectable</em> (consistent mode) and <em>skipped</em> (mixed record-/reference-level within
 * one RDOMAIN).
 */
final class RelrecDialogSupport {

    private static final String RDOMAIN  = "RDOMAIN";
    private static final String RELID    = "RELID";
    private static final String STUDYID  = "STUDYID";
    private static final String USUBJID  = "USUBJID";
    private static final String IDVARVAL = "IDVARVAL";

    /**
     * Result of classifying the RELREC rows for a primary domain.
     *
     * @param selectable
     *            relationships with a consistent mode (all record-level or all reference-level)
     * @param mixedSkipped
     *            {@code RDOMAIN} names that mix record-level and reference-level relations (skipped)
     */
    record RelrecDomainScan(List<RelrecMergeSpec.Item> selectable, List<String> mixedSkipped) {
        static RelrecDomainScan empty() {
            return new RelrecDomainScan(List.of(), List.of());
        }
    }

    private RelrecDialogSupport() {
        // namespace
    }

    /**
     * Scans RELREC once, classifying each eligible {@code RDOMAIN} as consistent (selectable) or mixed (skipped).
     */
    static RelrecDomainScan scan(final IDataTable aRelrec, final @Nullable String aPrimaryDomain) {
        final DataTableMeta m = aRelrec.getMetaData();
        final int cRdom = m.getColumnIndex(RDOMAIN);
        final int cRelid = m.getColumnIndex(RELID);
        final int cIdvarval = m.getColumnIndex(IDVARVAL);
        final int cStudy = m.getColumnIndex(STUDYID);
        final int cUsubj = m.getColumnIndex(USUBJID);
        // Without RDOMAIN and RELID no row can be grouped or classified, and without a primary
        // domain nothing is anchored, so the scan returns no selectable and no skipped entries.
        if (cRdom < 0 || cRelid < 0 || aPrimaryDomain == null) {
            return RelrecDomainScan.empty();
        }

        // Rows are grouped per STUDYID, USUBJID and RELID, because only rows sharing all three
        // describe one relationship; insertion order keeps the picker order stable across runs.
        final var groups = new LinkedHashMap<String, List<Long>>();
        final long rows = aRelrec.getRowCount();
        for (long r = 0; r < rows; r++) {
            final String relid = cell(aRelrec, cRelid, r);
            // Rows with a missing RELID belong to no relationship and are dropped before grouping.
            if (relid == null) {
                continue;
            }
            // The NUL separator keeps composite keys apart, e.g. "A"+"BC" and "AB"+"C" would
            // otherwise both give "ABC"; a missing STUDYID or USUBJID counts as empty.
            groups.computeIfAbsent(nz(cell(aRelrec, cStudy, r)) + "\0" + nz(cell(aRelrec, cUsubj, r)) + "\0" + relid,
                    s -> new ArrayList<>()).add(r);
        }

        // per RDOMAIN: [sawRecordLevel, sawReferenceLevel] seen across eligible rows
        final var modes = new LinkedHashMap<String, boolean[]>();
        for (final var group : groups.values()) {
            for (final long lrr : group) {
                final String ldom = cell(aRelrec, cRdom, lrr);
                // The primary domain is matched case-insensitively, so "ae" and "AE" anchor the
                // same group.
                if (ldom == null || !ldom.equalsIgnoreCase(aPrimaryDomain)) {
                    continue; // not an eligible (primary-anchored) row
                }
                // With no IDVARVAL column every relation is classified as reference-level.
                final String srcIdvarval = cIdvarval < 0 ? null : cell(aRelrec, cIdvarval, lrr);
                classifyRow(aRelrec, cRdom, cIdvarval, aPrimaryDomain, group, srcIdvarval, modes);
            }
        }

        final var selectable = new ArrayList<RelrecMergeSpec.Item>();
        final var mixed = new ArrayList<String>();
        for (final var e : modes.entrySet()) {
            final boolean[] hasMode = e.getValue();
            // Index 0 marks record-level and index 1 reference-level; an RDOMAIN seen both ways
            // across groups cannot be merged in one mode.
            if (hasMode[0] && hasMode[1]) {
                mixed.add(e.getKey()); // record-level AND reference-level mixed within one RDOMAIN: skip
            } else {
                selectable.add(RelrecMergeSpec.Item.builder().rdomain(e.getKey()).build());
            }
        }
        return new RelrecDomainScan(selectable, mixed);
    }

    /**
     * Marks, for every non-primary row in the group, whether it pairs with this primary row at
     * record level; a group holding only primary rows adds no RDOMAIN.
     */
    private static void classifyRow(final IDataTable aRelrec, final int aCRdom, final int aCIdvarval,
            final String aPrimaryDomain, final List<Long> aGroup, final @Nullable String aSrcIdvarval,
            final Map<String, boolean[]> aModes) {
        for (final long rrr : aGroup) {
            final String rdom = cell(aRelrec, aCRdom, rrr);
            if (rdom == null || rdom.equalsIgnoreCase(aPrimaryDomain)) {
                continue;
            }
            final String tgtIdvarval = aCIdvarval < 0 ? null : cell(aRelrec, aCIdvarval, rrr);
            // Record level needs a non-empty IDVARVAL on both sides; an empty string counts as
            // absent just like a missing value.
            final boolean recordLevel = isNonBlank(aSrcIdvarval) && isNonBlank(tgtIdvarval);
            // The RDOMAIN key keeps its case as read, so "LB" and "lb" are tracked as separate
            // entries.
            aModes.computeIfAbsent(rdom, s -> new boolean[2])[recordLevel ? 0 : 1] = true;
        }
    }

    /** Convenience view: just the selectable relationships. */
    static List<RelrecMergeSpec.Item> listRelationships(final IDataTable aRelrec, final String aPrimaryDomain) {
        return scan(aRelrec, aPrimaryDomain).selectable();
    }

    /**
     * A negative column index means the column is absent, which callers treat the same as a
     * missing cell.
     */
    private static @Nullable String cell(final IDataTable aTable, final int aCol, final long aRow) {
        if (aCol < 0) {
            return null;
        }
        final IDataValue dv = aTable.getColumn(aCol).getDataValue(aRow);
        return dv.isMissingOrInvalid() ? null : dv.getValueAsString();
    }

    private static boolean isNonBlank(final @Nullable String aValue) {
        return aValue != null && !aValue.isEmpty();
    }

    private static String nz(final @Nullable String aValue) {
        return aValue == null ? "" : aValue;
    }
}
