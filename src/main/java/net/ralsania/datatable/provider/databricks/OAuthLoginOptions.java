package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

/**
 * How an interactive OAuth sign-in runs: the client id, the loopback redirect
 * ({@code http://aRedirectHost:aRedirectPort aRedirectPath}), what opens the authorisation page and how long
 * to wait for the redirect.
 */
public record OAuthLoginOptions(String clientId, String redirectHost, int redirectPort,
                                String redirectPath, BrowserLauncher browser, Duration timeout)
{
  /**
   * The default wait for the redirect, unless the options set another timeout.
   */
  public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);

  /** Opens the authorisation page for the user. */
  @FunctionalInterface
  public interface BrowserLauncher {
    void open(URI aUrl) throws IOException;
  }

  public URI redirectUri() {
    return URI.create("http://" + redirectHost + ":" + redirectPort + redirectPath);
  }
}
