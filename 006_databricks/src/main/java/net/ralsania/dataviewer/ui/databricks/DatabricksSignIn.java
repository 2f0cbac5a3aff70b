package net.ralsania.dataviewer.ui.databricks;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import net.ralsania.datatable.provider.databricks.AbstractOAuthTokenSource;
import net.ralsania.datatable.provider.databricks.DatabricksOAuthTokenSource;
import net.ralsania.datatable.provider.databricks.DatabricksSession;
import net.ralsania.datatable.provider.databricks.DatabricksSessions;
import net.ralsania.datatable.provider.databricks.OAuthLoginOptions;
import net.ralsania.datatable.provider.databricks.OidcExchangeTokenSource;
import net.ralsania.datatable.provider.databricks.PatTokenSource;
import net.ralsania.datatable.provider.databricks.TokenSource;
import net.ralsania.dataviewer.ssl.TlsTrust;

import org.jspecify.annotations.Nullable;

/**
 * The Databricks sign-in steps, free of Swing: building the {@link TokenSource} for the chosen
 * method (see {@link #tokenSource(DatabricksConnectSettings, char[], OAuthLoginOptions.BrowserLauncher)}),
 * building the {@link DatabricksSession} from the settings (see {@link #session(DatabricksConnectSettings, TokenSource)}),
 * and listing the visible catalogs (see {@link #connect(DatabricksConnectSettings, TokenSource)}).
 */
public final class DatabricksSignIn {

  /**
   * The sign-in result: the live {@link DatabricksSession}, and the catalogs it can see.
   */
  public record Connected(DatabricksSession session, List<String> catalogs) {

    /** Copies {@code catalogs} so the record is immutable. */
    public Connected {
      catalogs = List.copyOf(catalogs);
    }
  }

  /** The OAuth client id used for the Databricks workspace login. */
  static final String DATABRICKS_CLIENT_ID = "databricks-cli";

  /** The OAuth client id used for the simulator login. */
  static final String SIMULATOR_CLIENT_ID = "ralsania-databrowser";

  /** The loopback port the simulator login listens on for the redirect. */
  static final int SIMULATOR_REDIRECT_PORT = 8765;

  /** The redirect path of the simulator login. */
  static final String SIMULATOR_CALLBACK = "/callback";

  private DatabricksSignIn() {}

  /**
   * Builds the token source the chosen method calls for: an explicit PAT, the Databricks OAuth
   * login as the {@code databricks-cli} client, or &mdash; for the simulator &mdash; an OIDC token
   * exchange against the configured issuer.
   *
   * @param aSettings the chosen method and the connect targets
   * @param aToken the entered personal-access token, or {@code null} (read for the PAT method only);
   *        cleared before this method returns
   * @param aBrowser the launcher that opens the authorisation page
   * @throws IllegalArgumentException if the PAT is missing/empty, or the simulator issuer is missing
   */
  public static TokenSource tokenSource(
      DatabricksConnectSettings aSettings,
      char @Nullable [] aToken,
      OAuthLoginOptions.BrowserLauncher aBrowser
  ) {
    try {
      return switch (aSettings.method()) {
        case PAT -> {
          if (aToken == null || aToken.length == 0) {
            throw new IllegalArgumentException("Enter a personal access token.");
          }
          // The String copy is made before the array is wiped in the finally block.
          yield new PatTokenSource(new String(aToken));
        }
        // Only the PAT branch reads aToken; it is still wiped here if given.
        case OAUTH -> new DatabricksOAuthTokenSource(aSettings.workspaceUrl(), databricksLoginOptions(aBrowser));
        // A missing issuer raises IllegalArgumentException rather than NullPointerException, as
        // the tokenSource contract promises.
        case SIMULATOR -> new OidcExchangeTokenSource(
            aSettings.workspaceUrl(),
            requireNonNull(aSettings.issuer()),
            simulatorLoginOptions(aBrowser)
        );
      };
    } finally {
      if (aToken != null) {
        // This runs on every path, including the exception for an empty token.
        Arrays.fill(aToken, '\0'); // the entered token is not kept after use
      }
    }
  }

  /**
   * The loopback login as the {@code databricks-cli} client, redirected to {@code localhost:8020}.
   */
  static OAuthLoginOptions databricksLoginOptions(OAuthLoginOptions.BrowserLauncher aBrowser) {
    // The redirect is localhost:8020 with path "/" for the databricks-cli client.
    return new OAuthLoginOptions(
        DATABRICKS_CLIENT_ID, "localhost", 8020, "/", aBrowser, OAuthLoginOptions.DEFAULT_TIMEOUT
    );
  }

  /**
   * The loopback login as the {@code ralsania-databrowser} client, redirected to the loopback address
   * on {@link #SIMULATOR_REDIRECT_PORT} and {@link #SIMULATOR_CALLBACK}.
   */
  static OAuthLoginOptions simulatorLoginOptions(OAuthLoginOptions.BrowserLauncher aBrowser) {
    return new OAuthLoginOptions(
        SIMULATOR_CLIENT_ID,
        InetAddress.getLoopbackAddress().getHostAddress(),
        SIMULATOR_REDIRECT_PORT,
        SIMULATOR_CALLBACK,
        aBrowser,
        OAuthLoginOptions.DEFAULT_TIMEOUT
    );
  }

  /**
   * Builds the {@link DatabricksSession} the settings describe, authenticated by the given
   * {@link TokenSource}. The S3 endpoint override is applied when the settings carry one.
   */
  public static DatabricksSession session(DatabricksConnectSettings aSettings, TokenSource aTokenSource) {
    DatabricksSession.Builder b = DatabricksSession.builder(aSettings.workspaceUrl(), aTokenSource);
    URI s3 = aSettings.s3Endpoint();
    if (s3 != null) {
      b.s3EndpointOverride(s3);
    }
    // S3 connections use the application's trust manager
    b.s3TrustManager(TlsTrust.trustManager());
    // cached TLS sessions are dropped when a certificate is revoked
    TlsTrust.onRevocation(DatabricksSessions.class.getName(), DatabricksSessions::forgetTlsSessions);
    return b.build();
  }

  /**
   * Signs in an OAuth token source, builds the session and checks the credentials by listing the
   * catalogs. The session is registered on success and closed on failure.
   */
  public static Connected connect(DatabricksConnectSettings aSettings, TokenSource aTokenSource)
      throws IOException {
    if (aTokenSource instanceof AbstractOAuthTokenSource oauth) {
      // The sign-in happens before the session is built, so a failed login leaves nothing to
      // close.
      oauth.signIn(); // interactive OAuth login before the session is built
    }
    DatabricksSession session = session(aSettings, aTokenSource);
    try {
      // Listing catalogs is the credential check; a session that cannot list catalogs fails here.
      List<String> catalogs = session.getCatalogClient().listCatalogs();
      // only a session that could list catalogs is registered
      DatabricksSessions.register(session);
      return new Connected(session, catalogs);
    } catch (IOException | RuntimeException ex) {
      // A failed session is closed before the exception is rethrown, so it is never left open or
      // registered.
      session.close();
      throw ex;
    }
  }

  private static <T> T requireNonNull(@Nullable T aValue) {
    if (aValue == null) {
      throw new IllegalArgumentException("A required simulator endpoint is missing.");
    }
    return aValue;
  }
}
