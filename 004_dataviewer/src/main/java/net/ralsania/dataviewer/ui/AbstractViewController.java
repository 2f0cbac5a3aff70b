package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.JFrame;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.dataviewer.ui.notification.NotificationManager;

import org.jspecify.annotations.Nullable;

/// Base class for controllers bound to an {@link AbstractView}.
public abstract class AbstractViewController<V extends AbstractView> {
  /// The related {@link AbstractView}
  @Getter @NonNull protected final V view;

  protected AbstractViewController(@NonNull V aView) {
    view = aView;
  }

  /// Gets the frame containing this view
  ///
  /// @return The frame, or `null` if none could be found
  public @Nullable JFrame getFrame() {
    Component p = view;
    // Walks up the parent chain, so a view that is not yet added to a window yields null rather
    // than a frame.
    while (!(p instanceof JFrame)) {
      p = p.getParent();
      if (p == null) return null;
    }
    return (JFrame) p;
  }

  /// Gets the {@link ViewerRootPane} for this view's component hierarchy.
  ///
  /// @throws IllegalStateException if no {@link ViewerRootPane} is found
  public ViewerRootPane getViewerRootPane() {
    // Falls back to the first root pane when the view is not inside one, and throws only when none
    // exists at all.
    return ViewerRootPane.getForOrFirst(view)
        .orElseThrow(() -> new IllegalStateException(
            "No ViewerRootPane found for " + view.getClass().getSimpleName()));
  }

  /// Gets the {@link ViewerRootPaneController} of this view.
  ///
  /// @return controller
  public ViewerRootPaneController getAppController() {
    return getViewerRootPane().getController();
  }

  /// Get the file path (not the filename) of the current directory
  ///
  /// @return `null` if working directory is not known
  public @Nullable Path getCurrentDirectory() {
    return getAppController().getCurrentDirectory();
  }

  /// Sets the status line.
  ///
  /// @param aText Status line text.
  public void setStatusText(@Nullable String aText) {
    // Throws IllegalStateException when no root pane can be found.
    getViewerRootPane().setStatusText(aText);
  }

  /// Reports an error to the notification manager and updates the status text.
  ///
  /// @param aTitle     Short title describing the failed operation (shown in notification).
  /// @param aException The thrown exception.
  public void reportError(String aTitle, Throwable aException) {
    NotificationManager.reportError(aTitle, aException);
    // The notification is sent before the status text changes, so a missing root pane still leaves
    // the notification reported.
    setStatusText(unwrapMessage(aException));
  }

  /// Reports a warning to the notification manager and updates the status text.
  ///
  /// @param aTitle     Short title describing the non-fatal problem.
  /// @param aException The thrown exception (or a synthesized one).
  public void reportWarning(String aTitle, Throwable aException) {
    NotificationManager.reportWarning(aTitle, aException);
    setStatusText(unwrapMessage(aException));
  }

  private static String unwrapMessage(@Nullable Throwable aException) {
    // The null check lets the status line always receive text, never null.
    if (aException == null) return "(no message)";
    // Prefer the message of the cause when there is one.
    Throwable cause = aException.getCause() != null ? aException.getCause() : aException;
    return cause.getMessage() != null ? cause.getMessage() : "(no message)";
  }
}
