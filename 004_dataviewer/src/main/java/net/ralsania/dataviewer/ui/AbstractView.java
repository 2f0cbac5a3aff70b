package net.ralsania.dataviewer.ui;

import java.awt.LayoutManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

/// Base class for views.
public class AbstractView extends JPanel {
  private static final long serialVersionUID = -2903725231328204149L;

  public AbstractView() {
    super();
  }

  public AbstractView(LayoutManager aLayout) {
    super(aLayout);
  }

  /// Returns an icon for the view, or `null` if none.
  ///
  /// @return icon or `null`
  public @Nullable Icon getIcon() {
    // Views with no icon keep this default, so callers must handle a missing icon.
    return null;
  }

  /// Returns the short label used in the tab or group name.
  ///
  /// @return view title; defaults to {@link #getName()}
  public String getViewTitle() {
    // May be null when no component name was set, as the JPanel name defaults to null.
    return getName();
  }

  /// Returns a custom tab header component, or `null` if none.
  ///
  /// @return custom tab component or `null`
  public @Nullable JComponent getTabComponent() {
    return null;
  }

  /// Returns `true` if the user may close this view.
  ///
  /// @return `true` if the view can be closed; defaults to `true`
  public boolean canClose() {
    return true;
  }

  /// Called immediately before the view is closed.
  ///
  /// Override to release resources, stop timers, or detach listeners that are
  /// not covered by the generic [#onClose()] hook.
  public void close() {
    // default: nothing to release
  }

  /// Stable view-type identifier.  Defaults to the simple class name.
  public String viewKind() {
    // The simple name ignores the package, so two view classes with the same simple name in
    // different packages share a kind.
    return getClass().getSimpleName();
  }

  /// Instance key within the view type.  Defaults to {@link #viewKind()} (one instance per type).
  public String viewId() {
    // Unless overridden, every instance of a class gets the same id, so the kind is treated as
    // single-instance.
    return viewKind();
  }

  /// The role this view wants to open in, or `null` if it has no preferred role.
  public @Nullable RegionRole preferredRole() {
    return null;
  }

  /// Preferred sub-path within the role group, or `null` if none.
  public @Nullable String preferredPath() {
    return null;
  }

  /// Called immediately before the view is closed.
  public void onClose() {
    // default: nothing to release
  }
}
