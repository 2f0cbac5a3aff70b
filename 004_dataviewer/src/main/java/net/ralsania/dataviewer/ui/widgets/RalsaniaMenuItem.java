package net.ralsania.dataviewer.ui.widgets;

import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * Menu entry item.
 *
 */
public class RalsaniaMenuItem extends JMenuItem {
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}.
   * <p>
   * Updates the {@link Icon} size to {@link UIHelper#getIconHeight()}.
   *
   */
  @Override
  public void updateUI() {
    super.updateUI();
    Icon ico = getIcon();
    if (ico != null) {
      int newHeight = UIHelper.getIconHeight();
      if (ico.getIconHeight() != newHeight) {
        ico = IconRegistry.getInstance().getScaledIcon(ico, newHeight);
        setIcon(ico);
      }
    }
  }

  @Override
  public void setAction(Action aA) {
    super.setAction(aA);
    // Only actions carrying a "toolTipSupplier" value get the placeholder text; the value must be
    // a Supplier of String.
    if (aA.getValue("toolTipSupplier") != null) {
      // we need a non null tooltip text to trigger the javax.swing.ToolTipManager to show tooltip
      // the call of getToolTipText(MouseEvent) will replace this empty initial value with the action taken
      // from the action itself
      setToolTipText("");
    }
  }

  @Override
  public @Nullable String getToolTipText(@Nullable MouseEvent aEvent) {
    Action a = getAction();
    if (a == null) {
      return super.getToolTipText(aEvent);
    }
    Object tts = a.getValue("toolTipSupplier");
    if (tts != null) {
      // The supplier is asked on every hover, so the tooltip reflects current state; a blank
      // result hides the tooltip.
      String ttt = ((Supplier<String>) tts).get();
      return !CDT.isBlankOrNull(ttt) ? ttt : null;
    }
    String ttt = super.getToolTipText(aEvent);
    // Blank tooltips are turned into null so no empty tooltip box appears.
    return !CDT.isBlankOrNull(ttt) ? ttt : null;
  }

}
