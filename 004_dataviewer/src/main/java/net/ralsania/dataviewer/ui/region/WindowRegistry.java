package net.ralsania.dataviewer.ui.region;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.System.Logger.Level;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Registry of every {@link ViewerWindow}: the single primary window plus
 * any detached {@link SecondaryViewerWindow}s.
 *
 * <p>Singleton: {@link #get()}. The primary is registered via
 * {@link #registerPrimary}.
 *
 * <p>Tracks focus transitions via {@link WindowFocusListener} on every
 * registered window so {@link #getActiveWindow()} returns the most-
 * recently-focused window.
 *
 * @see ViewerWindow
 * @see PrimaryViewerWindow
 * @see SecondaryViewerWindow
 */
@CustomLog
public final class WindowRegistry {

  private static final WindowRegistry INSTANCE = new WindowRegistry();

  private volatile @Nullable PrimaryViewerWindow primary;

  /**
   * Copy-on-write lets focus listeners and query methods iterate while windows are added or
   * removed on other threads without locking.
   */
  private final List<SecondaryViewerWindow> secondaries = new CopyOnWriteArrayList<>();

  /** Most-recently-focused window. See {@link #getActiveWindow()}. */
  private volatile @Nullable ViewerWindow activeWindow;

  /**
   * Most-recently-focused {@link TableView}, held weakly so a discarded
   * table does not leak.
   */
  private volatile @Nullable WeakReference<TableView> lastFocusedTableView;

//------------------------------------------------------------------- C'TORS +

  private WindowRegistry() {
    super();
  }

  public static WindowRegistry get() {
    return INSTANCE;
  }

  /** Register the primary window. Overwrites the previous one if called twice. */
  public void registerPrimary(PrimaryViewerWindow aPrimary) {
    if (aPrimary == null) {
      throw new IllegalArgumentException("primary must not be null");
    }
    // Re-registering the same instance is allowed silently; only a different primary triggers the
    // warning. The old primary's listeners stay attached to its frame.
    if (this.primary != null && this.primary != aPrimary) {
      LOGGER.log(Level.WARNING,
            "registerPrimary called twice; replacing previous primary reference");
    }
    this.primary = aPrimary;
    // Focus tracking starts only at registration, so a window focused before this call is not
    // reported as active until it regains focus.
    attachActiveWindowListener(aPrimary);
  }

  /**
   * Test seam: clear all registrations so each test starts from a known
   * empty state. Disposes the secondaries' frames.
   */
  public void resetForTest() {
    // Iterates a copy so disposal callbacks that unregister windows cannot disturb the loop; one
    // failing dispose does not stop the rest.
    for (SecondaryViewerWindow s : new ArrayList<>(this.secondaries)) {
      try {
        s.getFrame().dispose();
      } catch (Exception ex) {
        LOGGER.log(Level.DEBUG, "frame dispose failed in resetForTest", ex);
      }
    }
    this.secondaries.clear();
    // The primary reference is dropped but its frame is not disposed, and the last focused table
    // is left as is.
    this.primary = null;
    this.activeWindow = null;
  }

  /**
   * Create, register, and return a new {@link SecondaryViewerWindow}.
   */
  public SecondaryViewerWindow registerSecondary(@Nullable Rectangle aBounds,
                                                 int aExtState) {
    SecondaryViewerWindow sw = new SecondaryViewerWindow(aBounds, aExtState);
    this.secondaries.add(sw);
    // Forward the primary's root pane shortcuts into the secondary window.
    if (this.primary != null) {
      // Requires the primary to be registered first; a secondary created before that gets no
      // forwarded shortcuts.
      sw.forwardShortcutsFrom(this.primary.getFrame().getRootPane());
    }
    attachActiveWindowListener(sw);
    return sw;
  }

  /** Remove a window from the registry. No-op if not registered. */
  public void unregister(SecondaryViewerWindow aWindow) {
    if (aWindow == null) {
      return;
    }
    this.secondaries.remove(aWindow);
    // Clears the active window eagerly so a removed secondary is not returned before the next
    // focus event.
    if (this.activeWindow == aWindow) {
      this.activeWindow = null;
    }
  }

//--------------------------------------------------------------------- QUERY +

  /**
   * @return the most-recently-focused window, or empty if no focus event
   *         has been observed yet or that window is no longer registered.
   */
  public Optional<ViewerWindow> getActiveWindow() {
    ViewerWindow snap = this.activeWindow;
    if (snap == null) {
      return Optional.empty();
    }
    // If this window is no longer registered treat it as no-active.
    if (snap != this.primary && !this.secondaries.contains(snap)) {
      this.activeWindow = null;
      return Optional.empty();
    }
    return Optional.of(snap);
  }

  /**
   * Active container in the active window (or the primary if none is
   * active). Uses the window's {@code RegionManager.getActiveContainer()},
   * then the editor region on the primary window, and finally the first
   * region of the window's split pane.
   */
  public Optional<UiViewContainer> getActiveContainer() {
    // With no focus seen yet, the primary is used, so this returns a container even before any
    // window has focused.
    ViewerWindow w = this.getActiveWindow().orElse(this.primary);
    if (w == null) {
      return Optional.empty();
    }
    RegionManager mgr = w.getRegionManager();
    if (mgr == null) {
      return Optional.empty();
    }
    Optional<UiViewContainer> active = mgr.getActiveContainer();
    if (active.isPresent()) {
      return active;
    }
    // The editor-role fallback applies only to the primary; secondaries go straight to their first
    // split pane region.
    if (w.isPrimary()) {
      UiViewContainer editor = mgr.getRegionForRole(RegionRole.EDITOR);
      if (editor != null) {
        return Optional.of(editor);
      }
    }
    RegionSplitPane sp = w.getSplitPane();
    if (sp == null) {
      return Optional.empty();
    }
    java.util.List<UiViewContainer> regions = sp.getRegions();
    return regions.isEmpty() ? Optional.empty() : Optional.of(regions.get(0));
  }

  /**
   * Last-focused {@link AbstractView} in the active window. Derived from
   * the active region's selected component. Returns empty if no view is
   * focused.
   */
  public Optional<AbstractView> getLastFocusedView() {
    // Unlike getActiveContainer, this does not fall back to the primary; with no active window it
    // is empty.
    return this.getActiveWindow()
          .map(ViewerWindow::getRegionManager)
          .flatMap(mgr -> mgr == null
                ? Optional.empty()
                : mgr.getActiveContainer())
          .map(JTabbedPane::getSelectedComponent)
          .filter(AbstractView.class::isInstance)
          .map(AbstractView.class::cast);
  }

  /**
   * Stores a weak reference to the given table so a discarded table does
   * not leak.
   */
  public void setLastFocusedTableView(TableView aView) {
    // Passing null clears the stored table.
    this.lastFocusedTableView = (aView == null) ? null : new WeakReference<>(aView);
  }

  /**
   * @return the most-recently-focused {@link TableView} that is still
   *         hosted by a {@link UiViewContainer}. Returns empty if no
   *         table has received focus or all known tables have been
   *         detached.
   */
  public Optional<TableView> getLastFocusedTableView() {
    WeakReference<TableView> ref = this.lastFocusedTableView;
    if (ref == null) {
      return Optional.empty();
    }
    TableView v = ref.get();
    if (v == null) {
      this.lastFocusedTableView = null;
      return Optional.empty();
    }
    // Walks the whole parent chain, so a table nested at any depth under a UiViewContainer still
    // counts as hosted.
    Component p = v.getParent();
    while (p != null) {
      if (p instanceof UiViewContainer) {
        return Optional.of(v);
      }
      p = p.getParent();
    }
    // Table is no longer hosted in a container.
    this.lastFocusedTableView = null;
    return Optional.empty();
  }

//--------------------------------------------------------------- INTERNAL  +

  /**
   * Listens for focus / closing on the given window's frame so we always
   * know which window is most-recently-focused. Clears the active window
   * on {@code windowClosed} so a closed window does not linger as the
   * active window.
   */
  private void attachActiveWindowListener(ViewerWindow aWindow) {
    if (aWindow == null) {
      return;
    }
    JFrame frame = aWindow.getFrame();
    if (frame == null) {
      return;
    }
    WindowFocusListener fl = new WindowFocusListener() {
      @Override
      public void windowGainedFocus(WindowEvent e) {
        // Last writer wins: whichever frame most recently gained focus becomes active, and losing
        // focus leaves it unchanged.
        WindowRegistry.this.activeWindow = aWindow;
      }

      @Override
      public void windowLostFocus(WindowEvent e) {
        // No-op: the next focus event on another window will overwrite
        // activeWindow.
      }
    };
    // The listeners are never removed; re-registering the same window adds a second pair.
    frame.addWindowFocusListener(fl);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // Only clears if this window is still the active one, so a later focus on another window
        // is not undone by an earlier close.
        if (WindowRegistry.this.activeWindow == aWindow) {
          WindowRegistry.this.activeWindow = null;
        }
      }
    });
  }

  /** @return the registered primary window, or {@code null} if none is registered. */
  public @Nullable PrimaryViewerWindow getPrimary() {
    return this.primary;
  }

  public List<SecondaryViewerWindow> getSecondaries() {
    // Returns a copy, so callers cannot mutate the registry and later registrations do not show up
    // in the returned list.
    return Collections.unmodifiableList(new ArrayList<>(this.secondaries));
  }

  /**
   * @return primary + all secondaries (in registration order, primary
   *         first). Snapshot copy — safe to iterate while windows are
   *         added/removed.
   */
  public List<ViewerWindow> allWindows() {
    List<ViewerWindow> out = new ArrayList<>();
    if (this.primary != null) {
      out.add(this.primary);
    }
    // Primary comes first, then secondaries in registration order; lookups below therefore prefer
    // the primary.
    out.addAll(this.secondaries);
    return out;
  }

  /** Apply {@code aVisitor} to every registered window. */
  public void forEachWindow(Consumer<ViewerWindow> aVisitor) {
    if (aVisitor == null) {
      return;
    }
    for (ViewerWindow w : allWindows()) {
      aVisitor.accept(w);
    }
  }

  /**
   * @return the first window whose region tree contains {@code aView},
   *         or empty if no window hosts it.
   */
  public Optional<ViewerWindow> findWindowHosting(AbstractView aView) {
    if (aView == null) {
      return Optional.empty();
    }
    for (ViewerWindow w : allWindows()) {
      RegionManager mgr = w.getRegionManager();
      if (mgr == null) {
        continue;
      }
      UiViewContainer c = mgr.findContainerFor(aView);
      if (c != null) {
        return Optional.of(w);
      }
    }
    return Optional.empty();
  }

  /** Return the {@link ViewerWindow} that owns the given manager. */
  public Optional<ViewerWindow> findWindowForManager(RegionManager aManager) {
    if (aManager == null) {
      return Optional.empty();
    }
    for (ViewerWindow w : allWindows()) {
      // Compare by reference.
      if (w.getRegionManager() == aManager) {
        return Optional.of(w);
      }
    }
    return Optional.empty();
  }

  /**
   * Focus the existing open instance of the registered kind
   * {@code aViewKind} (across the primary plus any detached secondaries).
   * No-op if the kind is not registered or no hosting window is found.
   */
  public void focusView(String aViewKind) {
    if (aViewKind == null) {
      return;
    }
    ViewRegistry reg = ViewRegistry.get();
    if (!reg.isRegistered(aViewKind)) {
      return;
    }
    // Calling get creates the singleton if it does not yet exist; a fresh, unhosted instance then
    // makes this return without effect.
    AbstractView view = reg.get(aViewKind);
    Optional<ViewerWindow> hostOpt = this.findWindowHosting(view);
    if (hostOpt.isEmpty()) {
      return;
    }
    ViewerWindow host = hostOpt.get();
    if (host.getFrame() != null) {
      // De-iconify before bringing the frame to front.
      if ((host.getFrame().getExtendedState() & JFrame.ICONIFIED) != 0) {
        host.getFrame().setExtendedState(
              host.getFrame().getExtendedState() & ~JFrame.ICONIFIED);
      }
      host.getFrame().toFront();
      host.getFrame().requestFocus();
    }
    UiViewContainer c = host.getRegionManager().findContainerFor(view);
    if (c != null) {
      c.setSelectedComponent(view);
    }
  }

  /**
   * Show a singleton kind: focus the existing instance wherever it lives,
   * otherwise let the primary's region manager show it.
   */
  public void showSingleton(String aViewKind) {
    if (aViewKind == null) {
      return;
    }
    ViewRegistry reg = ViewRegistry.get();
    if (!reg.isRegistered(aViewKind)) {
      LOGGER.log(Level.WARNING, "showSingleton: kind {0} not registered", aViewKind);
      return;
    }
    AbstractView view = reg.get(aViewKind);
    Optional<ViewerWindow> hostOpt = this.findWindowHosting(view);
    if (hostOpt.isPresent()) {
      // Focusing re-runs the registry and hosting lookups; the result is the same window found
      // here.
      this.focusView(aViewKind);
      return;
    }
    if (this.primary == null) {
      LOGGER.log(Level.WARNING, "showSingleton: no primary window registered");
      return;
    }
    // New singletons always open in the primary, never in a secondary, even when a secondary is
    // active.
    this.primary.getRegionManager().showSingleton(aViewKind);
  }

  /**
   * Disposes every detached secondary window, logging and skipping any
   * failure.
   */
  public void disposeAllSecondaries() {
    // Disposes a copy of the list; whether each window unregisters itself is left to its dispose
    // method.
    for (SecondaryViewerWindow s : new ArrayList<>(this.secondaries)) {
      try {
        s.dispose();
      } catch (Exception ex) {
        LOGGER.log(Level.ERROR, ex.getMessage(), ex);
      }
    }
  }
}
