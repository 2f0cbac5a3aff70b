package net.ralsania.datatable.merge;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The CDISC standard of a table to merge, as far as it decides which columns identify a subject.
 */
public enum MergeStandard {
    /**
     * The order of these columns decides which one supplies a link's subject: the first non-blank
     * wins.
     */
    SDTM(List.of("USUBJID", "APID", "SPDEVID")),
    SEND(List.of("USUBJID", "POOLID")),
    /**
     * UNKNOWN takes the subject columns of both standards.
     */
    UNKNOWN(RelrecLinks.SUBJECT_COLUMNS);

    private final List<String> subjectColumns;

    MergeStandard(List<String> aSubjectColumns) {
        subjectColumns = aSubjectColumns;
    }

    /** The columns that identify a subject (or pool, associated person, device) in this standard. */
    public List<String> subjectColumns() {
        return subjectColumns;
    }

    /** The standard of a standard name such as {@code SDTMIG} or {@code SENDIG}; UNKNOWN otherwise. */
    public static MergeStandard of(@Nullable String aStandardName) {
        String s = aStandardName == null ? "" : aStandardName.toUpperCase(Locale.ROOT);
        // SEND is tested first, so a name containing both SEND and SDTM counts as SEND.
        if (s.contains("SEND")) {
            return SEND;
        }
        return s.contains("SDTM") ? SDTM : UNKNOWN;
    }
}
