package net.ralsania.dataviewer.ui.stored;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Working state of the Manage stored settings dialog: the entries it edits, copied from the caller's set
 * so discarding the model discards every change. It toggles {@link StoredTableEntry#isAskBeforeApplying()
 * ask before applying}, adds and removes entries, and strips single parts. Headless; the JTable is a thin
 * view over it.
 */
public final class ManageStoredSettingsModel {

    private final List<StoredTableEntry> entries;

    public ManageStoredSettingsModel(StoredTableSettings aSettings) {
        // A copy, so edits here never touch the caller's settings until result() is taken.
        entries = new ArrayList<>(aSettings.getEntries());
    }

    public List<StoredTableEntry> entries() {
        return List.copyOf(entries);
    }

    /** The parts an entry carries. */
    public static List<ApplyPlan.Part> parts(StoredTableEntry aEntry) {
        List<ApplyPlan.Part> parts = new ArrayList<>();
        if (aEntry.getColumns() != null) {
            parts.add(ApplyPlan.Part.COLUMNS);
        }
        if (aEntry.getOrder() != null) {
            parts.add(ApplyPlan.Part.SORT);
        }
        if (aEntry.getFilter() != null) {
            parts.add(ApplyPlan.Part.FILTER);
        }
        return parts;
    }

    /** The part names of an entry, joined for display ({@code "sort, filter"}). */
    public static String partsText(StoredTableEntry aEntry) {
        List<String> names = new ArrayList<>();
        for (ApplyPlan.Part p : parts(aEntry)) {
            names.add(p.name().toLowerCase(Locale.ROOT));
        }
        return String.join(", ", names);
    }

    /** Where an entry applies, for display. */
    public static String whereText(StoredTableEntry aEntry) {
        return switch (aEntry.getLevel()) {
            case DATASET -> "data set " + aEntry.getKey();
            case LIBRARY -> "library " + aEntry.getKey();
            case GLOBAL -> "global";
        };
    }

    /** Removes the entry at a row. */
    public void remove(int aIndex) {
        entries.remove(aIndex);
    }

    /** Appends an entry. */
    public void add(StoredTableEntry aEntry) {
        entries.add(aEntry);
    }

    /** Sets the ask flag of the entry at a row. */
    public void setAsk(int aIndex, boolean aAsk) {
        // Entries are replaced, not mutated, because they are rebuilt through their builder.
        entries.set(aIndex, entries.get(aIndex).toBuilder().askBeforeApplying(aAsk).build());
    }

    /**
     * Strips one part from the entry at a row; an entry left without parts is removed entirely.
     */
    public void removePart(int aIndex, ApplyPlan.Part aPart) {
        StoredTableEntry e = entries.get(aIndex);
        StoredTableEntry.StoredTableEntryBuilder b = e.toBuilder();
        switch (aPart) {
            case COLUMNS -> b.columns(null);
            case SORT -> b.order(null);
            case FILTER -> b.filter(null);
        }
        StoredTableEntry edited = b.build();
        // Removing an entry shifts later rows down by one, so row indexes held by the view go
        // stale until it refreshes.
        if (edited.hasParts()) {
            entries.set(aIndex, edited);
        } else {
            entries.remove(aIndex);
        }
    }

    /** The edited settings. */
    public StoredTableSettings result() {
        return StoredTableSettings.builder().entries(List.copyOf(entries)).build();
    }

    /**
     * Whether an entry would apply to the given table: a data set entry matches the table URI, a library
     * entry matches the normalised library URI of the same manager, and a global entry always applies. A
     * null location never matches a location-bound level.
     */
    public static boolean appliesTo(StoredTableEntry aEntry, String aManagerId, String aTableUri,
            String aLibraryUri) {
        return switch (aEntry.getLevel()) {
            case DATASET -> aTableUri != null
                    && aEntry.isFor(StoredTableEntry.Level.DATASET, aManagerId, aTableUri);
            // Both sides go through the same normalisation, so trailing separators or, for local
            // URIs, case on Windows and symlinks do not break the match.
            case LIBRARY -> aLibraryUri != null && aEntry.getManagerId().equals(aManagerId)
                    && LibraryKeys.normalise(aManagerId, aEntry.getKey())
                            .equals(LibraryKeys.normalise(aManagerId, aLibraryUri));
            case GLOBAL -> true;
        };
    }
}
