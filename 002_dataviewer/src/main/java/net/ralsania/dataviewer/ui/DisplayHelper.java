package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/**
 * Static helper for displays of various kind
 */

public final class DisplayHelper {

	private DisplayHelper() {
		throw new UnsupportedOperationException("utility class");
	}

	/**
	 * @return the size of the primary screen; {@code null} in headless mode.
	 */
	public static @Nullable Dimension getPrimaryScreenSize() {
		// The local graphics environment throws HeadlessException for screen queries in headless
		// mode, so null is returned first.
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice()
				.getDefaultConfiguration()
				.getBounds()
				.getSize();
	}

	/**
	 * @return the bounds of the primary screen; {@code null} in headless mode.
	 */
	public static @Nullable Rectangle getPrimaryScreenBounds() {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice()
				.getDefaultConfiguration()
				.getBounds();
	}

  /**
   * @return the first screen {@code aComponent} intersects; {@code null} if it intersects none
   *     or in headless mode.
   */
  public static @Nullable GraphicsDevice getGraphicsDeviceFor( final Component aComponent) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
    // getBounds is relative to the parent, so only its size is kept and the origin is replaced by
    // the screen position.
    final var cmpBounds = aComponent.getBounds();
    final var p = new Point(0, 0);
    // The conversion needs a component that is showing on screen.
    SwingUtilities.convertPointToScreen(p, aComponent);

    cmpBounds.x = p.x;
    cmpBounds.y = p.y;

    // get a list of graphics devices supplied by this JVM
    //
    // TODO: Ensure the implementation returns a device that is a physical screen device.
    //       What needs to be checked: is it possible for an intersecting screen to not
    //       contain the full bounds of the component?
    final var ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// With several overlapping screens, the first in device order wins, not the one covering
		// most of the component.
		return Arrays.stream(ge.getScreenDevices())
        .filter(gd -> gd.getDefaultConfiguration().getBounds().intersects(cmpBounds))
        .findFirst()
        .orElse(null);
  }

	/**
	 * @return the bounds of {@code aScreen}; {@code null} if {@code aScreen} is {@code null}.
	 */
	public static @Nullable Rectangle getScreenBounds(@Nullable GraphicsDevice aScreen) {
		// The null pass-through lets the result of getGraphicsDeviceFor be fed in directly.
		if (aScreen == null) {
			return null;
		}
		return aScreen.getDefaultConfiguration().getBounds();
	}

}
