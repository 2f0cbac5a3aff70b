/*
 * Copies the five decoded parts of a URI, lets the path, query and fragment be replaced in chained
 * calls, and rebuilds a URI from them; scheme and authority always come from the source.
 */
package net.ralsania.datatable.help;

import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;

/** Builds a URI from another by replacing its (decoded) parts. */
public final class URIBuilder {
  private final @Nullable String scheme;
  private final @Nullable String authority;
  private @Nullable String path;
  private @Nullable String query;
  private @Nullable String fragment;

  public URIBuilder(final URI aUri) {
    scheme = aUri.getScheme();
    authority = aUri.getAuthority();
    path = aUri.getPath();
    query = aUri.getQuery();
    fragment = aUri.getFragment();
  }

  public static URIBuilder from(final URI aUri) {
    return new URIBuilder(aUri);
  }

  public URIBuilder path(final @Nullable String aPath) {
    path = aPath;
    return this;
  }

  public URIBuilder query(final @Nullable String aQuery) {
    query = aQuery;
    return this;
  }

  public URIBuilder fragment(final @Nullable String aFragment) {
    fragment = aFragment;
    return this;
  }

  public URI build() throws URISyntaxException {
    // The five-argument constructor quotes characters not legal in each part, so the decoded
    // values read in the constructor are encoded again; a null part is left out.
    return new URI(scheme, authority, path, query, fragment);
  }

  /** Like {@link #build()}, but an invalid URI is an {@link IllegalArgumentException}. */
  public URI buildSilent() {
    try {
      return build();
    }
    catch (final URISyntaxException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
