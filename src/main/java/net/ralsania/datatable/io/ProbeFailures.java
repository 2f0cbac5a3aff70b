package net.ralsania.datatable.io;

import java.net.URI;

/** Tells how a failed probe of a source is to be treated. */
public final class ProbeFailures {
  private ProbeFailures() {}

  /** Whether aUri names a source reached over a network (anything but a local file). */
  public static boolean isRemote(final URI aUri) {
    final String scheme = aUri.getScheme();
    // A relative URI without a scheme counts as local, as do file and jar URIs.
    return scheme != null && !"file".equalsIgnoreCase(scheme) && !"jar".equalsIgnoreCase(scheme);
  }
}
