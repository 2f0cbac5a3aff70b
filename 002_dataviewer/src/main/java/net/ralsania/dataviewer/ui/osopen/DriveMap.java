package net.ralsania.dataviewer.ui.osopen;

import java.io.File;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * The drive letters of this machine's mapped network drives, mapped onto universal {@code \\host\share} roots.
 *
 * <p>A {@code file:///d:/…} key of a mapped drive is rebased onto the {@code file://host/share/…} form of its root, so
 * the same file reached through the drive letter and through its universal path compares equal.</p>
 *
 * <p>Drive letters are resolved at most once each, except after a transient failure, which is asked again after
 * {@link #RETRY_MILLIS}. On the EDT {@link #universalRoot} never makes the native call: a drive not yet known answers
 * empty and is resolved on the supplied off-EDT executor; the resolved listeners run when a drive that failed
 * transiently is resolved later.</p>
 */
public final class DriveMap {

    private static final System.Logger LOGGER = System.getLogger(DriveMap.class.getName());

    /** {@code file:///d:/…} — the canonical form of a drive-letter {@code file://} uri. */
    private static final Pattern DRIVE_KEY = Pattern.compile("^file:///([a-z]):(/.*)?$");

    /** A drive-letter path as {@link java.io.File#listRoots()} renders it. */
    private static final Pattern DRIVE_PATH = Pattern.compile("^([A-Za-z]):.*");

    /** How long an unresolved drive (transient failure) waits before it is asked again. */
    public static final long RETRY_MILLIS = 2000L;

    /** The uri prefix of a universal name — {@code //host/share} becomes {@code file://host/share}. */
    static final String UNC_URI_PREFIX = "file://";

    private final UncResolver iResolver;

    /** Resolutions asked for on the EDT run here; a test may hand a same-thread executor. */
    private final Executor iOffEdt;

    /** Drive letter (lower-case) → its universal root; empty when not a resolvable network drive. */
    private final Map<Character, Optional<String>> iRoots = new ConcurrentHashMap<>();

    /** Drive letter → nanoTime of its last transient failure; retried after {@link #RETRY_MILLIS}. */
    private final Map<Character, Long> iTransientAt = new ConcurrentHashMap<>();

    /** Universal root → its {@code file://} uri form, memoised per root. */
    private final Map<String, String> iUriRoots = new ConcurrentHashMap<>();

    /** Run when a drive that failed transiently before is resolved. */
    private final List<Runnable> iResolvedListeners = new CopyOnWriteArrayList<>();

    /**
     * Creates a map over {@code aResolver}; resolutions asked for on the EDT, and {@link #warmUp()}, run on
     * {@code aOffEdt}.
     *
     * @param aResolver the universal-name lookup
     * @param aOffEdt runs resolutions off the EDT
     */
    public DriveMap(UncResolver aResolver, Executor aOffEdt) {
        iResolver = aResolver;
        iOffEdt = aOffEdt;
    }

    /**
     * Registers {@code aListener} to run after a drive that failed transiently before is resolved — keys computed in
     * the meantime may have to be computed again.
     */
    public void addResolvedListener(Runnable aListener) {
        iResolvedListeners.add(aListener);
    }

    /** Whether {@code aLetter} is already classified (resolved, or known not to be a network drive). */
    public boolean isKnown(char aLetter) {
        return iRoots.containsKey(Character.toLowerCase(aLetter));
    }

    /** The universal root ({@code \\host\share}) of the drive {@code aLetter}; empty for a local or unresolvable drive. */
    public Optional<String> universalRoot(char aLetter) {
        // Letters are keyed lower-case, so 'D' and 'd' share one entry in every map.
        var letter = Character.toLowerCase(aLetter);
        var known = iRoots.get(letter);
        if (known != null) {
            return known;
        }
        // A known answer is returned on any thread; only an unknown letter on the EDT is handed
        // off, and that call answers empty even if the drive turns out mapped.
        if (SwingUtilities.isEventDispatchThread()) {
            // Never block the EDT on the native call: answer unknown now and resolve in the background.
            iOffEdt.execute(() -> resolve(letter));
            return Optional.empty();
        }
        return resolve(letter);
    }

    /** Resolves every drive-letter root of this machine off the EDT. */
    public void warmUp() {
        iOffEdt.execute(() -> {
            var roots = File.listRoots();
            // File.listRoots may return null; then nothing is warmed and drives resolve on first
            // use.
            if (roots == null) {
                return;
            }
            for (var root : roots) {
                var m = DRIVE_PATH.matcher(root.getPath());
                if (m.matches()) {
                    // Roots are rendered upper-case, as "C:\"; the letter is lowered to match the
                    // map's keys.
                    resolve(Character.toLowerCase(m.group(1).charAt(0)));
                }
            }
        });
    }

    /**
     * The universal form of {@code aLowerKey}: a {@code file:///d:/…} key rebased onto its drive's root
     * ({@code file://host/share/…}, lower-case); anything else, and a key on a drive without a known root, is returned
     * unchanged.
     */
    public String toUniversal(String aLowerKey) {
        var m = DRIVE_KEY.matcher(aLowerKey);
        if (!m.matches()) {
            return aLowerKey;
        }
        // The key is already lower-case, so group 1 is a lower-case letter; an unknown drive on
        // the EDT makes this call return the key unchanged.
        var root = universalRoot(m.group(1).charAt(0));
        if (root.isEmpty()) {
            return aLowerKey;
        }
        var rest = m.group(2) == null ? "" : m.group(2);
        // The uri form is computed once per root and reused for every key on that drive.
        return iUriRoots.computeIfAbsent(root.get(), DriveMap::uriRoot) + rest;
    }

    /** {@code \\host\share} as a {@code file://} uri, lower-case without the trailing slash. */
    static String uriRoot(String aRoot) {
        // Only the first separator splits host from share, so "\\host\share\sub" gives server
        // "host" and path "/share/sub/".
        var unc = stripUnc(aRoot).replace('\\', '/');
        var slash = unc.indexOf('/');
        var server = slash < 0 ? unc : unc.substring(0, slash);
        var path = "/" + (slash < 0 ? "" : unc.substring(slash + 1)) + "/";
        URI uri;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path,
            // such as spaces.
            uri = new URI("file", server, path, null);
        } catch (URISyntaxException e) {
            // A host the authority form rejects goes into the path instead; failing that, the raw form is used.
            try {
                uri = new URI("file", null, "////" + server + path, null);
            } catch (URISyntaxException fallback) {
                LOGGER.log(Level.INFO, "No URI for the UNC root " + aRoot + ": " + fallback);
                return UNC_URI_PREFIX + unc;
            }
        }
        // Lower-casing matches the lower-case keys that toUniversal is given, so the rebased key
        // compares equal to other lower-case keys.
        var s = uri.toString().toLowerCase(Locale.ROOT);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** {@code aRoot} without leading and trailing separators, lower-case. */
    static String stripUnc(String aRoot) {
        var s = aRoot;
        // Both separator kinds are stripped, so "\\host\share\" and "//host/share/" both become
        // "host/share".
        while (s.startsWith("\\") || s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("\\") || s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    private Optional<String> resolve(char aLetter) {
        // Checked again here because an off-EDT task may run after another task already recorded
        // the letter.
        var known = iRoots.get(aLetter);
        if (known != null) {
            return known;
        }
        var lastTransient = iTransientAt.get(aLetter);
        // nanoTime differences are compared, not raw values, so this holds across the counter
        // wrapping.
        if (lastTransient != null && System.nanoTime() - lastTransient < TimeUnit.MILLISECONDS.toNanos(RETRY_MILLIS)) {
            return Optional.empty(); // failed transiently only a moment ago — not asked again yet
        }
        var drive = Character.toUpperCase(aLetter) + ":";
        // The resolver is given the drive root as "D:\".
        var look = iResolver.lookup(drive + "\\");
        // A name that strips down to nothing counts as no network drive.
        var root = look.name().map(DriveMap::stripUnc).filter(r -> !r.isEmpty()).map(r -> "\\\\" + r.replace('/', '\\'));
        // Only a transient answer without a name stays unrecorded; a definitive empty answer is
        // cached for good, so a local drive is never asked again.
        if (!look.definitive() && root.isEmpty()) {
            // Transient: not recorded, asked again later.
            iTransientAt.put(aLetter, System.nanoTime());
            LOGGER.log(Level.INFO, "Drive {0}: not resolved (transient), asked again later", drive);
            return root;
        }
        // The transient mark is removed before the root is recorded, so the listeners fire only
        // once per recovery.
        var wasTransient = iTransientAt.remove(aLetter) != null;
        iRoots.put(aLetter, root);
        LOGGER.log(Level.INFO, "Drive {0}: {1}", drive, root.map(r -> "mapped to " + r).orElse("not a mapped network drive"));
        if (wasTransient) {
            // Listeners run on the resolving thread, which may be the background worker, not the
            // EDT.
            for (var l : iResolvedListeners) {
                l.run();
            }
        }
        return root;
    }

    /** The drive letters classified so far. */
    List<Character> knownLetters() {
        // Returns a copy; later resolutions do not change the list.
        return new ArrayList<>(iRoots.keySet());
    }

    /** A single daemon worker thread for the resolutions. */
    static Executor background() {
        // A daemon thread, so a resolution that hangs in the native call does not keep the JVM
        // alive.
        return Executors.newSingleThreadExecutor(r -> {
            var t = new Thread(r, "drive-map");
            t.setDaemon(true);
            return t;
        });
    }
}
