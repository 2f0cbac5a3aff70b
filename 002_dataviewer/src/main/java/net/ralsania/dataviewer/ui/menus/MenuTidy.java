package net.ralsania.dataviewer.ui.menus;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import net.ralsania.dataviewer.ui.FeatureGate;

/**
 * Hides the parts of a menu that can never do anything: items whose action
 * is marked for a feature check and is not supported, submenus left with
 * nothing visible, and separators that no longer separate anything.
 */
public final class MenuTidy {

	private MenuTidy() {
	}

	/**
	 * Hides unsupported menu items and submenus that end up empty, then
	 * settles the separators.
	 *
	 * @return {@code true} if anything is still visible.
	 */
	public static boolean tidy(JPopupMenu aPopup) {
		return tidy(aPopup.getComponents());
	}

	/**
	 * @see #tidy(JPopupMenu)
	 */
	public static boolean tidy(JMenu aMenu) {
		return tidy(aMenu.getMenuComponents());
	}

	private static boolean tidy(Component[] aItems) {
		for (Component c : aItems) {
			if (c instanceof JMenu m) {
				// An empty submenu is skipped and keeps its visibility, while one that has
				// children is hidden once every child ends up hidden.
				if (m.getMenuComponentCount() > 0) {
					m.setVisible(tidy(m));
				}
			} else if (c instanceof JMenuItem mi) {
				// Only items whose action carries the supported marker are
				// checked against the feature gate; others are left alone.
				Action a = mi.getAction();
				// Items whose action lacks the marker keep whatever visibility they already had.
				if (a != null && a.getValue("ralsania.supported") != null) {
					mi.setVisible(FeatureGate.isSupported(a));
				}
			}
		}
		// Separators are settled last, because they depend on the final visibility of the items
		// around them.
		return tidySeparators(aItems);
	}

	/**
	 * Settles a menu's separators once its items' own visibility is final,
	 * and reports whether anything besides separators remains:
	 * <ul>
	 * <li>consecutive separators collapse to one;</li>
	 * <li>leading and trailing separators are never shown.</li>
	 * </ul>
	 */
	private static boolean tidySeparators(Component[] aItems) {
		boolean anyVisible = false;
		JSeparator pending = null;
		for (Component c : aItems) {
			if (c instanceof JSeparator sep) {
				// Every separator starts hidden; only one that sits between two visible items is
				// shown again.
				sep.setVisible(false);
				// only the first separator after a visible item is kept; it is
				// shown once another visible item follows
				if (anyVisible && pending == null) {
					pending = sep;
				}
			} else if (c.isVisible()) {
				if (pending != null) {
					pending.setVisible(true);
					pending = null;
				}
				anyVisible = true;
			}
		}
		return anyVisible;
	}
}
