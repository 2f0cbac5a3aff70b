package net.ralsania.dataviewer.ui.stored;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import net.ralsania.datatable.manager.IDataTableManager;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the identity a data-set manager's {@link IDataTableManager#getType() type name} is qualified
 * by: the local manager keeps its bare type name, every other type is qualified by the endpoint from
 * {@value #ENDPOINT_PROPERTY}, falling back to the HTTP rpc URI property.
 *
 * <p>{@link #cached(IDataTableManager, Runnable) cached} answers immediately from the cache; on a miss it
 * answers {@code null} and fills the cache in the background, notifying the caller when done.
 */
public final class ManagerIdentity {

    private static final System.Logger LOGGER = System.getLogger(ManagerIdentity.class.getName());

    /** The property naming the endpoint that non-local manager types are qualified by. */
    public static final String ENDPOINT_PROPERTY = "dataviewer.connection.endpoint";

    /** The HTTP remote manager's rpc URI - probed as a fallback endpoint. */
    static final String HTTP_RPC_URI_PROPERTY =
            "net.ralsania.datatable.manager.remote.http.HttpRemoteDataTableManager.rpcUri";

    /** Identity keys keyed by manager instance. */
    private static final Map<IDataTableManager, String> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Managers with a fill already queued. */
    private static final Set<IDataTableManager> PENDING =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private static final Executor BACKGROUND = background();

    /** Where misses are filled; defaults to the background thread. */
    private static volatile Executor fillExecutor = BACKGROUND;

    /** The properties the endpoint is looked up in. Defaults to the running JVM's. */
    private static volatile UnaryOperator<String> sysProps = System::getProperty;

    private ManagerIdentity() {
    }

    /** The qualified identity of the given manager; never null, cached on first call. */
    public static String resolve(IDataTableManager aManager) {
        // Not atomic with the put below: two threads can both qualify the same manager, each
        // storing an identical string.
        String known = CACHE.get(aManager);
        if (known != null) {
            return known;
        }
        String id = qualify(aManager.getType(), sysProps);
        CACHE.put(aManager, id);
        return id;
    }

    /**
     * {@link #resolve(IDataTableManager) Resolves} without blocking: {@code null} until the answer is
     * available. On a miss a single fill is queued and, on success, the given runnable is invoked - on the
     * fill thread - so the caller can re-read.
     *
     * @return the qualified identity, or {@code null} if not yet known
     */
    public static @Nullable String cached(@Nullable IDataTableManager aManager,
            @Nullable Runnable aOnKnown) {
        if (aManager == null) {
            return null;
        }
        String known = CACHE.get(aManager);
        if (known != null) {
            return known;
        }
        // add returns false while a fill is queued, so repeated misses queue at most one fill per
        // manager; later callbacks for that manager are not run.
        if (PENDING.add(aManager)) {
            fillExecutor.execute(() -> {
                try {
                    resolve(aManager);
                    if (aOnKnown != null) {
                        aOnKnown.run();
                    }
                } catch (RuntimeException ex) {
                    // Nothing is cached, so the next read asks afresh.
                    LOGGER.log(System.Logger.Level.DEBUG, () -> "No manager identity for a stored-settings key: " + ex);
                } finally {
                    // Released on success too.
                    PENDING.remove(aManager);
                }
            });
        }
        return null;
    }

    /** Qualifies a bare type name by the endpoint properties; the local manager stays bare. */
    static String qualify(String aType, UnaryOperator<String> aProps) {
        // Matches LibraryKeys.LOCAL_MANAGER_ID.
        if ("LocalDataTableManager".equals(aType)) {
            return aType;
        }
        // Only a non-blank endpoint counts.
        String endpoint = aProps.apply(ENDPOINT_PROPERTY);
        if (endpoint == null || endpoint.isBlank()) {
            endpoint = aProps.apply(HTTP_RPC_URI_PROPERTY);
        }
        // The endpoint is stripped of surrounding whitespace, e.g. type "Http" with " host:9 "
        // gives "Http@host:9".
        return endpoint == null || endpoint.isBlank() ? aType : aType + "@" + endpoint.strip();
    }

    /** Replaces the executor misses are filled on; {@code null} restores the background one. */
    static void setFillExecutor(@Nullable Executor aExecutor) {
        // Settable for tests, for example to run fills on the calling thread.
        fillExecutor = aExecutor != null ? aExecutor : BACKGROUND;
    }

    static void setSystemProperties(@Nullable UnaryOperator<String> aProps) {
        sysProps = aProps != null ? aProps : System::getProperty;
    }

    /** Drops all cached identities and pending fills. */
    static void clear() {
        CACHE.clear();
        PENDING.clear();
    }

    private static Executor background() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "manager-identity");
            // Daemon, so a pending fill never keeps the JVM from exiting.
            t.setDaemon(true);
            return t;
        });
    }
}
