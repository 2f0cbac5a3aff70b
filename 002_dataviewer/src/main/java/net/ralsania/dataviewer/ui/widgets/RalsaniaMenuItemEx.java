package net.ralsania.dataviewer.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public final class RalsaniaMenuItemEx extends JMenuItem {
	private static final long serialVersionUID = -8952579941978807008L;

	private final JLabel acceleratorLabel;
	private final JLabel nameLabel;
	
	public
	RalsaniaMenuItemEx() {
		setLayout(new BorderLayout());
		
		acceleratorLabel = new JLabel();
		acceleratorLabel.setHorizontalAlignment(SwingConstants.LEADING);
		nameLabel = new JLabel();
		nameLabel.setHorizontalAlignment(SwingConstants.LEADING);
		
		add(nameLabel, BorderLayout.CENTER);
		add(acceleratorLabel, BorderLayout.EAST);
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		final BorderLayout layout = new BorderLayout();
		setLayout(layout);
		// updateUI is called from the JMenuItem constructor before the labels are assigned, so the
		// label constraints and styling are skipped then; the layout is reset every time because a look-and-feel
		// change may replace it.
		if (acceleratorLabel == null) {
			// this happens during the super-c'tor call
			return;
		}
		layout.addLayoutComponent(nameLabel, BorderLayout.CENTER);
		layout.addLayoutComponent(acceleratorLabel, BorderLayout.EAST);
		
		final Color accelColor = UIManager.getColor("MenuItem.acceleratorForeground");
		if (accelColor != null) {
			acceleratorLabel.setForeground(accelColor);
		}
		final Font accelFont = UIManager.getFont("MenuItem.acceleratorFont");
		if (accelFont != null) {
			acceleratorLabel.setFont(accelFont);
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		// TODO: This is a bit of a hack. Not sure about the best way to set the right size
		final Dimension res = super.getPreferredSize();
		// Width is computed from the two labels plus a fixed 50 pixel gap, ignoring the superclass
		// width, e.g. 120 + 40 gives 210.
		res.width = nameLabel.getPreferredSize().width + acceleratorLabel.getPreferredSize().width + 50;
		return res;
	}

	@Override
	public void setText(final String aName) {
		nameLabel.setText(aName);
		// Text and icon live on nameLabel; the item's own text and icon stay empty so they are not
		// painted twice.
		super.setText("");
	}
	
	@Override
	public void setIcon(final Icon aDefaultIcon) {
		nameLabel.setIcon(aDefaultIcon);
		super.setIcon(null);
	}
	
	@Override
	public void setAction(final Action aA) {
		super.setAction(aA);
		// Goes through the overridden setText so the action name lands in nameLabel; a null action
		// throws here.
		setText((String)aA.getValue(Action.NAME));
		
		final ChainedKeyStroke cks = (ChainedKeyStroke)getAction().getValue("chainedAccelerator");
		if (cks != null) {
			final KeyStroke first = cks.getFirst();
			final KeyStroke second = cks.getSecond();
			
			// Two strokes are shown as "first, second", e.g. "Ctrl+K, Ctrl+D".
			final String aclText = formatKeystroke(first) + ", " + formatKeystroke(second);
			acceleratorLabel.setText(aclText);
		}
	}
	
	/**
	 * Formats a key stroke as its modifier text followed by the key text.
	 */
	private String formatKeystroke(final KeyStroke stroke) {
		final StringBuilder sb = new StringBuilder();
		final int modifiers = stroke.getModifiers();
		// Without modifiers only the key text is written, with no leading plus sign.
		if (modifiers > 0) {
			sb.append(InputEvent.getModifiersExText(modifiers));
			sb.append("+");
		}
		sb.append(KeyEvent.getKeyText(stroke.getKeyCode()));
		
		return sb.toString();
	}
	
}
