/*
 * Restores the default arrangement by applying the RESET_DEFAULT preset to the controller's
 * window. The constructor sets doApply as the action's runnable. doApply looks up the
 * RegionManager with RegionActionSupport.managerOf, warns and returns if it is null, and otherwise
 * calls applyPreset.
 */
package net.ralsania.dataviewer.ui.region.actions;

import java.lang.System.Logger.Level;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.PresetLayout;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Applies {@link PresetLayout#RESET_DEFAULT} to the controller's window.
 */
@CustomLog
public class ResetLayoutAction extends GenericControllerAction {

//---------------------------------------------------------------- CONSTANTS +

  private static final long serialVersionUID = 1L;

  /**
   * Key passed to super to name this action.
   */
  public static final String ACTION_RESET_LAYOUT = "resetLayout";

//------------------------------------------------------------------- C'TORS +

  public ResetLayoutAction(final ViewerRootPaneController aController) {
    super(aController, ACTION_RESET_LAYOUT);
    this.setRunnable(this::doApply);
  }

//--------------------------------------------------------------- INTERNAL  +

  private void doApply() {
    RegionManager mgr = RegionActionSupport.managerOf(this.getController());
    // No manager is found when the controller, its root pane or the pane's region manager is null;
    // in that case no layout change is made.
    if (mgr == null) {
      LOGGER.log(Level.WARNING, "ResetLayoutAction: no RegionManager available");
      return;
    }
    mgr.applyPreset(PresetLayout.RESET_DEFAULT);
  }

//----------------------------------------------------------- OVERRIDE HOOK +

  @Override
  protected String getResourceBundleName() {
    return "net.ralsania.dataviewer.ui.actions.Actions";
  }

}
