package net.ralsania.dataviewer.ui.region;

import java.awt.Rectangle;

import javax.swing.JFrame;

import lombok.CustomLog;

import org.jspecify.annotations.Nullable;

/**
 * Common abstraction for windows (the primary window and detached
 * {@link SecondaryViewerWindow}s) operated on by {@link WindowRegistry}.
 *
 * <p>Each concrete subclass owns one {@link JFrame} host.
 *
 * @see WindowRegistry
 */
@CustomLog
public abstract class ViewerWindow {

  /** The host JFrame for this window. */
  public abstract JFrame getFrame();

  /** The split pane holding this window's regions. */
  public abstract RegionSplitPane getSplitPane();

  public abstract RegionManager getRegionManager();

  /**
   * @return {@code true} for the primary window, {@code false} for a
   *         detached {@link SecondaryViewerWindow}.
   */
  public abstract boolean isPrimary();

  /** Bounds of the underlying frame, or {@code null} if unavailable. */
  public @Nullable Rectangle getFrameBounds() {
    JFrame f = getFrame();
    // Subclasses may return null from getFrame, so every frame accessor here guards against it
    // instead of assuming a host exists.
    return f != null ? f.getBounds() : null;
  }

  /**
   * Extended state ({@link JFrame#NORMAL}, {@link JFrame#MAXIMIZED_BOTH}, ...).
   * Defaults to {@code NORMAL} if the frame is unavailable.
   */
  public int getExtendedState() {
    JFrame f = getFrame();
    // Callers get a plain NORMAL state rather than null when no frame exists, keeping the return
    // type primitive.
    return f != null ? f.getExtendedState() : JFrame.NORMAL;
  }

  /** Dispose the underlying frame. */
  public abstract void dispose();

  /**
   * Convenience accessors mirroring {@link JFrame}; they forward to the
   * underlying frame.
   */
  public @Nullable String getTitle() {
    JFrame f = getFrame();
    return f != null ? f.getTitle() : null;
  }

  public void setTitle(String aTitle) {
    JFrame f = getFrame();
    // Setting a title on a window without a frame is silently dropped.
    if (f != null) {
      f.setTitle(aTitle);
    }
  }

}
