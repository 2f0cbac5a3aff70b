package net.ralsania.dataviewer.ui.stored;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionPruner;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.condition.PruneResult;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.stored.StoredSettingsResolver.Source;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry.Level;

import org.jspecify.annotations.Nullable;

/**
 * What a chain of {@link StoredTableEntry stored entries} would change on one data table - the effective
 * column set, the effective sort, and the effective filter - resolved against the table's columns.
 *
 * <p>Columns and sort are taken from data set entries only. Column names that match no column are
 * reported in {@link Columns#unknown()}; sort keys that match no column are dropped and reported in
 * {@link #droppedSortKeys()}. Filters are pruned per level and the surviving terms are ANDed.
 *
 * <p>{@link #without(Set)} strips declined parts from the sources and recomputes. Immutable.
 */
public final class ApplyPlan {

    /** One applicable part of a stored entry. */
    public enum Part {
        COLUMNS, SORT, FILTER
    }

    /** An effective column set: pinned, main and hidden columns in display order, and stored names that
        resolve to no column. */
    public record Columns(List<DataTableColumnMeta> pinned, List<DataTableColumnMeta> main,
                          List<DataTableColumnMeta> hidden, List<String> unknown) {
        public Columns {
            pinned = List.copyOf(pinned);
            main = List.copyOf(main);
            hidden = List.copyOf(hidden);
            unknown = List.copyOf(unknown);
        }
    }

    private final DataTableMeta meta;
    private final List<Source> sources;
    private final Columns columns;
    private final DataTableOrder order;
    private final List<String> droppedSortKeys;
    private final Map<Level, PruneResult> filters;
    private final ICondition filter;

    private ApplyPlan(DataTableMeta aMeta, List<Source> aSources, Columns aColumns, DataTableOrder aOrder,
            List<String> aDroppedSortKeys, Map<Level, PruneResult> aFilters, ICondition aFilter) {
        meta = aMeta;
        sources = List.copyOf(aSources);
        columns = aColumns;
        order = aOrder;
        droppedSortKeys = List.copyOf(aDroppedSortKeys);
        filters = new LinkedHashMap<>(aFilters);
        filter = aFilter;
    }

    /**
     * Computes the plan.
     *
     * @param aSources the chain's sources in evaluation order (later ones override earlier columns and sort)
     * @param aMeta the table the entries are applied to
     */
    public static ApplyPlan compute(List<Source> aSources, DataTableMeta aMeta) {
        // Both stay null until a data set source supplies them; a later data set source replaces
        // the earlier result wholesale.
        Columns columns = null;
        DataTableOrder order = null;
        // Accumulates across every data set sort, so keys dropped by an order that a later one
        // overrides are still reported.
        List<String> droppedKeys = new ArrayList<>();
        Map<Level, PruneResult> filters = new LinkedHashMap<>();
        List<ICondition> kept = new ArrayList<>();
        for (Source source : aSources) {
            StoredTableEntry e = source.entry();
            // Columns and sort apply from data set entries only.
            if (source.level() == Level.DATASET) {
                if (e.getColumns() != null) {
                    columns = columns(e.getColumns(), aMeta);
                }
                if (e.getOrder() != null) {
                    order = order(e.getOrder(), aMeta, droppedKeys);
                }
            }
            if (e.getFilter() != null) {
                // Each filter is pruned on its own against the table, so one level's unknown
                // columns cannot discard another level's terms.
                PruneResult pr = ConditionPruner.forTable(aMeta).prune(e.getFilter());
                // Keyed by level: two sources on the same level leave only the later result here,
                // while both kept terms still reach the AND.
                filters.put(source.level(), pr);
                if (pr.kept() != null) {
                    kept.add(pr.kept());
                }
            }
        }
        // No AND wrapper for a single term; with two kept terms, say from library and global, the
        // result is one stacked AND of both.
        ICondition filter = kept.isEmpty() ? null : kept.size() == 1 ? kept.get(0)
                : ConditionStacked.builder().operator(ConcatOperator.AND).setConditions(kept).build();
        return new ApplyPlan(aMeta, aSources, columns, order, droppedKeys, filters, filter);
    }

    /**
     * The plan with some parts declined: the named parts are removed from their sources, then the plan
     * recomputes.
     */
    public ApplyPlan without(Set<Map.Entry<Level, Part>> aDeclined) {
        // Every source is kept, even one left with no parts, so ask-before-applying from that
        // source still counts in asks().
        List<Source> kept = new ArrayList<>();
        for (Source s : sources) {
            StoredTableEntry e = s.entry();
            StoredTableEntry.StoredTableEntryBuilder b = e.toBuilder();
            // Declines are matched by level alone, so declining a part on a level strips it from
            // every source of that level.
            if (aDeclined.contains(Map.entry(s.level(), Part.COLUMNS))) {
                b.columns(null);
            }
            if (aDeclined.contains(Map.entry(s.level(), Part.SORT))) {
                b.order(null);
            }
            if (aDeclined.contains(Map.entry(s.level(), Part.FILTER))) {
                b.filter(null);
            }
            kept.add(new Source(s.level(), s.sourceName(), b.build()));
        }
        return compute(kept, meta);
    }

    public List<Source> sources() {
        return sources;
    }

    /** Effective column set, or {@code null} if no column part applies. */
    public @Nullable Columns columns() {
        return columns;
    }

    /** Effective sort stack, or {@code null} if no sort part applies (or none of its columns exist). */
    public @Nullable DataTableOrder order() {
        return order;
    }

    /** Stored sort-key names with no matching column. */
    public List<String> droppedSortKeys() {
        return droppedSortKeys;
    }

    /** Per-level filter pruning results (only sources that had a filter). */
    public Map<Level, PruneResult> filters() {
        // Handed out as a copy so callers cannot alter the plan's map.
        return new LinkedHashMap<>(filters);
    }

    /** The combined filter (single term, or the surviving levels ANDed), or {@code null}. */
    public @Nullable ICondition filter() {
        return filter;
    }

    /** Whether no part applies after sanitisation. */
    public boolean isEmpty() {
        return columns == null && order == null && filter == null;
    }

    /** Whether some source along the chain asks before applying. */
    public boolean asks() {
        return sources.stream().anyMatch(s -> s.entry().isAskBeforeApplying());
    }

    /** Every part the plan actually carries, per level. */
    public List<Map.Entry<Level, Part>> parts() {
        List<Map.Entry<Level, Part>> parts = new ArrayList<>();
        for (Source s : sources) {
            StoredTableEntry e = s.entry();
            // Columns and sort are offered on a data set entry only; filters take every level.
            if (s.level() == Level.DATASET && e.getColumns() != null) {
                parts.add(Map.entry(s.level(), Part.COLUMNS));
            }
            if (s.level() == Level.DATASET && e.getOrder() != null) {
                parts.add(Map.entry(s.level(), Part.SORT));
            }
            if (e.getFilter() != null) {
                parts.add(Map.entry(s.level(), Part.FILTER));
            }
        }
        return parts;
    }

    /** Whether sanitisation dropped anything. */
    public boolean droppedAnything() {
        // && binds tighter than ||: unknown columns count only when a column set exists; dropped
        // sort keys or any incomplete prune count on their own.
        return columns != null && !columns.unknown().isEmpty() || !droppedSortKeys.isEmpty()
                || filters.values().stream().anyMatch(pr -> !pr.complete());
    }

    /** Resolves a stored column set: names matched against the table's columns case-insensitively,
        duplicates dropped, unmatched names reported; hidden wins over pinned per column. */
    public static Columns columns(StoredTableEntry.StoredColumns aStored, DataTableMeta aMeta) {
        Map<String, DataTableColumnMeta> byName = new LinkedHashMap<>();
        // putIfAbsent keeps the first column for names equal once case-folded; later same-folded
        // columns cannot be named and appear only through the append loop's absence, i.e. never.
        aMeta.getAllColumns().forEach(c -> byName.putIfAbsent(fold(c.getName()), c));
        List<String> unknown = new ArrayList<>();
        List<DataTableColumnMeta> ordered = new ArrayList<>();
        Set<Integer> placed = new HashSet<>();
        for (String name : aStored.getOrder()) {
            DataTableColumnMeta c = byName.get(fold(name));
            if (c == null) {
                unknown.add(name);
            } else if (placed.add(c.getIndex())) {
                ordered.add(c);
            }
        }
        // Columns the stored order does not mention are appended in table order.
        for (DataTableColumnMeta c : byName.values()) {
            if (placed.add(c.getIndex())) {
                ordered.add(c);
            }
        }
        // Unknown hidden and pinned names join the same list as unknown order names; duplicates
        // are removed when the record is built.
        Set<Integer> hidden = resolve(aStored.getHidden(), byName, unknown);
        Set<Integer> pinned = resolve(aStored.getPinned(), byName, unknown);
        List<DataTableColumnMeta> pinnedCols = new ArrayList<>();
        List<DataTableColumnMeta> mainCols = new ArrayList<>();
        List<DataTableColumnMeta> hiddenCols = new ArrayList<>();
        for (DataTableColumnMeta c : ordered) {
            // Hidden is tested first, so a column both hidden and pinned ends up hidden.
            if (hidden.contains(c.getIndex())) {
                hiddenCols.add(c);
            } else if (pinned.contains(c.getIndex())) {
                pinnedCols.add(c);
            } else {
                mainCols.add(c);
            }
        }
        // LinkedHashSet removes repeats while keeping first-seen order.
        return new Columns(pinnedCols, mainCols, hiddenCols, new ArrayList<>(new LinkedHashSet<>(unknown)));
    }

    private static Set<Integer> resolve(List<String> aNames, Map<String, DataTableColumnMeta> aByName,
            List<String> aUnknown) {
        Set<Integer> idx = new HashSet<>();
        for (String name : aNames) {
            DataTableColumnMeta c = aByName.get(fold(name));
            if (c == null) {
                aUnknown.add(name);
            } else {
                idx.add(c.getIndex());
            }
        }
        return idx;
    }

    /** Resolves a stored order: keys re-spelled to the table's exact names, unknown keys dropped into
        {@code aDropped}; {@code null} if no key survives. The grouping count covers surviving keys only. */
    public static @Nullable DataTableOrder order(DataTableOrder aStored, DataTableMeta aMeta,
            List<String> aDropped) {
        List<DataTableColumnOrder> kept = new ArrayList<>();
        int byGroups = 0;
        int position = 0;
        for (DataTableColumnOrder co : aStored.getOrders()) {
            // Position counts every stored key, dropped ones included, so grouping is judged by
            // the stored position; e.g. keys [x?, a, b] with count 2 where x is unknown leave a as
            // grouping and a byGroupCount of 1.
            boolean byKey = position++ < aStored.getByGroupCount();
            int idx = aMeta.getColumnIndex(co.getColumn());
            if (idx < 0) {
                aDropped.add(co.getColumn());
            } else {
                String spelled = aMeta.getColumn(idx).getName();
                // Only rebuild an entry whose spelling differs from the table's.
                kept.add(spelled.equals(co.getColumn()) ? co : co.toBuilder().column(spelled).build());
                if (byKey) {
                    byGroups++;
                }
            }
        }
        if (kept.isEmpty()) {
            return null;
        }
        // toBuilder keeps the stored order's other settings; only the keys and the grouping count
        // are replaced.
        return aStored.toBuilder()
                .orders(kept.toArray(DataTableColumnOrder[]::new))
                .byGroupCount(byGroups).build();
    }

    private static String fold(String aName) {
        // Locale.ROOT keeps folding independent of the default locale, so matching behaves the
        // same on every machine.
        return aName.toLowerCase(Locale.ROOT);
    }
}
