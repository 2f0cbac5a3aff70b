package net.ralsania.dataviewer.ssl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One certificate the user must decide on. Owns the chain so a UI may render it and offer to
 * pin it; owns its own cancellation so that every {@link #whenCancelled(Runnable) hook}
 * registered by the caller {@link #cancel() runs} if the operation is torn down – from whatever
 * thread that happens on.
 */
public final class TrustRequest {

  private final String host;
  private final int port;
  private final List<X509Certificate> chain;
  private final String fingerprint;
  private final String reason;
  private final List<String> problems;
  private final List<String> alsoTrustedFor;
  @Nullable private final String revalidation;

  /**
   * The list doubles as the lock for both itself and the cancelled flag, so a registration and a
   * cancel never interleave.
   */
  private final List<Runnable> onCancel = new ArrayList<>();
  private boolean cancelled;

  /** Plain variant without reason, problems, further names or revalidation line. */
  public TrustRequest(
      String aHost, int aPort, X509Certificate[] aChain, String aFingerprint) {
    this(aHost, aPort, aChain, aFingerprint, "", List.of(), List.of(), null);
  }

  public TrustRequest(
      String aHost,
      int aPort,
      X509Certificate[] aChain,
      String aFingerprint,
      String aReason,
      List<String> aProblems,
      List<String> aAlsoTrustedFor,
      @Nullable String aRevalidation) {
    // An empty chain is rejected here because leaf() reads element 0 and would otherwise fail
    // later, far from the cause.
    if (aChain.length == 0) {
      throw new IllegalArgumentException("no certificate");
    }
    host = Objects.requireNonNull(aHost, "host");
    port = aPort;
    // List.copyOf makes the chain immutable, so later changes to the caller's array do not reach
    // it; it also throws on a null element.
    chain = List.copyOf(Arrays.asList(aChain));
    fingerprint = Objects.requireNonNull(aFingerprint, "fingerprint");
    reason = Objects.requireNonNull(aReason, "reason");
    // Both lists are copied immutable and must not hold nulls, since List.copyOf throws on a null
    // element.
    problems = List.copyOf(aProblems);
    alsoTrustedFor = List.copyOf(aAlsoTrustedFor);
    revalidation = aRevalidation;
  }

  /** @return the hostname the connection was opened under. */
  public String host() {
    return host;
  }

  /** @return the port the connection was opened against, or a negative value if not known. */
  public int port() {
    return port;
  }

  /** @return {@link #host()} with the port bolted on. */
  public String server() {
    return server(host, port);
  }

  /** The {@code host:port} string; an IPv6 literal is bracketed, a negative port is left out. */
  static String server(String aHost, int aPort) {
    // A host holding a colon is taken as an IPv6 literal and bracketed unless already bracketed,
    // e.g. "::1" with port 443 gives "[::1]:443".
    var h = aHost.indexOf(':') >= 0 && !aHost.startsWith("[") ? "[" + aHost + "]" : aHost;
    return aPort >= 0 ? h + ":" + aPort : h;
  }

  /** @return the chain exactly as the server presented it, leaf first. */
  public List<X509Certificate> chain() {
    return chain;
  }

  /** @return the leaf - the certificate the user is asked to pin. */
  public X509Certificate leaf() {
    return chain.get(0);
  }

  /** @return the fingerprint of the leaf. */
  public String fingerprint() {
    return fingerprint;
  }

  /** @return the short explanation the dialog leads with - empty for the plain variant. */
  public String reason() {
    return reason;
  }

  /** @return the chain problems that triggered the conversation, one plain line each. */
  public List<String> problems() {
    return problems;
  }

  /** @return further names the leaf would also be trusted for beyond {@link #host()}. */
  public List<String> alsoTrustedFor() {
    return alsoTrustedFor;
  }

  /** Line shown above an offer to pin - {@code null} if there is none. */
  public @Nullable String revalidation() {
    return revalidation;
  }

  /**
   * Registers an action to run if this request is cancelled; if it already has been, the action
   * runs on the caller's thread right away.
   *
   * @param aAction the action - must be fast and thread-safe, {@link #cancel()} runs it on the
   *     cancelling thread.
   */
  public void whenCancelled(Runnable aAction) {
    synchronized (onCancel) {
      if (!cancelled) {
        onCancel.add(aAction);
        return;
      }
    }
    // The action runs outside the lock, so a slow or re-entrant action cannot block cancel() or
    // deadlock against it.
    aAction.run();
  }

  /**
   * @return true if this request has been cancelled.
   */
  public boolean isCancelled() {
    synchronized (onCancel) {
      return cancelled;
    }
  }

  /**
   * Cancels the request and runs every hook registered so far. Idempotent; a hook registered
   * afterwards runs at once.
   */
  void cancel() {
    List<Runnable> actions;
    synchronized (onCancel) {
      if (cancelled) {
        return;
      }
      cancelled = true;
      // The snapshot is taken and the list cleared under the lock, but the hooks run after
      // releasing it; a hook that calls whenCancelled then runs at once rather than deadlocking.
      actions = List.copyOf(onCancel);
      onCancel.clear();
    }
    actions.forEach(Runnable::run);
  }
}
