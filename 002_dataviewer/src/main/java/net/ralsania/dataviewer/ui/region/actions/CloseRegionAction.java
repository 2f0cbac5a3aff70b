/*
 * Bound to the "closeRegion" command, the action resolves its controller's RegionManager and
 * current region through RegionActionSupport, then asks the manager to close that region unless
 * the region carries a protected role.
 */
package net.ralsania.dataviewer.ui.region.actions;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Closes the current region via {@link RegionManager#closeRegion}.
 * Regions with a protected role are never closed; the refusal is
 * logged so the protection firing stays visible.
 */
public final class CloseRegionAction extends GenericControllerAction {

    private static final System.Logger LOGGER = System.getLogger(CloseRegionAction.class.getName());

    private static final long serialVersionUID = 1L;

    public static final String ACTION_CLOSE_REGION = "closeRegion";

    public CloseRegionAction(final ViewerRootPaneController aController) {
        super(aController, ACTION_CLOSE_REGION);
        setRunnable(this::doClose);
    }

    private void doClose() {
        final RegionManager mgr = RegionActionSupport.managerOf(getController());
        final UiViewContainer current = RegionActionSupport.currentRegion(mgr);
        // currentRegion already returns null for a null manager, so this one check covers both
        // failures, and the mgr test keeps the calls below from dereferencing null.
        if (mgr == null || current == null) {
            LOGGER.log(System.Logger.Level.WARNING, "CloseRegionAction: no current region resolved");
            return;
        }
        // Only an empty Optional from protectedRoleOf lets the call reach closeRegion.
        if (mgr.protectedRoleOf(current).isPresent()) {
            LOGGER.log(System.Logger.Level.WARNING, "CloseRegionAction: refusing to close protected region");
            return;
        }
        mgr.closeRegion(current);
    }

    @Override
    protected String getResourceBundleName() {
        return "net.ralsania.dataviewer.ui.actions.Actions";
    }
}
// EOF
