package net.ralsania.dataviewer.ui.widgets;

import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * Menu displayed in the <b>application</b> menu bar. Mirrors {@link RalsaniaMenuItem} point-of-contact for handling
 * specific behavior.
 *
 */
public class RalsaniaMenu extends JMenu {
  private static final long serialVersionUID = -4394344566244836118L;

  public RalsaniaMenu(@Nullable String aText) {
    super(aText);
  }

  /**
   * {@inheritDoc}.
   * <p>
   * Uses {@link RalsaniaMenuItem}.
   */
  @Override
  protected JMenuItem createActionComponent(Action aA) {
    // The anonymous subclass routes action property changes through this menu's listener, so icon
    // and text updates of the action reach the item.
    JMenuItem mi = new RalsaniaMenuItem() {

      @Override
      protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
        return RalsaniaMenu.this.createActionChangeListener(this);
      }

    };
    // Text after the icon, vertically centred, matching what JMenu uses for its default items.
    mi.setHorizontalTextPosition(JButton.TRAILING);
    mi.setVerticalTextPosition(JButton.CENTER);
    return mi;
  }

  /**
   * {@inheritDoc}.
   * <p>
   * Updates the contained {@link Icon} to the {@link UIHelper#getIconHeight()} height.
   */
  @Override
  public void updateUI() {
    super.updateUI();

    // Only the menu's own icon is rescaled here; entries are handled by updateButtons.
    int iconHeight = UIHelper.getIconHeight();
    Icon ico = getIcon();
    if (ico != null) {
      // check if size changes and initially scale icon
      if (ico.getIconHeight() != iconHeight) {
        ico = IconRegistry.getInstance().getScaledIcon(ico, iconHeight);
        setIcon(ico);
      }
    }
    updateButtons();
  }

  /**
   * Updates the {@link Icon} of {@code JMenuItem} entries.
   * <p>
   * Sets the height of the icons to {@link UIHelper#getIconHeight()}.
   */
  protected void updateButtons() {
    int iconHeight = UIHelper.getIconHeight();
    int cnt = getItemCount();
    for (int i = 0; i < cnt; i++) {
      // getItem returns null for entries that are not JMenuItems, such as separators, so those are
      // skipped.
      JMenuItem cmp = getItem(i);
      if (cmp != null) {
        updateIcon(cmp, iconHeight);
      }
    }
  }

  /**
   * Helper to update the {@link Icon} in an {@link AbstractButton} to the desired height.
   *
   * @param aButton
   *          button to process
   * @param aTargetIconHeight
   *          desired icon height
   * @param <T>
   *          specific type of button
   * @return the provided parameter instance or {@code null} if the provided button was {@code null}
   */
  protected <T extends AbstractButton> @Nullable T updateIcon(@Nullable T aButton, int aTargetIconHeight) {
    if (aButton == null) {
      return null;
    }
    Icon ico = aButton.getIcon();
    // check if size changes and initially scale icon
    if (ico != null && ico.getIconHeight() != aTargetIconHeight) {
      ico = IconRegistry.getInstance().getScaledIcon(ico, aTargetIconHeight);
      aButton.setIcon(ico);
    }
    return aButton;
  }

  /**
   * Adds a new horizontal separator. Operates like similar JToolBar method.
   *
   * @param aName
   *          name of the separator component
   *
   * @return the added separator
   */
  public JSeparator addSeparator(String aName) {
    // A popup separator, not a plain JSeparator, so it renders like the separators JMenu adds
    // itself.
    JSeparator sep = new JPopupMenu.Separator();
    sep.setName(aName);
    add(sep);

    return sep;
  }
}
