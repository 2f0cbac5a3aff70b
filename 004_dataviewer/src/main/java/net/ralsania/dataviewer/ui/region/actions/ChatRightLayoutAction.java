/*
 * Switches the controller's window to the chat-right preset layout. Construction registers doApply
 * with the base class as the action's runnable. When doApply runs, it looks up the RegionManager
 * via RegionActionSupport.managerOf; it logs a warning and stops if there is none, and otherwise
 * calls applyPreset with CHAT_RIGHT.
 */
package net.ralsania.dataviewer.ui.region.actions;

import java.lang.System.Logger.Level;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.PresetLayout;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Applies {@link PresetLayout#CHAT_RIGHT} to the controller's window.
 */
@CustomLog
public class ChatRightLayoutAction extends GenericControllerAction {

//---------------------------------------------------------------- CONSTANTS +

  private static final long serialVersionUID = 1L;

  /**
   * Identifier handed to the base constructor; each region action here uses its own string.
   */
  public static final String ACTION_CHAT_RIGHT_LAYOUT = "chatRightLayout";

//------------------------------------------------------------------- C'TORS +

  public ChatRightLayoutAction(final ViewerRootPaneController aController) {
    super(aController, ACTION_CHAT_RIGHT_LAYOUT);
    this.setRunnable(this::doApply);
  }

//--------------------------------------------------------------- INTERNAL  +

  private void doApply() {
    RegionManager mgr = RegionActionSupport.managerOf(this.getController());
    if (mgr == null) {
      LOGGER.log(Level.WARNING, "ChatRightLayoutAction: no RegionManager available");
      return;
    }
    mgr.applyPreset(PresetLayout.CHAT_RIGHT);
  }

//----------------------------------------------------------- OVERRIDE HOOK +

  @Override
  protected String getResourceBundleName() {
    // Every region action shown here returns this same bundle name from the hook.
    return "net.ralsania.dataviewer.ui.actions.Actions";
  }

}
