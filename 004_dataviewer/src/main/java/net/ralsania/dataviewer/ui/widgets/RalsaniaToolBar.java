/*
 * Scales the icons of toolbar buttons to one height: toolbarIconHeight when it is positive,
 * otherwise UIHelper.getToolBarIconHeight(). add(Action) builds a RalsaniaToolBarButton through
 * createActionComponent and scales its icon straight away. updateUI and setToolbarIconHeight
 * rescale every AbstractButton child currently on the bar. Buttons whose action is a SimpleAction
 * with a tooltip supplier take their tooltip from that supplier each time one is requested.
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
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import lombok.Getter;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.actions.SimpleAction;

import org.jspecify.annotations.Nullable;

/**
 * Resize {@link Icon} in {@link Action}.
 *
 */
public class RalsaniaToolBar extends JToolBar {
  private static final long serialVersionUID = -6618051041412035949L;
  /**
   * The initial -1, like any value of zero or less, means "use the UIHelper default"; setting a
   * positive value overrides it.
   */
  @Getter
  private int toolbarIconHeight = -1;

  public RalsaniaToolBar() {
    this(null, SwingConstants.HORIZONTAL);
  }

  public RalsaniaToolBar(int aOrientation) {
    this(null, aOrientation);
  }

  public RalsaniaToolBar(@Nullable String aName) {
    this(aName, SwingConstants.HORIZONTAL);
  }

  public RalsaniaToolBar(@Nullable String aName, int aOrientation) {
    super(aName, aOrientation);
  }

  public void setToolbarIconHeight(int aIconHeight) {
    this.toolbarIconHeight = aIconHeight;
    updateButtons();
  }


  protected <T extends AbstractButton> @Nullable T updateIcon(@Nullable T aButton) {
    int iconHeight = this.toolbarIconHeight > 0 ? this.toolbarIconHeight : UIHelper.getToolBarIconHeight();
    return updateIcon(aButton, iconHeight);
  }

  /**
   * Rescales only when the current height differs, so repeated calls with the same height leave
   * the icon untouched. Buttons without an icon are left unchanged.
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

  @Override
  public void updateUI() {
    super.updateUI();
    updateButtons();
  }

  protected void updateButtons() {
    int iconHeight = this.toolbarIconHeight > 0 ? this.toolbarIconHeight : UIHelper.getToolBarIconHeight();
    for (int i = 0; i < this.getComponentCount(); i++) {
      Component cmp = this.getComponent(i);
      if (cmp instanceof AbstractButton btn) {
        updateIcon(btn, iconHeight);
      }
    }
  }

  @Override
  public JButton add(Action a) {
    // super.add never returns null here, so requireNonNull only narrows the @Nullable return of
    // updateIcon.
    return Objects.requireNonNull(updateIcon(super.add(a)));
  }

  public JSeparator addSeparator(String aName) {
    // A null size lets the separator use its default size.
    Separator s = new JToolBar.Separator(null);
    s.setName(aName);
    add(s);
    return s;
  }

  @Override
  protected JButton createActionComponent(Action aA) {
    {
      RalsaniaToolBarButton b = new RalsaniaToolBarButton() {

        @Override
        protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
          PropertyChangeListener pcl = RalsaniaToolBar.this.createActionChangeListener(this);
          // Falls back to the button's own listener when the toolbar supplies none.
          if (pcl == null) {
            pcl = super.createActionPropertyChangeListener(a);
          }
          return pcl;
        }

      };
      // An action with either icon key shows its icon only; without one, the text is centred below
      // where an icon would sit.
      if (aA != null && (aA.getValue(Action.SMALL_ICON) != null || aA.getValue(Action.LARGE_ICON_KEY) != null)) {
        b.setHideActionText(true);
      }
      b.setHorizontalTextPosition(JButton.CENTER);
      b.setVerticalTextPosition(JButton.BOTTOM);
      return b;
    }
  }

  private static class RalsaniaToolBarButton extends JButton {
    private static final long serialVersionUID = -2164596595136644785L;

    @Override
    public void setAction(Action aA) {
      super.setAction(aA);
      // The ToolTipManager shows tooltips only for components with non-null tooltip text, so an
      // empty placeholder registers the button. getToolTipText then replaces it with the
      // supplier's value.
      if (aA instanceof SimpleAction sa && sa.getToolTipSupplier() != null) {
        // we need a non null tooltip text to trigger the javax.swing.ToolTipManager to show tooltip
        // the call of getToolTipText(MouseEvent) will replace this empty initial value with the action taken
        // from the action itself
        setToolTipText("");
      }
    }

    @Override
    public @Nullable String getToolTipText(@Nullable MouseEvent aEvent) {
      Action a = getAction();
      if (a instanceof SimpleAction sa) {
        Supplier<String> tts = sa.getToolTipSupplier();
        if (tts != null) {
          // The supplier's result is returned unchanged, including null or blank text.
          return tts.get();
        }
      }
      return super.getToolTipText(aEvent);
    }

  }

}
