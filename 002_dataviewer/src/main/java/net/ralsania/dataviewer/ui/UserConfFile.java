package net.ralsania.dataviewer.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Locates and edits the user-properties text file.
 * <p>
 * Comments, blank lines and unrelated entries are kept; only the edited
 * property line is changed or added.
 */
public final class UserConfFile {

    /**
     * Utility class; no instance.
     */
    private UserConfFile() {
        super();
    }

    /**
     * Standard file name of the user-properties file.
     */
    public static final String FILE_NAME = "databrowser.conf";

    /**
     * Header that opens the relevant section.
     */
    public static final String PROPERTIES_HEADER = "[properties]";

    /**
     * Leading byte order mark.
     */
    private static final String BOM = "\uFEFF";

    /**
     * Decides which user-properties file is meant to be read or edited.
     * <p>
     * An explicitly applied file wins; otherwise the first non-blank entry of
     * the candidate list is used; otherwise the standard file name in the
     * default directory.
     *
     * @param aApplied        explicitly applied file path, or {@code null}
     * @param aCandidates     candidate file paths separated by the platform's
     *            path separator, or {@code null}
     * @param aDefaultDirectory default directory
     * @return the resolved file path
     */
    public static Path locate(@Nullable String aApplied, @Nullable String aCandidates,
        Path aDefaultDirectory) {
        if (aApplied != null && !aApplied.isBlank()) {
            // An explicit path only needs to be non-blank; whitespace around it is stripped and
            // the candidates are not used.
            return Path.of(aApplied.strip());
        }
        if (aCandidates != null && !aCandidates.isBlank()) {
            // The -1 limit keeps empty entries, and the blank check skips them, so ";;a.conf" on
            // Windows gives "a.conf".
            for (String c : aCandidates.split(Pattern.quote(File.pathSeparator), -1)) {
                if (!c.isBlank()) {
                    return Path.of(c.strip());
                }
            }
        }
        return aDefaultDirectory.resolve(FILE_NAME);
    }

    /**
     * Updates single property in the user-properties file, creating the file
     * and the {@code [properties]} section as needed.
     * <p>
     * Replaces the value of an existing key, appends the entry at the end of
     * the {@code [properties]} section, or creates the section otherwise. The
     * file's line endings and the leading byte order mark are preserved;
     * writing happens via a temporary file that replaces the target.
     *
     * @param aFile  user-properties file
     * @param aKey   property key
     * @param aValue new raw value
     * @throws IOException on reading/writing failure
     */
    public static void setProperty(Path aFile, String aKey, String aValue) throws IOException {
        // A missing file is edited as empty text, which produces just the header and the entry.
        String text = Files.exists(aFile) ? Files.readString(aFile, StandardCharsets.UTF_8) : "";
        String edited = edit(text, aKey, aValue);
        Path parent = aFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file is in the same directory as the target, so the move stays on one file
        // system, where an atomic replace is possible.
        Path tmp = (parent != null ? parent.resolve(aFile.getFileName() + ".tmp")
            : Path.of(aFile.getFileName() + ".tmp"));
        Files.writeString(tmp, edited, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, aFile, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move support the file is still replaced, though not atomically.
            Files.move(tmp, aFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Obtains the raw value of a property from the user-properties file.
     *
     * @param aFile user-properties file
     * @param aKey  property key
     * @return raw value, {@code null} if the file/property does not exist
     * @throws IOException on reading failure
     * @see #setProperty(Path, String, String)
     */
    @Nullable
    public static String getProperty(Path aFile, String aKey) throws IOException {
        if (!Files.exists(aFile)) {
            return null;
        }
        String text = Files.readString(aFile, StandardCharsets.UTF_8);
        boolean inProperties = false;
        // Only the first key match inside any [properties] section counts; lines before the first
        // header are ignored.
        for (String line : lines(stripBom(text))) {
            String s = line.strip();
            if (s.startsWith("[")) {
                inProperties = isPropertiesHeader(s);
                continue;
            }
            String key = keyOf(s);
            if (inProperties && key != null && key.equals(aKey)) {
                // The value is everything after the first '=', stripped, so "a = b=c" gives "b=c".
                return s.substring(s.indexOf('=') + 1).strip();
            }
        }
        return null;
    }

    /**
     * Text-level edit heart, UI-independent.
     * <p>
     * Replaces the value of the key within the {@code [properties]} section,
     * appends it to that section, or adds the section at the end.
     *
     * @param aText  user-properties text
     * @param aKey   property key
     * @param aValue new raw value
     * @return edited user-properties text
     */
    static String edit(String aText, String aKey, String aValue) {
        boolean bom = aText.startsWith("\uFEFF");
        String body = stripBom(aText);
        // A single CRLF anywhere makes the whole file be written with CRLF.
        String eol = (body.contains("\r\n") ? "\r\n" : "\n"); // keep the existing line ending style
        List<String> lines = (body.isEmpty() ? new ArrayList<>() : new ArrayList<>(lines(body)));
        // a final line delimiter makes lines contain an additional empty string to be discarded
        boolean endsWithEol = body.endsWith("\n");
        // "a\n" splits into "a" and "", so the trailing empty element is dropped here; join adds a
        // final line ending again.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty() && endsWithEol) {
            lines.remove(lines.size() - 1);
        }
        String entry = aKey + " = " + aValue;
        int headerAt = -1;
        int sectionEnd = -1;
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).strip();
            if (s.startsWith("[")) {
                // sectionEnd is the first header after the first [properties] header; any later
                // [properties] section is not edited.
                if (headerAt >= 0 && sectionEnd < 0) {
                    sectionEnd = i;
                }
                if (headerAt < 0 && isPropertiesHeader(s)) {
                    headerAt = i;
                }
                continue;
            }
            // Only the first occurrence of the key inside the section is replaced; duplicates
            // further down stay as they are.
            if (headerAt >= 0 && sectionEnd < 0 && aKey.equals(keyOf(s))) {
                lines.set(i, replaceValue(lines.get(i), aValue));
                return join(lines, eol, bom);
            }
        }
        if (headerAt < 0) {
            // no such section yet -> new one at the end
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isBlank()) {
                lines.add("");
            }
            lines.add(PROPERTIES_HEADER);
            lines.add(entry);
            return join(lines, eol, bom);
        }
        // append at the end of the section, before a trailing
        // blank separator before the next section's header
        int insertAt = (sectionEnd < 0 ? lines.size() : sectionEnd);
        // The entry is placed before blank lines at the end of the section, so the blank line
        // before the next header still separates the sections.
        while (insertAt > headerAt + 1 && lines.get(insertAt - 1).isBlank()) {
            insertAt--;
        }
        lines.add(insertAt, entry);
        return join(lines, eol, bom);
    }

    /**
     * Edits just the key entry's value, whatever this particular prefix
     * ({@code key =}, {@code key=}, ...) is like.
     *
     * @param aLine  original '<code>key …value</code>' property line
     * @param aValue new raw value
     * @return updated property line
     */
    private static String replaceValue(String aLine, String aValue) {
        int eq = aLine.indexOf('=');
        // keyOf has already found an '=' in this line, so eq is never -1 here; the text before it,
        // including its spacing, is kept.
        String before = aLine.substring(0, eq + 1);
        return before + " " + aValue;
    }

    /**
     * Checks whether a stripped line is the {@code [properties]} header
     * (case is ignored).
     *
     * @param aStripped line
     * @return {@code true} if it is the header
     */
    private static boolean isPropertiesHeader(String aStripped) {
        // Headers such as "[ Properties ]" match too, because case and inner spaces are ignored.
        return (aStripped.endsWith("]") //
            && aStripped.substring(1, aStripped.length() - 1).strip().toLowerCase(Locale.ROOT)
                .equals("properties"));
    }

    /**
     * Obtains the key of a property line.
     * <p>
     * Comment lines ('#' or ';') have no key; blanks around the key are
     * stripped.
     *
     * @param aStripped line
     * @return key, {@code null} if there is no property line
     */
    @Nullable
    private static String keyOf(String aStripped) {
        if (aStripped.isEmpty() || aStripped.charAt(0) == '#' || aStripped.charAt(0) == ';') {
            return null;
        }
        int eq = aStripped.indexOf('=');
        // A line that starts with '=' or has no '=' has no key.
        return (eq > 0 ? aStripped.substring(0, eq).strip() : null);
    }

    /**
     * Splits the text by different line endings, i.e., whether we are dealing
     * with Linux or Windows.
     *
     * @param aText input
     * @return lines
     */
    private static List<String> lines(String aText) {
        // The -1 limit keeps trailing empty strings; edit relies on this when it drops the last
        // empty line.
        return List.of(aText.split("\\r?\\n", -1));
    }

    /**
     * Joins the lines again, appends a line delimiter even if the original
     * ends without new line and respects the BOM.
     *
     * @param aLines lines
     * @param aEol   line ending to be used
     * @param aBom   whether the BOM needs to be put in front
     * @return joined lines
     */
    private static String join(List<String> aLines, String aEol, boolean aBom) {
        // The output always ends with a line ending, even when the input did not.
        return (aBom ? BOM : "") + String.join(aEol, aLines) + aEol;
    }

    /**
     * Clears file start from BOM.
     *
     * @param aText input
     * @return text without leading BOM
     */
    private static String stripBom(String aText) {
        return (aText.startsWith(BOM) ? aText.substring(1) : aText);
    }
}
