package net.ralsania.dataviewer.ui.widgets;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.ActionContext;
import net.ralsania.dataviewer.ui.menus.MenuTidy;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * A JPopupMenu that holds reference to the {@link ViewerRootPane} and {@link TableView}
 * context in which it was created. Evaluates actions using its own target and
 * library-focus state, ensuring consistent behavior regardless of where or when
 * the popup is shown.
 *
 */
public class RalsaniaPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	
	private transient final @Nullable ViewerRootPane pane;
	private transient final @Nullable TableView target;
	private final boolean libraryViewFocused;
	
	/**
	 * Create a popup context.
	 *
	 * @param aPane       the active ViewerRootPane (may be null)
	 * @param aTarget     the target TableView for this popup
	 */
	public
	RalsaniaPopupMenu(final @Nullable ViewerRootPane aPane, final @Nullable TableView aTarget) {
		this(aPane, aTarget, false);
	}
	
	/**
	 * Create a popup context.
	 *
	 * @param aPane            the active ViewerRootPane (may be null)
	 * @param aTarget          the target TableView for this popup
	 * @param aLibraryFocused  whether library view selection is relevant
	 */
	public
	RalsaniaPopupMenu(final @Nullable ViewerRootPane aPane, final @Nullable TableView aTarget, final boolean aLibraryFocused) {
		// The pane, target and focus flag are fixed at construction, so later evaluation uses the
		// context the popup was created for, not whatever is focused when it is shown.
		pane = aPane;
		target = aTarget;
		libraryViewFocused = aLibraryFocused;
	}
	
	/** The target TableView captured at construction time, or null. */
	public @Nullable TableView getTarget() {
		return target;
	}
	
	/** The {@link ActionContext} for this popup, or null if no pane is available. */
	public @Nullable ActionContext context() {
		// Builds a new context on each call; with no pane there is no context.
		return pane != null ? ActionContext.of(pane, target, libraryViewFocused) : null;
	}
	
	/**
	 * Evaluate action enabled/disabled state using this popup's own captured context.
	 * Called when the popup is about to be shown.
	 *
	 * @see ActionEnabler#updateNow(ActionContext)
	 */
	public void evaluate() {
		// Without a pane the action states are left unchanged.
		if (pane != null) {
			pane.getActionEnabler().updateNow(ActionContext.of(pane, target, libraryViewFocused));
		}
	}
	
	@Override
	protected JMenuItem createActionComponent(final Action aA) {
		final JMenuItem mi = new RalsaniaMenuItem() {
			private static final long serialVersionUID = 1L;
			
			@Override
			protected PropertyChangeListener createActionPropertyChangeListener(final Action aA) {
				return RalsaniaPopupMenu.this.createActionChangeListener(this);
			}
		};
		mi.setHorizontalTextPosition(JButton.TRAILING);
		mi.setVerticalTextPosition(JButton.CENTER);
		return mi;
	}
	
	public @Override void show(final Component aInvoker, final int aX, final int aY) {
		// Evaluate before tidy and both before showing, so the popup first appears with current
		// enabled states.
		evaluate();
		MenuTidy.tidy(this);
		super.show(aInvoker, aX, aY);
	}
	
	/**
	 * The closing event, if any, is available via {@link EventQueue#getCurrentEvent()}
	 * at the time {@code popupMenuWillBecomeInvisible} is dispatched; its
	 * {@link MouseEvent#getID()} tells us whether the popup is going away because the user
	 * pressed the mouse outside of it (which must not stomp on the focus already placed
	 * by the thing that was clicked) or because of keyboard / item-activation dismissal
	 * (which should re-request focus). May be {@code null} when the popup is dismissed
	 * programmatically.
	 */
	@SuppressWarnings("serial")
	public void refocusOnClose(final Runnable aRequestFocus) {
		addPopupMenuListener(new PopupMenuListener() {
			@SuppressWarnings("unused")
			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent aE) {}
			@SuppressWarnings("unused")
			@Override
			public void popupMenuCanceled(final PopupMenuEvent aE) {}
			@SuppressWarnings("unused")
			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent aE) {
				// A press outside the popup already moved focus to the clicked component, so focus
				// is requested back only for other closes, including a null current event.
				if (!closedByPress(EventQueue.getCurrentEvent())) {
					// Deferred so the request runs after the popup has finished hiding and no
					// longer holds focus.
					SwingUtilities.invokeLater(aRequestFocus);
				}
			}
		});
	}
	
	private static boolean closedByPress(final @Nullable AWTEvent aClosing) {
		return aClosing instanceof final MouseEvent press && press.getID() == MouseEvent.MOUSE_PRESSED;
	}
	
}
