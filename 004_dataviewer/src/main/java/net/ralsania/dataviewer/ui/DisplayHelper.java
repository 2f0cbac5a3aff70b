/*
 * Static helpers that read screen geometry from AWT's GraphicsEnvironment and return null when the
 * environment is headless. getGraphicsDeviceFor maps a component to a screen device, and
 * getScreenBounds accepts that possibly-null result directly, so the two calls can be chained.
 */
package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

public class DisplayHelper {

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private DisplayHelper() {
        throw new UnsupportedOperationException("utility class");
    }

    public static @Nullable Dimension getPrimaryScreenSize() {
        // In a headless environment, querying the screen devices throws HeadlessException, so null
        // is returned instead.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
                        .getBounds()
                        .getSize();
    }

    public static @Nullable Rectangle getPrimaryScreenBounds() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
                        .getBounds();
    }

    public static @Nullable GraphicsDevice getGraphicsDeviceFor(Component aComponent) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // getBounds is relative to the parent, so x and y are replaced with the component's
        // on-screen origin and the size is kept.
        Rectangle cmpBounds = aComponent.getBounds();
        Point p = new Point(0, 0);
        SwingUtilities.convertPointToScreen(p, aComponent);
        cmpBounds.x = p.x;
        cmpBounds.y = p.y;

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The first device whose bounds intersect wins. A component spanning two screens gets
        // whichever one is listed first, not the one with the larger overlap. If none intersect,
        // the method returns null.
        for (GraphicsDevice gd : ge.getScreenDevices()) {
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            Rectangle rec = gc.getBounds();
            if (rec.intersects(cmpBounds)) {
                return gd;
            }
        }
        return null;
    }

    public static @Nullable Rectangle getScreenBounds(@Nullable GraphicsDevice aScreen) {
        if (aScreen == null) {
            return null;
        }
        return aScreen.getDefaultConfiguration().getBounds();
    }
}
