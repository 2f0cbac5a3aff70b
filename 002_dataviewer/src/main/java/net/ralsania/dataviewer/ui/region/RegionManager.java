package net.ralsania.dataviewer.ui.region;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.region.persist.LayoutSerializer;
import net.ralsania.dataviewer.ui.region.persist.WindowLayout;
import net.ralsania.swingx.msp.MultiSplitLayout;

import org.jspecify.annotations.Nullable;

/**
 * Editor-region authority. Composes over a {@link RegionSplitPane} (which itself wraps
 * {@link net.ralsania.swingx.msp.MultiSplitLayout MultiSplitLayout}); does not extend it. Owns
 * editor-region semantics: open / attach / close / split / merge / drag-move / persist.
 *
 * <p><b>Mutation thread:</b> mutating methods expect to run on the Swing EDT; most of them
 * check this via {@code assertEdt()}.
 *
 * <p><b>Public API surface.</b> The methods exposed here cover three concerns: open/close
 * of views, region lifecycle (split/merge/maximize/close), and persistence
 * ({@link #captureLayout()} / {@link #applyLayout(WindowLayout)}).
 */
public class RegionManager {

    private static final Logger LOGGER = System.getLogger(RegionManager.class.getName());

    private final RegionSplitPane splitPane;
    /** Reverse role lookup — at most one region per role. EnumMap for cheap ordering. */
    private final Map<RegionRole, UiViewContainer> roleTable = new EnumMap<>(RegionRole.class);
    /** The container the user most recently interacted with. */
    private @Nullable UiViewContainer activeContainer;

    /**
     * Per-region weight stash for {@link #maximizeActive()} / {@link #restoreFromMaximize()}.
     * Keyed by region name. Null means the workspace is "restored".
     */
    private @Nullable Map<String, Double> maximizedWeightStash;

    /** AWT-wide focus-owner tracker installed once. */
    private static final AtomicBoolean GLOBAL_FOCUS_TRACKER_INSTALLED = new AtomicBoolean(false);

    /**
     * Creates a manager over a fresh {@link RegionSplitPane}.
     */
    public RegionManager() {
        this(new RegionSplitPane());
    }

    public RegionManager(RegionSplitPane aSplitPane) {
        if (aSplitPane == null) {
            throw new IllegalArgumentException("splitPane must not be null");
        }
        splitPane = aSplitPane;
        // The pane gets a back-reference to this manager; each container reports its manager
        // through getRegionManager.
        splitPane.setRegionManager(this);
    }

    /**
     * Build the default editor split with the canonical NAV / ED / INFO roles. When
     * {@code aIncludeInfo} is false only NAV + ED are wired.
     *
     * <p>Throws {@code IllegalStateException} if a layout has already been built; callers
     * wanting to reset should use a fresh {@code RegionManager} or {@code applyLayout(...)}.
     *
     */
    public void buildDefaultLayout(boolean aIncludeInfo) {
        assertEdt();
        // Either a bound role or a component already in the pane counts as built, so a second call
        // never stacks a new tree over the old one.
        if (!roleTable.isEmpty() || splitPane.getComponentCount() > 0) {
            throw new IllegalStateException("buildDefaultLayout called but layout already built");
        }
        String navName = genName();
        String edName = genName();
        @Nullable String infoName = aIncludeInfo ? genName() : null;

        // Weights are relative within each Split. Example with INFO: NAV 0.2 beside a 0.8 column
        // that holds ED 0.7 and INFO 0.3.
        MultiSplitLayout.Leaf navLeaf = new MultiSplitLayout.Leaf(navName, 0.2);
        MultiSplitLayout.Node root;
        if (aIncludeInfo) {
            MultiSplitLayout.Leaf edLeaf = new MultiSplitLayout.Leaf(edName, 0.7);
            MultiSplitLayout.Leaf infoLeaf = new MultiSplitLayout.Leaf(Objects.requireNonNull(infoName), 0.3);
            MultiSplitLayout.Split right = new MultiSplitLayout.Split(null, true,
                    0.8, new MultiSplitLayout.Node[]{edLeaf, new MultiSplitLayout.Divider(), infoLeaf});
            MultiSplitLayout.Split r = new MultiSplitLayout.Split(null, true,
                    1.0, new MultiSplitLayout.Node[]{navLeaf, new MultiSplitLayout.Divider(), right});
            root = r;
        } else {
            MultiSplitLayout.Leaf edLeaf = new MultiSplitLayout.Leaf(edName, 0.8);
            MultiSplitLayout.Split r = new MultiSplitLayout.Split(null, true,
                    1.0, new MultiSplitLayout.Node[]{navLeaf, new MultiSplitLayout.Divider(), edLeaf});
            root = r;
        }
        // The model is set before any container is added, so each add can place its container on
        // the leaf with the matching name.
        splitPane.setModel(root);
        // prepareDividerBounds runs after setModel and before the adds, against the new tree.
        splitPane.prepareDividerBounds();

        UiViewContainer navC = splitPane.createContainer();
        splitPane.add(navC, navName);
        roleTable.put(RegionRole.NAVIGATOR, navC);

        UiViewContainer edC = splitPane.createContainer();
        splitPane.add(edC, edName);
        roleTable.put(RegionRole.EDITOR, edC);

        if (aIncludeInfo) {
            UiViewContainer infoC = splitPane.createContainer();
            splitPane.add(infoC, Objects.requireNonNull(infoName));
            roleTable.put(RegionRole.INFO, infoC);
        }

        splitPane.revalidate();
        splitPane.repaint();
    }

    /** Returns the region bound to {@code aRole}, or {@code null} if none is wired. */
    public @Nullable UiViewContainer getRegionForRole(@Nullable RegionRole aRole) {
        return (aRole != null) ? roleTable.get(aRole) : null;
    }

    /** Reverse lookup: returns the role bound to {@code aContainer}, or empty if none. */
    public Optional<RegionRole> getRoleForRegion(@Nullable UiViewContainer aContainer) {
        if (aContainer == null) {
            return Optional.empty();
        }
        for (Map.Entry<RegionRole, UiViewContainer> e : roleTable.entrySet()) {
            if (e.getValue() == aContainer) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Bind {@code aContainer} to {@code aRole}, dropping any other role the container held.
     * Pass a {@code null} container to clear the role. Throws {@code IllegalStateException}
     * when the role is already bound to a different region.
     *
     */
    public void setRole(@Nullable UiViewContainer aContainer, @Nullable RegionRole aRole) {
        if (aRole == null) {
            throw new IllegalArgumentException("role must not be null");
        }
        if (aContainer == null) {
            roleTable.remove(aRole);
            return;
        }
        // A role may be held by at most one region.
        UiViewContainer existing = roleTable.get(aRole);
        // Rebinding a role to the container that already holds it is allowed; it only drops that
        // container's other roles.
        if (existing != null && existing != aContainer) {
            throw new IllegalStateException("Role " + aRole + " already assigned to another region");
        }
        // Remove any prior role for THIS container first (so a re-set replaces).
        roleTable.entrySet().removeIf(e -> e.getValue() == aContainer);
        roleTable.put(aRole, aContainer);
    }

    /**
     * Walk Split-direction paths from the root to {@code aContainer}. Returns dot-separated
     * segments using left/right for horizontal Splits and top/bottom for vertical Splits, or
     * {@code null} when the container is not in the split tree.
     *
     */
    public @Nullable String pathOf(@Nullable UiViewContainer aContainer) {
        if (aContainer == null) {
            return null;
        }
        String name = splitPane.getRegionName(aContainer);
        if (name == null) {
            return null;
        }
        MultiSplitLayout.Node model = splitPane.getMultiSplitLayout().getModel();
        java.util.List<String> segs = new java.util.ArrayList<>();
        if (appendPath(model, name, segs)) {
            return String.join(".", segs);
        }
        return null;
    }

    private boolean appendPath(MultiSplitLayout.Node aNode, String aTargetName, java.util.List<String> aOut) {
        if (aNode instanceof MultiSplitLayout.Leaf leaf) {
            return aTargetName.equals(leaf.getName());
        }
        if (aNode instanceof MultiSplitLayout.Split split) {
            java.util.List<MultiSplitLayout.Node> nonDivider = new java.util.ArrayList<>();
            for (MultiSplitLayout.Node c : split.getChildren()) {
                if (!(c instanceof MultiSplitLayout.Divider)) {
                    nonDivider.add(c);
                }
            }
            // Only the last child of a split with two or more children is "right"/"bottom";
            // every other child is "left"/"top".
            for (int i = 0; i < nonDivider.size(); i++) {
                MultiSplitLayout.Node child = nonDivider.get(i);
                String seg;
                if (split.isRowLayout()) {
                    // With two or more children only the last one is "right"; with a single child
                    // it is "left". Example: three columns A|B|C give "left", "left", "right".
                    seg = (i == (nonDivider.size() - 1) && nonDivider.size() >= 2) ? "right" : "left";
                } else {
                    seg = (i == (nonDivider.size() - 1) && nonDivider.size() >= 2) ? "bottom" : "top";
                }
                aOut.add(seg);
                if (appendPath(child, aTargetName, aOut)) {
                    return true;
                }
                // Backtrack: drop this segment when the target is not under this child, so only
                // the winning path stays in aOut.
                aOut.remove(aOut.size() - 1);
            }
        }
        return false;
    }

    /**
     * Pick a region for a new editor. Resolution order: role-table lookup → path
     * step-down → first leaf below the reached node → first region. Path syntax matches
     * {@link #pathOf(UiViewContainer)}.
     *
     */
    public @Nullable UiViewContainer resolveRegion(@Nullable RegionRole aRoleHint, @Nullable String aPathHint) {
        if (aRoleHint != null) {
            UiViewContainer c = roleTable.get(aRoleHint);
            if (c != null) {
                return c;
            }
        }
        MultiSplitLayout.Node model = splitPane.getMultiSplitLayout().getModel();
        if (model == null) {
            return null;
        }
        java.util.List<String> segments = new java.util.ArrayList<>();
        if (aPathHint != null && !aPathHint.isBlank()) {
            segments.addAll(Arrays.asList(aPathHint.split("\\.")));
        }
        MultiSplitLayout.Node current = model;
        // Each segment moves one Split level down. Walking stops at a leaf, at an unknown segment,
        // or when the segment's axis does not match the split, leaving current on the last node
        // reached.
        for (String seg : segments) {
            if (current instanceof MultiSplitLayout.Leaf) {
                break;
            }
            if (!(current instanceof MultiSplitLayout.Split split)) {
                break;
            }
            java.util.List<MultiSplitLayout.Node> nonDivider = new java.util.ArrayList<>();
            for (MultiSplitLayout.Node n : split.getChildren()) {
                if (!(n instanceof MultiSplitLayout.Divider)) {
                    nonDivider.add(n);
                }
            }
            // A split with one non-divider child consumes the segment without branching; with
            // none, the walk stops where it is.
            if (nonDivider.size() < 2) {
                // Defensive step-down: malformed tree
                if (nonDivider.isEmpty()) {
                    break;
                }
                current = nonDivider.get(0);
                continue;
            }
            boolean row = split.isRowLayout();
            MultiSplitLayout.Node picked;
            if (row) {
                if ("left".equals(seg)) {
                    picked = nonDivider.get(0);
                } else if ("right".equals(seg)) {
                    // "right" and "bottom" always mean the last child, matching pathOf, where only
                    // the last child gets that name.
                    picked = nonDivider.get(nonDivider.size() - 1);
                } else {
                    break;
                }
            } else {
                if ("top".equals(seg)) {
                    picked = nonDivider.get(0);
                } else if ("bottom".equals(seg)) {
                    picked = nonDivider.get(nonDivider.size() - 1);
                } else {
                    break;
                }
            }
            current = picked;
        }
        if (current instanceof MultiSplitLayout.Leaf leaf) {
            return splitPane.getContainerForName(leaf.getName());
        }
        // Path didn't terminate at a leaf — descend taking the first non-divider child.
        UiViewContainer walked = walkDownPreferringFirst(current);
        if (walked != null) {
            return walked;
        }
        List<UiViewContainer> regions = splitPane.getRegions();
        return regions.isEmpty() ? null : regions.get(0);
    }

    private @Nullable UiViewContainer walkDownPreferringFirst(MultiSplitLayout.@Nullable Node aNode) {
        MultiSplitLayout.Node cur = aNode;
        while (cur != null) {
            if (cur instanceof MultiSplitLayout.Leaf leaf) {
                return splitPane.getContainerForName(leaf.getName());
            }
            if (!(cur instanceof MultiSplitLayout.Split split)) {
                return null;
            }
            MultiSplitLayout.Node firstNonDivider = null;
            for (MultiSplitLayout.Node child : split.getChildren()) {
                if (!(child instanceof MultiSplitLayout.Divider)) {
                    firstNonDivider = child;
                    break;
                }
            }
            if (firstNonDivider == null) {
                return null;
            }
            cur = firstNonDivider;
        }
        return null;
    }

    /**
     * Open {@code aView} into a region. If the view's kind is a registered singleton and
     * already attached, focuses its existing tab. Otherwise resolves a region via
     * {@code aRoleHint} / {@code aPathHint} and inserts a tab.
     *
     */
    public void openView(AbstractView aView, RegionRole aRoleHint, String aPathHint) {
        if (aView == null) {
            return;
        }
        assertEdt();
        String kind = aView.viewKind();
        // A registered view kind is treated as a singleton, so a second open focuses the existing
        // tab instead of adding one.
        boolean singleton = ViewRegistry.get().isRegistered(kind);

        if (singleton) {
            UiViewContainer attached = findContainerFor(aView);
            if (attached != null) {
                attached.setSelectedComponent(aView);
                return;
            }
        }

        // Active-container placement: only when caller did not supply a hint
        // (role or path).
        UiViewContainer target;
        // The active container is used only when neither hint is given and it is still attached.
        // Any hint, even a blank path, goes through resolveRegion instead.
        if (aRoleHint == null && aPathHint == null
                && activeContainer != null && splitPane.getRegionName(activeContainer) != null) {
            target = activeContainer;
        } else {
            target = resolveRegion(aRoleHint, aPathHint);
        }
        if (target == null) {
            LOGGER.log(Level.WARNING, "openView: no region resolved for view {0}", kind);
            return;
        }
        attachViewToContainer(aView, target);
    }

    /**
     * Show the singleton tab for {@code aViewKind}, lazily attaching it. If the kind is
     * already attached, focuses the existing tab. Otherwise resolves a region using the
     * view's declared preferred role / path hint and inserts the view as a fresh tab.
     * No-op if the kind is not registered in {@link ViewRegistry}.
     */
    public void showSingleton(String aViewKind) {
        assertEdt();
        if (aViewKind == null) {
            return;
        }
        ViewRegistry registry = ViewRegistry.get();
        if (!registry.isRegistered(aViewKind)) {
            LOGGER.log(registry.levelForUnregistered(aViewKind), "showSingleton: kind {0} not registered", aViewKind);
            return;
        }
        AbstractView view = registry.get(aViewKind);
        // Already in tree somewhere → just focus it.
        UiViewContainer attached = findContainerFor(view);
        if (attached != null) {
            attached.setSelectedComponent(view);
            return;
        }
        // Resolve placement: preferredRole first, then path hint, then first region.
        RegionRole role = view.preferredRole();
        UiViewContainer target;
        // A role already bound wins; an unbound role creates a new region through a split instead
        // of reusing an unrelated one.
        if (role != null) {
            UiViewContainer existing = roleTable.get(role);
            if (existing != null) {
                target = existing;
            } else {
                // Role-driven region materialisation: split a sensible source region in the
                // indicated direction and bind the new container to the role so subsequent
                // openView(role=...) calls land in the same place.
                target = materializeRoleRegion(role);
            }
        } else {
            target = resolveRegion(null, view.preferredPath());
            // resolveRegion already falls back to the first region; this check repeats it for the
            // case where the model is null.
            if (target == null) {
                List<UiViewContainer> regions = splitPane.getRegions();
                target = regions.isEmpty() ? null : regions.get(0);
            }
        }
        if (target == null) {
            LOGGER.log(Level.WARNING, "showSingleton({0}): no target region available", aViewKind);
            return;
        }
        attachViewToContainer(view, target);
    }

    /**
     * Close the singleton tab for {@code aViewKind}. Honours {@link AbstractView#canClose()}
     * and {@link AbstractView#confirmClose()}. Returns {@code true} when the tab was removed
     * (and the empty region dropped, if applicable), {@code false} if cancelled or not
     * currently attached.
     *
     */
    public boolean hideSingleton(String aViewKind) {
        assertEdt();
        if (aViewKind == null) {
            return false;
        }
        ViewRegistry registry = ViewRegistry.get();
        if (!registry.isRegistered(aViewKind)) {
            return false;
        }
        AbstractView view = registry.get(aViewKind);
        UiViewContainer attached = findContainerFor(view);
        if (attached == null) {
            return false;
        }
        if (!view.canClose()) {
            return false;
        }
        if (!view.confirmClose()) {
            return false;
        }
        // The owner and index are looked up again after confirmClose, because the confirmation can
        // run UI code that moves or removes the tab.
        UiViewContainer owner = findContainerFor(view);
        int idx = (owner == null) ? -1 : owner.getIndexOfComponent(view);
        if (owner == null || idx < 0) {
            return false;
        }
        // The tab is removed before notifyOnClose and close(), so the view is already out of the
        // tree when its close hooks run.
        owner.removeTabAt(idx);
        UiViewContainer.notifyOnClose(view);
        view.close();
        // Only a region left empty is passed on; dropEmptyRegion then keeps NAVIGATOR and EDITOR
        // regions.
        if (owner.getTabCount() == 0) {
            dropEmptyRegion(owner);
        }
        return true;
    }

    /**
     * Drop {@code aRegion} if it has gone empty. Honours the {@link RegionRole} contract: a
     * NAVIGATOR or EDITOR region NEVER drops (the split stays, the role is preserved). For
     * any other region the region is dropped from the split and its role binding is cleared.
     *
     */
    public void dropEmptyRegion(UiViewContainer aRegion) {
        assertEdt();
        // A region that still has tabs is never dropped.
        if (aRegion.getTabCount() != 0) {
            return;
        }
        Optional<RegionRole> role = getRoleForRegion(aRegion);
        // A region with no role is removed directly.
        if (role.isEmpty()) {
            splitPane.removeRegion(aRegion);
            return;
        }
        // NAVIGATOR and EDITOR regions stay in the split and keep their role even when empty.
        if (role.get() == RegionRole.NAVIGATOR || role.get() == RegionRole.EDITOR) {
            // NAV and ED never drop their region.
            return;
        }
        // Non-protected role + empty → drop.
        roleTable.remove(role.get());
        splitPane.removeRegion(aRegion);
    }

    /**
     * @return {@code true} when {@code aViewKind} is a registered singleton whose view is
     *         currently attached to a region. Returns {@code false} for unregistered kinds.
     */
    public boolean isAttached(String aViewKind) {
        if (aViewKind == null) {
            return false;
        }
        ViewRegistry registry = ViewRegistry.get();
        if (!registry.isRegistered(aViewKind)) {
            return false;
        }
        AbstractView view = registry.get(aViewKind);
        return findContainerFor(view) != null;
    }

    /** Sweeps every region for the given view. */
    public @Nullable UiViewContainer findContainerFor(@Nullable AbstractView aView) {
        if (aView == null) {
            return null;
        }
        for (UiViewContainer c : splitPane.getRegions()) {
            if (c.getIndexOfComponent(aView) >= 0) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return true when {@link #splitRegion(UiViewContainer, SplitDirection)} would succeed.
     */
    public boolean canSplit(UiViewContainer aSource, SplitDirection aDir) {
        if (aSource == null || aDir == null) {
            return false;
        }
        // Source must be a live region in this split pane.
        return splitPane.getRegionName(aSource) != null;
    }

    /**
     * Split {@code aSource} in {@code aDir}. Creates a fresh empty region, splices it next
     * to {@code aSource} per {@code aDir}, and returns the new container. No role is bound
     * to the new region.
     *
     * <p>Throws {@code IllegalStateException} when the source is not in the split pane.
     *
     */
    public UiViewContainer splitRegion(UiViewContainer aSource, SplitDirection aDir) {
        assertEdt();
        if (!canSplit(aSource, aDir)) {
            throw new IllegalStateException("splitRegion: cannot split (source not attached)");
        }
        UiViewContainer fresh = splitPane.splitRegion(aSource, aDir);
        // A split changes the leaf set, so any stashed maximize weights are discarded.
        clearMaximizeState();
        return fresh;
    }

    /**
     * @return true when {@link #mergeRegions(UiViewContainer, UiViewContainer)} would succeed.
     *         Refuses if it would erase the NAVIGATOR or EDITOR region, if fewer than two
     *         regions would remain, or if the source/target are not both attached and distinct.
     */
    public boolean canMerge(UiViewContainer aSource, UiViewContainer aTarget) {
        if (aSource == null || aTarget == null || aSource == aTarget) {
            return false;
        }
        if (splitPane.getRegionName(aSource) == null || splitPane.getRegionName(aTarget) == null) {
            return false;
        }
        // At least 2 regions must remain after removing the source.
        java.util.List<UiViewContainer> regions = splitPane.getRegions();
        // Example: with three regions, two remain after the merge and it is allowed; with two
        // regions only one would remain and it is refused.
        if ((regions.size() - 1) < 2) {
            return false;
        }
        // Role-presence check: a bound NAVIGATOR or EDITOR role must still have a holder
        // after the merge.
        Optional<RegionRole> sRole = getRoleForRegion(aSource);
        Optional<RegionRole> tRole = getRoleForRegion(aTarget);
        // A role that is not bound at all counts as present, so a layout without NAVIGATOR or
        // EDITOR never blocks a merge on that role.
        boolean navStillThere = !roleTable.containsKey(RegionRole.NAVIGATOR)
                || containsRolePostMerge(RegionRole.NAVIGATOR, aSource, aTarget, sRole, tRole);
        boolean edStillThere = !roleTable.containsKey(RegionRole.EDITOR)
                || containsRolePostMerge(RegionRole.EDITOR, aSource, aTarget, sRole, tRole);
        // INFO is optional — never enforce it.
        return navStillThere && edStillThere;
    }

    /** Returns true when {@code aRole} still has a holder after a hypothetical merge. */
    private boolean containsRolePostMerge(RegionRole aRole, UiViewContainer aSource, UiViewContainer aTarget,
            Optional<RegionRole> aSourceRole, Optional<RegionRole> aTargetRole) {
        UiViewContainer holder = roleTable.get(aRole);
        if (holder == null) {
            return false;
        }
        if (holder != aSource && holder != aTarget) {
            // Role lives outside the merging pair — survives trivially.
            return true;
        }
        // Holder is one of the merging pair. The merged survivor inherits {@code aRole} iff
        // the rehome rule resolves the pair's roles to {@code aRole}.
        RegionRole merged = resolveMergedRole(aSourceRole.orElse(null), aTargetRole.orElse(null));
        return merged == aRole;
    }

    /** Role-rehome rule: NAV &gt; ED &gt; INFO &gt; null. */
    private static @Nullable RegionRole resolveMergedRole(@Nullable RegionRole aSourceRole,
            @Nullable RegionRole aTargetRole) {
        if (aSourceRole == null) {
            return aTargetRole;
        }
        if (aTargetRole == null) {
            return aSourceRole;
        }
        // Lower number wins; on equal priority the source role is kept. Example: source INFO (2),
        // target EDITOR (1) gives EDITOR.
        return priority(aSourceRole) <= priority(aTargetRole) ? aSourceRole : aTargetRole;
    }

    private static int priority(RegionRole aRole) {
        return switch (aRole) {
            case NAVIGATOR -> 0;
            case EDITOR -> 1;
            case INFO -> 2;
        };
    }

    /**
     * Move every tab from {@code aSource} into {@code aTarget} (preserving order), then
     * remove {@code aSource} from the split pane.
     *
     * <p><b>Role rehoming.</b> The post-merge role, bound to the target, is whichever of
     * the source's and target's roles has the highest priority.
     * Priorities: NAVIGATOR &gt; EDITOR &gt; INFO.
     *
     */
    public void mergeRegions(UiViewContainer aSource, UiViewContainer aTarget) {
        assertEdt();
        if (!canMerge(aSource, aTarget)) {
            throw new IllegalStateException("mergeRegions: canMerge returned false");
        }
        // Drain source tabs into target, preserving tab-component + metadata.
        while (aSource.getTabCount() > 0) {
            int idx = 0;
            String title = aSource.getTitleAt(idx);
            Icon icon = aSource.getIconAt(idx);
            Component cmp = aSource.getComponentAt(idx);
            String tip = aSource.getToolTipTextAt(idx);
            // All tab metadata is read before the detach, because after detachTabForReparent the
            // index no longer refers to this tab.
            Component tabComp = aSource.getTabComponentAt(idx);
            // Detach without firing onClose — this is a reparent, not a close.
            aSource.detachTabForReparent(idx);
            int newIdx = aTarget.getTabCount();
            // Appending at the current count keeps the drained tabs after the target's own tabs,
            // in source order.
            aTarget.insertTab(title, icon, cmp, tip, newIdx);
            if (tabComp != null) {
                aTarget.setTabComponentAt(newIdx, tabComp);
            }
        }
        // Role rehoming: pick the winning role among {src, tgt}; bind it to target.
        Optional<RegionRole> sRole = getRoleForRegion(aSource);
        Optional<RegionRole> tRole = getRoleForRegion(aTarget);
        RegionRole finalRole = resolveMergedRole(sRole.orElse(null), tRole.orElse(null));
        // Both old bindings are removed before the winner is put back, so the target ends up with
        // exactly one role and the source with none.
        sRole.ifPresent(roleTable::remove);
        tRole.ifPresent(roleTable::remove);
        if (finalRole != null) {
            roleTable.put(finalRole, aTarget);
        }
        // The cursor moves to the target so it does not point at a region that is about to leave
        // the split.
        if (activeContainer == aSource) {
            activeContainer = aTarget;
        }
        clearMaximizeState();
        // The source is removed last, after its tabs and role have been moved out.
        splitPane.removeRegion(aSource);
    }

    /**
     * Toolbar-driven region close. Refuses if the region is NAVIGATOR or EDITOR, has no merge
     * target, or the merge is refused. Otherwise finds the merge target via the leaf's sibling
     * and calls {@link #mergeRegions}.
     *
     */
    public void closeRegion(UiViewContainer aRegion) {
        assertEdt();
        if (aRegion == null) {
            return;
        }
        Optional<RegionRole> prot = protectedRoleOf(aRegion);
        if (prot.isPresent()) {
            LOGGER.log(Level.WARNING, "closeRegion: refusing to close protected {0} region", prot.get());
            return;
        }
        UiViewContainer target = findMergeTarget(aRegion);
        if (target == null) {
            LOGGER.log(Level.WARNING, "closeRegion: no merge target found");
            return;
        }
        if (!canMerge(aRegion, target)) {
            LOGGER.log(Level.WARNING, "closeRegion: canMerge refused; leaving region in place");
            return;
        }
        mergeRegions(aRegion, target);
    }

    /**
     * Locate the merge target for {@code aRegion}: the leaf's sibling at the same Split level.
     * Returns the sibling-leaf container, or descends to the first leaf in the sibling subtree.
     *
     */
    public @Nullable UiViewContainer findMergeTarget(UiViewContainer aRegion) {
        if (aRegion == null) {
            return null;
        }
        String name = splitPane.getRegionName(aRegion);
        if (name == null) {
            return null;
        }
        MultiSplitLayout.Leaf leaf = splitPane.getMultiSplitLayout().getLeafForName(name);
        if (leaf == null) {
            return null;
        }
        MultiSplitLayout.Split parent = leaf.getParent();
        if (parent == null) {
            return null;
        }
        java.util.List<MultiSplitLayout.Node> kids = parent.getChildren();
        // Excluding Divider wrappers, find leaf's position; prefer the next sibling, else the previous.
        java.util.List<MultiSplitLayout.Node> nonDiv = new java.util.ArrayList<>();
        int myIdx = -1;
        for (MultiSplitLayout.Node n : kids) {
            if (n instanceof MultiSplitLayout.Divider) {
                continue;
            }
            if (n == leaf) {
                myIdx = nonDiv.size();
            }
            nonDiv.add(n);
        }
        // A leaf alone in its parent has no sibling to merge into, so null is returned.
        if (myIdx < 0 || nonDiv.size() < 2) {
            return null;
        }
        MultiSplitLayout.Node sibling = null;
        // The next sibling is preferred; the last child falls back to the previous one.
        if (myIdx + 1 < nonDiv.size()) {
            sibling = nonDiv.get(myIdx + 1);
        } else if (myIdx - 1 >= 0) {
            sibling = nonDiv.get(myIdx - 1);
        }
        if (sibling == null) {
            return null;
        }
        // When the sibling is a Split, the first leaf found by always taking the first child is
        // used.
        return firstLeafInSubtree(sibling);
    }

    private @Nullable UiViewContainer firstLeafInSubtree(MultiSplitLayout.@Nullable Node aNode) {
        MultiSplitLayout.Node cur = aNode;
        while (cur != null) {
            if (cur instanceof MultiSplitLayout.Leaf l) {
                return splitPane.getContainerForName(l.getName());
            }
            if (!(cur instanceof MultiSplitLayout.Split s)) {
                break;
            }
            MultiSplitLayout.Node next = null;
            for (MultiSplitLayout.Node c : s.getChildren()) {
                if (!(c instanceof MultiSplitLayout.Divider)) {
                    next = c;
                    break;
                }
            }
            cur = next;
        }
        return null;
    }

    /**
     * If {@code aRegion} is empty, remove it. In the primary window a protected region is
     * refilled from a role-less region instead, and at least two regions are kept. In any
     * other window the last empty region disposes the window.
     *
     */
    public void autoRemoveIfEmpty(UiViewContainer aRegion) {
        assertEdt();
        if (aRegion == null) {
            return;
        }
        if (aRegion.getTabCount() > 0) {
            return;
        }
        Optional<ViewerWindow> owner = WindowRegistry.get().findWindowForManager(this);
        // When no window owns this manager it is treated as primary, so a region removal never
        // disposes a window.
        boolean primary = owner.map(ViewerWindow::isPrimary)
                                .orElse(Boolean.TRUE);
        if (primary) {
            Optional<RegionRole> prot = protectedRoleOf(aRegion);
            if (prot.isPresent()) {
                // Keep the role's region: move a role-less region's tabs in, then remove
                // that donor region.
                tryRehydrateEmptyRoleRegion(aRegion);
                return;
            }
            // Leaf-collapse — keep at least 2 regions.
            List<UiViewContainer> regions = splitPane.getRegions();
            // Example: with three regions the empty one goes and two remain; with two it stays.
            if ((regions.size() - 1) < 2) {
                return;
            }
            removeRegionInternal(aRegion);
            return;
        }
        // Secondary window: never leave the workspace with zero regions.
        List<UiViewContainer> regions = splitPane.getRegions();
        // In a secondary window the last region is never removed on its own; the whole window is
        // disposed instead.
        if (regions.size() <= 1) {
            // Last empty region close → dispose the workspace window.
            ViewerWindow vw = owner.orElse(null);
            if (vw != null) {
                // A failure while disposing is logged and not rethrown, so the event that emptied
                // the region still completes.
                try {
                    vw.dispose();
                } catch (Exception ex) {
                    LOGGER.log(Level.ERROR, ex.getMessage(), ex);
                }
            }
            return;
        }
        removeRegionInternal(aRegion);
    }

    private void tryRehydrateEmptyRoleRegion(UiViewContainer aEmpty) {
        // Find a role-less region with content to give up.
        UiViewContainer donor = null;
        for (UiViewContainer r : splitPane.getRegions()) {
            // The donor must have no role and at least one tab, so protected and INFO regions are
            // never emptied to refill another one.
            if (r != aEmpty && getRoleForRegion(r).isEmpty() && r.getTabCount() > 0) {
                donor = r;
                break;
            }
        }
        if (donor == null) {
            // No non-role donor — leave the empty role region alone.
            return;
        }
        while (donor.getTabCount() > 0) {
            String title = donor.getTitleAt(0);
            Icon icon = donor.getIconAt(0);
            String tip = donor.getToolTipTextAt(0);
            Component tabComp = donor.getTabComponentAt(0);
            Component content = donor.getComponentAt(0);
            // Reparent: drop from donor without firing onClose, then append to the
            // protected host region — the host preserves its role + tree position.
            donor.detachTabForReparent(0);
            int insertAt = aEmpty.getTabCount();
            aEmpty.insertTab(title, icon, content, tip, insertAt);
            if (tabComp != null) {
                // The tab component is set by the content's actual index, not insertAt, in case
                // the insert landed it elsewhere.
                int finalIdx = aEmpty.getIndexOfComponent(content);
                if (finalIdx >= 0) {
                    aEmpty.setTabComponentAt(finalIdx, tabComp);
                }
            }
        }
        if (aEmpty.getTabCount() > 0) {
            aEmpty.setSelectedIndex(0);
        }
        // The emptied donor is removed through removeRegionInternal, which also clears its role,
        // the cursor and the maximize state.
        removeRegionInternal(donor);
    }

    private void removeRegionInternal(UiViewContainer aRegion) {
        Optional<RegionRole> role = getRoleForRegion(aRegion);
        // The role is unbound and a cursor pointing here is cleared before removal, so neither
        // refers to a detached container.
        role.ifPresent(roleTable::remove);
        if (activeContainer == aRegion) {
            activeContainer = null;
        }
        clearMaximizeState();
        splitPane.removeRegion(aRegion);
    }

    /** @return the protected role for {@code aRegion}, or empty if none. NAVIGATOR + EDITOR only. */
    public Optional<RegionRole> protectedRoleOf(UiViewContainer aRegion) {
        Optional<RegionRole> r = getRoleForRegion(aRegion);
        if (r.isPresent() && (r.get() == RegionRole.NAVIGATOR || r.get() == RegionRole.EDITOR)) {
            return r;
        }
        return Optional.empty();
    }

    /**
     * Move a tab across regions. Detaches it from {@code aFrom} (if present), inserts at
     * {@code aInsertIndex} in {@code aTo} (or appends when out-of-range), and selects.
     *
     * <p>When {@code aFrom} becomes empty after the move, its manager's
     * {@link #autoRemoveIfEmpty(UiViewContainer)} is called.
     *
     */
    public void moveTab(AbstractView aView, UiViewContainer aFrom, UiViewContainer aTo, int aInsertIndex) {
        assertEdt();
        if (aView == null || aFrom == null || aTo == null) {
            return;
        }
        // A view that is not in aFrom makes the move a no-op, without touching aTo.
        int sourceIdx = aFrom.getIndexOfComponent(aView);
        if (sourceIdx < 0) {
            return;
        }
        String title = aFrom.getTitleAt(sourceIdx);
        Icon icon = aFrom.getIconAt(sourceIdx);
        String tip = aFrom.getToolTipTextAt(sourceIdx);
        Component tabComp = aFrom.getTabComponentAt(sourceIdx);
        // Reparent (do NOT fire onClose — the view is being moved, not closed).
        aFrom.detachTabForReparent(sourceIdx);
        // Any index below 0 or past the end appends. splitAndMove passes -1 for this.
        int insertAt = aInsertIndex;
        if (insertAt < 0 || insertAt > aTo.getTabCount()) {
            insertAt = aTo.getTabCount();
        }
        aTo.insertTab(title, icon, aView, tip, insertAt);
        if (tabComp != null) {
            int finalIdx = aTo.getIndexOfComponent(aView);
            if (finalIdx >= 0) {
                aTo.setTabComponentAt(finalIdx, tabComp);
            }
        }
        aTo.setSelectedComponent(aView);
        if (aFrom.getTabCount() == 0) {
            // The source region's own manager is asked to clean up, because the source may belong
            // to another window's RegionManager.
            RegionManager mgr = aFrom.getRegionManager();
            if (mgr != null) {
                mgr.autoRemoveIfEmpty(aFrom);
            }
        }
    }

    /**
     * Drag-to-split helper: split {@code aSource} in {@code aDir}, then move {@code aView}
     * from its current container into the new region. Returns the new container, or
     * {@code null} when the view was not found in any region.
     *
     * <p>The new region is created <em>before</em> the source's tab is dropped.
     *
     */
    public @Nullable UiViewContainer splitAndMove(@Nullable AbstractView aView, @Nullable UiViewContainer aSource,
            @Nullable SplitDirection aDir) {
        assertEdt();
        if (aView == null || aSource == null || aDir == null) {
            return null;
        }
        // The view's current container is found before the split, because aSource may differ from
        // where the view lives.
        UiViewContainer sourceContainer = findContainerFor(aView);
        if (sourceContainer == null) {
            return null;
        }
        // The split comes before the move, so even a single-tab source stays in the tree while the
        // new region is created.
        UiViewContainer fresh = splitRegion(aSource, aDir);
        moveTab(aView, sourceContainer, fresh, -1);
        return fresh;
    }

    // ================================================================================
    // LAYOUT PERSISTENCE
    // ================================================================================

    /**
     * Snapshot the workspace shape into a {@link WindowLayout}.
     *
     */
    public WindowLayout captureLayout() {
        return LayoutSerializer.capture(splitPane, this);
    }

    /**
     * Replace the workspace layout with {@code aLayout}.
     *
     */
    public void applyLayout(WindowLayout aLayout) {
        assertEdt();
        if (aLayout == null) {
            return;
        }
        LayoutSerializer.apply(splitPane, this, aLayout);
        // Reset transient state — the layout has been replaced wholesale.
        activeContainer = null;
        clearMaximizeState();
    }

    /** Visit every attached region container. */
    public void forEachContainer(Consumer<UiViewContainer> aVisitor) {
        if (aVisitor == null) {
            return;
        }
        for (UiViewContainer c : splitPane.getRegions()) {
            aVisitor.accept(c);
        }
    }

    /**
     * @return the cursor — the container the user last interacted with — or empty when no
     * region is currently tracked (e.g. fresh workspace, all regions just collapsed). Stale
     * container references are pruned automatically: if the cached container is no longer
     * attached to the split pane, the cursor is dropped before being returned.
     *
     * <p>Read-only: callers route through this rather than poking {@code activeContainer}
     * directly. Mutations flow through {@link #setActiveContainer(UiViewContainer)}.
     *
     */
    public Optional<UiViewContainer> getActiveContainer() {
        if (activeContainer == null) {
            return Optional.empty();
        }
        // A cursor whose region has left the split is cleared here, so a later read does not check
        // it again.
        if (splitPane.getRegionName(activeContainer) == null) {
            activeContainer = null;
            return Optional.empty();
        }
        return Optional.of(activeContainer);
    }

    /**
     * Overwrite the cursor explicitly. The global tracker installed by
     * {@link #installGlobalFocusTracker()} is the usual source. Pass {@code null} to clear;
     * containers not attached to this split pane are ignored.
     *
     */
    public void setActiveContainer(UiViewContainer aContainer) {
        if (aContainer == null) {
            activeContainer = null;
            return;
        }
        // Containers from another manager or already removed leave the current cursor unchanged.
        if (splitPane.getRegionName(aContainer) == null) {
            // Silently ignore containers we don't own.
            return;
        }
        activeContainer = aContainer;
    }

    /**
     * Install a single AWT-wide {@link KeyboardFocusManager} listener that fires whenever
     * the permanent focus owner changes. The handler walks ancestors to find any
     * {@link UiViewContainer} and, if one is found and is attached to a {@link RegionManager},
     * updates that manager's active-container cursor.
     *
     * <p>Idempotent: the actual installation is gated by
     * {@link #GLOBAL_FOCUS_TRACKER_INSTALLED}.
     *
     */
    public static void installGlobalFocusTracker() {
        // compareAndSet lets only the first caller install the listener, even when several threads
        // call at once.
        if (!GLOBAL_FOCUS_TRACKER_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addPropertyChangeListener("permanentFocusOwner", evt -> {
                    Object value = evt.getNewValue();
                    if (!(value instanceof Component c)) {
                        return;
                    }
                    // Refresh action enablement for the new focus owner.
                    net.ralsania.dataviewer.ui.actions.ActionEnabler.focusChanged(c);
                    // Walk ancestors collecting the nearest TableView and the nearest
                    // UiViewContainer (active-region tracking) in a single pass.
                    net.ralsania.dataviewer.ui.tableview.TableView focusedTable = null;
                    java.awt.Component p = c;
                    // A single walk up the ancestors finds the innermost TableView and the nearest
                    // UiViewContainer. It stops at the first container, so a TableView is
                    // published only when it sits inside one.
                    while (p != null) {
                        if (focusedTable == null
                                && p instanceof net.ralsania.dataviewer.ui.tableview.TableView tv) {
                            focusedTable = tv;
                        }
                        if (p instanceof UiViewContainer uvc) {
                            RegionManager mgr = uvc.getRegionManager();
                            if (mgr != null) {
                                // setActiveContainer ignores containers its manager no longer
                                // holds, so stale focus events cannot set a detached cursor.
                                mgr.setActiveContainer(uvc);
                            }
                            if (focusedTable != null) {
                                // Publish the focused TableView to the window registry.
                                WindowRegistry.get()
                                        .setLastFocusedTableView(focusedTable);
                            }
                            return;
                        }
                        p = p.getParent();
                    }
                });
    }

    // ================================================================================
    // PRESETS
    // ================================================================================

    /**
     * Apply {@code aPreset}. Flow:
     * <ol>
     *   <li><b>Tab-snapshot strategy.</b> Walk every attached region for tabs whose view kind
     *       is not a registered singleton, or whose view is not persistent in the layout.
     *       Capture {view + metadata} and detach them so they survive the layout swap.</li>
     *   <li>{@code LayoutSerializer.apply} with the preset's {@code buildLayout()} — handles
     *       structural mutations.</li>
     *   <li>Re-attach snapshotted tabs to the EDITOR region (first region as fallback).
     *       Selection lands on the last snapshot.</li>
     * </ol>
     *
     */
    public void applyPreset(PresetLayout aPreset) {
        assertEdt();
        if (aPreset == null) {
            return;
        }
        // Snapshot non-singleton or non-persistent tabs.
        java.util.List<TabSnapshot> nonSingletons = new java.util.ArrayList<>();
        ViewRegistry registry = ViewRegistry.get();
        for (UiViewContainer c : splitPane.getRegions()) {
            for (int i = 0; i < c.getTabCount(); i++) {
                Component cmp = c.getComponentAt(i);
                if (!(cmp instanceof AbstractView av)) {
                    continue;
                }
                String kind = av.viewKind();
                // Tabs are snapshotted when the view kind is null, not a registered singleton, or
                // not persistent in the layout. Everything else is left to the layout to restore.
                if (kind == null || !registry.isRegistered(kind) || !av.isPersistentInLayout()) {
                    nonSingletons.add(new TabSnapshot(
                            av, c.getTitleAt(i), c.getIconAt(i),
                            c.getToolTipTextAt(i), c.getTabComponentAt(i)));
                }
            }
        }
        // Detach snapshotted tabs from their containers before the layout is replaced.
        for (TabSnapshot ts : nonSingletons) {
            // Detaching happens in a second pass, so the index loop above never runs over a tab
            // strip that is shrinking.
            UiViewContainer host = findContainerFor(ts.view);
            if (host != null) {
                int idx = host.getIndexOfComponent(ts.view);
                if (idx >= 0) {
                    // detachTabForReparent does not fire onClose, so these views stay alive across
                    // the layout swap.
                    host.detachTabForReparent(idx);
                }
            }
        }
        // Replace the workspace layout wholesale.
        WindowLayout layout = aPreset.buildLayout();
        LayoutSerializer.apply(splitPane, this, layout);
        // Reset transient state — preset replaced the model.
        activeContainer = null;
        clearMaximizeState();
        // Re-attach snapshotted tabs to the editor region.
        UiViewContainer editor = roleTable.get(RegionRole.EDITOR);
        if (editor == null) {
            List<UiViewContainer> regs = splitPane.getRegions();
            editor = regs.isEmpty() ? null : regs.get(0);
        }
        if (editor != null) {
            for (TabSnapshot ts : nonSingletons) {
                int insertAt = editor.getTabCount();
                editor.insertTab(ts.title, ts.icon, ts.view, ts.tip, insertAt);
                if (ts.tabComp != null) {
                    int finalIdx = editor.getIndexOfComponent(ts.view);
                    if (finalIdx >= 0) {
                        editor.setTabComponentAt(finalIdx, ts.tabComp);
                    }
                }
            }
            if (!nonSingletons.isEmpty()) {
                // The last snapshotted tab is selected, because it is the one appended last.
                editor.setSelectedComponent(nonSingletons.get(nonSingletons.size() - 1).view);
            }
        }
    }

    /** Snapshot of a tab being migrated across an applyPreset layout swap. */
    private static final class TabSnapshot {
        final AbstractView view;
        final String title;
        final Icon icon;
        final String tip;
        final Component tabComp;

        TabSnapshot(AbstractView aView, String aTitle, Icon aIcon, String aTip, Component aTabComp) {
            this.view = aView;
            this.title = aTitle;
            this.icon = aIcon;
            this.tip = aTip;
            this.tabComp = aTabComp;
        }
    }

    // ================================================================================
    // MAXIMIZE / RESTORE
    // ================================================================================

    /**
     * @return {@code true} when {@link #maximizeActive()} has been called and not yet
     *         undone by {@link #restoreFromMaximize()}.
     */
    public boolean isMaximized() {
        return maximizedWeightStash != null;
    }

    /**
     * Reset the maximize bookkeeping when the underlying split could have shifted
     * (split / merge / region removal / applyLayout), so a stash keyed to stale regions
     * does not survive these mutations.
     */
    private void clearMaximizeState() {
        maximizedWeightStash = null;
        splitPane.setMaximized(false);
    }

    /**
     * Maximize the active region (per {@link #getActiveContainer()}); falls back to the
     * EDITOR role-region, then the first region, when no container is currently active.
     * No-op if already maximized or if the workspace has fewer than two regions.
     *
     * <p>Implementation: snapshot every region's current weight into {@link
     * #maximizedWeightStash}, flag the split pane as maximized, then give the target
     * weight 1 and every other region weight 0.
     *
     */
    public void maximizeActive() {
        assertEdt();
        if (isMaximized()) {
            return;
        }
        java.util.List<UiViewContainer> regions = splitPane.getRegions();
        if (regions.size() < 2) {
            return;
        }
        // Resolve target: active container, then EDITOR role, then first region.
        UiViewContainer target = activeContainer;
        // A stale cursor, one no longer in the split, falls back to the EDITOR region, then to the
        // first region.
        if (target == null || splitPane.getRegionName(target) == null) {
            target = roleTable.get(RegionRole.EDITOR);
            if (target == null) {
                target = regions.get(0);
            }
        }
        // Keyed by region name rather than container, so restore can look each region up again
        // with getContainerForName and skip any that vanished; LinkedHashMap keeps region order
        // for the replay.
        Map<String, Double> stash = new java.util.LinkedHashMap<>();
        for (UiViewContainer c : regions) {
            String name = splitPane.getRegionName(c);
            if (name == null) {
                continue;
            }
            stash.put(name, splitPane.getLeafWeight(c));
        }
        maximizedWeightStash = stash;
        // The maximized flag is raised before the weights are zeroed, and the stash is stored
        // first, so isMaximized() is already true while the new weights are applied.
        splitPane.setMaximized(true);
        for (UiViewContainer c : regions) {
            if (c == target) {
                // Example: with three regions the target gets weight 1.0 and the other two get
                // 0.0; restore replays the stashed weights.
                splitPane.setLeafWeight(c, 1.0);
            } else {
                splitPane.setLeafWeight(c, 0.0);
            }
        }
    }

    /**
     * Toggle: restores when already maximized, otherwise makes {@code aTarget} the active
     * container and maximizes it. Unattached targets are ignored.
     */
    public void maximizeRegion(UiViewContainer aTarget) {
        assertEdt();
        // This acts as a toggle: while maximized, any call restores, whatever aTarget is.
        if (isMaximized()) {
            restoreFromMaximize();
            return;
        }
        if (aTarget == null || splitPane.getRegionName(aTarget) == null) {
            return;
        }
        // Override the active cursor to the requested target so maximizeActive picks it.
        activeContainer = aTarget;
        maximizeActive();
    }

    /** Replay the stashed weights — undoes {@link #maximizeActive()} / {@link #maximizeRegion}. */
    public void restoreFromMaximize() {
        assertEdt();
        if (maximizedWeightStash == null) {
            // Still clear the split pane's maximized flag.
            splitPane.setMaximized(false);
            return;
        }
        for (Map.Entry<String, Double> e : maximizedWeightStash.entrySet()) {
            UiViewContainer c = splitPane.getContainerForName(e.getKey());
            if (c != null) {
                // Only regions still present get their old weight back; stashed names with no
                // container are skipped rather than failing.
                splitPane.setLeafWeight(c, (double) e.getValue());
            }
        }
        // clearMaximizeState drops the stash after the replay, so a second restore call takes the
        // null branch above and only clears the flag.
        clearMaximizeState();
        splitPane.setMaximized(false);
    }

    // ================================================================================
    // INTERNALS
    // ================================================================================

    /**
     * Materialise a region for {@code aRole} by splitting a sensible source container in
     * the role's preferred direction. Returns the fresh container and binds it to the role
     * (overwriting any prior binding for that role — caller is responsible for ensuring
     * {@code roleTable} had no entry).
     *
     * <p>Source picked per role:
     * <ul>
     *   <li>NAVIGATOR — the current first region; split to the left.</li>
     *   <li>EDITOR — the NAVIGATOR region, else the first region; split to the right.</li>
     *   <li>INFO — the EDITOR region, else the last region; split to the right.</li>
     * </ul>
     *
     */
    private @Nullable UiViewContainer materializeRoleRegion(RegionRole aRole) {
        UiViewContainer source = switch (aRole) {
            case NAVIGATOR -> {
                java.util.List<UiViewContainer> regs = splitPane.getRegions();
                yield regs.isEmpty() ? null : regs.get(0);
            }
            case EDITOR -> {
                UiViewContainer nav = roleTable.get(RegionRole.NAVIGATOR);
                if (nav != null) {
                    yield nav;
                }
                java.util.List<UiViewContainer> regs = splitPane.getRegions();
                yield regs.isEmpty() ? null : regs.get(0);
            }
            case INFO -> {
                UiViewContainer ed = roleTable.get(RegionRole.EDITOR);
                if (ed != null) {
                    yield ed;
                }
                java.util.List<UiViewContainer> regs = splitPane.getRegions();
                yield regs.isEmpty() ? null : regs.get(regs.size() - 1);
            }
        };
        SplitDirection dir = switch (aRole) {
            case NAVIGATOR -> SplitDirection.LEFT;
            case EDITOR, INFO -> SplitDirection.RIGHT;
        };
        // Returns null when there is no region to split, so showSingleton logs and skips the
        // attach.
        if (source == null) {
            return null;
        }
        UiViewContainer nc = splitPane.splitRegion(source, dir);
        // The caller found no region bound to aRole.
        roleTable.put(aRole, nc);
        clearMaximizeState();
        return nc;
    }

    private void attachViewToContainer(AbstractView aView, UiViewContainer aContainer) {
        // Avoid double-attach
        int existing = aContainer.getIndexOfComponent(aView);
        // When the view is already a tab here it is only selected, so the same view never gets a
        // second tab.
        if (existing >= 0) {
            aContainer.setSelectedComponent(aView);
            return;
        }
        String title = aView.getViewTitle();
        // The view title is used both as tab title and as tooltip.
        aContainer.addTab(title, aView.getIcon(), aView, title);
        aContainer.setSelectedComponent(aView);
    }

    private static String genName() {
        // Eight characters of a random UUID form each leaf name, so names within one tree are very
        // unlikely to collide.
        return "region-" + java.util.UUID.randomUUID().toString().substring(0, 8);
    }

    private static void assertEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("RegionManager must be mutated on the EDT");
        }
    }

    // ---- accessors -----------------------------------------------------------------------

    /** @return the backing {@link RegionSplitPane}. */
    public RegionSplitPane getSplitPane() {
        return splitPane;
    }

}
