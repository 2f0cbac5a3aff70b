/*
 * Tracks one drag gesture in static state. dragStarted clears the consumed and cancelled flags and
 * installs a global Escape-key listener, a drop handler calls markConsumed, and dragEnded removes
 * the listener; callers then read wasConsumed and isCancelled. isOverKnownWindow hit-tests a
 * screen point against the showing windows.
 */
package net.ralsania.dataviewer.ui.region;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

import org.jspecify.annotations.Nullable;

public final class DragState {
  private static final System.Logger LOGGER = System.getLogger(DragState.class.getName());
  /**
   * Volatile because the flags are written by the key listener and drop handling and read by
   * whoever finishes the drag; only dragStarted resets them.
   */
  private static volatile boolean dropConsumed;
  private static volatile boolean cancelled;
  /**
   * Non-null exactly while a listener is registered with the toolkit, which is what keeps install
   * from registering twice.
   */
  private static @Nullable AWTEventListener keyListener;

  private DragState() {
  }

  public static void dragStarted() {
    dropConsumed = false;
    cancelled = false;
    installKeyDispatcher();
  }

  public static void dragEnded() {
    uninstallKeyDispatcher();
  }

  public static void markConsumed() {
    dropConsumed = true;
  }

  public static boolean wasConsumed() {
    return dropConsumed;
  }

  public static boolean isCancelled() {
    return cancelled;
  }

  /**
   * Returns true when the point lies inside a showing registered viewer frame or any other showing
   * window except the preview overlay, so a drop over an application window does not count as
   * outside; a null point yields false.
   */
  public static boolean isOverKnownWindow(final Point aScreenPoint) {
    if (aScreenPoint == null) {
      return false;
    }
    for (final ViewerWindow vw : WindowRegistry.get().allWindows()) {
      final JFrame f = vw.getFrame();
      if (f != null && f.isShowing()) {
        final java.awt.Rectangle b = f.getBounds();
        if (b.contains(aScreenPoint)) {
          return true;
        }
      }
    }
    // Also check any other showing window, excluding the tear-off preview overlay.
    for (final Window w : Window.getWindows()) {
      if (w == null) {
        continue;
      }
      if (w.isShowing()) {
        // The preview is centred under the cursor, so without this exclusion nearly every drag
        // point would fall inside it.
        final Window preview = TearOffPreview.currentWindowForTest();
        if (w != preview) {
          final java.awt.Rectangle b = w.getBounds();
          if (b.contains(aScreenPoint)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static void installKeyDispatcher() {
    if (keyListener != null) {
      return;
    }
    // Only an Escape press sets the flag; releases and other keys are ignored, and the flag stays
    // set until the next dragStarted.
    keyListener = aEvent -> {
      if (aEvent instanceof KeyEvent ke
        && ke.getID() == KeyEvent.KEY_PRESSED
        && ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        cancelled = true;
      }
    };
    try {
      Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);
    } catch (final SecurityException e) {
      // When the toolkit refuses the listener, clearing the field makes uninstall a no-op, and
      // Escape cannot cancel this drag.
      keyListener = null;
    }
  }

  private static void uninstallKeyDispatcher() {
    if (keyListener == null) {
      return;
    }
    try {
      Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);
    } catch (final Exception ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "removeAWTEventListener failed in uninstallKeyDispatcher", ex);
    }
    // Cleared even when removal failed, so the next drag installs a fresh listener.
    keyListener = null;
  }
}
