/*
 * Closes the region the user is working in, unless that region holds a protected role. doClose
 * resolves the window's RegionManager, then picks the target with
 * RegionActionSupport.currentRegion: the region holding keyboard focus, else the editor region,
 * else the split pane's first region. Unresolved targets and protected regions are logged and left
 * open.
 */
package net.ralsania.dataviewer.ui.region.actions;

import java.lang.System.Logger.Level;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Closes the current {@link UiViewContainer} via
 * {@link RegionManager#closeRegion(UiViewContainer)}. Role-protected
 * regions are refused with a warning.
 */
@CustomLog
public class CloseRegionAction extends GenericControllerAction {

//---------------------------------------------------------------- CONSTANTS +

  private static final long serialVersionUID = 1L;

  public static final String ACTION_CLOSE_REGION = "closeRegion";

//------------------------------------------------------------------- C'TORS +

  public CloseRegionAction(final ViewerRootPaneController aController) {
    super(aController, ACTION_CLOSE_REGION);
    this.setRunnable(this::doClose);
  }

//--------------------------------------------------------------- INTERNAL  +

  private void doClose() {
    RegionManager mgr = RegionActionSupport.managerOf(this.getController());
    // currentRegion returns null for a null manager, so the single check below covers both a
    // missing manager and a window with no regions.
    UiViewContainer current = RegionActionSupport.currentRegion(mgr);
    if (mgr == null || current == null) {
      LOGGER.log(Level.WARNING, "CloseRegionAction: no current region resolved");
      return;
    }
    // Any present protected role blocks the close, so closeRegion is reached only for regions
    // without one.
    if (mgr.protectedRoleOf(current).isPresent()) {
      LOGGER.log(Level.WARNING,
            "CloseRegionAction: refusing to close protected region");
      return;
    }
    mgr.closeRegion(current);
  }

//----------------------------------------------------------- OVERRIDE HOOK +

  @Override
  protected String getResourceBundleName() {
    return "net.ralsania.dataviewer.ui.actions.Actions";
  }

}
