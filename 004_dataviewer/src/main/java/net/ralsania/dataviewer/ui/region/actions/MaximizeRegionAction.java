package net.ralsania.dataviewer.ui.region.actions;

import java.lang.System.Logger.Level;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Toggles maximizing the active region: pressing it while maximized
 * restores the layout; otherwise the active region is maximized when
 * there are at least two regions.
 */
@CustomLog
public class MaximizeRegionAction extends GenericControllerAction {

//---------------------------------------------------------------- CONSTANTS +

  private static final long serialVersionUID = 1L;

  public static final String ACTION_MAXIMIZE_REGION = "maximizeRegion";

//------------------------------------------------------------------- C'TORS +

  public MaximizeRegionAction(final ViewerRootPaneController aController) {
    super(aController, ACTION_MAXIMIZE_REGION);
    this.setRunnable(this::doToggle);
  }

//--------------------------------------------------------------- INTERNAL  +

  private void doToggle() {
    RegionManager mgr = RegionActionSupport.managerOf(this.getController());
    if (mgr == null) {
      LOGGER.log(Level.WARNING, "MaximizeRegionAction: no RegionManager available");
      return;
    }
    // Restoring comes first so the action can always leave maximized mode, even if only one region
    // remains.
    if (mgr.isMaximized()) {
      mgr.restoreFromMaximize();
      return;
    }
    // With zero or one region, maximizing would change nothing, so the press is ignored.
    if (mgr.getSplitPane().getRegions().size() < 2) {
      // Nothing to maximize against.
      return;
    }
    mgr.maximizeActive();
  }

//----------------------------------------------------------- OVERRIDE HOOK +

  @Override
  protected String getResourceBundleName() {
    return "net.ralsania.dataviewer.ui.actions.Actions";
  }

}
