package net.ralsania.dataviewer.ui.databricks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.ralsania.datatable.provider.databricks.DatabricksSession;

import org.jspecify.annotations.Nullable;

/**
 * Everything needed to reach one Databricks workspace and sign in to it — the non-secret part of a connection.
 *
 * <p>Built from the connection dialog and stored as config values so a connection can be restored. No sign-in
 * token is part of this record.
 *
 * <p><b>{@code issuer} and {@code s3Endpoint} are development-simulator concerns, not a supported sign-in option.</b>
 * Both are demanded only for {@link DatabricksAuthMethod#SIMULATOR} and dropped for every other method, so a stray
 * identity provider or endpoint can never ride along into a real sign-in.
 *
 * @param workspaceUrl The workspace base URL, e.g. {@code https://dbc-####.cloud.databricks.com}.
 * @param method The sign-in method.
 * @param issuer The OIDC identity provider; non-{@code null} exactly for {@link DatabricksAuthMethod#SIMULATOR}.
 * @param s3Endpoint Where the table's data lives; non-{@code null} exactly for
 *                   {@link DatabricksAuthMethod#SIMULATOR}.
 */
public record DatabricksConnectSettings(URI workspaceUrl, DatabricksAuthMethod method,
                                        @Nullable URI issuer, @Nullable URI s3Endpoint) {

    /** Development aid: {@code true} makes the connection dialog offer the local lakehouse simulator. */
    public static final String SIMULATOR_PROPERTY = "ralsania.databricks.simulator";

    /** Default workspace endpoint of the local lakehouse simulator (dev/databricks-sim). */
    public static final String SIMULATOR_URL = "http://127.0.0.1:18081";

    /** Default OIDC identity provider (Keycloak realm) of the local lakehouse simulator. */
    public static final String SIMULATOR_ISSUER = "http://localhost:18080/realms/ralsania";

    /** Default S3 endpoint holding the local simulator's table data. */
    public static final String SIMULATOR_S3 = "http://localhost:18333";

    // The config-store keys.
    static final String KEY_URL = "url";
    static final String KEY_METHOD = "method";
    static final String KEY_ISSUER = "issuer";
    static final String KEY_S3 = "s3Endpoint";

    /** @throws IllegalArgumentException If the simulator lacks its identity provider or S3 endpoint. */
    public DatabricksConnectSettings {
        // This runs for every construction, including parse and fromConfigValues, so no instance
        // can break the issuer/S3 rule.
        if (method == DatabricksAuthMethod.SIMULATOR) {
            // No https check here: the simulator's Keycloak and S3 are local plain HTTP.
            if (issuer == null || s3Endpoint == null) {
                throw new IllegalArgumentException("The simulator needs an identity provider and an S3 endpoint.");
            }
        } else {
            // For a real workspace these endpoints are no input at all; drop whatever was passed.
            issuer = null;
            s3Endpoint = null;
        }
    }

    /**
     * Parse and validate raw input.
     *
     * @param aUrl The text the user entered as the workspace URL.
     * @param aMethod The sign-in method.
     * @param aIssuer The issuer text (relevant for {@link DatabricksAuthMethod#SIMULATOR} only).
     * @param aS3 The S3 endpoint text (relevant for {@link DatabricksAuthMethod#SIMULATOR} only).
     * @return The validated settings.
     * @throws IllegalArgumentException With a message naming the offending field.
     */
    public static DatabricksConnectSettings parse(final @Nullable String aUrl,
                                                  final DatabricksAuthMethod aMethod,
                                                  final @Nullable String aIssuer, final @Nullable String aS3) {
        final boolean simulator = aMethod == DatabricksAuthMethod.SIMULATOR;
        // Only real workspaces must use https; the simulator URL is plain http on loopback.
        final URI parsedUrl = parseHttpUrl(aUrl, "Workspace URL", !simulator);
        final URI parsedIssuer = simulator ? parseHttpUrl(aIssuer, "Identity provider", false) : null;
        final URI parsedS3 = simulator ? parseHttpUrl(aS3, "S3 endpoint", false) : null;
        return new DatabricksConnectSettings(parsedUrl, aMethod, parsedIssuer, parsedS3);
    }

    /**
     * Validate one http(s) base URL.
     *
     * <p>A bare host is accepted and completed with {@code https://}; trailing slashes are removed. With
     * {@code aHttpsOnly}, a plain http URL is rejected.
     *
     * @throws IllegalArgumentException If the URL is blank, malformed, not http(s), names no host, or carries a
     *                                  user, query or fragment.
     */
    static URI parseHttpUrl(final @Nullable String aText, final String aField, final boolean aHttpsOnly) {
        final String stripped = aText == null ? "" : aText.strip();
        if (stripped.isEmpty()) {
            throw new IllegalArgumentException(aField + " is empty.");
        }
        final String withScheme = stripped.contains("://") ? stripped : "https://" + stripped;
        String text = withScheme;
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        final URI uri;
        try {
            uri = new URI(text);
        } catch (final URISyntaxException malformed) {
            throw new IllegalArgumentException(aField + " is not a valid URL: " + aText, malformed);
        }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            throw new IllegalArgumentException(aField + " must be an http(s) URL: " + aText);
        }
        if (aHttpsOnly && !"https".equals(scheme)) {
            throw new IllegalArgumentException(aField + " must use https: a sign-in over plain http would send "
                    + "the token unencrypted.");
        }
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException(aField + " names no host: " + aText);
        }
        // Rejecting user info keeps credentials out of a URL that is persisted as plain config
        // text.
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException(aField + " must be a plain base URL (no user, query or fragment): "
                    + aText);
        }
        return uri;
    }

    /** @return The normalized authority of the workspace URL. */
    public String authority() {
        return DatabricksSession.authorityOf(workspaceUrl);
    }

    /**
     * @return The config-store values persisted for this workspace. The scheme travels with the URL.
     */
    public Map<String, String> toConfigValues() {
        final Map<String, String> res = new LinkedHashMap<>();
        res.put(KEY_URL, workspaceUrl.toString());
        res.put(KEY_METHOD, method.name());
        if (issuer != null) {
            res.put(KEY_ISSUER, issuer.toString());
        }
        if (s3Endpoint != null) {
            res.put(KEY_S3, s3Endpoint.toString());
        }
        return res;
    }

    /**
     * Rebuild settings from persisted values. An entry that no longer validates yields an empty Optional.
     *
     * @param aValues The persisted values (may be {@code null}).
     * @return The settings, or an empty Optional if they are missing or no longer valid.
     */
    public static Optional<DatabricksConnectSettings> fromConfigValues(final @Nullable Map<String, String> aValues) {
        if (aValues == null) {
            return Optional.empty();
        }
        try {
            // A missing method defaults to OAUTH; an unknown name makes valueOf throw
            // IllegalArgumentException, which the catch turns into an empty result like any other
            // invalid entry.
            final DatabricksAuthMethod method = DatabricksAuthMethod.valueOf(
                    aValues.getOrDefault(KEY_METHOD, DatabricksAuthMethod.OAUTH.name()));
            return Optional.of(parse(aValues.get(KEY_URL), method, aValues.get(KEY_ISSUER), aValues.get(KEY_S3)));
        } catch (final IllegalArgumentException stale) {
            return Optional.empty();
        }
    }

    /** @return The settings pre-filled for the local lakehouse simulator. */
    public static DatabricksConnectSettings simulatorDefaults() {
        // This goes through parse so the constants are checked by the same rules as user input.
        return parse(SIMULATOR_URL, DatabricksAuthMethod.SIMULATOR, SIMULATOR_ISSUER, SIMULATOR_S3);
    }

    /** @return Whether the system property {@value #SIMULATOR_PROPERTY} requests the simulator UI. */
    public static boolean simulatorRequested() {
        // Boolean.getBoolean is true only for the text "true", ignoring case; an absent or other
        // value gives false.
        return Boolean.getBoolean(SIMULATOR_PROPERTY);
    }
}
