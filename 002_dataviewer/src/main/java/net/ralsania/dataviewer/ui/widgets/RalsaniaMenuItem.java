package net.ralsania.dataviewer.ui.widgets;

import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.ToolTipManager;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

public class RalsaniaMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;
	
	@Override
	public void updateUI() {
		super.updateUI();
		Icon ico = getIcon();
		if (ico != null) {
			int newHeight = UIHelper.getIconHeight();
			if (ico.getIconHeight() != newHeight) {
				setIcon(IconRegistry.getInstance().getScaledIcon(ico, newHeight));
			}
		}
	}
	
	// ==================================================================================================
	// As soon as the associated action has a toolTipSupplier we have to register the component with the ToolTipManager
	// ==================================================================================================
	
	@Override
	public void setAction(final Action aA) {
        super.setAction(aA);
        if (wantsToolTips(aA)) {
        	// A component only shows tooltips when it has tooltip text and is registered; the
        	// empty text is set only when no explicit text exists, so real text is kept.
        	if (getClientProperty(JComponent.TOOL_TIP_TEXT_KEY) == null) {
        		super.setToolTipText("");
            }
            ToolTipManager.sharedInstance().registerComponent(this);
        }
    }
	
	/**
	 * Whether the action supplies tooltip information, so the component has to be
	 * registered with the ToolTipManager.
	 */
	static boolean wantsToolTips(final @Nullable Action aAction) {
		// Any one of these three keys is enough, since each can yield tooltip text at hover time.
		return aAction != null
				&& (   aAction.getValue("toolTipSupplier") != null
					|| aAction.getValue("ralsania.applicability") != null
					|| aAction.getValue("ralsania.disabledReason") != null);
	}
	
	@Override
	public void setToolTipText(final @Nullable String aText) {
		super.setToolTipText(aText);
		// Setting null text unregisters the component in JComponent, so it is registered again
		// while the action still needs tooltips.
		if (wantsToolTips(getAction())) {
            ToolTipManager.sharedInstance().registerComponent(this);
        }
	}
	
	/**
	 * Gives a reason only for a disabled action with a non-blank String value; anything else
	 * yields null.
	 */
	static @Nullable String disabledReason(final @Nullable Action aAction) {
		if (   aAction != null
			&& !aAction.isEnabled()
			&& aAction.getValue("ralsania.disabledReason") instanceof final String r
			&& !CDT.isBlankOrNull(r))
		{
			return r;
		}
		return null;
	}
	
	/**
	 * Disabled actions override any explicit tooltip with the reason. For enabled actions,
	 * delegates to the superclass so {@code setToolTipText} and {@code toolTipSupplier}
	 * (via {@link #getToolTipText(MouseEvent)}) keep working.
	 */
	@Override
	public @Nullable String getToolTipText() {
		final String reason = disabledReason(getAction());
		return reason != null ? reason : super.getToolTipText();
	}
	
	@Override
	public @Nullable String getToolTipText(final @Nullable MouseEvent aEvent) {
		final Action a = getAction();
		if (a == null) {
			return super.getToolTipText(aEvent);
		}
		
		final String reason = disabledReason(a);
		if (reason != null) {
			return reason;
		}
		
		// dynamic tooltip supplied by the action
		final Object tts = a.getValue("toolTipSupplier");
		if (tts != null) {
			// The value is assumed to be a Supplier of String; any other type throws
			// ClassCastException here.
			final String ttt = ((Supplier<String>) tts).get();
			// Blank supplier output becomes null, which suppresses the tooltip rather than showing
			// an empty box.
			return (!CDT.isBlankOrNull(ttt)) ? ttt : null;
		}
		
		final String ttt = super.getToolTipText(aEvent);
		return (!CDT.isBlankOrNull(ttt)) ? ttt : null;
    }
	
}
