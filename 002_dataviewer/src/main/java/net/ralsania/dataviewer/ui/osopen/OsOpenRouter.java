package net.ralsania.dataviewer.ui.osopen;

import java.io.IOException;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.stored.ManagerIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Paths handed over by the operating system, decided and routed: a folder opens as a library once, a member file of a
 * library folder opens through that library, a library file opens as a library and anything else as a table. The
 * engine and the UI enter only through {@link Access} and {@link Libraries}.
 *
 * <p>Threading: all path I/O — the filesystem probe, key computation and member listings — runs off the EDT; the
 * engine calls and the router's maps are handled on the EDT.</p>
 */
public final class OsOpenRouter {

    private static final System.Logger LOGGER = System.getLogger(OsOpenRouter.class.getName());

    /** The host side — the manager identity and the library checks. */
    public interface Access {

        /** The identity of this host's storage manager. */
        String managerId();

        /** Whether {@code aUri} designates a library. */
        boolean isLibrary(URI aUri);

        /** Whether the file name {@code aName} is a member name of this host. */
        boolean isMemberName(String aName);
    }

    /** The engine side — library lookup, creation and opening. */
    public interface Libraries {

        /** The open libraries. */
        List<IDataTableLibraryRef> open();

        /**
         * Opens the folder {@code aFolder} as a library named {@code aName}; the future completes with the library, or
         * with {@code null} or exceptionally when nothing was opened.
         *
         * @param aFolder the folder to open
         * @param aName the library name to assign
         * @return the opened library
         */
        CompletableFuture<IDataTableLibraryRef> openFolder(URI aFolder, String aName);

        /** Relists {@code aLibrary}. */
        CompletableFuture<Void> relist(IDataTableLibraryRef aLibrary);

        /** The members known for {@code aLibrary} — to be called off the EDT. */
        List<? extends ILibraryMemberRef> members(IDataTableLibraryRef aLibrary) throws IOException;

        /** Opens {@code aMember}. {@code aTarget=null} opens a fresh window. */
        void openMember(ILibraryMemberRef aMember, @Nullable ViewerRootPane aTarget);

        /** Opens {@code aUri} as a plain table. {@code aTarget=null} opens a fresh window. */
        void openTable(URI aUri, @Nullable ViewerRootPane aTarget);

        /** Opens the library file {@code aUri}. {@code aTarget=null} opens a fresh window. */
        void openLibraryFile(URI aUri, @Nullable ViewerRootPane aTarget);

        /** Registers {@code aListener} to be told of every library removed. */
        void onLibraryRemoved(Consumer<IDataTableLibraryRef> aListener);
    }

    /** How a requested path opens. */
    enum Kind {
        /** A folder — opened as a library, or found among the open ones by its key. */
        DIRECTORY,
        /** A library file — opened as a library. */
        LIBRARY_FILE,
        /** A member of a library folder — opened through that library, opening it first if needed. */
        MEMBER,
        /** Anything else — opened as a table. */
        TABLE
    }

    /**
     * How one requested path opens — {@code folder} is the library folder and {@code key} its canonical key; both are
     * null for {@link Kind#LIBRARY_FILE library files} and {@link Kind#TABLE tables}.
     */
    record Decision(Kind kind, Path path, @Nullable URI folder, @Nullable String key) {
    }

    private final Access iAccess;

    private final Libraries iLibraries;

    /** Runs the path I/O. */
    private final Executor iOffEdt;

    /** Runs the engine calls on the EDT. */
    private final Executor iEdt;

    /** Uri → its canonical key. */
    private final Function<String, String> iKeyOf;

    /** Key → the open of a library still in flight. */
    private final Map<String, CompletableFuture<IDataTableLibraryRef>> iInFlight = new HashMap<>();

    /** Key → the open library; evicted when the library is removed. */
    private final Map<String, IDataTableLibraryRef> iOpenByKey = new HashMap<>();

    /** Key → the name an in-flight open was given, so parallel opens get different names. */
    private final Map<String, String> iInFlightNames = new HashMap<>();

    public OsOpenRouter(Access aAccess, Libraries aLibraries, Executor aOffEdt, Executor aEdt,
        Function<String, String> aKeyOf) {
        iAccess = aAccess;
        iLibraries = aLibraries;
        iOffEdt = aOffEdt;
        iEdt = aEdt;
        iKeyOf = aKeyOf;
        aLibraries.onLibraryRemoved(this::libraryRemoved);
    }

    /**
     * Opens {@code aPaths}: the paths are decided off the EDT, the opens run on it.
     *
     * @param aPaths the paths exactly as arrived
     * @param aTarget the window to open into; {@code null} opens a fresh window
     */
    public void open(List<Path> aPaths, @Nullable ViewerRootPane aTarget) {
        // Copied so a caller changing its list later does not affect the queued work.
        var paths = List.copyOf(aPaths);
        // The open libraries are gathered here, their keys are computed off the EDT.
        var snapshot = new IdentityHashMap<IDataTableLibraryRef, String>();
        // Read on the EDT, since the engine's libraries are touched only there; only uris go off
        // the EDT.
        for (var lib : iLibraries.open()) {
            if (lib.getUri() != null) {
                snapshot.put(lib, lib.getUri());
            }
        }
        iOffEdt.execute(() -> {
            // One broken path must never drop the rest of the request.
            var decisions = new ArrayList<Decision>();
            for (var p : paths) {
                decisions.add(decideOrTable(p));
            }
            var keys = new IdentityHashMap<IDataTableLibraryRef, String>();
            for (var e : snapshot.entrySet()) {
                var key = keyOfLibrary(e.getKey(), e.getValue());
                if (key != null) {
                    keys.put(e.getKey(), key);
                }
            }
            // The decisions are handed back to the EDT, where the router's maps are read and
            // written.
            iEdt.execute(() -> route(decisions, keys, aTarget));
        });
    }

    /**
     * Decides one path; a fault in the decision itself degrades to a plain table for that path.
     */
    Decision decideOrTable(Path aPath) {
        try {
            return decide(aPath);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Deciding how to open " + aPath + " failed; opening it as a table: " + e, e);
            return new Decision(Kind.TABLE, aPath.toAbsolutePath().normalize(), null, null);
        }
    }

    /**
     * Decides one path — does file system I/O, so it runs off the EDT.
     *
     * @param aPath the path to decide (relative paths resolve against the working directory)
     * @return the decision
     */
    Decision decide(Path aPath) {
        var path = aPath.toAbsolutePath().normalize();
        if (Files.isDirectory(path)) {
            var folder = path.toUri();
            return new Decision(Kind.DIRECTORY, path, folder, iKeyOf.apply(folder.toString()));
        }
        var uri = path.toUri();
        if (iAccess.isLibrary(uri)) {
            return new Decision(Kind.LIBRARY_FILE, path, null, null);
        }
        var parent = path.getParent();
        if (parent != null && iAccess.isMemberName(path.getFileName().toString())) {
            var folder = parent.toUri();
            if (iAccess.isLibrary(folder)) {
                return new Decision(Kind.MEMBER, path, folder, iKeyOf.apply(folder.toString()));
            }
        }
        return new Decision(Kind.TABLE, path, null, null);
    }

    /** A library's key — {@code null} when it cannot be computed. A library of another manager is keyed by that manager's identity and its uri. */
    private @Nullable String keyOfLibrary(IDataTableLibraryRef aLibrary, String aUri) {
        try {
            var managerId = ManagerIdentity.resolve(aLibrary.getManager());
            if (!iAccess.managerId().equals(managerId)) {
                // The NUL separator keeps a foreign library's key from equalling any uri key of
                // this manager.
                return managerId + "\0" + aUri;
            }
            return iKeyOf.apply(aUri);
        } catch (RuntimeException e) {
            LOGGER.log(Level.DEBUG, () -> "No key for a library of " + aLibrary.getName() + ": " + e);
            return null;
        }
    }

    /** The EDT phase: the map is reconciled against the libraries still open, then every decision is opened. */
    private void route(List<Decision> aDecisions, IdentityHashMap<IDataTableLibraryRef, String> aKeys,
        @Nullable ViewerRootPane aTarget) {
        var stillOpen = Collections.<IDataTableLibraryRef>newSetFromMap(new IdentityHashMap<>());
        stillOpen.addAll(iLibraries.open());
        // Libraries closed since the last request are dropped before new keys are added.
        iOpenByKey.values().removeIf(lib -> !stillOpen.contains(lib));
        for (var e : aKeys.entrySet()) {
            if (stillOpen.contains(e.getKey())) {
                // putIfAbsent keeps an entry made by a completed open over a key computed from the
                // snapshot.
                iOpenByKey.putIfAbsent(e.getValue(), e.getKey());
            }
        }
        // One folder = one library: the folder decisions are grouped per key.
        var perFolder = new LinkedHashMap<String, List<Decision>>();
        for (var d : aDecisions) {
            switch (d.kind()) {
            case LIBRARY_FILE -> guarded(d, () -> iLibraries.openLibraryFile(d.path().toUri(), aTarget));
            case TABLE -> guarded(d, () -> iLibraries.openTable(d.path().toUri(), aTarget));
            // DIRECTORY and MEMBER decisions are grouped; a directory and a member of it share a
            // key, so they share one open.
            default -> perFolder.computeIfAbsent(String.valueOf(d.key()), k -> new ArrayList<>()).add(d);
            }
        }
        for (var group : perFolder.values()) {
            guarded(group.get(0), () -> routeFolder(group, aTarget));
        }
    }

    /** Runs one open step; a failure is logged and does not stop the others. */
    private static void guarded(Decision aDecision, Runnable aStep) {
        try {
            aStep.run();
        } catch (RuntimeException ex) {
            LOGGER.log(Level.ERROR, "Opening " + aDecision.path() + " failed: " + ex, ex);
        }
    }

    /** Opens one folder's library, unless open or opening already, and opens its member files through it. */
    private void routeFolder(List<Decision> aGroup, @Nullable ViewerRootPane aTarget) {
        var first = aGroup.get(0);
        // String.valueOf matches the grouping key in route, "null" when a key is null.
        var key = String.valueOf(first.key());
        // The group holds only directory and member decisions, which always have a folder.
        var folder = java.util.Objects.requireNonNull(first.folder(), "a folder decision has a folder");
        // An open already in flight is joined rather than started again.
        var future = iInFlight.get(key);
        if (future == null) {
            var open = iOpenByKey.get(key);
            if (open != null) {
                future = CompletableFuture.completedFuture(open);
            }
        }
        if (future == null) {
            var names = new ArrayList<String>();
            for (var lib : iLibraries.open()) {
                names.add(lib.getName());
            }
            // Names of in-flight opens count as taken, so two folders named alike opened in one
            // request get "X" and "X_2".
            names.addAll(iInFlightNames.values());
            var name = LibraryNames.derive(folderName(first), names);
            LOGGER.log(Level.INFO, "Opening {0} as the library {1}", folder, name);
            var opening = iLibraries.openFolder(folder, name);
            iInFlight.put(key, opening);
            iInFlightNames.put(key, name);
            AsyncSupport.fireAndForget(opening.whenCompleteAsync((library, ex) -> {
                // Two-argument remove leaves the entries alone if a later open for the same key
                // replaced them.
                iInFlight.remove(key, opening);
                iInFlightNames.remove(key, name);
                if (library != null) {
                    iOpenByKey.put(key, library);
                }
            }, iEdt));
            future = opening;
        }
        for (var d : aGroup) {
            if (d.kind() == Kind.MEMBER) {
                // whenComplete may run on the thread completing the open; memberStep itself hops
                // to the off-EDT executor for its I/O.
                AsyncSupport.fireAndForget(future.whenComplete((library, ex) -> memberStep(library, ex, d.path(), aTarget)));
            } else {
                // The directory is the library itself: only a failure is reported
                AsyncSupport.fireAndForget(future.whenComplete((library, ex) -> folderOpened(library, ex, d.path())));
            }
        }
    }

    /** The name of the folder a decision opens — the directory itself, or a member's parent. */
    private static String folderName(Decision aDecision) {
        var folder = aDecision.kind() == Kind.DIRECTORY ? aDecision.path() : aDecision.path().getParent();
        var name = folder != null ? folder.getFileName() : null;
        return name != null ? name.toString() : String.valueOf(folder);
    }

    /** Logs a folder that did not open as a library. */
    private static void folderOpened(@Nullable IDataTableLibraryRef aLib, @Nullable Throwable aEx, Path aPath) {
        if (aLib == null) {
            LOGGER.log(Level.INFO, "The folder {0} did not open as a library: {1}", aPath,
                aEx != null ? String.valueOf(aEx) : "cancelled");
        }
    }

    /** Opens a member file through its library; a member not found gets one relist before the table fallback. */
    private void memberStep(@Nullable IDataTableLibraryRef aLib, @Nullable Throwable aEx, Path aFile,
        @Nullable ViewerRootPane aTarget) {
        // A null library with no exception is taken as a cancelled open.
        if (aLib == null) {
            // The folder did not open as a library — the file then opens as a table of its own.
            LOGGER.log(Level.INFO, "The folder of {0} did not open as a library ({1}); opening the file as a table",
                aFile, aEx != null ? String.valueOf(aEx) : "cancelled");
            iEdt.execute(() -> iLibraries.openTable(aFile.toUri(), aTarget));
            return;
        }
        iOffEdt.execute(() -> {
            var member = findMember(aLib, aFile);
            if (member != null) {
                iEdt.execute(() -> iLibraries.openMember(member, aTarget));
                return;
            }
            // The file may have been added since the library was listed: relist once, then look again.
            iEdt.execute(() -> AsyncSupport.fireAndForget(iLibraries.relist(aLib).whenComplete((v, re) ->
                iOffEdt.execute(() -> {
                    var again = findMember(aLib, aFile);
                    iEdt.execute(() -> {
                        if (again != null) {
                            iLibraries.openMember(again, aTarget);
                        } else {
                            LOGGER.log(Level.INFO, "{0} is not a member of the library {1}; opening it as a table",
                                aFile, aLib.getName());
                            iLibraries.openTable(aFile.toUri(), aTarget);
                        }
                    });
                }))));
        });
    }

    /**
     * The member of {@code aLib} whose file is {@code aFile} — compared on the real path, so different spellings of
     * the same file still match.
     */
    private @Nullable ILibraryMemberRef findMember(IDataTableLibraryRef aLib, Path aFile) {
        var wanted = realPath(aFile);
        try {
            for (var m : iLibraries.members(aLib)) {
                var uri = m.getUri();
                if (uri == null) {
                    continue;
                }
                try {
                    // A member uri that does not parse or is not a file path is skipped, not
                    // treated as a failure.
                    if (realPath(Path.of(URI.create(uri))).equals(wanted)) {
                        return m;
                    }
                } catch (RuntimeException e) {
                    // a uri that is no readable path is no match
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.INFO, "Listing the library " + aLib.getName() + " failed: " + e);
            return null;
        }
    }

    private static Path realPath(Path aPath) {
        try {
            return aPath.toRealPath();
        } catch (IOException | RuntimeException e) {
            // A file that cannot be resolved, such as one that no longer exists, is compared on
            // its normalised absolute path.
            return aPath.toAbsolutePath().normalize();
        }
    }

    /** A removed library leaves the map — the next request for its folder opens it again. */
    private void libraryRemoved(IDataTableLibraryRef aLibrary) {
        // Removed by identity, because the same library may sit under several keys.
        iOpenByKey.values().removeIf(lib -> lib == aLibrary);
    }

    /** Test hook — the open map size. */
    int openMapSize() {
        return iOpenByKey.size();
    }

    /** Test hook — the in-flight map size. */
    int inFlightSize() {
        return iInFlight.size();
    }
}
