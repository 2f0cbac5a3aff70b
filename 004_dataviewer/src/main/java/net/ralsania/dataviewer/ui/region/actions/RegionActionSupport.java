package net.ralsania.dataviewer.ui.region.actions;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.List;

import javax.swing.SwingUtilities;

import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for the region actions: resolve the controller's
 * {@link RegionManager}, then a single {@link UiViewContainer} resolved
 * either by keyboard focus or by role fallback.
 */
final class RegionActionSupport {

  private RegionActionSupport() {
    // utility
  }

  /** @return the live {@link RegionManager} for the controller's window, or {@code null}. */
  static @Nullable RegionManager managerOf(@Nullable ViewerRootPaneController aController) {
    if (aController == null) {
      return null;
    }
    ViewerRootPane rp = aController.getRootPane();
    return rp != null ? rp.getRegionManager() : null;
  }

  /**
   * @return the {@link UiViewContainer} that owns the current keyboard
   *         focus, or the role-fallback region (editor → first remaining),
   *         or {@code null} if the manager is missing or has no regions.
   */
  static @Nullable UiViewContainer currentRegion(@Nullable RegionManager aMgr) {
    if (aMgr == null) {
      return null;
    }
    Component focus = KeyboardFocusManager
          .getCurrentKeyboardFocusManager()
          .getFocusOwner();
    if (focus != null) {
      Component anc = SwingUtilities
            .getAncestorOfClass(UiViewContainer.class, focus);
      // getAncestorOfClass skips the component itself, so a focused container is checked
      // separately.
      if (anc == null && focus instanceof UiViewContainer uc) {
        anc = uc;
      }
      if (anc instanceof UiViewContainer uc
            && aMgr.getSplitPane().getRegionName(uc) != null) {
        return uc;
      }
    }
    // The editor fallback applies to any manager, unlike WindowRegistry.getActiveContainer which
    // limits it to the primary.
    UiViewContainer ed = aMgr.getRegionForRole(RegionRole.EDITOR);
    if (ed != null) {
      return ed;
    }
    List<UiViewContainer> regs = aMgr.getSplitPane().getRegions();
    // Empty only when the split pane holds no regions; callers must then handle null.
    return regs.isEmpty() ? null : regs.get(0);
  }

}
