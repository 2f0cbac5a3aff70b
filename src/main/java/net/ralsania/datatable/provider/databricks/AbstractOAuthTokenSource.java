/*
 * Signs a user in to a workspace with the OAuth 2.0 authorisation-code flow and PKCE, then hands
 * out the access token. signIn starts a loopback HTTP server, opens the browser at the
 * authorisation endpoint, waits for the code and redeems it at the token endpoint. token returns
 * the cached access token or renews it with the refresh token. Both paths end in accept, which
 * stores the tokens and the expiry that the synchronized methods share. Subclasses supply the
 * endpoints and the scope, and may convert the token answer.
 */
package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * An OAuth 2.0 authorisation-code sign-in with PKCE in the browser: {@link #signIn()} opens the authorisation
 * page, takes the code at the loopback redirect and redeems it; {@link #token()} renews an expired token with
 * the refresh token.
 */
public abstract class AbstractOAuthTokenSource implements TokenSource {
  static final ObjectMapper MAPPER = new ObjectMapper();
  private static final SecureRandom RANDOM = new SecureRandom();

  protected final URI workspaceUrl;
  protected final OAuthLoginOptions options;
  private final HttpClient http = HttpClient.newHttpClient();
  private @Nullable String accessToken;
  private @Nullable String refreshToken;
  /**
   * Starting at Instant.MIN makes any access token without an accepted expiry count as expired.
   */
  private Instant expiresAt = Instant.MIN;

  protected AbstractOAuthTokenSource(final URI aWorkspaceUrl, final OAuthLoginOptions aOptions) {
    workspaceUrl = aWorkspaceUrl;
    options = aOptions;
  }

  protected abstract URI authorizationEndpoint();

  protected abstract URI tokenEndpoint();

  protected abstract String scope();

  /** The workspace token for the tokens the sign-in or refresh gave; by default these themselves. */
  protected JsonNode toWorkspaceToken(final JsonNode aTokens) throws IOException {
    return aTokens;
  }

  public synchronized boolean isSignedIn() {
    // A refresh token counts as signed in even after expiry, because token() can renew with it;
    // without one, only an unexpired access token counts.
    return accessToken != null && (refreshToken != null || Instant.now().isBefore(expiresAt));
  }

  /** Runs the interactive sign-in; blocks until the redirect arrives, the timeout passes or the thread is interrupted. */
  public void signIn() throws IOException {
    // Verifier and state are 43-character URL-safe texts made from 32 random bytes; the verifier
    // stays local and only its SHA-256 challenge goes to the browser.
    final String verifier = randomText();
    final String state = randomText();
    final Map<String, String> query = new LinkedHashMap<>();
    query.put("response_type", "code");
    query.put("client_id", options.clientId());
    query.put("redirect_uri", options.redirectUri().toString());
    query.put("scope", scope());
    query.put("state", state);
    query.put("code_challenge", challenge(verifier));
    query.put("code_challenge_method", "S256");
    final CompletableFuture<String> code = new CompletableFuture<>();
    final HttpServer server = HttpServer.create(
        new InetSocketAddress(options.redirectHost(), options.redirectPort()), 0);
    // A matching state with a code completes the wait and an error answer fails it; any other
    // request gets a 400 page and leaves the wait running.
    server.createContext(options.redirectPath(), aExchange -> {
      final Map<String, String> answer = parseQuery(aExchange.getRequestURI().getRawQuery());
      final boolean ok = state.equals(answer.get("state")) && answer.get("code") != null;
      if (ok) {
        code.complete(answer.get("code"));
      }
      else if (answer.containsKey("error")) {
        code.completeExceptionally(new IOException("The sign-in was refused: "
            + answer.getOrDefault("error_description", answer.get("error"))));
      }
      final byte[] page = (ok ? "Signed in. You can close this window."
          : "The sign-in did not succeed.").getBytes(StandardCharsets.UTF_8);
      aExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      aExchange.sendResponseHeaders(ok ? 200 : 400, page.length);
      aExchange.getResponseBody().write(page);
      aExchange.close();
    });
    // The server runs before the browser opens, so the redirect finds a listener.
    server.start();
    try {
      options.browser().open(URI.create(authorizationEndpoint() + "?" + form(query)));
      // Blocks up to the configured timeout; a refused sign-in arrives here as an
      // ExecutionException wrapping the handler's IOException.
      final String authCode = code.get(options.timeout().toMillis(), TimeUnit.MILLISECONDS);
      final Map<String, String> form = new LinkedHashMap<>();
      form.put("grant_type", "authorization_code");
      form.put("code", authCode);
      form.put("redirect_uri", options.redirectUri().toString());
      form.put("client_id", options.clientId());
      // The token endpoint checks this verifier against the challenge sent earlier, which ties the
      // code to this sign-in.
      form.put("code_verifier", verifier);
      accept(post(tokenEndpoint(), form));
    }
    catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("The sign-in was aborted.");
    }
    catch (final TimeoutException e) {
      throw new IOException("The sign-in was not completed in time.", e);
    }
    catch (final ExecutionException e) {
      // The handler's IOException is rethrown unchanged so that its refusal message reaches the
      // caller.
      throw e.getCause() instanceof final IOException io ? io : new IOException(e.getCause());
    }
    finally {
      // Stops at once whatever the outcome, which frees the redirect port for the next sign-in.
      server.stop(0);
    }
  }

  @Override
  public synchronized String token() throws IOException {
    // Renews 30 seconds before expiry: with expires_in 3600, the cached token is returned for
    // about 3570 seconds.
    if (accessToken != null && Instant.now().isBefore(expiresAt.minusSeconds(30))) {
      return accessToken;
    }
    final String authority = DatabricksSession.authorityOf(workspaceUrl);
    // Without a refresh token nothing can renew; the message tells a source that never signed in
    // apart from an expired one.
    if (refreshToken == null) {
      throw new NotSignedInException(authority, accessToken == null
          ? "Not signed in to " + authority + "." : "The sign-in to " + authority + " has expired.", null);
    }
    final Map<String, String> form = new LinkedHashMap<>();
    form.put("grant_type", "refresh_token");
    form.put("refresh_token", refreshToken);
    form.put("client_id", options.clientId());
    try {
      accept(post(tokenEndpoint(), form));
    }
    catch (final IOException e) {
      // A failed refresh drops the refresh token, so later calls report the expiry without sending
      // another request.
      refreshToken = null;
      throw new NotSignedInException(authority, "The sign-in to " + authority + " has expired.", e);
    }
    return accessToken;
  }

  private synchronized void accept(final JsonNode aTokens) throws IOException {
    // The refresh token is read from the raw answer before conversion; an answer without one keeps
    // the previous refresh token.
    if (aTokens.hasNonNull("refresh_token")) {
      refreshToken = aTokens.get("refresh_token").asText();
    }
    final JsonNode ws = toWorkspaceToken(aTokens);
    if (!ws.hasNonNull("access_token")) {
      throw new IOException("The token answer holds no access token.");
    }
    accessToken = ws.get("access_token").asText();
    // A missing expires_in counts as 3600 seconds.
    expiresAt = Instant.now().plusSeconds(ws.path("expires_in").asLong(3600));
  }

  /** POSTs a form and returns the JSON answer; an error answer is an IOException with its description. */
  protected JsonNode post(final URI aUri, final Map<String, String> aForm) throws IOException {
    final HttpRequest req = HttpRequest.newBuilder(aUri)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .header("Accept", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(form(aForm))).build();
    final HttpResponse<String> res;
    try {
      res = http.send(req, HttpResponse.BodyHandlers.ofString());
    }
    catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Aborted.");
    }
    // A blank body becomes an empty object so the error message can still be built; that message
    // prefers error_description, then error, then the raw body.
    final JsonNode body = res.body().isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(res.body());
    if (res.statusCode() != 200) {
      throw new IOException("The token request to " + aUri.getHost() + " failed (HTTP " + res.statusCode()
          + "): " + body.path("error_description").asText(body.path("error").asText(res.body())));
    }
    return body;
  }

  /**
   * Keys and values are URL-encoded as UTF-8 and joined with &; callers pass a LinkedHashMap, so
   * the parameters keep their order.
   */
  static String form(final Map<String, String> aValues) {
    return aValues.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
  }

  private static Map<String, String> parseQuery(final @Nullable String aRawQuery) {
    final Map<String, String> res = new HashMap<>();
    if (aRawQuery != null) {
      for (final String pair : aRawQuery.split("&")) {
        final int eq = pair.indexOf('=');
        // eq > 0 skips pairs without '=' or with an empty name, so "code=ab&x&=y" yields only
        // code=ab.
        if (eq > 0) {
          res.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return res;
  }

  private static String randomText() {
    final byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String challenge(final String aVerifier) {
    try {
      // The S256 challenge is the base64url encoding, without padding, of SHA-256 over the
      // verifier's ASCII bytes.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
          .digest(aVerifier.getBytes(StandardCharsets.US_ASCII)));
    }
    catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
