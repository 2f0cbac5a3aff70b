package net.ralsania.dataviewer.ui.region;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.TableViewContainer;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Registry of every {@link ViewerWindow} (Primary + Secondaries) the
 * running application owns. One per JVM; obtained via {@link #get()}.
 * Designed for:
 * <ul>
 *   <li>Resolving the active window from window-focus events.</li>
 *   <li>Walking every registered window.</li>
 *   <li>Translating a public view id into a target window + region
 *       for singleton views.</li>
 * </ul>
 */
public final class WindowRegistry {

    /**
     * Shared by every registry method; looked up once per class load.
     */
    private static final System.Logger LOGGER = System.getLogger(WindowRegistry.class.getName());

    /**
     * Eagerly created so get() never returns null and needs no locking.
     */
    private static final WindowRegistry INSTANCE = new WindowRegistry();

    /** The single primary window; null before {@link #registerPrimary}. */
    private volatile @Nullable PrimaryViewerWindow primary;

    /** All live secondaries, in registration order. */
    private final List<SecondaryViewerWindow> secondaries = new CopyOnWriteArrayList<>();

    /** Last-active window — keystrokes / focus follow this value. */
    private volatile @Nullable ViewerWindow activeWindow;

    /**
     * Last-focused TableView, updated by
     * {@link #setLastFocusedTableView}.
     *
     * <p>Stored weakly so dropped TableViews don't keep their
     * subtree alive on the heap.</p>
     */
    private volatile java.lang.ref.@Nullable WeakReference<net.ralsania.dataviewer.ui.tableview.TableView> lastFocusedTableView;

    /**
     * Per-TableView focus order, maintained by
     * {@link #setLastFocusedTableView}. Each successful focus
     * assigns a monotonically increasing counter value to the
     * newly-focused view; subsequent focuses bump the counter
     * and overwrite the entry. {@link #focusOrderOf} reads the
     * stored counter; never-focused views return {@code 0}
     * which sorts before any focused view when the caller
     * sorts ascending.
     *
     * <p>Backed by a {@link java.util.WeakHashMap} so dropped
     * views fall off automatically. The map is not
     * synchronised.</p>
     */
    private final java.util.Map<net.ralsania.dataviewer.ui.tableview.TableView, Long> focusOrder =
            new java.util.WeakHashMap<>();

    /** Monotonic counter incremented on every focus event. */
    private long focusCounter;

    /**
     * Private so the only instance is INSTANCE; callers go through get().
     */
    private WindowRegistry() {

    }

    /** @return singleton; never null. */
    public static WindowRegistry get() {
        return INSTANCE;
    }

    /**
     * Register the primary window. Calling it twice replaces the
     * reference and logs a warning (tests reset between cases via
     * {@link #resetForTest()}).
     */
    public void registerPrimary(final PrimaryViewerWindow aPrimary) {
        // Fails fast rather than leaving primary null, which would make every later primary lookup
        // report an empty registry.
        if (aPrimary == null) {
            throw new IllegalArgumentException("primary must not be null");
        }
        // Re-registering the same instance is silent; only a different primary triggers the
        // warning.
        if (this.primary != null && this.primary != aPrimary) {
            LOGGER.log(System.Logger.Level.WARNING, "registerPrimary called twice; replacing previous primary reference");
        }
        this.primary = aPrimary;
        // The listener is attached even on re-registration, so registering the same primary twice
        // adds a second pair of listeners to its frame.
        attachActiveWindowListener(aPrimary);
    }

    /** Test-only reset — not used at runtime. */
    public void resetForTest() {
        // Dispose any leftover SecondaryViewerWindow frames before
        // clearing the registry, otherwise their AWT components
        // remain alive.
        for (final SecondaryViewerWindow s : new java.util.ArrayList<>(this.secondaries)) {
            // Each frame is disposed on its own so one failure does not leave the remaining frames
            // alive.
            try {
                s.getFrame().dispose();
            }
            catch (final Exception ex) {
                // Best-effort — never let a frame-dispose error abort
                // the reset cycle, but log it at DEBUG.
                LOGGER.log(System.Logger.Level.DEBUG,
                        "frame dispose failed in resetForTest", ex);
            }
        }
        // Cleared after the dispose loop, which iterates a copy, so clearing cannot disturb the
        // iteration.
        this.secondaries.clear();
        this.primary = null;
        this.activeWindow = null;

        // Drop the cached last-focused TableView reference.
        this.lastFocusedTableView = null;
    }

    /**
     * Create + register a fresh secondary window.
     */
    public SecondaryViewerWindow registerSecondary(@Nullable final Rectangle aBounds, final int aExtState) {
        // The window is added before shortcuts and listeners are attached, so it already counts as
        // registered for setActiveWindow and getActiveWindow.
        final SecondaryViewerWindow sw = new SecondaryViewerWindow(aBounds, aExtState);
        this.secondaries.add(sw);

        // Propagate shortcut bindings from the primary window's root
        // pane to the secondary so global gestures dispatch through the
        // secondary's frame too (KeyStroke bindings are scoped to the
        // JFrame's root pane).
        if (this.primary != null) {
            // Skipped when no primary exists yet; a secondary created first gets no forwarded
            // shortcuts from this call.
            sw.forwardShortcutsFrom(this.primary.getFrame().getRootPane());
        }

        attachActiveWindowListener(sw);
        return sw;
    }

    /** Remove a secondary; no-op for {@code null}. */
    public void unregister(final SecondaryViewerWindow aWindow) {
        if (aWindow == null) {
            return;
        }
        // A null-tolerant remove; an unknown window leaves the list unchanged.
        this.secondaries.remove(aWindow);
        // Clears activeWindow so that getActiveWindow does not keep handing out a window that has
        // been removed.
        if (this.activeWindow == aWindow) {
            this.activeWindow = null;
        }
    }

    /**
     * @return the last-focused window; empty before any focus event
     *         has fired AND after the focused window was
     *         unregistered.
     */
    public Optional<ViewerWindow> getActiveWindow() {
        // The volatile field is read once into a local so both checks and the return see the same
        // window.
        final ViewerWindow snap = this.activeWindow;
        if (snap == null) {
            return Optional.empty();
        }
        // Validate that the cached focus owner is still alive in the
        // registry; unregister() removes a closed secondary from
        // `secondaries`, and without this guard a stale reference would
        // keep being returned.
        if (snap != this.primary && !this.secondaries.contains(snap)) {
            // Clears the stale value so later calls return at the null check straight away.
            this.activeWindow = null;
            return Optional.empty();
        }
        return Optional.of(snap);
    }

    /**
     * Focus-follows-click hook. Finds the {@link ViewerWindow} hosting
     * {@code aView} and shifts the active region to {@code aView}'s host
     * container so subsequent actions target the clicked subtree.
     *
     * <p>This method only changes which window + container is active;
     * it does NOT move keyboard focus.</p>
     *
     * <p>The active window and container stay unchanged when
     * {@code aView}'s host is not inside any known region container.
     * The visible TableView under {@code aView}, if any, is recorded
     * as the last focused one.</p>
     */
    public void setFocusTarget(final AbstractView aView) {
        // Resolve the top-level slot before matching against container
        // tabs: `aView` may be a `TableView` nested inside a
        // `TableViewContainer` (or another AbstractView wrapper), while
        // `UiViewContainer.setSelectedComponent` expects the top-level view.
        final AbstractView top = net.ralsania.dataviewer.ui.ViewerRootPane.topLevelViewOf(aView);
        // Nothing is activated when no registered window hosts the top-level view, but the
        // TableView is still recorded below.
        findWindowHosting(top).ifPresent(w -> {
            setActiveWindow(w);
            final RegionManager mgr = w.getRegionManager();
            // A manager can be null, so the container lookup is guarded before use.
            final UiViewContainer c = (mgr != null) ? mgr.findContainerFor(top) : null;
            if (mgr != null && c != null) {
                mgr.setActiveContainer(c);
                // Bring the host tab to the front, but only when it is
                // not already selected.
                if (c.getSelectedComponent() != top) {
                    // Skipped when the tab is already selected, so no selection change is
                    // triggered.
                    c.setSelectedComponent(top);
                }
                // When the click came from a TableView nested inside a
                // TableViewContainer, switch the container's table-tab
                // so the user sees the TableView they clicked.
                if (top != aView && (top instanceof TableViewContainer tc) && (aView instanceof TableView tableView)) {
                    // Runs only for a TableView nested in a TableViewContainer; a top-level view
                    // clicked directly is already the selected tab.
                    tc.showTableView(tableView);
                }
            }
        });

        // Record the visible TableView under `aView` as the most
        // recently focused one.
        final net.ralsania.dataviewer.ui.tableview.TableView tv = net.ralsania.dataviewer.ui.ViewerRootPane.visibleTableView(aView);
        // Runs whether or not a host window was found above.
        if (tv != null) {
            setLastFocusedTableView(tv);
        }
    }

    /** Record the most-recently clicked TableView. */
    public void setLastFocusedTableView(final net.ralsania.dataviewer.ui.tableview.TableView aView) {
        // A null argument clears the reference but leaves focusOrder and the counter unchanged.
        this.lastFocusedTableView = (aView == null) ? null
                : new java.lang.ref.WeakReference<>(aView);
        // Bump the focus counter and stamp the per-view entry; the
        // focusOrder map is weakly keyed so dropped views fall off
        // automatically.
        if (aView != null) {
            // Pre-increment makes the first stamp 1, so 0 stays free to mean "never focused". For
            // example, focusing A, then B, then A stores A=3 and B=2.
            this.focusOrder.put(aView, ++this.focusCounter);
        }
    }

    /**
     * Monotonic focus-order counter for {@code aView}.
     * Higher = more recently focused. Never-focused views return
     * {@code 0}, so an ascending sort places them before every
     * focused view.
     */
    public long focusOrderOf(final net.ralsania.dataviewer.ui.tableview.TableView aView) {
        // WeakHashMap is not thread-safe; reads and writes are unguarded, so calls are expected on
        // one thread.
        final Long order = this.focusOrder.get(aView);
        return (order != null) ? order : 0L;
    }

    /**
     * Most-recently clicked TableView, or empty when
     * (a) nothing has been clicked yet, (b) the weak ref has been
     * cleared, or (c) the cached view has no {@link UiViewContainer}
     * ancestor any more.
     *
     * <p>When (b) or (c) fires we clear the cached weak ref so the next
     * lookup short-circuits at (a).</p>
     */
    public Optional<net.ralsania.dataviewer.ui.tableview.TableView> getLastFocusedTableView() {
        // A snapshot of the volatile field, so a concurrent reset cannot turn it null halfway
        // through this method.
        final java.lang.ref.WeakReference<net.ralsania.dataviewer.ui.tableview.TableView> ref = this.lastFocusedTableView;
        if (ref == null) {
            return Optional.empty();
        }
        final net.ralsania.dataviewer.ui.tableview.TableView v = ref.get();
        if (v == null) {
            this.lastFocusedTableView = null;
            return Optional.empty();
        }
        // Walk the parent chain — if we never hit a UiViewContainer
        // ancestor, the view has been detached from the tab surface
        // (closed, moved out, or never installed): drop the cache.
        for (java.awt.Component p = v.getParent(); p != null; p = p.getParent()) {
            if (p instanceof UiViewContainer) {
                return Optional.of(v);
            }
        }
        this.lastFocusedTableView = null;
        return Optional.empty();
    }

    /** Set active window directly; ignored for unregistered windows. */
    public boolean setActiveWindow(final ViewerWindow aWindow) {
        // Any window not registered, including null when a primary is set, is rejected and returns
        // false.
        if (aWindow != this.primary && !this.secondaries.contains(aWindow)) {
            return false;
        }
        this.activeWindow = aWindow;
        return true;
    }

    /**
     * Returns the {@link UiViewContainer} of the active window (or of
     * the primary when no window is active).
     *
     * <p>Resolution order:</p>
     * <ol>
     *   <li>The window's
     *       {@link RegionManager#getActiveContainer() active container}.</li>
     *   <li>If there is none AND the window is the primary, the
     *       editor region.</li>
     *   <li>Otherwise the first region of the window's split pane.</li>
     * </ol>
     *
     * @return {@link Optional#empty()} when no window, manager, split
     *         pane or region is available
     */
    public Optional<UiViewContainer> getActiveContainer() {
        // When there is no active window, the primary is used, which may itself be null.
        final ViewerWindow w = getActiveWindow().orElse(this.primary);
        if (w == null) {
            return Optional.empty();
        }
        final RegionManager mgr = w.getRegionManager();
        if (mgr == null) {
            return Optional.empty();
        }
        final Optional<UiViewContainer> active = mgr.getActiveContainer();
        if (active.isPresent()) {
            return active;
        }
        // The editor-role fallback applies only to the primary; secondaries go straight to the
        // first split region.
        if (w.isPrimary()) {
            final UiViewContainer editor = mgr.getRegionForRole(net.ralsania.dataviewer.ui.region.RegionRole.EDITOR);
            if (editor != null) {
                return Optional.of(editor);
            }
        }
        final RegionSplitPane sp = w.getSplitPane();
        if (sp == null) {
            return Optional.empty();
        }
        final java.util.List<UiViewContainer> regions = sp.getRegions();
        // An empty region list yields empty rather than throwing on get(0).
        return regions.isEmpty() ? Optional.empty() : Optional.of(regions.get(0));
    }

    /**
     * Returns the {@link AbstractView view} selected in the active
     * window's active container.
     *
     * @return {@link Optional#empty()} when no window is active, when
     *         it has no manager or active container, OR when the
     *         selected component is not an {@link AbstractView}
     */
    public Optional<net.ralsania.dataviewer.ui.AbstractView> getLastFocusedView() {
        // Unlike getActiveContainer, there is no fallback to the primary, so with no active window
        // this is always empty.
        return getActiveWindow()
                .map(ViewerWindow::getRegionManager)
                .flatMap(mgr -> mgr == null ? Optional.<UiViewContainer>empty() : mgr.getActiveContainer())
                .map(UiViewContainer::getSelectedComponent)
                .filter(net.ralsania.dataviewer.ui.AbstractView.class::isInstance)
                .map(net.ralsania.dataviewer.ui.AbstractView.class::cast);
    }

    /**
     * Track the window's focus so it becomes the active window when it
     * gains focus, and is forgotten as active once it is closed.
     */
    private void attachActiveWindowListener(final ViewerWindow aWindow) {
        // A null window or frame leaves no listener attached, so focus changes in that window
        // never update activeWindow.
        if (aWindow == null) {
            return;
        }
        final JFrame frame = aWindow.getFrame();
        if (frame == null) {
            return;
        }
        final WindowFocusListener fl = new WindowFocusListener() {
            @Override
            public void windowGainedFocus(final WindowEvent e) {
                // Every gained focus overwrites activeWindow; losing focus deliberately keeps the
                // last value.
                WindowRegistry.this.activeWindow = aWindow;
            }

            @Override
            public void windowLostFocus(final WindowEvent e) {
            }
        };
        frame.addWindowFocusListener(fl);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent e) {
                // Only clears activeWindow if this window still owns it, so a close does not wipe
                // out another window's active state.
                if (WindowRegistry.this.activeWindow == aWindow) {
                    WindowRegistry.this.activeWindow = null;
                }
            }
        });
    }

    /** Returns the primary window, or null before {@link #registerPrimary}. */
    @Nullable
    public PrimaryViewerWindow getPrimary() {
        return this.primary;
    }

    /** Immutable snapshot of every live secondary window. */
    public List<SecondaryViewerWindow> getSecondaries() {
        // Copied first, so later registrations do not show up in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(this.secondaries));
    }

    /** Every registered ViewerWindow — primary first then secondaries. */
    public List<ViewerWindow> allWindows() {
        // A fresh mutable list on each call; the primary comes first, so searches prefer it.
        final List<ViewerWindow> out = new ArrayList<>();
        if (this.primary != null) {
            out.add(this.primary);
        }
        out.addAll(this.secondaries);
        return out;
    }

    /** Apply action to each registered window. */
    public void forEachWindow(final java.util.function.Consumer<ViewerWindow> aVisitor) {
        if (aVisitor == null) {
            return;
        }
        for (final ViewerWindow w : allWindows()) {
            aVisitor.accept(w);
        }
    }

    /**
     * @return first window whose RegionManager hosts {@code aView},
     *         or empty when no manager claims it. Search order
     *         follows {@link #allWindows()} (primary then
     *         secondary registration order).
     */
    public Optional<ViewerWindow> findWindowHosting(final AbstractView aView) {
        if (aView == null) {
            return Optional.empty();
        }
        // Iterates a snapshot from allWindows, so visitors and searches may register or unregister
        // windows safely.
        for (final ViewerWindow w : allWindows()) {
            final RegionManager mgr = w.getRegionManager();
            if (mgr == null) {
                continue;
            }
            final UiViewContainer c = mgr.findContainerFor(aView);
            if (c != null) {
                return Optional.of(w);
            }
        }
        return Optional.empty();
    }

    /**
     * Find the registered window whose RegionManager is
     * {@code aManager}.
     *
     * @return {@link Optional#empty()} when no registered window owns
     *         the supplied manager.
     */
    public Optional<ViewerWindow> findWindowForManager(final RegionManager aManager) {
        if (aManager == null) {
            return Optional.empty();
        }
        for (final ViewerWindow w : allWindows()) {
            if (w.getRegionManager() == aManager) {
                return Optional.of(w);
            }
        }
        return Optional.empty();
    }

    /**
     * Focus an existing singleton view: de-iconify its host window,
     * bring it to the foreground, request focus for it and switch
     * the view's tab into view. No new instance is created.
     *
     * <p>No-op when {@code aViewKind} is not registered or no
     * window currently hosts the corresponding view — the caller
     * should pair this with {@link #showSingleton(String)} when
     * "show if missing, focus if present" semantics is what they
     * want.</p>
     */
    public void focusView(final String aViewKind) {
        if (aViewKind == null) {
            return;
        }
        final ViewRegistry reg = ViewRegistry.get();
        if (!reg.isRegistered(aViewKind)) {
            return;
        }
        final AbstractView view = reg.get(aViewKind);
        final Optional<ViewerWindow> hostOpt = findWindowHosting(view);
        if (hostOpt.isEmpty()) {
            return;
        }
        final ViewerWindow host = hostOpt.get();
        if (host.getFrame() != null) {
            // Only the ICONIFIED bit is cleared, so a maximized state is kept when restoring.
            if ((host.getFrame().getExtendedState() & JFrame.ICONIFIED) != 0) {
                host.getFrame().setExtendedState(host.getFrame().getExtendedState() & ~JFrame.ICONIFIED);
            }
            host.getFrame().toFront();
            host.getFrame().requestFocus();
        }
        // Assumes the host's manager is non-null; findWindowHosting only returns windows whose
        // manager matched.
        final UiViewContainer c = host.getRegionManager().findContainerFor(view);
        if (c != null) {
            c.setSelectedComponent(view);
        }
    }

    // ── secondary window disposal ──────────────────────────

    /**
     * Dispose every outstanding {@link SecondaryViewerWindow}.
     * Iteration runs over a defensive {@link ArrayList} snapshot of
     * the registry's backing list.
     */
    public void disposeAllSecondaries() {
        // The loop runs over a copy because dispose may unregister the window from secondaries
        // while the loop runs.
        for (final SecondaryViewerWindow s : new ArrayList<>(this.secondaries)) {
            try {
                s.dispose();
            }
            catch (final Exception ex) {
                // A single misbehaving secondary must not abort
                // disposal of the others; log at ERROR with the cause
                // attached.
                LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Show a singleton view.
     *
     * <ul>
     *   <li>Already alive somewhere → focus it (via
     *       {@link #focusView(String)}) and exit.</li>
     *   <li>Not alive → dispatch to {@link RegionManager#showSingleton}
     *       on the primary's manager.</li>
     * </ul>
     */
    public void showSingleton(final String aViewKind) {
        if (aViewKind == null) {
            return;
        }
        final ViewRegistry reg = ViewRegistry.get();
        if (!reg.isRegistered(aViewKind)) {
            LOGGER.log(reg.levelForUnregistered(aViewKind), "showSingleton: kind {0} not registered", aViewKind);
            return;
        }
        final AbstractView view = reg.get(aViewKind);
        final Optional<ViewerWindow> hostOpt = findWindowHosting(view);
        // An existing instance is focused instead of being created a second time, which keeps the
        // view a singleton.
        if (hostOpt.isPresent()) {
            focusView(aViewKind);
            return;
        }
        if (this.primary == null) {
            LOGGER.log(System.Logger.Level.WARNING, "showSingleton: no primary window registered");
            return;
        }
        // New singletons always open in the primary, never in a secondary.
        this.primary.getRegionManager().showSingleton(aViewKind);
    }
}
// EOF
