package net.ralsania.datatable.compare;

/**
 * The metadata difference of one compared column. The flags are true where the two sides differ;
 * columns in one table only carry no flags.
 */
public record ColumnDifference(String name, ColumnStatus status, boolean typeChanged, boolean labelChanged,
        boolean lengthChanged) {

    /** A column found in one table only. */
    public static ColumnDifference onlyIn(String aName, ColumnStatus aStatus) {
        // There is no second side to compare, so every flag is false.
        return new ColumnDifference(aName, aStatus, false, false, false);
    }
}
