package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** A signed-in connection to one workspace: its catalog client and its Delta table reader. */
@Getter
public final class DatabricksSession implements AutoCloseable {
  private final URI workspaceUrl;
  private final String authority;
  private final TokenSource tokenSource;
  private final @Nullable URI s3EndpointOverride;
  private final @Nullable X509TrustManager s3TrustManager;
  private final UnityCatalogClient catalogClient;
  private final DeltaTableReader tableReader;
  /**
   * Volatile because resetConnections swaps it while other threads may be sending requests.
   */
  private volatile HttpClient httpClient = HttpClient.newHttpClient();

  private DatabricksSession(final Builder aBuilder) {
    workspaceUrl = aBuilder.workspaceUrl;
    // Normalised here so the session is found by DatabricksSessions under the same key that
    // require derives from any address.
    authority = authorityOf(workspaceUrl);
    tokenSource = aBuilder.tokenSource;
    s3EndpointOverride = aBuilder.s3EndpointOverride;
    s3TrustManager = aBuilder.s3TrustManager;
    // Both get this session before construction ends. Every field they may read is assigned above.
    catalogClient = new UnityCatalogClient(this);
    tableReader = new DeltaTableReader(this);
  }

  public static Builder builder(final URI aWorkspaceUrl, final TokenSource aTokenSource) {
    return new Builder(aWorkspaceUrl, aTokenSource);
  }

  /** The host (lower case) and, where not the scheme's default, the port of aUri. */
  public static String authorityOf(final URI aUri) {
    // getHost is null when the authority is not a valid server name. The raw authority is then
    // used whole, including any port.
    final String host = aUri.getHost() == null ? String.valueOf(aUri.getRawAuthority()) : aUri.getHost();
    final int port = aUri.getPort();
    final boolean dflt = port == -1 || port == 443 && "https".equalsIgnoreCase(aUri.getScheme())
        || port == 80 && "http".equalsIgnoreCase(aUri.getScheme());
    return host.toLowerCase(Locale.ROOT) + (dflt ? "" : ":" + port);
  }

  /** Drops open connections (and their TLS sessions); the next request opens new ones. */
  void resetConnections() {
    final HttpClient old = httpClient;
    // The new client is published before the old one shuts down, so no caller picks up a client
    // that is already shut down.
    httpClient = HttpClient.newHttpClient();
    // HttpClient.shutdown lets requests already sent finish but accepts no new ones.
    old.shutdown();
    // Also drops the S3 clients and their connections. The next table read vends new credentials.
    tableReader.close();
  }

  @Override
  public void close() {
    httpClient.shutdown();
    tableReader.close();
  }

  public static final class Builder {
    private final URI workspaceUrl;
    private final TokenSource tokenSource;
    private @Nullable URI s3EndpointOverride;
    private @Nullable X509TrustManager s3TrustManager;

    private Builder(final URI aWorkspaceUrl, final TokenSource aTokenSource) {
      workspaceUrl = aWorkspaceUrl;
      tokenSource = aTokenSource;
    }

    /** Reads table data from this S3 endpoint (path-style) instead of AWS. */
    public Builder s3EndpointOverride(final @Nullable URI aEndpoint) {
      s3EndpointOverride = aEndpoint;
      return this;
    }

    /** Decides which server certificates of the storage to trust; null for the JDK's default. */
    public Builder s3TrustManager(final @Nullable X509TrustManager aTrustManager) {
      s3TrustManager = aTrustManager;
      return this;
    }

    public DatabricksSession build() {
      return new DatabricksSession(this);
    }
  }
}
