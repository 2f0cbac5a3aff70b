package net.ralsania.dataviewer.ui.region.persist;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Computes the per-screen key used to partition saved window layouts.
 *
 * <p>The key format is {@code "<w>x<h>"} (the screen dimensions in pixels, e.g. {@code
 * "2560x1440"}).
 *
 * <p>Every step is wrapped so that a non-null key is always produced: if the graphics
 * configuration cannot be read the computation falls back to the default screen size, and if that
 * too fails it returns the literal {@code "default"}.
 */
public final class ScreenKey {

    /** Text separating the width and height components of a screen key. */
    private static final String SEPARATOR = "x";
    /** Non-null fallback used when no screen size can be read. */
    private static final String DEFAULT_KEY = "default";

    /** Utility holder; never instantiated. */
    private ScreenKey() {
        // Intentionally empty.
    }

    /**
     * Build the screen key for the monitor hosting the supplied frame.
     *
     * @param aFrame The {@link JFrame} whose screen to key on; may be {@code null}.
     * @return A {@code "<w>x<h>"} key, or the result of {@link #forDefaultScreen()} when the
     *     frame's screen cannot be read; never {@code null}.
     */
    public static String forFrame(JFrame aFrame) {
        // Any exception while querying the frame's screen is swallowed here; the default screen is
        // tried instead.
        try {
            if (aFrame != null) {
                GraphicsConfiguration gc = aFrame.getGraphicsConfiguration();
                if (gc != null) {
                    Rectangle b = gc.getBounds();
                    if (b != null && b.width > 0 && b.height > 0) {
                        // The key is only built from a positive width and height, so a zero-sized
                        // or unreadable bounds never yields a key like "0x0".
                        return b.width + SEPARATOR + b.height;
                    }
                }
            }
        } catch (Exception e) {
            // Fall through to the default-screen size below.
        }
        // Reached both when any check fails and when reading the configuration throws, so callers
        // always get a key.
        return forDefaultScreen();
    }

    /**
     * Build the screen key for the default screen size.
     *
     * <p>Used as a fallback when the hosting frame's screen cannot be determined. Returns {@link
     * #DEFAULT_KEY} if even the default screen size is unavailable.
     *
     * @return A {@code "<w>x<h>"} key derived from the default screen size, or {@link
     *     #DEFAULT_KEY} when unavailable.
     */
    public static String forDefaultScreen() {
        try {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // A missing or non-positive size falls back to the literal key rather than producing
            // "0x0".
            if (d == null || d.width <= 0 || d.height <= 0) {
                return DEFAULT_KEY;
            }
            return d.width + SEPARATOR + d.height;
        } catch (Exception e) {
            // Toolkit access can throw in environments without a display; the fixed key keeps the
            // result non-null.
            return DEFAULT_KEY;
        }
    }
}
