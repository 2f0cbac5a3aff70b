package net.ralsania.dataviewer.ui.region.actions;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.region.RegionManager;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers shared by the {@code region.actions.*} action
 * subclasses. Resolves the controller's {@link RegionManager} and the
 * region the user is currently looking at.
 */
public final class RegionActionSupport {

    private RegionActionSupport() {
        // utility
    }

    /**
     * Resolve the {@link RegionManager} of {@code aController}'s root
     * pane. Returns {@code null} when the controller or its root pane
     * is {@code null}.
     */
    @Nullable
    public static RegionManager managerOf(@Nullable final ViewerRootPaneController aController) {
        if (aController == null) {
            return null;
        }
        final ViewerRootPane rp = aController.getRootPane();
        // A null root pane maps to null, as a null controller does.
        return (rp != null) ? rp.getRegionManager() : null;
    }

    /**
     * Resolve the current region: the manager's
     * {@link RegionManager#getActiveContainer() tracked active}
     * container when it is a region of the split pane, otherwise the
     * region containing the {@link java.awt.KeyboardFocusManager}
     * focus owner, otherwise the editor / first region as a last
     * resort. The keyboard focus is consulted before the role-based
     * editor lookup so splits land on the region the user is
     * working in.
     */
    @Nullable
    public static UiViewContainer currentRegion(@Nullable final RegionManager aMgr) {
        if (aMgr == null) {
            return null;
        }
        final java.util.Optional<UiViewContainer> active = aMgr.getActiveContainer();
        // The active container counts only if the split pane still names it, which skips a
        // container that has been detached.
        if (active.isPresent() && aMgr.getSplitPane().getRegionName(active.get()) != null) {
            return active.get();
        }
        // Fallback: no usable active container, but the focus owner
        // may sit inside a region container.
        final java.awt.Component focus = java.awt.KeyboardFocusManager
            .getCurrentKeyboardFocusManager().getFocusOwner();
        final UiViewContainer owned = regionOf(aMgr, focus);
        if (owned != null) {
            return owned;
        }
        final UiViewContainer ed = aMgr.getRegionForRole(net.ralsania.dataviewer.ui.region.RegionRole.EDITOR);
        if (ed != null) {
            return ed;
        }
        final java.util.List<UiViewContainer> regs = aMgr.getSplitPane().getRegions();
        // Null only when the manager has no editor region and no regions at all.
        return regs.isEmpty() ? null : regs.get(0);
    }

    /**
     * Walk the AWT parent chain starting at {@code aComponent}
     * looking for a {@link UiViewContainer} that is a named region
     * of {@code aMgr}'s split pane. Returns {@code null} when no
     * such container matched.
     */
    @Nullable
    public static UiViewContainer regionOf(final RegionManager aMgr,
                                            final java.awt.@Nullable Component aComponent) {
        if (aComponent == null) {
            return null;
        }
        // Finds only the nearest UiViewContainer ancestor; if that ancestor is not a named region,
        // the result is null even when a region sits further up.
        java.awt.Component anc = javax.swing.SwingUtilities
            .getAncestorOfClass(UiViewContainer.class, aComponent);
        if (anc == null && aComponent instanceof UiViewContainer uvc) {
            // `getAncestorOfClass` skips the component itself, so a
            // component that already IS a container counts as its own
            // region owner.
            anc = uvc;
        }
        // The region-name check confines the result to this manager's split pane.
        return (anc instanceof UiViewContainer regionContainer
                && aMgr.getSplitPane().getRegionName(regionContainer) != null)
            ? regionContainer
            : null;
    }
}
// EOF
