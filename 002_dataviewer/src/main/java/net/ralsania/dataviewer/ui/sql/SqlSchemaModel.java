package net.ralsania.dataviewer.ui.sql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * Adapter that exposes a small schema-introspection API for SQL completion, over a single
 * {@link TableView} table or over one or more libraries.
 *
 * <p>Two shapes are supported:
 * <ul>
 *   <li><strong>Single-table</strong>: built from one table's meta. Knows only that table.</li>
 *   <li><strong>Library</strong>: built from {@link IDataTableLibraryRef}s plus an
 *       {@link IDataTableManager}. Table names are taken from
 *       {@link IDataTableManager#getLibraryMembers(IDataTableLibraryRef)} eagerly; column lists
 *       are fetched lazily via {@code getColumns} on the supplied executor the first time they
 *       are requested for a given table.</li>
 * </ul>
 *
 * <p>Library-shaped models are keyed on the derived schema alias (see {@link SqlSchemaAlias}).
 * {@code tableNames()} and {@code columnsOf(unqualified)} route to the
 * {@link #primaryAlias primary} (first-inserted) library; the
 * {@code columnsOf(schemaAlias, table)} overloads let callers that know the schema route to a
 * non-primary library. Each {@code LibraryView} owns its own column-loader cache.
 *
 * <p>For the headless case see {@link #forMeta(DataTableMeta)}.
 */
public final class SqlSchemaModel {

	/**
	 * @param name    physical table name
	 * @param label   display-friendly label (possibly empty, never null)
	 * @param uri     library-member URI, or {@code null} when none is known
	 * @param columns column list visible to the SQL completion popup
	 */
	public record TableEntry(String name, String label, @Nullable String uri,
			List<ColumnEntry> columns) {}

	/**
	 * @param name   column name
	 * @param label  column label (possibly empty, never null)
	 * @param type   column value type
	 * @param length column length from the column meta
	 */
	public record ColumnEntry(String name, String label, DataValueType type, int length) {}

	/** Single-table view; {@code null} for library-shaped models. */
	private final @Nullable TableEntry singleTable;
	/** Per-library views keyed by the derived schema alias; {@code null} for single-table models. */
	private final @Nullable Map<String, LibraryView> librariesByAlias;
	/** Alias of the first-inserted library — the target for unqualified lookups. */
	private final @Nullable String primaryAlias;

	private SqlSchemaModel(@Nullable TableEntry aSingleTable,
			@Nullable Map<String, LibraryView> aLibrariesByAlias,
			@Nullable String aPrimaryAlias) {
		singleTable = aSingleTable;
		librariesByAlias = aLibrariesByAlias;
		primaryAlias = aPrimaryAlias;
	}

	/**
	 * One library's table-name list plus its lazy column loader. Each {@link SqlSchemaModel}
	 * library-shaped instance carries one of these per loaded library.
	 *
	 * @param rawName        library name as returned by {@link IDataTableLibraryRef#getName()}
	 * @param tables         library-member name list, eager from
	 *                       {@link IDataTableManager#getLibraryMembers(IDataTableLibraryRef)}
	 * @param loader         lazy column loader over this library's members
	 */
	private record LibraryView(String rawName, List<TableEntry> tables, LibraryColumnLoader loader) {}

	/** Look-up helper that surfaces a clear error when an alias is missing from the map. */
	private LibraryView libraryViewFor(@Nullable String aAlias) {
		// Reached only in library mode; a null map here means a library-only path was called on a
		// single-table model.
		var byAlias = Objects.requireNonNull(librariesByAlias,
				"librariesByAlias is null outside library mode");
		return Objects.requireNonNull(byAlias.get(aAlias),
				() -> "no library view for alias " + aAlias);
	}

	/**
	 * A non-primary schema alias together with the raw library name it maps to.
	 */
	public record SchemaAliasEntry(String alias, String rawName) {}

	/**
	 * Build a single-table schema model from a table-bound {@link TableView}. The
	 * {@link TableEntry#uri()} field is populated from {@link TableView#getMember()} when
	 * present; views without a member produce a single-table model with a {@code null} URI.
	 */
	public static SqlSchemaModel forLibraryTable(TableView aView) {
		var m = aView.getMember();
		// A view with no member still builds a model; only the URI is left null.
		return forMeta(aView.getController().getTableMeta(),
				m == null ? null : m.getUri());
	}

	/**
	 * Build a single-table schema model directly from a {@link DataTableMeta}, without a URI.
	 */
	static SqlSchemaModel forMeta(DataTableMeta aMeta) {
		return forMeta(aMeta, null);
	}

	/**
	 * URI-aware overload; the given URI is stored on the single {@link TableEntry}.
	 */
	static SqlSchemaModel forMeta(DataTableMeta aMeta, @Nullable String aUri) {
		// Columns are read eagerly here, so single-table lookups never go through a future.
		var cols = aMeta.getAllColumns()
				.map(SqlSchemaModel::toColumnEntry)
				.toList();
		return new SqlSchemaModel(
				new TableEntry(nullToEmpty(aMeta.getName()), nullToEmpty(aMeta.getLabel()),
						aUri, cols),
				null, null);
	}

	/**
	 * Build a library-wide schema model for a single library. Equivalent to
	 * {@link #forLibraries(IDataTableLibraryRef, Collection, IDataTableManager, Supplier)
	 * forLibraries(aLibraryRef, List.of(), ...)}.
	 */
	public static SqlSchemaModel forLibrary(IDataTableLibraryRef aLibraryRef,
			IDataTableManager aManager, Supplier<Executor> aExecutorSupplier) {
		return forLibraries(aLibraryRef, List.of(), aManager, aExecutorSupplier);
	}

	/**
	 * Build a multi-library schema model. Library-member name lists are loaded eagerly;
	 * column loads happen on demand and are cached per library via
	 * {@link LibraryColumnLoader}.
	 *
	 * <p>The first inserted library in the result map ({@code aLibraryRef}) becomes the
	 * {@link #primaryAlias primary} target of {@link #tableNames()} and
	 * {@code columnsOf(unqualified)}. The aliases themselves are derived from each
	 * library's name via {@link SqlSchemaAlias#deriveAll(List)}.
	 *
	 * @param aLibraryRef primary library reference
	 * @param aSiblingLibraryRefs sibling library refs to attach next (insertion order
	 *        preserved); {@code null} entries and refs with the primary's URI are skipped
	 * @param aManager manager whose {@link IDataTableManager#getLibraryMembers(IDataTableLibraryRef)}
	 *        and {@code getColumns} feed the candidate lists
	 * @param aExecutorSupplier source of executors for async column loads; the common pool is
	 *        used when it yields {@code null}
	 */
	public static SqlSchemaModel forLibraries(IDataTableLibraryRef aLibraryRef,
			Collection<? extends IDataTableLibraryRef> aSiblingLibraryRefs,
			IDataTableManager aManager,
			Supplier<Executor> aExecutorSupplier) {
		var ordered = orderedLibraries(aLibraryRef, aSiblingLibraryRefs);
		var aliases = SqlSchemaAlias.deriveAll(
				ordered.stream().map(IDataTableLibraryRef::getName).toList());
		Map<String, LibraryView> byAlias = new LinkedHashMap<>();
		// Aliases are matched to libraries by position; deriveAll is given the names in the same
		// order as ordered.
		for (int i = 0; i < ordered.size(); i++) {
			byAlias.put(aliases.get(i), buildLibraryView(ordered.get(i), aManager, aExecutorSupplier));
		}
		// Index 0 is always the primary ref because orderedLibraries puts it first, so its alias
		// becomes the target of unqualified lookups.
		String primaryAlias = aliases.get(0);
		return new SqlSchemaModel(null,
				Collections.unmodifiableMap(byAlias),
				primaryAlias);
	}

	static List<IDataTableLibraryRef> orderedLibraries(IDataTableLibraryRef aPrimary,
			@Nullable Collection<? extends IDataTableLibraryRef> aSiblings) {
		List<IDataTableLibraryRef> ordered = new ArrayList<>();
		ordered.add(aPrimary);
		if (aSiblings != null) {
			for (var sib : aSiblings) {
				// Null siblings and siblings sharing the primary's URI are dropped, so the primary
				// never appears twice. Siblings that share a URI with each other are all kept.
				if (sib == null || sameLibrary(sib, aPrimary)) continue;
				ordered.add(sib);
			}
		}
		return ordered;
	}

	private static boolean sameLibrary(IDataTableLibraryRef aA, IDataTableLibraryRef aB) {
		var ua = aA.getUri();
		var ub = aB.getUri();
		// Refs with a null URI never count as the same library, so a sibling without a URI is kept
		// even if it points at the primary.
		return ua != null && ua.equals(ub);
	}

	private static LibraryView buildLibraryView(IDataTableLibraryRef aLibraryRef,
			IDataTableManager aManager, Supplier<Executor> aExecutorSupplier) {
		List<ILibraryMemberRef> members;
		try {
			// Member names are listed eagerly here, so an I/O failure makes the whole model
			// construction fail instead of leaving a partial schema.
			members = aManager.getLibraryMembers(aLibraryRef).map(m -> m).toList();
		} catch (IOException ex) {
			throw new UncheckedIOException("Failed to enumerate library members for completion schema", ex);
		}
		var tables = members.stream()
				.map(m -> new TableEntry(m.getName(), nullToEmpty(safeLabel(m)),
						m.getUri(),
						List.of()))
				.toList();
		var loader = new LibraryColumnLoader(aManager, members, aExecutorSupplier);
		// Copied so the table list exposed through tableNames() cannot be modified.
		return new LibraryView(aLibraryRef.getName(), List.copyOf(tables), loader);
	}

	private static @Nullable String safeLabel(ILibraryMemberRef aMember) {
		try {
			return aMember.getLabel();
		} catch (RuntimeException _) {
			return null;
		}
	}

	/** Returns the single-table entry; <strong>only</strong> valid for single-table models. */
	public TableEntry table() {
		if (singleTable == null) {
			throw new IllegalStateException("table() called on library-shaped schema; use tableNames()");
		}
		return singleTable;
	}

	/** Returns true if this model is multi-table (library mode). */
	public boolean isLibrary() {
		// The model is either single-table or library-shaped, never both; a non-null map alone
		// marks library mode.
		return librariesByAlias != null;
	}

	/** Returns the set of known tables (one entry for single-table models). */
	public List<TableEntry> tableNames() {
		if (singleTable != null) {
			return List.of(singleTable);
		}
		// library mode: returns the primary (first-inserted) library's tables. Multi-schema
		// callers route via tableNamesInSchema(alias) instead.
		return libraryViewFor(primaryAlias).tables();
	}

	/**
	 * Returns the schema alias for the primary (first-inserted) library, or {@code null}
	 * for single-table models.
	 */
	public @Nullable String primaryAlias() {
		return primaryAlias;
	}

	/**
	 * Resolve a schema name to the canonical schema alias stored in this model's map. The
	 * upper-cased name is tried first, then {@link SqlSchemaAlias#sanitise}.
	 *
	 * @return the matching map key, or empty if the name doesn't resolve to a known library
	 *         alias
	 */
	public java.util.Optional<String> resolveSchemaAlias(@Nullable String aRawAlias) {
		if (aRawAlias == null || librariesByAlias == null) return java.util.Optional.empty();
		var upperKey = aRawAlias.toUpperCase(java.util.Locale.ROOT);
		// The exact upper-cased key is tried before sanitising, so an alias that is already
		// canonical still matches even if sanitising would change it.
		if (librariesByAlias.containsKey(upperKey)) return java.util.Optional.of(upperKey);
		var sanitised = SqlSchemaAlias.sanitise(aRawAlias);
		return librariesByAlias.containsKey(sanitised)
				? java.util.Optional.of(sanitised) : java.util.Optional.empty();
	}

	/**
	 * List every non-primary alias in the schema map together with its raw library name.
	 * Returns an empty list for single-table models.
	 */
	public List<SchemaAliasEntry> schemaAliases() {
		if (librariesByAlias == null) return List.of();
		List<SchemaAliasEntry> out = new ArrayList<>(librariesByAlias.size());
		for (var e : librariesByAlias.entrySet()) {
			// The primary is left out because unqualified lookups already reach it.
			if (e.getKey().equals(primaryAlias)) continue;
			out.add(new SchemaAliasEntry(e.getKey(), e.getValue().rawName()));
		}
		return Collections.unmodifiableList(out);
	}

	/**
	 * Schema-aware variant of {@link #tableNames()}. Returns an empty list when the alias
	 * doesn't resolve.
	 */
	public List<TableEntry> tableNamesInSchema(String aAlias) {
		var resolved = resolveSchemaAlias(aAlias);
		if (resolved.isEmpty()) return List.of();
		return libraryViewFor(resolved.get()).tables();
	}

	/** Look up a known table by name (case-insensitive). */
	public java.util.Optional<TableEntry> findTable(String aName) {
		// Only the tables returned by tableNames() are searched, which in library mode means the
		// primary library alone.
		if (aName == null) return java.util.Optional.empty();
		for (var t : tableNames()) {
			if (t.name().equalsIgnoreCase(aName)) return java.util.Optional.of(t);
		}
		return java.util.Optional.empty();
	}

	/**
	 * Future-wrapped column list for {@code aTableName}. Library-mode models route to the
	 * {@link #primaryAlias primary} library; the multi-schema variant
	 * {@link #columnsOf(String, String)} routes by alias. Single-table models return an
	 * empty list on a table-name mismatch.
	 */
	public CompletableFuture<List<ColumnEntry>> columnsOf(String aTableName) {
		if (singleTable != null) {
			// A name mismatch gives a completed empty list, not null and not a failure, so callers
			// can always chain on the future.
			if (singleTable.name().equalsIgnoreCase(aTableName)) {
				return CompletableFuture.completedFuture(singleTable.columns());
			}
			return CompletableFuture.completedFuture(List.of());
		}
		// In library mode primaryAlias is always set, so this lookup only fails if the map and the
		// alias fall out of step.
		return libraryViewFor(primaryAlias).loader().columnsOf(aTableName);
	}

	/**
	 * Multi-schema variant of {@link #columnsOf(String)}: {@code aSchemaAlias == null}
	 * falls through to {@link #columnsOf(String)}; a non-{@code null} alias routes to that
	 * library's loader. An alias that doesn't resolve to a known library yields an empty
	 * list.
	 */
	public CompletableFuture<List<ColumnEntry>> columnsOf(@Nullable String aSchemaAlias,
			String aTableName) {
		if (aSchemaAlias == null) return columnsOf(aTableName);
		// Single-table models return an empty result for any alias, even one that matches the
		// table's own name.
		if (librariesByAlias == null) {
			// single-table models have no schemas; return empty rather than failing
			return CompletableFuture.completedFuture(List.of());
		}
		var resolved = resolveSchemaAlias(aSchemaAlias);
		if (resolved.isEmpty()) return CompletableFuture.completedFuture(List.of());
		return libraryViewFor(resolved.get()).loader().columnsOf(aTableName);
	}

	/**
	 * Non-blocking peek at already-cached columns for {@code aTableName}. Library-shaped
	 * models consult the primary library's loader cache and return {@code null} when the
	 * load is missing, in-flight, or completed exceptionally. Never triggers a load and
	 * never blocks. Single-table models look up by name match and return an empty list on
	 * mismatch. Multi-schema callers route via {@link #cachedColumnsOf(String, String)}.
	 */
	public @Nullable List<ColumnEntry> cachedColumnsOf(String aTableName) {
		if (singleTable != null) {
			// Single-table columns are built up front, so this never returns null, unlike the
			// library path.
			if (singleTable.name().equalsIgnoreCase(aTableName)) return singleTable.columns();
			return List.of();
		}
		return libraryViewFor(primaryAlias).loader().cachedColumnsOf(aTableName);
	}

	/**
	 * Multi-schema variant of {@link #cachedColumnsOf(String)} — {@code aSchemaAlias == null}
	 * falls through to {@link #cachedColumnsOf(String)}, an alias routes to that library's
	 * cache. See the async sibling for the schema-resolution semantics.
	 */
	public @Nullable List<ColumnEntry> cachedColumnsOf(@Nullable String aSchemaAlias,
			String aTableName) {
		if (aSchemaAlias == null) return cachedColumnsOf(aTableName);
		// Single-table models and unknown aliases return an empty list rather than null, so "no
		// such schema" reads as "no columns" instead of "not loaded yet".
		if (librariesByAlias == null) return List.of();
		var resolved = resolveSchemaAlias(aSchemaAlias);
		if (resolved.isEmpty()) return List.of();
		return libraryViewFor(resolved.get()).loader().cachedColumnsOf(aTableName);
	}

	private static ColumnEntry toColumnEntry(IDataTableColumnMeta aCol) {
		return new ColumnEntry(aCol.getName(), nullToEmpty(aCol.getLabel()), aCol.getType(), aCol.getLength());
	}

	private static String nullToEmpty(@Nullable String aValue) {
		return aValue == null ? "" : aValue;
	}

	/**
	 * Lazily loads column lists per table for a single library; caches each load against
	 * the upper-cased member name. Column loads run on the executor obtained from the
	 * supplied {@link Supplier}, falling back to the common pool; concurrent subscribers to
	 * the same table share the same future. Failed loads are evicted from the cache.
	 */
	static final class LibraryColumnLoader {
		private final IDataTableManager manager;
		private final Map<String, ILibraryMemberRef> membersByName;
		private final Supplier<Executor> executorSupplier;
		private final ConcurrentMap<String, CompletableFuture<List<ColumnEntry>>> cache =
				new ConcurrentHashMap<>();

		LibraryColumnLoader(IDataTableManager aManager, List<ILibraryMemberRef> aMembers,
				Supplier<Executor> aExecutorSupplier) {
			manager = aManager;
			// uppercase keys for case-insensitive lookup
			membersByName = new HashMap<>();
			for (var m : aMembers) {
				// Keys are upper-cased with Locale.ROOT so lookups stay case-insensitive
				// regardless of the default locale. If two members differ only in case, the later
				// one replaces the earlier.
				membersByName.put(m.getName().toUpperCase(java.util.Locale.ROOT), m);
			}
			executorSupplier = aExecutorSupplier;
		}

		CompletableFuture<List<ColumnEntry>> columnsOf(String aTableName) {
			if (aTableName == null) return CompletableFuture.completedFuture(List.of());
			// Uses the same upper-casing as the member map and the cache, so "orders" and "ORDERS"
			// share one cache slot and one load.
			var key = aTableName.toUpperCase(java.util.Locale.ROOT);
			var member = membersByName.get(key);
			if (member == null) {
				// unknown member name; return empty rather than throwing
				return cache.computeIfAbsent(key, _ -> CompletableFuture.completedFuture(List.of()));
			}
			// The future is stored before the load finishes, so concurrent callers for the same
			// table share one load instead of starting duplicates.
			var f = cache.computeIfAbsent(key, _ -> CompletableFuture.supplyAsync(
					() -> load(member), executor()));
			// Eviction uses remove(key, f) so a failed load only clears its own slot; a newer
			// future put there after the failure is left alone, and the next columnsOf call
			// retries.
			net.ralsania.datatable.help.AsyncSupport.fireAndForget(f.whenComplete((list, ex) -> {
				if (ex != null) cache.remove(key, f);
			}));
			return f;
		}

		/**
		 * Non-blocking peek at the cache slot for {@code aTableName}. Returns the resolved list
		 * only when the future has completed successfully; returns {@code null} when no
		 * future exists yet, when it's still in-flight, or when it completed exceptionally.
		 * Never triggers a load — {@link #columnsOf(String)} is the only entry-point that
		 * starts a load.
		 */
		@Nullable List<ColumnEntry> cachedColumnsOf(@Nullable String aTableName) {
			if (aTableName == null) return null;
			var f = cache.get(aTableName.toUpperCase(java.util.Locale.ROOT));
			// A future that is absent, still running or failed yields null, so callers can tell
			// "not loaded yet" apart from a table with no columns; getNow then never blocks.
			if (f == null || !f.isDone() || f.isCompletedExceptionally()) return null;
			return f.getNow(null);
		}

		private List<ColumnEntry> load(ILibraryMemberRef aMember) {
			try {
				return manager.getColumns(aMember)
						.map(c -> new ColumnEntry(c.getName(), nullToEmpty(c.getLabel()), c.getType(), c.getLength()))
						.toList();
			} catch (IOException ex) {
				// Wrapped as unchecked so it can be thrown from the supplyAsync lambda; the future
				// then completes exceptionally and its cache slot is evicted.
				throw new UncheckedIOException("Failed to load columns for " + aMember.getName(), ex);
			}
		}

		/**
		 * Asked again for every new load, so the supplier can hand out a different executor over
		 * time; a null supplier or a null result falls back to the common pool.
		 */
		private Executor executor() {
			if (executorSupplier != null) {
				var e = executorSupplier.get();
				if (e != null) return e;
			}
			return ForkJoinPool.commonPool();
		}
	}
}
