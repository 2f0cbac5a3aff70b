package net.ralsania.dataviewer.ui.dbsupport;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Parsing of database viewer URIs.
 * <p>
 * A URI addresses one table as {@code jdbc-db://profileId/schema/table}. The authority names the
 * connection profile; schema and table are percent-encoded path segments.
 */
public final class DatabaseUris {
    /**
     * The URI scheme.
     */
    public static final String SCHEME = "jdbc-db";

    /**
     * No instantiation.
     */
    private DatabaseUris() {
        // Never reached by callers; the class holds only static members.
        super();
    }

    /**
     * Whether {@code aUri} addresses a database table viewer.
     *
     * @param aUri The candidate URI.
     * @return {@code true} for a {@code jdbc-db:} URI.
     */
    public static boolean isDatabaseUri(@Nullable String aUri) {
        // The scheme is matched case-insensitively, like URI schemes in general, so "JDBC-DB:" is
        // accepted too.
        return aUri != null && aUri.toLowerCase(Locale.ROOT).startsWith(SCHEME + ":");
    }

    /**
     * Whether {@code aUri} addresses a database table viewer.
     *
     * @param aUri The candidate URI.
     * @return {@code true} for a {@code jdbc-db:} URI.
     */
    public static boolean isDatabaseUri(@Nullable URI aUri) {
        return aUri != null && SCHEME.equalsIgnoreCase(aUri.getScheme());
    }

    /**
     * The identifier of the connection profile addressed by {@code aUri}.
     *
     * @param aUri The URI.
     * @return The profile id, or {@code null} if {@code aUri} is no valid database URI.
     */
    public static @Nullable String profileId(@Nullable String aUri) {
        // The switch over a String lets the null-checked aUri be bound as non-null v;
        // isDatabaseUri has already ruled out null.
        return isDatabaseUri(aUri) ? switch (aUri) {
            case String v -> {
                try {
                    URI u = new URI(v);
                    String auth = u.getAuthority();
                    yield auth != null && !auth.isBlank() ? auth : null;
                } catch (URISyntaxException ex) {
                    yield null;
                }
            }
        } : null;
    }

    /**
     * The schema addressed by {@code aUri}.
     *
     * @param aUri The URI.
     * @return The schema, or {@code null} if {@code aUri} names no schema.
     */
    public static @Nullable String schema(@Nullable String aUri) {
        return segment(aUri, 0);
    }

    /**
     * The table addressed by {@code aUri}.
     *
     * @param aUri The URI.
     * @return The table, or {@code null} if {@code aUri} names no table.
     */
    public static @Nullable String table(@Nullable String aUri) {
        return segment(aUri, 1);
    }

    /**
     * The first (schema) or second (table) path segment.
     *
     * @param aUri   The URI.
     * @param aIndex The segment index.
     * @return The decoded segment, or {@code null} if absent, empty, or the path has more than
     *         two segments.
     */
    private static @Nullable String segment(@Nullable String aUri, int aIndex) {
        if (!isDatabaseUri(aUri)) {
            return null;
        }
        try {
            // The raw path keeps its percent escapes, so a schema or table name containing an
            // encoded "/" (%2F) is split correctly and only decoded afterward.
            String path = new URI(aUri).getRawPath();
            if (path == null || !path.startsWith("/")) {
                return null;
            }
            // The -1 limit keeps trailing empty parts, so "/s/" gives ["s", ""] and the table
            // counts as empty rather than missing.
            String[] parts = path.substring(1).split("/", -1);
            // More than two segments makes the URI invalid for both parts: "/a/b/c" has no schema
            // and no table.
            if (parts.length > 2 || aIndex >= parts.length || parts[aIndex].isEmpty()) {
                return null;
            }
            // URLDecoder turns '+' into a space; a literal plus in the path is escaped first
            // so it stays a plus.
            return URLDecoder.decode(parts[aIndex].replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (URISyntaxException | IllegalArgumentException ex) {
            // Malformed URIs and bad percent escapes both mean the part is absent.
            return null;
        }
    }
}
