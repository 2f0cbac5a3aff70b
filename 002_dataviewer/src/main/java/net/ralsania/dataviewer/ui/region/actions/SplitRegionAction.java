package net.ralsania.dataviewer.ui.region.actions;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.SplitDirection;

/**
 * Split the user's current region in {@link #direction}. The
 * direction is fixed at construction time so the same class can back
 * every split entry (right, left, above, below) — the action command
 * encodes the direction so each one can be addressed independently.
 *
 * <p>Every split request runs through {@link RegionManager#canSplit}
 * first; the call returns silently (logged at warn) when it refuses.</p>
 */
public final class SplitRegionAction extends GenericControllerAction {

    private static final System.Logger LOGGER = System.getLogger(SplitRegionAction.class.getName());

    private static final long serialVersionUID = 1L;

    public static final String ACTION_SPLIT_REGION_RIGHT = "splitRegionRight";
    public static final String ACTION_SPLIT_REGION_LEFT  = "splitRegionLeft";
    public static final String ACTION_SPLIT_REGION_ABOVE = "splitRegionAbove";
    public static final String ACTION_SPLIT_REGION_BELOW = "splitRegionBelow";

    /**
     * Set once from the constructor; commandFor has already rejected null.
     */
    private final SplitDirection direction;

    public SplitRegionAction(final ViewerRootPaneController aController,
                             final SplitDirection aDirection) {
        // The command is worked out before super runs, so a null direction throws before the
        // object exists.
        super(aController, commandFor(aDirection));
        this.direction = aDirection;
        setRunnable(this::doSplit);
    }

    private void doSplit() {
        final RegionManager mgr = RegionActionSupport.managerOf(getController());
        final UiViewContainer current = RegionActionSupport.currentRegion(mgr);
        if (mgr == null || current == null) {
            LOGGER.log(System.Logger.Level.WARNING, "SplitRegionAction: no current region resolved");
            return;
        }
        // canSplit is asked before any change is made; a refusal leaves the layout untouched.
        if (!mgr.canSplit(current, this.direction)) {
            LOGGER.log(System.Logger.Level.WARNING, "SplitRegionAction: canSplit returned false");
            return;
        }
        mgr.splitRegion(current, this.direction);
    }

    private static String commandFor(final SplitDirection aDir) {
        if (aDir == null) {
            throw new IllegalArgumentException("direction must not be null");
        }
        // The switch must cover every direction; adding a new SplitDirection without a case here
        // stops this from compiling.
        return switch (aDir) {
            case RIGHT -> ACTION_SPLIT_REGION_RIGHT;
            case LEFT  -> ACTION_SPLIT_REGION_LEFT;
            case ABOVE -> ACTION_SPLIT_REGION_ABOVE;
            case BELOW -> ACTION_SPLIT_REGION_BELOW;
        };
    }

    @Override
    protected String getResourceBundleName() {
        return "net.ralsania.dataviewer.ui.actions.Actions";
    }
}
// EOF
