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

/**
 * Upgrade of a persisted CORE check description that states the standard as three strings ({@value #LEGACY_STANDARD}, {@value #LEGACY_VERSION}, {@value
 * #LEGACY_FAMILIES}) to the single {@value #RULE_PACKAGES} selection.
 *
 * <p>The migration is soft: it never asks the user anything. Coordinates it cannot map to a rule package are reported in the result, and
 * {@link #describeUnresolved(Result)} turns them into a note for the user.
 *
 * <p>When the {@value #RULE_PACKAGES} property is declared, the legacy keys are always removed. Each legacy family is combined with the standard and version into a
 * {@code <family>-<standard>-<version>} candidate; when the property declares allowed values, only candidates found among them are kept, otherwise the candidates are
 * carried over unverified.
 */
public final class CoreCheckHistoryMigration {
	/** Retired persistence name: the CDISC standard. */
	public static final String LEGACY_STANDARD = "CDISC Standard";
	/** Retired persistence name: the standard version. */
	public static final String LEGACY_VERSION = "Standard Version";
	/** Retired persistence name: the rule families (authorities). */
	public static final String LEGACY_FAMILIES = "Rule Families";
	/** The selection attribute the migration maps to. */
	public static final String RULE_PACKAGES = "Rule Packages";

	/** The family assumed when the legacy value names none. */
	private static final String DEFAULT_FAMILY = "CDISC";

	private static final List<String> LEGACY_KEYS = List.of(LEGACY_STANDARD, LEGACY_VERSION, LEGACY_FAMILIES);

	private CoreCheckHistoryMigration() {
	}

	/**
	 * The outcome of a migration attempt.
	 *
	 * @param values      the resulting description attributes
	 * @param resolved    the rule packages the legacy selection maps to (empty when nothing matched or the selection was already set)
	 * @param unresolved  the candidate coordinates that the known universe of packages does not offer
	 * @param migrated    {@code true} when the legacy keys were present and were retired
	 * @param universeKnown {@code false} when the package property declared no allowed values, so the resolved packages could not be verified
	 */
	public record Result(Map<String, String> values, List<String> resolved, List<String> unresolved, boolean migrated, boolean universeKnown) {
		/**
		 * The compact constructor copies all three collections, so a caller's later changes to the
		 * maps or lists it passed never show through the result.
		 */
		public Result {
			values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
			resolved = List.copyOf(resolved);
			unresolved = List.copyOf(unresolved);
		}
	}

	/**
	 * Migrates the given stored values against the allowed values of the {@value #RULE_PACKAGES} property.
	 *
	 * @param storedValues the persisted description attributes (may be {@code null} or empty)
	 * @param properties   the available properties, searched for the {@value #RULE_PACKAGES} property (may be {@code null})
	 * @return the migration result
	 */
	public static Result migrate(final @Nullable Map<String, String> storedValues, final @Nullable List<Property> properties) {
		final Map<String, String> stored = storedValues != null ? storedValues : Map.of();
		// Values without any legacy key pass through untouched and report migrated false.
		if (!hasAnyLegacyKey(stored)) {
			return new Result(stored, List.of(), List.of(), false, true);
		}
		final Property packages = findByName(properties, RULE_PACKAGES);
		// Without the target property there is nowhere to migrate to, so the legacy keys are kept
		// rather than dropped.
		if (packages == null) {
			return new Result(stored, List.of(), List.of(), false, true);
		}

		final Map<String, String> out = new LinkedHashMap<>(stored);

		// The legacy keys are retired before the early returns below, so every later outcome
		// reports migrated true with them gone.
		for (final String key : LEGACY_KEYS) {
			out.remove(key);
		}

		final String existing = stored.get(RULE_PACKAGES);
		// An existing non-blank selection wins; the legacy coordinates are discarded without being
		// compared to it.
		if (existing != null && !existing.isBlank()) {
			return new Result(out, List.of(), List.of(), true, true);
		}

		final String standard = normalise(stored.get(LEGACY_STANDARD));
		final String version = normalise(stored.get(LEGACY_VERSION));
		if (standard.isEmpty() || version.isEmpty()) {
			// Without both a standard and a version there is no package coordinate to build.
			return new Result(out, List.of(), List.of(), true, true);
		}

		/*
		 * Each legacy family becomes the candidate FAMILY-STANDARD-VERSION. When the universe is
		 * known, only a coordinate it offers counts as a match; otherwise the candidate is kept as is.
		 */
		final List<String> declared = packages.allowedValues();
		final List<String> universe = declared != null ? declared : List.of();
		// A declared but empty list counts as unknown, the same as none, and the candidates are
		// then kept unverified.
		final boolean universeKnown = !universe.isEmpty();
		final List<String> resolved = new ArrayList<>();
		final List<String> unresolved = new ArrayList<>();
		for (final String family : familiesOf(stored.get(LEGACY_FAMILIES))) {
			// Example: standard "SDTM IG", version "3.4", families "FDA, PMDA" give
			// "fda-sdtm-ig-3-4" and "pmda-sdtm-ig-3-4".
			final String candidate = family + "-" + standard + "-" + version;
			// On a known universe the stored spelling of the matching entry is kept, not the
			// lower-case candidate.
			final String match = universeKnown ? matchIn(universe, candidate) : candidate;
			if (match == null) {
				unresolved.add(candidate);
				continue;
			}
			// Two families can match the same entry case-insensitively, so duplicates are dropped
			// while first-seen order is kept.
			if (!resolved.contains(match)) {
				resolved.add(match);
			}
		}
		// When nothing resolved the key stays absent rather than being set to an empty string.
		if (!resolved.isEmpty()) {
			out.put(RULE_PACKAGES, String.join(", ", resolved));
		}
		return new Result(out, List.copyOf(resolved), List.copyOf(unresolved), true, universeKnown);
	}

	/**
	 * Describes what the migration could not verify or satisfy, in a form fit for a one-time status note.
	 *
	 * @param result a migration result
	 * @return the user-facing note, or {@code null} when there is nothing to tell
	 */
	public static @Nullable String describeUnresolved(final Result result) {
		// Unverified carry-over is reported first and takes the place of the unresolved note; with
		// an unknown universe nothing is ever unresolved anyway.
		if (!result.universeKnown() && !result.resolved().isEmpty()) {
			return "No rule corpus could be read, so the remembered CORE selection was carried over unverified as "
					+ String.join(", ", result.resolved())
					+ ". Set \"Rules Directory\" (or the corej.rules.dir system property) and check \"" + RULE_PACKAGES + "\" before running.";
		}
		if (result.unresolved().isEmpty()) {
			return null;
		}
		return "The remembered CORE selection maps to rule package(s) this rules corpus does not offer: "
				+ String.join(", ", result.unresolved()) + ". Pick the packages to run in \"" + RULE_PACKAGES + "\".";
	}

	private static boolean hasAnyLegacyKey(final Map<String, String> storedValues) {
		for (final String key : LEGACY_KEYS) {
			if (storedValues.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	private static @Nullable Property findByName(final @Nullable List<Property> properties, final String name) {
		if (properties == null) {
			return null;
		}
		for (final Property property : properties) {
			if (name.equals(property.name())) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Splits the legacy multi-authority string (comma or line separated) into lower-case families. A value that names no family yields {@value #DEFAULT_FAMILY}.
	 */
	private static List<String> familiesOf(final @Nullable String value) {
		final LinkedHashSet<String> families = new LinkedHashSet<>();
		if (value != null) {
			// Splits on CR, LF and comma; "a,,b" or a trailing newline yield empty tokens that are
			// skipped below.
			for (final String token : value.split("[\\r\\n,]")) {
				final String family = token.trim();
				if (!family.isEmpty()) {
					families.add(family.toLowerCase(Locale.ROOT));
				}
			}
		}
		// An absent, blank or separator-only value still yields one candidate, under the default
		// family.
		if (families.isEmpty()) {
			families.add(DEFAULT_FAMILY.toLowerCase(Locale.ROOT));
		}
		// The set removes families that repeat after lower-casing, such as "FDA" and "fda".
		return List.copyOf(families);
	}

	private static String normalise(final @Nullable String value) {
		if (value == null) {
			return "";
		}
		// Example: " SDTM_IG 3.4 " becomes "sdtm-ig-3-4"; the family is only lower-cased and
		// trimmed, so its dots stay.
		final String trimmed = value.trim().toLowerCase(Locale.ROOT);
		// Runs of dots, underscores and whitespace become a single hyphen.
		return trimmed.replaceAll("[._\\s]+", "-");
	}

	/**
	 * Finds the universe entry equal to the candidate, ignoring case.
	 */
	private static @Nullable String matchIn(final List<String> universe, final String candidate) {
		for (final String option : universe) {
			// Null entries in the declared values are skipped rather than failing the match.
			if (option != null && option.equalsIgnoreCase(candidate)) {
				return option;
			}
		}
		return null;
	}
}
