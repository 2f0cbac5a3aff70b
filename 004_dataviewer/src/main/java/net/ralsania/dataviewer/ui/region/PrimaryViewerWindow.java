/*
 * Adapts the application's main JFrame, together with its split pane and region manager, to the
 * ViewerWindow contract and reports itself as primary.
 */
package net.ralsania.dataviewer.ui.region;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import lombok.Getter;

public final class PrimaryViewerWindow extends ViewerWindow {
  private static final System.Logger LOGGER = System.getLogger(PrimaryViewerWindow.class.getName());
  @Getter
  private final JFrame frame;
  @Getter
  private final RegionSplitPane splitPane;
  @Getter
  private final RegionManager regionManager;

  public PrimaryViewerWindow(
    final JFrame aFrame,
    final RegionSplitPane aSplitPane,
    final RegionManager aRegionManager
  ) {
    // All three collaborators are required, and a null fails here rather than on first use.
    if (aFrame == null || aSplitPane == null || aRegionManager == null) {
      throw new IllegalArgumentException("frame, splitPane, and regionManager must not be null");
    }
    this.frame = aFrame;
    this.splitPane = aSplitPane;
    this.regionManager = aRegionManager;
  }

  @Override
  public boolean isPrimary() {
    return true;
  }

  @Override
  public void dispose() {
    // Fire the standard window-closing path.
    final WindowEvent closing = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
    // Dispatching WINDOW_CLOSING runs the frame's own close handling, including its listeners and
    // default close operation, instead of disposing the frame directly.
    frame.dispatchEvent(closing);
  }
}
