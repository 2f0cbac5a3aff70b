/*
 * Keeps at most one preview window in a static field guarded by LOCK. showAt creates the window on
 * first use and moves it under the cursor, hide makes it invisible for reuse, and dispose discards
 * it so the next showAt builds a new one. DragState reads it through currentWindowForTest to leave
 * it out of hit tests.
 */
package net.ralsania.dataviewer.ui.region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JWindow;

import org.jspecify.annotations.Nullable;

/**
 * Lightweight preview overlay for tearing off a tab: an always‑on‑top,
 * undecorated, non‑focusable {@link JWindow} sized {@code 900 × 700} and
 * centred on the given screen point. Where the graphics device supports
 * translucency a translucent blue fill is used; otherwise a solid light‑blue
 * fill.
 */
public final class TearOffPreview {
  private static final System.Logger LOGGER = System.getLogger(TearOffPreview.class.getName());

  private static final int W = 900;
  private static final int H = 700;
  /**
   * Guards previewWindow; showing, hiding and disposing act outside the lock on a local copy.
   */
  private static final Object LOCK = new Object();
  private static @Nullable JWindow previewWindow;

  private TearOffPreview() {
  }

  public static void showAt(final Point aScreenPoint) {
    if (aScreenPoint == null) {
      return;
    }
    // A headless environment cannot create windows, so the call does nothing.
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      return;
    }
    try {
      final JWindow w = ensureWindow();
      if (w == null) {
        return;
      }
      // Centres the 900 by 700 window on the point: with the cursor at (1000, 800), the top-left
      // corner goes to (550, 450).
      final int x = aScreenPoint.x - W / 2;
      final int y = aScreenPoint.y - H / 2;
      w.setLocation(x, y);
      if (!w.isVisible()) {
        w.setVisible(true);
      }
    } catch (final Exception ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "TearOffPreview.showAt failed: " + ex.getMessage(), ex);
    }
  }

  public static void hide() {
    try {
      final JWindow w;
      synchronized (LOCK) {
        w = previewWindow;
      }
      if (w != null && w.isVisible()) {
        w.setVisible(false);
      }
    } catch (final Exception ignored) {
      /* best-effort */
    }
  }

  public static void dispose() {
    try {
      final JWindow w;
      synchronized (LOCK) {
        w = previewWindow;
        // Clearing the field inside the lock makes a later showAt create a new window instead of
        // reusing the disposed one.
        previewWindow = null;
      }
      if (w != null) {
        w.setVisible(false);
        w.dispose();
      }
    } catch (final Exception ignored) {
      /* best-effort */
    }
  }

  private static JWindow ensureWindow() {
    synchronized (LOCK) {
      if (previewWindow != null) {
        return previewWindow;
      }
      final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      final GraphicsDevice device = ge.getDefaultScreenDevice();
      final JWindow w = new JWindow();
      w.setSize(new Dimension(W, H));
      w.setFocusableWindowState(false);
      w.setAlwaysOnTop(true);
      boolean translucent = device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
      if (translucent) {
        // If setting the alpha background fails despite the reported support, the code falls back
        // to the opaque fill.
        try {
          w.setBackground(new Color(0x64, 0xa0, 0xdc, 60));
        } catch (final Exception ignored) {
          translucent = false;
        }
      }
      if (!translucent) {
        w.setBackground(new Color(0xe6, 0xf0, 0xff));
      }
      // Draw a subtle border so the preview reads as a window.
      w.getContentPane().setBackground(w.getBackground());
      w.getContentPane().add(new BorderPanel(translucent));
      previewWindow = w;
      return previewWindow;
    }
  }

  private static final class BorderPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final boolean translucent;

    BorderPanel(final boolean aTranslucent) {
      this.translucent = aTranslucent;
      // Non-opaque when translucent, so the panel paints no fill of its own and the translucent
      // window background shows through.
      setOpaque(!aTranslucent);
    }

    @Override
    protected void paintComponent(final java.awt.Graphics g) {
      if (!translucent) {
        super.paintComponent(g);
      }
      // Paints on a copy of the graphics so colour and stroke changes do not leak into other
      // painting; the finally block disposes the copy.
      final Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setColor(new Color(0x50, 0x78, 0xc8));
        g2.setStroke(new BasicStroke(2.0f));
        final int w = getWidth();
        final int h = getHeight();
        // A 2-pixel stroke is centred on the path, so insetting by 1 and shrinking by 3 keeps it
        // inside the panel; at a width of 900 the edges cover pixels 0 to 2 and 897 to 899.
        g2.drawRect(1, 1, w - 3, h - 3);
      } finally {
        g2.dispose();
      }
    }
  }

  static @Nullable Window currentWindowForTest() {
    synchronized (LOCK) {
      return previewWindow;
    }
  }
}
