package net.ralsania.datatable.manager.database;

/**
 * Result of checking whether columns identify every row of a table; {@code limit} caps the
 * counted duplicate keys (0 = no cap).
 */
public record UserKeyCheck(long duplicateKeys, long rowsWithMissingKey, long limit) {
    /**
     * Any duplicate key or any row with a missing key value makes the columns non-unique, even
     * when the duplicate count was capped.
     */
    public boolean isUnique() {
        return duplicateKeys == 0 && rowsWithMissingKey == 0;
    }
}
