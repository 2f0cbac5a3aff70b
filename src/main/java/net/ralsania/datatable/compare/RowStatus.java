package net.ralsania.datatable.compare;

/**
 * Status of a row of a comparison table, held as its name in the {@code _STATUS} column.
 */
public enum RowStatus {
    /** Matched in both tables; every common column holds equal values. */
    EQUAL,
    /** Matched in both tables; at least one common column differs. */
    MODIFIED,
    /** Only in table A (the base table). */
    ONLY_IN_A,
    /** Only in table B (the compared table). */
    ONLY_IN_B
}
