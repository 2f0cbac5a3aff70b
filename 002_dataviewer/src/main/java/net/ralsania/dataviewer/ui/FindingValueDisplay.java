package net.ralsania.dataviewer.ui;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;

/**
 * Display helper for the variable names of a {@link ValidationFinding}: names which the finding's
 * {@link ValidationFindingLocation} reports as hidden anchor identities are left out.
 */
public final class FindingValueDisplay {
    /** The display for a name without a value. */
    public static final String NO_VALUE = "(no value)";



    private FindingValueDisplay () {
    }



    /** The finding's variable names in their order, without the hidden anchor identities. */
    public static List<String> shownVariables (final ValidationFinding aFinding) {
        // Uses the same location for every name of the finding.
        final ValidationFindingLocation loc = aFinding.getLocation();
        final List<String> names = aFinding.getVariableNames();

        // Keeps the finding's order; names that are not hidden anchor identities stay, including
        // duplicates, and an empty name list gives an empty result.
        final List<String> out = new ArrayList<>(names.size());
        for (final String n : names) {
            if (!loc.isHiddenAnchorIdentity(n)) {
                out.add(n);
            }
        }
        return out;
    }
}
