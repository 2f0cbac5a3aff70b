/*
 * Switches the controller's window to the CLASSIC_NO_AI preset layout. The constructor installs
 * doApply as the runnable the base class executes. doApply fetches the RegionManager through
 * RegionActionSupport.managerOf and applies the preset, or logs a warning and returns without
 * change when no manager can be found.
 */
package net.ralsania.dataviewer.ui.region.actions;

import java.lang.System.Logger.Level;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.PresetLayout;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Applies {@link PresetLayout#CLASSIC_NO_AI} to the controller's window.
 */
@CustomLog
public class ClassicNoAiLayoutAction extends GenericControllerAction {

//---------------------------------------------------------------- CONSTANTS +

  private static final long serialVersionUID = 1L;

  /**
   * Key given to super when the action is constructed.
   */
  public static final String ACTION_CLASSIC_NO_AI_LAYOUT = "classicNoAiLayout";

//------------------------------------------------------------------- C'TORS +

  public ClassicNoAiLayoutAction(final ViewerRootPaneController aController) {
    super(aController, ACTION_CLASSIC_NO_AI_LAYOUT);
    this.setRunnable(this::doApply);
  }

//--------------------------------------------------------------- INTERNAL  +

  private void doApply() {
    RegionManager mgr = RegionActionSupport.managerOf(this.getController());
    // A null manager means the controller, its root pane or the manager itself is absent; the
    // action then only logs.
    if (mgr == null) {
      LOGGER.log(Level.WARNING, "ClassicNoAiLayoutAction: no RegionManager available");
      return;
    }
    mgr.applyPreset(PresetLayout.CLASSIC_NO_AI);
  }

//----------------------------------------------------------- OVERRIDE HOOK +

  @Override
  protected String getResourceBundleName() {
    return "net.ralsania.dataviewer.ui.actions.Actions";
  }

}
