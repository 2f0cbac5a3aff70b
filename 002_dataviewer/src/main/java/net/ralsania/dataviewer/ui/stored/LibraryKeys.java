package net.ralsania.dataviewer.ui.stored;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Locale;

import net.ralsania.dataviewer.ui.osopen.DriveMap;
import net.ralsania.dataviewer.ui.osopen.DriveMaps;

import org.jspecify.annotations.Nullable;

/**
 * Normalises a manager's data-set locations into comparable keys, so that equal locations produce equal
 * keys: trailing separators are stripped, and local file URIs are resolved to their real path and, on
 * Windows, case-folded and translated through the drive map.
 */
public final class LibraryKeys {

    /** The local (file:) manager's id; only its URIs are resolved as local paths. */
    public static final String LOCAL_MANAGER_ID = "LocalDataTableManager";

    private LibraryKeys() {
    }

    /** {@code aManagerId}/{@code aUri} as a stable library key - see {@link #normalise(String, String, boolean)}. */
    public static String normalise(String aManagerId, String aUri) {
        // A missing os.name is treated as non-Windows.
        return normalise(aManagerId, aUri, isWindows(System.getProperty("os.name", "")));
    }

    /**
     * Normalises with the application's drive map.
     *
     * @param aWindows whether {@code aUri} is to be treated as a Windows file URI
     */
    public static String normalise(String aManagerId, String aUri, boolean aWindows) {
        return normalise(aManagerId, aUri, aWindows, DriveMaps.application());
    }

    /**
     * Normalises with the given drive map. Non-local managers and non-file URIs only lose trailing
     * separators; local file URIs are resolved to their real (or absolute, normalised) path and, on
     * Windows, lower-cased and translated to their universal form.
     */
    public static String normalise(String aManagerId, String aUri, boolean aWindows, DriveMap aDrives) {
        String trimmed = stripTrailingSeparator(aUri);
        if (!LOCAL_MANAGER_ID.equals(aManagerId)) {
            return trimmed;
        }
        // The untrimmed URI is parsed here; the trimmed form is only the fallback result.
        Path path = localPath(aUri);
        if (path == null) {
            return trimmed;
        }
        Path real;
        try {
            // toRealPath needs the path to exist and follows links; a missing path falls back to
            // its absolute, normalised form so a key is still produced.
            real = path.toRealPath();
        } catch (IOException | RuntimeException e) {
            real = path.toAbsolutePath().normalize();
        }
        String uri = real.toUri().toString();
        // A filesystem root keeps its trailing separator.
        String key = real.getParent() == null ? uri : stripTrailingSeparator(uri);
        // Lower-casing happens before the drive map, so the map sees folded input on Windows.
        return aWindows ? aDrives.toUniversal(key.toLowerCase(Locale.ROOT)) : key;
    }

    /** Whether the given OS name denotes Windows. */
    public static boolean isWindows(String aOsName) {
        return aOsName.toLowerCase(Locale.ROOT).contains("windows");
    }

    private static @Nullable Path localPath(String aUri) {
        try {
            URI uri = new URI(aUri);
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                return null;
            }
            return Path.of(uri);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String stripTrailingSeparator(String aUri) {
        String s = aUri;
        // Length above 1 keeps a lone "/" intact; several trailing separators, mixed or not, are
        // all removed.
        while (s.length() > 1 && (s.endsWith("/") || s.endsWith("\\"))) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
