package net.ralsania.dataviewer.ui.region.actions;

import static java.lang.System.Logger.Level.WARNING;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.SplitDirection;

/**
 * Splits the current region in the direction this action was created
 * for. The action command is one of {@link #ACTION_SPLIT_REGION_RIGHT},
 * {@link #ACTION_SPLIT_REGION_LEFT}, {@link #ACTION_SPLIT_REGION_ABOVE}
 * or {@link #ACTION_SPLIT_REGION_BELOW}.
 *
 * <p>The current region is resolved through {@code RegionActionSupport}.
 * When no region is resolved or the manager refuses the split, a
 * warning is logged and nothing changes.
 */
public class SplitRegionAction extends GenericControllerAction {

    private static final System.Logger log = System.getLogger(SplitRegionAction.class.getName());

    private static final long serialVersionUID = 1L;

    public static final String ACTION_SPLIT_REGION_RIGHT = "splitRegionRight";
    public static final String ACTION_SPLIT_REGION_LEFT  = "splitRegionLeft";
    public static final String ACTION_SPLIT_REGION_ABOVE = "splitRegionAbove";
    public static final String ACTION_SPLIT_REGION_BELOW = "splitRegionBelow";

    private final SplitDirection direction;

    /**
     * Creates a new action bound to the given direction.
     *
     * @param aController the shared controller
     * @param aDirection  the direction to split along
     */
    public SplitRegionAction(ViewerRootPaneController aController, SplitDirection aDirection) {
        // commandFor runs before the field is set because the command string must be passed to
        // super; a null direction fails here with IllegalArgumentException before any field
        // exists.
        super(aController, commandFor(aDirection));
        this.direction = aDirection;
        setRunnable(this::doSplit);
    }

    private void doSplit() {
        // managerOf and currentRegion are both called before the null check, so currentRegion may
        // receive a null manager; the combined check covers either one coming back null.
        RegionManager mgr = RegionActionSupport.managerOf(getController());
        UiViewContainer current = RegionActionSupport.currentRegion(mgr);
        if (mgr == null || current == null) {
            log.log(WARNING, "SplitRegionAction: no current region resolved");
            return;
        }
        // The manager gets the final say on whether a split is allowed; a refusal only logs, so
        // the action never throws back to the UI.
        if (!mgr.canSplit(current, direction)) {
            log.log(WARNING, "SplitRegionAction: canSplit returned false");
            return;
        }
        mgr.splitRegion(current, direction);
    }

    private static String commandFor(SplitDirection aDir) {
        if (aDir == null) {
            throw new IllegalArgumentException("direction must not be null");
        }
        // The switch has no default, so adding a SplitDirection constant makes this expression
        // fail to compile until a command string is chosen for it.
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
