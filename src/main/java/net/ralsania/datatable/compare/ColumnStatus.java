package net.ralsania.datatable.compare;

/**
 * Where a column of a comparison stands: in both tables or in one of them.
 */
public enum ColumnStatus {
    COMMON,
    /**
     * A is the base table and B the compared one, as in RowStatus.
     */
    ONLY_IN_A,
    ONLY_IN_B
}
