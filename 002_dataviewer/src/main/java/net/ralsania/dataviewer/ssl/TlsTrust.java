package net.ralsania.dataviewer.ssl;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

/**
 * Installs the interactive trust manager as the platform default for TLS.
 *
 * <p>
 * The UI installs it once at start-up ({@link #install(Path)}); callers then scope it to a
 * server for a phase of work ({@link #beginOperation(URI)}), and revoked certificates evict
 * their cached handshake sessions so they stop authenticating without a restart.
 * </p>
 *
 * <p>
 * Until {@link #useDialog} routes prompts to a window, untrusted certificates are rejected;
 * a headless process keeps that rejecting default.
 * </p>
 *
 * <p>
 * Failure to install is tolerated: the reason is logged and the JDK defaults stay in
 * effect (certificates the JDK does not trust are refused), while startup never aborts
 * over it.
 * </p>
 */
public final class TlsTrust {

    private static final System.Logger LOGGER = System.getLogger(TlsTrust.class.getName());

    private static final Object LOCK = new Object();

    /** The effective trust manager; {@code null} until {@link #install(Path)} succeeds. */
    private static volatile @Nullable InteractiveTrustManager installed;

    /** Hooks for caches of live connections; run whenever cached sessions are dropped. */
    private static final Map<String, Runnable> REVOCATION_HOOKS = new ConcurrentHashMap<>();

    private TlsTrust() {
    }

    /**
     * Installs the trust manager as the process default. Call this before the first TLS
     * connection, so that connections use the installed context.
     *
     * @param aStoreFile certificates the user decided to trust permanently
     * @return the installed trust manager, or {@code null} if installation failed and the
     *         JDK's default trust therefore stands
     */
    public static @Nullable InteractiveTrustManager install(Path aStoreFile) {
        // The lock makes installation and the socket factory swap in dropSessions exclusive, so a
        // revocation never races a second install.
        synchronized (LOCK) {
            return installAtStartup(aStoreFile);
        }
    }

    /**
     * Installs the trust manager or not, but never takes the application down: any failure
     * is logged and {@code null} returned, leaving the JDK's default trust in effect.
     */
    private static @Nullable InteractiveTrustManager installAtStartup(Path aStoreFile) {
        try {
            // The JDK's own trust managers come first, then each OS store's, so a certificate any
            // of them accepts needs no prompt.
            List<X509ExtendedTrustManager> base = new ArrayList<>(
                    InteractiveTrustManager.trustManagersOf(null));
            for (KeyStore os : SystemTrustStores.load()) {
                base.addAll(InteractiveTrustManager.trustManagersOf(os));
            }
            // The decider starts as the rejecting one; only useDialog swaps in a prompting one.
            InteractiveTrustManager tm = new InteractiveTrustManager(base,
                new CertificateTrustStore(aStoreFile), RejectingTrustDecider.INSTANCE);

            // The key managers come from the javax.net.ssl.keyStore* properties (possibly a
            // PKCS#11 token), so mutual-TLS servers get a client certificate.
            install(tm, systemKeyManagers());
            LOGGER.log(System.Logger.Level.INFO,
                "TLS: interactive trust installed; user-trusted certificates in {0}", aStoreFile);
            return tm;
        } catch (GeneralSecurityException | RuntimeException ex) {
            // RuntimeException: a provider may fail with unchecked exceptions as well —
            // never take the app down over it.
            LOGGER.log(System.Logger.Level.ERROR,
                "TLS: cannot install the interactive trust manager; the JDK's default trust applies "
                + "(certificates it does not trust are refused)", ex);
            return null;
        }
    }

    /**
     * Builds an {@link SSLContext} over the trust manager and makes it the process default.
     * The socket factory is taken from the installed context and installed on
     * {@link HttpsURLConnection} as well, and cached sessions are forgotten when
     * certificates are revoked or their bindings end.
     */
    static SSLContext install(InteractiveTrustManager aTrustManager,
            KeyManager @Nullable [] aKeyManagers) throws GeneralSecurityException {
        // Initialising with a null SecureRandom lets the provider choose its default source.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(aKeyManagers, new TrustManager[] { aTrustManager }, null);
        // The factory is taken before setDefault so Revocation can later tell whether
        // HttpsURLConnection still holds this exact instance.
        SSLSocketFactory factory = ctx.getSocketFactory();
        SSLContext.setDefault(ctx);
        // HttpsURLConnection keeps its own default factory, which setDefault alone would leave
        // pointing at the previous context.
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        Revocation revocation = new Revocation(aTrustManager, ctx, factory);
        // Listeners are registered only after the context exists, because Revocation needs the
        // context's client session cache.
        aTrustManager.getStore().addRevocationListener(revocation::certificatesRevoked);
        aTrustManager.setSessionCleanup(revocation::bindingsEnded);
        // Published last, so beginOperation and useDialog never see a manager whose context is not
        // yet in place.
        installed = aTrustManager;
        return ctx;
    }

    /**
     * Begins a scoped trust operation for {@code aTarget}'s server. A cleartext
     * {@code http} target on the default port also gets an operation for its {@code https}
     * upgrade on port 443. Returns {@link TrustOperation#NONE} when no manager is installed
     * or {@code aTarget} names no {@code http}/{@code https} server.
     */
    public static TrustOperation beginOperation(@Nullable URI aTarget) {
        // Read once into a local, so a concurrent forget() cannot turn it null between the check
        // and the use.
        InteractiveTrustManager tm = installed;
        String server = tm != null ? serverOf(aTarget) : null;
        if (tm == null || server == null) {
            return TrustOperation.NONE;
        }
        TrustOperation op = tm.beginOperation(server);
        String upgraded = httpsUpgradeOf(aTarget);
        if (upgraded == null) {
            // Not an upgradable http target: the first operation is the only one.
            return op;
        }
        TrustOperation https = tm.beginOperation(upgraded);
        // try-with-resources closes https even when op.close() throws, and adds any second failure
        // as suppressed.
        return () -> {
            // The server's operation first, then the upgraded endpoint's.
            try (https) {
                op.close();
            }
        };
    }

    /** {@link #beginOperation(URI)} for a raw connection string the UI has at hand. */
    public static TrustOperation beginOperation(@Nullable String aTarget) {
        if (aTarget == null) {
            return TrustOperation.NONE;
        }
        try {
            // A malformed string such as one with spaces is treated like a non-server target
            // instead of failing the caller.
            return beginOperation(new URI(aTarget));
        } catch (URISyntaxException e) {
            return TrustOperation.NONE;
        }
    }

    /**
     * Canonical server key for {@code https://} and {@code http://} targets (a {@code jar:}
     * target counts by its archive), {@code null} for everything else.
     *
     * @param aTarget a connection reference
     * @return the server key ({@link CertificateTrustStore#serverKey}), or {@code null}
     */
    static @Nullable String serverOf(@Nullable URI aTarget) {
        if (aTarget == null) {
            return null;
        }
        URI uri = archiveOf(aTarget);
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        int defaultPort;
        if ("https".equalsIgnoreCase(scheme)) {
            defaultPort = 443;
        } else if ("http".equalsIgnoreCase(scheme)) {
            defaultPort = 80;
        } else {
            return null;
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        int port = uri.getPort() >= 0 ? uri.getPort() : defaultPort;
        return CertificateTrustStore.serverKey(TrustRequest.server(host, port));
    }

    /**
     * The {@code https} key (port 443) a cleartext {@code http} target on the default port
     * upgrades to, {@code null} for any other target.
     *
     * @param aTarget a connection reference
     * @return the {@code https} server key, or {@code null} when {@code aTarget} is not a
     *         cleartext server on the default port
     */
    static @Nullable String httpsUpgradeOf(@Nullable URI aTarget) {
        URI uri = aTarget == null ? null : archiveOf(aTarget);
        if (uri == null || !"http".equalsIgnoreCase(uri.getScheme())
            || uri.getPort() >= 0 && uri.getPort() != 80) {
            return null; // an explicit port other than 80: no upgrade
        }
        String host = uri.getHost();
        return host == null || host.isEmpty() ? null
                : CertificateTrustStore.serverKey(TrustRequest.server(host, 443));
    }

    /**
     * A {@code jar:} URI names the archive, not its contents: the part before {@code !/}
     * is what is opened. Any other scheme is returned unchanged. {@code null} for a
     * {@code jar:} URI whose archive part is not URI-shaped.
     */
    private static @Nullable URI archiveOf(URI aTarget) {
        if (!"jar".equalsIgnoreCase(aTarget.getScheme())) {
            return aTarget;
        }
        // The raw form keeps encoded characters intact instead of re-encoding them after
        // decoding.
        String inner = aTarget.getRawSchemeSpecificPart();
        // Without a "!/" the whole specific part is taken as the archive.
        int bang = inner.indexOf("!/");
        try {
            return new URI(bang >= 0 ? inner.substring(0, bang) : inner);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Registers a hook, run whenever cached sessions are dropped, for the cache of live
     * connections behind {@code aKey}. A newer hook replaces an older one of the same
     * {@code aKey}; hook failures are logged and never break a revocation.
     *
     * @param aKey the cache key
     * @param aAction the hook
     */
    public static void onRevocation(String aKey, Runnable aAction) {
        // A ConcurrentHashMap, so hooks may be registered while dropSessions iterates them.
        REVOCATION_HOOKS.put(aKey, aAction);
    }

    /**
     * Invalidates cached handshake sessions that carry one of {@code aFingerprints}, so
     * fresh connections must handshake again. A session without a readable leaf
     * certificate is invalidated as well.
     *
     * @param aSessions the session context to clean
     * @param aFingerprints certificates (SHA-256) that no longer count as trusted
     * @return the number of sessions invalidated
     */
    static int forgetSessions(SSLSessionContext aSessions, Set<String> aFingerprints) {
        return forgetSessions(aSessions, s -> presentedAnyOf(s, aFingerprints));
    }

    /** Invalidates every cached session matching {@code aWhich}; returns how many. */
    private static int forgetSessions(SSLSessionContext aSessions, Predicate<SSLSession> aWhich) {
        int dropped = 0;
        // The ids are copied into a list first, since invalidating while walking the live
        // enumeration could disturb it.
        for (byte[] id : Collections.list(aSessions.getIds())) {
            SSLSession s = aSessions.getSession(id);
            // getSession may return null for an id that expired after getIds listed it.
            if (s != null && aWhich.test(s)) {
                // Invalidated sessions cannot be resumed, so the next connection performs a full
                // handshake and meets the trust manager again.
                s.invalidate();
                dropped++;
            }
        }
        return dropped;
    }

    private static boolean presentedAnyOf(SSLSession aSession, Set<String> aFingerprints) {
        String fp = presented(aSession);
        // A session whose certificate cannot be read is dropped as well.
        return fp == null || aFingerprints.contains(fp);
    }

    /**
     * Used when bindings end: only sessions served on a binding's host and port and
     * presenting its certificate may go, so other servers keep their live sessions.
     * Sessions without peer host or port are kept.
     */
    private static boolean belongsToAnyOf(SSLSession aSession, Set<InteractiveTrustManager.Binding> aBindings) {
        String host = aSession.getPeerHost();
        int port = aSession.getPeerPort();
        // Peer port is -1 when unknown; such a session cannot be matched to any binding's server
        // key.
        if (host == null || port <= 0) {
            return false;
        }
        String server = CertificateTrustStore.serverKey(TrustRequest.server(host, port));
        String fp = presented(aSession);
        for (InteractiveTrustManager.Binding b : aBindings) {
            // A null fingerprint still matches on the server alone, so an unreadable session for
            // an ended binding goes too.
            if (b.server().equals(server) && (fp == null || b.fingerprint().equals(fp))) {
                return true;
            }
        }
        return false;
    }

    /** SHA-256 of a session's leaf certificate, {@code null} when none could be read. */
    private static @Nullable String presented(SSLSession aSession) {
        try {
            Certificate[] peer = aSession.getPeerCertificates();
            // Only the leaf is compared; intermediates are ignored. A non-X.509 leaf yields null.
            return peer.length > 0 && peer[0] instanceof X509Certificate leaf
                    ? CertificateDetails.sha256(leaf) : null;
        } catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Drops cached sessions on revocation or ended bindings: the default
     * {@link HttpsURLConnection} factory is replaced by a fresh one from the context if it
     * is still the one installed, and the revocation hooks run; hook failures are logged
     * and never break a revocation.
     */
    private static final class Revocation {
        private final InteractiveTrustManager trustManager;
        private final SSLContext context;
        /**
         * Not final: replaced with a fresh factory on each drop, guarded by LOCK.
         */
        private SSLSocketFactory factory;

        Revocation(InteractiveTrustManager aTrustManager, SSLContext aContext, SSLSocketFactory aFactory) {
            trustManager = aTrustManager;
            context = aContext;
            factory = aFactory;
        }

        void certificatesRevoked(Set<String> aFingerprints) {
            // The manager forgets its in-memory decisions first, so a handshake started after this
            // cannot re-accept a revoked certificate from cache.
            trustManager.forget(aFingerprints);
            int dropped = dropSessions(s -> presentedAnyOf(s, aFingerprints));
            LOGGER.log(System.Logger.Level.INFO,
                "TLS: {0} certificate(s) no longer trusted; {1} cached session(s) dropped",
                aFingerprints.size(), dropped);
        }

        void bindingsEnded(Set<InteractiveTrustManager.Binding> aBindings) {
            int dropped = dropSessions(s -> belongsToAnyOf(s, aBindings));
            LOGGER.log(System.Logger.Level.DEBUG,
                "TLS: trust ended for {0}; {1} cached session(s) dropped", aBindings, dropped);
        }

        private int dropSessions(Predicate<SSLSession> aWhich) {
            synchronized (LOCK) {
                // Swapped only when still ours; a factory set by other code since installation is
                // left alone.
                if (HttpsURLConnection.getDefaultSSLSocketFactory() == factory) {
                    // A fresh factory makes HttpsURLConnection's pooled connections keyed on the
                    // old factory unusable for reuse.
                    factory = context.getSocketFactory();
                    HttpsURLConnection.setDefaultSSLSocketFactory(factory);
                }
            }
            // Runs outside the lock, since walking the session cache and running hooks may take
            // time.
            int dropped = forgetSessions(context.getClientSessionContext(), aWhich);
            // Caches of live connections are told that sessions were dropped.
            for (Map.Entry<String, Runnable> hook : REVOCATION_HOOKS.entrySet()) {
                try {
                    // Hooks run after the sessions are invalidated, so any reconnect they trigger
                    // already does a full handshake.
                    hook.getValue().run();
                } catch (RuntimeException re) {
                    LOGGER.log(System.Logger.Level.WARNING,
                        "TLS: forgetting the sessions of " + hook.getKey() + " failed", re);
                }
            }
            return dropped;
        }
    }

    /**
     * Resets installation state. The default {@code SSLContext} itself is not undone.
     */
    static void forget() {
        // Only the static reference is cleared; the listeners, the session cleanup and the default
        // context from install remain.
        installed = null;
    }

    /**
     * The installed trust manager, if {@link #install(Path)} has succeeded.
     */
    public static @Nullable InteractiveTrustManager trustManager() {
        return installed;
    }

    /**
     * Routes the trust prompts to dialogs of the given main window. A no-op when headless
     * or not installed, so the rejecting default stays.
     *
     * @param aMainWindow supplies the window the dialogs belong to
     */
    public static void useDialog(Supplier<? extends @Nullable Component> aMainWindow) {
        InteractiveTrustManager tm = installed;
        // A headless process keeps RejectingTrustDecider, since no dialog could be shown.
        if (tm == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        tm.setDecider(new SwingTrustDecider(aMainWindow));
    }

    /**
     * The client certificate key material from the standard JSSE system properties.
     */
    private static KeyManager @Nullable [] systemKeyManagers() {
        try {
            // Reading through a function lets keyManagers be driven by a map instead of the real
            // system properties.
            return keyManagers(System::getProperty);
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            // RuntimeException: unchecked provider failures, as in installAtStartup.
            LOGGER.log(System.Logger.Level.WARNING,
                "TLS: the client certificate key store (javax.net.ssl.keyStore) is unusable; "
                + "connections go without a client certificate: {0}", ex.toString());
            return null;
        }
    }

    /**
     * Loads the client certificate key material named by {@code javax.net.ssl.keyStore*}:
     * an empty or {@code NONE} file loads the key store of the given type without a stream
     * — the path a PKCS#11 token takes — and {@code null} is returned when no key material
     * is configured at all. A PKCS#11 key store's key manager factory is initialised
     * without a password.
     */
    static KeyManager @Nullable [] keyManagers(
            Function<String, @Nullable String> aProperties) throws IOException, GeneralSecurityException {
        String path = valueOf(aProperties, "javax.net.ssl.keyStore");
        String type = valueOf(aProperties, "javax.net.ssl.keyStoreType");
        if (type.isEmpty()) {
            type = KeyStore.getDefaultType();
        }
        // The comparison is case-sensitive: "pkcs11" would not count as a token.
        boolean pkcs11 = "PKCS11".equals(type);
        // No file and no token means no client certificate; null makes SSLContext.init use none.
        if (path.isEmpty() && !pkcs11) {
            return null;
        }
        String provider = valueOf(aProperties, "javax.net.ssl.keyStoreProvider");
        String password = valueOf(aProperties, "javax.net.ssl.keyStorePassword");
        // An empty password becomes null, not an empty array, so stores without a password still
        // load.
        char @Nullable [] pw = password.isEmpty() ? null : password.toCharArray();
        KeyStore ks = provider.isEmpty() ? KeyStore.getInstance(type)
                : KeyStore.getInstance(type, provider);
        // "NONE" is the JSSE convention for stores that are not files, such as hardware tokens.
        if (path.isEmpty() || "NONE".equals(path)) {
            ks.load(null, pw);
        } else {
            // The same pw loads the file and inits the KeyManagerFactory below.
            try (InputStream in = Files.newInputStream(Path.of(path))) {
                ks.load(in, pw);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A PKCS#11 token is initialised without the keyStorePassword.
        kmf.init(ks, pkcs11 ? null : pw);
        return kmf.getKeyManagers();
    }

    private static String valueOf(Function<String, @Nullable String> aProperties, String aKey) {
        String v = aProperties.apply(aKey);
        return v != null ? v : "";
    }
}
