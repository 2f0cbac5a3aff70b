package net.ralsania.dataviewer.ui.instance;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import lombok.Generated;

import net.ralsania.dataviewer.ui.AWTExecutor;

import org.jspecify.annotations.Nullable;

/**
 * Runs the single-instance socket listener and owns its {@link InstanceState} machine.
 * It either adopts the launcher's verdict from {@value #OUTCOME_PROPERTY}, or decides on
 * its own with a lock in the instance directory when it was not started through the launcher.
 *
 * <p>A primary binds a Unix domain socket and publishes its path and a random token in
 * the {@value #ENDPOINT_FILE_NAME} file. Handed-off requests are held while the application
 * is starting or a modal dialog is showing, and are opened once it is accepting.
 */
public final class InstanceListener {

    @Generated
    private static final System.Logger LOGGER = System.getLogger(InstanceListener.class.getName());

    // ---- launcher property names ----

    public static final String DIR_PROPERTY = "bootstrap.instance.dir";
    public static final String LOCKED_PROPERTY = "bootstrap.instance.locked";

    /**
     * The launcher's verdict: {@value #OUTCOME_PRIMARY}, {@value #OUTCOME_OFF}, or another value
     * that means a separate instance. Absent when started without the launcher, in which case
     * the application decides on its own.
     */
    public static final String OUTCOME_PROPERTY = "bootstrap.instance.outcome";
    public static final String OUTCOME_PRIMARY = "PRIMARY";
    public static final String OUTCOME_OFF = "OFF";

    public static final String SINGLE_INSTANCE_PROPERTY = "ralsania.single.instance";
    public static final String NEW_INSTANCE_ARG = "--new-instance";

    /** Names under the self scope. */
    public static final String DIR_NAME = "instance";
    public static final String LOCK_FILE_NAME = "instance.lock";
    public static final String ENDPOINT_FILE_NAME = "endpoint";
    public static final String SOCKET_PREFIX = "s-";

    // ---- endpoint keys ----

    public static final String KEY_SOCKET = "socket";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_VERSION = "version";
    public static final String KEY_LISTENER = "listener";
    public static final String LISTENER_NONE = "none";

    /** The cap on concurrently handled connections; further ones are denied. */
    public static final int MAX_CONNECTIONS = 16;

    public static final long HEARTBEAT_MILLIS = 1_000;

    // ---- dispositions ----

    public enum Mode {
        /** PRIMARY: socket and endpoint are present. */
        LISTENING,
        /** PRIMARY but no directory can hold the socket; other starts open their own window. */
        NO_LISTENER,
        /** Another instance is primary, or single instance cannot be used here; no listener. */
        EXTRA,
        /** Single instance is switched off, or {@code --new-instance} was given. */
        OFF
    }

    /** Injectable collaborators; {@link #defaultDeps} takes the real ones. */
    public record Deps(
        CloseWatchdog watchdog,
        SelfLock.Probe lockProbe,
        Supplier<Optional<Dialog>> modalFinder,
        Supplier<@Nullable Window> activeWindow,
        Executor edt,
        UnaryOperator<String> sysProps,
        UnaryOperator<String> env,
        /** The scope under which the instance directory lives. */
        Supplier<Path> selfScope,
        long heartbeatMillis
    ) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Deps deps;
    private final AtomicReference<InstanceState> state = new AtomicReference<>(InstanceState.STARTING);

    /**
     * State reads with their reply writes run under the read lock, while state changes
     * take the write lock, so a change never falls between a read and its reply.
     */
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    /** Held requests and their heartbeat timer. */
    private final ModalQueue queue;

    private final Semaphore permits = new Semaphore(MAX_CONNECTIONS);

    /** Creation time of the listener, for the accepting log line. */
    private final long startedNanos = System.nanoTime();

    /** Where handed-off paths are opened once accepting. */
    private volatile @Nullable Consumer<List<Path>> openSink;

    private Mode mode = Mode.OFF;
    private String outcome = "";
    private @Nullable Path instanceDir;
    private @Nullable Path socketPath;
    private String token = "";

    private @Nullable ServerSocketChannel server;
    private @Nullable ExecutorService pool;

    static final int ENDPOINT_WRITE_ATTEMPTS = 3;
    static final int ACCEPT_FAILURES_TOLERATED = 20;

    private static volatile @Nullable InstanceListener current;

    public InstanceListener(Deps aDeps) {
        deps = aDeps;
        queue = new ModalQueue(aDeps.modalFinder(), this::drainQueue, aDeps.heartbeatMillis());
    }

    public static Deps defaultDeps(Supplier<Path> aSelfScope, Supplier<@Nullable Window> aActiveWindow) {
        return new Deps(CloseWatchdog.daemon(), SelfLock::tryLock, ForegroundSupport::visibleModalDialog,
            aActiveWindow, AWTExecutor.E, System::getProperty, System::getenv, aSelfScope, HEARTBEAT_MILLIS);
    }

    /**
     * Creates the listener, decides its disposition, starts listening for a PRIMARY,
     * and then registers it as the current one.
     */
    public static InstanceListener start(String[] aArgs, Deps aDeps) {
        InstanceListener l = new InstanceListener(aDeps);
        l.decide(aArgs);
        current = l;
        return l;
    }

    public static Optional<InstanceListener> current() {
        return Optional.ofNullable(current);
    }

    /** Drops the static registration. */
    static void reset() {
        current = null;
    }

    private void decide(String[] aArgs) {
        String published = deps.sysProps().apply(OUTCOME_PROPERTY);
        if (published == null) {
            decideWithoutLauncher(aArgs);
            return;
        }
        outcome = published;
        if (OUTCOME_PRIMARY.equals(published)) {
            String dir = deps.sysProps().apply(DIR_PROPERTY);
            if (dir == null || dir.isBlank()) {
                // Without the instance directory there is nowhere to publish an endpoint.
                mode = Mode.EXTRA;
                outcome = "EXTRA:no-instance-dir";
                LOGGER.log(WARNING, "Single instance: the launcher published PRIMARY without " +
                    DIR_PROPERTY + "; running without a listener");
            } else {
                listen(Path.of(dir));
            }
            return;
        }
        mode = OUTCOME_OFF.equals(published) ? Mode.OFF : Mode.EXTRA;
    }

    /**
     * Without the launcher, the first start that takes the lock in the instance directory
     * becomes the primary; the others run as separate instances.
     */
    private void decideWithoutLauncher(String[] aArgs) {
        boolean on = Boolean.parseBoolean(Optional.ofNullable(deps.sysProps().apply(SINGLE_INSTANCE_PROPERTY))
            .orElse("true"));
        if (!on || List.of(aArgs).contains(NEW_INSTANCE_ARG)) {
            mode = Mode.OFF;
            outcome = OUTCOME_OFF + " (no launcher)";
            return;
        }
        Path dir = deps.selfScope().get().resolve(DIR_NAME);
        String why = SocketDirectory.ensureOwnerOnly(dir);
        if (why != null) {
            mode = Mode.EXTRA;
            outcome = "EXTRA:dir-check (no launcher)";
            LOGGER.log(INFO, "Single instance: instance directory refused (" + why + ")");
            return;
        }
        switch (deps.lockProbe().tryLock(dir.resolve(LOCK_FILE_NAME))) {
            case ACQUIRED -> {
                outcome = OUTCOME_PRIMARY + " (no launcher: lock taken by the application)";
                deleteStaleEndpoint(dir.resolve(ENDPOINT_FILE_NAME));
                listen(dir);
            }
            case HELD -> {
                mode = Mode.EXTRA;
                outcome = "EXTRA:held (no launcher)";
            }
            case UNSUPPORTED -> {
                mode = Mode.EXTRA;
                outcome = "EXTRA:no-lock-support (no launcher)";
            }
        }
    }

    /**
     * Deletes the endpoint left by a previous primary; this start holds the lock now, so it is stale.
     * A failed delete is only logged, since listening replaces the file.
     */
    private static void deleteStaleEndpoint(Path aEndpoint) {
        try {
            Files.deleteIfExists(aEndpoint);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(INFO, "Single instance: cannot delete the previous " + ENDPOINT_FILE_NAME +
                " " + aEndpoint + " (" + e + "); it is replaced");
        }
    }

    /**
     * Becomes a listener: binds a fresh {@code s-<16 hex digits>} socket, in the instance
     * directory or else in the first usable fallback directory, and then publishes it in
     * {@value #ENDPOINT_FILE_NAME}. If no socket can be bound and published, the endpoint
     * records that there is no listener.
     */
    public void listen(Path aInstanceDir) {
        instanceDir = aInstanceDir;
        if (outcome.isEmpty()) {
            // The no-launcher path sets its outcome before listening.
            outcome = OUTCOME_PRIMARY;
        }
        token = hex(32);
        Path socket = null;
        String name = SOCKET_PREFIX + hex(8);
        for (Path dir : candidateDirectories(aInstanceDir)) {
            if (!dir.equals(aInstanceDir)) {
                // A fallback directory must be private to this user.
                String why = SocketDirectory.createStrictOwnerOnly(dir, aInstanceDir);
                if (why != null) {
                    LOGGER.log(INFO, "Single instance: fallback directory refused: " + why);
                    continue;
                }
            }
            Path candidate = dir.resolve(name);
            if (bind(candidate)) {
                socket = candidate;
                break;
            }
        }
        if (socket != null) {
            socketPath = socket;
            deleteOtherSockets(socket.getParent(), name);
            if (writeEndpoint(aInstanceDir, socket, token)) {
                startAccepting();
                mode = Mode.LISTENING;
                LOGGER.log(INFO, "Single instance: listening on {0} {1} ms after JVM start",
                    socket, millisSinceJvmStart());
                return;
            }
            // The socket cannot be published: close it and fall back to NO_LISTENER below.
            closeServer();
        }
        socketPath = null;
        mode = Mode.NO_LISTENER;
        writeNoListener(aInstanceDir);
        LOGGER.log(INFO, "Single instance: no directory can hold the socket; other starts open their own window");
    }

    /** The canonical directory first, then the derived fallbacks. */
    private List<Path> candidateDirectories(Path aInstanceDir) {
        List<Path> dirs = new ArrayList<>();
        dirs.add(aInstanceDir);
        dirs.addAll(SocketDirectory.fallbackCandidates(
            aInstanceDir,
            Optional.ofNullable(deps.sysProps().apply("os.name")).orElse(""),
            deps.env(),
            Optional.ofNullable(deps.sysProps().apply("java.io.tmpdir")).orElse("/tmp"),
            Optional.ofNullable(deps.sysProps().apply("user.name")).orElse("user")));
        return dirs;
    }

    private boolean bind(Path aSocket) {
        try {
            var s = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                s.bind(UnixDomainSocketAddress.of(aSocket));
            } catch (IOException | RuntimeException e) {
                s.close(); // so no open channel lingers behind a failed bind
                throw e;
            }
            server = s;
            return true;
        } catch (IOException | RuntimeException e) {
            // A failed bind only moves on to the next candidate directory.
            LOGGER.log(INFO, "Single instance: cannot bind " + aSocket + ": " + e);
            return false;
        }
    }

    /** Closes the server socket and forgets it. */
    private void closeServer() {
        ServerSocketChannel s = server;
        server = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LOGGER.log(DEBUG, "Single instance: closing the server socket: " + e);
            }
        }
    }

    /** Removes socket files of earlier runs from the directory, keeping {@code aKeep}. */
    private static void deleteOtherSockets(Path aDir, String aKeep) {
        try (Stream<Path> files = Files.list(aDir)) {
            for (Path f : files.toList()) {
                String n = f.getFileName().toString();
                if (n.startsWith(SOCKET_PREFIX) && !n.equals(aKeep)) {
                    Files.deleteIfExists(f);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.log(INFO, "Single instance: cleaning old sockets in " + aDir + ": " + e);
        }
    }

    /** Publishes the socket path and token in the endpoint file. */
    static boolean writeEndpoint(Path aInstanceDir, Path aSocket, String aToken) {
        return writeEndpointLines(aInstanceDir,
            KEY_SOCKET + "=" + aSocket + "\n" + KEY_TOKEN + "=" + aToken + "\n" + KEY_VERSION + "=1\n");
    }

    /** A failed replacement keeps the previous {@value #ENDPOINT_FILE_NAME} valid. */
    private static void writeNoListener(Path aInstanceDir) {
        writeEndpointLines(aInstanceDir, KEY_LISTENER + "=" + LISTENER_NONE + "\n" + KEY_VERSION + "=1\n");
    }

    /** {@code -1} when the JVM start instant is not observable. */
    static long millisSinceJvmStart() {
        return ProcessHandle.current().info().startInstant()
            .map(t -> Duration.between(t, Instant.now()).toMillis())
            .orElse(-1L);
    }

    /**
     * Writes {@code endpoint.tmp} in the same directory and moves it atomically over the endpoint file.
     * Tries {@value #ENDPOINT_WRITE_ATTEMPTS} times with a short pause in between.
     *
     * <p>A stale {@code endpoint.tmp} left by a crash is deleted first.
     */
    private static boolean writeEndpointLines(Path aInstanceDir, String aText) {
        final int attempts = ENDPOINT_WRITE_ATTEMPTS;
        for (int attempt = 1;; attempt++) {
            if (writeEndpointLinesOnce(aInstanceDir, aText, attempt == attempts)) {
                return true;
            }
            if (attempt == attempts) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** One attempt; it does not throw. A failure is logged at WARNING on the last attempt, INFO before. */
    private static boolean writeEndpointLinesOnce(Path aInstanceDir, String aText, boolean aLast) {
        Path tmp = aInstanceDir.resolve(ENDPOINT_FILE_NAME + ".tmp");
        Path endpoint = aInstanceDir.resolve(ENDPOINT_FILE_NAME);
        try {
            Files.deleteIfExists(tmp);
            if (tmp.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // Created directly with 0600, so the endpoint (socket path and token) is never
                // group/world readable. ATOMIC_MOVE keeps the mode of the temp file.
                Files.createFile(tmp, PosixFilePermissions
                    .asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            Files.writeString(tmp, aText, StandardCharsets.UTF_8);
            Files.move(tmp, endpoint, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(aLast ? WARNING : INFO, "Single instance: cannot write " + endpoint + ": " + e);
            return false;
        }
    }

    private void startAccepting() {
        // Daemon threads, so neither handlers nor the acceptor keep the JVM alive.
        ExecutorService p = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "instance-handler");
            t.setDaemon(true);
            return t;
        });
        pool = p;
        Thread acceptor = new Thread(this::acceptLoop, "instance-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Accepts connections until the server socket is closed, handing each to the pool. */
    private void acceptLoop() {
        ServerSocketChannel s = server;
        ExecutorService p = pool;
        if (s == null || p == null) {
            return;
        }
        int failures = 0;
        while (s.isOpen()) {
            SocketChannel channel;
            try {
                channel = s.accept();
                // Only consecutive failures count: a success resets the budget.
                failures = 0;
            } catch (IOException e) {
                if (!s.isOpen() || ++failures > ACCEPT_FAILURES_TOLERATED) {
                    LOGGER.log(DEBUG, "Single instance: accept ended: " + e);
                    return;
                }
                // A transient failure must not stop the acceptor for good,
                // so the accept is retried with a growing pause.
                LOGGER.log(INFO, "Single instance: accept failed, retrying: " + e);
                try {
                    Thread.sleep(100L * failures);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            if (!permits.tryAcquire()) {
                denyLimit(channel);
                continue; // ownership stays here, the channel must not be handed to the handler
            }
            p.execute(new ConnectionHandler(channel, token, deps.watchdog(), this::heartbeatIfStarting,
                this::route, permits::release, deps.heartbeatMillis()));
        }
    }

    /**
     * The STARTING state as the first heartbeat for a connected client.
     * The state is read and the reply line is written under the same read lock,
     * so setAccepting can only enter ACCEPTING before or after the whole write and never overtakes it.
     */
    private boolean heartbeatIfStarting(HandOffRequest aRequest) {
        Lock read = stateLock.readLock();
        read.lock();
        try {
            return state.get() != InstanceState.STARTING || aRequest.heartbeat("STARTING");
        } finally {
            read.unlock();
        }
    }

    private void denyLimit(SocketChannel aChannel) {
        // try-with-resources closes the channel, otherwise a burst of rejections leaks descriptors.
        try (aChannel; var ignored = deps.watchdog().guard(aChannel, 1000L)) {
            LOGGER.log(INFO, "Single instance: more than " + MAX_CONNECTIONS + " concurrent connections; one denied");
            WireCodec.write(aChannel, WireCodec.denied("limit"));
        } catch (IOException e) {
            LOGGER.log(DEBUG, "Single instance: denying a connection: " + e);
        }
    }

    /**
     * Routes a request to the EDT, or answers CLOSING right away while closing.
     */
    public void route(HandOffRequest aRequest) {
        if (state.get() == InstanceState.CLOSING) {
            aRequest.finish("CLOSING");
            return;
        }
        deps.edt().execute(() -> routeOnEdt(aRequest));
    }

    private void routeOnEdt(HandOffRequest aRequest) {
        // A client that is already gone must not bring the window to the front.
        if (aRequest.isDone()) {
            LOGGER.log(INFO, "Single instance: a hand-off whose client went away is dropped");
            return;
        }
        InstanceState now = state.get();
        if (now == InstanceState.CLOSING) {
            aRequest.finish("CLOSING");
            return;
        }
        Optional<Dialog> modal = deps.modalFinder().get();
        if (modal.isPresent()) {
            queue.hold(aRequest, modal.get());
            return;
        }
        Consumer<List<Path>> sink = openSink;
        if (now == InstanceState.STARTING || sink == null) {
            queue.hold(aRequest, null);
            return;
        }
        ForegroundSupport.bringToFront(deps.activeWindow().get());
        try {
            sink.accept(aRequest.paths());
        } catch (RuntimeException e) {
            // Without a reply line the client would wait until its timeout.
            LOGGER.log(ERROR, "Single instance: opening the handed-off paths failed", e);
            aRequest.finish(WireCodec.denied("failed"));
            return;
        }
        aRequest.finish("ACCEPTED");
    }

    /**
     * Routes every held request again; those that still cannot be opened are held again.
     */
    private void drainQueue() {
        for (HandOffRequest r : queue.takeAll()) {
            routeOnEdt(r);
        }
    }

    /**
     * Sets where handed-off paths are opened; drains the held requests when already accepting.
     */
    public void setOpenSink(Consumer<List<Path>> aSink) {
        openSink = aSink;
        if (state.get() == InstanceState.ACCEPTING) {
            drainQueue();
        }
    }

    /** Routes paths the platform asks to open like a hand-off. */
    public void openFromPlatform(List<Path> aPaths) {
        route(HandOffRequest.local(aPaths));
    }

    /** Ready signal; the time since the listener was created lands in the log. */
    public void setAccepting() {
        if (!changeState(InstanceState.STARTING, InstanceState.ACCEPTING)) {
            return; // already accepting or closing
        }
        LOGGER.log(INFO, "Single instance: accepting after {0} ms ({1} request(s) held)",
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos), queue.size());
        drainQueue(); // held requests are routed now
    }

    private boolean changeState(@Nullable InstanceState aFrom, InstanceState aTo) {
        Lock write = stateLock.writeLock();
        write.lock();
        try {
            if (aFrom == null) {
                state.set(aTo);
                return true;
            }
            return state.compareAndSet(aFrom, aTo);
        } finally {
            write.unlock();
        }
    }

    public void setClosing() {
        // Unconditional: closing wins from any state.
        changeState(null, InstanceState.CLOSING);
        queue.stopTimer();
        List<HandOffRequest> held = queue.takeAll();
        for (HandOffRequest r : held) {
            r.finish("CLOSING");
        }
        LOGGER.log(INFO, "Single instance: closing; {0} held request(s) told to wait", held.size());
    }

    public InstanceState state() {
        return state.get();
    }

    public Mode mode() {
        return mode;
    }

    /** The decision text, for the log. */
    public String outcome() {
        return outcome;
    }

    public Optional<Path> socketPath() {
        return Optional.ofNullable(socketPath);
    }

    public Optional<Path> instanceDir() {
        return Optional.ofNullable(instanceDir);
    }

    String token() {
        return token;
    }

    public boolean isTimerRunning() {
        return queue.isTimerRunning();
    }

    int heldCount() {
        return queue.size();
    }

    private static String hex(int aBytes) {
        byte[] bytes = new byte[aBytes];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
