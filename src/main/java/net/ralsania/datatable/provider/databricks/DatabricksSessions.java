package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The signed-in sessions, one a workspace authority. */
public final class DatabricksSessions {
  /**
   * Keyed by DatabricksSession.authorityOf, so addresses that differ only in host case or a
   * default port share one session.
   */
  private static final Map<String, DatabricksSession> SESSIONS = new ConcurrentHashMap<>();

  private DatabricksSessions() {
  }

  /** Makes aSession the one of its workspace; one it replaces is closed. */
  public static void register(final DatabricksSession aSession) {
    final DatabricksSession old = SESSIONS.put(aSession.getAuthority(), aSession);
    // The identity check keeps a session that is registered twice from being closed under its own
    // callers.
    if (old != null && old != aSession) {
      old.close();
    }
  }

  public static Optional<DatabricksSession> find(final String aAuthority) {
    return Optional.ofNullable(SESSIONS.get(aAuthority));
  }

  /** @throws NotSignedInException no session is signed in to the workspace of aUri */
  public static DatabricksSession require(final URI aUri) throws NotSignedInException {
    final String authority = DatabricksSession.authorityOf(aUri);
    final DatabricksSession res = SESSIONS.get(authority);
    if (res == null) {
      // The authority travels with the exception so the caller can start a sign-in for that
      // workspace.
      throw new NotSignedInException(authority, "Not signed in to the Databricks workspace " + authority + ".", null);
    }
    return res;
  }

  /** Drops the open connections of all sessions, so the next request negotiates TLS anew. */
  public static void forgetTlsSessions() {
    // Affects every registered session, whatever workspace it belongs to.
    SESSIONS.values().forEach(DatabricksSession::resetConnections);
  }
}
