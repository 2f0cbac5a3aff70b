package net.ralsania.dataviewer.ui.sql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.FilterByInSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Resolves and caches the <b>distinct values</b> for a column.
 *
 * <p>
 * It enumerates the distinct values of a column through {@link FilterByInSupport#getFrequencyTable()},
 * so each entry carries the value's <i>count</i>. The frequency table is its own {@code IDataTable};
 * this service reads the {@code (value, count)} rows out of it and hands them to the completer.
 *
 * <p>
 * Results are cached per column for the lifetime of the service so a second completion for the
 * same column never re-scans. Work runs on a background executor and callers consume the futures.
 *
 * <p>
 * The {@link ValueEntry#decoded()} is {@code null} when the formatted value equals the raw value,
 * so only columns with a distinct decoded label carry one. Escaping a value into an SQL literal is
 * the caller's job.
 */
public class SqlValueCompletionService {

    /**
     * One distinct value: the typed raw {@link IDataValue}, an optional decoded label (non-null only
     * when it differs from the raw value) and how many rows carry it.
     */
    public record ValueEntry(IDataValue raw, @Nullable String decoded, long count) {}

    /** When set, this service serves the columns of a single table (single-table mode). */
    private final @Nullable IDataTableRef singleTableRef;
    /** Members of the shared library, keyed by upper-cased name (multi-table mode); {@code null} otherwise. */
    private final @Nullable Map<String, ILibraryMemberRef> libraryMembers;
    /**
     * Sibling libraries keyed by their schema alias, each mapped to its members (multi-table mode,
     * mixed FROM); {@code null} otherwise. A member referenced under {@code alias.MEMBER} resolves
     * against the owning sibling's member map. Populated for each sibling library passed in via
     * {@link #SqlValueCompletionService(IDataTableLibraryRef, Collection, IDataTableManager, Supplier)}
     * that is not the primary library.
     */
    private final @Nullable Map<String, Map<String, ILibraryMemberRef>> siblingsByAlias;
    /**
     * The primary library's derived schema alias (multi-table mode); {@code null} otherwise. A
     * {@code valuesFor} call carrying this alias (or {@code null}) targets the primary library.
     */
    private final @Nullable String primaryAlias;
    private final @Nullable IDataTableManager manager;
    private final Supplier<Executor> executorSupplier;

    /** Cached resolved table per library member. */
    private final ConcurrentHashMap<String, CompletableFuture<IDataTableRef>> tableRefCache = new ConcurrentHashMap<>();
    /** Cached distinct-value lists keyed {@code <COLUMN>} (single-table) or {@code <alias>/<MEMBER>/<COLUMN>}. */
    private final ConcurrentHashMap<String, CompletableFuture<List<ValueEntry>>> cache = new ConcurrentHashMap<>();

    /**
     * Single-table mode: the completer serves the columns of one already-resolved table, so
     * {@link #valuesFor(String)} loads from that table directly.
     *
     * @param aTableRef the resolved table, or {@code null} for a completer with no
     *            single in-scope table (e.g. a multi-table library, which uses the other constructor)
     */
    public SqlValueCompletionService(@Nullable IDataTableRef aTableRef, Supplier<Executor> aExecutorSupplier) {
        this.singleTableRef = aTableRef;
        this.libraryMembers = null;
        this.siblingsByAlias = null;
        this.primaryAlias = null;
        // In single-table mode the manager comes from the table itself and is null when there is
        // no table.
        this.manager = aTableRef == null ? null : aTableRef.getManager();
        this.executorSupplier = aExecutorSupplier;
    }

    /**
     * Multi-table mode: the completer serves any library member. Members are enumerated up front
     * (synchronously) keyed by upper-cased name; the table resolution and value scan stay
     * asynchronous.
     *
     * @param aLibraryRef all members of this library are offered
     * @param aManager resolves members to tables and drives the distinct-value scan
     */
    public SqlValueCompletionService(IDataTableLibraryRef aLibraryRef, IDataTableManager aManager,
                                     Supplier<Executor> aExecutorSupplier) {
        this(aLibraryRef, List.of(), aManager, aExecutorSupplier);
    }

    /**
     * Multi-table mode with one or more concrete sibling libraries' member sets. The primary
     * library is aliased by deriving from {@link IDataTableLibraryRef#getName()}; each sibling is
     * aliased from its own {@link IDataTableLibraryRef#getName() name}, deduplicated against earlier
     * aliases. Two sibling libraries yield two independent entries; a sibling sharing the primary's
     * URI is skipped (its members are already in {@link #libraryMembers}).
     *
     * @param aPrimary the main library whose members are offered without qualification
     * @param aSiblings concrete sibling libraries (already resolved by the caller); may be empty
     * @param aManager resolves members to tables and drives the distinct-value scan
     * @param aExecutorSupplier the executor for value-scan work
     */
    public SqlValueCompletionService(IDataTableLibraryRef aPrimary,
            Collection<? extends IDataTableLibraryRef> aSiblings,
            IDataTableManager aManager,
            Supplier<Executor> aExecutorSupplier) {
        this.singleTableRef = null;
        this.manager = aManager;
        this.executorSupplier = aExecutorSupplier;

        // 1) Primary alias from the library NAME slug.
        Set<String> taken = new HashSet<>();
        // The primary alias is derived first from an empty taken set, so it never yields to a
        // sibling; siblings are the ones deduplicated against it.
        String primary = SqlSchemaAlias.derive(aPrimary.getName(), taken);
        taken.add(primary);
        this.primaryAlias = primary;
        this.libraryMembers = enumerateMembers(aPrimary, aManager);

        // 2) One entry per distinct sibling library (by URI).
        Map<String, Map<String, ILibraryMemberRef>> siblings = new LinkedHashMap<>();
        if (aSiblings != null) {
            for (IDataTableLibraryRef sib : aSiblings) {
                // Only a sibling whose non-null URI equals the primary's is skipped. Two siblings
                // sharing a URI with each other both get their own alias and member map.
                if (sib == null || sameLibrary(sib, aPrimary)) {
                    continue; // a sibling may repeat the primary's URI
                }
                String alias = SqlSchemaAlias.derive(sib.getName(), taken);
                // The derived alias already avoids every entry in taken, so it is normally absent
                // here. It is added to taken only when the entry is created, which lets later
                // siblings avoid it.
                siblings.computeIfAbsent(alias, a -> {
                    taken.add(a);
                    return enumerateMembers(sib, aManager);
                });
            }
        }
        // The map is wrapped so the sibling set, with its insertion order, cannot change after
        // construction.
        this.siblingsByAlias = Collections.unmodifiableMap(siblings);
    }

    private static Map<String, ILibraryMemberRef> enumerateMembers(IDataTableLibraryRef aLibrary,
                                                                   IDataTableManager aManager) {
        Map<String, ILibraryMemberRef> members = new HashMap<>();
        try {
            // Names are keyed upper-cased, so names differing only by case collapse and the last
            // member enumerated wins. An enumeration failure is thrown out of the constructor.
            aManager.getLibraryMembers(aLibrary)
                    .forEach(m -> members.put(m.getName().toUpperCase(Locale.ROOT), m));
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to enumerate library members for completion", ex);
        }
        return members;
    }

    /** Same-library test by URI. */
    private static boolean sameLibrary(IDataTableLibraryRef aA, IDataTableLibraryRef aB) {
        String ua = aA.getUri();
        String ub = aB.getUri();
        return ua != null && ua.equals(ub);
    }

    /** The background executor for value-scan work; the common pool when none is supplied. */
    private Executor loader() {
        if (executorSupplier != null) {
            Executor e = executorSupplier.get();
            if (e != null) {
                return e;
            }
        }
        // The common pool is the fallback both when there is no supplier and when the supplier
        // returns null.
        return ForkJoinPool.commonPool();
    }

    /**
     * Resolves the distinct values for {@code aColumnName} against this completer's in-scope table
     * (single-table mode). Returns cached data on repeat calls; the scan itself runs on the
     * background executor.
     *
     * @param aColumnName the column to enumerate
     * @return a future resolving to the distinct values, most frequent first (empty if there is no
     *         in-scope table or no column name); the future completes exceptionally if the load fails
     */
    public CompletableFuture<List<ValueEntry>> valuesFor(String aColumnName) {
        if (aColumnName == null || aColumnName.isEmpty() || singleTableRef == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        // The key is upper-cased, so "name" and "NAME" share one future, and the first caller's
        // spelling is the one passed to the scan. A failed future stays in the cache, so later
        // calls for that column return the same failure and never retry.
        return cache.computeIfAbsent(aColumnName.toUpperCase(Locale.ROOT), k ->
                CompletableFuture.supplyAsync(() -> loadColumn(singleTableRef, aColumnName), loader()));
    }

    /**
     * Non-blocking lookup: returns the cached values synchronously, or {@code null} when not yet
     * loaded (the scan is fired on first use by {@link #valuesFor(String)}).
     */
    public @Nullable List<ValueEntry> cachedValuesFor(String aColumnName) {
        if (aColumnName == null || aColumnName.isEmpty()) {
            // Unlike valuesFor, this does not check for a single table, so with no in-scope table
            // the upper-cased key is simply never present and the result is null.
            return List.of();
        }
        return readCached(aColumnName.toUpperCase(Locale.ROOT));
    }

    /**
     * Resolves the distinct values for a column of a library member (multi-table mode). An unknown
     * member yields an empty list. Per-member and per-column results are cached independently.
     *
     * @param aMemberName the library member (some table in the library)
     * @param aColumnName the column to enumerate
     * @return a future resolving to the distinct values, most frequent first, or an empty list
     */
    public CompletableFuture<List<ValueEntry>> valuesFor(String aMemberName, String aColumnName) {
        return valuesFor(null, aMemberName, aColumnName);
    }

    /**
     * Non-blocking library-member lookup; see {@link #cachedValuesFor(String, String, String)}.
     */
    public @Nullable List<ValueEntry> cachedValuesFor(String aMemberName, String aColumnName) {
        return cachedValuesFor(null, aMemberName, aColumnName);
    }

    /**
     * Alias-aware asynchronous column values (mixed FROM). When {@code aSchemaAlias} is
     * non-null and names a sibling library, the member resolves against THAT library's member map;
     * otherwise it resolves against the primary library. The cache key is
     * {@code <alias|primary>/<MEMBER>/<COLUMN>} so same-named columns across two libraries stay independent.
     *
     * @param aSchemaAlias the library schema alias, or {@code null} for the primary
     * @param aMemberName the library member (some table in the owning library)
     * @param aColumnName the column to enumerate
     * @return a future resolving to the distinct values, most frequent first, or an empty list
     */
    public CompletableFuture<List<ValueEntry>> valuesFor(@Nullable String aSchemaAlias, String aMemberName, String aColumnName) {
        if (aMemberName == null || aColumnName == null || aMemberName.isEmpty() || aColumnName.isEmpty()
                || libraryMembers == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        ILibraryMemberRef member = resolveMember(aSchemaAlias, aMemberName);
        if (member == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        String key = libraryCacheKey(aSchemaAlias, aMemberName, aColumnName);
        // The member is resolved before computeIfAbsent, so an unknown member gets a fresh empty
        // future each time and is never cached. Once cached, a key keeps its future even if it
        // completed exceptionally.
        return cache.computeIfAbsent(key, k -> resolveAndLoad(member, aColumnName));
    }

    /**
     * Alias-aware non-blocking library-column lookup; see {@link #valuesFor(String, String, String)}.
     */
    public @Nullable List<ValueEntry> cachedValuesFor(@Nullable String aSchemaAlias, String aMemberName, String aColumnName) {
        // A missing name yields an empty list rather than null, so a caller cannot mistake it for
        // a pending load. Note that this does not check libraryMembers.
        if (aMemberName == null || aColumnName == null || aMemberName.isEmpty() || aColumnName.isEmpty()) {
            return List.of();
        }
        return readCached(libraryCacheKey(aSchemaAlias, aMemberName, aColumnName));
    }

    /**
     * Resolves a library member by upper-cased name, honouring the schema alias: a non-null
     * {@code aSchemaAlias} naming a sibling library resolves the member against that library's own
     * member map; {@code null} (or the primary alias) resolves against the primary library.
     */
    private @Nullable ILibraryMemberRef resolveMember(@Nullable String aSchemaAlias, String aMemberName) {
        String key = aMemberName.toUpperCase(Locale.ROOT);
        if (aSchemaAlias == null
                || (primaryAlias != null && primaryAlias.equalsIgnoreCase(aSchemaAlias))) {
            // libraryMembers is non-null here because valuesFor returns early when it is null.
            return Objects.requireNonNull(libraryMembers).get(key);
        }
        if (siblingsByAlias == null) {
            return null;
        }
        // The upper-cased lookup is tried first; sanitise is the fallback for aliases typed in a
        // form that the derived key does not match directly.
        Map<String, ILibraryMemberRef> sib = siblingsByAlias.get(aSchemaAlias.toUpperCase(Locale.ROOT));
        if (sib == null) {
            sib = siblingsByAlias.get(SqlSchemaAlias.sanitise(aSchemaAlias));
        }
        return sib == null ? null : sib.get(key);
    }

    /**
     * Cache key {@code <alias|primary>/<MEMBER>/<COL>}: a sibling alias uses its own (upper-cased);
     * the primary alias or {@code null} collapse to the constructor-time {@link #primaryAlias}.
     */
    private String libraryCacheKey(@Nullable String aSchemaAlias, String aMemberName, String aColumnName) {
        // The primary alias and null map to the same scope, so a qualified and an unqualified
        // reference to a primary member share one cache entry. Without a primary alias the scope
        // is empty and the key starts with "/".
        String scope = (aSchemaAlias == null
                || (primaryAlias != null && primaryAlias.equalsIgnoreCase(aSchemaAlias)))
                ? (primaryAlias == null ? "" : primaryAlias)
                : aSchemaAlias.toUpperCase(Locale.ROOT);
        return scope + "/" + aMemberName.toUpperCase(Locale.ROOT) + "/" + aColumnName.toUpperCase(Locale.ROOT);
    }

    /** Resolves the member's table (cached) then scans {@code aColumnName} on the background executor. */
    private CompletableFuture<List<ValueEntry>> resolveAndLoad(ILibraryMemberRef aMember, String aColumnName) {
        return tableRefFuture(aMember)
                .thenApplyAsync(ref -> loadColumn(ref, aColumnName), loader());
    }

    /** Resolves (and caches) the {@link IDataTableRef} for a library member on the background executor. */
    private CompletableFuture<IDataTableRef> tableRefFuture(ILibraryMemberRef aMember) {
        // Keyed by the owning library's alias and the upper-cased member name, so same-named
        // members of the primary and a sibling library each get their own resolved table reference.
        return tableRefCache.computeIfAbsent(memberScope(aMember) + "/" + aMember.getName().toUpperCase(Locale.ROOT), k ->
                CompletableFuture.supplyAsync(() -> loadTableRef(aMember), loader()));
    }

    /** The alias of the library whose member map holds {@code aMember}; empty when none does. */
    private String memberScope(ILibraryMemberRef aMember) {
        String key = aMember.getName().toUpperCase(Locale.ROOT);
        if (libraryMembers != null && libraryMembers.get(key) == aMember) {
            return primaryAlias == null ? "" : primaryAlias;
        }
        if (siblingsByAlias != null) {
            for (Map.Entry<String, Map<String, ILibraryMemberRef>> e : siblingsByAlias.entrySet()) {
                if (e.getValue().get(key) == aMember) {
                    return e.getKey();
                }
            }
        }
        return "";
    }

    private IDataTableRef loadTableRef(ILibraryMemberRef aMember) {
        try {
            // Objects.requireNonNull is used because manager is nullable, though it is only null
            // in single-table mode, where this path is never reached.
            return Objects.requireNonNull(manager).getDataTableRef(aMember, null, null);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to resolve data table for " + aMember.getName(), ex);
        }
    }

    /**
     * Loads the frequency table for {@code aColumnName} on {@code aRef} and reduces it to plain
     * {@link ValueEntry} rows. Delegates the distinct-value scan to {@link FilterByInSupport}.
     */
    private List<ValueEntry> loadColumn(IDataTableRef aRef, String aColumnName) {
        try {
            FilterByInSupport support = new FilterByInSupport(aRef, aColumnName);
            IDataTable freq = support.getFrequencyTable();
            return collect(freq);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to load distinct values for " + aColumnName, ex);
        }
    }

    /** Returns the completed cached list, or {@code null} if not yet loaded / not a success. */
    private @Nullable List<ValueEntry> readCached(String aCacheKey) {
        CompletableFuture<List<ValueEntry>> f = cache.get(aCacheKey);
        // Only a successful, finished future yields values; one still in flight or one that failed
        // both read as null here, so callers cannot tell those apart.
        if (f != null && f.isDone() && !f.isCompletedExceptionally()) {
            return f.getNow(null);
        }
        return null;
    }

    /**
     * Reduces a frequency {@link IDataTable} ({@code column0} = value, {@code column1} = count) to
     * {@link ValueEntry} rows, sorted most-frequent first, then by raw value. Skips missing/invalid
     * values.
     */
    private static List<ValueEntry> collect(IDataTable aFreqTable) {
        long rowCount = aFreqTable.getRowCount();
        // An empty table yields an empty list.
        if (rowCount <= 0) {
            return List.of();
        }
        // The capacity is clamped so that a row count above Integer.MAX_VALUE cannot wrap to a
        // negative int, which would make ArrayList throw.
        List<ValueEntry> out = new ArrayList<>((int) Math.min(rowCount, Integer.MAX_VALUE));
        for (long r = 0; r < rowCount; r++) {
            IDataTableRow row = aFreqTable.getRow(r);
            DataValueFormatted dv = row.getFormattedDataValue(0);
            if (dv == null || dv.isMissingOrInvalid()) {
                continue;
            }
            String decoded = dv.getFormattedValue();
            String raw = dv.getValueAsString();
            // Keep a decoded label only when it differs from the raw value.
            if (decoded != null && decoded.equals(raw)) {
                decoded = null;
            }
            long count = readCount(row);
            out.add(new ValueEntry(dv.getNativeValue(), decoded, count));
        }
        // Ties on count fall back to the raw string, so two values with equal counts always come
        // out in the same order and the list is deterministic between scans.
        out.sort((a, b) -> {
            int byCount = Long.compare(b.count(), a.count());
            if (byCount != 0) {
                return byCount;
            }
            return a.raw().getValueAsString().compareTo(b.raw().getValueAsString());
        });
        return Collections.unmodifiableList(out);
    }

    /** Reads the count column of a frequency row; 0 when missing or unparsable. */
    private static long readCount(IDataTableRow aRow) {
        try {
            IDataValue countVal = aRow.getDataValue(1);
            if (countVal == null || countVal.isMissingOrInvalid()) {
                return 0L;
            }
            Object raw = countVal.getValue();
            if (raw instanceof Number n) {
                return n.longValue();
            }
            // This handles a count that is stored as text rather than as a Number; a parse failure
            // falls through to the catch and reads as 0.
            return Long.parseLong(countVal.getValueAsString());
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
