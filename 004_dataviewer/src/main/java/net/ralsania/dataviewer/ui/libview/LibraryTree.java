/*
 * Shows libraries, their members and columns, and format catalogs in a tree table, drawn by
 * LibraryTreeCellRenderer over a LibraryTreeModel whose CachingNode children are reloaded when a
 * node expands. Enter, the menu-shortcut Enter and double clicks open the selected member or
 * format through the enclosing ViewerRootPane. Left and Right step out of and into nodes.
 * Selecting column nodes selects the matching columns in any selected TableView showing that
 * member. Clicks never toggle expansion by themselves, so a custom tree-table hacker decides which
 * clicks on the hierarchical column count as handle clicks.
 */
package net.ralsania.dataviewer.ui.libview;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.adapters.TreeExpansionAdapter;
import net.ralsania.dataviewer.ui.tableview.ReportHighlightBus;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.JXTreeTable;
import org.jspecify.annotations.Nullable;

public class LibraryTree extends JXTreeTable {
  private static final long serialVersionUID = -4353019240676582900L;

  private static final Logger LOGGER = System.getLogger(LibraryTree.class.getName());

  /**
   * Set once the root pane's sqlQuery accelerator has been copied into this tree's maps, so later
   * addNotify calls skip the lookup; it stays false while no root pane or no keystroke accelerator
   * is found, so the next addNotify tries again.
   */
  private boolean sqlAcceleratorBound;

  public LibraryTree() {
    super(new LibraryTreeModel());
    // A non-null tooltip text registers the component with the Swing tooltip manager, so tooltips
    // are requested per cell.
    setToolTipText("");

    setTreeCellRenderer(new LibraryTreeCellRenderer());

    InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
    ActionMap am = getActionMap();

    // The menu shortcut mask is Ctrl on most platforms and Command on macOS; with Enter it opens
    // with properties instead of defaults.
    int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openSelectedBean");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuMask), "openSelectedBeanWithProperties");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "goOut");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "goInto");
    // Dropping the inherited find action leaves that keystroke without an action in this
    // component.
    am.remove("find");

    // context menu
    ContextMenuHandler cmh = new ContextMenuHandler();
    addMouseListener(cmh);
    addKeyListener(cmh);

    // action handling
    am.put("openSelectedBean", new SimpleAction().setRunnable(this::openSelectedBean));
    am.put(
        "openSelectedBeanWithProperties",
        new SimpleAction().setRunnable(this::openSelectedBeanWithProperties));
    am.put("goInto", new SimpleAction().setRunnable(this::actionGoInto));
    am.put("goOut", new SimpleAction().setRunnable(this::actionGoOut));

    // Only mouseClicked is handled here; it opens beans on double clicks, since toggle clicks are
    // disabled below.
    MouseAdapterEx ma = new MouseAdapterEx();
    ma.setMouseClicked(this::treeMouseClicked);
    addMouseListener(ma);

    // repaint when report highlights change, so the finding emblems stay current
    ReportHighlightBus.getInstance().addGlobalListener(this::repaint);

    TreeExpansionAdapter tea = new TreeExpansionAdapter();
    tea.setTreeExpanded(this::handleTreeExpanded);
    addTreeExpansionListener(tea);

    addTreeSelectionListener(this::treeSelectionChanged);

    setDragEnabled(true);
    setTransferHandler(new LibraryTreeTransferHandler());

    // no toggling by clicks; a double click opens the bean instead
    setToggleClickCount(0);
  }

  /**
   * The ViewerRootPane is reachable only once the tree sits in a component hierarchy, so the
   * shared sqlQuery action is bound here rather than in the constructor.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    if (sqlAcceleratorBound) {
      return;
    }
    ViewerRootPane.getFor(this).ifPresent(vrp -> {
      Action sql = vrp.getAction("sqlQuery");
      if (sql == null) {
        return;
      }
      Object ks = sql.getValue(Action.ACCELERATOR_KEY);
      // Only a KeyStroke accelerator is bound; any other value leaves the flag false.
      if (ks instanceof KeyStroke keyStroke) {
        getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "sqlQuery");
        getActionMap().put("sqlQuery", sql);
        sqlAcceleratorBound = true;
      }
    });
  }

  /**
   * Each expansion of a CachingNode asks the model to update its children, so child nodes are
   * loaded or refreshed when they become visible.
   */
  private void handleTreeExpanded(TreeExpansionEvent aEvent) {
    if (aEvent.getPath().getLastPathComponent() instanceof CachingNode cn) {
      ((LibraryTreeModel) getTreeTableModel()).updateChildNodes(cn);
    }
  }

  /**
   * Right key. On a collapsed row it expands the row. On an expanded row it moves to the next row
   * only when that row's parent path is this row, i.e. its first child. For example, expanded row
   * 3 with children selects row 4. An expanded row with no children keeps the selection.
   */
  private void actionGoInto() {
    int row = getSelectedRow();
    if (row >= 0) {
      TreePath path = getPathForRow(row);
      if (isExpanded(row)) {
        if (getRowCount() > row + 1 && path.equals(getPathForRow(row + 1).getParentPath())) {
          setRowSelectionInterval(row + 1, row + 1);
          scrollRowToVisible(row + 1);
        }
      } else {
        expandPath(path);
      }
    }
  }

  /**
   * Left key: collapses an expanded row, otherwise selects and scrolls to the parent row; a parent
   * with no visible row, such as a hidden root, gives row -1 and nothing happens.
   */
  private void actionGoOut() {
    int row = getSelectedRow();
    if (row >= 0) {
      if (isExpanded(row)) {
        collapsePath(getPathForRow(row));
      } else {
        TreePath parent = getPathForRow(row).getParentPath();
        if (parent != null) {
          int parentRow = getRowForPath(parent);
          if (parentRow >= 0) {
            setRowSelectionInterval(parentRow, parentRow);
            scrollRowToVisible(parentRow);
          }
        }
      }
    }
  }

  /**
   * Opens the bean under a left double click, but only on the hierarchical column and to the right
   * of the indentation and handle area, so double clicks near the handle do nothing here.
   */
  protected void treeMouseClicked(MouseEvent aE) {
    if (!SwingUtilities.isLeftMouseButton(aE)) {
      return;
    }
    // double click anywhere
    if (aE.getClickCount() == 2) {
      Optional<ViewerRootPane> ovrp = ViewerRootPane.getFor(this);
      if (ovrp.isEmpty()) {
        return;
      }
      // click is over treecolumn ?
      int col = columnAtPoint(aE.getPoint());
      if (!isHierarchical(col)) {
        return;
      }

      // handle
      TreePath tp = getPathForLocation(aE.getX(), aE.getY());
      if (tp == null) {
        return;
      }
      // Depth counts nesting below the root; with the root hidden, path root, library, member has
      // count 3 and depth 1.
      int depth = tp.getPathCount() - 1;
      if (!isRootVisible()) {
        depth--;
      }
      // get indentsize and check if click is on indentation or on handle
      TreeCellRenderer tcr = getTreeCellRenderer();
      if (tcr instanceof JXTree.DelegatingRenderer dgr) {
        tcr = dgr.getDelegateRenderer();
      }
      int indent = ((LibraryTreeCellRenderer) tcr).getOpenIcon().getIconWidth();

      // x from start of hierarchical column to end of last indentation
      int handleEnd = depth * indent + indent;

      int vrow = getRowForPath(tp);
      Rectangle rec = getCellRect(vrow, 0, true);
      // click is over hierarchical handle - assuming first col is hierarchical !
      if (rec.x + handleEnd > aE.getX()) {
        return;
      }

      // Every path component is cast to CachingNode; only member and format beans are opened, and
      // other beans are ignored.
      Object bean = ((CachingNode) tp.getLastPathComponent()).getBean();
      if (bean instanceof ILibraryMemberRef lm) {
        int mods = aE.getModifiersEx();
        // Holding Ctrl or Meta passes false as the third argument, the same value the
        // menu-shortcut Enter passes.
        boolean forceDialog = ((mods & InputEvent.CTRL_DOWN_MASK) != 0)
            || ((mods & InputEvent.META_DOWN_MASK) != 0);
        ovrp.get().addTable(lm, null, !forceDialog);
      } else if (bean instanceof IFormatRef vfmt) {
        ovrp.get().addTable(vfmt);
      }
    }
  }

  protected void treeSelectionChanged(TreeSelectionEvent aE) {
    // Selected rows whose node carries a column meta; rows without a path are skipped.
    List<CachingNode> colNodes = Arrays
        .stream(getSelectedRows())
        .mapToObj(this::getPathForRow)
        .filter(Objects::nonNull)
        .map(TreePath::getLastPathComponent)
        .map(CachingNode.class::cast)
        .filter(n -> n.getBean() instanceof DataTableColumnMeta)
        .toList();
    // URIs of the distinct library members that own the selected columns, taken from each column
    // node's parent.
    List<String> memberUris = colNodes
        .stream()
        .map(CachingNode::getParent)
        .filter(Objects::nonNull)
        .map(CachingNode::getBean)
        .filter(ILibraryMemberRef.class::isInstance)
        .distinct()
        .map(b -> ((ILibraryMemberRef) b).getUri())
        .toList();

    // Selected views that are TableViews whose table URI string is one of those member URIs.
    Stream<TableView> tblViews = ViewerRootPane
        .getFor(this)
        .map(ViewerRootPane::getSelectedViews)
        .orElse(Stream.empty())
        .filter(TableView.class::isInstance)
        .map(v -> (TableView) v)
        .filter(v -> {
          URI tblUri = v.getDataTableMeta().getTableURI();
          String uriStr = tblUri != null ? tblUri.toString() : null;
          return tblUri != null && memberUris.contains(uriStr);
        });
    tblViews
        .forEach(tv -> {
          TableViewController tvc = tv.getController();
          DataTableMeta dtblm = tv.getDataTableMeta();
          URI tblURI = dtblm.getTableURI();
          String uriStr = tblURI != null ? tblURI.toString() : null;
          // Re-resolves the selection for this one view: only columns whose parent member URI
          // equals this view's URI, looked up by name in the view's table meta, with names the
          // meta lacks dropped.
          List<DataTableColumnMeta> cols = Arrays
              .stream(getSelectedRows())
              .mapToObj(this::getPathForRow)
              .filter(Objects::nonNull)
              .map(TreePath::getLastPathComponent)
              .map(CachingNode.class::cast)
              .filter(n -> n.getBean() instanceof DataTableColumnMeta)
              .filter(n -> n.getParent() != null)
              .filter(n -> Objects.requireNonNull(n.getParent()).getBean() instanceof ILibraryMemberRef)
              .filter(
                  n -> com.jgoodies.common.base.Objects.equals(
                      ((ILibraryMemberRef) Objects.requireNonNull(n.getParent()).getBean()).getUri(),
                      uriStr))
              .map(CachingNode::getBean)
              .map(DataTableColumnMeta.class::cast)
              .map(DataTableColumnMeta::getName)
              .map(dtblm::getOptionalColumn)
              .filter(Objects::nonNull)
              .toList();
          // A view with no matching columns keeps its current column selection.
          if (cols.isEmpty()) {
            return;
          }

          tvc.clearColumnSelection();
          cols
              .stream()
              .mapToInt(DataTableColumnMeta::getIndex)
              .forEach(i -> tvc.addColumnSelectionInterval(i, i));
          // Scrolls to the last column in selection order; the lead handling below can then scroll
          // again.
          tvc.scrollColumnToVisible(cols.get(cols.size() - 1).getIndex());
          // When the view has no selected row, all rows are selected so that the chosen columns
          // show as a selected block.
          if (tvc.getSelectedRowIndex() < 0) {
            tvc.setRowSelectionInterval(0, tvc.getViewRowCount() - 1);
          }
        });

    TreePath leadPath = null;
    // The lead row is the row the selection most recently moved to, so its column is scrolled into
    // view in the first matching selected view.
    int leadRow = getSelectionModel().getLeadSelectionIndex();
    leadPath = (leadRow >= 0) ? getPathForRow(leadRow) : null;
    // Continues only when the lead node is a column whose parent node is a library member.
    if (!(leadPath != null
        && leadPath.getLastPathComponent() instanceof CachingNode leadNode
        && leadNode.getBean() instanceof DataTableColumnMeta leadColMeta
        && leadNode.getParent() != null
        && leadNode.getParent().getBean() instanceof ILibraryMemberRef leadMember)) {
      return;
    }
    String leadMemberUri = leadMember.getUri();
    ViewerRootPane
        .getFor(this)
        .map(ViewerRootPane::getSelectedViews)
        .orElse(Stream.empty())
        .filter(TableView.class::isInstance)
        .map(v -> (TableView) v)
        .filter(v -> {
          URI tblUri = v.getDataTableMeta().getTableURI();
          return tblUri != null && leadMemberUri != null && leadMemberUri.equals(tblUri.toString());
        })
        .findFirst()
        .ifPresent(tv -> {
          DataTableColumnMeta col = tv.getDataTableMeta().getOptionalColumn(leadColMeta.getName());
          if (col != null) {
            tv.getController().scrollColumnToVisible(col.getIndex());
          }
        });
  }

  protected void openSelectedBean() {
    openSelectedBean(true);
  }

  protected void openSelectedBeanWithProperties() {
    openSelectedBean(false);
  }

  /**
   * The flag is passed as the third argument to addTable for members; formats open without it.
   * getSelectedRow gives the first selected row, so with several rows selected only that one
   * opens.
   */
  private void openSelectedBean(boolean aPreferDefaults) {
    Optional<ViewerRootPane> ovrp = ViewerRootPane.getFor(this);
    if (ovrp.isEmpty()) {
      return;
    }
    int vrow = getSelectedRow();
    if (vrow < 0) {
      return;
    }
    TreePath tp = getPathForRow(vrow);
    Object bean = ((CachingNode) tp.getLastPathComponent()).getBean();
    if (bean instanceof ILibraryMemberRef lm) {
      ovrp.get().addTable(lm, null, aPreferDefaults);
    } else if (bean instanceof IFormatRef vfmt) {
      ovrp.get().addTable(vfmt);
    }
  }

  // ======================================================================
  // overridden to provide an own hacker for the toggle-handles
  protected JXTreeTable.TreeTableHacker createTreeTableHacker() {
    // The hacker below only forwards clicks to the renderer tree when they hit the expand handle
    // of a non-leaf row on the hierarchical column.
    return new TreeTableHackerExt6();
  }

  /* reflective access to the JXTreeTable's internal renderer tree */
  private transient @Nullable Field fieldTreeTableCellRenderer;

  /**
   * Reads JXTreeTable's private renderer field by reflection, caching the Field after the first
   * lookup; any failure is logged and yields null.
   */
  public @Nullable JXTree getInternalRenderer() {
    try {
      if (fieldTreeTableCellRenderer == null) {
        fieldTreeTableCellRenderer = JXTreeTable.class.getDeclaredField("renderer");
        fieldTreeTableCellRenderer.setAccessible(true); // Set it accessible
      }

      return (JXTree) fieldTreeTableCellRenderer.get(LibraryTree.this);
    } catch (Exception ex) {
      LOGGER.log(Level.ERROR, ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Overrides only getEventForTreeRenderer; a null result means the click is not passed to the
   * renderer tree.
   */
  protected class TreeTableHackerExt6 extends JXTreeTable.TreeTableHackerExt5 {
    protected TreeTableHackerExt6() {
      super(LibraryTree.this);
    }

    /**
     * Returns {@code aEvent} translated to the renderer's coordinate system.
     *
     * @param aEvent the mouse event
     * @return {@code null} if the mouse event is outside the area to fake, otherwise a translated
     * event
     */
    @Override
    protected @Nullable MouseEvent getEventForTreeRenderer(MouseEvent aEvent) {
      // faking the event's property is only necessary if hit over the hierarchical column
      JXTree renderer = LibraryTree.this.getInternalRenderer();
      // Without the internal renderer the inherited behaviour is kept.
      if (renderer == null) {
        return super.getEventForTreeRenderer(aEvent);
      }
      Point pt = aEvent.getPoint();
      int col = LibraryTree.this.columnAtPoint(pt);
      if (col < 0 || !LibraryTree.this.isHierarchical(col)) {
        return null;
      }
      // hierarchical
      int row = LibraryTree.this.rowAtPoint(pt);
      if (row < 0) {
        return null;
      }
      TreePath path = LibraryTree.this.getPathForRow(row);
      Object node = path.getLastPathComponent();
      // Leaves have no handle, so clicks on them are never forwarded.
      if (LibraryTree.this.getTreeTableModel().isLeaf(node)) {
        return null;
      }
      Rectangle cellBounds = LibraryTree.this.getCellRect(row, col, false);
      // x is made relative to the cell. nb is the node's bounds in the renderer, which begin after
      // indentation and handle. A negative handle width means no width limit.
      int x = aEvent.getX() - cellBounds.x;
      Rectangle nb = renderer.getRowBounds(row);
      int thw = getTreeHandleWidth();
      // Left to right, the handle area lies left of nb.x and within thw pixels; right to left it
      // lies right of the node bounds. For example, nb.x 40 and thw 16 forward clicks at x 25 to
      // 39.
      if (!LibraryTree.this.getComponentOrientation().isLeftToRight()
          ? x > nb.x + nb.width && (thw < 0 || x < nb.x + nb.width + thw)
          : x < nb.x && (thw < 0 || x > nb.x - thw)) {

        int modifiers = aEvent.getModifiers();

        // The event is re-targeted to the renderer with the translated x, the same y and
        // popupTrigger false.
        return new MouseEvent(
            renderer,
            aEvent.getID(),
            aEvent.getWhen(),
            modifiers,
            x,
            aEvent.getY(),
            aEvent.getXOnScreen(),
            aEvent.getYOnScreen(),
            aEvent.getClickCount(),
            false,
            aEvent.getButton());
      }
      return null;
    }
  }
}
