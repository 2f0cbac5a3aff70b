package net.ralsania.dataviewer.ui.libview;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableManager;

import org.jspecify.annotations.Nullable;

/**
 * The checks the CORE check dialog runs on the entered values before it lets OK
 * finish.
 */
public final class CoreCheckValidation {

	/** Property names the checks read. */
	public static final String RULE_PACKAGES = "Rule Packages";

	static final String RULES_FILES = "Extra Rule Files";
	static final String METADATA_PRODUCTS = "Metadata Products";
	/** The two rule selections that may not both be filled. */
	static final String USE_RULES = "Use Rules";
	static final String EXCLUDE_RULES = "Exclude Rules";
	/** The dictionary store location. */
	static final String DICTIONARIES_DIR = "Dictionaries Directory";

	private CoreCheckValidation() {
	}

	/**
	 * Whether the entered values name a rule package or an extra rule file.
	 * Always {@code true} when rule packages are not offered.
	 */
	public static boolean hasSomethingToRun(@Nullable Map<String, String> aValues,
			@Nullable Set<String> aOffered) {
		// With no Rule Packages property there is nothing to require, so the run is never blocked
		// here.
		if (!offers(aOffered, RULE_PACKAGES)) {
			return true;
		}
		return !tokens(aValues, RULE_PACKAGES).isEmpty()
				|| !tokens(aValues, RULES_FILES).isEmpty();
	}

	/**
	 * Reports why OK must not close the dialog, or {@code null} when the run can
	 * be submitted.
	 *
	 * <p>Refused are: extra rule files without a rule package and without named
	 * metadata products, Use Rules together with Exclude Rules, and a named
	 * dictionary store that does not exist on this machine.</p>
	 */
	public static @Nullable String validateOnOk(@Nullable Map<String, String> aValues,
			@Nullable Set<String> aOffered, boolean aStoreIsOnThisMachine) {
		boolean hasPackages = !tokens(aValues, RULE_PACKAGES).isEmpty();
		boolean hasFiles = !tokens(aValues, RULES_FILES).isEmpty();
		// The rule applies only when both the package and metadata-product properties are offered;
		// otherwise the user had no way to satisfy it.
		if (offers(aOffered, RULE_PACKAGES) && offers(aOffered, METADATA_PRODUCTS)
				&& hasFiles && !hasPackages
				&& tokens(aValues, METADATA_PRODUCTS).isEmpty()) {
			return "Extra rule files carry no standards declaration, so the metadata to validate against cannot be derived from them. "
					+ "Either select a rule package as well, or name the metadata products explicitly on the Metadata tab.";
		}
		// Only Exclude Rules being offered is checked; Use Rules is read whether offered or not.
		if (offers(aOffered, EXCLUDE_RULES) && !tokens(aValues, USE_RULES).isEmpty()
				&& !tokens(aValues, EXCLUDE_RULES).isEmpty()) {
			return "\"Use Rules\" and \"Exclude Rules\" are mutually exclusive \u2014 the engine runs either a chosen subset or everything except "
					+ "a chosen subset, not both. Clear one of them.";
		}
		// The checks run in a fixed order and only the first problem is reported, so a later one
		// surfaces on the next OK.
		String missingStore = missingDictionaryStore(aValues, aOffered, aStoreIsOnThisMachine);
		return missingStore == null ? null
				: "The dictionary store \"" + missingStore + "\" does not exist.\n\n"
						+ "A store that is named but missing does not just skip the dictionary rules \u2014 it fails "
						+ "the whole validation run. Clear the field to use the store this application maintains, "
						+ "or point it at a directory that is there.";
	}

	/**
	 * The named dictionary store when it is checked on this machine and does not
	 * resolve to an existing directory.
	 *
	 * @return the trimmed offending value, or {@code null}
	 */
	static @Nullable String missingDictionaryStore(@Nullable Map<String, String> aValues,
			@Nullable Set<String> aOffered, boolean aStoreIsOnThisMachine) {
		// When the store is not checked on this machine, a local disk test says nothing about it,
		// so any value passes.
		if (!aStoreIsOnThisMachine || !offers(aOffered, DICTIONARIES_DIR)) {
			return null;
		}
		String raw = aValues != null ? aValues.get(DICTIONARIES_DIR) : null;
		if (raw == null || raw.isBlank()) {
			return null;
		}
		String path = raw.trim();
		// A value that does not parse as a path counts as missing too.
		Path resolved = localPathOrNull(path);
		// A directory that exists passes; a regular file, or a path that does not parse, is
		// reported as missing.
		return resolved != null && Files.isDirectory(resolved) ? null : path;
	}

	/**
	 * The filesystem path a value names, reading a {@code file:} URI as one.
	 *
	 * @return the path, or {@code null} for a missing, blank, or unparseable value
	 */
	static @Nullable Path localPathOrNull(@Nullable String aValue) {
		if (aValue == null || aValue.isBlank()) {
			return null;
		}
		String trimmed = aValue.trim();
		try {
			// The prefix test ignores case, so "FILE:/x" is read as a URI too; a relative URI
			// throws and yields null.
			return trimmed.regionMatches(true, 0, "file:", 0, 5) ? Path.of(URI.create(trimmed))
					: Path.of(trimmed);
		} catch (RuntimeException e) {
			return null; // the path or URI does not parse
		}
	}

	/**
	 * Whether the manager reports any dictionary types, taken as its dictionary
	 * store being on this machine.
	 */
	public static boolean storeIsOnThisMachine(@Nullable IDataTableManager aManager) {
		// A null manager counts as not local, which turns the dictionary-store check off.
		return aManager != null && !aManager.getDictionaryTypes().isEmpty();
	}

	private static boolean offers(@Nullable Set<String> aOffered, String aName) {
		// A null set offers every property.
		return aOffered == null || aOffered.contains(aName);
	}

	/** The property names a descriptor list declares, for a caller holding the list rather than a panel. */
	public static Set<String> offeredNames(@Nullable List<Property> aProperties) {
		if (aProperties == null) {
			// Returns an immutable empty set for null, but a mutable set otherwise.
			return Set.of();
		}
		Set<String> out = new LinkedHashSet<>();
		for (Property property : aProperties) {
			out.add(property.name());
		}
		return out;
	}

	/**
	 * A path list as entered: one locator per line (or comma-separated),
	 * whitespace trimmed and blanks dropped, order kept, duplicates removed.
	 */
	static List<String> tokens(@Nullable Map<String, String> aValues, String aKey) {
		String raw = aValues != null ? aValues.get(aKey) : null;
		if (raw == null || raw.isBlank()) {
			return List.of();
		}
		LinkedHashSet<String> out = new LinkedHashSet<>();
		// Line breaks and commas both separate entries, so "a, b\nb" gives [a, b]; a locator
		// holding a comma is split.
		for (String token : raw.split("[\\r\\n,]", 0)) {
			String trimmed = token.trim();
			if (!trimmed.isEmpty()) {
				out.add(trimmed);
			}
		}
		// An immutable copy, so callers cannot change the cached order or contents.
		return List.copyOf(new ArrayList<>(out));
	}
}
