package net.ralsania.dataviewer.ext;

import java.net.URI;

import net.ralsania.dataviewer.ui.ViewerRootPane;

/// Guards an extension's file-opening route; an extension reaches it only through [#ensureConnected].
@FunctionalInterface
public interface UriOpenGuard {

  /// Checks that the connection an address needs is in place before the address is opened.
  /// @param aPane the pane opening
  /// @param aUri the address to open
  /// @param aOnConnected run once a connection exists
  /// @return whether the address may proceed
  boolean ensureConnected(ViewerRootPane aPane, URI aUri, Runnable aOnConnected);
}
