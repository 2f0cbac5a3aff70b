/*
 * Toggles the region layout of the controller's root pane: when the RegionManager reports a
 * maximized state it restores, otherwise it maximizes the active region.
 */
package net.ralsania.dataviewer.ui.region.actions;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Maximize / restore the active region. Delegates to
 * {@link RegionManager#maximizeActive()} and
 * {@link RegionManager#restoreFromMaximize()}.
 */
public final class MaximizeRegionAction extends GenericControllerAction {

    private static final System.Logger LOGGER = System.getLogger(MaximizeRegionAction.class.getName());

    private static final long serialVersionUID = 1L;

    public static final String ACTION_MAXIMIZE_REGION = "maximizeRegion";

    public MaximizeRegionAction(final ViewerRootPaneController aController) {
        super(aController, ACTION_MAXIMIZE_REGION);
        // The runnable is installed here so every invocation of the action runs doToggle.
        setRunnable(this::doToggle);
    }

    private void doToggle() {
        final RegionManager mgr = RegionActionSupport.managerOf(getController());
        // managerOf yields null when the controller or its root pane is null; the action then logs
        // and does nothing.
        if (mgr == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                "MaximizeRegionAction: no RegionManager available");
            return;
        }
        // The manager's own isMaximized flag picks the branch, so repeated invocations alternate
        // between maximize and restore.
        if (mgr.isMaximized()) {
            mgr.restoreFromMaximize();
        }
        else {
            // Single-region layouts have nothing to maximize.
            if (mgr.getSplitPane().getRegions().size() < 2) {
                return;
            }
            mgr.maximizeActive();
        }
    }

    @Override
    protected String getResourceBundleName() {
        return "net.ralsania.dataviewer.ui.actions.Actions";
    }
}
// EOF
