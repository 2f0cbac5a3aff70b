package net.ralsania.datatable.manager;

import java.io.IOException;

import lombok.Getter;

/**
 * A read of more rows than the manager's large-read threshold that was not confirmed through
 * {@link IDataTableManager#confirmLargeRead(IDataTableRef)}.
 */
@Getter
public class LargeReadException extends IOException {
    private static final long serialVersionUID = 1L;

    /** Rows the read would return; negative when not known. */
    private final long rowCount;
    private final long threshold;

    public LargeReadException(String aTableName, long aRowCount, long aThreshold) {
        // A negative count is left out of the message: "Reading all rows of T" instead of "Reading
        // all 5000 rows of T".
        super("Reading all " + (aRowCount < 0 ? "" : aRowCount + " ") + "rows of " + aTableName
                + " needs a confirmation (more than " + aThreshold + " rows).");
        rowCount = aRowCount;
        threshold = aThreshold;
    }
}
