package net.ralsania.dataviewer.ssl;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

/**
 * An X509 trust manager that asks a {@link TrustDecider} about server certificates the base trust managers
 * reject.
 *
 * <p>Decisions are bound to the fingerprint of the certificate and the server it was presented by. A certificate
 * can be accepted or rejected once, for this session or always; "always" is kept in the
 * {@link CertificateTrustStore}. Trust in a certificate that has expired since is asked about again, unless the
 * certificate had already expired when it was accepted. Connections asking about the same binding at the same
 * time share one question.
 *
 * <p>Client certificates are checked by the base trust managers only; {@link #getAcceptedIssuers()} returns the
 * issuers of all base trust managers.
 */
public final class InteractiveTrustManager extends X509ExtendedTrustManager {

    @Generated
    private static final System.Logger LOGGER = System.getLogger(InteractiveTrustManager.class.getName());

    /// Lifetime of a trust-once grant that no open operation holds.
    public static final Duration ONCE_WINDOW = Duration.ofSeconds(5);

    /// Maximum lifetime of an operation that is never closed.
    public static final Duration OPERATION_BACKSTOP = Duration.ofHours(1);

    /**
     * The time limits of a question about trust.
     *
     * @param dialogStart       time the decider has to start asking before the question counts as unanswered
     * @param decision          time the user has to decide
     * @param waitFor           how long a connection waits for the answer
     * @param onceWindow        see {@link #ONCE_WINDOW}
     * @param operationBackstop see {@link #OPERATION_BACKSTOP}
     */
    public record Timeouts(
            Duration dialogStart,
            Duration decision,
            Duration waitFor,
            Duration onceWindow,
            Duration operationBackstop
    ) {
        public Timeouts {
            for (Duration d : List.of(dialogStart, decision, waitFor, onceWindow, operationBackstop)) {
                if (d.isNegative() || d.isZero()) {
                    throw new IllegalArgumentException("timeouts must be positive: " + d);
                }
            }
        }

        public Timeouts(Duration aDialogStart, Duration aDecision, Duration aWaitFor) {
            this(aDialogStart, aDecision, aWaitFor, InteractiveTrustManager.ONCE_WINDOW, InteractiveTrustManager.OPERATION_BACKSTOP);
        }
    }

    /// Defaults: 10 s to start the dialog, 5 min to decide.
    public static final Timeouts DEFAULT_TIMEOUTS = new Timeouts(
            Duration.ofSeconds(10),
            Duration.ofMinutes(5),
            // a little longer than the decision timeout
            Duration.ofMinutes(5).plusSeconds(5)
    );

    private static final String PKIX = "PKIX";

    private static final int PENDING = 0;
    private static final int ASKING = 1;
    private static final int DONE = 2;

    private final List<X509ExtendedTrustManager> base;
    private final CertificateTrustStore store;
    private final Timeouts timeouts;
    private final Clock clock;

    /** Can be replaced at runtime, see {@link #setDecider}. */
    private volatile TrustDecider decider;

    /// Decisions of this session, keyed by {@link Binding binding}.
    private final ConcurrentHashMap<Binding, SessionDecision> sessionAccepted = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Binding, SessionDecision> sessionRejected = new ConcurrentHashMap<>();
    private final List<Runnable> sessionListeners = new CopyOnWriteArrayList<>();

    /// Trust-once grants, held by the open {@linkplain #beginOperation operations} on their server.
    /// A grant ends when its last holder is closed.
    private final ConcurrentHashMap<Binding, Grant> grants = new ConcurrentHashMap<>();

    /// Questions being asked, one per binding; connections asking at the same time share it.
    private final ConcurrentHashMap<Binding, Flight> flights = new ConcurrentHashMap<>();

    /// Guards {@link #openOperations} and changes to {@link #grants}.
    private final Object operationLock = new Object();
    private final Set<Operation> openOperations = new HashSet<>();

    /// Drops the TLS sessions of the given {@linkplain Binding bindings}, so that trust that has ended is not
    /// reused by a cached session. Does nothing by default.
    private volatile Consumer<Set<Binding>> sessionCleanup = bindings -> {
    };

    /// Test hook, run inside the lock just before a grant is stored.
    private volatile @Nullable Runnable grantSeam;

    /**
     * @param base    the base trust managers, usually from {@link #trustManagersOf}
     * @param decider asked about rejected certificates; can be replaced later
     */
    public InteractiveTrustManager(
            List<? extends X509ExtendedTrustManager> base,
            CertificateTrustStore store,
            TrustDecider decider
    ) {
        this(base, store, decider, DEFAULT_TIMEOUTS);
    }

    public InteractiveTrustManager(
            List<? extends X509ExtendedTrustManager> base,
            CertificateTrustStore store,
            TrustDecider decider,
            Timeouts timeouts
    ) {
        this(base, store, decider, timeouts, Clock.systemUTC());
    }

    InteractiveTrustManager(
            List<? extends X509ExtendedTrustManager> base,
            CertificateTrustStore store,
            TrustDecider decider,
            Timeouts timeouts,
            Clock clock
    ) {
        if (base.isEmpty()) {
            throw new IllegalArgumentException("no base trust manager");
        }
        this.base = List.copyOf(base);
        this.store = Objects.requireNonNull(store, "store");
        this.decider = Objects.requireNonNull(decider, "decider");
        this.timeouts = Objects.requireNonNull(timeouts, "timeouts");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** The PKIX trust managers for the given anchors, or for the default ones if null. */
    public static List<X509ExtendedTrustManager> trustManagersOf(@Nullable KeyStore anchors)
            throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(PKIX);
        tmf.init(anchors);
        List<X509ExtendedTrustManager> out = new ArrayList<>();
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager x) {
                out.add(x);
            }
        }
        if (out.isEmpty()) {
            throw new GeneralSecurityException("no X509ExtendedTrustManager from " + PKIX);
        }
        return out;
    }

    /** Replaces the decider; questions already being asked keep theirs. */
    public void setDecider(TrustDecider decider) {
        this.decider = Objects.requireNonNull(decider, "decider");
    }

    public TrustDecider getDecider() {
        return decider;
    }

    public CertificateTrustStore getStore() {
        return store;
    }

    /** Forgets the session trust and the trust-once grants of the given fingerprints; stored trust stays. */
    void forget(Set<String> fingerprints) {
        boolean sessionChanged = sessionAccepted.keySet().removeIf(b -> fingerprints.contains(b.fingerprint()));
        synchronized (operationLock) {
            grants.keySet().removeIf(b -> fingerprints.contains(b.fingerprint()));
        }
        // the caller drops the cached sessions; the session view is told here
        if (sessionChanged) {
            notifySessionChanged();
        }
    }

    /** Sets how the sessions of bindings whose trust ended are dropped (see {@link #sessionCleanup}). */
    void setSessionCleanup(Consumer<Set<Binding>> cleanup) {
        this.sessionCleanup = Objects.requireNonNull(cleanup, "cleanup");
    }

    /** Sets the test hook {@link #grantSeam}. */
    void setGrantSeam(@Nullable Runnable seam) {
        grantSeam = seam;
    }

    /** Drops the sessions of the bindings; a failure is only logged. */
    private void cleanup(Set<Binding> bindings) {
        try {
            sessionCleanup.accept(bindings);
        } catch (RuntimeException re) {
            LOGGER.log(System.Logger.Level.WARNING, "TLS: dropping the sessions of " + bindings + " failed", re);
        }
    }

    // --- session view ----------------------------------------------------------------

    /** A decision of this session, accepted or rejected. */
    public record SessionEntry(String fingerprint, String server, X509Certificate leaf, boolean rejected, Instant decidedAt) {
    }

    /** A snapshot of the session decisions, sorted by server and fingerprint. */
    public List<SessionEntry> sessionEntries() {
        List<SessionEntry> out = new ArrayList<>();
        sessionAccepted.forEach((b, d) -> out.add(d.entry(b, false)));
        sessionRejected.forEach((b, d) -> out.add(d.entry(b, true)));
        out.sort(Comparator.comparing(SessionEntry::server).thenComparing(SessionEntry::fingerprint));
        return out;
    }

    /** Forgets a session decision, so that the certificate is asked about again. */
    public void forgetSessionDecision(SessionEntry entry) {
        Binding binding = new Binding(entry.fingerprint(), CertificateTrustStore.serverKey(entry.server()));
        if (entry.rejected()) {
            sessionRejected.remove(binding);
        } else if (sessionAccepted.remove(binding) != null) {
            // the sessions that relied on the trust go with it
            cleanup(Set.of(binding));
        }
        notifySessionChanged();
    }

    /** Registers a listener called whenever the session decisions change; its failures are only logged. */
    public void addSessionListener(Runnable listener) {
        sessionListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    private void notifySessionChanged() {
        for (Runnable l : sessionListeners) {
            try {
                l.run();
            } catch (RuntimeException re) {
                LOGGER.log(System.Logger.Level.WARNING, "A listener of session decisions failed", re);
            }
        }
    }

    // --- operations ------------------------------------------------------------------

    /**
     * Begins an operation at a server. Trust-once grants for that server are held until the operation is
     * closed, or until {@link Timeouts#operationBackstop} has passed.
     */
    public TrustOperation beginOperation(String server) {
        Operation op = new Operation(CertificateTrustStore.serverKey(server));
        synchronized (operationLock) {
            openOperations.add(op);
        }
        op.closeAfter(timeouts.operationBackstop());
        return op;
    }

    /** Number of trust-once grants (for tests). */
    int grantCount() {
        return grants.size();
    }

    /** Servers of the open operations (for tests). */
    List<String> openOperationServers() {
        synchronized (operationLock) {
            return openOperations.stream().map(op -> op.server).sorted().toList();
        }
    }

    private final class Operation implements TrustOperation {
        final String server;
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile @Nullable ScheduledFuture<?> timer;

        Operation(String server) {
            this.server = server;
        }

        void closeAfter(Duration delay) {
            timer = TimerHolder.INSTANCE.schedule(this::close, delay.toMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            ScheduledFuture<?> t = timer;
            if (t != null) {
                t.cancel(false);
            }
            endOperation(this);
        }
    }

    /** A trust-once grant and the operations holding it. */
    private static final class Grant {
        final boolean expiredWhenAccepted;
        final Set<Operation> holders;

        Grant(boolean expiredWhenAccepted, Set<Operation> holders) {
            this.expiredWhenAccepted = expiredWhenAccepted;
            this.holders = holders;
        }

        /** Joins the holders; the expiry flag of the newer grant wins. */
        static Grant merged(Grant old, Grant added) {
            Set<Operation> all = new HashSet<>(old.holders);
            all.addAll(added.holders);
            return new Grant(added.expiredWhenAccepted, all);
        }
    }

    private void grantOnce(Binding binding, boolean expiredWhenAccepted) {
        Operation implicit = null;
        synchronized (operationLock) {
            Set<Operation> holders = openOperations.stream()
                    .filter(op -> op.server.equals(binding.server()))
                    .collect(Collectors.toCollection(HashSet::new));
            if (holders.isEmpty()) {
                // no operation is open on this server: the grant lives for the once window
                implicit = new Operation(binding.server());
                holders.add(implicit);
            }
            Runnable seam = grantSeam;
            if (seam != null) {
                seam.run();
            }
            grants.merge(binding, new Grant(expiredWhenAccepted, holders), Grant::merged);
        }
        if (implicit != null) {
            implicit.closeAfter(timeouts.onceWindow());
        }
    }

    private void endOperation(Operation operation) {
        Set<Binding> ended = new HashSet<>();
        synchronized (operationLock) {
            openOperations.remove(operation);
            for (Map.Entry<Binding, Grant> e : grants.entrySet()) {
                Set<Operation> holders = e.getValue().holders;
                if (holders.remove(operation) && holders.isEmpty()) {
                    ended.add(e.getKey());
                }
            }
            grants.keySet().removeAll(ended);
        }
        if (!ended.isEmpty()) {
            LOGGER.log(System.Logger.Level.DEBUG, "TLS: Trust once ended for {0}", ended);
            // drop the sessions that relied on the ended grants
            cleanup(ended);
            // and once more after the once window, for sessions set up just before the end
            TimerHolder.INSTANCE.schedule(() -> sweepAgain(ended),
                    timeouts.onceWindow().toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /** Drops the sessions of ended bindings that have not been trusted again in the meantime. */
    private void sweepAgain(Set<Binding> ended) {
        Set<Binding> left = new HashSet<>(ended);
        left.removeIf(b -> grants.containsKey(b)
                || sessionAccepted.containsKey(b)
                || store.isTrusted(b.fingerprint(), b.server()));
        if (!left.isEmpty()) {
            cleanup(left);
        }
    }

    // -----------------------------------------------------------------
    // X509ExtendedTrustManager
    // -----------------------------------------------------------------

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkServer(chain, authType, new SocketEndpoint(socket));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkServer(chain, authType, new EngineEndpoint(engine));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without a socket or engine the server is unknown, so only the base trust managers decide.
        checkBase(tm -> tm.checkServerTrusted(chain, authType));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkBase(tm -> tm.checkClientTrusted(chain, authType, socket));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkBase(tm -> tm.checkClientTrusted(chain, authType, engine));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkBase(tm -> tm.checkClientTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        Set<X509Certificate> issuers = new LinkedHashSet<>();
        for (X509ExtendedTrustManager tm : base) {
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }

    // -----------------------------------------------------------------
    // Server decision
    // -----------------------------------------------------------------

    private void checkServer(X509Certificate[] chain, String authType, Endpoint endpoint)
            throws CertificateException {
        CertificateException rejection;
        try {
            checkBase(tm -> endpoint.checkServer(tm, chain, authType));
            return; // trusted by the base trust managers
        } catch (CertificateException e) {
            rejection = e;
        }
        if (chain == null || chain.length == 0) {
            throw rejection;
        }
        String host = endpoint.identifiedHost();
        int port = endpoint.port();
        if (host == null || port <= 0) {
            // without host and port there is no binding to decide on
            throw rejection;
        }

        X509Certificate leaf = chain[0];
        Binding binding = Binding.of(CertificateDetails.sha256(leaf), host, port);
        Remembered remembered = remembered(binding, leaf);
        if (remembered == Remembered.ACCEPTED) {
            return;
        }
        String server = TrustRequest.server(host, port);
        if (remembered == Remembered.REJECTED_ALWAYS) {
            throw refused(rejectedAlways(server), rejection);
        }
        if (remembered == Remembered.REJECTED_SESSION) {
            throw refused(rejectedForSession(server), rejection);
        }

        TrustRequest request = request(endpoint, chain, authType, host, port, binding, rejection,
                remembered == Remembered.LAPSED);
        TrustDecider asked = decider;
        if (!asked.isInteractive()) {
            // a non-interactive decider answers at once and nothing is recorded
            TrustDecider.Decision answer = asked.decide(request);
            if (answer.isAcceptance()) {
                return;
            }
            throw refused("The certificate of " + server
                          + " cannot be trusted automatically and no interactive confirmation is available. "
                          + String.join(" ", request.problems()), rejection);
        }

        Outcome outcome = await(binding, request, asked);
        if (!outcome.accepted()) {
            throw refused(outcome.reason(), rejection);
        }
    }

    /** A certificate fingerprint bound to the key of the server it was decided for. */
    record Binding(String fingerprint, String server) {
        static Binding of(String fingerprint, String host, int port) {
            return new Binding(fingerprint, CertificateTrustStore.serverKey(TrustRequest.server(host, port)));
        }
    }

    /** What is remembered about a binding. */
    private enum Remembered {
        /** Nothing: ask. */
        NOTHING,
        /** Trusted, and the certificate is valid or had already expired when it was accepted. */
        ACCEPTED,
        /** Trusted, but the certificate has expired since: ask again. */
        LAPSED,
        /** Rejected permanently. */
        REJECTED_ALWAYS,
        /** Rejected for this session. */
        REJECTED_SESSION
    }

    private Remembered remembered(Binding binding, X509Certificate leaf) {
        if (store.isRejected(binding.fingerprint(), binding.server())) {
            return Remembered.REJECTED_ALWAYS;
        }
        if (sessionRejected.containsKey(binding)) {
            return Remembered.REJECTED_SESSION;
        }
        SessionDecision session = sessionAccepted.get(binding);
        Grant once = grants.get(binding);
        boolean always = store.isTrusted(binding.fingerprint(), binding.server());
        if (session == null && once == null && !always) {
            return Remembered.NOTHING;
        }
        if (!CertificateTrustStore.isExpired(leaf, clock.instant())) {
            return Remembered.ACCEPTED;
        }
        // an expired certificate stays trusted only if it was accepted already expired
        CertificateTrustStore.Entry entry = always ? store.entry(binding.fingerprint()) : null;
        boolean knowingly = session != null && session.expiredWhenAccepted()
                            || once != null && once.expiredWhenAccepted
                            || entry != null && entry.expiredWhenAccepted();
        return knowingly ? Remembered.ACCEPTED : Remembered.LAPSED;
    }

    private static String rejectedAlways(String server) {
        return "The certificate of " + server
               + " was rejected permanently; undo in Edit \u25b8 Settings \u25b8 Connections \u25b8 Trusted Certificates";
    }

    private static String rejectedForSession(String server) {
        return "The certificate of " + server
               + " was rejected for this session; undo in Edit \u25b8 Settings \u25b8 Connections \u25b8 Trusted Certificates";
    }

    /**
     * A decision of this session.
     *
     * @param expiredWhenAccepted whether the certificate had already expired when it was accepted
     * @param at                  when the decision was made
     */
    private record SessionDecision(X509Certificate leaf, boolean expiredWhenAccepted, Instant at) {
        SessionEntry entry(Binding binding, boolean rejected) {
            return new SessionEntry(binding.fingerprint(), binding.server(), leaf, rejected, at);
        }
    }

    /** A check against one base trust manager. */
    @FunctionalInterface
    private interface Check {
        void run(X509ExtendedTrustManager tm) throws CertificateException;
    }

    private TrustRequest request(Endpoint endpoint, X509Certificate[] chain, String authType,
                                 String host, int port, Binding binding,
                                 CertificateException rejection, boolean lapsed) {
        String revalidation = null;
        if (lapsed) {
            revalidation = "You trusted this certificate for " + TrustRequest.server(host, port)
                           + " before it expired, so it is asked about again.";
        }
        List<String> problems = TrustProblems.describe(chain, authType, host,
                nameMismatch(endpoint, chain, authType), pathProblem(chain, authType),
                rejection, clock.instant());

        String reason = rejection.getMessage();
        return new TrustRequest(host, port, chain, binding.fingerprint(),
                reason != null ? reason : rejection.toString(),
                problems, trustedElsewhere(binding), revalidation);
    }

    /** Whether the certificate does not name the host, checked with a trust manager that trusts only it. */
    private static boolean nameMismatch(Endpoint endpoint, X509Certificate[] chain, String authType) {
        X509ExtendedTrustManager pinned;
        try {
            pinned = pinnedTo(chain[0]);
        } catch (CertificateException ce) {
            LOGGER.log(System.Logger.Level.DEBUG, "Cannot tell whether the certificate names the host", ce);
            return false;
        }
        try {
            endpoint.checkServer(pinned, chain, authType);
            return false;
        } catch (CertificateException e) {
            return true;
        }
    }

    /** The objection of the base trust managers to the chain without a host check, or null. */
    private @Nullable CertificateException pathProblem(X509Certificate[] chain, String authType) {
        try {
            checkBase(tm -> tm.checkServerTrusted(chain, authType));
            return null;
        } catch (CertificateException ce) {
            return ce;
        }
    }

    /** Other servers this certificate is trusted for, stored or in this session. */
    private List<String> trustedElsewhere(Binding binding) {
        Set<String> servers = new TreeSet<>();
        CertificateTrustStore.Entry entry = store.entry(binding.fingerprint());
        if (entry != null) {
            servers.addAll(entry.hosts());
        }
        for (Binding b : sessionAccepted.keySet()) {
            if (b.fingerprint().equals(binding.fingerprint())) {
                servers.add(b.server());
            }
        }
        servers.removeIf(s -> CertificateTrustStore.serverKey(s).equals(binding.server()));
        return List.copyOf(servers);
    }

    private void checkBase(Check operation) throws CertificateException {
        CertificateException first = null;
        for (X509ExtendedTrustManager tm : base) {
            try {
                operation.run(tm);
                return;
            } catch (CertificateException ce) {
                if (first == null) {
                    first = ce;
                } else {
                    first.addSuppressed(ce);
                }
            }
        }
        throw Objects.requireNonNull(first, "no base trust manager");
    }

    /** A trust manager that trusts nothing but the presented certificate. */
    private static X509ExtendedTrustManager pinnedTo(X509Certificate leaf) throws CertificateException {
        try {
            KeyStore anchors = KeyStore.getInstance("PKCS12");
            anchors.load(null, null);
            anchors.setCertificateEntry("presented", leaf);
            return trustManagersOf(anchors).get(0);
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateException("Cannot compare the presented certificate with its host", e);
        }
    }

    /** A refusal with the reason as its message and the objection of the base trust managers suppressed. */
    private static CertificateException refused(String reason, CertificateException rejection) {
        CertificateException refusal = new CertificateException(reason);
        refusal.addSuppressed(rejection);
        return refusal;
    }

    /** The outcome of a question and the reason given to the connection. */
    private record Outcome(TrustDecider.Decision decision, String reason) {
        boolean accepted() {
            return decision.isAcceptance();
        }
    }

    /**
     * A question being asked. Its state goes from PENDING over ASKING to DONE, or from PENDING straight to DONE;
     * whoever moves it to DONE settles it.
     */
    private static final class Flight {
        final Binding binding;
        final TrustRequest request;
        final TrustDecider decider;
        final AtomicInteger state = new AtomicInteger(PENDING);
        volatile @Nullable Thread askingThread;
        final CompletableFuture<Outcome> result = new CompletableFuture<>();
        volatile @Nullable ScheduledFuture<?> watchdog;
        volatile @Nullable ScheduledFuture<?> deadline;

        Flight(Binding binding, TrustRequest request, TrustDecider decider) {
            this.binding = binding;
            this.request = request;
            this.decider = decider;
        }

        void cancelTimers() {
            ScheduledFuture<?> w = watchdog;
            if (w != null) {
                w.cancel(false);
            }
            ScheduledFuture<?> d = deadline;
            if (d != null) {
                d.cancel(false);
            }
        }
    }

    /** The timer for operations, grants and questions. */
    private static final class TimerHolder {
        static final ScheduledThreadPoolExecutor INSTANCE = create();

        private static ScheduledThreadPoolExecutor create() {
            ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, r -> {
                Thread th = new Thread(r, "ralsania-tls-trust-timer");
                th.setDaemon(true); // must not keep the JVM alive
                return th;
            });
            t.setRemoveOnCancelPolicy(true);
            return t;
        }
    }

    /** The socket or engine a server certificate came through. */
    private interface Endpoint {
        void checkServer(X509ExtendedTrustManager tm, X509Certificate[] chain, String authType)
                throws CertificateException;

        /** The server host if endpoint identification is on, otherwise null. */
        @Nullable String identifiedHost();

        /** The server port, or -1 if unknown. */
        int port();
    }

    private Outcome await(Binding binding, TrustRequest request, TrustDecider decider)
            throws CertificateException {
        Flight mine = new Flight(binding, request, decider);
        Flight flight = flights.putIfAbsent(binding, mine);
        if (flight == null) {
            flight = mine;
            Outcome recorded = recordedOutcome(binding, request);
            if (recorded != null) {
                // answered meanwhile by an earlier question
                if (mine.state.compareAndSet(PENDING, DONE)) {
                    settle(mine, recorded, false);
                }
            } else {
                start(mine);
            }
        }
        return waitFor(flight, request);
    }

    /** The outcome already recorded for the binding, or null if the user has to be asked. */
    private @Nullable Outcome recordedOutcome(Binding binding, TrustRequest request) {
        return switch (remembered(binding, request.leaf())) {
            case ACCEPTED -> new Outcome(TrustDecider.Decision.ACCEPT_SESSION, "accepted earlier");
            case REJECTED_ALWAYS -> new Outcome(TrustDecider.Decision.REJECT_ALWAYS,
                    rejectedAlways(request.server()));
            case REJECTED_SESSION -> new Outcome(TrustDecider.Decision.REJECT_SESSION,
                    rejectedForSession(request.server()));
            case NOTHING, LAPSED -> null;
        };
    }

    private void start(Flight flight) {
        String server = flight.request.server();
        // the decider must start asking in time, and the user must decide in time
        flight.watchdog = TimerHolder.INSTANCE.schedule(() -> {
            if (flight.state.compareAndSet(PENDING, DONE)) {
                settle(flight, new Outcome(TrustDecider.Decision.NO_DECISION,
                        "The certificate of " + server
                                + " could not be confirmed: the user interface is not responsive."), false);
            }
        }, timeouts.dialogStart().toMillis(), TimeUnit.MILLISECONDS);
        flight.deadline = TimerHolder.INSTANCE.schedule(() -> {
            if (flight.state.getAndSet(DONE) != DONE) {
                settle(flight, new Outcome(TrustDecider.Decision.NO_DECISION,
                        "No decision about the certificate of " + server + " within "
                                + describe(timeouts.decision()) + "."), false);
            }
        }, timeouts.decision().toMillis(), TimeUnit.MILLISECONDS);
        try {
            flight.decider.execute(() -> ask(flight));
        } catch (RuntimeException re) {
            if (flight.state.getAndSet(DONE) != DONE) {
                settle(flight, new Outcome(TrustDecider.Decision.NO_DECISION,
                        "The certificate of " + server + " could not be confirmed: " + re), false);
            }
        }
    }

    private static String describe(Duration duration) {
        if (duration.toSeconds() >= 120) {
            return duration.toMinutes() + " min";
        }
        return duration.toSeconds() >= 1 ? duration.toSeconds() + " s" : duration.toMillis() + " ms";
    }

    private void ask(Flight flight) {
        // the question was already settled by a timer
        if (!flight.state.compareAndSet(PENDING, ASKING)) {
            return;
        }
        flight.askingThread = Thread.currentThread();
        String server = flight.request.server();
        TrustDecider.Decision answer;
        try {
            answer = Objects.requireNonNull(flight.decider.decide(flight.request), "decision");
        } catch (RuntimeException re) {
            LOGGER.log(System.Logger.Level.WARNING, "The certificate question for " + server + " failed", re);
            answer = TrustDecider.Decision.NO_DECISION;
        }
        if (flight.state.compareAndSet(ASKING, DONE)) {
            settle(flight, new Outcome(answer, reasonOf(answer, server)),
                    answer != TrustDecider.Decision.NO_DECISION);
        }
    }

    /** The reason reported for a decision of the user. */
    private static String reasonOf(TrustDecider.Decision decision, String server) {
        return switch (decision) {
            case ACCEPT_ONCE -> "Trusted once by the user.";
            case ACCEPT_SESSION -> "Trusted for this session by the user.";
            case ACCEPT_ALWAYS -> "Trusted always by the user.";
            case REJECT_ONCE -> "The user rejected the certificate of " + server + ".";
            case REJECT_SESSION -> rejectedForSession(server);
            case REJECT_ALWAYS -> rejectedAlways(server);
            case NO_DECISION -> "The certificate of " + server + " was not confirmed: the dialog was closed without a decision.";
        };
    }

    private void settle(Flight flight, Outcome outcome, boolean recorded) {
        try {
            if (recorded) {
                record(flight, outcome.decision());
            }
            if (!outcome.accepted()) {
                // a refused binding keeps no sessions
                cleanup(Set.of(flight.binding));
            }
        } catch (RuntimeException re) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Cannot record the decision about the certificate of " + flight.request.server(), re);
        } finally {
            // free the binding before the waiters go on
            flights.remove(flight.binding, flight);
            flight.cancelTimers();
            if (!recorded) {
                flight.request.cancel();
            }
            flight.result.complete(outcome);
        }
        LOGGER.log(System.Logger.Level.DEBUG, "TLS trust question for {0}: {1}",
                flight.request.server(), outcome.decision());
    }

    private void record(Flight flight, TrustDecider.Decision decision) {
        Binding binding = flight.binding;
        X509Certificate leaf = flight.request.leaf();
        Instant now = clock.instant();
        boolean expiredWhenAccepted = CertificateTrustStore.isExpired(leaf, now);
        switch (decision) {
            case ACCEPT_ONCE -> grantOnce(binding, expiredWhenAccepted);
            case ACCEPT_SESSION -> {
                sessionAccepted.put(binding, new SessionDecision(leaf, expiredWhenAccepted, now));
                notifySessionChanged();
            }
            case ACCEPT_ALWAYS -> store.addTrusted(leaf, binding.fingerprint(), binding.server(), expiredWhenAccepted);
            case REJECT_SESSION -> {
                sessionRejected.put(binding, new SessionDecision(leaf, false, now));
                notifySessionChanged();
            }
            case REJECT_ALWAYS -> store.addRejected(leaf, binding.fingerprint(), binding.server());
            case REJECT_ONCE, NO_DECISION -> {
                // nothing to remember
            }
        }
    }

    private Outcome waitFor(Flight flight, TrustRequest request) throws CertificateException {
        CompletableFuture<Outcome> result = flight.result;
        if (!result.isDone() && flight.askingThread == Thread.currentThread()) {
            // the question is open on this very thread: waiting here would never end
            throw new CertificateException("The certificate of " + request.server()
                    + " is being confirmed in a dialog that is still open; retry after answering it.");
        }
        if (!result.isDone() && EventQueue.isDispatchThread()) {
            // on the event dispatch thread: keep dispatching events until the answer is there
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            result.whenComplete((outcome, e) -> loop.exit());
            loop.enter();
        }
        try {
            return result.get(timeouts.waitFor().toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new CertificateException("No decision about the certificate of " + request.server()
                    + " while this connection waited; the answer still counts for the next one.");
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new CertificateException(
                    "Interrupted while waiting for the decision about the certificate of " + request.server()
                            + ".", ie);
        } catch (ExecutionException ee) {
            throw new CertificateException(
                    "The decision about the certificate of " + request.server() + " failed.", ee);
        }
    }

    private static @Nullable String identifiedHost(@Nullable SSLSession session, @Nullable String identificationAlgorithm) {
        if (session == null || identificationAlgorithm == null || identificationAlgorithm.isEmpty()) {
            // without endpoint identification the certificate is not checked against a host
            return null;
        }
        return session.getPeerHost();
    }

    private record SocketEndpoint(@Nullable Socket socket) implements Endpoint {
        @Override
        public void checkServer(X509ExtendedTrustManager tm, X509Certificate[] chain, String authType)
                throws CertificateException {
            tm.checkServerTrusted(chain, authType, socket);
        }

        private @Nullable SSLSession session() {
            return socket instanceof SSLSocket s && s.isConnected() ? s.getHandshakeSession() : null;
        }

        @Override
        public @Nullable String identifiedHost() {
            return socket instanceof SSLSocket s
                    ? InteractiveTrustManager.identifiedHost(session(), s.getSSLParameters().getEndpointIdentificationAlgorithm())
                    : null;
        }

        @Override
        public int port() {
            SSLSession s = session();
            return s != null && s.getPeerPort() > 0 ? s.getPeerPort() : -1;
        }
    }

    private record EngineEndpoint(@Nullable SSLEngine engine) implements Endpoint {
        @Override
        public void checkServer(X509ExtendedTrustManager tm, X509Certificate[] chain, String authType)
                throws CertificateException {
            tm.checkServerTrusted(chain, authType, engine);
        }

        @Override
        public @Nullable String identifiedHost() {
            return engine != null
                    ? InteractiveTrustManager.identifiedHost(engine.getHandshakeSession(),
                    engine.getSSLParameters().getEndpointIdentificationAlgorithm())
                    : null;
        }

        @Override
        public int port() {
            SSLSession s = engine != null ? engine.getHandshakeSession() : null;
            return s != null && s.getPeerPort() > 0 ? s.getPeerPort() : -1;
        }
    }
}
