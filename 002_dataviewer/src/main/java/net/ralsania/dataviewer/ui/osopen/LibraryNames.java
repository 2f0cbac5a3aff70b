package net.ralsania.dataviewer.ui.osopen;

import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;

/**
 * The library names a folder maps to: derived from the folder's name, restricted to {@code A-Z}, {@code 0-9} and
 * {@code _}, and at most {@link #MAX_LENGTH} characters long.
 */
public final class LibraryNames {

    /** The longest a base library name may be. */
    public static final int MAX_LENGTH = 12;

    /** The name used when nothing of the folder's name remains. */
    public static final String EMPTY = "LIB";

    private LibraryNames() {
    }

    /**
     * The library name for the folder {@code aFolderName} that does not clash with any of {@code aOpenNames}: the base
     * name (see {@link #baseName(String)}), with {@code _2}, {@code _3}, … as a suffix when the plain name is taken.
     *
     * @param aFolderName the opened folder's name
     * @param aOpenNames the names of the already open libraries
     * @return the name
     */
    public static String derive(String aFolderName, Collection<String> aOpenNames) {
        var base = baseName(aFolderName);
        if (!clashes(base, aOpenNames)) {
            return base;
        }
        // Terminates because the open names are finite; "DATA" taken gives "DATA_2", then
        // "DATA_3".
        for (var n = 2;; n++) {
            var candidate = base + "_" + n;
            if (!clashes(candidate, aOpenNames)) {
                return candidate;
            }
        }
    }

    /**
     * The folder's name as a library name: the German umlauts and {@code ß} become their ASCII digraphs, other accents
     * are dropped, the result is upper-cased, every run of other characters becomes one {@code _}, leading and trailing
     * {@code _} are trimmed, and the result is cut to {@link #MAX_LENGTH} (and trimmed again).
     *
     * @param aFolderName the opened folder's name
     * @return the cleaned name — {@link #EMPTY} when nothing remains
     */
    public static String baseName(String aFolderName) {
        // Umlauts are replaced before NFD, since decomposing them first would drop the dots and
        // give "A" instead of "AE".
        var s = aFolderName
            .replace("\u00e4", "AE").replace("\u00c4", "AE")
            .replace("\u00f6", "OE").replace("\u00d6", "OE")
            .replace("\u00fc", "UE").replace("\u00dc", "UE")
            .replace("\u00df", "SS").replace("\u1e9e", "SS");
        // Accents fold onto their letters (é → E)
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Upper-casing with Locale.ROOT keeps "i" from becoming a dotted capital under a Turkish
        // locale.
        s = s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
        s = trimUnderscores(s);
        if (s.length() > MAX_LENGTH) {
            // Cutting can leave a trailing "_", trimmed again: "MY_LONG_FOLDER" cut to 12 gives
            // "MY_LONG_FOLD", "AB_CDEFGHIJ_K" gives "AB_CDEFGHIJ".
            s = trimUnderscores(s.substring(0, MAX_LENGTH));
        }
        return s.isEmpty() ? EMPTY : s;
    }

    private static String trimUnderscores(String aText) {
        var start = 0;
        var end = aText.length();
        while (start < end && aText.charAt(start) == '_') {
            start++;
        }
        while (end > start && aText.charAt(end - 1) == '_') {
            end--;
        }
        return aText.substring(start, end);
    }

    private static boolean clashes(String aName, Collection<String> aOpenNames) {
        for (var open : aOpenNames) {
            // Compared ignoring case, so "data" open makes "DATA" take a suffix; null names are
            // skipped.
            if (open != null && open.equalsIgnoreCase(aName)) {
                return true;
            }
        }
        return false;
    }
}
