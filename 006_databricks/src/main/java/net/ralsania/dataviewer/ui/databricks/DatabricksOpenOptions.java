package net.ralsania.dataviewer.ui.databricks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.datatable.provider.databricks.DatabricksUri;

import org.jspecify.annotations.Nullable;

/**
 * The per-open choices made in the Databricks dialogs — table version, row limit and column selection.
 *
 * <p>Pure and Swing-free so the rules are testable.
 *
 * @param version The table version to open; 0 or larger.
 * @param limit Rows to load, or {@code null} for no explicit limit.
 * @param columns The chosen column names (matched case-insensitively against the table's columns).
 */
public record DatabricksOpenOptions(long version, @Nullable Long limit, List<String> columns) {

    public DatabricksOpenOptions {
        if (version < 0) {
            throw new IllegalArgumentException("The version must be 0 or larger: " + version);
        }
        if (limit != null && limit < 1) {
            throw new IllegalArgumentException("The row limit must be 1 or larger: " + limit);
        }
        // This copy makes the record immutable and throws NullPointerException for a null list or
        // a null name.
        columns = List.copyOf(columns);
    }

    /**
     * Stamp these choices onto a member URI.
     *
     * @param aMember A URI naming a schema member.
     * @param aAllColumns All column names of the member, in schema order.
     * @return {@code aMember} with version, limit and the column selection set.
     * @throws IllegalArgumentException If {@code aMember} does not name a schema member.
     */
    public DatabricksUri applyTo(final DatabricksUri aMember, final List<String> aAllColumns) {
        if (!aMember.isMember()) {
            throw new IllegalArgumentException("Not a table URI: " + aMember);
        }
        // The version is always set, even when it is 0.
        return aMember.withVersion(version).withLimit(limit)
                // an empty column list stands for the whole table
                .withColumns(normaliseColumns(columns, aAllColumns));
    }

    /**
     * The column collapse rule: a selection that is — case-insensitively — empty or complete stays bare (nothing to
     * name); anything else is the subset to project, in schema order. A selection naming nothing of the schema also
     * stays bare rather than opening zero columns.
     *
     * @param aChosen The selected column names.
     * @param aAll All column names, in schema order.
     * @return The normalised columns to project (schema order), or empty for a bare open.
     */
    static List<String> normaliseColumns(final List<String> aChosen, final List<String> aAll) {
        // Upper-casing with Locale.ROOT makes matching independent of the default locale.
        // Duplicates collapse here, so naming a column twice still counts as one.
        final Set<String> chosen = new LinkedHashSet<>();
        for (final String name : aChosen) {
            chosen.add(name.toUpperCase(Locale.ROOT));
        }
        final List<String> res = new ArrayList<>();
        for (final String col : aAll) {
            if (chosen.contains(col.toUpperCase(Locale.ROOT))) {
                res.add(col);
            }
        }
        // Example: schema [A, B, C]. Chosen [b, a] gives [A, B] in schema order; [a, b, c] or [x]
        // give []. An empty schema always gives [].
        return res.isEmpty() || res.size() == aAll.size() ? List.of() : res;
    }

    /**
     * Parse the dialog's row-limit field. Whitespace and underscores are stripped; a blank field means no limit.
     * A value that is neither blank nor a positive long is reported.
     *
     * @param aText The field text.
     * @return The limit, or {@code null} for no limit.
     * @throws IllegalArgumentException If the text is not a positive whole number.
     */
    public static @Nullable Long parseLimit(final @Nullable String aText) {
        // Underscores and all whitespace go, so "1 000" and "1_000" both parse to 1000; a leading
        // "+" is accepted by parseLong.
        final String text = aText == null ? "" : aText.replace("_", "").replaceAll("\\s", "");
        if (text.isEmpty()) {
            return null;
        }
        final long res;
        try {
            // A value beyond Long.MAX_VALUE fails here and is reported as "not a number", not as
            // out of range.
            res = Long.parseLong(text);
        } catch (final NumberFormatException bad) {
            throw new IllegalArgumentException("The row limit is not a number: " + aText, bad);
        }
        if (res < 1) {
            throw new IllegalArgumentException("The row limit must be 1 or larger: " + aText);
        }
        return res;
    }
}
