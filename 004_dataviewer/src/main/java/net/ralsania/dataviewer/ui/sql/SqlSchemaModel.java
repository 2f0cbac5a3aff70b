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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Lightweight, immutable description of a table's schema for the SQL
 * console's auto-completion subsystem. Expensive lookups (e.g.
 * {@link IDataTableManager#getColumns}) run on an executor and return a
 * {@link CompletableFuture}.
 *
 * <p>Two construction modes:</p>
 * <ul>
 *   <li><b>Table-shaped.</b> {@link #forLibraryTable} or {@link #forMeta}
 *       wrap a known {@link DataTableMeta} so column completion is
 *       instant and {@link #tableNames()} returns
 *       a single entry.  {@link #table()} returns the bound table.
 *   <li><b>Library-shaped.</b> {@link #forLibrary} stores a list of
 *       {@link ILibraryMemberRef} tables. Column lookups call
 *       {@link IDataTableManager#getColumns(ILibraryMemberRef)} lazily
 *       on an executor and cache the result for the model's lifetime.
 * </ul>
 *
 * <p><b>Library mode: alias map.</b> A
 * {@link #forLibraries} builds the multi-source variant: the caller
 * supplies a primary library plus zero or more sibling refs.
 * Each library is mapped to a unique libSQL schema
 * alias derived from its name (see {@link SqlSchemaAlias}). Tables are
 * exposed alias-qualified through {@link #tableNamesInSchema(String)}
 * and {@link #columnsOf(String, String)}; boundary lookups by raw
 * library name go through {@link #resolveSchemaAlias(String)} so both
 * the alias and the raw name resolve to the same alias entry.</p>
 */
public class SqlSchemaModel {

    /**
     * Exactly one mode is populated: either singleTable is non-null, or librariesByAlias and
     * primaryAlias are non-null.
     */
    private final @Nullable TableEntry          singleTable;
    /** Non-null only in library mode; insertion-ordered (alias → entry). */
    private final @Nullable Map<String, LibraryView> librariesByAlias;
    /**
     * Alias of the primary library — the one whose tables back the
     * un-qualified {@link #tableNames()}, {@link #columnsOf(String)} and
     * {@link #cachedColumnsOf(String)} shims. Null in table mode.
     */
    private final @Nullable String             primaryAlias;

    /**
     * Per-library bundle persisted in {@link #librariesByAlias}: the
     * library's raw name (for popup display), its member table list, and
     * its lazy column loader.
     */
    private record LibraryView(
            String                rawName,
            List<TableEntry>      tables,
            LibraryColumnLoader   loader) {}

    /**
     * Accessor with a clear error if the instance is table-shaped.
     */
    private LibraryView libraryViewFor(@Nullable String aAlias) {
        // Called only after mode checks; a null map or unknown alias here throws
        // NullPointerException with the given message.
        Map<String, LibraryView> byAlias = Objects.requireNonNull(librariesByAlias,
                "librariesByAlias is null outside library mode");
        return Objects.requireNonNull(byAlias.get(aAlias),
                () -> "no library view for alias " + aAlias);
    }

    /**
     * One sibling-library alias entry, returned by
     * {@link #schemaAliases()} for popup construction.
     *
     * @param   alias   libSQL-safe schema alias.
     * @param   rawName human-readable library name (used as popup label).
     */
    public record SchemaAliasEntry(String alias, String rawName) {}

    /**
     * A table's identity and columns.
     *
     * @param   name    un-quoted table name (e.g. {@code ORDERS}).
     * @param   label   human label; empty string when unlabelled.
     * @param   uri     library-entry URI for library-mode entries, or
     *                  {@code null} when the table is not backed by a
     *                  library entry.
     * @param   columns columns in declared order.
     */
    public record TableEntry(String name, String label,
            @Nullable String uri, List<ColumnEntry> columns) {}

    /**
     * One column — name, optional human label, and declared type/length.
     *
     * @param   name    un-quoted column name.
     * @param   label   human label, or empty string when unlabelled.
     * @param   type    declared data value type.
     * @param   length  declared length.
     */
    public record ColumnEntry(String name, String label, DataValueType type, int length) {}

    // =========================================================
    // Construction
    // =========================================================

    private SqlSchemaModel(@Nullable TableEntry aSingleTable,
            @Nullable Map<String, LibraryView> aLibrariesByAlias,
            @Nullable String aPrimaryAlias) {
        singleTable = aSingleTable;
        librariesByAlias = aLibrariesByAlias;
        primaryAlias = aPrimaryAlias;
    }

    /**
     * Build a schema from an open {@link TableView}, using the meta the
     * view's controller already holds.
     */
    public static SqlSchemaModel forLibraryTable(TableView aView) {
        // A view without a library member yields a table-shaped model with a null URI.
        ILibraryMemberRef m = aView.getMember();
        return forMeta(aView.getController().getTableMeta(), m == null ? null : m.getUri());
    }

    /**
     * Build a schema directly from a {@link DataTableMeta} without a URI.
     */
    static SqlSchemaModel forMeta(DataTableMeta aMeta) {
        return forMeta(aMeta, null);
    }

    /**
     * Build a schema from a {@link DataTableMeta} + the library-entry URI
     * (or {@code null} when the table is not backed by a library entry).
     */
    static SqlSchemaModel forMeta(DataTableMeta aMeta, @Nullable String aUri) {
        // Column order follows getAllColumns, and the resulting list is unmodifiable.
        List<ColumnEntry> cols = aMeta.getAllColumns()
                .map(SqlSchemaModel::toColumnEntry)
                .toList();
        return new SqlSchemaModel(
                new TableEntry(nullToEmpty(aMeta.getName()),
                        nullToEmpty(aMeta.getLabel()),
                        aUri,
                        cols),
                null,
                null);
    }

    /**
     * Build a single-library schema from an
     * {@link IDataTableLibraryRef} and its owning manager. Equivalent to
     * {@code forLibraries(aLibraryRef, List.of(), aManager, aExecutorSupplier)}.
     */
    public static SqlSchemaModel forLibrary(IDataTableLibraryRef aLibraryRef,
            IDataTableManager aManager, Supplier<Executor> aExecutorSupplier) {
        return forLibraries(aLibraryRef, List.of(), aManager, aExecutorSupplier);
    }

    /**
     * Build a multi-library schema. The primary library is enumerated and
     * registered under an alias derived via {@link SqlSchemaAlias};
     * each sibling library is similarly enumerated and registered. The
     * primary library's alias is exposed through
     * {@link #primaryAlias()} and is the implicit-mode schema for
     * un-qualified {@link #tableNames()} / {@link #columnsOf(String)}
     * calls.
     *
     * @param   aPrimary        the library backing the current editor
     *                          tab.
     * @param   aSiblings       other mounted libraries to also expose
     *                          under their own aliases. May be empty or
     *                          null. Entries with the same URI as
     *                          {@code aPrimary} are silently dropped.
     * @param   aManager        manager used to enumerate members and
     *                          load columns lazily.
     * @param   aExecutorSupplier supplies the executor for column loads.
     */
    public static SqlSchemaModel forLibraries(IDataTableLibraryRef aPrimary,
            Collection<? extends IDataTableLibraryRef> aSiblings,
            IDataTableManager aManager, Supplier<Executor> aExecutorSupplier) {
        // Linked-hash keeps the libraries in insertion order.
        Map<String, LibraryView> byAlias = new LinkedHashMap<>();
        // This holds aliases handed out so far, so each later library derives against them and
        // gets a distinct alias.
        Set<String> taken = new HashSet<>();

        // The primary library is registered first, so it keeps the unsuffixed alias when a sibling
        // sanitises to the same name.
        String primaryAlias = SqlSchemaAlias.derive(aPrimary.getName(), taken);
        taken.add(primaryAlias);
        byAlias.put(primaryAlias, buildLibraryView(aPrimary, aManager, aExecutorSupplier));

        if (aSiblings != null) {
            for (IDataTableLibraryRef sib : aSiblings) {
                // Duplicates are judged by URI only; a sibling whose URI is null is never treated
                // as the primary.
                if (sib == null || sameLibrary(sib, aPrimary)) {
                    continue;
                }
                String alias = SqlSchemaAlias.derive(sib.getName(), taken);
                // derive already avoids taken aliases, so the absent branch always runs; the set
                // is updated inside it so that the next sibling sees this alias.
                byAlias.computeIfAbsent(alias, a -> {
                    taken.add(a);
                    // Building a view enumerates members synchronously and can throw
                    // UncheckedIOException, which aborts construction of the whole model.
                    return buildLibraryView(sib, aManager, aExecutorSupplier);
                });
            }
        }
        return new SqlSchemaModel(null,
                Collections.unmodifiableMap(byAlias),
                primaryAlias);
    }

    /** Identity check used to drop sibling refs that name the primary library. */
    private static boolean sameLibrary(IDataTableLibraryRef aA, IDataTableLibraryRef aB) {
        String ua = aA.getUri();
        String ub = aB.getUri();
        return ua != null && ua.equals(ub);
    }

    /** Build one library's {@link LibraryView} (tables + lazy loader). */
    private static LibraryView buildLibraryView(IDataTableLibraryRef aLibraryRef,
            IDataTableManager aManager, Supplier<Executor> aExecutorSupplier) {
        List<ILibraryMemberRef> members;
        try {
            // Enumeration happens eagerly at construction and on the calling thread; only column
            // loads are deferred.
            members = aManager.getLibraryMembers(aLibraryRef).map(m -> (ILibraryMemberRef) m).toList();
        } catch (IOException ex) {
            throw new UncheckedIOException(
                    "Failed to enumerate library members for completion schema", ex);
        }
        // Tables carry an empty column list here; real columns come only from the loader.
        List<TableEntry> tables = members.stream()
                .map(m -> new TableEntry(m.getName(), nullToEmpty(safeLabel(m)),
                        m.getUri(), List.of()))
                .toList();
        LibraryColumnLoader loader = new LibraryColumnLoader(aManager, members, aExecutorSupplier);
        return new LibraryView(aLibraryRef.getName(), List.copyOf(tables), loader);
    }

    /**
     * A label that throws a RuntimeException is treated as absent, so one bad member does not
     * break the table list.
     */
    private static @Nullable String safeLabel(ILibraryMemberRef aMember) {
        try {
            return aMember.getLabel();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // =========================================================
    // Accessors
    // =========================================================

    /**
     * The bound table in table mode. Throws
     * {@link IllegalStateException} if called on a library-shaped model.
     */
    public TableEntry table() {
        if (singleTable == null) {
            throw new IllegalStateException(
                    "table() called on library-shaped schema; use tableNames()");
        }
        return singleTable;
    }

    /** True when this is a library-shaped (multi-table) schema. */
    public boolean isLibrary() {
        return librariesByAlias != null;
    }

    /**
     * Tables in the schema. One entry for table-shaped schemas; one per
     * member table of the primary library for library-shaped schemas.
     */
    public List<TableEntry> tableNames() {
        if (singleTable != null) {
            return List.of(singleTable);
        }
        // In library mode this returns only the primary library's tables; sibling tables need
        // tableNamesInSchema.
        return libraryViewFor(primaryAlias).tables();
    }

    /**
     * Alias of the primary library (the one backing un-qualified
     * {@link #tableNames()} / {@link #columnsOf(String)}). Null in table
     * mode.
     */
    public @Nullable String primaryAlias() {
        return primaryAlias;
    }

    /**
     * Resolve a raw schema reference ({@code aRawAlias}) to the alias of
     * a mounted library. Returns {@link Optional#empty()} when
     * {@code aRawAlias} doesn't match any mounted library, when
     * {@code aRawAlias} is {@code null}, or in table mode.
     *
     * <p>Lookups try the upcased alias as the key first (canonical
     * shape) and then {@link SqlSchemaAlias#sanitise(String)} of the raw
     * name so a library's display name still resolves correctly.</p>
     */
    public Optional<String> resolveSchemaAlias(@Nullable String aRawAlias) {
        if (aRawAlias == null || librariesByAlias == null) {
            return Optional.empty();
        }
        // The exact upper-cased key is tried first; for example, "sales" resolves to SALES.
        String key = aRawAlias.toUpperCase(Locale.ROOT);
        if (librariesByAlias.containsKey(key)) {
            return Optional.of(key);
        }
        // As a fallback the raw display name is sanitised, so "My Lib" resolves to MY_LIB;
        // suffixed duplicates such as MY_LIB_2 are reachable only by their alias.
        String sanitised = SqlSchemaAlias.sanitise(aRawAlias);
        return librariesByAlias.containsKey(sanitised)
                ? Optional.of(sanitised)
                : Optional.empty();
    }

    /**
     * Sibling-library alias entries — every entry in the alias map
     * except {@link #primaryAlias()}. Used by the auto-complete popup
     * builder to emit {@code ALIAS.TABLE} virtual entries and
     * {@code ALIAS  —  RawName} schema entries. Empty in table mode and
     * empty in single-library mode.
     */
    public List<SchemaAliasEntry> schemaAliases() {
        if (librariesByAlias == null) {
            return List.of();
        }
        List<SchemaAliasEntry> out = new ArrayList<>(librariesByAlias.size());
        for (Map.Entry<String, LibraryView> e : librariesByAlias.entrySet()) {
            // The primary library is skipped, so a single-library model returns an empty list.
            if (e.getKey().equals(primaryAlias)) {
                continue;
            }
            out.add(new SchemaAliasEntry(e.getKey(), e.getValue().rawName()));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Tables in a specific schema (libSQL alias). Returns an empty list
     * when the model is table-shaped or {@code aAlias} doesn't match a
     * mounted library.
     */
    public List<TableEntry> tableNamesInSchema(String aAlias) {
        Optional<String> resolved = resolveSchemaAlias(aAlias);
        if (resolved.isEmpty()) {
            return List.of();
        }
        return libraryViewFor(resolved.get()).tables();
    }

    /** Lookup a table by exact (case-insensitive) name; empty if not found. */
    public Optional<TableEntry> findTable(String aName) {
        // Matching is only against the primary library's tables, or against the single table in
        // table mode.
        if (aName == null) {
            return Optional.empty();
        }
        for (TableEntry t : tableNames()) {
            if (t.name().equalsIgnoreCase(aName)) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }

    /**
     * Resolve {@code aTableName}'s columns. Table-shaped models complete
     * synchronously from the cached {@link DataTableMeta}; library-shaped
     * models call {@link IDataTableManager#getColumns(ILibraryMemberRef)}
     * lazily on an executor and cache the result. Returns the empty list
     * when the table is unknown.
     */
    public CompletableFuture<List<ColumnEntry>> columnsOf(String aTableName) {
        if (singleTable != null) {
            // A name mismatch in table mode returns an empty list rather than a failure.
            if (singleTable.name().equalsIgnoreCase(aTableName)) {
                return CompletableFuture.completedFuture(singleTable.columns());
            }
            return CompletableFuture.completedFuture(List.of());
        }
        return libraryViewFor(primaryAlias).loader().columnsOf(aTableName);
    }

    /**
     * Columns lookup that optionally scopes to a different schema.
     * Used by the qualified-form completion path: when the user typed
     * {@code ALIAS.} the popup queries the
     * schema for table-list completion, and subsequent
     * {@code ALIAS.TABLE.} keystrokes route through this overload to
     * fetch the matching sibling-library columns.
     *
     * @param   aSchemaAlias schema to resolve against, or {@code null}
     *                       to fall back to the no-qualifier behaviour.
     * @param   aTableName   un-quoted table name.
     * @return  future resolving to the table's columns; empty when the
     *          schema/table is unknown or the model is table-shaped.
     */
    public CompletableFuture<List<ColumnEntry>> columnsOf(@Nullable String aSchemaAlias,
            String aTableName) {
        if (aSchemaAlias == null) {
            return columnsOf(aTableName);
        }
        // A qualified lookup against a table-shaped model always yields an empty list.
        if (librariesByAlias == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        Optional<String> resolved = resolveSchemaAlias(aSchemaAlias);
        if (resolved.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        return libraryViewFor(resolved.get()).loader().columnsOf(aTableName);
    }

    /**
     * Cached columns for {@code aTableName}, or {@code null} when the
     * columns haven't been loaded yet. Synchronous.
     */
    public @Nullable List<ColumnEntry> cachedColumnsOf(String aTableName) {
        // Table mode is never "not yet loaded", so null is returned only in library mode.
        if (singleTable != null) {
            if (singleTable.name().equalsIgnoreCase(aTableName)) {
                return singleTable.columns();
            }
            return List.of();
        }
        return libraryViewFor(primaryAlias).loader().cachedColumnsOf(aTableName);
    }

    /**
     * Cached-columns lookup scoped to a specific schema alias. Mirrors
     * {@link #columnsOf(String, String)} but synchronous. Returns
     * {@code null} when the columns haven't been loaded yet.
     *
     * @param   aSchemaAlias schema to resolve against, or {@code null}
     *                       to fall back to the no-qualifier behaviour.
     * @param   aTableName   un-quoted table name.
     * @return  cached columns, {@code null} when not yet loaded, or an
     *          empty list when the schema is unknown or the model is
     *          table-shaped.
     */
    public @Nullable List<ColumnEntry> cachedColumnsOf(@Nullable String aSchemaAlias,
            String aTableName) {
        if (aSchemaAlias == null) {
            return cachedColumnsOf(aTableName);
        }
        if (librariesByAlias == null) {
            return List.of();
        }
        Optional<String> resolved = resolveSchemaAlias(aSchemaAlias);
        if (resolved.isEmpty()) {
            return List.of();
        }
        return libraryViewFor(resolved.get()).loader().cachedColumnsOf(aTableName);
    }

    // =========================================================
    // Helpers
    // =========================================================

    private static ColumnEntry toColumnEntry(IDataTableColumnMeta aCol) {
        return new ColumnEntry(
                aCol.getName(),
                nullToEmpty(aCol.getLabel()),
                aCol.getType(),
                aCol.getLength());
    }

    private static String nullToEmpty(@Nullable String aValue) {
        return aValue == null ? "" : aValue;
    }

    // =========================================================
    // Lazy column loader
    // =========================================================

    /**
     * Caches per-table column lookups for one library. Keys are the
     * upper-cased table names. Unknown tables cache as empty lists; a
     * failed load stays cached as a failed future.
     */
    static final class LibraryColumnLoader {

        private final IDataTableManager                             manager;
        private final Map<String, ILibraryMemberRef>                membersByName;
        private final Supplier<Executor>                            executorSupplier;
        private final ConcurrentMap<String, CompletableFuture<List<ColumnEntry>>> cache
                = new ConcurrentHashMap<>();

        /**
         * Member names are keyed case-insensitively, so two members differing only by case
         * collapse into one, with the last one winning.
         */
        LibraryColumnLoader(IDataTableManager aManager,
                List<ILibraryMemberRef> aMembers,
                Supplier<Executor> aExecutorSupplier) {
            manager          = aManager;
            membersByName    = new HashMap<>();
            for (ILibraryMemberRef m : aMembers) {
                membersByName.put(m.getName().toUpperCase(Locale.ROOT), m);
            }
            executorSupplier = aExecutorSupplier;
        }

        CompletableFuture<List<ColumnEntry>> columnsOf(String aTableName) {
            if (aTableName == null) {
                return CompletableFuture.completedFuture(List.of());
            }
            String key = aTableName.toUpperCase(Locale.ROOT);
            ILibraryMemberRef member = membersByName.get(key);
            if (member == null) {
                // Unknown names are cached as well, so repeated lookups of a typo reuse one
                // completed future.
                return cache.computeIfAbsent(key,
                        s -> CompletableFuture.completedFuture(List.of()));
            }
            // computeIfAbsent ensures each table is loaded at most once; a failed future stays
            // cached and is never retried.
            return cache.computeIfAbsent(key,
                    s -> CompletableFuture.supplyAsync(() -> load(member), executor()));
        }

        /** Synchronous peek; returns null when not yet loaded. */
        @Nullable List<ColumnEntry> cachedColumnsOf(@Nullable String aTableName) {
            if (aTableName == null) {
                return null;
            }
            CompletableFuture<List<ColumnEntry>> f = cache.get(aTableName.toUpperCase(Locale.ROOT));
            // Pending and failed loads both read as null, so callers cannot tell "loading" apart
            // from "failed".
            if (f == null || !f.isDone() || f.isCompletedExceptionally()) {
                return null;
            }
            return f.getNow(null);
        }

        private List<ColumnEntry> load(ILibraryMemberRef aMember) {
            try {
                return manager.getColumns(aMember)
                        .map(c -> new ColumnEntry(
                                c.getName(),
                                nullToEmpty(c.getLabel()),
                                c.getType(),
                                c.getLength()))
                        .toList();
            } catch (IOException ex) {
                throw new UncheckedIOException(
                        "Failed to load columns for " + aMember.getName(), ex);
            }
        }

        /**
         * The executor is resolved on each load, and the common pool is the fallback when the
         * supplier is absent or returns null.
         */
        private Executor executor() {
            if (executorSupplier != null) {
                Executor e = executorSupplier.get();
                if (e != null) {
                    return e;
                }
            }
            return ForkJoinPool.commonPool();
        }
    }
}
