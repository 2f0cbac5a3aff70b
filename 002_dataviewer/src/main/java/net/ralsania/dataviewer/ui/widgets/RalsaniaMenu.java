package net.ralsania.dataviewer.ui.widgets;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.ActionContext;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.menus.MenuTidy;

import org.jspecify.annotations.Nullable;

/**
 * A JMenu integrated with the action enabler system.
 * On {@link MenuListener#menuSelected}, evaluates actions:
 * <ul>
 *   <li>Inside a popup → delegates to the popup's {@link RalsaniaPopupMenu#evaluate()}
 *       (popups capture their own invoker target)</li>
 *   <li>In a menu bar → evaluates with the active {@link ViewerRootPane}'s
 *       current target and library-focused state</li>
 * </ul>
 *
 */
public class RalsaniaMenu extends JMenu {
	private static final long serialVersionUID = -4394344566244836118L;

	public RalsaniaMenu(final @Nullable String aText) {
		super(aText);
		addMenuListener(new MenuListener() {
			@Override
			public void menuDeselected(final MenuEvent aE) {}
			
			@SuppressWarnings("unused")
			@Override
			public void menuCanceled(final MenuEvent aE) {}
			
			@SuppressWarnings("unused")
			@Override
			public void menuSelected(final MenuEvent aE) {
				evaluateActions();
				// Tidy runs after evaluation so it sees the enabled states just computed.
				MenuTidy.tidy(RalsaniaMenu.this);
			}
		});
	}
	
	/**
	 * Evaluates enabled/disabled state for all {@link SimpleAction} instances
	 * reachable from this menu. Delegates to the nearest enclosing
	 * {@link RalsaniaPopupMenu} if present; otherwise uses the active
	 * {@link ViewerRootPane}'s current state.
	 */
	protected void evaluateActions() {
		// Walks outward, crossing from a popup to its invoker instead of its parent, so a submenu
		// nested in any depth of popups still finds the enclosing RalsaniaPopupMenu and its captured
		// context.
		for (Component c = this; c != null; c = (c instanceof final JPopupMenu p) ? p.getInvoker() : c.getParent()) {
			if (c instanceof final RalsaniaPopupMenu popup) {
				popup.evaluate();
				return;
			}
		}
		ActionEnabler.forComponent(this)
		.ifPresent(e -> {
			// Falls back to the first pane when this menu is not yet under a root pane; if neither
			// exists, nothing is evaluated.
			ViewerRootPane.getFor(this).or(ViewerRootPane::getFirst)
			.ifPresent(pane -> e.updateNow(ActionContext.current(pane)));
		});
	}
	
	@Override
    protected JMenuItem createActionComponent(final Action aA) {
		final JMenuItem mi = new RalsaniaMenuItem() {
			@Override
			protected PropertyChangeListener createActionPropertyChangeListener(final Action aA) {
				// Uses the menu's listener so the item follows later changes to the action's
				// properties.
				return RalsaniaMenu.this.createActionChangeListener(this);
			}
		};
        mi.setHorizontalTextPosition(JButton.TRAILING);
        mi.setVerticalTextPosition(JButton.CENTER);
        return mi;
    }
	
	@Override
	public void updateUI() {
		super.updateUI();
		int iconHeight = UIHelper.getIconHeight();
		
		final Icon ico = getIcon();
		if (ico != null) {
			// Only rescales when the height differs, so repeated updateUI calls do not keep
			// replacing the icon.
			if (ico.getIconHeight() != iconHeight) {
				setIcon(IconRegistry.getInstance().getScaledIcon(ico, iconHeight));
			}
		}
		updateButtons();
	}
	
	protected void updateButtons() {
		final int iconHeight = UIHelper.getIconHeight();
		
		int cnt = getItemCount();
		for (int i=0; i<cnt; i++) {
			final JMenuItem cmp = getItem(i);
			if (cmp != null) {
				updateIcon(cmp, iconHeight);
			}
		}
	}
	
	/**
	 * Returns the same button for chaining; a null button gives null and nothing is changed.
	 */
	protected <T extends AbstractButton> @Nullable T updateIcon(final @Nullable T aButton, final int aTargetIconHeight) {
		if (aButton == null)	return null;
		
		Icon ico = aButton.getIcon();
		if (ico != null) {
			if (ico.getIconHeight() != aTargetIconHeight) {
				ico = IconRegistry.getInstance().getScaledIcon(ico, aTargetIconHeight);
				aButton.setIcon(ico);
			}
		}
		return aButton;
	}
	
	public JSeparator addSeparator(final String aName) {
		// A popup separator, so it renders like the ones JMenu.addSeparator adds; the name lets it
		// be found again later.
		final JSeparator sep = new JPopupMenu.Separator();
		sep.setName(aName);
		add(sep);
		return sep;
	}
	
}
