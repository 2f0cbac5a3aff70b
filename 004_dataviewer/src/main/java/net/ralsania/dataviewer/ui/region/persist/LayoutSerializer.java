package net.ralsania.dataviewer.ui.region.persist;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.WARNING;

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
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.msp.MultiSplitLayout;
import net.ralsania.dataviewer.ui.region.PrimaryViewerWindow;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.region.RegionSplitPane;
import net.ralsania.dataviewer.ui.region.SecondaryViewerWindow;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.WindowRegistry;

import org.jspecify.annotations.Nullable;

/**
 * Captures and re-applies {@link MultiSplitLayout} split-tree layouts as
 * {@link WindowLayout} DTOs, and translates between those DTOs and
 * JSON via a Jackson {@link ObjectMapper} configured with the
 * {@link AwtModule}.
 *
 * <p>Each leaf carries an explicit {@link RegionRole}; roles are not
 * positional in DFS order.</p>
 *
 * <h2>Tab restore semantics</h2>
 * For each {@link LayoutLeaf}:
 * <ul>
 *   <li>Find the container registered under the leaf name.</li>
 *   <li>For each {@link ViewDescriptor} that survives the registry
 *       filter, look up the singleton view instance by kind via
 *       {@link ViewRegistry#get(String)} and re-add it as a tab.</li>
 *   <li>Apply the captured {@code selected} index.</li>
 * </ul>
 *
 * <h2>Multi-window</h2>
 * {@link #captureAll(WindowRegistry)} and {@link #applyAll(WindowRegistry, WindowLayouts)}
 * round-trip the primary + optional secondary windows.
 */
public final class LayoutSerializer {

    private static final System.Logger log = System.getLogger(LayoutSerializer.class.getName());

    /** Jackson mapper configured for the layout DTO graph. */
    private static final ObjectMapper MAPPER = createMapper();

    private LayoutSerializer() {}

    private static ObjectMapper createMapper() {
        ObjectMapper m = new ObjectMapper();
        m.registerModule(new AwtModule());
        // Unknown JSON fields are ignored so that layouts carrying extra fields still load; the
        // DTO classes also declare ignoreUnknown.
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        return m;
    }

    // ==============================================================
    // Capture
    // ==============================================================
    /**
     * Walks the {@link MultiSplitLayout} root of the given split pane
     * and the container set to produce a {@link WindowLayout}.
     *
     * @param aPane    the split pane to capture
     * @param aManager the region manager providing role associations
     * @return the captured layout, never {@code null}
     */
    public static WindowLayout capture(RegionSplitPane aPane, RegionManager aManager) {
        if (aPane == null || aManager == null) {
            throw new IllegalArgumentException("pane and manager must not be null");
        }
        MultiSplitLayout.Node model = aPane.getMultiSplitLayout().getModel();
        // The tree is walked first and tab state second; leaves and region entries are both keyed
        // by the region name, and unnamed containers are skipped below.
        LayoutNode root = captureNode(model, aPane, aManager);

        Map<String, RegionState> regions = new LinkedHashMap<>();
        for (UiViewContainer container : aPane.getRegions()) {
            String name = aPane.getRegionName(container);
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

    private static LayoutNode captureNode(MultiSplitLayout.Node aNode,
                                          RegionSplitPane aPane,
                                          RegionManager aManager) {
        if (aNode instanceof MultiSplitLayout.Leaf leaf) {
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
                // Dividers are not saved; buildMslNode inserts one between each pair of children
                // on restore, so [a, div, b] saves as [a, b].
                if (child instanceof MultiSplitLayout.Divider) {
                    continue; // structural only, do not persist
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

    private static RegionState captureRegionState(UiViewContainer aContainer) {
        ViewRegistry reg = ViewRegistry.get();
        List<ViewDescriptor> views = new ArrayList<>();
        int selectedOriginal = aContainer.getSelectedIndex();
        int selectedEmitted = -1;
        for (int i = 0; i < aContainer.getTabCount(); i++) {
            Component cmp = aContainer.getComponentAt(i);
            if (!(cmp instanceof AbstractView view)) {
                continue;
            }
            String kind = view.viewKind();
            if (!reg.isRegistered(kind)) {
                continue;
            }
            // Indices are remapped to the filtered list: with tabs [A, x, B] where x is skipped
            // and B selected (original 2), the stored selected is 1.
            int emittedIdx = views.size();
            views.add(ViewDescriptor.builder()
                .kind(kind)
                .id(view.viewId())
                .build());
            if (i == selectedOriginal) {
                selectedEmitted = emittedIdx;
            }
        }
        // When the selected tab was filtered out (not an AbstractView or not registered),
        // selection falls back to 0, which also applies to an empty view list.
        int selected = (selectedEmitted >= 0) ? selectedEmitted : 0;
        return RegionState.builder()
            .views(views)
            .selected(selected)
            .build();
    }

    // ==============================================================
    // Apply
    // ==============================================================
    /**
     * Rebuilds the split tree and restores tabs. Unknown view kinds
     * are logged at WARNING and skipped; layout still applies.
     *
     * @param aPane    the split pane to rebuild
     * @param aManager the region manager (role map cleared and reapplied)
     * @param aLayout  the layout to apply
     */
    public static void apply(RegionSplitPane aPane, RegionManager aManager, WindowLayout aLayout) {
        if (aPane == null || aManager == null || aLayout == null) {
            throw new IllegalArgumentException("pane, manager, and layout must not be null");
        }
        // If root is null, leave the current layout in place.
        LayoutNode rootNode = aLayout.getRoot();
        if (rootNode == null) {
            log.log(WARNING, "apply: layout root is null, leaving current layout in place");
            return;
        }

        // Clears every role and all components before rebuilding, so from here on a failure leaves
        // the pane empty instead of in its old layout.
        tearDown(aPane, aManager);

        // Build the MSL model and remember leaf ordering for tab restore.
        List<LayoutLeaf> leavesInOrder = new ArrayList<>();
        // leavesInOrder is filled in depth-first order and drives both container creation and tab
        // restore, so duplicate leaf names share a single region entry.
        MultiSplitLayout.Node model = buildMslNode(rootNode, leavesInOrder);

        // Install the new model and prepare divider bounds.
        aPane.setModel(model);
        aPane.prepareDividerBounds();

        // Create containers for each leaf and assign each leaf's role.
        Set<RegionRole> rolesSeen = EnumSet.noneOf(RegionRole.class);
        for (LayoutLeaf leaf : leavesInOrder) {
            UiViewContainer c = aPane.createContainer();
            aPane.add(c, leaf.getName());
            RegionRole role = leaf.getRole();
            if (role != null) {
                // With duplicate roles the first leaf in depth-first order keeps the role; later
                // leaves stay free regions and may be dropped below if empty.
                if (rolesSeen.add(role)) {
                    aManager.setRole(c, role);
                } else {
                    log.log(WARNING,
                        "apply: role {0} appears more than once; keeping first assignment",
                        role);
                }
            }
        }

        aPane.revalidate();
        aPane.repaint();

        // Restore tabs. The registry hands out one shared singleton
        // instance per kind, so we detach it from wherever it
        // currently lives before adding it as a tab here.
        Map<String, RegionState> regions = aLayout.getRegions();
        if (regions == null) {
            regions = new HashMap<>();
        }
        ViewRegistry registry = ViewRegistry.get();
        // Kinds already attached in this window. View kinds are
        // singletons (one instance per kind), so we refuse any leaf
        // that lists a kind we've already attached here. Without
        // this guard a malformed layout could put the same kind in
        // two leaves and we would silently move the singleton from
        // one to the other.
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
            int desiredSelected = state.getSelected();
            int actualSelected = -1;
            for (int i = 0; i < views.size(); i++) {
                ViewDescriptor vd = views.get(i);
                if (vd == null || vd.getKind() == null) {
                    continue;
                }
                String kind = vd.getKind();
                if (!registry.isRegistered(kind)) {
                    log.log(WARNING, "apply: view kind ''{0}'' is not registered; skipping", kind);
                    continue;
                }
                // The set is local to this call; cross-window duplicates are filtered earlier by
                // applyWithSingletonGuard.
                if (!singletonsAttached.add(kind)) {
                    // Kind already attached somewhere in this window;
                    // leave it where the first leaf put it.
                    log.log(WARNING, "apply: singleton ''{0}'' already attached in this window; skipping", kind);
                    continue;
                }
                AbstractView view = registry.get(kind);
                // Only this pane is searched, so a view hosted in another window's pane is not
                // detached here.
                detachFromCurrent(aPane, view);
                Icon icon = IconRegistry.getInstance().getIconForName("library");
                String title = view.viewKind();
                container.addTab(title, icon, view, title);
                // desiredSelected refers to positions in the saved list and actualSelected to
                // attached tabs; with [A, bad, B] and selected 2, B ends up selected at tab 1.
                if (i == desiredSelected) {
                    actualSelected = attachedCount;
                }
                attachedCount++;
            }
            // Set the selected tab. If the saved selection's view was
            // skipped we fall back to tab 0 when the container has
            // any tabs at all.
            if (attachedCount > 0) {
                int sel = (actualSelected >= 0) ? actualSelected : 0;
                // This guard is needed because detachFromCurrent may have taken a tab out of this
                // same container, leaving fewer tabs than attachedCount.
                if (sel < container.getTabCount()) {
                    container.setSelectedIndex(sel);
                }
            }
        }

        // Refuse to keep empty regions that have no role. Leaves
        // that carry a role are kept even when empty (the role is
        // the reason the region exists). Containers without a
        // role and without any attached tab are noise on restore.
        List<UiViewContainer> toRemove = new ArrayList<>();
        for (UiViewContainer c : aPane.getRegions()) {
            // Removals are collected first so that getRegions is not modified while it is being
            // iterated.
            if (c.getTabCount() == 0 && aManager.getRoleForRegion(c).isEmpty()) {
                toRemove.add(c);
            }
        }
        for (UiViewContainer c : toRemove) {
            // A failed removal is logged and the empty region stays.
            try {
                aPane.removeRegion(c);
            } catch (Exception ex) {
                log.log(WARNING, "apply: failed to drop empty non-role region: " + ex.getMessage(), ex);
            }
        }
    }

    private static void tearDown(RegionSplitPane aPane, RegionManager aManager) {
        for (RegionRole role : RegionRole.values()) {
            // A null container clears the role's association; every role is cleared so none can
            // point at a component that is about to be removed.
            aManager.setRole(null, role);
        }
        aPane.removeAll();
    }

    /**
     * Removes {@code aView} from whichever container currently hosts
     * it. The singleton pattern means a view can be a tab in at
     * most one container, so we stop walking once we have found it.
     */
    private static void detachFromCurrent(RegionSplitPane aPane, AbstractView aView) {
        for (UiViewContainer c : aPane.getRegions()) {
            int idx = c.getIndexOfComponent(aView);
            if (idx >= 0) {
                c.removeTabAt(idx);
                return;
            }
        }
    }

    private static MultiSplitLayout.Node buildMslNode(LayoutNode aNode, List<LayoutLeaf> aLeavesOut) {
        if (aNode instanceof LayoutLeaf leaf) {
            aLeavesOut.add(leaf);
            return new MultiSplitLayout.Leaf(
                leaf.getName() != null ? leaf.getName() : "region",
                leaf.getWeight());
        }
        if (aNode instanceof LayoutSplit split) {
            List<LayoutNode> kids = split.getChildren();
            // An empty or missing split becomes a single leaf so the model is never left with a
            // childless split; the synthetic leaf is also recorded so a container is created for
            // it.
            if (kids == null || kids.isEmpty()) {
                MultiSplitLayout.Leaf fallback = new MultiSplitLayout.Leaf(
                    "region-empty", split.getWeight());
                aLeavesOut.add(LayoutLeaf.builder()
                    .name(fallback.getName())
                    .weight(split.getWeight())
                    .build());
                return fallback;
            }
            List<MultiSplitLayout.Node> childNodes = new ArrayList<>();
            for (int i = 0; i < kids.size(); i++) {
                if (i > 0) {
                    childNodes.add(new MultiSplitLayout.Divider());
                }
                childNodes.add(buildMslNode(kids.get(i), aLeavesOut));
            }
            MultiSplitLayout.Split out = new MultiSplitLayout.Split();
            out.setRowLayout(split.isRow());
            // Split weights are clamped to 0..1, so a saved 1.5 becomes 1.0; leaf weights are
            // passed through unchanged.
            out.setWeight(Math.clamp(split.getWeight(), 0.0, 1.0));
            out.setChildren(childNodes);
            return out;
        }
        throw new IllegalStateException(
            "Unexpected LayoutNode type: " + (aNode == null ? "null" : aNode.getClass().getName()));
    }

    // ==============================================================
    // Multi-window
    // ==============================================================
    /**
     * Captures the primary window plus every registered secondary.
     */
    public static WindowLayouts captureAll(WindowRegistry aRegistry) {
        if (aRegistry == null) {
            return WindowLayouts.builder().windows(new ArrayList<>()).build();
        }
        List<WindowLayout> out = new ArrayList<>();
        PrimaryViewerWindow p = aRegistry.getPrimary();
        if (p != null) {
            WindowLayout pl = capture(p.getSplitPane(), p.getRegionManager());
            out.add(pl);
        }
        for (SecondaryViewerWindow s : aRegistry.getSecondaries()) {
            WindowLayout sl = capture(s.getSplitPane(), s.getRegionManager());
            // capture always marks its result as primary, so each secondary is rebuilt with
            // primary=false and the frame bounds and extended state added.
            WindowLayout withBounds = WindowLayout.builder()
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
     * Rebuilds the primary + secondary windows from a captured
     * {@link WindowLayouts}. Singleton views attached on the primary
     * stay there: the tab-restore guard refuses to attach the same
     * view kind twice.
     */
    public static void applyAll(WindowRegistry aRegistry, WindowLayouts aLayouts) {
        if (aRegistry == null || aLayouts == null || aLayouts.getWindows() == null) {
            return;
        }
        PrimaryViewerWindow primary = aRegistry.getPrimary();
        if (primary == null) {
            log.log(ERROR, "applyAll: no primary window registered; skipping");
            return;
        }
        // Pull the primary out first so we always apply primary before
        // any secondary, regardless of how the list is ordered.
        WindowLayout primaryEntry = null;
        List<WindowLayout> secondaryEntries = new ArrayList<>();
        for (WindowLayout wl : aLayouts.getWindows()) {
            if (wl == null) {
                continue;
            }
            // Only the first primary entry is treated as primary; any later entries flagged
            // primary are opened as secondary windows.
            if (wl.isPrimary() && primaryEntry == null) {
                primaryEntry = wl;
            } else {
                secondaryEntries.add(wl);
            }
        }
        if (primaryEntry == null) {
            log.log(ERROR, "applyAll: no primary entry in layouts; keeping current layout");
            return;
        }
        // Single "already attached" set, shared across the primary
        // and every secondary in this round. View kinds are
        // singletons (one instance per kind), so once a kind has
        // been placed somewhere we never place it twice even if the
        // layout file lists it in several windows.
        Set<String> alreadyAttached = new HashSet<>();
        applyWithSingletonGuard(primary.getSplitPane(), primary.getRegionManager(), primaryEntry, alreadyAttached);
        for (WindowLayout wl : secondaryEntries) {
            // Each remaining entry opens a new secondary window; windows that are already open are
            // not reused or closed here.
            SecondaryViewerWindow s = aRegistry.registerSecondary(
                wl.getBounds(),
                wl.getState() != null ? wl.getState() : 0);
            applyWithSingletonGuard(s.getSplitPane(), s.getRegionManager(), wl, alreadyAttached);
            s.getFrame().setVisible(true);
        }
    }

    /**
     * Applies one {@link WindowLayout} while honoring singletons
     * across all windows. Views listed in {@code aGlobalAttached}
     * have been placed already; the helper filters them out of
     * the layout before delegating to {@link #apply}.
     *
     * @param aPane           the split pane to restore into
     * @param aManager        the region manager for role assignment
     * @param aLayout         the layout to apply
     * @param aGlobalAttached in/out set of view kinds already
     *                        attached somewhere; updated as this
     *                        call attaches new ones
     */
    private static void applyWithSingletonGuard(RegionSplitPane aPane,
                                                RegionManager aManager,
                                                WindowLayout aLayout,
                                                Set<String> aGlobalAttached) {
        if (aLayout == null) {
            return;
        }
        Map<String, RegionState> regions = aLayout.getRegions();
        Map<String, RegionState> filtered = new LinkedHashMap<>();
        if (regions != null) {
            ViewRegistry reg = ViewRegistry.get();
            for (Map.Entry<String, RegionState> e : regions.entrySet()) {
                RegionState s = e.getValue();
                if (s == null || s.getViews() == null) {
                    // Entries with no views pass through unchanged; apply already skips null
                    // states and null view lists.
                    filtered.put(e.getKey(), s);
                    continue;
                }
                List<ViewDescriptor> kept = new ArrayList<>();
                for (ViewDescriptor vd : s.getViews()) {
                    if (vd == null || vd.getKind() == null) {
                        continue;
                    }
                    String kind = vd.getKind();
                    if (!reg.isRegistered(kind)) {
                        log.log(WARNING, "applyAll: view kind ''{0}'' is not registered; skipping", kind);
                        continue;
                    }
                    // A kind is claimed when it is kept here, before apply runs, so a view that
                    // apply later skips still blocks the other windows.
                    if (aGlobalAttached.contains(kind)) {
                        log.log(WARNING,
                            "applyAll: singleton ''{0}'' already attached in another window; skipping",
                            kind);
                        continue;
                    }
                    aGlobalAttached.add(kind);
                    kept.add(vd);
                }
                // selected is copied unchanged while kept may be shorter, so it can point at a
                // different view; apply only remaps selection within its own list.
                filtered.put(e.getKey(), RegionState.builder().views(kept).selected(s.getSelected()).build());
            }
        }
        WindowLayout scoped = WindowLayout.builder()
            .primary(aLayout.isPrimary())
            .bounds(aLayout.getBounds())
            .state(aLayout.getState())
            .root(aLayout.getRoot())
            .regions(filtered)
            .build();
        apply(aPane, aManager, scoped);
    }

    /** JSON serialization. */
    public static String writeJson(WindowLayouts aLayouts) {
        if (aLayouts == null) {
            // The empty string serves both as the null result and as the failure result; readJson
            // maps blank input back to null.
            return "";
        }
        try {
            return MAPPER.writeValueAsString(aLayouts);
        } catch (Exception ex) {
            log.log(ERROR, "Failed to serialize window layouts: " + ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * JSON deserialization. Returns {@code null} when {@code aJson} is
     * {@code null}, blank or cannot be parsed.
     */
    public static @Nullable WindowLayouts readJson(String aJson) {
        if (aJson == null || aJson.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(aJson, WindowLayouts.class);
        } catch (Exception ex) {
            log.log(ERROR, "Failed to parse window layouts: " + ex.getMessage(), ex);
            return null;
        }
    }
}
