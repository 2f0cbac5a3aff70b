package net.ralsania.dataviewer.ui.sql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.FilterByInSupport;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ssl.TrustOperation;

import org.jspecify.annotations.Nullable;

/**
 * Holds the resolved {@link IDataTableRef} for a library member plus its
 * distinct values collected once via {@link FilterByInSupport#getFrequencyTable()},
 * and caches both for repeat requests for the same column's value-list.
 *
 * <p>Two construction modes:</p>
 * <ul>
 *   <li>{@link #SqlValueCompletionService(IDataTableRef, Supplier)} &mdash; for
 *       single-table mode where the caller already has a concrete table ref and
 *       values are pulled directly off it.</li>
 *   <li>{@link #SqlValueCompletionService(IDataTableLibraryRef, IDataTableManager, Supplier)}
 *       &mdash; for library mode where columns are addressed through a member
 *       name. Table-ref resolution is lazy (only on first request) and the
 *       resolved {@link IDataTableRef} is cached so subsequent calls load
 *       values without re-touching the manager.</li>
 * </ul>
 *
 * <p>Exceptions from the underlying value-collection operation are wrapped in
 * {@link UncheckedIOException}; callers can read the cause for IO specifics.</p>
 */
public class SqlValueCompletionService {

        /**
         * One data value plus optional decoded label plus its frequency. Supports formatted data. The raw value
         * is written into the SQL, the decoded one is shown
         * as a hint.
         */
        public record ValueEntry(IDataValue raw, @Nullable String decoded, long count) {
        }

        private final @Nullable IDataTableRef singleTableRef;
        private final @Nullable Map<String, ILibraryMemberRef> libraryMembers;
        private final @Nullable Map<String, Map<String, ILibraryMemberRef>> siblingsByAlias;
        private final @Nullable String primaryAlias;
        private final @Nullable IDataTableManager manager;
        private final Supplier<Executor> executorSupplier;
        /**
         * Futures of table refs, keyed by "schema/MEMBER".
         */
        private final ConcurrentHashMap<String, CompletableFuture<IDataTableRef>> tableRefCache = new ConcurrentHashMap<>();
        /**
         * Futures of value lists, keyed by the upper-cased column name in single-table mode and by
         * "schema/MEMBER/COLUMN" in library mode.
         */
        private final ConcurrentHashMap<String, CompletableFuture<List<ValueEntry>>> cache = new ConcurrentHashMap<>();

        /**
         * Single-table mode.
         *
         * @param aTableRef the concrete table ref; may be {@code null}
         * @param aExecutorSupplier supplies the IO executor; when
         *     {@code null} or returning {@code null},
         *     {@link ForkJoinPool#commonPool()} is used
         */
        public SqlValueCompletionService(@Nullable IDataTableRef aTableRef, Supplier<Executor> aExecutorSupplier) {
                singleTableRef = aTableRef;
                libraryMembers = null;
                siblingsByAlias = null;
                primaryAlias = null;
                // The manager is taken from the table ref when one is given, and is null when the
                // ref is null. In that case valuesFor returns empty before the manager is ever
                // used.
                manager = aTableRef == null ? null : aTableRef.getManager();
                executorSupplier = aExecutorSupplier;
        }

        /**
         * Library mode. Member names resolve against
         * the contents of {@code aLibraryRef}; the underlying table refs are
         * obtained on first demand and cached.
         *
         * @param aLibraryRef the open library whose members can be referenced
         * @param aManager     the manager used to enumerate
         *     members and obtain table refs
         * @param aExecutorSupplier     see
         *     {@link #SqlValueCompletionService(IDataTableRef, Supplier)}
         */
        public SqlValueCompletionService(IDataTableLibraryRef aLibraryRef, IDataTableManager aManager,
                        Supplier<Executor> aExecutorSupplier) {
                // Delegates with no siblings, so only the primary library's members can be
                // resolved.
                this(aLibraryRef, List.of(), aManager, aExecutorSupplier);
        }

        /**
         * Multi-schema library mode &mdash; resolves members
         * against the primary library plus any open siblings. The
         * primary takes the first slot; siblings are aliased per
         * {@link SqlSchemaAlias}.
         *
         * @param aPrimary the primary library whose members are addressable unqualified
         * @param aSiblings open sibling libraries, in caller-preferred
         *     tie-break order for alias derivation
         * @param aManager     the manager used to enumerate members and
         *     obtain table refs
         * @param aExecutorSupplier     see
         *     {@link #SqlValueCompletionService(IDataTableRef, Supplier)}
         */
        public SqlValueCompletionService(IDataTableLibraryRef aPrimary,
                        Collection<? extends IDataTableLibraryRef> aSiblings, IDataTableManager aManager,
                        Supplier<Executor> aExecutorSupplier) {
                singleTableRef = null;
                manager = aManager;
                executorSupplier = aExecutorSupplier;
                List<IDataTableLibraryRef> ordered = SqlSchemaModel.orderedLibraries(aPrimary, aSiblings);
                List<String> aliases = SqlSchemaAlias
                                .deriveAll(ordered.stream().map(IDataTableLibraryRef::getName).toList());
                // Index 0 is the primary's alias, because orderedLibraries places the primary in
                // the first slot; siblings follow in order from index 1.
                primaryAlias = aliases.get(0);
                libraryMembers = enumerateMembers(aPrimary, aManager);
                Map<String, Map<String, ILibraryMemberRef>> siblings = new LinkedHashMap<>();
                // Starts at 1 so the primary library is never also registered as a sibling.
                for (int i = 1; i < ordered.size(); i++) {
                        siblings.put(aliases.get(i), enumerateMembers(ordered.get(i), aManager));
                }
                // The sibling map is made read-only because it is read from loader threads without
                // locking.
                siblingsByAlias = Collections.unmodifiableMap(siblings);
        }

        private static Map<String, ILibraryMemberRef> enumerateMembers(IDataTableLibraryRef aLibrary,
                        IDataTableManager aManager) {
                Map<String, ILibraryMemberRef> map = new HashMap<>();
                try {
                        // Member names are upper-cased with Locale.ROOT. If two names differ only
                        // in case, the later one replaces the earlier.
                        aManager.getLibraryMembers(aLibrary)
                                        .forEach(m -> map.put(m.getName().toUpperCase(Locale.ROOT), m));
                } catch (IOException ex) {
                        // Enumeration runs eagerly inside the constructor, so an IO failure here
                        // fails construction itself with an UncheckedIOException.
                        throw new UncheckedIOException("Failed to enumerate library members for completion", ex);
                }
                return map;
        }

        private Executor loader() {
                // Falls back to the common pool both when no supplier was given and when the
                // supplier returns null. The supplier is asked on every load, so the executor can
                // change between loads.
                if (executorSupplier != null) {
                        Executor e = executorSupplier.get();
                        if (e != null)
                                return e;
                }
                return ForkJoinPool.commonPool();
        }

        /**
         * Returns an asynchronously-loaded list of {@link ValueEntry} for one
         * column on the mode's table. Each entry pairs a raw {@link IDataValue}
         * (what gets written into the SQL) with an optional decoded label
         * and a frequency count. Entries with the same decoded but differing raw
         * values stay distinct.
         *
         * <p>A cancelled or failed future is evicted from
         * the cache so the next call retries fresh.</p>
         *
         * <p>Library mode always returns a completed empty future &mdash;
         * use one of the {@code (aMemberName, aColumnName)} overloads to
         * relate a column to its hosting table reference.</p>
         *
         * @param aColumnName     column name
         * @return list of value entries (empty if the column has no values)
         */
        public CompletableFuture<List<ValueEntry>> valuesFor(String aColumnName) {
                // Blank or null column names, and library mode, complete at once with an empty
                // list and touch neither the cache nor the executor.
                if (aColumnName == null || aColumnName.isEmpty())
                        return CompletableFuture.completedFuture(List.of());
                if (singleTableRef == null)
                        return CompletableFuture.completedFuture(List.of());
                // Keys are upper-cased with Locale.ROOT, so column names that differ only in case
                // share one load. The original spelling is still passed to loadColumn.
                String key = aColumnName.toUpperCase(Locale.ROOT);
                // The future from computeIfAbsent is wrapped on every call, not only when it is
                // created, so a cached future can gain more than one eviction callback; all of
                // them remove by identity, so the extra callbacks do nothing.
                return forgetOnFailure(cache, key,
                                cache.computeIfAbsent(key, s -> CompletableFuture
                                                .supplyAsync(() -> loadColumn(singleTableRef, aColumnName), loader())));
        }

        /**
         * Synchronous peek at the cache for a single-table-mode column.
         * Returns the cached list when the load has already completed, or
         * {@code null} when it has not yet started, is still in flight or failed.
         *
         * @param aColumnName     column name
         */
        public @Nullable List<ValueEntry> cachedValuesFor(String aColumnName) {
                // Blank input gives an empty list instead of null, matching the immediate empty
                // result of valuesFor.
                if (aColumnName == null || aColumnName.isEmpty())
                        return List.of();
                return readCached(aColumnName.toUpperCase(Locale.ROOT));
        }

        /**
         * Library-mode entry point. {@code aMemberName} must match a member
         * of the primary library passed to the library mode
         * {@link SqlValueCompletionService} constructor; otherwise the
         * returned future completes with an empty list. Equivalent to
         * calling {@link #valuesFor(String, String, String)} with a
         * {@code null} schema alias.
         *
         * @param aMemberName     table member name on the primary library
         * @param aColumnName     column name in that member
         */
        public CompletableFuture<List<ValueEntry>> valuesFor(String aMemberName, String aColumnName) {
                return valuesFor(null, aMemberName, aColumnName);
        }

        /**
         * Synchronous peek counterpart of {@link #valuesFor(String, String)}
         * &mdash; primary schema only.
         *
         * @param aMemberName     table member name on the primary library
         * @param aColumnName     column name in that member
         */
        public @Nullable List<ValueEntry> cachedValuesFor(String aMemberName, String aColumnName) {
                return cachedValuesFor(null, aMemberName, aColumnName);
        }

        /**
         * Multi-schema entry point. Resolves {@code aMemberName} inside
         * the library identified by {@code aSchemaAlias}; a {@code null}
         * alias or the primary's alias selects the primary library, an unknown
         * alias yields an empty list. The underlying table ref is loaded once per
         * (schema, member) pair and values once per (schema, member, column) triple.
         *
         * @param aSchemaAlias     schema alias (case-insensitive), or
         *     null for the primary
         * @param aMemberName     table member name
         * @param aColumnName     column name in that member
         */
        public CompletableFuture<List<ValueEntry>> valuesFor(@Nullable String aSchemaAlias, String aMemberName,
                        String aColumnName) {
                if (aMemberName == null || aColumnName == null || aMemberName.isEmpty() || aColumnName.isEmpty())
                        return CompletableFuture.completedFuture(List.of());
                if (libraryMembers == null)
                        return CompletableFuture.completedFuture(List.of());
                ILibraryMemberRef member = resolveMember(aSchemaAlias, aMemberName);
                if (member == null)
                        return CompletableFuture.completedFuture(List.of());
                // The schema part of the key comes from schemaKey, so a null alias and the
                // primary's alias in any case share one cache entry. For example, null, primary
                // alias "MAIN", member "sales", column "amt" gives "MAIN/SALES/AMT".
                String tableKey = schemaKey(aSchemaAlias) + "/" + aMemberName.toUpperCase(Locale.ROOT);
                String cacheKey = tableKey + "/" + aColumnName.toUpperCase(Locale.ROOT);
                // The whole chain of table-ref lookup and column load is cached under the column
                // key. A failure in either step fails this future and evicts it, so the next
                // request retries both steps.
                return forgetOnFailure(cache, cacheKey, cache.computeIfAbsent(cacheKey,
                                s -> resolveAndLoad(member, tableKey, aColumnName)));
        }

        /**
         * Synchronous multi-schema peek counterpart of
         * {@link #valuesFor(String, String, String)}.
         *
         * @param aSchemaAlias     schema alias, or null for primary
         * @param aMemberName     table member name
         * @param aColumnName     column name in that member
         */
        public @Nullable List<ValueEntry> cachedValuesFor(@Nullable String aSchemaAlias, String aMemberName,
                        String aColumnName) {
                if (aMemberName == null || aColumnName == null || aMemberName.isEmpty() || aColumnName.isEmpty())
                        return List.of();
                // This must build the same key as valuesFor, or a peek would never find a value
                // the async call stored.
                return readCached(libraryCacheKey(aSchemaAlias, aMemberName, aColumnName));
        }

        private @Nullable ILibraryMemberRef resolveMember(@Nullable String aSchemaAlias, String aMemberName) {
                String memberKey = aMemberName.toUpperCase(Locale.ROOT);
                // Alias comparison ignores case, and member names are upper-cased with Locale.ROOT
                // to match the keys built in enumerateMembers.
                if (aSchemaAlias == null || (primaryAlias != null && primaryAlias.equalsIgnoreCase(aSchemaAlias))) {
                        // null = primary; an explicit alias that matches the primary alias is
                        // equivalent.
                        return Objects.requireNonNull(libraryMembers).get(memberKey);
                }
                if (siblingsByAlias == null)
                        return null;
                Map<String, ILibraryMemberRef> sib = siblingsByAlias.get(aSchemaAlias.toUpperCase(Locale.ROOT));
                // An alias that is not found after upper-casing is tried again in
                // SqlSchemaAlias.sanitise form, because the stored keys come from
                // SqlSchemaAlias.deriveAll.
                if (sib == null)
                        sib = siblingsByAlias.get(SqlSchemaAlias.sanitise(aSchemaAlias));
                return sib == null ? null : sib.get(memberKey);
        }

        private String libraryCacheKey(@Nullable String aSchemaAlias, String aMemberName, String aColumnName) {
                return schemaKey(aSchemaAlias)
                                + "/"
                                + aMemberName.toUpperCase(Locale.ROOT)
                                + "/"
                                + aColumnName.toUpperCase(Locale.ROOT);
        }

        private String schemaKey(@Nullable String aSchemaAlias) {
                // Without a primary alias the schema part is an empty string, so primary keys then
                // start with "/".
                if (aSchemaAlias == null || (primaryAlias != null && primaryAlias.equalsIgnoreCase(aSchemaAlias)))
                        return primaryAlias == null ? "" : primaryAlias;
                // Sibling keys are only upper-cased here, not sanitised. An alias that
                // resolveMember finds only through sanitise is therefore cached under its
                // upper-cased raw text.
                return aSchemaAlias.toUpperCase(Locale.ROOT);
        }

        private CompletableFuture<List<ValueEntry>> resolveAndLoad(ILibraryMemberRef aMember, String aTableKey,
                        String aColumnName) {
                // The column load runs on the loader executor rather than on the thread that
                // completed the table-ref future, so the frequency query never runs on the thread
                // that finished the lookup.
                return tableRefFuture(aMember, aTableKey).thenApplyAsync(ref -> loadColumn(ref, aColumnName),
                                loader());
        }

        private CompletableFuture<IDataTableRef> tableRefFuture(ILibraryMemberRef aMember, String aTableKey) {
                // The table ref is cached separately per schema and member, so several columns of
                // the same member share one lookup. A failed lookup is evicted here on its own and
                // is not reused by later column requests.
                return forgetOnFailure(tableRefCache, aTableKey, tableRefCache
                                .computeIfAbsent(aTableKey, s -> CompletableFuture.supplyAsync(() -> loadTableRef(aMember), loader())));
        }

        /**
         * Evicts {@code aFuture} from {@code aCache} once it completes
         * exceptionally (or is cancelled), so a transient failure doesn't
         * poison the cache.
         */
        private static <V> CompletableFuture<V> forgetOnFailure(
                        ConcurrentHashMap<String, CompletableFuture<V>> aCache, String aKey,
                        CompletableFuture<V> aFuture) {
                // The removal uses the two-argument remove, so it only evicts this exact future;
                // if a retry has already put a fresh future under the same key, that newer entry
                // stays cached.
                AsyncSupport.fireAndForget(aFuture.whenComplete((o, ex) -> {
                        if (ex != null)
                                aCache.remove(aKey, aFuture);
                }));
                return aFuture;
        }

        private IDataTableRef loadTableRef(ILibraryMemberRef aMember) {
                // The trust operation is scoped to the member's URI for the duration of the
                // table-ref lookup and is closed by try-with-resources, even if the lookup throws.
                try (TrustOperation operation = TlsTrust.beginOperation(aMember.getUri())) {
                        // Only reachable in library mode, where manager was set from a non-null
                        // constructor argument.
                        return Objects.requireNonNull(manager).getDataTableRef(aMember, null, null);
                } catch (IOException ex) {
                        // Checked IOExceptions are wrapped so they can cross the CompletableFuture
                        // boundary, where callers see them as the failure cause.
                        throw new UncheckedIOException("Failed to resolve data table for " + aMember.getName(), ex);
                }
        }

        private List<ValueEntry> loadColumn(IDataTableRef aRef, String aColumnName) {
                try {
                        FilterByInSupport support = new FilterByInSupport(aRef, aColumnName);
                        // Each row of the frequency table holds a value at index 0 and its count
                        // at index 1, as read by collect and readCount.
                        IDataTable freq = support.getFrequencyTable();
                        return collect(freq);
                } catch (IOException ex) {
                        throw new UncheckedIOException("Failed to load distinct values for " + aColumnName, ex);
                }
        }

        private @Nullable List<ValueEntry> readCached(String aCacheKey) {
                CompletableFuture<List<ValueEntry>> f = cache.get(aCacheKey);
                // Returns null for a load that is absent, still running, cancelled or failed, so a
                // caller cannot tell these cases apart and should fall back to valuesFor.
                if (f == null || !f.isDone() || f.isCompletedExceptionally())
                        return null;
                return f.getNow(null);
        }

        /**
         * Each row of {@code aFreqTable} carries the column value at index 0
         * and its frequency count at index 1. Pairing happens per row so a
         * missing count cannot skew the pairing of any other entry.
         */
        private static List<ValueEntry> collect(IDataTable aFreqTable) {
                long rowCount = aFreqTable.getRowCount();
                // An empty table yields an empty list.
                if (rowCount <= 0L)
                        return List.of();
                // The capacity is clamped to Integer.MAX_VALUE so the cast to int cannot overflow
                // on a very large table.
                List<ValueEntry> out = new ArrayList<>((int) Math.min(rowCount, Integer.MAX_VALUE));
                for (long r = 0L; r < rowCount; r++) {
                        IDataTableRow row = aFreqTable.getRow(r);
                        DataValueFormatted dv = row.getFormattedDataValue(0);
                        // Missing or invalid values are skipped, so the result can hold fewer
                        // entries than the table has rows.
                        if (dv == null || dv.isMissingOrInvalid())
                                continue;
                        String decoded = dv.getFormattedValue();
                        String raw = dv.getValueAsString();
                        // A decoded label equal to the raw text would add nothing as a hint, so it
                        // is dropped and stored as null.
                        if (decoded != null && decoded.equals(raw))
                                decoded = null;
                        long count = readCount(row);
                        out.add(new ValueEntry(dv.getNativeValue(), decoded, count));
                }
                // Entries are sorted by count, highest first, and ties are broken by the raw
                // value's string form, so the order is stable across loads.
                out.sort((a, b) -> {
                        int byCount = Long.compare(b.count(), a.count());
                        if (byCount != 0)
                                return byCount;
                        return a.raw().getValueAsString().compareTo(b.raw().getValueAsString());
                });
                // The list is unmodifiable because the same instance is shared through the cache
                // with every caller.
                return Collections.unmodifiableList(out);
        }

        private static long readCount(IDataTableRow aRow) {
                try {
                        IDataValue countVal = aRow.getDataValue(1);
                        // A missing or invalid count is treated as 0, so the entry is kept but
                        // sorts after every counted value.
                        if (countVal == null || countVal.isMissingOrInvalid())
                                return 0L;
                        Object raw = countVal.getValue();
                        if (raw instanceof Number n)
                                return n.longValue();
                        // A count that is not a Number is parsed from its text. A value that
                        // cannot be parsed falls into the catch and counts as 0.
                        return Long.parseLong(countVal.getValueAsString());
                } catch (RuntimeException e) {
                        return 0L;
                }
        }
}
