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
import java.net.URI;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.Getter;
import lombok.Setter;
import lombok.val;

import net.ralsania.dataviewer.ui.msp.MultiSplitLayout;
import net.ralsania.dataviewer.ui.region.DragState;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.RegionSplitPane;
import net.ralsania.dataviewer.ui.region.SecondaryViewerWindow;
import net.ralsania.dataviewer.ui.region.SplitDirection;
import net.ralsania.dataviewer.ui.region.TearOffPreview;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Tabbed container for views. Tab layout and placement are controlled via
 * client properties.
 */
public class UiViewContainer extends JTabbedPane {

  private static final System.Logger LOGGER = System.getLogger(UiViewContainer.class.getName());

  private static final long serialVersionUID = 2450963014845316412L;

  public static final String PROPPERTY_TAB_LAYOUT = "viewTabLayout";
  public static final String PROPPERTY_TAB_PLACEMENT = "viewTabPlacement";

  private static final String MSG_NOT_CLOSEABLE = "Requested to close view {0}, but this is not closeable.";

  private transient @Nullable Icon closeIcon;
  private transient @Nullable Icon closeIconDisabled;
  private @Nullable Rectangle mouseTabBounds;
  private @Nullable Rectangle mouseTabCloseIconBounds;
  private @Nullable Point mousePos;
  private boolean mouseOverCloseIcon = false;
  /**
   * Drop-marker index over the tab strip. -2 = no marker. -1 =
   * append at end. >= 0 = insert at that tab index.
   */
  private int dropIndex = -2;
  @Setter
  @Getter
  private transient @Nullable RegionManager regionManager;

  /**
   * True if both are the same reference, or both are null, or equals() says they match.
   */
  public static final boolean isEqual(@Nullable Object aObject1, @Nullable Object aObject2) {
    if (aObject1 == aObject2) {
      return true;
    }
    if (aObject1 == null || aObject2 == null) {
      return false;
    }
    return aObject1.equals(aObject2);
  }

  public UiViewContainer() {
    super();
    // A non-null tooltip registers the component with the ToolTipManager, so
    // getToolTipText(MouseEvent) below gets called.
    setToolTipText(""); // So that ToolTip would be scheduled by tool tip manager.
    setFocusable(false);

    // Default: wrapping layout
    setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);

    setOpaque(true);
    putClientProperty("JTabbedPane.tabAreaBackground", UIManager.getColor("Panel.background"));
    setMinimumSize(new Dimension(120, 80));

    // Enabling these events routes mouse events to processMouseEvent and processMouseMotionEvent
    // even when no listener is added.
    enableEvents(
        AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

    addPropertyChangeListener(PROPPERTY_TAB_LAYOUT, this::handleTabLayoutChanged);
    addPropertyChangeListener(PROPPERTY_TAB_PLACEMENT, this::handleViewTabPlacementChanged);

    // Each selection change marks this container as the manager's active one.
    addChangeListener(event -> {
      val mgr = regionManager;
      if (mgr != null) {
        mgr.setActiveContainer(this);
      }
    });

    DragSource dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this::containerDragGestureRecognized);
    new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new ContainerDropTargetAdapter());
  }

  private void handleTabLayoutChanged(PropertyChangeEvent aEvent) {
    val newVal = aEvent.getNewValue();
    if (newVal == TabLayout.SCROLLING) {
      setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    } else if (newVal == TabLayout.WRAPPING) {
      setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
    }
  }

  private void handleViewTabPlacementChanged(PropertyChangeEvent aEvent) {
    val newVal = aEvent.getNewValue();
    if (newVal == TabPlacement.BOTTOM) {
      setTabPlacement(BOTTOM);
    } else if (newVal == TabPlacement.TOP) {
      setTabPlacement(TOP);
    } else if (newVal == TabPlacement.LEFT) {
      setTabPlacement(LEFT);
    } else if (newVal == TabPlacement.RIGHT) {
      setTabPlacement(RIGHT);
    }
  }

  public void setTabLayout(TabLayout aNewLayout) {
    val old = getTabLayout();
    // The property is put without notifying, and then fired with an old value taken from
    // getTabLayout(). handleTabLayoutChanged then applies the new policy. Values of other types
    // are ignored there.
    putClientProperty(PROPPERTY_TAB_LAYOUT, aNewLayout);
    firePropertyChange(PROPPERTY_TAB_LAYOUT, old, aNewLayout);
  }

  public TabLayout getTabLayout() {
    val val = getClientProperty(PROPPERTY_TAB_LAYOUT);
    if (val instanceof TabLayout tl) {
      return tl;
    }
    // With no client property set, the layout is derived from the Swing policy.
    return switch (getTabLayoutPolicy()) {
      case JTabbedPane.SCROLL_TAB_LAYOUT -> TabLayout.SCROLLING;
      default -> TabLayout.WRAPPING;
    };
  }

  public void setViewTabPlacement(TabPlacement aNewPlacement) {
    putClientProperty(PROPPERTY_TAB_PLACEMENT, aNewPlacement);
  }

  public TabPlacement getViewTabPlacement() {
    val val = getClientProperty(PROPPERTY_TAB_PLACEMENT);
    if (val instanceof TabPlacement tp) {
      return tp;
    }
    return switch (getTabPlacement()) {
      case LEFT -> TabPlacement.LEFT;
      case BOTTOM -> TabPlacement.BOTTOM;
      case RIGHT -> TabPlacement.RIGHT;
      default -> TabPlacement.TOP;
    };
  }

  protected @Nullable Icon getCloseIcon(boolean aAsDisabled) {
    // Both icons are loaded together on first use. The disabled one is derived from the normal
    // one. Either may be null.
    if (closeIcon == null) {
      closeIcon = IconRegistry.getInstance().getIconForName("close");
      closeIconDisabled = IconRegistry.getInstance().getDisabledIconFor(this, closeIcon);
    }
    return aAsDisabled ? closeIconDisabled : closeIcon;
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // The cached icons are dropped so that the next lookup picks them up from the new look and
    // feel. The borders are then reset, because updateUI may replace them. The right inset leaves
    // room for the close icon.
    closeIcon = null;
    closeIconDisabled = null;
    getCloseIcon(false);
    for (int i = 0; i < getTabCount(); i++) {
      ((UiTabComponent)getTabComponentAt(i)).setBorder(BorderFactory.createEmptyBorder(4, 0, 2, UIHelper.getIconHeight() + 10));
    }
  }

  @Override
  protected void paintComponent(Graphics aG) {
    if (isOpaque()) {
      aG.setColor(getBackground());
      aG.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paintComponent(aG);

    if (mouseTabCloseIconBounds != null && mousePos != null) {
      // close icon is painted active only when hovered and the view can be closed
      Icon icon;
      var paintActive = mouseTabCloseIconBounds.contains(mousePos);
      // The close icon is drawn active only when the cursor is inside it and the view under the
      // cursor can be closed. Otherwise the disabled icon is drawn.
      if (paintActive) {
        int idx = indexAtLocation(mousePos.x, mousePos.y);
        if (idx >= 0) {
          AbstractView view = (AbstractView)getComponentAt(idx);
          if (!view.canClose()) {
            paintActive = false;
          }
        }
      }
      icon = getCloseIcon(!paintActive);
      if (icon != null) {
        int x = mouseTabCloseIconBounds.x;
        int y = mouseTabCloseIconBounds.y;
        icon.paintIcon(this, aG, x, y);
      }
    }

    // Tab-insert drop marker.
    if (dropIndex > -2 && getTabCount() > 0) {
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
    int idx = indexAtLocation(aEvent.getX(), aEvent.getY());
    if (idx >= 0) {
      val cmp = getComponentAt(idx);
      if (cmp instanceof TableView vp) {
        return vp.getViewToolTipText();
      }
      return null;
    }
    return null;
  }

  @Override
  public void insertTab(@Nullable String aTitle, @Nullable Icon aIcon, @lombok.NonNull Component aComponent, @Nullable String aTip, int aIndex) {
    if (aComponent instanceof AbstractView view) {
      // The requested index is not always where the tab ends up, so the tab's real position is
      // looked up again before the tab component is installed.
      int idx = aIndex;
      super.insertTab(aTitle, aIcon, aComponent, aTip, idx);
      // typically, the added item has desired index, but sometimes it gets
      // placed at another index for some reason
      if (idx >= getTabCount() || getComponentAt(idx) != view) {
        for (int i = 0; i < getTabCount(); i++) {
          if (getComponentAt(i) == aComponent) {
            idx = i;
            break;
          }
        }
      }
      // sanity checks
      if (getComponentAt(idx) != view) {
        LOGGER.log(System.Logger.Level.ERROR, "Tab not at expected index!");
      } else {
        setTabComponentAt(idx, createTabComponent(view, aTitle, aIcon));
      }
      updateMousePosition(mousePos);
    } else {
      throw new IllegalArgumentException("Only views supported!");
    }
  }

  public void moveTab(Component aComponent, int aNewIndex) {
    for (int i = 0; i < getTabCount(); i++) {
      if (getComponentAt(i) == aComponent) {
        moveTab(i, aNewIndex);
      }
    }
  }

  public void moveTab(int aOldIndex, int aNewIndex) {
    if (aNewIndex == aOldIndex) {
      return;
    }
    val tabComp = getTabComponentAt(aOldIndex);
    val comp = getComponentAt(aOldIndex);
    val title = getTitleAt(aOldIndex);
    val icon = getIconAt(aOldIndex);
    val tip = getToolTipTextAt(aOldIndex);
    // The tab is detached first, without onClose() and without auto-removing an empty container,
    // and then inserted again. When moving right, that removal shifts the target slot left by
    // one, so the index is decremented below. The tab component is captured first because
    // re-inserting installs a fresh UiTabComponent.
    detachTabForReparent(aOldIndex);
    // Example: a tab moved from index 1 to index 4 ends up at index 3, because removing index 1
    // shifts the later tabs down by one.
    if (aNewIndex > aOldIndex) {
      aNewIndex--;
    }
    insertTab(title, icon, comp, tip, aNewIndex);
    // sanity checks
    if (getComponentAt(aNewIndex) != comp) {
      LOGGER.log(System.Logger.Level.ERROR, "Tab not at expected index!");
    } else {
      setTabComponentAt(aNewIndex, tabComp);
      setSelectedIndex(aNewIndex);
    }
    updateMousePosition(mousePos);
  }

  /**
   * Detach the tab at {@code aIndex} WITHOUT calling {@link AbstractView#onClose()}.
   * Used for cross-container moves where we re-insert the same view elsewhere.
   */
  public void detachTabForReparent(int aIndex) {
    if (aIndex < 0 || aIndex >= getTabCount()) {
      return;
    }
    // Calls super directly to skip the override below. That keeps onClose() from running and stops
    // the container from being auto-removed when it becomes empty. The caller is responsible for
    // that cleanup.
    super.removeTabAt(aIndex);
    updateMousePosition(mousePos);
  }

  @Override
  public void removeTabAt(int aIndex) {
    Component cmp = null;
    if (aIndex >= 0 && aIndex < getTabCount()) {
      cmp = getComponentAt(aIndex);
    }
    if (cmp instanceof AbstractView view) {
      // For singleton views, don't call onClose on tab removal.
      val kind = view.viewKind();
      boolean singleton = kind != null && ViewRegistry.get().isRegistered(kind);
      if (!singleton) {
        try {
          view.onClose();
        } catch (Exception ex) {
          LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
      }
    }
    super.removeTabAt(aIndex);
    updateMousePosition(mousePos);
    // Only auto-remove if the container itself is empty.
    if (getTabCount() == 0 && regionManager != null) {
      try {
        regionManager.autoRemoveIfEmpty(this);
      } catch (Exception ex) {
        LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      }
    }
  }

  public int getIndexOfComponent(Component aComponent) {
    for (int i = 0; i < getTabCount(); i++) {
      val tc = getComponentAt(i);
      if (tc == aComponent) {
        return i;
      }
    }
    return -1;
  }

  protected JComponent createTabComponent(AbstractView aView, @Nullable String aTitle, @Nullable Icon aIcon) {
    val res = new UiTabComponent(aTitle, aIcon);
    res.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, UIHelper.getIconHeight() + 10));
    return res;
  }

  protected void updateMousePositionUI(@Nullable Point aMousePosition, @Nullable Rectangle aMouseTabBounds, @Nullable Rectangle aMouseTabCloseIconBounds) {
    mousePos = aMousePosition;
    boolean overCloseIcon = false;
    if (aMouseTabCloseIconBounds != null && aMousePosition != null) {
      overCloseIcon = aMouseTabCloseIconBounds.contains(aMousePosition);
    }
    // contains() will be invoked only if mousePosition is not null
    // optimization: check whether update is really needed (by checking against previous values)
    val boundsEqual = isEqual(mouseTabBounds, aMouseTabBounds);
    val closeBoundsEqual = isEqual(mouseTabCloseIconBounds, aMouseTabCloseIconBounds);
    val overStateEqual = mouseOverCloseIcon == overCloseIcon;
    // Repaints only when the tab bounds, the close-icon bounds or the hover state change, so mouse
    // moves inside one area cost no repaint.
    if (!boundsEqual || !closeBoundsEqual || !overStateEqual) {
      mouseTabBounds = aMouseTabBounds;
      mouseTabCloseIconBounds = aMouseTabCloseIconBounds;
      mouseOverCloseIcon = overCloseIcon;
      repaint();
    }
  }

  protected void updateMousePosition(@Nullable MouseEvent aE) {
    if (aE == null || aE.getID() == MouseEvent.MOUSE_EXITED) {
      updateMousePositionUI(null, null, null);
      return;
    }
    updateMousePosition(aE.getPoint());
  }

  protected void updateMousePosition(@Nullable Point aPoint) {
    if (aPoint == null) {
      updateMousePositionUI(null, null, null);
      return;
    }
    int idx = indexAtLocation(aPoint.x, aPoint.y);
    if (idx < 0) {
      updateMousePositionUI(aPoint, null, null);
      return;
    }
    val tabBounds = getBoundsAt(idx);
    if (!tabBounds.contains(aPoint)) {
      updateMousePositionUI(aPoint, null, null);
      return;
    }
    // The disabled icon's size is used only for the hit box. The box sits 10 px in from the tab's
    // right edge and is centred vertically. For a tab at x=100, width=120, and a 16x16 icon, the
    // box starts at x=194.
    val icon = getCloseIcon(true);
    if (icon == null) {
      updateMousePositionUI(aPoint, tabBounds, null);
      return;
    }
    // Example: a tab at y=5 with height 26 and a 16 px icon gives y = 5 + (26-16)/2 = 10.
    int h = icon.getIconHeight();
    int w = icon.getIconWidth();
    int x = tabBounds.x + tabBounds.width - w - 10;
    int y = tabBounds.y + (tabBounds.height - h) / 2;
    updateMousePositionUI(aPoint, tabBounds, new Rectangle(x, y, w, h));
  }

  @Override
  protected void processMouseMotionEvent(MouseEvent aE) {
    if (aE.getID() == MouseEvent.MOUSE_MOVED) {
      updateMousePosition(aE);
    }
    super.processMouseMotionEvent(aE);
  }

  protected void closeView(AbstractView aPanel, int aIndex) {
    // Does nothing when the index no longer holds this view. The view is closed only after its tab
    // has been removed, and only if canClose().
    if (getComponentAt(aIndex) != aPanel) {
      return;
    }
    if (aPanel.canClose()) {
      removeTabAt(aIndex);
      aPanel.close();
    }
  }

  public void closeView(AbstractView aPanel) {
    // Only logs a warning here. The closing index method checks canClose() again, so a view that
    // can't be closed stays open.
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

  public void closeSelectedView() {
    int idx = getSelectedIndex();
    if (idx >= 0) {
      AbstractView view = (AbstractView)getComponentAt(idx);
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
      updateMousePosition((MouseEvent)null);
    }
    if (aE.isPopupTrigger()) {
      showTabStripContextMenu(aE);
    }
    if (SwingUtilities.isLeftMouseButton(aE) && aE.getID() == MouseEvent.MOUSE_PRESSED) {
      // A press on the close icon closes the view and is consumed, so the tab is not selected. A
      // press anywhere else on a tab selects it.
      if (mouseTabCloseIconBounds != null && mouseTabCloseIconBounds.contains(aE.getPoint())) {
        int idx = indexAtLocation(aE.getX(), aE.getY());
        if (idx >= 0) {
          AbstractView view = (AbstractView)getComponentAt(idx);
          if (view.canClose()) {
            closeView(view, idx);
          } else {
            LOGGER.log(System.Logger.Level.WARNING, MSG_NOT_CLOSEABLE, view.getName());
          }
          aE.consume();
        }
      } else {
        int idx = indexAtLocation(aE.getX(), aE.getY());
        if (idx >= 0) {
          // select tab only if it was not a click on the close icon
          setSelectedIndex(idx);
        }
      }
    }
    // A middle-button release on a tab closes it. closeView(view, idx) checks canClose() before
    // removing the tab.
    if (aE.getID() == MouseEvent.MOUSE_RELEASED && aE.getButton() == MouseEvent.BUTTON2) {
      int idx = indexAtLocation(aE.getX(), aE.getY());
      if (idx >= 0) {
        val cmp = getComponentAt(idx);
        if (cmp instanceof AbstractView vp) {
          closeView(vp, idx);
          aE.consume();
        }
      }
    }
    // Double-click on the tab strip toggles maximize/restore.
    if (SwingUtilities.isLeftMouseButton(aE) && aE.getID() == MouseEvent.MOUSE_CLICKED && aE.getClickCount() == 2) {
      handleTabStripDoubleClick(aE.getPoint());
      aE.consume();
    }
    super.processMouseEvent(aE);
  }

  /**
   * If {@code aPoint} is on the tab strip but not on a close icon,
   * toggle maximize/restore for the region that owns this container.
   */
  void handleTabStripDoubleClick(Point aPoint) {
    if (aPoint == null) {
      return;
    }
    // Respect the close icon.
    boolean onCloseIcon = mouseTabCloseIconBounds != null && mouseTabCloseIconBounds.contains(aPoint);
    if (onCloseIcon) {
      return;
    }
    if (!isOnTabStrip(aPoint)) {
      return;
    }
    val mgr = regionManager;
    if (mgr == null) {
      return;
    }
    // Only toggle when already maximized or when there are at least two regions.
    if (mgr.isMaximized() || mgr.getSplitPane().getRegions().size() >= 2) {
      mgr.maximizeRegion(this);
    }
  }

  protected void showTabStripContextMenu(MouseEvent aE) {
    val mgr = regionManager;
    if (mgr == null) {
      return;
    }
    val menu = new JPopupMenu();
    Point p = aE.getPoint();
    menu.add(mkSplitItem("Split Right", SplitDirection.RIGHT, mgr));
    menu.add(mkSplitItem("Split Left", SplitDirection.LEFT, mgr));
    menu.add(mkSplitItem("Split Above", SplitDirection.ABOVE, mgr));
    menu.add(mkSplitItem("Split Below", SplitDirection.BELOW, mgr));
    menu.addSeparator();
    val maximize = new JMenuItem(mgr.isMaximized() ? "Restore Regions" : "Maximize Region");
    boolean canMaximize = mgr.isMaximized() || mgr.getSplitPane().getRegions().size() >= 2;
    maximize.setEnabled(canMaximize);
    maximize.addActionListener(event -> mgr.maximizeRegion(this));
    menu.add(maximize);
    val closeRegion = new JMenuItem("Close Region");
    // Close Region is disabled for a container that has a protected role in the manager.
    boolean canClose = mgr.protectedRoleOf(this).isEmpty();
    closeRegion.setEnabled(canClose);
    closeRegion.addActionListener(event -> mgr.closeRegion(this));
    menu.add(closeRegion);
    menu.show(this, p.x, p.y);
    aE.consume();
  }

  private JMenuItem mkSplitItem(String aLabel, SplitDirection aDir, RegionManager aMgr) {
    val item = new JMenuItem(aLabel);
    boolean can = aMgr.canSplit(this, aDir);
    item.setEnabled(can);
    item.addActionListener(event -> aMgr.splitRegion(this, aDir));
    return item;
  }

  protected void containerDragGestureRecognized(DragGestureEvent aDge) {
    // Only initiate drag with the left mouse button
    if (aDge.getTriggerEvent() instanceof MouseEvent) {
      if (!SwingUtilities.isLeftMouseButton((MouseEvent)aDge.getTriggerEvent())) {
        return;
      }
    }

    Point clickPoint = aDge.getDragOrigin();
    int dragTabIndex = indexAtLocation(clickPoint.x, clickPoint.y);

    if (dragTabIndex >= 0) {
      Component viewCmp = getComponentAt(dragTabIndex);

      // Create a visual snapshot of the tab component for the drag image
      BufferedImage dragImage = createDragImage(getTabComponentAt(dragTabIndex));

      // Fixed offset of the drag image relative to the cursor
      Point dragOffset = new Point(10, 10);

      // Create transferable with the view component
      ComponentTransferable transferable =
          new ComponentTransferable(viewCmp, this);

      // Mark a drag as active for cancellation tracking
      DragState.dragStarted();

      // Create drag source adapter to handle drop completion
      ContainerDragSourceAdapter adapter = new ContainerDragSourceAdapter(viewCmp, this);

      // Register a DragSourceMotionListener for tear-off preview + window registry. We keep the source
      // reference so we can unregister in dragDropEnd; otherwise each drag session would
      // permanently leak another listener on the shared default DragSource.
      DragSource ds = aDge.getDragSource();
      // The listener is added per drag on the DragSource, which is shared. The source is handed to
      // the adapter so that dragDropEnd can remove it again. Otherwise every drag would leave one
      // more motion listener registered.
      ds.addDragSourceMotionListener(adapter);
      adapter.setRegisteredMotionSource(ds);

      // Start the drag with the image
      aDge.startDrag(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR),
          dragImage, dragOffset, transferable, adapter);
    }
  }

  /**
   * Create a translucent image of the given component for drag display.
   */
  private BufferedImage createDragImage(Component component) {
    // Create an image with transparency to show rounded corners
    int width = Math.min(component.getWidth(), 300) + 10; // Add padding
    int height = Math.min(component.getHeight(), 200) + 10;

    if (width <= 0) {
      width = 100;
    }
    if (height <= 0) {
      height = 50;
    }

    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();

    // Paint semi-transparently
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));

    // Draw rounded rectangle background
    g2.setColor(new Color(240, 240, 240));
    g2.fillRoundRect(0, 0, width, height, 10, 10);

    // Draw rounded border
    g2.setColor(Color.GRAY);
    g2.drawRoundRect(0, 0, width - 1, height - 1, 10, 10);

    // Paint the component snapshot
    if (component instanceof JComponent) {
      // Offset the component paint to leave padding for rounded corners
      g2.translate(5, 5);

      // Clip to the padded area
      g2.setClip(0, 0, width - 10, height - 10);

      // Try to paint the component with error handling
      try {
        component.paint(g2);
      } catch (Exception e) {
        // If painting fails, just show a label
        g2.setColor(Color.BLACK);
        g2.drawString(component.getClass().getSimpleName(), 10, 20);
      }
    }

    g2.dispose();
    return image;
  }

  /**
   * Moves to the next tab, wrapping from the last to 0. With no selection (index -1), this selects
   * tab 0.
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

  public void previousTable() {
    if (getTabCount() == 0) {
      return;
    }
    int idx = getSelectedIndex();
    // Wraps from 0, or from no selection, to the last tab.
    if (--idx < 0) {
      idx = getTabCount() - 1;
    }
    setSelectedIndex(idx);
  }

  // ===== Static helpers for region/tab DnD =====

  /**
   * Detach {@code aView} from {@code aSourceContainer} and open a new {@link SecondaryViewerWindow}.
   * The new window's single region holds one tab for {@code aView}. Returns the new window, or
   * {@code null} on failure.
   */
  public static @Nullable SecondaryViewerWindow tearOffView(@Nullable AbstractView aView, @Nullable UiViewContainer aSourceContainer,
      @Nullable Point aScreenPoint) {
    if (aView == null || aSourceContainer == null) {
      return null;
    }
    int sourceIdx = aSourceContainer.getIndexOfComponent(aView);
    if (sourceIdx < 0) {
      return null; // Defensive — the view is no longer in this container.
    }
    // Capture pieces we'll need to re-add to the new window.
    String tabTitle = aSourceContainer.getTitleAt(sourceIdx);
    Icon tabIcon = aSourceContainer.getIconAt(sourceIdx);
    String tabTip = aSourceContainer.getToolTipTextAt(sourceIdx);
    Component tabComp = aSourceContainer.getTabComponentAt(sourceIdx);
    // Remove without firing onClose — the view is moving, not closing.
    aSourceContainer.detachTabForReparent(sourceIdx);
    // If source container (and possibly its region) is now empty, clean up.
    val sourceMgr = aSourceContainer.getRegionManager();
    if (aSourceContainer.getTabCount() == 0 && sourceMgr != null) {
      try {
        sourceMgr.autoRemoveIfEmpty(aSourceContainer);
      } catch (Exception ex) {
        LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      }
    }
    // Open the new secondary window near the drop point.
    Rectangle bounds = null;
    if (aScreenPoint != null) {
      // The window is placed with its top-left 100 px left of and 20 px above the drop point, at a
      // size of 900x700. For a drop at (500, 300), the bounds are (400, 280, 900, 700). With no
      // point, bounds stay null.
      bounds = new Rectangle(aScreenPoint.x - 100, aScreenPoint.y - 20, 900, 700);
    }
    val secondary = WindowRegistry.get().registerSecondary(bounds, 0);
    secondary.addFirstRegionWithView(aView, tabTitle, tabIcon, tabTip, tabComp);
    secondary.getFrame().setVisible(true);
    secondary.getFrame().toFront();
    return secondary;
  }

  /** Set the drop-marker index. Repaints if the value changed. */
  protected void setDropIndex(int aIndex) {
    if (this.dropIndex != aIndex) {
      this.dropIndex = aIndex;
      repaint();
    }
  }

  /** Clear drop previews on every known viewer window's split pane. */
  static void clearAllDropPreviews() {
    try {
      for (val vw : WindowRegistry.get().allWindows()) {
        RegionSplitPane pane = vw.getSplitPane();
        if (pane != null) {
          pane.clearDropPreview();
        }
      }
    } catch (Exception e) {}
  }

  private static @Nullable RegionSplitPane findSplitPaneOf(@Nullable UiViewContainer aContainer) {
    if (aContainer == null) {
      return null;
    }
    return (RegionSplitPane)javax.swing.SwingUtilities.getAncestorOfClass(RegionSplitPane.class, aContainer);
  }

  /**
   * Hit-test a screen point across every open ViewerWindow's RegionSplitPane looking for the
   * UiViewContainer under the cursor. Returns null if the point is outside every container (e.g.
   * dropped on desktop). Iterates WindowRegistry; for each ViewerWindow that is showing and
   * contains the point, asks its RegionSplitPane to hit-test via
   * {@link RegionSplitPane#getRegionAt(java.awt.Point)}.
   */
  static @Nullable UiViewContainer findContainerAtScreen(@Nullable Point aScreenPt) {
    if (aScreenPt == null) {
      return null;
    }
    // Windows that are hidden, or whose frame bounds don't hold the point, are skipped. The first
    // container found wins.
    for (val vw : WindowRegistry.get().allWindows()) {
      JFrame f = vw.getFrame();
      if (f == null || !f.isShowing()) {
        continue;
      }
      Rectangle fb = f.getBounds();
      if (!fb.contains(aScreenPt)) {
        continue;
      }
      RegionSplitPane pane = vw.getSplitPane();
      if (pane == null || !pane.isShowing()) {
        continue;
      }
      Point localPt = new Point(aScreenPt);
      try {
        javax.swing.SwingUtilities.convertPointFromScreen(localPt, pane);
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
   * Perform a (potentially cross-window) drop of {@code aView} at {@code aLocalPt} within
   * {@code aTarget}. Reparents immediately. Returns true on success, false if the drop could not
   * be honored.
   */
  static boolean performDropAt(UiViewContainer aTarget, Point aLocalPt, AbstractView aView,
      UiViewContainer aSourceContainer) {
    if (aTarget == null || aLocalPt == null || aView == null || aSourceContainer == null) {
      return false;
    }
    boolean onTabStrip = aTarget.isOnTabStrip(aLocalPt);
    boolean sameContainer = aSourceContainer == aTarget;
    if (onTabStrip) {
      int hovered = aTarget.indexAtLocation(aLocalPt.x, aLocalPt.y);
      // Reject same-position click: dropping onto the outgoing tab's own slot is a no-op.
      int insertIdx = hovered >= 0 ? hovered : aTarget.getTabCount();
      if (sameContainer) {
        int oldVIdx = aTarget.getIndexOfComponent(aView);
        if (oldVIdx < 0 || oldVIdx == insertIdx) {
          return false;
        }
        aTarget.moveTab(oldVIdx, insertIdx);
      } else {
        reparentViewStatic(aView, aSourceContainer, aTarget, insertIdx);
      }
      return true;
    }
    // Body drop. If target is empty and we're body-dropping (e.g.
    // dropping into a freshly-split region), place tab at 0.
    if (aTarget.getTabCount() == 0) {
      reparentViewStatic(aView, aSourceContainer, aTarget, 0);
      return true;
    }
    return performBodyDrop(aTarget, aLocalPt, aView, aSourceContainer, sameContainer);
  }

  private static boolean performBodyDrop(UiViewContainer aTarget, Point aLocalPt, AbstractView aView,
      UiViewContainer aSourceContainer, boolean aSameContainer) {
    val mgr = aTarget.getRegionManager();
    if (mgr == null) {
      return false;
    }
    RegionSplitPane pane = mgr.getSplitPane();
    val dt = pane.computeDropTarget(aTarget, aLocalPt);
    if (dt == null || dt.getDirection() == null) {
      return false;
    }
    // Don't split a container into itself at leaf level when it only holds the
    // dragged tab: that would leave an empty leaf. With more tabs, or when the
    // target is not a leaf, the split is allowed.
    boolean leafLevelTarget = dt.getTargetNode() instanceof MultiSplitLayout.Leaf;
    // At leaf level, splitting the only tab of a container away from itself would leave that
    // container empty.
    if (aSameContainer && leafLevelTarget && aTarget.getTabCount() <= 1) {
      return false;
    }
    UiViewContainer newContainer = pane.splitSubtree(dt.getTargetNode(), dt.getDirection());
    // -1 appends to the container that the split just created.
    reparentViewStatic(aView, aSourceContainer, newContainer, -1);
    return true;
  }

  /**
   * Move {@code aView} from {@code aFrom} to {@code aTo} at {@code aInsertIndex} (a negative index
   * appends), using the RegionManager when one is available.
   */
  private static void reparentViewStatic(AbstractView aView, UiViewContainer aFrom,
      UiViewContainer aTo, int aInsertIndex) {
    if (aFrom == null || aTo == null || aView == null) {
      return;
    }
    // Prefer the RegionManager path when available.
    RegionManager mgr = aTo.getRegionManager();
    if (mgr == null) {
      mgr = aFrom.getRegionManager();
    }
    if (mgr != null) {
      mgr.moveTab(aView, aFrom, aTo, aInsertIndex);
      return;
    }
    // Fallback (no RegionManager available): preserve tab component.
    int sourceIdx = aFrom.getIndexOfComponent(aView);
    if (sourceIdx < 0) {
      return;
    }
    String title = aFrom.getTitleAt(sourceIdx);
    Icon icon = aFrom.getIconAt(sourceIdx);
    String tip = aFrom.getToolTipTextAt(sourceIdx);
    Component tabComp = aFrom.getTabComponentAt(sourceIdx);
    aFrom.detachTabForReparent(sourceIdx);
    // A negative index means append. An index past the end is clamped to tabCount.
    int insertAt = aInsertIndex >= 0 ? aInsertIndex : aTo.getTabCount();
    if (insertAt > aTo.getTabCount()) {
      insertAt = aTo.getTabCount();
    }
    aTo.insertTab(title, icon, aView, tip, insertAt);
    // insertTab installs a fresh tab component, so the original one from the source is put back on
    // top of it.
    if (tabComp != null) {
      int finalIdx = aTo.getIndexOfComponent(aView);
      if (finalIdx >= 0) {
        aTo.setTabComponentAt(finalIdx, tabComp);
      }
    }
    aTo.setSelectedComponent(aView);
  }

  /**
   * Return the rectangle of this container excluding its tab strip. Falls back to the whole
   * bounds if no tabs are present (then there is also no tab strip to leave free).
   */
  public Rectangle getBodyBounds() {
    int w = getWidth();
    int h = getHeight();
    if (getTabCount() == 0) {
      return new Rectangle(0, 0, w, h);
    }
    Rectangle tab0 = getBoundsAt(0);
    if (tab0 == null) {
      return new Rectangle(0, 0, w, h);
    }
    int placement = getTabPlacement();
    return switch (placement) {
      case TOP -> {
        // For TOP placement, the strip ends at the bottom of the first tab. With wrapped rows this
        // takes tab 0's row, which may not be the lowest row.
        int stripH = tab0.y + tab0.height;
        yield new Rectangle(0, stripH, w, Math.max(0, h - stripH));
      }
      case BOTTOM -> {
        int stripH = h - tab0.y;
        yield new Rectangle(0, 0, w, Math.max(0, h - stripH));
      }
      case LEFT -> {
        int stripW = tab0.x + tab0.width;
        yield new Rectangle(stripW, 0, Math.max(0, w - stripW), h);
      }
      case RIGHT -> {
        int stripW = w - tab0.x;
        yield new Rectangle(0, 0, Math.max(0, w - stripW), h);
      }
      default -> new Rectangle(0, 0, w, h);
    };
  }

  /**
   * Return true if {@code aLocalPoint} lies within any of this container's tab rectangles.
   * Assumes {@code aLocalPoint} is expressed in this container's local coordinate frame. A null
   * point or a zero-count container returns false.
   */
  boolean isOnTabStrip(Point aLocalPoint) {
    if (aLocalPoint == null || getTabCount() == 0) {
      return false;
    }
    int placement = getTabPlacement();
    for (int i = 0; i < getTabCount(); i++) {
      val r = getBoundsAt(i);
      if (r == null) {
        continue;
      }
      // Only one axis is tested: Y for top and bottom strips, X for left and right. A point beside
      // the last tab but level with the strip still counts as on the strip, and a drop there
      // appends.
      if (placement == TOP || placement == BOTTOM) {
        // Horizontal tab strip: match on Y.
        if (aLocalPoint.y >= r.y && aLocalPoint.y < r.y + r.height) {
          return true;
        }
      } else {
        // LEFT/RIGHT tab strip: match on X.
        if (aLocalPoint.x >= r.x && aLocalPoint.x < r.x + r.width) {
          return true;
        }
      }
    }
    return false;
  }

  private static class ContainerDragSourceAdapter extends DragSourceAdapter {
    private final Component draggedView;
    private final UiViewContainer sourceContainer;
    // Source DragSource we registered ourselves on; unregister in dragDropEnd so we don't leak.
    private @Nullable DragSource registeredMotionSource;
    // Last container we painted a drop-preview on, so we can clear it when
    // the cursor moves to a different container (or off-screen).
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
      try {
        Point screenPt = aDsde.getLocation();
        if (screenPt == null) {
          return;
        }
        // The tear-off preview shows only while the cursor is outside every known window and no
        // target has consumed the drop. Inside a window, the drop-zone preview takes over.
        if (!DragState.wasConsumed() && !DragState.isOverKnownWindow(screenPt)) {
          TearOffPreview.showAt(screenPt);
        } else {
          TearOffPreview.hide();
        }
        updateDropPreview(screenPt);
      } catch (Exception ex) {
        LOGGER.log(System.Logger.Level.DEBUG, "drag preview update failed: " + ex.getMessage(), ex);
      }
    }

    /**
     * Paint (or clear) the drop-zone preview on whichever container the cursor currently hovers.
     * Runs unconditionally on every {@code dragMouseMoved}.
     */
    private void updateDropPreview(Point aScreenPt) {
      val target = findContainerAtScreen(aScreenPt);
      if (target == null) {
        // Off-screen or over an unknown window: clear previous + bail.
        clearLastPreview();
        return;
      }
      // A container is cleared only when the cursor leaves it, so a preview never lingers on a
      // container the cursor has moved off.
      if (lastPreviewContainer != null && lastPreviewContainer != target) {
        clearLastPreview();
      }
      lastPreviewContainer = target;
      val pane = findSplitPaneOf(target);
      if (pane == null) {
        return;
      }
      Point localPt = new Point(aScreenPt);
      try {
        javax.swing.SwingUtilities.convertPointFromScreen(localPt, target);
      } catch (Exception ex) {
        // Conversion failure = our container lost its screen origin; treat as off-window.
        LOGGER.log(System.Logger.Level.DEBUG, "convertPointFromScreen failed in updateDropPreview", ex);
        return;
      }
      if (target.isOnTabStrip(localPt)) {
        pane.clearDropPreview();
      } else {
        val dt = pane.computeDropTarget(target, localPt);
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
      RegionSplitPane pane = findSplitPaneOf(lastPreviewContainer);
      if (pane != null) {
        pane.clearDropPreview();
      }
      lastPreviewContainer = null;
    }

    /**
     * Runs once per drag session. Cancelled and consumed are read before DragState.dragEnded()
     * resets them. The order of the checks below keeps a view from being reparented twice: cancel
     * first, then a drop the target accepted, then a drop a target marked consumed, and only after
     * that the two fallbacks.
     */
    @Override
    public void dragDropEnd(DragSourceDropEvent aDsde) {
      // Read here, before dragEnded() below, which may reset this state.
      boolean cancelled = DragState.isCancelled();
      boolean consumed = DragState.wasConsumed();
      try {
        TearOffPreview.dispose();
      } catch (Exception ignored) {
        // ignore — preview cleanup is best-effort
      }
      // Clear drop previews on every known split pane so stale overlays can't linger if dragExit
      // didn't fire or the RegionManager reference was null.
      clearAllDropPreviews();
      lastPreviewContainer = null;
      // Always remove our DragSourceMotionListener regardless of outcome (otherwise it leaks on
      // the default DragSource across every drag session).
      if (registeredMotionSource != null) {
        try {
          registeredMotionSource.removeDragSourceMotionListener(this);
        } catch (Exception ex) {
          LOGGER.log(System.Logger.Level.DEBUG, "removeDragSourceMotionListener failed in dragDropEnd", ex);
        }
        registeredMotionSource = null;
      }
      try {
        DragState.dragEnded();
      } catch (Exception ignored) {
        // ignore — DragState reset is best-effort on drag teardown
      }
      // The drag was cancelled; skip all fallback work.
      if (cancelled) {
        return;
      }
      // If the drop target already accepted the drop, the view has been moved;
      // skip the fallbacks to avoid a second reparent.
      if (aDsde.getDropSuccess()) {
        return;
      }
      // Skip when a drop target already handled the drop.
      if (consumed) {
        return;
      }
      // At this point the drop was neither cancelled nor accepted. A drop over a known container
      // is done by hand, and a drop outside every window tears the view off.
      Point screenPt = aDsde.getLocation();
      // Fallback #1: if the drop point is over a known container, perform the drop there.
      if (draggedView instanceof AbstractView view && sourceContainer != null) {
        val fallbackTarget = findContainerAtScreen(screenPt);
        if (fallbackTarget != null) {
          try {
            Point localPt = new Point(screenPt);
            javax.swing.SwingUtilities.convertPointFromScreen(localPt, fallbackTarget);
            performDropAt(fallbackTarget, localPt, view, sourceContainer);
          } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
          }
          // This returns even when the fallback drop failed, so a drop over a container never
          // falls through to a tear-off.
          return;
        }
      }
      // Fallback #2: if the drop landed outside all known windows, tear the view
      // off into a new SecondaryViewerWindow.
      if (DragState.isOverKnownWindow(screenPt)) {
        return;
      }
      if (draggedView instanceof AbstractView view) {
        if (sourceContainer == null) {
          return;
        }
        try {
          tearOffView(view, sourceContainer, screenPt);
        } catch (Exception ex) {
          LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
        return;
      }
    }
  }

  public enum TabLayout {
    WRAPPING,
    SCROLLING
  }

  public enum TabPlacement {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
  }

  /**
   * Handles drop events on a UiViewContainer.
   */
  private class ContainerDropTargetAdapter extends DropTargetAdapter {
    /** Locate the enclosing {@link RegionSplitPane}, or null if detached. */
    private RegionSplitPane findSplitPane() {
      return (RegionSplitPane)javax.swing.SwingUtilities.getAncestorOfClass(RegionSplitPane.class, UiViewContainer.this);
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
      try {
        // Check if the dragged data is a file(list)
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          // Each file is opened through addTable on the enclosing ViewerRootPane. With no root
          // pane the files are ignored, but the drop still reports success.
          dtde.acceptDrop(DnDConstants.ACTION_COPY);

          @SuppressWarnings("unchecked")
          List<File> fileList =
              (List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

          // Open each dropped file as a table
          val root = ViewerRootPane.getFor(UiViewContainer.this);
          root.ifPresent(vrp -> {
            for (File f : fileList) {
              URI uri = f.toURI();
              vrp.addTable(uri, null);
            }
          });

          dtde.dropComplete(true);
        }
        // Check if the dragged data is a view component
        else if (dtde.isDataFlavorSupported(ComponentTransferable.VIEW_FLAVOR)) {
          dtde.acceptDrop(DnDConstants.ACTION_MOVE);

          Point dropPoint = dtde.getLocation();

          ComponentData tabData =
              (ComponentData)dtde.getTransferable()
                  .getTransferData(ComponentTransferable.VIEW_FLAVOR);
          Component viewCmp = tabData.getView();
          var sourceContainer = tabData.getSourceContainer();
          // Without a source container in the payload, resolve it from the
          // component tree.
          if (sourceContainer == null) {
            val anc = javax.swing.SwingUtilities.getAncestorOfClass(
              UiViewContainer.class, viewCmp);
            if (anc instanceof UiViewContainer uvc) {
              sourceContainer = uvc;
            }
          }
          if (!(viewCmp instanceof AbstractView view)) {
            dtde.dropComplete(false);
            return;
          }

          // Delegate to the shared drop logic.
          boolean performed = performDropAt(UiViewContainer.this, dropPoint, view, sourceContainer);
          if (performed) {
            // Mark the drag as handled so the DragSource fallback
            // branches skip (avoids double-reparent).
            DragState.markConsumed();
            dtde.dropComplete(true);
          } else {
            dtde.dropComplete(false);
          }
        } else {
          dtde.rejectDrop();
        }
      } catch (Exception ex) {
        LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        try {
          dtde.dropComplete(false);
        } catch (Exception completeEx) {
          LOGGER.log(System.Logger.Level.DEBUG, "dropComplete failed in drop", completeEx);
        }
      } finally {
        // Runs on every outcome, so neither the tab marker nor any split preview survives the
        // drop.
        setDropIndex(-2);
        clearAllDropPreviews();
      }
    }

    @Override
    public void dragEnter(DropTargetDragEvent aDtde) {
      // Hide the tear-off preview while the cursor is over a known drop target.
      try {
        TearOffPreview.hide();
      } catch (Exception ignored) {
        // ignore — visual preview is best-effort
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
        // A view drag shows the tab-insert marker only over the strip. Elsewhere -2 clears it,
        // because a body drop shows a split preview instead.
        setDropIndex(onStrip ? indexAtLocation(p.x, p.y) : -2);
        // Paint drop preview only when hovering on the view-body (not the
        // tab strip). Ask the pane to compute a DropTarget and render it.
        val pane = findSplitPane();
        if (pane != null) {
          if (onStrip) {
            pane.clearDropPreview();
          } else {
            val dt = pane.computeDropTarget(UiViewContainer.this, p);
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
        // A file drag sets the marker wherever the cursor is. indexAtLocation returns -1 off a
        // tab, which draws the append marker.
        setDropIndex(indexAtLocation(p.x, p.y));
        // no preview for file drags
      } else {
        aDtde.rejectDrag();
      }
    }

    @Override
    public void dragExit(DropTargetEvent aDte) {
      setDropIndex(-2);
      val pane = findSplitPane();
      if (pane != null) {
        pane.clearDropPreview();
      }
    }
  }

  /**
   * Custom Transferable for view component drag and drop.
   */
  private static class ComponentTransferable implements Transferable {
    /**
     * The flavor wraps ComponentData as a JVM-local object, so a view drag only works within this
     * application.
     */
    static final DataFlavor VIEW_FLAVOR =
        new DataFlavor(ComponentData.class, "Tab");

    private ComponentData tabData;

    ComponentTransferable(Component aView, UiViewContainer aSourceContainer) {
      tabData = new ComponentData(aView, aSourceContainer);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] {VIEW_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return flavor.equals(VIEW_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (flavor.equals(VIEW_FLAVOR)) {
        return tabData;
      }
      throw new UnsupportedFlavorException(flavor);
    }
  }

  /**
   * Data class that provides a reference back to the source container for
   * drag operations.
   */

  @Getter
  public static class ComponentData {
    private Component view;
    private UiViewContainer sourceContainer;

    public ComponentData(Component aView, UiViewContainer aSourceContainer) {
      this.view = aView;
      this.sourceContainer = aSourceContainer;
    }
  }
}
