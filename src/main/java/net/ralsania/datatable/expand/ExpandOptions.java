package net.ralsania.datatable.expand;

/**
 * Options to expand a table on export: every row is written {@code factor} times, and in copy k
 * (k &gt; 0) the ID column's value gets the suffix {@code -k}, so each copy stands for other subjects.
 *
 * @param factor       how many times each row is written, at least 1.
 * @param idColumnName the ID column made unique per copy.
 */
public record ExpandOptions(int factor, String idColumnName) {

    /**
     * Checked on construction, so every instance has a factor of at least 1 and a non-blank ID
     * column name.
     */
    public ExpandOptions {
        if (factor < 1) {
            throw new IllegalArgumentException("The expand factor must be at least 1.");
        }
        if (idColumnName == null || idColumnName.isBlank()) {
            throw new IllegalArgumentException("Please enter an ID variable name for expansion.");
        }
    }
}
