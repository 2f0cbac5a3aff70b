package net.ralsania.dataviewer.ui.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * What one Save did: the fields skipped and whether the configuration was persisted.
 * {@link #COMPLETE} means everything was written and persisted.
 *
 * @param skipped the fields left unwritten
 * @param persisted whether the configuration file was written
 */
public record SaveResult(List<String> skipped, boolean persisted) {

    /** Everything written and persisted. */
    public static final SaveResult COMPLETE = new SaveResult(List.of(), true);

    /** Defensive copy: an immutable report. */
    public SaveResult {
        // Rejects a null list or null entries; the copy is immutable, so COMPLETE cannot be
        // changed through its list.
        skipped = List.copyOf(skipped);
    }

    /** Whether everything was written and persisted. */
    public boolean isComplete() {
        return skipped.isEmpty() && persisted;
    }

    /** The human-readable lines: the skipped fields, then any persist failure. */
    public List<String> lines() {
        if (isComplete()) {
            return List.of();
        }
        // The skipped fields come first, and the persist failure line is appended last.
        final List<String> res = new ArrayList<>(skipped);
        if (!persisted) {
            // Added only when persisting failed; skipped fields alone do not produce this line.
            res.add("The configuration file could not be written (see the log).");
        }
        return res;
    }
}
