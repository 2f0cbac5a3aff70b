/*
 * Resetting the layout takes one step: look up the RegionManager of the controller's root pane and
 * apply the RESET_DEFAULT preset to it.
 */
package net.ralsania.dataviewer.ui.region.actions;

import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.PresetLayout;
import net.ralsania.dataviewer.ui.region.RegionManager;

/**
 * Reset the controller's layout to the default
 * {@link PresetLayout#RESET_DEFAULT}. The action body forwards to the
 * manager of the controller's root pane.
 */
public final class ResetLayoutAction extends GenericControllerAction {

    private static final System.Logger LOGGER = System.getLogger(ResetLayoutAction.class.getName());

    private static final long serialVersionUID = 1L;

    public static final String ACTION_RESET_LAYOUT = "resetLayout";

    public ResetLayoutAction(final ViewerRootPaneController aController) {
        super(aController, ACTION_RESET_LAYOUT);
        setRunnable(this::doApply);
    }

    private void doApply() {
        final RegionManager mgr = RegionActionSupport.managerOf(getController());
        // managerOf returns null when the controller or its root pane is null; the warning keeps
        // that case visible instead of throwing.
        if (mgr == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                "ResetLayoutAction: no RegionManager available");
            return;
        }
        // No check of the current layout is made here before the preset is passed on.
        mgr.applyPreset(PresetLayout.RESET_DEFAULT);
    }

    @Override
    protected String getResourceBundleName() {
        return "net.ralsania.dataviewer.ui.actions.Actions";
    }
}
// EOF
