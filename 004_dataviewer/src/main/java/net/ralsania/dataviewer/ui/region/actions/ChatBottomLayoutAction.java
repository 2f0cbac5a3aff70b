/*
 * Applies the chat-bottom preset layout to the region manager of the controller's window when the
 * action runs. The constructor hands doApply to the base class as the work to run. doApply
 * resolves the manager through RegionActionSupport.managerOf, and if there is none it logs a
 * warning and changes nothing.
 */
package net.ralsania.dataviewer.ui.region.actions;

import java.lang.System.Logger.Level;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.PresetLayout;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Applies {@link PresetLayout#CHAT_BOTTOM} to the controller's window.
 */
@CustomLog
public class ChatBottomLayoutAction extends GenericControllerAction {

//---------------------------------------------------------------- CONSTANTS +

  private static final long serialVersionUID = 1L;

  /**
   * Key passed to the base constructor to identify this action.
   */
  public static final String ACTION_CHAT_BOTTOM_LAYOUT = "chatBottomLayout";

//------------------------------------------------------------------- C'TORS +

  public ChatBottomLayoutAction(final ViewerRootPaneController aController) {
    super(aController, ACTION_CHAT_BOTTOM_LAYOUT);
    this.setRunnable(this::doApply);
  }

//--------------------------------------------------------------- INTERNAL  +

  private void doApply() {
    // managerOf returns null when the controller, its root pane or the pane's region manager is
    // missing.
    RegionManager mgr = RegionActionSupport.managerOf(this.getController());
    if (mgr == null) {
      LOGGER.log(Level.WARNING, "ChatBottomLayoutAction: no RegionManager available");
      return;
    }
    mgr.applyPreset(PresetLayout.CHAT_BOTTOM);
  }

//----------------------------------------------------------- OVERRIDE HOOK +

  @Override
  protected String getResourceBundleName() {
    return "net.ralsania.dataviewer.ui.actions.Actions";
  }

}
