package net.ralsania.dataviewer.ui;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.Serial;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.region.DragState;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.RegionSplitPane;
import net.ralsania.dataviewer.ui.region.SecondaryViewerWindow;
import net.ralsania.dataviewer.ui.region.TearOffPreview;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.ViewerWindow;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.swingx.msp.MultiSplitLayout;

import org.jspecify.annotations.Nullable;

/**
 * Tabbed container for AbstractView tabs only; insertTab rejects anything else. Adds a close icon
 * painted over the hovered tab, drag-and-drop reordering, splitting and tear-off of views, file
 * drops, and a tab-strip context menu for region operations.
 */
public final class UiViewContainer extends JTabbedPane {
    private static final System.Logger LOGGER = System.getLogger(UiViewContainer.class.getName());
    @Serial
    private static final long serialVersionUID = 2450963014845316412L;
    public static final String PROPPERTY_TAB_LAYOUT = "viewTabLayout";
    public static final String PROPPERTY_TAB_PLACEMENT = "viewTabPlacement";
    private static final String MSG_NOT_CLOSEABLE = "Requested to close view {0}, but this is not closeable.";

    public enum TabLayout {
        WRAPPING, SCROLLING
    }

    public enum TabPlacement {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a single null never equals a non-null. Used
     * so that mouse-hover rectangles which are null when there is no hover can be compared without
     * extra checks.
     */
    public static boolean isEqual(@Nullable Object aObject1, @Nullable Object aObject2) {
        if (aObject1 == aObject2) {
            return true;
        }
        if (aObject1 == null || aObject2 == null) {
            return false;
        }
        return aObject1.equals(aObject2);
    }

    private transient Icon closeIcon, closeIconDisabled;
    private Rectangle mouseTabBounds;
    private Rectangle mouseTabCloseIconBounds;
    private Point mousePos;
    private boolean mouseOverCloseIcon = false;
    /** Index position where a drop is being previewed, -1 for after the last tab, or -2 if none. */
    private int dropIndex = -2;

    public UiViewContainer() {
        // A non-null tooltip registers the component with the tooltip manager, so
        // getToolTipText(MouseEvent) is consulted per tab even though this text itself is empty.
        setToolTipText("");
        setFocusable(false); // the container itself does not take focus
        setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        setOpaque(true);

        putClientProperty("JTabbedPane.tabAreaBackground", UIManager.getColor("Panel.background"));
        setMinimumSize(new Dimension(120, 80));

        // Enables mouse events even with no listener attached, so the processMouseEvent and
        // processMouseMotionEvent overrides below always receive them.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);

        addPropertyChangeListener(PROPPERTY_TAB_LAYOUT, this::handleTabLayoutChanged);
        addPropertyChangeListener(PROPPERTY_TAB_PLACEMENT, this::handleViewTabPlacementChanged);
        // Any selection change, including the one fired when the first tab is added or the last is
        // removed, makes this container the active one in its region manager.
        addChangeListener(event -> {
            var mgr = regionManager;
            if (mgr != null) {
                mgr.setActiveContainer(this);
            }
            // The selected view may have changed — refresh view-action enablement.
            ActionEnabler.touch(this);
        });
        final DragSource dragSource = DragSource.getDefaultDragSource();
        // Only MOVE gestures start a tab drag. containerDragGestureRecognized further limits this
        // to the left button.
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this::containerDragGestureRecognized);
        // Registers this container as a drop target for dragged views and for OS file lists.
        new DropTarget(this, new ContainerDropTargetAdapter());
    }

    /**
     * Applies the TabLayout client property to the Swing policy. A value that is not one of the
     * two constants, including null, leaves the current policy unchanged.
     */
    private void handleTabLayoutChanged(PropertyChangeEvent aEvent) {
        Object newVal = aEvent.getNewValue();
        if (newVal == TabLayout.SCROLLING) {
            super.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        } else if (newVal == TabLayout.WRAPPING) {
            super.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        }
    }

    /**
     * Maps the TabPlacement client property onto SwingConstants. A value that is not one of the
     * four constants, including null, leaves the placement unchanged.
     */
    private void handleViewTabPlacementChanged(PropertyChangeEvent aEvent) {
        Object newVal = aEvent.getNewValue();
        if (newVal == TabPlacement.BOTTOM) {
            super.setTabPlacement(SwingConstants.BOTTOM);
        } else if (newVal == TabPlacement.TOP) {
            super.setTabPlacement(SwingConstants.TOP);
        } else if (newVal == TabPlacement.LEFT) {
            super.setTabPlacement(SwingConstants.LEFT);
        } else if (newVal == TabPlacement.RIGHT) {
            super.setTabPlacement(SwingConstants.RIGHT);
        }
    }

    /**
     * The old value is taken from getTabLayout, so it falls back to the live policy when no client
     * property has been set yet.
     */
    public void setTabLayout(TabLayout aNewLayout) {
        TabLayout old = getTabLayout();
        putClientProperty(PROPPERTY_TAB_LAYOUT, aNewLayout);
        firePropertyChange(PROPPERTY_TAB_LAYOUT, old, aNewLayout);
    }

    /**
     * The client property takes precedence. Without it, the value is derived from the Swing
     * policy, and every policy other than SCROLL counts as WRAPPING.
     */
    public TabLayout getTabLayout() {
        Object val = getClientProperty(PROPPERTY_TAB_LAYOUT);
        if (val instanceof TabLayout tl) {
            return tl;
        }
        return switch (getTabLayoutPolicy()) {
            case JTabbedPane.SCROLL_TAB_LAYOUT -> TabLayout.SCROLLING;
            default -> TabLayout.WRAPPING;
        };
    }

    /**
     * Storing the client property fires a property change for this key, and
     * handleViewTabPlacementChanged then applies it.
     */
    public void setViewTabPlacement(TabPlacement aNewPlacement) {
        putClientProperty(PROPPERTY_TAB_PLACEMENT, aNewPlacement);
    }

    /**
     * Same precedence as getTabLayout: the client property first, then the live placement, with
     * any other value reported as TOP.
     */
    public TabPlacement getViewTabPlacement() {
        Object val = getClientProperty(PROPPERTY_TAB_PLACEMENT);
        if (val instanceof TabPlacement tp) {
            return tp;
        }
        return switch (getTabPlacement()) {
            case SwingConstants.BOTTOM -> TabPlacement.BOTTOM;
            case SwingConstants.LEFT -> TabPlacement.LEFT;
            case SwingConstants.RIGHT -> TabPlacement.RIGHT;
            default -> TabPlacement.TOP;
        };
    }

    /**
     * Lazily loads both icon variants together, so the disabled one always matches the current
     * normal one. May return null when no close icon is available; callers then skip close-icon
     * handling.
     */
    @Nullable Icon getCloseIcon(boolean aAsDisabled) {
        if (closeIcon == null) {
            closeIcon = IconRegistry.getInstance().getIconForName("close");
            closeIconDisabled = IconRegistry.getInstance().getDisabledIconFor(this, closeIcon);
        }
        return aAsDisabled ? closeIconDisabled : closeIcon;
    }

    @Override
    public void updateUI() {
        // A look-and-feel change invalidates the cached icons, and the disabled variant derives
        // from the current look. The cache is cleared and reloaded, and tab borders are recomputed
        // from the current icon height.
        super.updateUI();
        closeIcon = null;
        closeIconDisabled = null;
        getCloseIcon(false);
        for (int i = 0; i < getTabCount(); i++) {
            UiTabComponent tc = (UiTabComponent) getTabComponentAt(i);
            // The right inset reserves room for the close icon, which is painted over the tab
            // rather than placed inside the tab component. The extra 10 pixels match the 10-pixel
            // gap used in updateMousePosition.
            tc.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, UIHelper.getIconHeight() + 10));
        }
    }

    @Override
    protected void paintComponent(Graphics aG) {
        // The tab-area background is filled explicitly so the strip behind wrapped or short tab
        // rows is not left unpainted.
        if (isOpaque()) {
            aG.setColor(getBackground());
            aG.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(aG);
        if (mouseTabCloseIconBounds != null && mousePos != null) {
            // The close icon is drawn active only while the pointer is inside its bounds and the
            // view under the pointer can be closed. In every other case the disabled variant is
            // drawn.
            boolean paintActive = mouseTabCloseIconBounds.contains(mousePos);
            if (paintActive) {
                int idx = indexAtLocation(mousePos.x, mousePos.y);
                if (idx >= 0) {
                    AbstractView view = (AbstractView) getComponentAt(idx);
                    if (!view.canClose()) {
                        paintActive = false;
                    }
                }
            }
            Icon ico = getCloseIcon(!paintActive);
            if (ico != null) {
                int x = mouseTabCloseIconBounds.x;
                int y = mouseTabCloseIconBounds.y;
                ico.paintIcon(this, aG, x, y);
            }
        }

        // Draw a green insertion line between tabs while a drag hovers over the tab strip
        // (dropIndex is set during drag-over and reset on drop or exit).
        if (dropIndex > -2 && getTabCount() > 0) {
            // The dropIndex of -1 places the 2-pixel marker at the right edge of the last tab. Any
            // index of 0 or more places it at the left edge of that tab.
            Rectangle rec;
            if (dropIndex == -1) {
                rec = getBoundsAt(getTabCount() - 1);
                rec.x += rec.width;
            } else {
                rec = getBoundsAt(dropIndex);
            }
            aG.setColor(Color.green);
            aG.fillRect(rec.x, rec.y, 2, rec.height);
        }
    }

    @Override
    public @Nullable String getToolTipText(MouseEvent aEvent) {
        // The tooltip comes from the table view visible in the hovered tab. Over no tab, or over a
        // tab without a table view, there is no tooltip.
        int idx = indexAtLocation(aEvent.getX(), aEvent.getY());
        if (idx >= 0) {
            Component cmp = getComponentAt(idx);
            TableView vp = ViewerRootPane.visibleTableView(cmp instanceof AbstractView v ? v : null);
            return vp != null ? vp.getViewToolTipText() : null;
        }
        return null;
    }

    @Override
    public void insertTab(@Nullable String aTitle, @Nullable Icon aIcon, @NonNull Component aComponent, @Nullable String aTip, int aIndex) {
        if (aComponent instanceof AbstractView view) {
            int idx = aIndex;
            // The index actually used may differ from aIndex, because the superclass can place the
            // tab elsewhere. The loop below searches for the component when the requested slot
            // does not hold it.
            super.insertTab(aTitle, aIcon, aComponent, aTip, idx);
            // Verify the tab landed at the expected position and re-locate it otherwise.
            if (idx >= getTabCount() || getComponentAt(idx) != view) {
                for (int i = 0; i < getTabCount(); i++) {
                    if (getComponentAt(i) == aComponent) {
                        idx = i;
                        break;
                    }
                }
            }

            if (getComponentAt(idx) != view) {
                LOGGER.log(System.Logger.Level.ERROR, "Tab not at expected index!");
            } else {
                // Every inserted view gets a fresh UiTabComponent. moveTab and reparent paths
                // later overwrite it with the original tab component to keep its state.
                setTabComponentAt(idx, createTabComponent(view, aTitle, aIcon));
            }
            // Tabs shift after an insert, so the cached hover and close-icon bounds are recomputed
            // for the same pointer position.
            updateMousePosition(mousePos);
        } else {
            throw new IllegalArgumentException("Only views supported!");
        }
    }

    /**
     * Moves tab at old index to new index.
     *
     * @param aOldIndex old index
     * @param aNewIndex new index
     */

    public void moveTab(int aOldIndex, int aNewIndex) {
        // Indices use "insert before" semantics against the tab list before removal. The value
        // count means append.
        final int count = getTabCount();

        if ((aOldIndex < 0) || (aOldIndex >= count)) {
            return;
        }
        // A negative index means "append at the end". Normalize first so the no-op check below
        // catches "move to same".
        if (aNewIndex < 0) {
            aNewIndex = count;
        }
        // Values larger than count are clamped to append, so an out-of-range target never throws.
        aNewIndex = Math.min(aNewIndex, count);

        // aNewIndex == aOldIndex or aNewIndex == aOldIndex + 1 is a no-op
        if ((aNewIndex == aOldIndex) || (aNewIndex == (aOldIndex + 1))) {
            return;
        }

        String title = getTitleAt(aOldIndex);
        Icon icon = getIconAt(aOldIndex);
        String tip = getToolTipTextAt(aOldIndex);
        Component tc = getTabComponentAt(aOldIndex); // might be null if custom tab components not used!
        Component c = getComponentAt(aOldIndex);

        // Detaching rather than removing keeps the view alive: no onClose call, no auto-removal of
        // the container when it momentarily becomes empty with a single tab.
        detachTabForReparent(aOldIndex);
        if (aNewIndex > aOldIndex) {
            // Removing the old tab shifts every later index down by one. For example, with 5 tabs,
            // moving 1 to 4 means "before original tab 4", which is index 3 after removal.
            aNewIndex--;
        }
        insertTab(title, icon, c, tip, aNewIndex);

        // restore the original tab component and select the moved tab
        if (getComponentAt(aNewIndex) != c) {
            LOGGER.log(System.Logger.Level.ERROR, "Tab not at expected index!");
        } else {
            if (tc != null) {
                // Restores the original tab component that insertTab replaced, so title and icon
                // state set on it carry over.
                setTabComponentAt(aNewIndex, tc);
            }
            setSelectedIndex(aNewIndex);
        }
        updateMousePosition(mousePos);
    }

    /**
     * Removes the tab at the given index WITHOUT triggering close semantics — the view's
     * {@code close()} and {@code onClose()} callbacks are NOT fired. Used when re-parenting a view
     * between containers (e.g. tear-off), where the view itself is being preserved. Closing a view
     * must use {@link #removeTabAt(int)} instead so the view gets its lifecycle callbacks.
     *
     * @param aIndex index of the tab to detach
     */
    public void detachTabForReparent(int aIndex) {
        // Out-of-range indices are ignored silently, unlike super.removeTabAt, which throws.
        if ((aIndex < 0) || (aIndex >= getTabCount())) {
            return;
        }
        super.removeTabAt(aIndex);
        updateMousePosition(mousePos);
    }

    @Override
    public void removeTabAt(int aIndex) {
        Component cmp = null;
        if ((aIndex >= 0) && (aIndex < getTabCount())) {
            cmp = getComponentAt(aIndex);
        }
        // Singleton views are not notified here. closeView notifies them after removal, so a
        // reparent through super never fires the hook and a regular close fires it exactly once.
        if (cmp instanceof AbstractView view && !isSingleton(view)) {
            notifyOnClose(view);
        }
        // Called with an invalid index, this still reaches super.removeTabAt, which throws. The
        // notify step above is skipped in that case because cmp stays null.
        super.removeTabAt(aIndex);
        updateMousePosition(mousePos);

        // If we just removed the last tab, ask the manager to auto-remove this container.
        if (getTabCount() == 0 && regionManager != null) {
            try {
                regionManager.autoRemoveIfEmpty(this);
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Compares by identity, not equals. Returns -1 when the component is not a tab of this
     * container.
     */
    public int getIndexOfComponent(Component aComponent) {
        for (int i = 0; i < getTabCount(); i++) {
            Component tc = getComponentAt(i);
            if (tc == aComponent) {
                return i;
            }
        }
        return -1;
    }

    JComponent createTabComponent(AbstractView aView, @Nullable String aTitle, @Nullable Icon aIcon) {
        UiTabComponent res = new UiTabComponent(aTitle, aIcon);
        res.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, UIHelper.getIconHeight() + 10));
        return res;
    }

    @Getter @Setter
    private transient @Nullable RegionManager regionManager;

    /**
     * Stores the pointer position every time, but repaints only when the hovered tab bounds, the
     * close-icon bounds, or the over-icon flag change. This keeps mouse-move handling cheap.
     */
    void updateMousePositionUI(@Nullable Point aMousePosition, @Nullable Rectangle aMouseTabBounds, @Nullable Rectangle aMouseTabCloseIconBounds) {
        this.mousePos = aMousePosition;
        boolean moci = false;
        if (aMouseTabCloseIconBounds != null && aMousePosition != null) {
            moci = aMouseTabCloseIconBounds.contains(aMousePosition);
        }
        final boolean eq1 = isEqual(mouseTabBounds, aMouseTabBounds);
        final boolean eq2 = isEqual(mouseTabCloseIconBounds, aMouseTabCloseIconBounds);
        final boolean eq3 = mouseOverCloseIcon == moci;
        if (!eq1 || !eq2 || !eq3) {
            mouseTabBounds = aMouseTabBounds;
            mouseTabCloseIconBounds = aMouseTabCloseIconBounds;
            mouseOverCloseIcon = moci;
            repaint();
        }
    }

    /**
     * An exit event, or a null event, clears all hover state so the close icon disappears.
     */
    void updateMousePosition(@Nullable MouseEvent aE) {
        if (aE == null || aE.getID() == MouseEvent.MOUSE_EXITED) {
            updateMousePositionUI(null, null, null);
        } else {
            updateMousePosition(aE.getPoint());
        }
    }

    void updateMousePosition(@Nullable Point aPoint) {
        if (aPoint == null) {
            updateMousePositionUI(null, null, null);
            return;
        }
        int idx = indexAtLocation(aPoint.x, aPoint.y);
        if (idx < 0) {
            updateMousePositionUI(aPoint, null, null);
            return;
        }
        // apparently mouse bounds relate to the whole tab, not only to the custom component
        final Rectangle mtCI = getBoundsAt(idx);
        if (!mtCI.contains(aPoint)) {
            updateMousePositionUI(aPoint, null, null);
            return;
        }
        // The disabled icon is used only for its size. It has the same dimensions as the active
        // one.
        Icon ico = getCloseIcon(true);
        if (ico == null) {
            updateMousePositionUI(aPoint, mtCI, null);
            return;
        }
        int h = ico.getIconHeight();
        int w = ico.getIconWidth();
        // The icon sits 10 pixels from the tab's right edge and is vertically centred. For
        // example, a tab at x=100, width 120, with a 16x16 icon inside a tab 30 high at y=0, gives
        // the rectangle (194, 7, 16, 16).
        int x = mtCI.x + mtCI.width - w - 10;
        int y = mtCI.y + ((mtCI.height - h) / 2);

        updateMousePositionUI(aPoint, mtCI, new Rectangle(x, y, w, h));
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent aE) {
        if (aE.getID() == MouseEvent.MOUSE_MOVED) {
            updateMousePosition(aE);
        }
        super.processMouseMotionEvent(aE);
    }

    /**
     * Closes only if the tab at aIndex still holds aPanel, the view allows closing, and the user
     * confirms. Any failed check is a silent no-op.
     */
    void closeView(AbstractView aPanel, int aIndex) {
        if ((aIndex < 0) || (aIndex >= getTabCount())) {
            return;
        }
        if (getComponentAt(aIndex) != aPanel) {
            return;
        }
        if (!aPanel.canClose()) {
            return;
        }
        if (!aPanel.confirmClose()) {
            return;
        }
        // Re-read the live tab index rather than trusting the caller's snapshot.
        int idx = indexOfComponent(aPanel);
        if (idx < 0) {
            return;
        }
        removeTabAt(idx);
        // Singletons are skipped by removeTabAt's notification, so their onClose fires here, after
        // the tab is gone and before close().
        if (isSingleton(aPanel)) {
            notifyOnClose(aPanel);
        }
        // close() runs last, after removal and after any onClose notification.
        aPanel.close();
    }

    /** {@code true} if {@code aView}'s {@code viewKind()} resolves to a registered singleton view. */
    public static boolean isSingleton(AbstractView aView) {
        // A view without a kind is never a singleton.
        String kind = aView.viewKind();
        return kind != null && ViewRegistry.get().isRegistered(kind);
    }

    /**
     * Fires the view's {@code onClose()} lifecycle hook, logging any failure.
     */
    public static void notifyOnClose(AbstractView aView) {
        // A failing onClose hook is logged and never aborts the surrounding close or remove.
        try {
            aView.onClose();
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Re-resolves the panel's index and closes it via {@link #closeView(AbstractView, int)}, deferred
     * onto the EDT via {@link SwingUtilities#invokeLater}, so the in-flight mouse event finishes
     * before the tab is removed.
     */
    private void closeViewDeferred(AbstractView aPanel) {
        // The index is resolved when the deferred task runs, not when it is scheduled. If the view
        // has left this container by then, nothing happens.
        SwingUtilities.invokeLater(() -> {
            int idx = indexOfComponent(aPanel);
            if (idx >= 0) {
                closeView(aPanel, idx);
            }
        });
    }

    /**
     * Syncs the tab's displayed title with the panel's current {@link AbstractView#getViewTitle()} value.
     * Call this after mutating state that the title reflects.
     */
    public void refreshTabTitle(AbstractView aView) {
        // A view not in this container is ignored.
        int idx = indexOfComponent(aView);
        if (idx >= 0) {
            setTitleAt(idx, aView.getViewTitle());
        }
    }

    @Override
    public void setTitleAt(int aIndex, @Nullable String aTitle) {
        super.setTitleAt(aIndex, aTitle);
        // Keeps the custom tab component's label in step, because it, not the superclass title, is
        // what is painted.
        if (getTabComponentAt(aIndex) instanceof UiTabComponent tc) {
            tc.setText(aTitle);
        }
    }

    @Override
    public void setIconAt(int aIndex, @Nullable Icon aIcon) {
        super.setIconAt(aIndex, aIcon);
        if (getTabComponentAt(aIndex) instanceof UiTabComponent tc) {
            tc.setIcon(aIcon);
        }
    }

    /**
     * A non-closeable view is only logged here. The actual refusal happens inside
     * closeView(AbstractView, int).
     */
    public void closeView(AbstractView aPanel) {
        if (!aPanel.canClose()) {
            LOGGER.log(System.Logger.Level.WARNING, MSG_NOT_CLOSEABLE, aPanel.getName());
        }
        for (int i = 0; i < getTabCount(); i++) {
            if (getComponentAt(i) == aPanel) {
                closeView(aPanel, i);
                return;
            }
        }
    }

    /**
     * The cast assumes every tab holds an AbstractView, which insertTab enforces.
     */
    public void closeSelectedView() {
        int idx = getSelectedIndex();
        if (idx >= 0) {
            AbstractView view = (AbstractView) getComponentAt(idx);
            if (view.canClose()) {
                closeView(view, idx);
            } else {
                LOGGER.log(System.Logger.Level.WARNING, MSG_NOT_CLOSEABLE, view.getName());
            }
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent aE) {
        if (aE.getID() == MouseEvent.MOUSE_ENTERED) {
            updateMousePosition(aE);
        } else if (aE.getID() == MouseEvent.MOUSE_EXITED) {
            updateMousePosition((MouseEvent) null);
        }
        // The popup trigger can be on press or release depending on the platform, so every event
        // is checked.
        if (aE.isPopupTrigger()) {
            showTabStripContextMenu(aE);
        }
        if (SwingUtilities.isLeftMouseButton(aE) && (aE.getID() == MouseEvent.MOUSE_PRESSED)) {
            // A press on the close icon closes the view later, through closeViewDeferred, so the
            // press finishes processing first. The event is consumed even when the view refuses to
            // close, so the press does not also select the tab.
            if ((mouseTabCloseIconBounds != null) && mouseTabCloseIconBounds.contains(aE.getPoint())) {
                int idx = indexAtLocation(aE.getX(), aE.getY());
                if (idx >= 0) {
                    AbstractView view = (AbstractView) getComponentAt(idx);
                    if (view.canClose()) {
                        closeViewDeferred(view);
                    } else {
                        LOGGER.log(System.Logger.Level.WARNING, MSG_NOT_CLOSEABLE, view.getName());
                    }
                    aE.consume();
                }
            } else {
                // makes sure a click onto the tab (but not onto the tab component) selects the related view
                int idx = indexAtLocation(aE.getX(), aE.getY());
                if (idx >= 0) {
                    // Tab clicks outside the tab component do not select the tab on their own, so
                    // selection is set explicitly.
                    setSelectedIndex(idx);
                }
            }
        }
        // A middle-button release over a tab closes it. Whether it may close is still decided by
        // closeView.
        if ((aE.getID() == MouseEvent.MOUSE_RELEASED) && (aE.getButton() == MouseEvent.BUTTON2)) {
            int idx = indexAtLocation(aE.getX(), aE.getY());
            if ((idx >= 0) && (getComponentAt(idx) instanceof AbstractView vp)) {
                // Deferred so the in-flight button-release event finishes before the tab is removed.
                closeViewDeferred(vp);
                aE.consume();
            }
        }

        // Only the second click of a left double-click maximizes or restores. Clicks on the close
        // icon are filtered out in handleTabStripDoubleClick.
        if (SwingUtilities.isLeftMouseButton(aE) && (aE.getID() == MouseEvent.MOUSE_CLICKED) && (aE.getClickCount() == 2)) {
            handleTabStripDoubleClick(aE.getPoint());
            aE.consume();
        }

        // The superclass always runs afterwards. Consumed events are still passed on to it.
        super.processMouseEvent(aE);
    }

    /**
     * Handles a double-click on the tab strip by maximizing or restoring this region. Does nothing if
     * the point is over the tab-close-icon, outside the tab strip, or if there is only one region
     * and nothing is maximized.
     */
    void handleTabStripDoubleClick(Point aPoint) {
        if (aPoint == null) {
            return;
        }
        boolean onCloseIcon = mouseTabCloseIconBounds != null && mouseTabCloseIconBounds.contains(aPoint);
        if (!onCloseIcon && isOnTabStrip(aPoint)) {
            var mgr = regionManager;
            // Maximizing a single region would do nothing visible, so the toggle is allowed only
            // to restore, or when at least two regions exist.
            if (mgr != null && (mgr.isMaximized() || mgr.getSplitPane().getRegions().size() >= 2)) {
                mgr.maximizeRegion(this);
            }
        }
    }

    /**
     * Shows a context menu with region-level operations: split/close region, maximize, restore.
     *
     * @param aE Mouse event that triggered the context menu
     */
    void showTabStripContextMenu(MouseEvent aE) {
        // A null menu, meaning no region manager, shows nothing and leaves the event unconsumed.
        Point p = aE.getPoint();
        JPopupMenu menu = createTabStripContextMenu(p);
        if (menu == null) {
            return;
        }
        menu.show(this, p.x, p.y);
        aE.consume();
    }

    /**
     * Builds the popup menu for a tab-strip right-click at local coordinates {@code aPoint}.
     *
     * @return the menu, or {@code null} if this container has no region manager
     */
    @Nullable JPopupMenu createTabStripContextMenu(Point aPoint) {
        var mgr = regionManager;
        if (mgr == null) {
            return null;
        }
        int tab = indexAtLocation(aPoint.x, aPoint.y);
        // A right-click on a tab whose view has no visible table leaves tabView null. The per-tab
        // items and the focus handling are then skipped.
        TableView tabView = tab >= 0
                ? ViewerRootPane.visibleTableView(getComponentAt(tab) instanceof AbstractView v ? v : null)
                : null;
        // Falls back to the first root pane when this container has none of its own. The per-tab
        // items are added only when some root pane is found.
        Optional<ViewerRootPane> vrp = ViewerRootPane.getForOrFirst(this);
        if (tabView != null) {
            // Retarget focus to the right-clicked tab's view and pull keyboard focus to its table.
            WindowRegistry.get().setFocusTarget(tabView);
            tabView.getController().getTable().requestTableFocus();
        }
        // Refocus the clicked tab's table when the popup closes.
        var menu = new net.ralsania.dataviewer.ui.widgets.RalsaniaPopupMenu(vrp.orElse(null), tabView);
        if (tabView != null) {
            menu.refocusOnClose(tabView.getController().getTable()::requestTableFocus);
        }
        // Per-tab items at the top of the menu.
        if (tabView != null && vrp.isPresent()) {
            menu.add(vrp.get().createSelectInLibrariesItem(tabView));
            for (JMenuItem item : vrp.get().createStoredSettingsTabItems(tabView)) {
                menu.add(item);
            }
            menu.addSeparator();
        }
        // Right-clicked tab's view (null if the click wasn't on a tab), so the split actions can
        // operate on this tab's view.
        AbstractView clicked = (tab >= 0 && getComponentAt(tab) instanceof AbstractView v) ? v : null;

        menu.add(mkSplitItem("Split Right", net.ralsania.dataviewer.ui.region.SplitDirection.RIGHT, mgr, clicked));
        menu.add(mkSplitItem("Split Left",  net.ralsania.dataviewer.ui.region.SplitDirection.LEFT,  mgr, clicked));
        menu.add(mkSplitItem("Split Above", net.ralsania.dataviewer.ui.region.SplitDirection.ABOVE, mgr, clicked));
        menu.add(mkSplitItem("Split Below", net.ralsania.dataviewer.ui.region.SplitDirection.BELOW, mgr, clicked));
        menu.addSeparator();
        // Maximize is only available with at least two regions, or to restore a maximized one.
        JMenuItem maximize = new JMenuItem(mgr.isMaximized() ? "Restore Regions" : "Maximize Region");
        // The enable rule matches handleTabStripDoubleClick, so the menu and the double-click
        // agree.
        withReason(maximize, mgr.isMaximized() || mgr.getSplitPane().getRegions().size() >= 2,
                "Not available: there is only one region. Open a second region first.");
        maximize.addActionListener(e -> mgr.maximizeRegion(this));
        menu.add(maximize);
        // Close this region (and its tabs). Disabled for regions holding a protected role.
        JMenuItem closeRegion = new JMenuItem("Close Region");
        // Regions holding a protected role cannot be closed. Closing a region removes all of its
        // tabs.
        withReason(closeRegion, mgr.protectedRoleOf(this).isEmpty(),
                "Not available: this region cannot be closed.");
        closeRegion.addActionListener(e -> mgr.closeRegion(this));
        menu.add(closeRegion);
        return menu;
    }

    /** Enables or disables {@code aItem} and attaches {@code aReason} as its tooltip when disabled. */
    private static void withReason(JMenuItem aItem, boolean aEnabled, String aReason) {
        // The tooltip is set only when the item is disabled, to explain why.
        aItem.setEnabled(aEnabled);
        if (!aEnabled) {
            aItem.setToolTipText(aReason);
        }
    }

    /**
     * Split-menu item. Enabled only when {@link net.ralsania.dataviewer.ui.region.RegionManager#canSplit}
     * allows the split; a disabled item carries a one-line explanation as its tooltip.
     */
    private javax.swing.JMenuItem mkSplitItem(String aLabel,
                                              net.ralsania.dataviewer.ui.region.SplitDirection aDir,
                                              net.ralsania.dataviewer.ui.region.RegionManager aMgr,
                                              net.ralsania.dataviewer.ui.@Nullable AbstractView aClicked) {
        javax.swing.JMenuItem item = new javax.swing.JMenuItem(aLabel);
        item.setEnabled(aMgr.canSplit(this, aDir));
        if (!item.isEnabled()) {
            item.setToolTipText("Not available: this region cannot be split in that direction.");
        }
        item.addActionListener(e -> splitFromTabMenu(aMgr, aDir, aClicked));
        return item;
    }

    /**
     * Runs a split from the tab context menu. A right-clicked tab in a container with at least two
     * tabs is moved into the new region; otherwise the region is simply split.
     *
     * @param aClicked the view the right-click landed on, or {@code null} (fallback path)
     */
    private void splitFromTabMenu(net.ralsania.dataviewer.ui.region.RegionManager aMgr,
                                  net.ralsania.dataviewer.ui.region.SplitDirection aDir,
                                  net.ralsania.dataviewer.ui.@Nullable AbstractView aClicked) {
        // The view is moved only when at least two tabs exist, so the source region never ends up
        // empty after a split, and only when the view is still in this container. Otherwise a
        // plain split is done.
        if (aClicked != null && getTabCount() >= 2 && aMgr.findContainerFor(aClicked) == this) {
            aMgr.splitAndMove(aClicked, this, aDir);
        } else {
            aMgr.splitRegion(this, aDir);
        }
    }

    void containerDragGestureRecognized(DragGestureEvent aDge) {
        // Gestures from any button other than the left are ignored. Triggers that are not mouse
        // events pass through.
        if ((aDge.getTriggerEvent() instanceof MouseEvent me) && !SwingUtilities.isLeftMouseButton(me)) {
            return;
        }
        final Point clickPoint = aDge.getDragOrigin();
        final int dragTabIndex = indexAtLocation(clickPoint.x, clickPoint.y);
        // A gesture starting outside any tab, such as on empty strip space or the body, starts no
        // drag.
        if (dragTabIndex >= 0) {
            final Component viewCmp = getComponentAt(dragTabIndex);

            // Create drag image from the tab component (just the tab header, not the entire view!)
            final Component tabComponent = getTabComponentAt(dragTabIndex);
            BufferedImage dragImage = createDragImage(tabComponent);
            Point dragOffset = new Point(10, 10);  // Small offset to keep image visible

            // The transferable carries this container as the source, so drop handlers know where
            // to detach the view from.
            final ComponentTransferable transferable = new ComponentTransferable(viewCmp, this);

            // Mark that a drag is starting
            DragState.dragStarted();

            final ContainerDragSourceAdapter adapter = new ContainerDragSourceAdapter(viewCmp, this);
            final DragSource ds = aDge.getDragSource();
            // The motion listener drives the tear-off and split previews. It is removed in
            // dragDropEnd through the stored source.
            ds.addDragSourceMotionListener(adapter);
            adapter.setRegisteredMotionSource(ds);
            aDge.startDrag(
                    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR),
                    dragImage,
                    dragOffset,
                    transferable,
                    adapter
            );
        }
    }

    /**
     * Creates a drag image showing the given component with a contrasting border.
     */
    private BufferedImage createDragImage(Component component) {
        // Add padding for border around the component
        int padding = 5;
        // The image is capped at 300x200 plus 5 pixels of padding per side. For example, a 120x24
        // tab gives a 130x34 image.
        int width = Math.min(component.getWidth(), 300) + (padding * 2);
        int height = Math.min(component.getHeight(), 200) + (padding * 2);

        // Fallback sizes for components that are not laid out or have negative size, since
        // BufferedImage needs positive dimensions.
        if (width <= 0) width = 100;
        if (height <= 0) height = 50;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();

        // Draw semi-transparent background
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        g2.setColor(new Color(240, 240, 240));
        g2.fillRoundRect(0, 0, width, height, 10, 10);

        // Draw border
        g2.setColor(Color.GRAY);
        g2.drawRoundRect(0, 0, width - 1, height - 1, 10, 10);

        // Paint the component content
        if (component instanceof JComponent) {
            // The content is offset by the padding and clipped to the inner area, so it never
            // overdraws the border.
            g2.translate(padding, padding);
            g2.setClip(0, 0, width - (padding * 2), height - (padding * 2));
            // A painting failure only changes the drag image. The drag itself still proceeds.
            try {
                component.paint(g2);
            } catch (Exception e) {
                // If painting fails, just show a placeholder
                g2.setColor(Color.BLACK);
                g2.drawString(component.getClass().getSimpleName(), 10, 20);
            }
        }

        g2.dispose();
        return image;
    }

    /**
     * Cycles forward and wraps from the last tab to the first. With no selection, index -1, it
     * selects tab 0.
     */
    public void nextTable() {
        if (getTabCount() == 0) {
            return;
        }
        int idx = getSelectedIndex();
        idx++;
        if (idx >= getTabCount()) {
            idx = 0;
        }
        setSelectedIndex(idx);
    }

    /**
     * Cycles backward and wraps from the first tab to the last. With no selection, it also selects
     * the last tab.
     */
    public void previousTable() {
        if (getTabCount() == 0) {
            return;
        }
        int idx = getSelectedIndex();
        idx--;
        if (idx < 0) {
            idx = getTabCount() - 1;
        }
        setSelectedIndex(idx);
    }

    /**
     * Tears off the given view into a new secondary {@link SecondaryViewerWindow}. The tab's title,
     * icon, tooltip and tab component are captured before the source container is mutated.
     *
     * @param aView            the view to tear off
     * @param aSourceContainer the container the view currently lives in; will be auto-removed if it
     *                         becomes empty
     * @param aScreenPoint     screen position used to place the new window (may be null)
     * @return the newly-spawned secondary window, or null if {@code aView} or {@code aSourceContainer}
     *         is null, or if the view is not present in the source container
     */
    public static @Nullable SecondaryViewerWindow tearOffView(
            @Nullable AbstractView aView,
            @Nullable UiViewContainer aSourceContainer,
            @Nullable Point aScreenPoint) {
        if (aView == null || aSourceContainer == null) {
            return null;
        }
        int sourceIdx = aSourceContainer.getIndexOfComponent(aView);
        if (sourceIdx < 0) {
            return null;  // view not in source — defensive
        }
        // The tab metadata must be read before detaching, because the index is invalid afterwards.
        String tabTitle = aSourceContainer.getTitleAt(sourceIdx);
        Icon tabIcon = aSourceContainer.getIconAt(sourceIdx);
        String tabTip = aSourceContainer.getToolTipTextAt(sourceIdx);
        Component tabComp = aSourceContainer.getTabComponentAt(sourceIdx);

        // Detach WITHOUT firing close callbacks — the view object is being preserved and
        // re-parented into the new SecondaryViewerWindow, not closed.
        aSourceContainer.detachTabForReparent(sourceIdx);
        RegionManager sourceMgr = aSourceContainer.getRegionManager();
        // Detaching skips the auto-remove that removeTabAt performs, so an emptied source region
        // is removed here instead.
        if (aSourceContainer.getTabCount() == 0 && sourceMgr != null) {
            try {
                sourceMgr.autoRemoveIfEmpty(aSourceContainer);
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
            }
        }

        // The new window is 900x700, placed so the release point falls 100 pixels in from its left
        // and 20 pixels down from its top. With no point, the registry chooses the bounds.
        Rectangle bounds = aScreenPoint != null
                ? new Rectangle(aScreenPoint.x - 100, aScreenPoint.y - 20, 900, 700)
                : null;
        SecondaryViewerWindow secondary = WindowRegistry.get().registerSecondary(bounds, JFrame.NORMAL);
        secondary.addFirstRegionWithView(aView, tabTitle, tabIcon, tabTip, tabComp);
        secondary.getFrame().setVisible(true);
        secondary.getFrame().toFront();
        return secondary;
    }

    /**
     * Sets the index position to preview for a dropped tab.
     *
     * @param aIndex Index position, -1 for after the last tab, or -2 to clear
     */
    void setDropIndex(int aIndex) {
        // A repaint happens only on change, because dragOver fires continuously.
        if (dropIndex != aIndex) {
            dropIndex = aIndex;
            repaint();
        }
    }

    /**
     * Clears the split-preview overlay on every {@link RegionSplitPane} across registered windows.
     */
    static void clearAllDropPreviews() {
        // Failures are swallowed, since this runs in cleanup paths that must not throw during drag
        // end or drop.
        try {
            for (ViewerWindow vw : WindowRegistry.get().allWindows()) {
                var pane = vw.getSplitPane();
                if (pane != null) {
                    pane.clearDropPreview();
                }
            }
        } catch (Exception ignored) {
            // best-effort cleanup
        }
    }

    private static @Nullable RegionSplitPane findSplitPaneOf(@Nullable UiViewContainer aContainer) {
        if (aContainer == null) {
            return null;
        }
        return (RegionSplitPane) SwingUtilities.getAncestorOfClass(RegionSplitPane.class, aContainer);
    }

    /**
     * Returns the {@link UiViewContainer} (managed by some showing {@link RegionSplitPane}) at
     * {@code aScreenPt}, or {@code null} if no showing container contains the point. Searches every
     * registered, showing window whose screen bounds contain the point, converting the point to
     * the pane's local space.
     */
    static @Nullable UiViewContainer findContainerAtScreen(@Nullable Point aScreenPt) {
        if (aScreenPt == null) {
            return null;
        }
        // Returns the first match in registry order, so overlapping windows resolve to whichever
        // is registered first, not to the topmost one.
        for (ViewerWindow vw : WindowRegistry.get().allWindows()) {
            JFrame f = vw.getFrame();
            if (f == null || !f.isShowing()) {
                continue;
            }
            Rectangle fb = f.getBounds();
            // Frame bounds are in screen coordinates, which matches aScreenPt for a top-level
            // frame.
            if (!fb.contains(aScreenPt)) {
                continue;
            }
            RegionSplitPane pane = vw.getSplitPane();
            if (pane == null || !pane.isShowing()) {
                continue;
            }
            Point localPt = new Point(aScreenPt);
            try {
                SwingUtilities.convertPointFromScreen(localPt, pane);
            } catch (Exception e) {
                continue;
            }
            UiViewContainer c = pane.getRegionAt(localPt);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Performs the drop of {@code aView} at {@code aLocalPt} in {@code aTarget} — shared by the
     * in-window {@code drop()} path and the {@code dragDropEnd} fallback. Handles tab-strip
     * reorder/insert and body split. Returns {@code true} iff a reparent (or same-container reorder)
     * actually happened.
     */
    static boolean performDropAt(UiViewContainer aTarget, Point aLocalPt, AbstractView aView, UiViewContainer aSourceContainer) {
        if (aTarget == null || aLocalPt == null || aView == null || aSourceContainer == null) {
            return false;
        }
        // The tab strip takes precedence over the body. A point on the strip always reorders or
        // inserts and never splits.
        final boolean onTabStrip = aTarget.isOnTabStrip(aLocalPt);
        final boolean sameContainer = (aSourceContainer == aTarget);

        if (onTabStrip) {
            int insertIdx = aTarget.tabInsertIndexAt(aLocalPt);
            if (sameContainer) {
                int oldVIdx = aTarget.getIndexOfComponent(aView);
                if (oldVIdx < 0) return false;
                // Same no-op rule as moveTab: dropping just before or just after the tab's own
                // slot changes nothing, so it counts as "no drop performed".
                if (insertIdx == oldVIdx || insertIdx == oldVIdx + 1) return false;
                aTarget.moveTab(oldVIdx, insertIdx);
                return true;
            }
            reparentViewStatic(aView, aSourceContainer, aTarget, insertIdx);
            return true;
        }
        // An empty container has no strip and no meaningful split zones, so any point inside it
        // simply receives the view.
        if (aTarget.getTabCount() == 0) {
            // Empty target body: move the view into it.
            reparentViewStatic(aView, aSourceContainer, aTarget, 0);
            return true;
        }
        return performBodyDrop(aTarget, aLocalPt, aView, aSourceContainer, sameContainer);
    }

    private static boolean performBodyDrop(UiViewContainer aTarget, Point aLocalPt, AbstractView aView,
                                           UiViewContainer aSourceContainer, boolean aSameContainer) {
        var mgr = aTarget.getRegionManager();
        if (mgr == null) {
            return false;
        }
        var pane = mgr.getSplitPane();
        net.ralsania.dataviewer.ui.region.DropTarget dt = pane.computeDropTarget(aTarget, aLocalPt);
        if (dt == null || dt.getDirection() == null) {
            return false;
        }
        boolean leafLevelTarget = (dt.getTargetNode() instanceof MultiSplitLayout.Leaf);
        // Splitting a one-tab container at leaf level with its own only view would move that view
        // out and leave the original region empty. Such a drop is rejected.
        if (aSameContainer && leafLevelTarget && aTarget.getTabCount() <= 1) {
            return false;
        }
        // The new region is created first and the view is moved into it afterwards. -1 appends,
        // which in a fresh container means index 0.
        UiViewContainer newContainer = pane.splitSubtree(dt.getTargetNode(), dt.getDirection());
        reparentViewStatic(aView, aSourceContainer, newContainer, -1);
        return true;
    }

    /** Moves a view between containers, via the {@link RegionManager} when one is available. */
    private static void reparentViewStatic(
            AbstractView aView,
            UiViewContainer aFrom,
            UiViewContainer aTo,
            int aInsertIndex) {
        if (aFrom == null || aTo == null || aView == null) {
            return;
        }
        // The target's manager is preferred, so cross-window moves are handled by the receiving
        // window. The source's manager is used only when the target has none.
        var mgr = aTo.getRegionManager();
        if (mgr == null) {
            mgr = aFrom.getRegionManager();
        }
        if (mgr != null) {
            mgr.moveTab(aView, aFrom, aTo, aInsertIndex);
            return;
        }
        // No registered manager — UiViewContainer-only fallback (no auto-remove).
        int sourceIdx = aFrom.getIndexOfComponent(aView);
        if (sourceIdx < 0) return;
        String title = aFrom.getTitleAt(sourceIdx);
        Icon icon = aFrom.getIconAt(sourceIdx);
        String tip = aFrom.getToolTipTextAt(sourceIdx);
        Component tabComp = aFrom.getTabComponentAt(sourceIdx);
        aFrom.detachTabForReparent(sourceIdx);
        // Negative means append. Larger values are clamped to the end.
        int insertAt = aInsertIndex >= 0 ? aInsertIndex : aTo.getTabCount();
        if (insertAt > aTo.getTabCount()) {
            insertAt = aTo.getTabCount();
        }
        aTo.insertTab(title, icon, aView, tip, insertAt);
        // Reinstates the original tab component that insertTab replaced with a new one.
        if (tabComp != null) {
            int finalIdx = aTo.getIndexOfComponent(aView);
            if (finalIdx >= 0) {
                aTo.setTabComponentAt(finalIdx, tabComp);
            }
        }
        aTo.setSelectedComponent(aView);
    }

    /**
     * Returns the tab-strip insertion index for a cursor at the local point {@code aPoint}: tab
     * {@code i} means "insert before {@code i}"; the tab count means "append at the end". Decided by
     * which half of the hovered tab the cursor is in; a point not over any tab appends.
     */
    int tabInsertIndexAt(Point aPoint) {
        // Not over a tab, for example past the last tab or in the body, means append.
        int hovered = indexAtLocation(aPoint.x, aPoint.y);
        if (hovered < 0) {
            return getTabCount();
        }
        Rectangle b = getBoundsAt(hovered);
        boolean vertical = getTabPlacement() == SwingConstants.LEFT || getTabPlacement() == SwingConstants.RIGHT;
        // The halves are split on the axis the tabs run along. For example, a tab spanning x 100
        // to 200 with the cursor at x=160 gives hovered+1; at x=140 it gives hovered.
        boolean secondHalf = vertical ? aPoint.y > b.getCenterY() : aPoint.x > b.getCenterX();
        return secondHalf ? hovered + 1 : hovered;
    }

    /** Maps an {@link #tabInsertIndexAt(Point)} index to the green gap-marker position. */
    private int dropIndexFor(int aInsertIndex) {
        // An insert at or after the end maps to -1, the "after last tab" marker. Any other index
        // is used as is.
        return aInsertIndex >= getTabCount() ? -1 : aInsertIndex;
    }

    /**
     * The body (content area) of this container in local coordinates: its bounds minus the tab
     * strip, derived from the bounds of the first tab. An empty container's body is the whole view.
     */
    public Rectangle getBodyBounds() {
        int w = getWidth();
        int h = getHeight();
        if (getTabCount() == 0) {
            return new Rectangle(0, 0, w, h); // empty container: whole view is the body
        }
        Rectangle tab0 = getBoundsAt(0);
        if (tab0 == null) {
            return new Rectangle(0, 0, w, h);
        }
        return switch (getTabPlacement()) {
            case SwingConstants.TOP -> {
                // For TOP placement the strip height is the bottom edge of the first tab. With
                // wrapped rows this is only the first row's edge. For example, a tab at y=2 with
                // height 24 on a 300-high container gives a body of (0, 26, w, 274).
                int stripH = tab0.y + tab0.height;
                yield new Rectangle(0, stripH, w, Math.max(0, h - stripH));            // strip at TOP
            }
            // For BOTTOM placement, h - (h - tab0.y) equals tab0.y, so the body ends where the
            // first tab starts.
            case SwingConstants.BOTTOM -> new Rectangle(0, 0, w, Math.max(0, h - (h - tab0.y))); // strip at BOTTOM
            case SwingConstants.LEFT -> {
                int stripW = tab0.x + tab0.width;
                yield new Rectangle(stripW, 0, Math.max(0, w - stripW), h);            // strip at LEFT
            }
            // For RIGHT placement the width likewise reduces to tab0.x.
            case SwingConstants.RIGHT -> new Rectangle(0, 0, Math.max(0, w - (w - tab0.x)), h); // strip at RIGHT
            default -> new Rectangle(0, 0, w, h);
        };
    }

    /**
     * True if {@code aLocalPoint} is over this container's tab strip, i.e. within the row (or, for
     * LEFT/RIGHT placement, column) band of one of the tab bounds. An empty container has no strip.
     */
    boolean isOnTabStrip(Point aLocalPoint) {
        // Only the band on the cross axis is tested, not the tab's extent along the strip. A point
        // beside the last tab but within the strip's row still counts as on the strip.
        if (aLocalPoint == null || getTabCount() == 0) {
            return false;
        }
        int placement = getTabPlacement();
        for (int i = 0; i < getTabCount(); i++) {
            Rectangle r = getBoundsAt(i);
            if (r == null) {
                continue;
            }
            if (placement == SwingConstants.TOP || placement == SwingConstants.BOTTOM) {
                if (aLocalPoint.y >= r.y && aLocalPoint.y < r.y + r.height) {
                    return true;
                }
            } else {
                if (aLocalPoint.x >= r.x && aLocalPoint.x < r.x + r.width) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles one drag from start to end. It shows the tear-off and split previews while moving
     * and, at the end, performs the fallback drop or tear-off when no drop target took the view.
     */
    private static class ContainerDragSourceAdapter extends DragSourceAdapter {
        private final Component draggedView;
        private final UiViewContainer sourceContainer;
        private @Nullable DragSource registeredMotionSource;
        /** Container that currently owns an active split-preview, so it can be cleared on leave. */
        private @Nullable UiViewContainer lastPreviewContainer;

        ContainerDragSourceAdapter(Component aDraggedView, UiViewContainer aSourceContainer) {
            this.draggedView = aDraggedView;
            this.sourceContainer = aSourceContainer;
        }

        void setRegisteredMotionSource(DragSource aSource) {
            this.registeredMotionSource = aSource;
        }

        @Override
        public void dragMouseMoved(DragSourceDragEvent aDsde) {
            if (aDsde == null) {
                return;
            }
            // Any preview failure is logged at DEBUG and swallowed, so the drag keeps going.
            try {
                Point screenPt = aDsde.getLocation();
                if (screenPt == null) {
                    return;
                }
                // Show the tear-off preview only while the drag is over no known window and the drop
                // hasn't already been consumed.
                if (DragState.wasConsumed() || DragState.isOverKnownWindow(screenPt)) {
                    TearOffPreview.hide();
                } else {
                    TearOffPreview.showAt(screenPt);
                }
                updateDropPreview(screenPt);
            } catch (Exception ex) {
                // A failed preview update is cosmetic, never break the drag.
                LOGGER.log(System.Logger.Level.DEBUG, "drag preview update failed: " + ex.getMessage(), ex);
            }
        }

        /** Live split-preview frame: highlight the region part the dragged view would be split into. */
        private void updateDropPreview(Point aScreenPt) {
            UiViewContainer target = findContainerAtScreen(aScreenPt);
            if (target == null) {
                clearLastPreview();
                return;
            }
            // When the cursor moves to another container, the previous container's frame is
            // cleared first, so that only one container shows a split frame at a time.
            if (lastPreviewContainer != null && lastPreviewContainer != target) {
                clearLastPreview();
            }
            lastPreviewContainer = target;
            var pane = findSplitPaneOf(target);
            if (pane == null) {
                return;
            }
            Point localPt = new Point(aScreenPt);
            try {
                SwingUtilities.convertPointFromScreen(localPt, target);
            } catch (Exception ex) {
                // Can't convert → cannot compute a preview; bail.
                LOGGER.log(System.Logger.Level.DEBUG, "convertPointFromScreen failed in updateDropPreview", ex);
                return;
            }
            // On the strip, a drop reorders or inserts, so any split frame is cleared.
            if (target.isOnTabStrip(localPt)) {
                pane.clearDropPreview(); // tab-strip reorder/insert has no split frame
            } else {
                var dt = pane.computeDropTarget(target, localPt);
                if (dt == null) {
                    pane.clearDropPreview();
                } else {
                    pane.setDropPreview(dt);
                }
            }
        }

        private void clearLastPreview() {
            if (lastPreviewContainer == null) {
                return;
            }
            var pane = findSplitPaneOf(lastPreviewContainer);
            if (pane != null) {
                pane.clearDropPreview();
            }
            lastPreviewContainer = null;
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent aDsde) {
            // Always remove the motion listener added by containerDragGestureRecognized.
            boolean cancelled = DragState.isCancelled();
            boolean consumed = DragState.wasConsumed();
            try {
                TearOffPreview.dispose();
            } catch (Exception ignored) {
                // best-effort cleanup
            }
            // All windows are cleared, not only the last one previewed, because the drop may have
            // ended over a different window.
            clearAllDropPreviews();         // clear the split-zone frame on whichever container showed it
            lastPreviewContainer = null;
            if (registeredMotionSource != null) {
                try {
                    registeredMotionSource.removeDragSourceMotionListener(this);
                } catch (Exception ex) {
                    LOGGER.log(System.Logger.Level.DEBUG, "removeDragSourceMotionListener failed in dragDropEnd", ex);
                }
                registeredMotionSource = null;
            }
            // Clear the drag-in-progress flag regardless of outcome, so a subsequent drag starts fresh.
            try {
                DragState.dragEnded();
            } catch (Exception ignored) {
                // best-effort cleanup
            }

            // Cancelled drags are a no-op — no detach, no move.
            if (cancelled) {
                return;
            }

            // Drop completed within some target — nothing to do.
            if (aDsde.getDropSuccess()) {
                return;
            }

            // A drop target already performed the move.
            if (consumed) {
                return;
            }

            // Fallback: if the release point lies in a registered container, perform the drop there.
            Point screenPt = aDsde.getLocation();
            // Fallback for releases over a container that did not complete the drop, for example a
            // drop target in another window. It reuses the same rules as drop().
            if (draggedView instanceof AbstractView view && sourceContainer != null) {
                UiViewContainer fallbackTarget = findContainerAtScreen(screenPt);
                if (fallbackTarget != null) {
                    try {
                        Point localPt = new Point(aDsde.getLocation());
                        SwingUtilities.convertPointFromScreen(localPt, fallbackTarget);
                        performDropAt(fallbackTarget, localPt, view, sourceContainer);
                    } catch (Exception ex) {
                        LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
                    }
                    // Once a container is found under the point, there is never a tear-off, even
                    // when the drop there performs nothing.
                    return;
                }
            }

            // Release point is over another known window → no tear-off.
            if (DragState.isOverKnownWindow(screenPt)) {
                return;
            }

            // Released outside all known windows → tear the view off into a new window at the release point.
            if (draggedView instanceof AbstractView view) {
                if (sourceContainer == null) return;
                try {
                    tearOffView(view, sourceContainer, aDsde.getLocation());
                } catch (Exception ex) {
                    LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
                }
            }
        }
    }

    private final class ContainerDropTargetAdapter extends DropTargetAdapter {
        /** Helper - locates the RegionSplitPane enclosing this container (or {@code null}). */
        private RegionSplitPane findSplitPane() {
            return (RegionSplitPane) SwingUtilities.getAncestorOfClass(RegionSplitPane.class, UiViewContainer.this);
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            try {
                // Check if this is a file drop
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // File drops are accepted as COPY and opened, independent of any view drag.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);

                    @SuppressWarnings("unchecked")
                    List<File> fileList = (List<File>) dtde.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);

                    // Make the receiving window the active one before opening the files.
                    RegionManager droppedOn = regionManager;
                    // The receiving window is activated first, so the files open in the window
                    // they were dropped on.
                    if (droppedOn != null) {
                        WindowRegistry.get().findWindowForManager(droppedOn).ifPresent(WindowRegistry.get()::setActiveWindow);
                    }
                    ViewerRootPane.getForOrFirst(UiViewContainer.this).ifPresent(vrp -> {
                        List<Path> paths = new ArrayList<>();
                        for (File f : fileList) {
                            paths.add(f.toPath().toAbsolutePath());
                        }
                        // Paths are made absolute before being handed over.
                        vrp.getController().openFromOs(paths, ViewerRootPane.getFor(UiViewContainer.this).orElse(null));
                    });
                    dtde.dropComplete(true);
                    return;
                }

                if (!dtde.isDataFlavorSupported(ComponentTransferable.VIEW_FLAVOR)) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(DnDConstants.ACTION_MOVE);

                // Drop handling for View drops.
                final Point dropPoint = dtde.getLocation();
                @SuppressWarnings("unchecked")
                final ComponentData tabData = (ComponentData) dtde.getTransferable()
                        .getTransferData(ComponentTransferable.VIEW_FLAVOR);
                final Component viewCmp = tabData.getView();
                UiViewContainer sourceContainer = tabData.getSourceContainer();
                // Falls back to the view's current ancestor container when the transfer data
                // carries no source.
                if (sourceContainer == null) {
                    Component anc = SwingUtilities.getAncestorOfClass(UiViewContainer.class, viewCmp);
                    if (anc instanceof UiViewContainer uvc) {
                        sourceContainer = uvc;
                    }
                }
                // Only AbstractView payloads can be dropped. Any other component fails the drop.
                if (!(viewCmp instanceof AbstractView view)) {
                    dtde.dropComplete(false);
                    return;
                }

                // Route through performDropAt: a body drop splits and reparents, a tab-strip drop
                // reorders / inserts; anything else returns false and is rejected.
                boolean performed = performDropAt(UiViewContainer.this, dropPoint, view, sourceContainer);
                if (performed) {
                    // Mark consumed so dragDropEnd doesn't treat this as a tear-off.
                    DragState.markConsumed();
                    dtde.dropComplete(true);
                } else {
                    dtde.dropComplete(false);
                }
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
                try {
                    dtde.dropComplete(false);
                } catch (Exception ex2) {
                    LOGGER.log(System.Logger.Level.DEBUG, "dropComplete failed in drop", ex2);
                }
            } finally {
                // Always runs, even on failure, so no stale marker or split frame remains.
                setDropIndex(-2); // Reset so the green drop-insert line stops painting
                clearAllDropPreviews(); // …and clear the split-zone frame on whichever container showed it
            }
        }

        @Override
        public void dragEnter(DropTargetDragEvent aDtde) {
            // The drag is over a known container: hide the tear-off preview.
            try {
                // Entering any registered container means a release here would not be a tear-off.
                TearOffPreview.hide();
            } catch (Exception ignored) {
                // best-effort
            }
            handleDragMove(aDtde);
        }

        @Override
        public void dragOver(DropTargetDragEvent aDtde) {
            handleDragMove(aDtde);
        }

        private void handleDragMove(DropTargetDragEvent aDtde) {
            boolean viewFlavor = aDtde.isDataFlavorSupported(ComponentTransferable.VIEW_FLAVOR);
            boolean fileFlavor = aDtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            if (viewFlavor) {
                aDtde.acceptDrag(DnDConstants.ACTION_MOVE);
                Point p = aDtde.getLocation();
                boolean onStrip = isOnTabStrip(p);
                // The green marker is shown only over the strip. In the body, the split preview
                // below replaces it.
                setDropIndex(onStrip ? dropIndexFor(tabInsertIndexAt(p)) : -2);
                RegionSplitPane pane = findSplitPane();
                if (pane != null) {
                    if (onStrip) {
                        pane.clearDropPreview(); // tab-strip verdict is the green gap line
                    } else {
                        // Preview where on this container the drop would split.
                        net.ralsania.dataviewer.ui.region.DropTarget dt = pane.computeDropTarget(UiViewContainer.this, p);
                        if (dt == null) {
                            pane.clearDropPreview();
                        } else {
                            pane.setDropPreview(dt);
                        }
                    }
                }
            } else if (fileFlavor) {
                aDtde.acceptDrag(DnDConstants.ACTION_COPY);
                Point p = aDtde.getLocation();
                // For files, indexAtLocation gives -1 when not over a tab, which paints the marker
                // after the last tab.
                setDropIndex(indexAtLocation(p.x, p.y));
            } else {
                aDtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent aDte) {
            setDropIndex(-2); // Clear the green drop-insert indicator
            // Cursor left this container — clear any split-preview we may have drawn.
            RegionSplitPane pane = findSplitPane();
            if (pane != null) {
                pane.clearDropPreview();
            }
        }
    }

    /**
     * Single-flavor transferable that carries the view and its source container within this JVM.
     */
    private static class ComponentTransferable implements Transferable {
        /**
         * The flavor is keyed to ComponentData as the representation class, so only in-process
         * drags produced here match it.
         */
        static final DataFlavor VIEW_FLAVOR = new DataFlavor(ComponentData.class, "Tab");

        private final ComponentData tabData;

        ComponentTransferable(Component aView, UiViewContainer aSourceContainer) {
            this.tabData = new ComponentData(aView, aSourceContainer);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{VIEW_FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(VIEW_FLAVOR);
        }

        @SuppressWarnings("IfCanBeSwitch")
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (flavor.equals(VIEW_FLAVOR)) {
                return tabData;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Payload of a view drag: the dragged component and the container it was dragged from.
     */
    @Getter
    public static class ComponentData {
        private final Component view;
        private final UiViewContainer sourceContainer;

        public ComponentData(Component aView, UiViewContainer aSourceContainer) {
            view = aView;
            sourceContainer = aSourceContainer;
        }
    }
}
