package net.ralsania.dataviewer.ui.sql;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Pure helper that turns a free-form library name into a libSQL-friendly
 * schema alias and de-duplicates against a set of previously-taken
 * aliases. The UI uses the alias as the left-hand side of the
 * {@code ALIAS.TABLE} fully-qualified form.
 */
final class SqlSchemaAlias {

    /**
     * This is a static utility and is never instantiated.
     */
    private SqlSchemaAlias() {}

    /**
     * Derive a unique libSQL-friendly alias from {@code aRawName}.
     *
     * <ul>
     *   <li>Every char outside {@code [A-Za-z0-9_]} becomes
     *       {@code _}.</li>
     *   <li>Result is uppercased.</li>
     *   <li>If the alias is already in {@code aTaken}, a numeric suffix
     *       is appended: {@code BASE_2}, {@code BASE_3}, …</li>
     *   <li>Names that begin with a digit (after sanitisation) get a
     *       {@code LIB_} prefix.</li>
     * </ul>
     *
     * @param   aRawName    the library's display name (may be null /
     *                      empty).
     * @param   aTaken      already-claimed aliases.
     * @return  a fresh alias not present in {@code aTaken}.
     */
    static String derive(@Nullable String aRawName, Set<String> aTaken) {
        // The taken set is only read here; the caller must add the returned alias itself, or a
        // later call can hand out the same alias again.
        String base = sanitise(aRawName);
        if (!aTaken.contains(base)) {
            return base;
        }
        // Suffixes start at 2, so the unsuffixed base counts as the first; for example, with SALES
        // and SALES_2 already taken, the result is SALES_3.
        int n = 2;
        while (aTaken.contains(base + "_" + n)) {
            n++;
        }
        return base + "_" + n;
    }

    static String sanitise(@Nullable String aRawName) {
        if (aRawName == null || aRawName.isEmpty()) {
            // A null or empty name maps to a fixed alias, and derive still suffixes it when that
            // alias is already taken.
            return "LIB_1";
        }
        StringBuilder sb = new StringBuilder(aRawName.length());
        for (int i = 0; i < aRawName.length(); i++) {
            char c = aRawName.charAt(i);
            // The test is an explicit ASCII range check, so non-ASCII letters such as é each
            // become an underscore rather than being kept.
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '_') {
                sb.append(Character.toUpperCase(c));
            } else {
                sb.append('_');
            }
        }
        // The empty check cannot hit for non-empty input, since every character appends one char;
        // a leading digit gets the prefix, so "2024 Q1" becomes LIB_2024_Q1.
        if (sb.isEmpty() || (sb.charAt(0) >= '0' && sb.charAt(0) <= '9')) {
            sb.insert(0, "LIB_");
        }
        return sb.toString();
    }
}
