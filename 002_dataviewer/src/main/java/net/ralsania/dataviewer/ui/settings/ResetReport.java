package net.ralsania.dataviewer.ui.settings;

import java.util.List;

/**
 * What a reset to defaults changed: how many fields were reset, the fields skipped, and the
 * fields left untouched.
 *
 * @param reset the number of fields reset
 * @param skipped the fields that could not be reset
 * @param untouched the fields left untouched
 */
public record ResetReport(int reset, List<String> skipped, List<String> untouched) {

    /** Defensive copies: a report is immutable once produced. */
    public ResetReport {
        // List.copyOf rejects null lists and null elements, so a report can never hold a null
        // skipped or untouched list.
        skipped = List.copyOf(skipped);
        untouched = List.copyOf(untouched);
    }
}
