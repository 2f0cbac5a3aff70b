package net.ralsania.dataviewer.ui.databricks;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.SSLException;

import net.ralsania.datatable.provider.databricks.NotSignedInException;
import net.ralsania.datatable.provider.databricks.UnityCatalogException;

import org.jspecify.annotations.Nullable;

/**
 * Turns the driver's exception chain into what the user can act on: a classification plus specific guidance, instead
 * of a raw message.
 *
 * <p>The whole cause chain is walked. The driver's own exceptions and the JDK's network exceptions are matched by
 * type; AWS SDK exceptions are matched by class name and package, so this module needs no compile dependency on the
 * SDK merely to classify an error.
 */
public final class DatabricksErrorMapper {

    /** What went wrong, in the only taxonomy the user can act on. */
    public enum Kind {
        /** No sign-in for the workspace. */
        SIGN_IN,
        /** Signed in, but this account lacks a privilege on the catalog/schema/table. */
        PERMISSION,
        /** Reading requires {@code EXTERNAL USE SCHEMA}; {@code SELECT} alone is not enough. */
        EXTERNAL_USE_SCHEMA,
        /** The metastore has external data access switched off. */
        EXTERNAL_ACCESS_DISABLED,
        /** A filter/mask protects the table; files read directly would bypass it. */
        FINE_GRAINED_SECURITY,
        /** The catalog, schema or table does not exist (or is invisible to this account). */
        NOT_FOUND,
        /** Any other Unity Catalog failure (the server's message is shown as detail). */
        CATALOG_ERROR,
        /** The workspace host itself cannot be reached. */
        WORKSPACE_UNREACHABLE,
        /** The table's cloud storage cannot be reached. */
        STORAGE_UNREACHABLE,
        /** The storage refused the vended credentials (e.g. a private-link-only bucket). */
        STORAGE_DENIED
    }

    /**
     * @param kind The classification.
     * @param title A short, status-line sized heading.
     * @param message The detail text to show the user (already including the server's own detail where useful).
     * @param workspace The workspace when the error concerns a specific one ({@link Kind#SIGN_IN}), otherwise
     *                  {@code null}.
     */
    public record MappedError(Kind kind, String title, String message, @Nullable String workspace) {
    }

    /** Package and class names matched by name in the chain. */
    static final String PROVIDER_PACKAGE = "net.ralsania.datatable.provider.databricks.";
    static final String AWS_SDK_PACKAGE = "software.amazon.awssdk.";
    static final String S3_EXCEPTION = AWS_SDK_PACKAGE + "services.s3.model.S3Exception";

    /** Defensive bound on chain length (cycles are broken by the seen-set; this only caps pathological depth). */
    private static final int MAX_CHAIN = 64;

    /**
     * Only static methods; never instantiated.
     */
    private DatabricksErrorMapper() {
    }

    /**
     * Map {@code aError} to guidance, or {@link Optional#empty() nothing} if it is not a Databricks failure — so a
     * caller keeps its generic path for ordinary errors and never shows canned Databricks text for an unrelated one.
     */
    public static Optional<MappedError> map(final @Nullable Throwable aError) {
        // The order of the checks sets priority: sign-in, then catalog, then S3 refusal, then
        // network. An exception buried deeper in the chain can still win over a later kind that
        // sits nearer the top.
        final List<Throwable> chain = chainOf(aError);
        // Sign-in first: it is the one failure the user can resolve in place.
        for (final Throwable thr : chain) {
            if (thr instanceof final NotSignedInException notSignedIn) {
                return Optional.of(new MappedError(Kind.SIGN_IN, "Databricks sign-in required",
                        withDetail("Sign in to the Databricks workspace " + notSignedIn.getWorkspace()
                                + " to continue.", notSignedIn.getMessage()), notSignedIn.getWorkspace()));
            }
        }
        // A catalog error outranks storage and network causes deeper in the chain, since it
        // carries the server's own reason.
        for (final Throwable thr : chain) {
            if (thr instanceof final UnityCatalogException ucEx) {
                return Optional.of(mapCatalog(ucEx));
            }
        }
        // Storage refusals carry the SDK's own class name in the chain — match by name, not a compile dependency.
        final Throwable s3 = firstByClassName(chain, S3_EXCEPTION);
        if (s3 != null) {
            return Optional.of(new MappedError(Kind.STORAGE_DENIED, "Databricks storage refused",
                    withDetail("The table's cloud storage refused the temporary credentials Unity Catalog " +
                            "issued. The storage may only accept requests from inside the customer's network " +
                            "(firewall, private link).", s3.getMessage()), null));
        }
        // A network failure counts only in a chain identified as Databricks work (a driver class or stack frame);
        // an AWS SDK class or frame in the chain then points at the storage rather than the workspace.
        final Throwable networkFailure = firstNetworkFailure(chain);
        // Without the driver check, an unrelated connection failure would be shown with Databricks
        // text; map promises it returns empty instead.
        if (networkFailure != null && isDatabricksOperation(chain)) {
            // Any AWS SDK class or frame anywhere in the chain tips the verdict to storage, even
            // if the network failure itself came from the workspace call.
            final boolean storage = fromAwsSdk(chain);
            return Optional.of(storage
                    ? new MappedError(Kind.STORAGE_UNREACHABLE, "Databricks storage unreachable",
                    withDetail("The table's cloud storage could not be reached from this computer. Check the " +
                            "network, a proxy or firewall, or whether the storage accepts connections only " +
                            "from inside the customer's network.", describe(networkFailure)), null)
                    : new MappedError(Kind.WORKSPACE_UNREACHABLE, "Databricks workspace unreachable",
                    withDetail("The Databricks workspace could not be reached. Check the workspace URL and " +
                            "the network connection.", describe(networkFailure)), null));
        }
        return Optional.empty();
    }

    private static MappedError mapCatalog(final UnityCatalogException aEx) {
        final String server = aEx.getMessage();
        // The switch has no default, so adding a constant to UnityCatalogException's kind enum
        // breaks compilation here until it is mapped.
        return switch (aEx.getKind()) {
            case PERMISSION_DENIED -> new MappedError(Kind.PERMISSION, "No permission in Databricks",
                    withDetail("Your account may not use this catalog, schema or table. Ask its owner for " +
                            "USE CATALOG, USE SCHEMA and SELECT.", server), null);
            case EXTERNAL_USE_SCHEMA_MISSING -> new MappedError(Kind.EXTERNAL_USE_SCHEMA,
                    "Databricks privilege missing",
                    withDetail("Reading a table from outside Databricks needs the EXTERNAL USE SCHEMA " +
                            "privilege on its schema; SELECT alone is not enough. Ask the schema owner to " +
                            "grant it.", server), null);
            case EXTERNAL_ACCESS_DISABLED -> new MappedError(Kind.EXTERNAL_ACCESS_DISABLED,
                    "Databricks external access disabled",
                    withDetail("The metastore does not allow external data access, so no engine outside " +
                            "Databricks can read its tables. A metastore admin must enable 'External data " +
                            "access'.", server), null);
            case FINE_GRAINED_SECURITY -> new MappedError(Kind.FINE_GRAINED_SECURITY,
                    "Databricks table protected",
                    withDetail("A row filter or column mask protects this table in Unity Catalog. " +
                            "Reading its files directly would bypass it, so it can only be read through a " +
                            "SQL warehouse.", server), null);
            case NOT_FOUND -> new MappedError(Kind.NOT_FOUND, "Not found in Databricks",
                    withDetail("The catalog, schema or table does not exist, or your account cannot see it.",
                            server), null);
            case OTHER -> new MappedError(Kind.CATALOG_ERROR, "Databricks error",
                    withDetail("Unity Catalog answered with HTTP " + aEx.getStatus() + ".", server), null);
        };
    }

    /**
     * The exception and its causes, outermost first.
     *
     * @param aError The root (may be {@code null}).
     * @return The chain (empty for {@code null}); cycle-safe and bounded.
     */
    static List<Throwable> chainOf(final @Nullable Throwable aError) {
        final List<Throwable> res = new ArrayList<>();
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cur = aError;
        // seen.add runs last, so a cause pointing back into the chain stops the walk without
        // adding a duplicate; MAX_CHAIN caps a chain of distinct causes at 64.
        while (cur != null && res.size() < MAX_CHAIN && seen.add(cur)) {
            res.add(cur);
            cur = cur.getCause();
        }
        return res;
    }

    /** @return The first chain entry whose class — or any superclass — is named {@code aName}, or {@code null}. */
    private static @Nullable Throwable firstByClassName(final List<Throwable> aChain, final String aName) {
        for (final Throwable thr : aChain) {
            for (Class<?> cls = thr.getClass(); cls != null; cls = cls.getSuperclass()) {
                if (aName.equals(cls.getName())) {
                    return thr;
                }
            }
        }
        return null;
    }

    private static @Nullable Throwable firstNetworkFailure(final List<Throwable> aChain) {
        for (final Throwable thr : aChain) {
            // SSLException is counted as a network failure, so a certificate or handshake problem
            // is reported as "unreachable".
            if (thr instanceof ConnectException || thr instanceof UnknownHostException
                    || thr instanceof NoRouteToHostException || thr instanceof SocketTimeoutException
                    || thr instanceof HttpConnectTimeoutException || thr instanceof UnresolvedAddressException
                    || thr instanceof SSLException) {
                return thr;
            }
        }
        return null;
    }

    /** Whether the chain belongs to Databricks work: a driver class or a driver stack frame anywhere in it. */
    private static boolean isDatabricksOperation(final List<Throwable> aChain) {
        for (final Throwable thr : aChain) {
            if (thr.getClass().getName().startsWith(PROVIDER_PACKAGE)) {
                return true;
            }
            for (final StackTraceElement frame : thr.getStackTrace()) {
                if (frame.getClassName().startsWith(PROVIDER_PACKAGE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean fromAwsSdk(final List<Throwable> aChain) {
        for (final Throwable thr : aChain) {
            if (thr.getClass().getName().startsWith(AWS_SDK_PACKAGE)) {
                return true;
            }
            for (final StackTraceElement frame : thr.getStackTrace()) {
                if (frame.getClassName().startsWith(AWS_SDK_PACKAGE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String describe(final Throwable aEx) {
        final String msg = aEx.getMessage();
        // describe prefixes the simple class name, since messages like that of
        // UnknownHostException are often just the host name.
        return msg == null || msg.isBlank() ? aEx.getClass().getSimpleName()
                : aEx.getClass().getSimpleName() + ": " + msg;
    }

    private static String withDetail(final String aAdvice, final @Nullable String aDetail) {
        // The detail is left out when the advice already contains it, so a server message is not
        // shown twice.
        return aDetail == null || aDetail.isBlank() || aAdvice.contains(aDetail)
                ? aAdvice : aAdvice + "\n\nDetail: " + aDetail;
    }
}
