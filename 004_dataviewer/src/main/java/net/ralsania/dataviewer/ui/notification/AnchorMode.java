package net.ralsania.dataviewer.ui.notification;

/**
 * Determines which area of the screen notification popups are anchored to.
 * <ul>
 *   <li>{@link #FRAME} - anchored to the usable area of the main application
 *       frame.</li>
 *   <li>{@link #SCREEN} - anchored to the usable area of the default
 *       screen.</li>
 * </ul>
 */
public enum AnchorMode {
  /** Popups are anchored to the usable area of the main application frame. */
  FRAME,
  /** Popups are anchored to the usable area of the default screen. */
  SCREEN;
}
