/*
 * Wraps a secondary top-level window that owns a new RegionSplitPane, the RegionManager driving
 * it, and a SecondaryWindowFrame that shows it. Closing runs through the frame's windowClosing and
 * windowClosed callbacks or through dispose. Each path first empties the regions, moving views
 * registered as singletons to the primary window and removing the rest, and then unregisters the
 * window. The disposing flag limits that migration to one run.
 */
package net.ralsania.dataviewer.ui.region;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.UiViewContainer;

import org.jspecify.annotations.Nullable;

public final class SecondaryViewerWindow extends ViewerWindow {
  private static final System.Logger LOGGER = System.getLogger(SecondaryViewerWindow.class.getName());
  @Getter
  private final SecondaryWindowFrame frame;
  @Getter
  private final RegionSplitPane splitPane;
  @Getter
  private final RegionManager regionManager;

  /**
   * Whichever close path runs first sets this flag; it is volatile because dispose may be called
   * off the event thread before it reposts itself.
   */
  private volatile boolean disposing;

  public SecondaryViewerWindow(
    final @Nullable Rectangle aBounds,
    final int aExtState
  ) {
    this.splitPane = new RegionSplitPane();
    this.regionManager = new RegionManager(splitPane);
    this.frame = new SecondaryWindowFrame();
    frame.setContentSplitPane(splitPane);
    frame.attachCloseListener(this);
    // Missing bounds, or bounds with a non-positive width or height, fall back to 900 by 700 at a
    // position the platform chooses.
    if (aBounds != null && aBounds.width > 0 && aBounds.height > 0) {
      frame.setBounds(aBounds);
    } else {
      frame.setSize(900, 700);
      frame.setLocationByPlatform(true);
    }
    // A saved iconified state is not applied, so the window does not open minimized.
    if (aExtState != Frame.ICONIFIED) {
      frame.setExtendedState(aExtState);
    }
  }

  @Override
  public boolean isPrimary() {
    return false;
  }

  /**
   * Insert the first tab (which creates the first region) and return the new
   * container.
   */
  public UiViewContainer addFirstRegionWithView(
    final @Nullable AbstractView aView
  ) {
    // Uses the view's kind as both tab title and tooltip; a null view passes through to the
    // overload below, which rejects it.
    return addFirstRegionWithView(
      aView,
      aView == null ? null : aView.viewKind(),
      null,
      aView == null ? null : aView.viewKind(),
      null
    );
  }

  public UiViewContainer addFirstRegionWithView(
    final @Nullable AbstractView aView,
    final @Nullable String aTitle,
    final @Nullable Icon aIcon,
    final @Nullable String aTip,
    final @Nullable Component aTabComp
  ) {
    if (aView == null) {
      throw new IllegalArgumentException("view must not be null");
    }
    final UiViewContainer c = splitPane.addFirstRegion();
    final String title = aTitle != null ? aTitle : aView.viewKind();
    final String tip = aTip != null ? aTip : title;
    c.insertTab(title, aIcon, aView, tip, 0);
    if (aTabComp != null) {
      // The index is looked up instead of assuming 0, and the custom tab component is set only if
      // the view is found.
      final int idx = c.getIndexOfComponent(aView);
      if (idx >= 0) {
        c.setTabComponentAt(idx, aTabComp);
      }
    }
    c.setSelectedComponent(aView);
    return c;
  }

  /**
   * Forward the primary window's keyboard shortcuts into this window's root pane.
   */
  public void forwardShortcutsFrom(final JRootPane aPrimaryRoot) {
    frame.forwardShortcutsFrom(aPrimaryRoot);
  }

  /* package */ void prepareForClose() {
    if (disposing) {
      return;
    }
    disposing = true;
    // Window closing: migrate singletons and close the other views first.
    migrateOrCloseAllViews();
  }

  /* package */ void onFrameClosed() {
    if (!disposing) {
      disposing = true;
      migrateOrCloseAllViews();
    }
    WindowRegistry.get().unregister(this);
  }

  private void migrateOrCloseAllViews() {
    // Iterates over a copy of the region list so region changes during tab removal cannot disturb
    // the loop. Tabs are visited from last to first, so removing one does not shift the tabs still
    // to be visited.
    for (final UiViewContainer c : new ArrayList<>(splitPane.getRegions())) {
      for (int i = c.getTabCount() - 1; i >= 0; i--) {
        // Skips indices that are no longer valid after the tab count dropped by more than one.
        if (i >= c.getTabCount()) {
          continue;
        }
        final java.awt.Component cmp = c.getComponentAt(i);
        if (cmp instanceof AbstractView view) {
          final String kind = view.viewKind();
          final boolean singleton = ViewRegistry.get().isRegistered(kind);
          try {
            // Singleton views are detached rather than removed and shown again through the primary
            // window's manager; if there is no primary, the view is only detached and a warning is
            // logged.
            if (singleton) {
              c.detachTabForReparent(i);
              final WindowRegistry reg = WindowRegistry.get();
              final net.ralsania.dataviewer.ui.region.PrimaryViewerWindow primary = reg.getPrimary();
              if (primary != null) {
                primary.getRegionManager().showSingleton(kind);
              } else {
                LOGGER.log(System.Logger.Level.WARNING,
                  "migrateOrCloseAllViews: no primary window to hold singleton {0}", kind);
              }
            } else {
              c.removeTabAt(i);
            }
          } catch (final Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
          }
        }
      }
    }
  }

  @Override
  public void dispose() {
    // Reposts itself to the event thread so that all the Swing work below runs there.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::dispose);
      return;
    }
    if (disposing) {
      return;
    }
    disposing = true;
    migrateOrCloseAllViews();
    // Disposing the frame later delivers windowClosed, and the flag set above stops onFrameClosed
    // from migrating a second time.
    frame.dispose();
    WindowRegistry.get().unregister(this);
  }
}
