/*
 * Builds new WindowLayout trees for the layout presets. Each constant assembles LayoutLeaf regions
 * under LayoutSplit nodes, along with a RegionState map keyed by the same generated region names.
 * Names come from freshName on every call, so no two builds share region names. In all presets the
 * navigator holds the library view and the editor starts empty; presets with an info region put
 * the chat view there.
 */
package net.ralsania.dataviewer.ui.region;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ralsania.dataviewer.ui.region.persist.LayoutLeaf;
import net.ralsania.dataviewer.ui.region.persist.LayoutNode;
import net.ralsania.dataviewer.ui.region.persist.LayoutSplit;
import net.ralsania.dataviewer.ui.region.persist.RegionState;
import net.ralsania.dataviewer.ui.region.persist.ViewDescriptor;
import net.ralsania.dataviewer.ui.region.persist.WindowLayout;

/**
 * Preset layouts. Each value builds a {@link WindowLayout} for one curated
 * arrangement.
 */
public enum PresetLayout {

  /**
   * Produces the same tree as CHAT_RIGHT, since both delegate to buildDefaultThreeRegion.
   */
  RESET_DEFAULT {
    @Override
    public WindowLayout buildLayout() {
      return buildDefaultThreeRegion();
    }
  },

  /**
   * Two regions in one row split, navigator 0.20 and editor 0.80, with no info region and no chat
   * view.
   */
  CLASSIC_NO_AI {
    @Override
    public WindowLayout buildLayout() {
      final String navName = freshName();
      final String edName = freshName();
      final LayoutNode nav = LayoutLeaf.builder()
        .name(navName)
        .role(RegionRole.NAVIGATOR)
        .weight(0.20)
        .build();
      final LayoutNode ed = LayoutLeaf.builder()
        .name(edName)
        .role(RegionRole.EDITOR)
        .weight(0.80)
        .build();
      final LayoutSplit root = LayoutSplit.builder()
        .row(true)
        .weight(1.0)
        .children(List.of(nav, ed))
        .build();
      final Map<String, RegionState> regions = new LinkedHashMap<>();
      regions.put(navName, RegionState.builder()
        .views(List.of(ViewDescriptor.builder().kind(VIEW_LIBRARY).id(VIEW_LIBRARY).build()))
        .selected(0)
        .build());
      regions.put(edName, RegionState.builder()
        .views(List.of())
        .selected(0)
        .build());
      return WindowLayout.builder()
        .primary(true)
        .root(root)
        .regions(regions)
        .build();
    }
  },

  CHAT_RIGHT {
    @Override
    public WindowLayout buildLayout() {
      return buildDefaultThreeRegion();
    }
  },

  /**
   * Differs from the default only in the inner split, whose row flag is false here, so editor 0.70
   * and info 0.30 are not laid out as a row as they are in buildDefaultThreeRegion.
   */
  CHAT_BOTTOM {
    @Override
    public WindowLayout buildLayout() {
      final String navName = freshName();
      final String edName = freshName();
      final String infoName = freshName();
      final LayoutNode nav = LayoutLeaf.builder()
        .name(navName)
        .role(RegionRole.NAVIGATOR)
        .weight(0.20)
        .build();
      final LayoutNode ed = LayoutLeaf.builder()
        .name(edName)
        .role(RegionRole.EDITOR)
        .weight(0.70)
        .build();
      final LayoutNode info = LayoutLeaf.builder()
        .name(infoName)
        .role(RegionRole.INFO)
        .weight(0.30)
        .build();
      final LayoutSplit right = LayoutSplit.builder()
        .row(false)
        .weight(0.80)
        .children(List.of(ed, info))
        .build();
      final LayoutSplit root = LayoutSplit.builder()
        .row(true)
        .weight(1.0)
        .children(List.of(nav, right))
        .build();
      // Keys are the leaf names generated above, pairing each leaf with its views; LinkedHashMap
      // keeps the order navigator, editor, info.
      final Map<String, RegionState> regions = new LinkedHashMap<>();
      regions.put(navName, RegionState.builder()
        .views(List.of(ViewDescriptor.builder().kind(VIEW_LIBRARY).id(VIEW_LIBRARY).build()))
        .selected(0)
        .build());
      regions.put(edName, RegionState.builder()
        .views(List.of())
        .selected(0)
        .build());
      regions.put(infoName, RegionState.builder()
        .views(List.of(ViewDescriptor.builder().kind("chat").id("chat").build()))
        .selected(0)
        .build());
      return WindowLayout.builder()
        .primary(true)
        .root(root)
        .regions(regions)
        .build();
    }
  };

  /**
   * Serves as both the kind and the id of the navigator's library view.
   */
  private static final String VIEW_LIBRARY = "library";

  /**
   * Returns a new layout on every call with nothing cached; every preset marks its result as the
   * primary window's layout.
   */
  public abstract WindowLayout buildLayout();

  /**
   * The default three-region bundle expressed as a {@link WindowLayout}: NAVIGATOR
   * (library), EDITOR (empty), INFO (chat).
   */
  private static WindowLayout buildDefaultThreeRegion() {
    final String navName = freshName();
    final String edName = freshName();
    final String infoName = freshName();
    final LayoutNode nav = LayoutLeaf.builder()
      .name(navName)
      .role(RegionRole.NAVIGATOR)
      .weight(0.20)
      .build();
    final LayoutNode ed = LayoutLeaf.builder()
      .name(edName)
      .role(RegionRole.EDITOR)
      .weight(0.70)
      .build();
    final LayoutNode info = LayoutLeaf.builder()
      .name(infoName)
      .role(RegionRole.INFO)
      .weight(0.30)
      .build();
    // Sibling weights sum to 1.0 at each level: navigator 0.20 beside this split at 0.80, and
    // inside it editor 0.70 beside info 0.30.
    final LayoutSplit right = LayoutSplit.builder()
      .row(true)
      .weight(0.80)
      .children(List.of(ed, info))
      .build();
    final LayoutSplit root = LayoutSplit.builder()
      .row(true)
      .weight(1.0)
      .children(List.of(nav, right))
      .build();
    final Map<String, RegionState> regions = new LinkedHashMap<>();
    regions.put(navName, RegionState.builder()
      .views(List.of(ViewDescriptor.builder().kind(VIEW_LIBRARY).id(VIEW_LIBRARY).build()))
      .selected(0)
      .build());
    regions.put(edName, RegionState.builder()
      .views(List.of())
      .selected(0)
      .build());
    regions.put(infoName, RegionState.builder()
      .views(List.of(ViewDescriptor.builder().kind("chat").id("chat").build()))
      .selected(0)
      .build());
    return WindowLayout.builder()
      .primary(true)
      .root(root)
      .regions(regions)
      .build();
  }

  /**
   * Returns "region-" followed by the first 8 hex characters of a random UUID, for example
   * "region-3f2a9c1b", generated anew on each call.
   */
  private static String freshName() {
    return "region-" + UUID.randomUUID().toString().substring(0, 8);
  }
}
