package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;

import net.ralsania.config.AwtModule;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.region.PrimaryViewerWindow;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.region.RegionSplitPane;
import net.ralsania.dataviewer.ui.region.SecondaryViewerWindow;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.swingx.msp.MultiSplitLayout;

import org.jspecify.annotations.Nullable;

/**
 * Serialize / deserialize a {@link WindowLayout} and apply a layout onto a live {@link
 * RegionSplitPane} + {@link RegionManager} pair.
 *
 * <p>This class is the bridge between the runtime UI tree and the JSON layout model. It walks the
 * msp layout tree and produces (or consumes) the simpler {@code Split | Leaf} JSON form.
 */
public final class LayoutSerializer {

  private static final System.Logger LOGGER =
      System.getLogger(LayoutSerializer.class.getName());

  private static final ObjectMapper MAPPER = createMapper();

  private LayoutSerializer() {}

  private static ObjectMapper createMapper() {
    ObjectMapper m = new ObjectMapper();
    // AwtModule is registered so that AWT types such as the secondary frame bounds can be written
    // and read.
    m.registerModule(new AwtModule());
    // Tolerate unknown properties in stored layouts.
    m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Any date values are written as text rather than numeric timestamps.
    m.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    return m;
  }

  /**
   * Capture the current window layout (primary window).
   *
   * @param aPane the split pane to capture
   * @param aManager the region manager (for role lookup)
   * @return a non-null {@code WindowLayout} with {@code primary=true} and null bounds/state
   * @throws IllegalArgumentException if either argument is null
   */
  public static WindowLayout capture(RegionSplitPane aPane, RegionManager aManager) {
    if (aPane == null || aManager == null) {
      throw new IllegalArgumentException("pane and manager must not be null");
    }

    MultiSplitLayout.Node model = aPane.getMultiSplitLayout().getModel();
    LayoutNode root = captureNode(model, aPane, aManager);

    Map<String, RegionState> regions = new LinkedHashMap<>();
    for (UiViewContainer container : aPane.getRegions()) {
      String name = aPane.getRegionName(container);
      // Containers with no registered name cannot be matched to a leaf on restore, so they are
      // left out.
      if (name == null) {
        continue;
      }
      regions.put(name, captureRegionState(container));
    }

    return WindowLayout.builder()
        .primary(true)
        .bounds(null)
        .state(null)
        .root(root)
        .regions(regions)
        .build();
  }

  private static LayoutNode captureNode(
      MultiSplitLayout.Node aNode, RegionSplitPane aPane, RegionManager aManager) {
    if (aNode instanceof MultiSplitLayout.Leaf leaf) {
      // A leaf with no container, or a container without a role, is captured with a null role.
      UiViewContainer c = aPane.getContainerForName(leaf.getName());
      RegionRole role = null;
      if (c != null) {
        Optional<RegionRole> r = aManager.getRoleForRegion(c);
        if (r.isPresent()) {
          role = r.get();
        }
      }
      return LayoutLeaf.builder()
          .name(leaf.getName())
          .role(role)
          .weight(leaf.getWeight())
          .build();
    }

    if (aNode instanceof MultiSplitLayout.Split split) {
      List<LayoutNode> children = new ArrayList<>();
      for (MultiSplitLayout.Node child : split.getChildren()) {
        if (child instanceof MultiSplitLayout.Divider) {
          continue; // dividers are implicit between children in the JSON form
        }
        children.add(captureNode(child, aPane, aManager));
      }
      return LayoutSplit.builder()
          .row(split.isRowLayout())
          .weight(split.getWeight())
          .children(children)
          .build();
    }

    throw new IllegalStateException(
        "Unexpected node type: " + (aNode == null ? "null" : aNode.getClass().getName()));
  }

  /**
   * Walk a container's tabs and capture their view descriptors.
   *
   * <p>Each ViewDescriptor carries the view's {@code kind} and {@code id}. We don't capture
   * per-view geometry here.
   */
  private static RegionState captureRegionState(UiViewContainer aContainer) {
    ViewRegistry reg = ViewRegistry.get();
    List<ViewDescriptor> views = new ArrayList<>();
    // Tabs that are not persisted are skipped, so the selected tab index must be remapped onto the
    // emitted list. Example: tabs [A, transient, B] with B selected emit [A, B] and selected 1.
    int selectedOriginal = aContainer.getSelectedIndex();
    int selectedEmitted = -1;
    for (int i = 0; i < aContainer.getTabCount(); i++) {
      Component cmp = aContainer.getComponentAt(i);
      if (cmp instanceof AbstractView view) {
        String kind = view.viewKind();
        // Skip views that are not registered or opted out of persistence.
        if (reg.isRegistered(kind) && view.isPersistentInLayout()) {
          int emittedIdx = views.size();
          views.add(ViewDescriptor.builder().kind(kind).id(view.viewId()).build());
          if (i == selectedOriginal) {
            selectedEmitted = emittedIdx;
          }
        }
      }
    }
    // If the selected tab was not emitted, or nothing was selected, index 0 is stored even when
    // the view list is empty.
    int selected = selectedEmitted >= 0 ? selectedEmitted : 0;
    return RegionState.builder().views(views).selected(selected).build();
  }

  /**
   * Apply a {@link WindowLayout} to a live split pane + region manager.
   *
   * <p>Steps:
   *
   * <ol>
   *   <li>Tear down the existing tree: clear every role, then remove all containers.
   *   <li>Convert the input {@link LayoutNode} tree to a fresh msp {@code Node} via depth-first
   *       walk and {@code aPane.setModel(rootNode)}.
   *   <li>Create containers for each leaf name and register them in the split pane, assigning
   *       each leaf's {@link RegionRole}; a role listed more than once keeps its first
   *       assignment.
   *   <li>For every {@link RegionState}, look up views by kind; singletons already attached
   *       elsewhere in the window are skipped with a WARNING. Fetch views from the registry and
   *       add them as tabs to the corresponding container; restore the selected index.
   *   <li>Drop empty containers that hold neither the NAVIGATOR nor the EDITOR role.
   * </ol>
   *
   * <p>Unregistered kinds are logged at the level chosen by the registry; singleton collisions (a
   * view already placed somewhere else) are logged at WARNING.
   *
   * @param aPane the split pane
   * @param aManager the region manager
   * @param aLayout the layout to apply
   * @throws IllegalArgumentException if any argument is null
   */
  public static void apply(RegionSplitPane aPane, RegionManager aManager, WindowLayout aLayout) {
    if (aPane == null || aManager == null || aLayout == null) {
      throw new IllegalArgumentException("pane, manager, and layout must not be null");
    }
    LayoutNode rootNode = aLayout.getRoot();
    // A layout with no tree returns before teardown, so the current layout stays intact.
    if (rootNode == null) {
      LOGGER.log(
          System.Logger.Level.WARNING,
          "apply: layout root is null, leaving current layout in place");
      return;
    }

    // 1. Tear down: clear roles, then remove the existing containers.
    tearDown(aPane, aManager);

    // 2. Build a fresh msp Node tree, walking from Layout* tree to MSL Node tree.
    List<LayoutLeaf> leavesInOrder = new ArrayList<>();
    // Leaves are collected in document order here; the container loop and the view-restore loop
    // both walk this same list, so regions map to leaves by name, not by JSON map order.
    MultiSplitLayout.Node model = buildMslNode(rootNode, leavesInOrder);
    aPane.setModel(model);
    // Recomputes divider geometry for the model just installed, before any containers are added
    // against its leaf names.
    aPane.prepareDividerBounds();

    // 3. Create containers for each leaf, register them, and track role per name.
    Set<RegionRole> rolesSeen = EnumSet.noneOf(RegionRole.class);
    for (LayoutLeaf leaf : leavesInOrder) {
      UiViewContainer c = aPane.createContainer();
      aPane.add(c, leaf.getName());
      RegionRole role = leaf.getRole();
      if (role != null) {
        if (rolesSeen.add(role)) {
          aManager.setRole(c, role);
        } else {
          LOGGER.log(
              System.Logger.Level.WARNING,
              "apply: role {0} appears more than once; keeping first assignment",
              role);
        }
      }
    }

    aPane.revalidate();
    aPane.repaint();

    // 4. Restore views regions by region.
    Map<String, RegionState> regions = aLayout.getRegions();
    if (regions == null) {
      // A missing region map restores no views, but the tree and roles from the layout are still
      // applied.
      regions = new HashMap<>();
    }
    ViewRegistry registry = ViewRegistry.get();

    Set<String> singletonsAttached = new HashSet<>();

    for (LayoutLeaf leaf : leavesInOrder) {
      RegionState state = regions.get(leaf.getName());
      if (state == null) {
        continue;
      }
      UiViewContainer container = aPane.getContainerForName(leaf.getName());
      if (container == null) {
        continue;
      }
      List<ViewDescriptor> views = state.getViews();
      if (views == null) {
        continue;
      }
      int attachedCount = 0;
      // RegionState.selected is an index into the descriptor list; some descriptors may be
      // skipped, so remap it to the resulting tab index.
      int desiredSelected = state.getSelected();
      int actualSelected = -1;
      for (int i = 0; i < views.size(); i++) {
        ViewDescriptor vd = views.get(i);
        if (vd == null || vd.getKind() == null) {
          continue;
        }
        String kind = vd.getKind();
        if (!registry.isRegistered(kind)) {
          LOGGER.log(registry.levelForUnregistered(kind), "apply: view kind ''{0}'' is not registered; skipping", kind);
          continue;
        }
        // Within one window a kind is attached at most once; the first region in leaf order keeps
        // it and later regions listing the same kind skip it.
        if (!singletonsAttached.add(kind)) {
          LOGGER.log(
              System.Logger.Level.WARNING,
              "apply: singleton ''{0}'' already attached in this window; skipping",
              kind);
          continue;
        }
        AbstractView view = registry.get(kind);
        // The registry hands back the same view instance for a kind, so it must leave any tab it
        // still occupies before being added here, or it would sit in two containers.
        detachFromCurrent(aPane, view);
        // Add tab.
        Icon icon = view.getIcon();
        String title = view.getViewTitle();
        container.addTab(title, icon, view, title);
        // desiredSelected indexes the descriptor list, so it is compared with i; attachedCount is
        // the tab position. Example: descriptors [unregistered, A, B] with selected 2 put B at tab
        // 1.
        if (i == desiredSelected) {
          actualSelected = attachedCount;
        }
        attachedCount++;
      }
      if (attachedCount > 0) {
        // An out-of-range or skipped selection falls back to the first tab, the same rule capture
        // uses when the selected tab was not persisted.
        int sel = actualSelected >= 0 ? actualSelected : 0;
        if (sel < container.getTabCount()) {
          container.setSelectedIndex(sel);
        }
      }
    }

    // 5. Drop empty containers unless they hold the NAVIGATOR or EDITOR role.
    List<UiViewContainer> toRemove = new ArrayList<>();
    for (UiViewContainer c : aPane.getRegions()) {
      Optional<RegionRole> role = aManager.getRoleForRegion(c);
      // NAVIGATOR and EDITOR regions stay even when empty, so those roles always keep a container
      // to attach views to later.
      if (c.getTabCount() == 0
          && (role.isEmpty()
              || (role.get() != RegionRole.NAVIGATOR && role.get() != RegionRole.EDITOR))) {
        toRemove.add(c);
      }
    }
    // Removal runs after the scan so the region list is not changed while it is being iterated;
    // one failed drop is logged and the rest still run.
    for (UiViewContainer c : toRemove) {
      try {
        aManager.dropEmptyRegion(c);
      } catch (Exception ex) {
        LOGGER.log(
            System.Logger.Level.WARNING,
            "apply: failed to drop empty non-role region: " + ex.getMessage(),
            ex);
      }
    }
  }

  private static void tearDown(RegionSplitPane aPane, RegionManager aManager) {
    // Every role is unbound before removeAll so the manager holds no role pointing at a container
    // that is about to leave the pane.
    for (RegionRole role : RegionRole.values()) {
      aManager.setRole(null, role);
    }
    aPane.removeAll();
  }

  /** Detach a view from whatever container currently holds it, so we can re-add it. */
  private static void detachFromCurrent(RegionSplitPane aPane, AbstractView aView) {
    for (UiViewContainer c : aPane.getRegions()) {
      int idx = c.getIndexOfComponent(aView);
      if (idx >= 0) {
        c.removeTabAt(idx);
        return;
      }
    }
    // Not found anywhere; nothing to detach.
  }

  /**
   * Depth-first walk of a {@link LayoutNode} tree into a MSL {@link MultiSplitLayout.Node} tree.
   * Leaves are appended to {@code aLeavesOut} in document order.
   */
  private static MultiSplitLayout.Node buildMslNode(LayoutNode aNode, List<LayoutLeaf> aLeavesOut) {
    if (aNode instanceof LayoutLeaf leaf) {
      aLeavesOut.add(leaf);
      return new MultiSplitLayout.Leaf(
          leaf.getName() != null ? leaf.getName() : "region", leaf.getWeight());
    }
    if (aNode instanceof LayoutSplit split) {
      List<LayoutNode> kids = split.getChildren();
      // A childless split becomes a leaf named "region-empty" and is reported as a leaf too, so a
      // container is still created for it in apply.
      if (kids == null || kids.isEmpty()) {
        // Degenerate: a Split with no children degrades to a single "region-empty" Leaf.
        MultiSplitLayout.Leaf fallback =
            new MultiSplitLayout.Leaf("region-empty", split.getWeight());
        aLeavesOut.add(
            LayoutLeaf.builder().name(fallback.getName()).weight(split.getWeight()).build());
        return fallback;
      }
      List<MultiSplitLayout.Node> childNodes = new ArrayList<>();
      for (int i = 0; i < kids.size(); i++) {
        // Dividers go only between children, so n children give n-1 dividers; capture drops them
        // again, which makes the round trip symmetric.
        if (i > 0) {
          childNodes.add(new MultiSplitLayout.Divider());
        }
        childNodes.add(buildMslNode(kids.get(i), aLeavesOut));
      }
      MultiSplitLayout.Split out = new MultiSplitLayout.Split();
      out.setRowLayout(split.isRow());
      // Split weights are clamped into 0..1 here, while leaf weights pass through unchanged.
      out.setWeight(Math.clamp(split.getWeight(), 0.0, 1.0));
      out.setChildren(childNodes);
      return out;
    }
    throw new IllegalStateException(
        "Unexpected LayoutNode type: " + (aNode == null ? "null" : aNode.getClass().getName()));
  }

  // -------------------------------------------------------------------------
  // Multi-window round-trip.
  // -------------------------------------------------------------------------

  /**
   * Capture every window in a {@link WindowRegistry} into a {@link WindowLayouts}.
   *
   * <p>The primary window is captured first with {@code primary=true} / null bounds / null state.
   * Secondaries follow in registry iteration order, each carrying its frame bounds and extended
   * state.
   *
   * @param aRegistry the registry; may be null (returns an empty WindowLayouts).
   * @return a fully-populated WindowLayouts (never null).
   */
  public static WindowLayouts captureAll(WindowRegistry aRegistry) {
    if (aRegistry == null) {
      return WindowLayouts.builder().windows(new ArrayList<>()).build();
    }
    List<WindowLayout> out = new ArrayList<>();
    PrimaryViewerWindow p = aRegistry.getPrimary();
    if (p != null) {
      // capture always marks its result as primary with null bounds and state; for secondaries
      // those fields are replaced below.
      WindowLayout pl = capture(p.getSplitPane(), p.getRegionManager());
      out.add(pl);
    }
    for (SecondaryViewerWindow s : aRegistry.getSecondaries()) {
      WindowLayout sl = capture(s.getSplitPane(), s.getRegionManager());
      WindowLayout withBounds =
          WindowLayout.builder()
              .primary(false)
              .bounds(s.getFrameBounds())
              .state(s.getExtendedState())
              .root(sl.getRoot())
              .regions(sl.getRegions())
              .build();
      out.add(withBounds);
    }
    return WindowLayouts.builder().windows(out).build();
  }

  /**
   * Apply a multi-window {@link WindowLayouts} to a registry — primary first, then each
   * secondary opened fresh.
   *
   * <p>Once a singleton kind has been kept for any window, a later window that lists the same kind
   * skips that view, with one WARNING log per occurrence.
   *
   * @param aRegistry the registry — its primary must already exist.
   * @param aLayouts the layouts to apply; tolerated null/empty.
   */
  public static void applyAll(WindowRegistry aRegistry, WindowLayouts aLayouts) {
    if (aRegistry == null || aLayouts == null || aLayouts.getWindows() == null) {
      return;
    }
    PrimaryViewerWindow primary = aRegistry.getPrimary();
    if (primary == null) {
      LOGGER.log(System.Logger.Level.ERROR,
          "applyAll: no primary window registered; skipping");
      return;
    }

    WindowLayout primaryEntry = null;
    List<WindowLayout> secondaryEntries = new ArrayList<>();
    for (WindowLayout wl : aLayouts.getWindows()) {
      if (wl == null) {
        continue;
      }
      // Only the first primary entry is used; any further entry marked primary is treated as a
      // secondary window.
      if (wl.isPrimary() && primaryEntry == null) {
        primaryEntry = wl;
      } else {
        secondaryEntries.add(wl);
      }
    }
    if (primaryEntry == null) {
      LOGGER.log(System.Logger.Level.ERROR,
          "applyAll: no primary entry in layouts; keeping current layout");
      return;
    }

    // Singleton guard: track which kinds have already been kept for any window.
    Set<String> alreadyAttached = new HashSet<>();

    // Apply primary first so it claims its singleton kinds before the secondaries.
    applyWithSingletonGuard(
        primary.getSplitPane(), primary.getRegionManager(), primaryEntry, alreadyAttached);

    // Then each secondary — open a fresh window per entry. A secondary window is opened ONLY when
    // its scoped layout has at least one view to restore.
    for (WindowLayout wl : secondaryEntries) {
      // Scoping mutates alreadyAttached even when the window is later not opened for having no
      // views; an empty scoped result only happens when nothing was kept, so no claimed kind is
      // lost.
      WindowLayout scoped = scopedLayout(wl, alreadyAttached);
      if (scoped == null) {
        continue;
      }
      // The count runs on the scoped layout, so a secondary whose views were all claimed by
      // earlier windows or were unregistered is never opened.
      if (viewCount(scoped) == 0) {
        LOGGER.log(System.Logger.Level.DEBUG,
            "applyAll: a secondary window holds no view to restore; not opened");
        continue;
      }
      SecondaryViewerWindow s =
          aRegistry.registerSecondary(
              wl.getBounds(),
              wl.getState() != null ? wl.getState().intValue() : java.awt.Frame.NORMAL);
      apply(s.getSplitPane(), s.getRegionManager(), scoped);
      s.getFrame().setVisible(true);
    }
  }

  /**
   * Total number of views a layout references across every region. Only used to decide whether a
   * secondary window is worth opening.
   */
  private static int viewCount(WindowLayout aLayout) {
    int n = 0;
    Map<String, RegionState> regions = aLayout.getRegions();
    if (regions != null) {
      for (RegionState s : regions.values()) {
        if (s != null && s.getViews() != null) {
          n += s.getViews().size();
        }
      }
    }
    return n;
  }

  /**
   * Apply a layout while silently skipping any view kind already attached elsewhere in the
   * <em>same logical session</em>. The session set is tracked by the caller and updated as the
   * walk proceeds.
   */
  private static void applyWithSingletonGuard(
      RegionSplitPane aPane,
      RegionManager aManager,
      WindowLayout aLayout,
      Set<String> aGlobalAttached) {
    // Pre-filter: build a new WindowLayout whose RegionStates exclude views of already-attached
    // kinds. Then delegate to apply(), which does its own singleton guard inside the materialised
    // tree.
    WindowLayout scoped = scopedLayout(aLayout, aGlobalAttached);
    if (scoped != null) {
      apply(aPane, aManager, scoped);
    }
  }

  /**
   * Build a copy of {@code aLayout} whose {@link RegionState}s have views with already-attached
   * singleton kinds dropped. The supplied {@code aGlobalAttached} set is updated as views are
   * kept. Null descriptors and unregistered kinds are dropped as well, the latter with a log entry.
   * The selected index is remapped onto the kept views.
   */
  private static @Nullable WindowLayout scopedLayout(
      @Nullable WindowLayout aLayout, Set<String> aGlobalAttached) {
    if (aLayout == null) {
      return null;
    }
    Map<String, RegionState> regions = aLayout.getRegions();
    Map<String, RegionState> filtered = new LinkedHashMap<>();
    if (regions != null) {
      ViewRegistry reg = ViewRegistry.get();
      for (Map.Entry<String, RegionState> e : regions.entrySet()) {
        RegionState s = e.getValue();
        // Regions without a views list pass through as they are; apply skips them later.
        if (s == null || s.getViews() == null) {
          filtered.put(e.getKey(), s);
          continue;
        }
        List<ViewDescriptor> kept = new ArrayList<>();
        List<ViewDescriptor> views = s.getViews();
        int keptSelected = -1;
        for (int i = 0; i < views.size(); i++) {
          ViewDescriptor vd = views.get(i);
          if (vd == null || vd.getKind() == null) {
            continue;
          }
          String kind = vd.getKind();
          if (!reg.isRegistered(kind)) {
            LOGGER.log(
                reg.levelForUnregistered(kind),
                "applyAll: view kind ''{0}'' is not registered; skipping",
                kind);
            continue;
          }
          if (aGlobalAttached.contains(kind)) {
            LOGGER.log(
                System.Logger.Level.WARNING,
                "applyAll: singleton ''{0}'' already attached in another window; skipping",
                kind);
            continue;
          }
          // The kind is claimed as soon as it is kept, so a second occurrence later in the same
          // layout is also dropped here.
          aGlobalAttached.add(kind);
          if (i == s.getSelected()) {
            keptSelected = kept.size();
          }
          kept.add(vd);
        }
        filtered.put(
            e.getKey(),
            RegionState.builder()
                .views(kept)
                .selected(keptSelected >= 0 ? keptSelected : 0)
                .build());
      }
    }
    // Bounds, state and the tree are carried over unchanged; only the region view lists are
    // rebuilt.
    return WindowLayout.builder()
        .primary(aLayout.isPrimary())
        .bounds(aLayout.getBounds())
        .state(aLayout.getState())
        .root(aLayout.getRoot())
        .regions(filtered)
        .build();
  }

  /**
   * Convenience: serialize a {@link WindowLayouts} to a JSON string. Returns {@code ""} if
   * {@code aLayouts} is null or serialization fails.
   */
  public static String writeJson(WindowLayouts aLayouts) {
    if (aLayouts == null) {
      return "";
    }
    try {
      return MAPPER.writeValueAsString(aLayouts);
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR,
          "Failed to serialize window layouts: " + ex.getMessage(), ex);
      // Callers get an empty string on failure, the same as for null input, so an empty result
      // cannot tell the two apart.
      return "";
    }
  }

  /**
   * Convenience: deserialize a {@link WindowLayouts} from a JSON string. Returns {@code null}
   * for null/blank input, and logs and returns {@code null} on error.
   */
  public static @Nullable WindowLayouts readJson(String aJson) {
    if (aJson == null || aJson.isBlank()) {
      return null;
    }
    try {
      // Unknown JSON properties are ignored by the mapper configuration, so layouts carrying extra
      // fields still load.
      return MAPPER.readValue(aJson, WindowLayouts.class);
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR,
          "Failed to parse window layouts: " + ex.getMessage(), ex);
      return null;
    }
  }
}
