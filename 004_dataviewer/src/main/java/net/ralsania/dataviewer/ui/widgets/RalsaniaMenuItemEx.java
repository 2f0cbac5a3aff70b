/*
 * Builds a menu item whose visible content is two child labels in a BorderLayout: the item name,
 * with its icon, in the centre, and a two-stroke accelerator text on the right. The inherited text
 * and icon are always blanked, so the JMenuItem's own rendering shows neither. setAction copies
 * the action name into the name label and, when the action carries a ChainedKeyStroke under
 * "chainedAccelerator", formats both strokes as "first, second" for the accelerator label.
 */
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
import javax.swing.UIManager;

/**
 * Menu entry item that shows a {@link ChainedKeyStroke} accelerator of its action.
 *
 */
public class RalsaniaMenuItemEx extends JMenuItem {
  private static final long serialVersionUID = -8952579941978807008L;

  private JLabel acceleratorLabel;

  private JLabel nameLabel;

  public RalsaniaMenuItemEx() {
    super();

    setLayout(new BorderLayout());

    acceleratorLabel = new JLabel();
    acceleratorLabel.setHorizontalAlignment(JLabel.LEADING);

    nameLabel = new JLabel();
    nameLabel.setHorizontalAlignment(JLabel.LEADING);

    add(nameLabel, BorderLayout.CENTER);
    add(acceleratorLabel, BorderLayout.EAST);
  }

  @Override
  public void updateUI() {
    super.updateUI();

    // Layout
    setLayout(new BorderLayout());
    // The superclass constructor calls updateUI before the labels are assigned, so on that first
    // call both are still null and the BorderLayout stays empty until the constructor adds them.
    if (nameLabel != null && acceleratorLabel != null) {
      add(nameLabel, BorderLayout.CENTER);
      add(acceleratorLabel, BorderLayout.EAST);
    }

    // Font
    if (acceleratorLabel != null) {
      Color accelColor = UIManager.getColor("MenuItem.acceleratorForeground");
      if (accelColor != null) {
        acceleratorLabel.setForeground(accelColor);
      }
      Font accelFont = UIManager.getFont("MenuItem.acceleratorFont");
      if (accelFont != null) {
        acceleratorLabel.setFont(accelFont);
      }
    }

  }

  @Override
  public Dimension getPreferredSize() {
    final Dimension res = super.getPreferredSize();
    // Keeps the inherited height but sums the label widths plus a 50 pixel gap, e.g. 120 + 60 + 50
    // = 230.
    res.width = nameLabel.getPreferredSize().width + acceleratorLabel.getPreferredSize().width + 50;
    return res;
  }

  @Override
  public void setText(String aName) {
    nameLabel.setText(aName);
    super.setText("");
  }

  @Override
  public void setIcon(Icon aDefaultIcon) {
    nameLabel.setIcon(aDefaultIcon);
    super.setIcon(null);
  }

  @Override
  public void setAction(Action aA) {
    super.setAction(aA);

    // Goes through the overridden setText, so the name lands in nameLabel. If the action has no
    // chained accelerator, the accelerator label keeps whatever text it had before.
    setText((String) aA.getValue(Action.NAME));

    ChainedKeyStroke cks = (ChainedKeyStroke) getAction().getValue("chainedAccelerator");
    if (cks != null) {
      KeyStroke first = cks.getFirst();
      KeyStroke second = cks.getSecond();
      String aclText = formatKeystroke(first) + ", " + formatKeystroke(second);

      acceleratorLabel.setText(aclText);
    }
  }

  private String formatKeystroke(KeyStroke stroke) {
    StringBuilder sb = new StringBuilder();
    int modifiers = stroke.getModifiers();
    // A stroke without modifiers yields only the key text, with no leading "+".
    if (modifiers > 0) {
      sb.append(InputEvent.getModifiersExText(modifiers));
      sb.append("+");
    }
    int code = stroke.getKeyCode();
    sb.append(KeyEvent.getKeyText(code));
    return sb.toString();
  }

}
