package net.ralsania.dataviewer.ui.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/// Migrates remembered coreJ-check history selections.
///
/// The legacy form expressed the coreJ choice as the triple `CDISC Standard` /
/// `Standard Version` / `Rule Families`, but coreJ resolves rules by package id
/// (`<family>-<standard>-<version>`, e.g. `cdisc-sdtmig-3-3`). The current form
/// stores the `Rule Packages` property directly.
///
/// It is pass-through safe: on a store with no legacy data it returns
/// the values untouched, and running it again over its own output is a no-op.
public final class CoreCheckHistoryMigration {


	/// Legacy keys the rule selection was stored under.
	public static final String LEGACY_STANDARD = "CDISC Standard";
	public static final String LEGACY_VERSION  = "Standard Version";
	public static final String LEGACY_FAMILIES = "Rule Families";

	/// Key the rule selection is stored under now (the literal coreJ property name).
	public static final String RULE_PACKAGES = "Rule Packages";

	/// The retired cache keys: the coreJ user-cache dir ("CDISC Library Cache")
	/// and the pre-extracted metadata dir ("Pickle Cache").
	public static final String RETIRED_LIBRARY_CACHE = "CDISC Library Cache";

	public static final String RETIRED_PICKLE_CACHE = "Pickle Cache";

	/// The replacement target for the retired Pickle Cache source; the retired
	/// pair is dropped only when this property is declared.
	public static final String METADATA_STORE = "Metadata Store";

	/// The coreJ rule-family id used when no family was recorded.
	private static final String DEFAULT_FAMILY = "CDISC";


	private static final List<String> RETIRED_CACHE_KEYS = List.of(RETIRED_LIBRARY_CACHE, RETIRED_PICKLE_CACHE);

	/// Every key that marks a meaningful legacy selection.
	private static final List<String> LEGACY_KEYS = List.of(LEGACY_STANDARD, LEGACY_VERSION, LEGACY_FAMILIES);


	private CoreCheckHistoryMigration() {
	}


	/// The outcome of one migration pass.
	///
	/// @param values       the property map with every legacy key removed and,
	///                     when derivable, a `Rule Packages` entry added
	/// @param resolved     package ids verified against the rule corpus
	/// @param unresolved   derived package ids the corpus does not offer
	/// @param migrated     true when any legacy key was dropped
	/// @param universeKnown true when `Rule Packages` declared a choice list to
	///                     verify against
	public record Result(
		Map<String, String> values,
		List<String> resolved,
		List<String> unresolved,
		boolean migrated,
		boolean universeKnown,
		List<String> notes
	) {

		public Result {
			// Copies are taken so the result does not change if the caller later mutates the maps
			// or lists it passed in.
			values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
			resolved = List.copyOf(resolved);
			unresolved = List.copyOf(unresolved);
			notes = List.copyOf(notes);
		}

	}


	/// Migrate a stored value map. Idempotent and safe on absent input. Two
	/// independent transforms run in sequence, the notes coming from the
	/// later one:
	///
	/// 1. The legacy standard/version/family triple is re-expressed as a `Rule
	///    Packages` id. The derived id becomes user data, so it is verified
	///    against the wired property's choice universe rather than silently
	///    written: kept only when it resolves in the current corpus. When it
	///    does not, the key is still rewritten — re-running the migration
	///    cannot perform better — and the [Result#unresolved] names surface to
	///    the operator through [#describeUnresolved].
	/// 2. The retired cache source (see [#migrateRetiredCachePair]) is dropped.
	public static Result migrate(@Nullable Map<String, String> aStored, @Nullable List<Property> aProperties) {
		Map<String, String> stored = aStored != null ? aStored : Map.of();
		// The order matters. The cache-pair step works on the triple step's output, so legacy keys
		// are already gone when it runs.
		Result triple = migrateStandardTriple(stored, aProperties);
		Result cachePair = migrateRetiredCachePair(triple.values(), aProperties);
		// Only the cache-pair step produces notes, and only the triple step produces resolved and
		// unresolved ids. The merged result takes each from its source.
		return new Result(
			cachePair.values(),
			triple.resolved(),
			triple.unresolved(),
			triple.migrated() || cachePair.migrated(),
			triple.universeKnown(),
			cachePair.notes());
	}

	/// The legacy standard/version/family triple is re-expressed as a `Rule Packages`
	/// id. The derived id is user data, so it is verified against the wired
	/// property's choice universe rather than silently written: kept only when
	/// it resolves in the current corpus. When it does not, the key is still
	/// rewritten — re-running the migration cannot perform better — and the
	/// [Result#unresolved] names surface to the operator through
	/// [#describeUnresolved].
	@SuppressWarnings("PMD.InappropriateStringMethods")
	private static Result migrateStandardTriple(Map<String, String> aStored, @Nullable List<Property> aProperties) {
		Map<String, String> stored = aStored;
		if (!hasAnyKey(stored, LEGACY_KEYS)) {
			// When nothing is left to migrate, universeKnown is reported as true. This keeps
			// describeUnresolved from claiming the corpus was unreadable.
			return new Result(stored, List.of(), List.of(), false, true, List.of());
		}
		Property packagesProp = findByName(aProperties, RULE_PACKAGES);
		if (packagesProp == null) {
			// Unknown host: a running target may support the legacy keys, so
			// do not strip them or synthesise anything.
			return new Result(stored, List.of(), List.of(), false, true, List.of());
		}
		// All three legacy keys are removed even if no package id can be derived. Running the
		// migration again therefore returns the first case and is a no-op.
		Map<String, String> out = new LinkedHashMap<>(stored);
		for (String legacy : LEGACY_KEYS) {
			out.remove(legacy);
		}
		String existing = stored.get(RULE_PACKAGES);
		if (existing != null && !existing.isBlank()) {
			// An existing value always wins over a stale legacy leftover.
			return new Result(out, List.of(), List.of(), true, true, List.of());
		}
		String standard = normalise(stored.get(LEGACY_STANDARD));
		String version = normalise(stored.get(LEGACY_VERSION));
		// Both a standard and a version are needed to build an id. A family alone is dropped
		// without any replacement.
		if (standard.isEmpty() || version.isEmpty()) {
			return new Result(out, List.of(), List.of(), true, true, List.of());
		}
		// An empty or absent choice list means the candidates cannot be checked. In that case each
		// derived id is accepted as it is, and universeKnown=false reports this.
		List<String> universe = packagesProp.allowedValues() != null ? packagesProp.allowedValues() : List.of();
		boolean universeKnown = !universe.isEmpty();
		List<String> resolved = new ArrayList<>();
		List<String> unresolved = new ArrayList<>();
		for (String family : familiesOf(stored.get(LEGACY_FAMILIES))) {
			// Example: the families "CDISC, FDA", standard "SDTMIG" and version "3.3" give the
			// candidates cdisc-sdtmig-3-3 and fda-sdtmig-3-3.
			String candidate = family + "-" + standard + "-" + version;
			// matchIn returns the universe's own spelling, so the stored value uses the corpus
			// casing and not the candidate's.
			String match = universeKnown ? matchIn(universe, candidate) : candidate;
			if (match == null) {
				unresolved.add(candidate);
			} else if (!resolved.contains(match)) {
				resolved.add(match);
			}
		}
		if (!resolved.isEmpty()) {
			// If no family resolves, Rule Packages stays absent, even though the legacy keys were
			// already removed.
			out.put(RULE_PACKAGES, String.join(", ", resolved));
		}
		return new Result(out, List.copyOf(resolved), List.copyOf(unresolved), true, universeKnown, List.of());
	}

	/// Drops the retired cache directories, which fed coreJ straight from disk,
	/// bypassing the unified metadata store. The pair drops only when a
	/// `Metadata Store` source is declared; otherwise the property list is not
	/// recognised, and stripping the keys would destroy a value an
	/// unrecognised target may still use.
	private static Result migrateRetiredCachePair(Map<String, String> aStored, @Nullable List<Property> aProperties) {
		if (!hasAnyKey(aStored, RETIRED_CACHE_KEYS)) {
			return new Result(aStored, List.of(), List.of(), false, true, List.of());
		}
		if (findByName(aProperties, METADATA_STORE) == null) {
			return new Result(aStored, List.of(), List.of(), false, true, List.of());
		}
		Map<String, String> out = new LinkedHashMap<>(aStored);
		// Only the pickle directory is kept for the note. The library cache value is dropped
		// without a note.
		String pickleDir = out.remove(RETIRED_PICKLE_CACHE);
		out.remove(RETIRED_LIBRARY_CACHE);
		List<String> notes = new ArrayList<>(1);
		// A blank or absent pickle path produces no note, but the keys are still dropped.
		if (pickleDir != null && !pickleDir.isBlank()) {
			notes.add("The remembered " + RETIRED_PICKLE_CACHE + " (" + pickleDir.trim()
					+ ") no longer feeds coreJ runs: metadata now comes from the unified metadata store. "
					+ "Seed the store from that directory via Tools \u25B8 Update Metadata Cache\u2026 "
					+ "(\"Seed from a local folder\").");
		}
		return new Result(out, List.of(), List.of(), true, true, List.copyOf(notes));
	}

	/// A user-facing note describing what, if anything, could not be carried
	/// over — the legacy triple's unresolved packages and the retired-cache
	/// guidance.
	public static @Nullable String describeUnresolved(Result aResult) {
		List<String> parts = new ArrayList<>(2);
		// The branches exclude each other. When the corpus was unreadable, every candidate counts
		// as resolved, so the unresolved list is empty in that case anyway.
		if (!aResult.universeKnown() && !aResult.resolved().isEmpty()) {
			// The corpus could not be read, so the derived ids were kept
			// unverified — tell the operator which resolution they will get.
			parts.add("No rule corpus could be read, so the remembered coreJ selection was carried over "
					+ "unverified as " + String.join(", ", aResult.resolved())
					+ ". Set \"Rules Directory\" (or the corej.rules.dir system property) "
					+ "and check \"" + RULE_PACKAGES + "\" before running.");
		} else if (!aResult.unresolved().isEmpty()) {
			parts.add("The remembered coreJ selection maps to rule package(s) this rules corpus does not offer: "
					+ String.join(", ", aResult.unresolved())
					+ ". Pick the packages to run in \"" + RULE_PACKAGES + "\".");
		}
		parts.addAll(aResult.notes());
		// Returns null, not an empty string, when there is nothing to tell the user.
		return parts.isEmpty() ? null : String.join("\n\n", parts);
	}

	private static boolean hasAnyKey(Map<String, String> aStored, List<String> aKeys) {
		for (String key : aKeys) {
			if (aStored.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	private static @Nullable Property findByName(@Nullable List<Property> aProperties, String aName) {
		if (aProperties == null) {
			return null;
		}
		for (Property p : aProperties) {
			if (aName.equals(p.name())) {
				return p;
			}
		}
		return null;
	}

	/// The legacy form allowed a comma/newline-separated list of families; an
	/// empty value means the CDISC default.
	@SuppressWarnings("PMD.InappropriateStringMethods")
	private static List<String> familiesOf(@Nullable String aValue) {
		LinkedHashSet<String> out = new LinkedHashSet<>();
		if (aValue != null) {
			// A value that splits into no non-blank tokens, such as ", ,", also falls back to the
			// default family. The LinkedHashSet keeps first-seen order and removes
			// case-insensitive duplicates.
			for (String token : aValue.split("[\\r\\n,]")) {
				String trimmed = token.trim();
				if (!trimmed.isEmpty()) {
					out.add(trimmed.toLowerCase(Locale.ROOT));
				}
			}
		}
		if (out.isEmpty()) {
			out.add(DEFAULT_FAMILY.toLowerCase(Locale.ROOT));
		}
		return List.copyOf(out);
	}

	/// Normalise the `1.2`/`1_2`/`1 2` spelling variants of a version to the
	/// coreJ package-id form. The shape itself is coreJ's concern: a nonsense
	/// version normalises to a token the universe check simply rejects.
	private static String normalise(@Nullable String aValue) {
		if (aValue == null) {
			return "";
		}
		String trimmed = aValue.trim().toLowerCase(Locale.ROOT);
		// Runs of dots, underscores and whitespace become one hyphen, e.g. " 3._3 " gives "3-3".
		return trimmed.replaceAll("[._\\s]+", "-");
	}

	private static @Nullable String matchIn(List<String> aUniverse, String aCandidate) {
		for (String known : aUniverse) {
			if (known != null && known.equalsIgnoreCase(aCandidate)) {
				return known;
			}
		}
		return null;
	}

}
