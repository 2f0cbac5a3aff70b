package net.ralsania.dataviewer.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Path2D;
import java.io.Serial;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.jspecify.annotations.Nullable;

/**
 * A toolbar-style <strong>split button</strong>: a primary {@link JButton} (the default
 * action) plus an arrow {@link JButton} on its right that opens a drop-down menu.
 * Clicking the arrow pops the menu directly under the component.
 */
public final class MenuButton extends JPanel {
	@Serial
	private static final long serialVersionUID = 1L;

	static final String SHOW_MENU = "menuButton.showMenu";

	/**
	 * Action name that is bound to no action. Mapping a keystroke to it in an input map
	 * disables the component's own binding for that keystroke. Used by
	 * {@link #passEnterOn}.
	 */
	public static final String NO_ACTION = "none";

	private final JButton button;
	private final JButton arrow;
	private final JPopupMenu menu = new JPopupMenu();

	/**
	 * @param aDefault
	 *            the primary (default) action.
	 * @param aMenu
	 *            actions shown in the drop-down.
	 * @param aMenuDescription
	 *            accessible description of the drop-down arrow.
	 */
	public MenuButton(final Action aDefault, final List<? extends Action> aMenu, final String aMenuDescription) {
		super(new BorderLayout(0, 0));
		setOpaque(false);

		// The default action must not be null; it also supplies the button's accessible name, with
		// an empty name when the action has none.
		button = new JButton(java.util.Objects.requireNonNull(aDefault, "default"));
		// keep the default action's name as the accessible name of the button
		final Object name = aDefault.getValue(Action.NAME);
		button.getAccessibleContext().setAccessibleName(name != null ? name.toString() : "");

		// the arrow never acts as a default button
		arrow = new JButton(new ArrowIcon());
		arrow.setToolTipText(aMenuDescription);
		arrow.getAccessibleContext().setAccessibleName(aMenuDescription);
		// Not default-capable, so the arrow can never become the window's default button that
		// Enter would fire.
		arrow.setDefaultCapable(false);

		// a narrow arrow keeps the split compact; its margins derive from the button's
		// LAF margin
		final Insets m = button.getMargin();
		// A third of the button's left margin, at least 2 pixels; for example a left margin of 14
		// gives 4 on each side of the arrow.
		final int side = m != null ? Math.max(2, m.left / 3) : 2;
		// Top and bottom margins copy the button's so both parts get the same height; without a
		// LAF margin, 2 is used.
		arrow.setMargin(new Insets(m != null ? m.top : 2, side, m != null ? m.bottom : 2, side));
		arrow.addActionListener(aEvent -> showMenu());

		for (final Action a : aMenu) {
			menu.add(new JMenuItem(a));
		}

		// Down and Alt+Down open the menu from either part; Enter is passed on from the
		// arrow.
		final Action showMenu = new AbstractAction() {
			@Serial
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent aEvent) {
				showMenu();
			}
		};
		// Both parts share one action instance under the SHOW_MENU key, so Down and Alt+Down open
		// the menu from whichever part has focus.
		for (final JButton part : List.of(button, arrow)) {
			final InputMap im = part.getInputMap(WHEN_FOCUSED);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), SHOW_MENU);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), SHOW_MENU);
			part.getActionMap().put(SHOW_MENU, showMenu);
		}
		// Enter on the arrow never opens the menu; it goes on to the enclosing window.
		passEnterOn(arrow);

		add(button, BorderLayout.CENTER);
		add(arrow, BorderLayout.EAST);
	}

	/** @return the primary button (text/icon of the default action). */
	public JButton getButton() {
		return button;
	}

	/** @return the small arrow button that opens the drop-down menu. */
	public JButton getArrowButton() {
		return arrow;
	}

	/** @return the drop-down menu, so callers can add/clear entries. */
	public JPopupMenu getMenu() {
		return menu;
	}

	/** Opens the drop-down menu directly under this button (used by Down / Alt+Down). */
	public void showMenu() {
		// JPopupMenu.show needs an on-screen invoker, so a hidden button ignores the request.
		if (isShowing()) {
			// The y offset of the component height places the menu's top-left corner at the
			// bottom-left of the split button.
			menu.show(this, 0, getHeight());
		}
	}

	/**
	 * Controls whether Enter activates the primary button or is passed on to the
	 * enclosing window.
	 * <p>
	 * When enabled, the button becomes default-capable and its Enter bindings are
	 * removed from its input map; when disabled, Enter is passed on via
	 * {@link #passEnterOn}. The Enter keystroke is always passed on from the drop-down
	 * {@linkplain #getArrowButton() arrow}.
	 *
	 * @param aFiresDefault
	 *            {@code true} to make this button fire on Enter; {@code false} to pass
	 *            Enter on.
	 * @see JButton#setDefaultCapable(boolean)
	 */
	public void setEnterFiresDefault(final boolean aFiresDefault) {
		button.setDefaultCapable(aFiresDefault);
		if (aFiresDefault) {
			final InputMap im = button.getInputMap(WHEN_FOCUSED);
			// Press and release are both removed so that neither triggers the button, leaving
			// Enter to the root pane's default button.
			im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false));
			im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true));
		}
		else {
			passEnterOn(button);
		}
	}

	/**
	 * Maps Enter (both press and release) in a component's focused input map to
	 * {@link #NO_ACTION}, so the component itself does not react to it.
	 */
	public static void passEnterOn(final JComponent aComponent) {
		final InputMap im = aComponent.getInputMap(WHEN_FOCUSED);
		// Both the press and the release stroke are mapped, so neither one triggers the
		// component's own action.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), NO_ACTION);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), NO_ACTION);
	}

	/** Routes focus to the primary button. */
	@Override
	public void requestFocus() {
		button.requestFocus();
	}

	/** Routes focus to the primary button. */
	@Override
	public boolean requestFocusInWindow() {
		return button.requestFocusInWindow();
	}

	@Override
	public void setEnabled(final boolean aEnabled) {
		// The panel and both buttons are enabled together so the split button never shows
		// half-enabled.
		super.setEnabled(aEnabled);
		button.setEnabled(aEnabled);
		arrow.setEnabled(aEnabled);
	}

	/** A small downward triangle — the drop-down affordance. */
	private static final class ArrowIcon implements Icon {
		private static final int WIDTH = 9;
		private static final int HEIGHT = 5;

		@Override
		public void paintIcon(final Component aComponent, final Graphics aGraphics, final int aX, final int aY) {
			// A copy of the Graphics is used so the antialiasing hint and colour do not leak to
			// the caller; it is disposed in finally.
			final Graphics2D g = (Graphics2D) aGraphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				final Color c = aComponent.isEnabled() ? aComponent.getForeground() : disabledColour(aComponent);
				g.setColor(c);
				final Path2D.Float p = new Path2D.Float();
				p.moveTo(aX, aY);
				p.lineTo(aX + WIDTH, aY);
				// Apex at half of WIDTH, 4.5 for a width of 9, so the triangle is symmetric.
				p.lineTo(aX + WIDTH / 2f, aY + HEIGHT);
				p.closePath();
				g.fill(p);
			}
			finally {
				g.dispose();
			}
		}

		private static Color disabledColour(final Component aComponent) {
			@Nullable final Color c = UIManager.getColor("Button.disabledText");
			// Without a LAF disabled-text colour, the disabled arrow is drawn in the normal
			// foreground.
			return c != null ? c : aComponent.getForeground();
		}

		@Override
		public int getIconWidth() {
			return WIDTH;
		}

		@Override
		public int getIconHeight() {
			return HEIGHT;
		}
	}
}
