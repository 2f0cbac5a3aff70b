/*
 * Keeps toolbar button icons at one height, either a per-toolbar value or the global toolbar icon
 * height from UIHelper, and rescales them when a button is added for an action, when the look and
 * feel changes, or when that height is set. Buttons made for actions are a private JButton
 * subclass with extra tooltip handling. A disabled action's reason wins first, then a
 * SimpleAction's tooltip supplier, then the ordinary tooltip text. It reuses RalsaniaMenuItem's
 * checks to decide when the ToolTipManager must know the button.
 */
package net.ralsania.dataviewer.ui.widgets;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;

import lombok.Getter;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.actions.SimpleAction;

import org.jspecify.annotations.Nullable;

public class RalsaniaToolBar extends JToolBar {
	private static final long serialVersionUID = -6618051041412035949L;
	
	/**
	 * Any value of 0 or below, including the initial -1, means "use
	 * UIHelper.getToolBarIconHeight()".
	 */
	@Getter
	private int toolbarIconHeight = -1;
	
	public RalsaniaToolBar() {
		this(null, HORIZONTAL);
	}

	public RalsaniaToolBar(final int aOrientation) {
		this(null, aOrientation);
	}
	
	public RalsaniaToolBar(final @Nullable String aName) {
		this(aName, JToolBar.HORIZONTAL);
	}
	
	public RalsaniaToolBar(final @Nullable String aName, final int aOrientation) {
		super(aName, aOrientation);
	}
	
	/**
	 * Set the icon height used by this tool bar's buttons. By default the global setting from {@link UIHelper} is used.
	 * 
	 * @param aIconHeight  The desired icon height
	 */
	public void setToolbarIconHeight(final int aIconHeight) {
		toolbarIconHeight = aIconHeight;
		// Rescales buttons already on the bar at once, so setToolbarIconHeight(0) reverts them to
		// the global height.
		updateButtons();
	}
	
	protected <T extends AbstractButton> @Nullable T updateIcon(final @Nullable T aButton) {
		final int iconHeight = (toolbarIconHeight > 0) ? toolbarIconHeight : UIHelper.getToolBarIconHeight();
		return updateIcon(aButton, iconHeight);
	}
	
	protected <T extends AbstractButton> @Nullable T updateIcon(final @Nullable T aButton, final int aTargetIconHeight) {
		if (aButton == null)	return null;
		
		Icon ico = aButton.getIcon();
		if (ico != null) {
			// Scaling happens only on a mismatch, so repeated calls on an already scaled icon
			// leave it unchanged.
			if (ico.getIconHeight() != aTargetIconHeight) {
				ico = IconRegistry.getInstance().getScaledIcon(ico, aTargetIconHeight);
				aButton.setIcon(ico);
			}
		}
		return aButton;
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// During the JToolBar constructor no buttons exist yet, so this pass does nothing there.
		updateButtons();
	}
	
	protected void updateButtons() {
		final int iconHeight = (toolbarIconHeight > 0) ? toolbarIconHeight : UIHelper.getToolBarIconHeight();
		
		for (int i=0; i<getComponentCount(); i++) {
			final Component cmp = getComponent(i);
			// Only buttons are rescaled; separators and other children are skipped.
			if (cmp instanceof final AbstractButton btn) {
				updateIcon(btn, iconHeight);
			}
		}
	}
	
	@Override
	public JButton add(final Action a) {
		// updateIcon is declared nullable but returns its non-null argument here, since super.add
		// builds the button through createActionComponent.
		return Objects.requireNonNull(updateIcon(super.add(a)));
	}
	
	public JSeparator addSeparator(final String aName) {
		// A null size lets the look and feel decide the separator's size; the name lets callers
		// find it later.
		final JToolBar.Separator s = new JToolBar.Separator(null);
        s.setName(aName);
        add(s);
        return s;
	}
	
    @Override
    protected JButton createActionComponent(final Action aA) {
    	final RalsaniaToolBarButton b = new RalsaniaToolBarButton() {
            @Override
            protected PropertyChangeListener createActionPropertyChangeListener(final Action aA) {
	            PropertyChangeListener pcl = RalsaniaToolBar.this.createActionChangeListener(this);
	            // Falls back to the button's own listener when the toolbar provides none.
	            if (pcl == null) {
	                pcl = super.createActionPropertyChangeListener(aA);
                }
	            return pcl;
            }
        };

        // Text is hidden whenever the action has a small or large icon; "SwingLargeIconKey" is the
        // value of Action.LARGE_ICON_KEY.
        if (aA != null  && (aA.getValue(Action.SMALL_ICON) != null || (aA.getValue("SwingLargeIconKey") != null))) {
            b.setHideActionText(true);
        }

        b.setHorizontalTextPosition(JButton.CENTER);
        b.setVerticalTextPosition(JButton.BOTTOM);

        return b;
    }
    
    private static class RalsaniaToolBarButton extends JButton {
    	
		private static final long serialVersionUID = -2164596595136644785L;

		// ==================================================================================================
		// As soon as the associated action has a toolTipSupplier we have to register the component with the ToolTipManager
		// ==================================================================================================
		
		@Override
		public void setAction(final Action aA) {
            super.setAction(aA);
            if (RalsaniaMenuItem.wantsToolTips(aA)) {
            	// The empty placeholder is set only when no tooltip exists, so an explicit tooltip
            	// text is kept.
            	if (getClientProperty(JComponent.TOOL_TIP_TEXT_KEY) == null) {
            		super.setToolTipText("");
                }
                ToolTipManager.sharedInstance().registerComponent(this);
            }
        }
		
		@Override
		public void setToolTipText(final @Nullable String aText) {
			super.setToolTipText(aText);
			// Re-registers because JComponent unregisters the component when the text is set to
			// null.
			if (RalsaniaMenuItem.wantsToolTips(getAction())) {
                ToolTipManager.sharedInstance().registerComponent(this);
            }
		}
		
		/**
		 * Disabled actions override any explicit tooltip with the reason. For enabled actions,
		 * delegates to the superclass so {@code setToolTipText} and the dynamic supplier via
		 * {@link #getToolTipText(MouseEvent)} keep working.
		 */
		@Override
		public @Nullable String getToolTipText() {
			// A reason is returned only for a disabled action whose "ralsania.disabledReason" is a
			// non-blank string.
			final String reason = RalsaniaMenuItem.disabledReason(getAction());
			return reason != null ? reason : super.getToolTipText();
		}
		
		@Override
		public @Nullable String getToolTipText(final @Nullable MouseEvent aEvent) {
			final Action a = getAction();
			
			final String reason = RalsaniaMenuItem.disabledReason(a);
			if (reason != null) {
				return reason;
			}
			
			// dynamic tooltip supplied by the action
			if (a instanceof final SimpleAction sa) {
				final Supplier<String> tts = sa.getToolTipSupplier();
				if (tts != null) {
					return tts.get();
				}
			}
			
			return super.getToolTipText(aEvent);
	    }
	    
    }
}
