package net.ralsania.dataviewer.ui.widgets;

import javax.swing.JMenuBar;

/**
 * Customized {@link JMenuBar} for main application menu handling.
 *
 */
public class RalsaniaMenuBar extends JMenuBar {
  /**
   * No behaviour beyond JMenuBar yet.
   */
  private static final long serialVersionUID = -8353313060129160402L;

}
