package net.ralsania.dataviewer.ui.stored;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the stored-settings sources of a data set, ordered from most
 * specific (data set) to most generic (global). Read-only.
 */
public final class StoredSettingsResolver {

	/**
	 * One resolved source.
	 *
	 * @param level the scope of the entry
	 * @param sourceName the human-readable scope name for reports and dialogs
	 * @param entry the stored entry
	 */
	public record Source(StoredTableEntry.Level level, String sourceName, StoredTableEntry entry) {
	}

	private StoredSettingsResolver() {
	}

	/**
	 * @param aSettings the settings to resolve against
	 * @param aManagerId the manager id of the connection
	 * @param aTableUri the table URI, or null when unavailable
	 * @param aLibraryUri the library URI, or null when not opened from a library
	 * @param aLibraryName the library display name for messages, or null
	 * @return the stored sources with parts, most specific first; empty when none exist
	 */
	public static List<Source> resolve(StoredTableSettings aSettings, String aManagerId, @Nullable String aTableUri,
			@Nullable String aLibraryUri, @Nullable String aLibraryName) {
		List<Source> out = new ArrayList<>();
		// Sources are appended from most specific to most generic; callers rely on that order, and
		// each level contributes at most one entry.
		if (aTableUri != null) {
			aSettings.find(StoredTableEntry.Level.DATASET, aManagerId, aTableUri)
					.filter(StoredTableEntry::hasParts)
					.ifPresent(e -> out.add(new Source(StoredTableEntry.Level.DATASET, "data set", e)));
		}
		if (aLibraryUri != null) {
			// Library entries match when the normalised stored key equals the
			// normalised library URI.
			String key = LibraryKeys.normalise(aManagerId, aLibraryUri);
			aSettings.stream()
					.filter(e -> e.getLevel() == StoredTableEntry.Level.LIBRARY
							&& e.getManagerId().equals(aManagerId)
							&& LibraryKeys.normalise(aManagerId, e.getKey())
									.equals(key))
					.filter(StoredTableEntry::hasParts)
					.findFirst()
					.ifPresent(e -> out.add(new Source(StoredTableEntry.Level.LIBRARY,
							"library " + (aLibraryName != null ? aLibraryName : aLibraryUri), e)));
		}
		// The global entry is looked up under an empty manager id and empty key, the same form
		// toEntry writes at GLOBAL scope.
		aSettings.find(StoredTableEntry.Level.GLOBAL, "", "")
				.filter(StoredTableEntry::hasParts)
				.ifPresent(e -> out.add(new Source(StoredTableEntry.Level.GLOBAL, "global", e)));
		return out;
	}

	/**
	 * Checks for a data set entry without a full {@link #resolve}.
	 *
	 * @param aSettings the settings to check
	 * @param aManagerId the manager id of the connection
	 * @param aTableUri the table URI, or null when unavailable (then false)
	 * @return true iff a data set entry with parts exists for the exact URI
	 */
	public static boolean hasDataSetEntry(StoredTableSettings aSettings, String aManagerId,
			@Nullable String aTableUri) {
		// The data set check uses the exact URI, with no normalisation, unlike the library lookup.
		return aTableUri != null && aSettings.find(StoredTableEntry.Level.DATASET,
				aManagerId, aTableUri).filter(StoredTableEntry::hasParts).isPresent();
	}

}
