package net.ralsania.dataviewer.ui.tableview;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serial;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import lombok.AccessLevel;
import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;

import org.jspecify.annotations.Nullable;

/**
 * Pinned-column table presentation: hosts a pinned subtable (sharing the main table's row selection model)
 * in the row-header area next to the main {@link UiTable}. Implements {@link IUiTable} so {@link TableView}
 * can drive both halves as if they were one table.
 */
public final class UiTable2 extends JPanel implements IUiTable {

  @Serial private static final long serialVersionUID = -7842913564091287654L;

  @Getter(AccessLevel.PACKAGE)
  private final UiTable                   mainTable;
  @Getter(AccessLevel.PACKAGE)
  private final UiTable                   pinnedTable;
  @Getter(AccessLevel.PACKAGE)
  private final JScrollPane               scrollPane;
  private final JPanel                    rowHeaderComposite;
  private final JPanel                    upperLeftCorner;
  private final DropLineStrut             cornerStrut;
  /** Composite selection model that spans the columns of both subtables (pinned first, then main). */
  private final transient CompositeColumnSelectionModel columnSelectionModel;
  private final transient ContextMenuPresenter          contextMenuPresenter;

  // Cross-boundary column-drag state.
  private @Nullable TableColumn             crossDragColumn;
  private @Nullable UiTable                 crossDragSource;
  private @Nullable UiTable                 crossDragDestination;
  private int                  crossDragTargetIdx;
  private boolean              crossDragHasTarget;

  // Ghost image (drag preview): a translucent snapshot of the source column's header that follows the
  // cursor within this panel.
  private transient @Nullable BufferedImage crossDragGhostImage;
  private int                  crossDragGhostOffsetX;
  private int                  crossDragGhostY;
  private int                  crossDragGhostX;
  private boolean              crossDragGhostVisible;

  // Click-and-drag selection state. A press without modifiers clears the OTHER side's selection;
  // drag accumulates; ctrl+drag composes onto the press-time snapshot; auto-scroll keeps extending the
  // selection as the mouse hovers near the viewport edge.
  private int @Nullable [] dragSnapshotCols;
  private int @Nullable [] dragSnapshotRows;
  private @Nullable MouseEvent lastDragEvent;
  private @Nullable UiTable    lastDragSource;
  // Last drag position in scroll-pane coordinates, which do not move when the view scrolls.
  private java.awt.@Nullable Point lastDragPoint;
  private @Nullable Timer      autoScrollTimer;

  // Re-entry guard for windowFollowsScroll.
  private boolean windowShifting;
  // Last row index of an intact select-all, or -1 when select-all mode is not armed.
  private int allRowsSelectedTo = -1;
  private transient @Nullable AsyncUiTableModel countedModel; // the model currently followed for row-count changes
  private final transient AsyncUiTableModel.RowCountListener rowCountFollower = aModel -> selectionFollowsRowCount();

  public UiTable2(IDataTableRef aDataTable) throws IOException {
    this(new UiTable(aDataTable, true));
  }

  public UiTable2(IUiTableModel aModel) {
    this(new UiTable(aModel, true));
  }

  public UiTable2(UiTable aMainTable) {
    mainTable = aMainTable;
    pinnedTable = new UiTable(aMainTable.getModel(), true, true);
    // Share the row selection model so pinned-side selections are immediately reflected in the main table.
    pinnedTable.setSelectionModel(mainTable.getSelectionModel());

    scrollPane = new JScrollPane(mainTable);

    rowHeaderComposite = new JPanel(new java.awt.BorderLayout());
    UiTableRowHeader rowHeader = mainTable.getRowHeader();
    if (rowHeader != null) {
      rowHeaderComposite.add(rowHeader, java.awt.BorderLayout.WEST);
    }
    rowHeaderComposite.add(pinnedTable, java.awt.BorderLayout.CENTER);
    scrollPane.setRowHeaderView(rowHeaderComposite);

    // Right-edge divider between the pinned side and the main side, on both the cell area and the header.
    javax.swing.border.Border border = BorderFactory.createMatteBorder(0, 0, 0, 1, java.awt.Color.BLACK);
    rowHeaderComposite.setBorder(border);
    pinnedTable.getTableHeader().setBorder(border);

    upperLeftCorner = new JPanel(new java.awt.BorderLayout());
    int rhWidth = rowHeader != null ? rowHeader.getPreferredSize().width : 0;
    cornerStrut = new DropLineStrut(rhWidth);
    upperLeftCorner.add(cornerStrut, java.awt.BorderLayout.WEST);
    upperLeftCorner.add(pinnedTable.getTableHeader(), java.awt.BorderLayout.CENTER);
    scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, upperLeftCorner);

    setLayout(new java.awt.BorderLayout());
    add(scrollPane, java.awt.BorderLayout.CENTER);

    installRowWindow();

    columnSelectionModel = new CompositeColumnSelectionModel(pinnedTable, mainTable);
    contextMenuPresenter = new ContextMenuPresenter();

    // Wire a context-menu handler on each subtable, its cells and its header.
    ContextMenuHandler mainHandler = new ContextMenuHandler(mainTable, this, contextMenuPresenter);
    mainTable.addMouseListener(mainHandler);
    mainTable.addKeyListener(mainHandler);
    mainTable.getTableHeader().addMouseListener(mainHandler);
    ContextMenuHandler pinnedHandler = new ContextMenuHandler(pinnedTable, this, contextMenuPresenter);
    pinnedTable.addMouseListener(pinnedHandler);
    pinnedTable.addKeyListener(pinnedHandler);
    pinnedTable.getTableHeader().addMouseListener(pinnedHandler);

    // Re-lay out the pinned-side stack when a pinned column is moved or resized.
    pinnedTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      @Override public void columnAdded(TableColumnModelEvent e) { }
      @Override public void columnRemoved(TableColumnModelEvent e) { }
      @Override public void columnMoved(TableColumnModelEvent e) { refreshPinnedLayout(); }
      @Override public void columnMarginChanged(javax.swing.event.ChangeEvent e) { refreshPinnedLayout(); }
      @Override public void columnSelectionChanged(ListSelectionEvent e) { }
    });

    // Cell-click routing: each subtable's cells and header feed the panel-wide column selection,
    // click-and-drag and auto-scroll.
    MouseAdapter mainClick = createCellClickHandler(mainTable);
    mainTable.addMouseListener(mainClick);
    mainTable.addMouseMotionListener(mainClick);
    mainTable.getTableHeader().addMouseListener(mainClick);
    MouseAdapter pinnedClick = createCellClickHandler(pinnedTable);
    pinnedTable.addMouseListener(pinnedClick);
    pinnedTable.addMouseMotionListener(pinnedClick);
    pinnedTable.getTableHeader().addMouseListener(pinnedClick);

    // Row-number gutter click selects every column on both sides.
    UiTableRowHeader rh = mainTable.getRowHeader();
    if (rh != null) {
      rh.addMouseListener(new MouseAdapter() {
        @Override public void mousePressed(MouseEvent aE) {
          int total = getColumnCount();
          if (total > 0) {
            columnSelectionModel.setSelectionInterval(0, total - 1);
          }
        }
      });
    }

    // Keyboard overrides on each subtable. Left / Right / Tab past the edge of one subtable cross
    // the boundary by selecting the sibling subtable's column. The original actions are captured
    // before they are replaced so motion inside a subtable still delegates to them.
    installKeyboardOverrides(mainTable, false);
    installKeyboardOverrides(pinnedTable, true);

    // Cross-boundary column-drag: the user can drag a column header from one side and drop it on the other.
    installCrossBoundaryColumnDrag(mainTable);
    installCrossBoundaryColumnDrag(pinnedTable);
    mainTable.setFocusSibling(pinnedTable);

    // Repaint the scroll pane whenever the pinned subtable's focus state changes.
    FocusAdapter pinnedFocusRepaint = new FocusAdapter() {
      @Override public void focusGained(FocusEvent e) { scrollPane.repaint(); }
      @Override public void focusLost(FocusEvent e) { scrollPane.repaint(); }
    };
    pinnedTable.addFocusListener(pinnedFocusRepaint);

    // Whenever the scroll pane is resized, re-check whether the current pinned column set fits and
    // demote tail-end pinned columns into the main group if they don't. Demoted columns become the
    // leftmost main-side columns.
    scrollPane.addComponentListener(new ComponentAdapter() {
      @Override public void componentResized(ComponentEvent e) { trimPinnedToFitViewport(); }
    });
  }

  private void refreshPinnedLayout() {
    pinnedTable.revalidate();
    pinnedTable.getTableHeader().revalidate();
    rowHeaderComposite.revalidate();
    upperLeftCorner.revalidate();
    scrollPane.revalidate();
  }

  /**
   * Returns the global column index (pinned + main) at a click point inside {@code aTarget}'s header or
   * cell area, or {@code -1} if the point is off any column. Header clicks are resolved by the header,
   * cell clicks by the table.
   */
  private int globalColumnFromClick(UiTable aTarget, MouseEvent aE) {
    int local;
    // Header events arrive because this handler is also registered on the header; their points are
    // in header coordinates and must be resolved by the header.
    if (aE.getComponent() == aTarget.getTableHeader()) {
      local = aTarget.getTableHeader().columnAtPoint(aE.getPoint());
    } else {
      local = aTarget.columnAtPoint(aE.getPoint());
    }
    if (local < 0) { return -1; }
    int modelIdx = aTarget.convertColumnIndexToModel(local);
    // Goes through the model index because each subtable's view index is local;
    // convertColumnIndexToView maps it into the panel-wide order, pinned columns first.
    return modelIdx >= 0 ? convertColumnIndexToView(modelIdx) : -1;
  }

  /**
   * Build the per-subtable mouse handler that implements click-and-drag column selection across both
   * subtables.
   */
  private MouseAdapter createCellClickHandler(UiTable aTarget) {
    UiTable other = (aTarget == mainTable) ? pinnedTable : mainTable;
    return new MouseAdapter() {
      @Override public void mousePressed(MouseEvent aE) {
        int mods = aE.getModifiersEx();
        boolean shiftDown = (mods & InputEvent.SHIFT_DOWN_MASK) != 0;
        boolean ctrlDown = (mods & InputEvent.CTRL_DOWN_MASK) != 0;
        int globalCol = globalColumnFromClick(aTarget, aE);
        if (globalCol < 0) { return; }
        // The snapshot is taken on every press so a later ctrl+drag can rebuild the selection from
        // the press-time state.
        snapshotSelectionForDrag();
        if (shiftDown && !ctrlDown) {
          // Shift+click: extend selection from the existing anchor to the clicked column, and consume
          // the event so the subtable doesn't handle the click as well.
          int anchor = columnSelectionModel.getAnchorSelectionIndex();
          // With no anchor yet, shift+click selects only the clicked column.
          if (anchor < 0) { anchor = globalCol; }
          columnSelectionModel.setSelectionInterval(anchor, globalCol);
          aE.consume();
        } else if (!shiftDown && !ctrlDown) {
          // Plain click: clear the OTHER side and record the anchor; the subtable handles the selection
          // itself. Ctrl+click falls through to the subtable.
          other.getColumnSelectionModel().clearSelection();
          columnSelectionModel.recordAnchor(globalCol);
        }
      }

      @Override public void mouseDragged(MouseEvent aE) {
        handleDrag(aTarget, aE);
      }

      @Override public void mouseReleased(MouseEvent aE) {
        stopAutoScroll();
      }
    };
  }

  /**
   * Crosses from the last pinned column to the first main column, keeping the current row.
   * Clears the pinned side's column selection, sets main selection to column 0, and re-anchors.
   */
  private void crossToMainFirstColumn() {
    if (mainTable.getColumnCount() == 0) { return; }
    int row = pinnedTable.getSelectedRow();
    // Global indices put all pinned columns first, so main column 0 has global index equal to the
    // pinned column count.
    int globalCol = pinnedTable.getColumnCount();   // first global index in main = pinnedColCount + 0
    pinnedTable.getColumnSelectionModel().clearSelection();
    mainTable.getColumnSelectionModel().setSelectionInterval(0, 0);
    columnSelectionModel.recordAnchor(globalCol);
    // Pinned and main share one row selection model, so this re-selects the single current row and
    // drops any multi-row selection.
    if (row >= 0) { mainTable.getSelectionModel().setSelectionInterval(row, row); }
    mainTable.requestFocusInWindow();
    mainTable.scrollCellToVisible(mainTable.getSelectedRow(), 0);
  }

  /**
   * Mirror of {@link #crossToMainFirstColumn}: jumps selection from the first main column to the last
   * pinned column and moves focus to the pinned side so subsequent arrows continue inside the pinned columns.
   */
  private void crossToPinnedLastColumn() {
    int pCount = pinnedTable.getColumnCount();
    if (pCount == 0) { return; }
    int row = mainTable.getSelectedRow();
    int targetLocal = pCount - 1;
    mainTable.getColumnSelectionModel().clearSelection();
    pinnedTable.getColumnSelectionModel().setSelectionInterval(targetLocal, targetLocal);
    // For pinned columns the local and global index are the same.
    columnSelectionModel.recordAnchor(targetLocal);
    if (row >= 0) { mainTable.getSelectionModel().setSelectionInterval(row, row); }
    pinnedTable.requestFocusInWindow();
  }

  /**
   * Tab from the last main column: wrap to the first column of the next row (the first pinned column if
   * there are pinned columns, otherwise main column 0). Wraps from the last row to the first.
   */
  private void wrapTabForwardFromMainEnd() {
    int rowCount = mainTable.getRowCount();
    if (rowCount == 0) { return; }
    int currentRow = mainTable.getSelectedRow();
    if (currentRow < 0) { currentRow = 0; }
    // Wraps from the last row back to row 0 by modulo.
    int newRow = (currentRow + 1) % rowCount;
    int pinnedCount = pinnedTable.getColumnCount();
    if (pinnedCount > 0) {
      mainTable.getColumnSelectionModel().clearSelection();
      pinnedTable.getColumnSelectionModel().setSelectionInterval(0, 0);
      columnSelectionModel.recordAnchor(0);
      mainTable.getSelectionModel().setSelectionInterval(newRow, newRow);
      pinnedTable.requestFocusInWindow();
    } else {
      mainTable.getColumnSelectionModel().setSelectionInterval(0, 0);
      columnSelectionModel.recordAnchor(0);
      mainTable.getSelectionModel().setSelectionInterval(newRow, newRow);
      mainTable.requestFocusInWindow();
    }
    mainTable.scrollCellToVisible(newRow, 0);
  }

  /**
   * Shift+Tab from the first column of the pinned side: wrap to the LAST column on the previous row,
   * crossing into the main side when the main side has columns. If main has no columns, lands on the
   * last pinned column of the previous row instead. Symmetric mirror of {@link #wrapTabForwardFromMainEnd}.
   */
  private void wrapTabBackwardFromPinnedStart() {
    int rowCount = mainTable.getRowCount();
    if (rowCount == 0) { return; }
    int currentRow = mainTable.getSelectedRow();
    // With no selected row the wrap starts from the last row, so newRow becomes the row before it.
    if (currentRow < 0) { currentRow = rowCount - 1; }
    // Adding rowCount before the modulo keeps the result non-negative: from row 0 of 10 rows, (0 -
    // 1 + 10) % 10 = 9.
    int newRow = (currentRow - 1 + rowCount) % rowCount;
    int mainCount = mainTable.getColumnCount();
    if (mainCount > 0) {
      int targetLocal = mainCount - 1;
      int globalCol = pinnedTable.getColumnCount() + targetLocal;
      pinnedTable.getColumnSelectionModel().clearSelection();
      mainTable.getColumnSelectionModel().setSelectionInterval(targetLocal, targetLocal);
      columnSelectionModel.recordAnchor(globalCol);
      mainTable.getSelectionModel().setSelectionInterval(newRow, newRow);
      mainTable.requestFocusInWindow();
      mainTable.scrollCellToVisible(newRow, targetLocal);
    } else {
      int pCount = pinnedTable.getColumnCount();
      if (pCount > 0) {
        int targetLocal = pCount - 1;
        pinnedTable.getColumnSelectionModel().setSelectionInterval(targetLocal, targetLocal);
        columnSelectionModel.recordAnchor(targetLocal);
        mainTable.getSelectionModel().setSelectionInterval(newRow, newRow);
        pinnedTable.requestFocusInWindow();
        mainTable.scrollCellToVisible(newRow, 0);
      }
    }
  }

  /**
   * Wires a drag on {@code aSource}'s header so the user can drag a column from that subtable and drop
   * it on the OTHER subtable's header (or, from the main side, on the row-number gutter to pin it first).
   * Paints a drop-line on the destination header and a ghost of the dragged header; on release the move
   * is handed to {@link TableView} via {@link #performCrossBoundaryMove}.
   */
  private void installCrossBoundaryColumnDrag(UiTable aSource) {
    JTableHeader sourceHeader = aSource.getTableHeader();
    MouseAdapter handler = new MouseAdapter() {
      @Override public void mousePressed(MouseEvent aE) {
        int viewCol = sourceHeader.columnAtPoint(aE.getPoint());
        if (viewCol < 0) { return; }
        crossDragColumn = aSource.getColumnModel().getColumn(viewCol);
        crossDragSource = aSource;
        crossDragDestination = null;
        crossDragHasTarget = false;
        clearDropLines();
        // Pre-render the ghost image of the source column's header.
        Rectangle r = sourceHeader.getHeaderRect(viewCol);
        // Header rect width and height must be positive for BufferedImage; a press on a column
        // under this check yields one.
        crossDragGhostImage = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = crossDragGhostImage.createGraphics();
        try {
          ig.setColor(sourceHeader.getBackground());
          ig.fillRect(0, 0, r.width, r.height);
          // Applies the desktop text antialiasing hints so the ghost's label text is drawn like
          // the live header.
          Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
          if (hints instanceof java.util.Map<?, ?> hintMap) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            java.util.Map<RenderingHints.Key, ?> typed = (java.util.Map) hintMap;
            ig.addRenderingHints(typed);
          }
          ig.setClip(0, 0, r.width, r.height);
          // Shifts the whole header left by the column's x so only the pressed column lands inside
          // the clipped image.
          ig.translate(-r.x, 0);
          sourceHeader.paint(ig);
        } finally {
          ig.dispose();
        }
        // Keeps the grab point: the ghost is drawn so the cursor stays at the same x inside it as
        // on the press.
        crossDragGhostOffsetX = aE.getX() - r.x;
        // Translate the source header's row in this-panel coordinates so we can paint the ghost along
        // the same horizontal band as the live header strip.
        java.awt.Point hdrInThis = javax.swing.SwingUtilities.convertPoint(sourceHeader, new java.awt.Point(0, 0), UiTable2.this);
        crossDragGhostY = hdrInThis.y;
        // The ghost shows only once a drag reaches a drop target.
        crossDragGhostVisible = false;
      }

      @Override public void mouseDragged(MouseEvent aE) {
        if (crossDragColumn == null) { return; }
        UiTable other = (aSource == mainTable) ? pinnedTable : mainTable;
        JTableHeader otherHeader = other.getTableHeader();
        // Converts into the other header's space so hit-testing and the drop index use the
        // destination's own columns.
        java.awt.Point pInOther = javax.swing.SwingUtilities.convertPoint(sourceHeader, aE.getPoint(), otherHeader);
        if (otherHeader.contains(pInOther)) {
          int targetIdx = computeDropTargetIndex(other, pInOther);
          int dropX = computeDropLineX(other, targetIdx);
          // The drop line is drawn only when the header is a UITableHeader.
          if (otherHeader instanceof UITableHeader uh) { uh.setDropLineX(dropX); }
          clearOppositeDropLine(other);
          crossDragDestination = other;
          crossDragTargetIdx = targetIdx;
          crossDragHasTarget = true;
          showGhostAt(sourceHeader, aE);
          return;
        }
        // When main-sourced and over the row-number header column, snap to pinned index 0.
        // Otherwise no drop target.
        if (aSource == mainTable && isOverRowHeaderColumn(sourceHeader, aE.getPoint())) {
          pinnedTable.getTableHeader().setDropLineX(0);
          if (cornerStrut != null) {
            cornerStrut.setDropLineX(cornerStrut.getWidth() - 1);
          }
          clearOppositeDropLine(pinnedTable);
          crossDragDestination = pinnedTable;
          crossDragTargetIdx = 0;
          crossDragHasTarget = true;
          showGhostAt(sourceHeader, aE);
          return;
        }
        clearDropLines();
        hideGhost();
        crossDragDestination = null;
        crossDragHasTarget = false;
      }

      @Override public void mouseReleased(MouseEvent aE) {
        // Releases without a target drop nothing; the cleanup below runs in every case so no stale
        // lines, ghost or drag state survive.
        if (crossDragColumn != null && crossDragHasTarget && crossDragDestination != null) {
          TableColumn colToMove = crossDragColumn;
          UiTable sourceTable = crossDragSource;
          if (sourceTable != null) {
            try {
              performCrossBoundaryMove(sourceTable, colToMove, crossDragTargetIdx);
            } catch (PinSpaceUnavailableException ex) {
              TableView v = mainTable.getTableView();
              if (v != null) {
                ViewerRootPane.getFor(v).ifPresent(rp ->
                  rp.setStatusText("Not enough space to pin column \u2014 resize the window or unpin some first."));
              }
            }
          }
        }
        clearDropLines();
        hideGhost();
        crossDragColumn = null;
        crossDragSource = null;
        crossDragDestination = null;
        crossDragHasTarget = false;
        crossDragGhostImage = null;
      }
    };
    sourceHeader.addMouseListener(handler);
    sourceHeader.addMouseMotionListener(handler);
  }

  private void showGhostAt(JTableHeader aSource, MouseEvent aE) {
    if (crossDragGhostImage == null) { return; }
    java.awt.Point pInThis = javax.swing.SwingUtilities.convertPoint(aSource, aE.getPoint(), this);
    int newX = pInThis.x - crossDragGhostOffsetX;
    // Repaints both the old and the new ghost area so no trail is left behind.
    Rectangle oldRect = crossDragGhostVisible ? ghostRect() : null;
    crossDragGhostX = newX;
    crossDragGhostVisible = true;
    Rectangle newRect = ghostRect();
    if (oldRect != null) { repaint(oldRect); }
    repaint(newRect);
  }

  private void hideGhost() {
    if (!crossDragGhostVisible) { return; }
    Rectangle oldRect = ghostRect();
    crossDragGhostVisible = false;
    repaint(oldRect);
  }

  private Rectangle ghostRect() {
    if (crossDragGhostImage == null) { return new Rectangle(); }
    return new Rectangle(crossDragGhostX, crossDragGhostY,
                         crossDragGhostImage.getWidth(), crossDragGhostImage.getHeight());
  }

  /**
   * The ghost is painted after the children so it sits on top of both headers at 60% opacity.
   */
  @Override public void paint(Graphics aG) {
    super.paint(aG);
    if (crossDragGhostVisible && crossDragGhostImage != null) {
      Graphics2D g2 = (Graphics2D) aG.create();
      try {
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2.drawImage(crossDragGhostImage, crossDragGhostX, crossDragGhostY, null);
      } finally {
        g2.dispose();
      }
    }
  }

  /**
   * True if {@code aP} (in {@code aSource}'s coordinate system) falls within the row-number gutter's
   * horizontal extent, decided by mapping the point into {@link #scrollPane} coordinates and bounding
   * against the row header's width.
   */
  private boolean isOverRowHeaderColumn(Component aSource, java.awt.Point aP) {
    UiTableRowHeader rh = mainTable.getRowHeader();
    if (rh == null) { return false; }
    // Falls back to the preferred width before the gutter has been laid out.
    int rowHeaderWidth = rh.getWidth() > 0 ? rh.getWidth() : rh.getPreferredSize().width;
    if (rowHeaderWidth <= 0) { return false; }
    java.awt.Point pInScroll = javax.swing.SwingUtilities.convertPoint(aSource, aP, scrollPane);
    return pInScroll.x >= 0 && pInScroll.x < rowHeaderWidth
        && pInScroll.y >= 0 && pInScroll.y < scrollPane.getHeight();
  }

  /**
   * Clears the drop-line on the subtable that is NOT the active drop target so the line never shows
   * on both sides at once.
   */
  private void clearOppositeDropLine(UiTable aActive) {
    UiTable opposite = (aActive == pinnedTable) ? mainTable : pinnedTable;
    opposite.getTableHeader().setDropLineX(-1);
  }

  /**
   * Resolves the destination index for a cross-boundary drop in the destination side's coordinate
   * space. The value isn't clamped here; {@link #performCrossBoundaryMove} clamps it.
   */
  private int computeDropTargetIndex(UiTable aDest, java.awt.Point aPInDestHeader) {
    JTableHeader header = aDest.getTableHeader();
    int idx = header.columnAtPoint(aPInDestHeader);
    if (idx < 0) {
      return aDest.getColumnCount(); // empty space past the last column
    }
    Rectangle r = header.getHeaderRect(idx);
    // Left half of a column means "before it", right half "after it": in a 100 px column at x 200,
    // x 249 gives idx and x 250 gives idx + 1.
    return aPInDestHeader.x < r.x + r.width / 2 ? idx : idx + 1;
  }

  /**
   * Pixel X for the drop-line in destination-side header coordinates. {@code aTargetIdx} is the
   * receiver-side slot index returned by {@link #computeDropTargetIndex}: a value equal to the index
   * of an existing column means "before that column" (line at its left edge), and a value past the
   * last column means "after the last column" (line at its right edge).
   */
  private int computeDropLineX(UiTable aDest, int aTargetIdx) {
    JTableHeader header = aDest.getTableHeader();
    int colCount = aDest.getColumnCount();
    // With no columns the only slot is at x 0.
    if (colCount == 0) { return 0; }
    if (aTargetIdx >= colCount) {
      Rectangle r = header.getHeaderRect(colCount - 1);
      return r.x + r.width;
    }
    Rectangle r = header.getHeaderRect(aTargetIdx);
    return r.x;
  }

  private void clearDropLines() {
    mainTable.getTableHeader().setDropLineX(-1);
    pinnedTable.getTableHeader().setDropLineX(-1);
    if (cornerStrut != null) { cornerStrut.setDropLineX(-1); }
  }

  /**
   * Performs the cross-boundary move by rebuilding BOTH sides' visible column lists and passing them to
   * {@link TableView#setVisibleColumns(java.util.List, java.util.List)} with the boundary shifted.
   *
   * <p>For main->pinned: source = remove {@code aColumn} from main, dest = insert at {@code aTargetIdx}.
   * <br>For pinned->main: source = remove {@code aColumn} from pinned, dest = insert at {@code aTargetIdx}.
   */
  private void performCrossBoundaryMove(UiTable aSource, TableColumn aColumn, int aTargetIdx) {
    TableView view = mainTable.getTableView();
    if (view == null) { return; }
    if (aSource == mainTable) {
      List<TableColumn> sourceMainNew = new ArrayList<>(mainTable.getMainColumns());
      // The list is removed from by TableColumn identity, so aColumn must be the main side's own
      // instance.
      sourceMainNew.remove(aColumn);
      List<TableColumn> destPinnedNew = new ArrayList<>(pinnedTable.getMainColumns());
      // Clamped because computeDropTargetIndex may return one past the end or an index from an
      // outdated layout.
      int idx = Math.clamp(aTargetIdx, 0, destPinnedNew.size());
      destPinnedNew.add(idx, aColumn);
      // setVisibleColumns takes pinned first, then main, for both move directions.
      view.setVisibleColumns(destPinnedNew, sourceMainNew);
    } else {
      List<TableColumn> sourcePinnedNew = new ArrayList<>(pinnedTable.getMainColumns());
      sourcePinnedNew.remove(aColumn);
      List<TableColumn> destMainNew = new ArrayList<>(mainTable.getMainColumns());
      int idx = Math.clamp(aTargetIdx, 0, destMainNew.size());
      destMainNew.add(idx, aColumn);
      view.setVisibleColumns(sourcePinnedNew, destMainNew);
    }
  }

  /**
   * Captures the current column and row selection at press time so a ctrl+drag can compose onto it.
   */
  private void snapshotSelectionForDrag() {
    dragSnapshotCols = getSelectedColumns();
    dragSnapshotRows = mainTable.getSelectedRows();
  }

  /**
   * Rebuilds the selection index by index because the snapshot arrays may have gaps.
   */
  private void restoreSelectionSnapshot() {
    columnSelectionModel.clearSelection();
    if (dragSnapshotCols != null) {
      for (int idx : dragSnapshotCols) {
        columnSelectionModel.addSelectionInterval(idx, idx);
      }
    }
    javax.swing.ListSelectionModel rowSel = mainTable.getSelectionModel();
    rowSel.clearSelection();
    if (dragSnapshotRows != null) {
      for (int idx : dragSnapshotRows) {
        rowSel.addSelectionInterval(idx, idx);
      }
    }
  }

  /**
   * Computes the (row, globalCol) cell the drag currently points at, or {@code null} if neither side has
   * columns. The pinned side wins while the cursor is within its horizontal extent; otherwise the main side
   * is used, clamping to its edges.
   */
  private int @Nullable [] computeDragTarget(UiTable aSource, MouseEvent aE) {
    java.awt.Point pInPinned = javax.swing.SwingUtilities.convertPoint(aSource, aE.getPoint(), pinnedTable);
    java.awt.Point pInMain = javax.swing.SwingUtilities.convertPoint(aSource, aE.getPoint(), mainTable);
    int pinnedCount = pinnedTable.getColumnCount();
    // The pinned side wins only while the cursor is inside its width; beyond it the main side
    // decides, clamping at its edges.
    if (pinnedCount > 0 && pInPinned.x >= 0 && pInPinned.x < pinnedTable.getWidth()) {
      return dragTargetInPinned(pInPinned, pinnedCount);
    }
    if (mainTable.getColumnCount() > 0) {
      return dragTargetInMain(pInMain, pinnedCount);
    }
    return null;
  }

  private int[] dragTargetInPinned(java.awt.Point aPInPinned, int aPinnedCount) {
    int local = pinnedTable.columnAtPoint(aPInPinned);
    // Outside the pinned columns: clamp to the first or last pinned column.
    if (local < 0) { local = (aPInPinned.x < 0) ? 0 : aPinnedCount - 1; }
    int globalCol = local;
    int row = clampRow(pinnedTable, aPInPinned);
    return new int[]{row, globalCol};
  }

  private int[] dragTargetInMain(java.awt.Point aPInMain, int aPinnedCount) {
    int local = mainTable.columnAtPoint(aPInMain);
    int globalCol;
    if (local < 0) {
      // Left of main: snap to the last pinned column (or column 0 if none). Right of main: last main column.
      if (aPInMain.x < 0) {
        // Left of main falls back to the last pinned column, which crosses the boundary during a
        // drag.
        globalCol = aPinnedCount > 0 ? aPinnedCount - 1 : 0;
      } else {
        globalCol = aPinnedCount + Math.max(0, mainTable.getColumnCount() - 1);
      }
    } else {
      globalCol = aPinnedCount + local;
    }
    int row = clampRow(mainTable, aPInMain);
    return new int[]{row, globalCol};
  }

  private int clampRow(UiTable aTable, java.awt.Point aP) {
    int row = aTable.rowAtPoint(aP);
    if (row >= 0) { return row; }
    // Above the table clamps to row 0, below or on an empty table to the last row (or 0).
    if (aP.y < 0) { return 0; }
    int rc = aTable.getRowCount();
    return rc > 0 ? rc - 1 : 0;
  }

  /**
   * Updates the row + column selection from the current drag position, preserving the press-time
   * snapshot when ctrl is held. Schedules auto-scroll for hover-near-edge gestures.
   */
  private void handleDrag(UiTable aSource, MouseEvent aE) {
    int[] target = computeDragTarget(aSource, aE);
    if (target == null) { return; }
    int row = target[0];
    int globalCol = target[1];
    boolean ctrl = (aE.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
    int colAnchor = columnSelectionModel.getAnchorSelectionIndex();
    // Missing anchors fall back to the current target so the interval is just that cell.
    if (colAnchor < 0) { colAnchor = globalCol; }
    javax.swing.ListSelectionModel rowSel = mainTable.getSelectionModel();
    int rowAnchor = rowSel.getAnchorSelectionIndex();
    if (rowAnchor < 0) { rowAnchor = row; }
    if (ctrl) {
      // Ctrl+drag replays the press-time selection first, so each drag step replaces only the
      // dragged interval instead of accumulating.
      restoreSelectionSnapshot();
      columnSelectionModel.addSelectionInterval(colAnchor, globalCol);
      rowSel.addSelectionInterval(rowAnchor, row);
    } else {
      columnSelectionModel.setSelectionInterval(colAnchor, globalCol);
      rowSel.setSelectionInterval(rowAnchor, row);
    }
    scheduleAutoScroll(aSource, aE);
  }

  private void scheduleAutoScroll(UiTable aSource, MouseEvent aE) {
    lastDragEvent = aE;
    lastDragSource = aSource;
    lastDragPoint = javax.swing.SwingUtilities.convertPoint(aSource, aE.getPoint(), scrollPane);
    if (autoScrollTimer == null) {
      // One 50 ms repeating timer is reused for the whole panel's lifetime.
      autoScrollTimer = new Timer(50, e -> autoScrollTick());
      autoScrollTimer.setRepeats(true);
    }
    if (!autoScrollTimer.isRunning()) { autoScrollTimer.start(); }
  }

  private void stopAutoScroll() {
    if (autoScrollTimer != null && autoScrollTimer.isRunning()) { autoScrollTimer.stop(); }
    lastDragEvent = null;
    lastDragSource = null;
    lastDragPoint = null;
  }

  private void autoScrollTick() {
    if (lastDragEvent == null || lastDragSource == null || lastDragPoint == null) { return; }
    MouseEvent lastEvent = lastDragEvent;
    UiTable source = lastDragSource;
    java.awt.Point stablePoint = lastDragPoint;
    java.awt.Point pInPinned = javax.swing.SwingUtilities.convertPoint(scrollPane, stablePoint, pinnedTable);
    // Hovering over the pinned side never scrolls, since pinned columns do not scroll
    // horizontally.
    if (pinnedTable.contains(pInPinned)) { return; }
    JViewport vp = scrollPane.getViewport();
    Rectangle viewRect = vp.getViewRect();
    java.awt.Point pInVp = javax.swing.SwingUtilities.convertPoint(scrollPane, stablePoint, vp);
    int margin = 20;
    int dx = 0;
    int dy = 0;
    // Vertical steps are one row; horizontal steps are 30 px, within a 20 px edge margin.
    if (pInVp.y < margin) { dy = -mainTable.getRowHeight(); }
    else if (pInVp.y > vp.getHeight() - margin) { dy = mainTable.getRowHeight(); }
    if (pInVp.x > vp.getWidth() - margin) { dx = 30; }
    else if (pInVp.x >= 0 && pInVp.x < margin) { dx = -30; }
    if (dx == 0 && dy == 0) { return; }
    // Keeps the view inside the table bounds; a view already at the limit leaves newX unchanged.
    int newX = Math.max(0, Math.min(viewRect.x + dx, mainTable.getWidth() - viewRect.width));
    int newY = Math.max(0, Math.min(viewRect.y + dy, mainTable.getHeight() - viewRect.height));
    // Stops once the edge is reached so the drag is not re-applied without movement.
    if (newX == viewRect.x && newY == viewRect.y) { return; }
    vp.setViewPosition(new java.awt.Point(newX, newY));
    // Mouse events stop firing while the cursor is stationary on the edge, so re-apply the last drag
    // event against the scrolled view.
    java.awt.Point pInSource = javax.swing.SwingUtilities.convertPoint(scrollPane, stablePoint, source);
    handleDrag(source, new MouseEvent(source, lastEvent.getID(), lastEvent.getWhen(), lastEvent.getModifiersEx(),
        pInSource.x, pInSource.y, lastEvent.getClickCount(), lastEvent.isPopupTrigger(), lastEvent.getButton()));
  }

  private void installKeyboardOverrides(UiTable aTarget, boolean aIsPinnedSide) {
    javax.swing.ActionMap am = aTarget.getActionMap();
    // The original actions are captured before put replaces them; the overrides delegate to them
    // for moves within one side. They may be null.
    javax.swing.Action origPrev = am.get("selectPreviousColumn");
    javax.swing.Action origNext = am.get("selectNextColumn");
    javax.swing.Action origPrevExtend = am.get("selectPreviousColumnExtendSelection");
    javax.swing.Action origNextExtend = am.get("selectNextColumnExtendSelection");
    javax.swing.Action origNextCell = am.get("selectNextColumnCell");
    javax.swing.Action origPrevCell = am.get("selectPreviousColumnCell");

    am.put("selectPreviousColumn", new SimpleAction().setActionListener(e -> selectPreviousColumnOrCross(aTarget, aIsPinnedSide, origPrev, e)));
    am.put("selectNextColumn", new SimpleAction().setActionListener(e -> selectNextColumnOrCross(aTarget, aIsPinnedSide, origNext, e)));
    am.put("selectPreviousColumnExtendSelection", new SimpleAction().setActionListener(e -> extendSelectionPreviousColumn(aTarget, aIsPinnedSide, origPrevExtend, e)));
    am.put("selectNextColumnExtendSelection", new SimpleAction().setActionListener(e -> extendSelectionNextColumn(aTarget, aIsPinnedSide, origNextExtend, e)));
    // First/last column across both sides.
    am.put("selectFirstColumn", new SimpleAction().runOnPerform(this::selectFirstColumnImpl));
    am.put("selectLastColumn", new SimpleAction().runOnPerform(this::selectLastColumnImpl));
    am.put("selectFirstColumnExtendSelection", new SimpleAction().runOnPerform(this::extendSelectionFirstColumn));
    am.put("selectLastColumnExtendSelection", new SimpleAction().runOnPerform(this::extendSelectionLastColumn));
    // Ctrl+A - select every column of every row.
    am.put("selectAll", new SimpleAction().runOnPerform(this::selectAllImpl));

    // Tab / Shift+Tab override - crosses the pinned/main boundary like Left/Right, and wraps to the
    // next / previous row at the global last / first column.
    am.put("selectNextColumnCell", new SimpleAction().setActionListener(e -> tabForwardOrCross(aTarget, aIsPinnedSide, origNextCell, e)));
    am.put("selectPreviousColumnCell", new SimpleAction().setActionListener(e -> tabBackwardOrCross(aTarget, aIsPinnedSide, origPrevCell, e)));

    // Ctrl+Home / Ctrl+End - jump to first / last row.
    am.put("selectFirstRow", new SimpleAction().runOnPerform(() -> moveRowToBoundary(false, false)));
    am.put("selectLastRow", new SimpleAction().runOnPerform(() -> moveRowToBoundary(true, false)));
    am.put("selectFirstRowExtendSelection", new SimpleAction().runOnPerform(() -> moveRowToBoundary(false, true)));
    am.put("selectLastRowExtendSelection", new SimpleAction().runOnPerform(() -> moveRowToBoundary(true, true)));
    // PgUp / PgDn - move by viewport rows; preserve horizontal scroll.
    am.put("scrollUpChangeSelection", new SimpleAction().runOnPerform(() -> moveRowByPage(-1, false)));
    am.put("scrollDownChangeSelection", new SimpleAction().runOnPerform(() -> moveRowByPage(1, false)));
    am.put("scrollUpExtendSelection", new SimpleAction().runOnPerform(() -> moveRowByPage(-1, true)));
    am.put("scrollDownExtendSelection", new SimpleAction().runOnPerform(() -> moveRowByPage(1, true)));
  }

  private void selectPreviousColumnOrCross(UiTable aTarget, boolean aIsPinnedSide, javax.swing.Action aOrigPrev, ActionEvent aE) {
    int col = aTarget.getSelectedColumn();
    // Only the main side's first column crosses left, and only when pinned columns exist.
    if (!aIsPinnedSide && col == 0 && pinnedTable.getColumnCount() > 0) {
      crossToPinnedLastColumn();
      return;
    }
    if (aOrigPrev != null) { aOrigPrev.actionPerformed(aE); }
  }

  private void selectNextColumnOrCross(UiTable aTarget, boolean aIsPinnedSide, javax.swing.Action aOrigNext, ActionEvent aE) {
    int col = aTarget.getSelectedColumn();
    // Only the pinned side's last column crosses right, and only when main columns exist.
    if (aIsPinnedSide && col == pinnedTable.getColumnCount() - 1 && mainTable.getColumnCount() > 0) {
      crossToMainFirstColumn();
      return;
    }
    if (aOrigNext != null) { aOrigNext.actionPerformed(aE); }
  }

  private void extendSelectionPreviousColumn(UiTable aTarget, boolean aIsPinnedSide, javax.swing.Action aOrigPrevExtend, ActionEvent aE) {
    int col = aTarget.getSelectedColumn();
    if (!aIsPinnedSide && col == 0 && pinnedTable.getColumnCount() > 0) {
      int anchor = columnSelectionModel.getAnchorSelectionIndex();
      // Extending left from main column 0 reaches the last pinned column, whose global index is
      // pinned count - 1.
      int newGlobal = pinnedTable.getColumnCount() - 1;
      if (anchor < 0) { anchor = newGlobal; }
      columnSelectionModel.setSelectionInterval(anchor, newGlobal);
      pinnedTable.requestFocusInWindow();
      return;
    }
    if (aOrigPrevExtend != null) { aOrigPrevExtend.actionPerformed(aE); }
  }

  private void extendSelectionNextColumn(UiTable aTarget, boolean aIsPinnedSide, javax.swing.Action aOrigNextExtend, ActionEvent aE) {
    int col = aTarget.getSelectedColumn();
    if (aIsPinnedSide && col == pinnedTable.getColumnCount() - 1 && mainTable.getColumnCount() > 0) {
      int anchor = columnSelectionModel.getAnchorSelectionIndex();
      // Extending right from the last pinned column reaches main column 0, whose global index is
      // the pinned count.
      int newGlobal = pinnedTable.getColumnCount();
      if (anchor < 0) { anchor = newGlobal; }
      columnSelectionModel.setSelectionInterval(anchor, newGlobal);
      mainTable.requestFocusInWindow();
      return;
    }
    if (aOrigNextExtend != null) { aOrigNextExtend.actionPerformed(aE); }
  }

  private void selectFirstColumnImpl() {
    int total = getColumnCount();
    if (total == 0) { return; }
    // Both local selections are cleared first so the composite interval is the only selected
    // column.
    pinnedTable.getColumnSelectionModel().clearSelection();
    mainTable.getColumnSelectionModel().clearSelection();
    columnSelectionModel.setSelectionInterval(0, 0);
    columnSelectionModel.recordAnchor(0);
    if (pinnedTable.getColumnCount() > 0) {
      pinnedTable.requestFocusInWindow();
    } else {
      mainTable.requestFocusInWindow();
      // Scrolls only when column 0 is on the main side; pinned columns are always visible.
      mainTable.scrollCellToVisible(getSelectedRow(), 0);
    }
  }

  private void selectLastColumnImpl() {
    int total = getColumnCount();
    if (total == 0) { return; }
    int last = total - 1;
    pinnedTable.getColumnSelectionModel().clearSelection();
    mainTable.getColumnSelectionModel().clearSelection();
    columnSelectionModel.setSelectionInterval(last, last);
    columnSelectionModel.recordAnchor(last);
    if (mainTable.getColumnCount() > 0) {
      mainTable.requestFocusInWindow();
      mainTable.scrollCellToVisible(getSelectedRow(), mainTable.getColumnCount() - 1);
    } else {
      pinnedTable.requestFocusInWindow();
    }
  }

  private void extendSelectionFirstColumn() {
    int total = getColumnCount();
    if (total == 0) { return; }
    int anchor = columnSelectionModel.getAnchorSelectionIndex();
    if (anchor < 0) { anchor = 0; }
    columnSelectionModel.setSelectionInterval(anchor, 0);
    if (pinnedTable.getColumnCount() > 0) { pinnedTable.requestFocusInWindow(); }
  }

  private void extendSelectionLastColumn() {
    int total = getColumnCount();
    if (total == 0) { return; }
    int last = total - 1;
    int anchor = columnSelectionModel.getAnchorSelectionIndex();
    if (anchor < 0) { anchor = last; }
    columnSelectionModel.setSelectionInterval(anchor, last);
    if (mainTable.getColumnCount() > 0) { mainTable.requestFocusInWindow(); }
  }

  private void selectAllImpl() {
    int total = getColumnCount();
    if (total > 0) {
      columnSelectionModel.setSelectionInterval(0, total - 1);
      columnSelectionModel.recordAnchor(0);
    }
    int rows = getRowCount();
    if (rows > 0) {   // select every current row and arm select-all mode
      mainTable.getSelectionModel().setSelectionInterval(0, rows - 1);
      // Records the end of the select-all range so row-count changes and window shifts can keep it
      // whole.
      allRowsSelectedTo = rows - 1;
    }
  }

  /**
   * Selects every current row and arms select-all mode, so rows added later are selected as well.
   */
  public void selectAllRows() {
    int rows = getRowCount();
    if (rows > 0) {
      mainTable.getSelectionModel().setSelectionInterval(0, rows - 1);
      allRowsSelectedTo = rows - 1;
    }
  }

  /**
   * True while the selection is one contiguous run from row 0 ending at {@code allRowsSelectedTo} or at the
   * last row.
   */
  private boolean isSelectAllIntact() {
    if (allRowsSelectedTo < 0) { return false; }
    javax.swing.ListSelectionModel sel = mainTable.getSelectionModel();
    int max = sel.getMaxSelectionIndex();
    // Intact means: starts at row 0, has no gaps (the count equals max + 1), and ends either at
    // the recorded end or at the current last row.
    return sel.getMinSelectionIndex() == 0
        && sel.getSelectedItemsCount() == max + 1     // no holes
        && (max == allRowsSelectedTo || max == mainTable.getRowCount() - 1);
  }

  /**
   * Row-count change hook: if select-all is still intact, extend the selection to the new last row,
   * otherwise disarm select-all mode.
   */
  private void selectionFollowsRowCount() {
    if (!isSelectAllIntact()) {
      allRowsSelectedTo = -1;
      return;
    }
    int rows = mainTable.getRowCount();
    // Extends only when the last row index actually changed, which also covers the row count
    // shrinking.
    if (rows > 0 && (rows - 1) != allRowsSelectedTo) {
      mainTable.getSelectionModel().setSelectionInterval(0, rows - 1);
      allRowsSelectedTo = rows - 1;
    }
  }

  private void tabForwardOrCross(UiTable aTarget, boolean aIsPinnedSide, javax.swing.Action aOrigNextCell, ActionEvent aE) {
    int col = aTarget.getSelectedColumn();
    if (aIsPinnedSide && col == pinnedTable.getColumnCount() - 1 && mainTable.getColumnCount() > 0) {
      crossToMainFirstColumn();
      return;
    }
    // Tab from the main side's last column wraps to the next row even when there are no pinned
    // columns.
    if (!aIsPinnedSide && col == mainTable.getColumnCount() - 1) {
      wrapTabForwardFromMainEnd();
      return;
    }
    if (aOrigNextCell != null) { aOrigNextCell.actionPerformed(aE); }
  }

  private void tabBackwardOrCross(UiTable aTarget, boolean aIsPinnedSide, javax.swing.Action aOrigPrevCell, ActionEvent aE) {
    int col = aTarget.getSelectedColumn();
    if (!aIsPinnedSide && col == 0 && pinnedTable.getColumnCount() > 0) {
      crossToPinnedLastColumn();
      return;
    }
    // Shift+Tab from pinned column 0 wraps to the previous row.
    if (aIsPinnedSide && col == 0) {
      wrapTabBackwardFromPinnedStart();
      return;
    }
    if (aOrigPrevCell != null) { aOrigPrevCell.actionPerformed(aE); }
  }

  private void moveRowByPage(int aDirection, boolean aExtend) {
    int rowHeight = mainTable.getRowHeight();
    int viewportHeight = scrollPane.getViewport().getHeight();
    int rowCount = mainTable.getRowCount();
    if (rowHeight <= 0 || viewportHeight <= 0 || rowCount == 0) { return; }
    // Page size in whole rows, at least 1: a 410 px viewport with 20 px rows pages 20 rows.
    int pageRows = Math.max(1, viewportHeight / rowHeight);
    int currentRow = mainTable.getSelectionModel().getLeadSelectionIndex();
    if (currentRow < 0) { currentRow = 0; }
    // Starts from the lead, not from getSelectedRow, so repeated extended paging keeps moving the
    // moving end.
    int newRow = currentRow + (aDirection > 0 ? pageRows : -pageRows);
    newRow = Math.clamp(newRow, 0, rowCount - 1);
    applyRowSelection(newRow, aExtend, HorizontalScroll.PRESERVE);
  }

  /**
   * Registers the listeners that size the model's row window from the row height
   * ({@link AsyncUiTableModel#setRowHeightForWindow}), follow row-count changes for select-all mode, and
   * slide the window as the viewport scrolls ({@link #windowFollowsScroll}).
   */
  private void installRowWindow() {
    Runnable capacity = () -> {
      IUiTableModel currentModel = mainTable.getModel();
      if (currentModel instanceof AsyncUiTableModel atm) {
        atm.setRowHeightForWindow(mainTable.getRowHeight());
      }
    };
    // Runs once now for the model already set in the constructor; the property listeners below
    // cover later changes.
    capacity.run();
    // Attach to the model that may already be set; later model changes re-attach below.
    followRowCounts();
    mainTable.addPropertyChangeListener("rowHeight", e -> capacity.run());
    mainTable.addPropertyChangeListener("model", e -> { capacity.run(); followRowCounts(); });
    scrollPane.getViewport().addChangeListener(e -> windowFollowsScroll());
  }

  /** (Re)attaches the select-all-mode follower to the table's current row-cache model. */
  private void followRowCounts() {
    AsyncUiTableModel now = (mainTable.getModel() instanceof AsyncUiTableModel atm) ? atm : null;
    // The same model (or no async model both times) needs no re-attach, which keeps select-all
    // armed across repeated model property events.
    if (now == countedModel) { return; }
    // Detach from the old model first so it stops calling back into this panel.
    if (countedModel != null) { countedModel.removeRowCountListener(rowCountFollower); }
    countedModel = now;
    // Row indices of the old model mean nothing for the new one, so select-all is disarmed.
    allRowsSelectedTo = -1; // disarm select-all for the new model
    if (now != null) {
      now.addRowCountListener(rowCountFollower);
    }
  }

  /**
   * Slides the model's row window to the rows visible in the viewport. No-op outside windowed mode, and
   * re-entrancy-safe: the {@link #windowShifting} guard drops the scroll events caused by the shift itself,
   * and the viewport is re-anchored so the visible content stays put across the shift.
   */
  private void windowFollowsScroll() {
    // The guard flag is set before scrolledTo and the viewport repositioning, both of which can
    // fire further viewport change events; those nested calls return here at once instead of
    // shifting the window again.
    if (windowShifting || !(mainTable.getModel() instanceof AsyncUiTableModel atm) || !atm.isWindowed()) { return; }
    int rh = mainTable.getRowHeight();
    if (rh <= 0) { return; }
    JViewport vp = scrollPane.getViewport();
    java.awt.Rectangle r = vp.getViewRect();
    // Visible row range in window-relative rows: with row height 20 and a view rect at y=95,
    // height 100, first is 4 and last is (95+100-1)/20 = 9. Math.max(1, ...) keeps last >= first
    // when the viewport has zero height.
    int first = r.y / rh;
    int last = (r.y + Math.max(1, r.height) - 1) / rh;
    windowShifting = true;
    try {
      // Select-all state must be read before scrolledTo changes the row count, or the check would
      // compare against the new window.
      boolean allSelected = isSelectAllIntact();
      // A non-zero shift means the window moved by that many rows; a positive shift moves the
      // window forward, so view rows move up by shift.
      long shift = atm.scrolledTo(first, last);
      if (shift != 0) {
        int rows = atm.getRowCount();
        if (allSelected) {
          mainTable.getSelectionModel().setSelectionInterval(0, rows - 1); // select-all follows the scroll
          allRowsSelectedTo = rows - 1;
        } else if (translateRowSelection(mainTable.getSelectionModel(), shift, rows)) {
          // Out-of-window selection is deselected rather than tracked; tell the user with a status tip.
          ViewerRootPane.getFor(this).ifPresent(rp -> rp.setStatusText(
              "Selected rows that scrolled out of the table window were deselected."));
        }
        // Compensates the scroll offset for the shift so the same content stays in view: with
        // shift 50 and row height 20, y moves up by 1000 px, floored at 0 and capped to int range
        // for the cast.
        long y = Math.max(0L, r.y - shift * rh);        // keep the same content in view after the shift
        vp.setViewPosition(new java.awt.Point(r.x, (int) Math.min(Integer.MAX_VALUE, y)));
      }
    } finally {
      windowShifting = false;
    }
  }

  /**
   * Re-registers the row selection after the window shifts by {@code aShift} rows: each selected run is
   * moved back by {@code aShift} and clipped to {@code 0..aRowCount-1}; rows falling outside are dropped.
   * Anchor and lead are moved along when both stay in range. Returns {@code true} iff anything was dropped.
   *
   * <p>Selected runs are collected by walking the selection range once; a range wider than 100,000 rows is
   * treated as a single run (so its unselected gaps are not preserved).
   */
  static boolean translateRowSelection(javax.swing.ListSelectionModel aSel, long aShift, int aRowCount) {
    // An empty selection or a zero shift has nothing to move, so nothing is reported as dropped.
    if (aSel.isSelectionEmpty() || aShift == 0) { return false; }
    int min = aSel.getMinSelectionIndex(), max = aSel.getMaxSelectionIndex();
    int lead = aSel.getLeadSelectionIndex(), anchor = aSel.getAnchorSelectionIndex();
    java.util.List<int[]> runs = new java.util.ArrayList<>();
    // The long arithmetic keeps max - min from overflowing. Above 100,000 the per-index scan is
    // skipped and holes inside the range are lost.
    if ((long) max - min > 100_000L) {
      runs.add(new int[]{ min, max });                 // wide range: treat as one run instead of scanning
    } else {
      int runStart = -1;
      // The loop runs one past max so a run ending at max is closed by the synthetic unselected
      // index max + 1.
      for (int i = min; i <= max + 1; i++) {
        boolean sel = i <= max && aSel.isSelectedIndex(i);
        if (sel && runStart < 0) { runStart = i; }
        else if (!sel && runStart >= 0) { runs.add(new int[]{ runStart, i - 1 }); runStart = -1; }
      }
    }
    boolean dropped = false;
    // Batches the clear and re-add into one adjusting sequence so listeners see a single final
    // change.
    aSel.setValueIsAdjusting(true);
    try {
      aSel.clearSelection();
      for (int[] run : runs) {
        // Shift each run back by aShift, then clip to the new window; an interval spanning the edge keeps
        // its in-range part.
        long a = Math.max(0, run[0] - aShift), b = Math.min((long) aRowCount - 1, run[1] - aShift);
        // Any clipping at either end counts as a drop, even when part of the run survives.
        if (a != run[0] - aShift || b != run[1] - aShift) { dropped = true; }
        if (a <= b) { aSel.addSelectionInterval((int) a, (int) b); }
      }
      long newAnchor = anchor - aShift, newLead = lead - aShift;
      // Anchor and lead are restored only when both land inside the new window and the model is a
      // DefaultListSelectionModel, the only type offering these setters; otherwise they stay where
      // the add calls left them.
      if (anchor >= 0 && lead >= 0 && newAnchor >= 0 && newLead >= 0 && newAnchor < aRowCount && newLead < aRowCount
          && aSel instanceof javax.swing.DefaultListSelectionModel dsm) { // keep anchor/lead with their in-window rows
        dsm.setAnchorSelectionIndex((int) newAnchor);
        dsm.moveLeadSelectionIndex((int) newLead);
      }
    } finally {
      aSel.setValueIsAdjusting(false);
    }
    return dropped;
  }

  private enum HorizontalScroll { PRESERVE, LEFT, RIGHT }

  private void moveRowToBoundary(boolean aToEnd, boolean aExtend) {
    IUiTableModel m = mainTable.getModel();
    // Moving the window to the absolute first or last row happens before the row count is read,
    // since the window shift changes getRowCount. Extending keeps the current window so the anchor
    // row stays valid.
    if (!aExtend) { m.moveWindowTo(aToEnd ? m.getAbsoluteRowCount() - 1 : 0); }
    int rowCount = mainTable.getRowCount();
    if (rowCount == 0) { return; }
    int newRow = aToEnd ? rowCount - 1 : 0;
    applyRowSelection(newRow, aExtend, aToEnd ? HorizontalScroll.RIGHT : HorizontalScroll.LEFT);
  }

  private void applyRowSelection(int aNewRow, boolean aExtend, HorizontalScroll aHorizontal) {
    javax.swing.ListSelectionModel rowSel = mainTable.getSelectionModel();
    if (aExtend) {
      int anchor = rowSel.getAnchorSelectionIndex();
      if (anchor < 0) { anchor = rowSel.getLeadSelectionIndex(); }
      if (anchor < 0) { anchor = aNewRow; }
      rowSel.setSelectionInterval(anchor, aNewRow);
    } else {
      rowSel.setSelectionInterval(aNewRow, aNewRow);
    }
    JViewport vp = scrollPane.getViewport();
    Rectangle viewRect = vp.getViewRect();
    Rectangle rowRect = mainTable.getCellRect(aNewRow, 0, true);
    int newY = viewRect.y;
    // Scrolls vertically only as far as needed to show the row, aligning it to the top or bottom
    // edge.
    if (rowRect.y < viewRect.y) {
      newY = rowRect.y;
    } else if (rowRect.y + rowRect.height > viewRect.y + viewRect.height) {
      newY = rowRect.y + rowRect.height - viewRect.height;
    }
    int newX = viewRect.x;
    switch (aHorizontal) {
      case LEFT -> newX = 0;
      case RIGHT -> {
        int colCount = mainTable.getColumnCount();
        if (colCount > 0) {
          Rectangle lastCol = mainTable.getCellRect(aNewRow, colCount - 1, true);
          int rightEdge = lastCol.x + lastCol.width;
          int viewportWidth = viewRect.width;
          // Aligns the right edge of the last main column with the viewport's right edge, never
          // scrolling left of 0.
          newX = Math.max(0, rightEdge - viewportWidth);
        }
      }
      default -> { /* PRESERVE: leave newX */ }
    }
    if (newX != viewRect.x || newY != viewRect.y) {
      vp.setViewPosition(new java.awt.Point(newX, newY));
    }
  }

  /**
   * Strut as wide as the row-number header, placed in the upper-left corner next to the pinned header. It
   * draws the red drop-line when a cross-boundary column drag targets the row-number gutter (i.e. "drop at
   * index 0 of the pinned side").
   */
  private static final class DropLineStrut extends JComponent {
    @Serial private static final long serialVersionUID = 1L;
    private final int width;
    private int dropLineX = -1;
    DropLineStrut(int aWidth) {
      this.width = aWidth;
      setOpaque(false);
    }
    /**
     * Fixed width matching the row header, stretching to any height; the red line is drawn over a
     * transparent background.
     */
    @Override public java.awt.Dimension getPreferredSize() { return new java.awt.Dimension(width, 0); }
    @Override public java.awt.Dimension getMinimumSize() { return getPreferredSize(); }
    @Override public java.awt.Dimension getMaximumSize() { return new java.awt.Dimension(width, Integer.MAX_VALUE); }
    void setDropLineX(int aX) {
      // Skips the repaint when the line has not moved, since drags set it on every mouse event.
      if (dropLineX == aX) { return; }
      dropLineX = aX;
      repaint();
    }
    @Override protected void paintComponent(Graphics aG) {
      super.paintComponent(aG);
      if (dropLineX >= 0) {
        Graphics2D g2 = (Graphics2D) aG.create();
        try {
          g2.setColor(new java.awt.Color(0xE0, 0x39, 0x39));
          g2.setStroke(new java.awt.BasicStroke(2.0f));
          g2.drawLine(dropLineX, 0, dropLineX, getHeight());
        } finally {
          g2.dispose();
        }
      }
    }
  }

  // ----- IUiTable delegating methods -----

  @Override
  public java.awt.Component asComponent() {
    return this;
  }

  @Override
  public void repaintTable() {
    mainTable.repaintTable();
    pinnedTable.repaintTable();
  }

  @Override
  public void requestTableFocus() {
    mainTable.requestTableFocus();
  }

  @Override
  public IUiTableModel getModel() {
    return mainTable.getModel();
  }

  /**
   * Both subtables must show the same model, or shared row indices and model-index lookups would
   * diverge.
   */
  @Override
  public void swapModel(IUiTableModel aModel) {
    mainTable.swapModel(aModel);
    pinnedTable.swapModel(aModel);
  }

  @Override
  public int getRowCount() {
    return mainTable.getRowCount();
  }

  @Override
  public int getColumnCount() {
    return pinnedTable.getColumnCount() + mainTable.getColumnCount();
  }

  @Override
  public @Nullable IDataValue getValueAt(int aRow, int aColumn) {
    // Global column indices below the pinned count belong to the pinned side; the rest are offset
    // into main.
    int pCount = pinnedTable.getColumnCount();
    if (aColumn < pCount) {
      return pinnedTable.getValueAt(aRow, aColumn);
    }
    return mainTable.getValueAt(aRow, aColumn - pCount);
  }

  @Override
  public JTableHeader getTableHeader() {
    return mainTable.getTableHeader();
  }

  @Override
  public void moveColumn(int aFromViewIdx, int aToViewIdx) {
    // Per-side column move: dispatch by which side each index belongs to. Moves across the boundary
    // are ignored here.
    int pCount = pinnedTable.getColumnCount();
    // A move whose ends lie on different sides does nothing here; such moves go through the
    // cross-boundary path.
    if (aFromViewIdx < pCount && aToViewIdx < pCount) {
      pinnedTable.moveColumn(aFromViewIdx, aToViewIdx);
    } else if (aFromViewIdx >= pCount && aToViewIdx >= pCount) {
      mainTable.moveColumn(aFromViewIdx - pCount, aToViewIdx - pCount);
    }
  }

  @Override
  public javax.swing.ListSelectionModel getColumnSelectionModel() {
    return columnSelectionModel;
  }

  @Override
  public javax.swing.ListSelectionModel getSelectionModel() {
    return mainTable.getSelectionModel();
  }

  @Override
  public int getSelectedRow() {
    return mainTable.getSelectedRow();
  }

  @Override
  public int[] getSelectedRows() {
    return mainTable.getSelectedRows();
  }

  @Override
  public int[] getSelectedRows(boolean aInModel) {
    return mainTable.getSelectedRows(aInModel);
  }

  @Override
  public int getSelectedRowCount() {
    return mainTable.getSelectedRowCount();
  }

  @Override
  public void setRowSelectionInterval(int aFrom, int aTo) {
    mainTable.setRowSelectionInterval(aFrom, aTo);
  }

  @Override
  public void addRowSelectionInterval(int aFrom, int aTo) {
    mainTable.addRowSelectionInterval(aFrom, aTo);
  }

  @Override
  public void removeRowSelectionInterval(int aFrom, int aTo) {
    mainTable.removeRowSelectionInterval(aFrom, aTo);
  }

  @Override
  public boolean isRowSelected(int aRow) {
    return mainTable.isRowSelected(aRow);
  }

  @Override
  public int getSelectedColumn() {
    // The pinned side's selection wins; otherwise the main side's, offset by the pinned column count.
    int pSel = pinnedTable.getSelectedColumn();
    // If both sides have a selection, the pinned column is returned.
    if (pSel >= 0) { return pSel; }
    int mSel = mainTable.getSelectedColumn();
    if (mSel >= 0) { return pinnedTable.getColumnCount() + mSel; }
    return -1;
  }

  @Override
  public int[] getSelectedColumns() {
    int[] pCols = pinnedTable.getSelectedColumns();
    int[] mCols = mainTable.getSelectedColumns();
    int pCount = pinnedTable.getColumnCount();
    int[] out = new int[pCols.length + mCols.length];
    System.arraycopy(pCols, 0, out, 0, pCols.length);
    for (int i = 0; i < mCols.length; i++) {
      out[pCols.length + i] = mCols[i] + pCount;
    }
    return out;
  }

  @Override
  public int[] getSelectedColumns(boolean aInModel) {
    if (!aInModel) {
      return getSelectedColumns();
    }
    // inModel: take each side's selected model indices, then union.
    int[] pCols = pinnedTable.getSelectedColumns(true);
    int[] mCols = mainTable.getSelectedColumns(true);
    // A LinkedHashSet drops model indices present on both sides and keeps pinned-first order.
    Set<Integer> seen = new LinkedHashSet<>(pCols.length + mCols.length);
    for (int p : pCols) { seen.add(p); }
    for (int m : mCols) { seen.add(m); }
    int[] out = new int[seen.size()];
    int idx = 0;
    for (int v : seen) {
      out[idx++] = v;
    }
    return out;
  }

  @Override
  public int getSelectedColumnCount() {
    return pinnedTable.getSelectedColumnCount() + mainTable.getSelectedColumnCount();
  }

  @Override
  public void setColumnSelectionInterval(int aFrom, int aTo) {
    columnSelectionModel.setSelectionInterval(aFrom, aTo);
  }

  @Override
  public void addColumnSelectionInterval(int aFrom, int aTo) {
    columnSelectionModel.addSelectionInterval(aFrom, aTo);
  }

  @Override
  public void removeColumnSelectionInterval(int aFrom, int aTo) {
    columnSelectionModel.removeSelectionInterval(aFrom, aTo);
  }

  @Override
  public boolean isColumnSelected(int aColumn) {
    int pCount = pinnedTable.getColumnCount();
    // Negative indices would otherwise reach the pinned side.
    if (aColumn < 0) { return false; }
    if (aColumn < pCount) {
      return pinnedTable.isColumnSelected(aColumn);
    }
    return mainTable.isColumnSelected(aColumn - pCount);
  }

  @Override
  public List<TableColumn> getSelectedTableColumns() {
    List<TableColumn> out = new ArrayList<>();
    out.addAll(pinnedTable.getSelectedTableColumns());
    out.addAll(mainTable.getSelectedTableColumns());
    return out;
  }

  @Override
  public void clearSelection() {
    pinnedTable.clearSelection();
    mainTable.clearSelection();
  }

  @Override
  public int convertColumnIndexToModel(int aViewIdx) {
    int pCount = pinnedTable.getColumnCount();
    if (aViewIdx < pCount) {
      return pinnedTable.convertColumnIndexToModel(aViewIdx);
    }
    return mainTable.convertColumnIndexToModel(aViewIdx - pCount);
  }

  @Override
  public int convertColumnIndexToView(int aModelIdx) {
    int p = pinnedTable.convertColumnIndexToView(aModelIdx);
    // A model index is looked up on the pinned side first; -1 means it is visible on neither side.
    if (p >= 0) { return p; }
    int m = mainTable.convertColumnIndexToView(aModelIdx);
    if (m >= 0) { return pinnedTable.getColumnCount() + m; }
    return -1;
  }

  @Override
  public int convertRowIndexToModel(int aViewIdx) {
    return mainTable.convertRowIndexToModel(aViewIdx);
  }

  @Override
  public int convertRowIndexToView(int aModelIdx) {
    return mainTable.convertRowIndexToView(aModelIdx);
  }

  @Override
  public void scrollCellToVisible(int aViewRow, int aViewColumn) {
    int pCount = pinnedTable.getColumnCount();
    // Pinned columns never scroll horizontally, so only the row is brought into view, via main
    // column 0.
    if (aViewColumn < pCount) {
      // Pinned column - just bring the row into view; horizontal scroll is irrelevant.
      mainTable.scrollCellToVisible(aViewRow, 0);
      return;
    }
    mainTable.scrollCellToVisible(aViewRow, aViewColumn - pCount);
  }

  @Override
  public void scrollRowToCenter(int aViewRow) {
    mainTable.scrollRowToCenter(aViewRow);
  }

  @Override
  public void scrollColumnToCenter(int aViewColumn) {
    int pCount = pinnedTable.getColumnCount();
    if (aViewColumn < pCount) {
      // Pinned columns are always on screen, so there is nothing to center.
      return;
    }
    mainTable.scrollColumnToCenter(aViewColumn - pCount);
  }

  @Override
  public void autoSizeColumn(int aColumnIndex, boolean aConsiderHeader) {
    int pCount = pinnedTable.getColumnCount();
    if (aColumnIndex < pCount) {
      pinnedTable.autoSizeColumn(aColumnIndex, aConsiderHeader);
    } else {
      mainTable.autoSizeColumn(aColumnIndex - pCount, aConsiderHeader);
    }
  }

  @Override
  public void autoSizeColumns(boolean aConsiderHeader) {
    pinnedTable.autoSizeColumns(aConsiderHeader);
    mainTable.autoSizeColumns(aConsiderHeader);
  }

  @Override
  public void setUndoManager(javax.swing.undo.UndoManager aManager) {
    mainTable.setUndoManager(aManager);
    pinnedTable.setUndoManager(aManager);
  }

  @Override
  public void setTableView(TableView aView) {
    mainTable.setTableView(aView);
    pinnedTable.setTableView(aView);
    if (aView != null) {
      aView.setContextMenuPresenter(contextMenuPresenter);
    }
  }

  @Override
  public void applyVisibleColumns(List<TableColumn> aPinned, List<TableColumn> aMain) {
    // Validate: no duplicate model index within or across the input lists.
    Set<Integer> pinnedIdx = new HashSet<>();
    for (TableColumn tc : aPinned) {
      if (!pinnedIdx.add(tc.getModelIndex())) {
        throw new IllegalArgumentException("Duplicate model index in pinned list: " + tc.getModelIndex());
      }
    }
    Set<Integer> mainIdx = new HashSet<>();
    for (TableColumn tc : aMain) {
      if (!mainIdx.add(tc.getModelIndex())) {
        throw new IllegalArgumentException("Duplicate model index in main list: " + tc.getModelIndex());
      }
      if (pinnedIdx.contains(tc.getModelIndex())) {
        throw new IllegalArgumentException("Model index appears in both pinned and main lists: " + tc.getModelIndex());
      }
    }
    // Resolve each column to the TableColumn of the same model index on the subtable it goes to.
    List<TableColumn> pinnedSideList = new ArrayList<>(aPinned.size());
    for (TableColumn tc : aPinned) {
      // Each subtable has its own TableColumn instances, so incoming columns are matched by model
      // index to the instance owned by the target side.
      TableColumn pinnedSide = findSibling(tc.getModelIndex(), pinnedTable);
      if (pinnedSide == null) {
        throw new IllegalArgumentException("Pinned subtable has no TableColumn for model index " + tc.getModelIndex());
      }
      pinnedSideList.add(pinnedSide);
    }
    List<TableColumn> mainSideList = new ArrayList<>(aMain.size());
    for (TableColumn tc : aMain) {
      TableColumn mainSide = findSibling(tc.getModelIndex(), mainTable);
      if (mainSide == null) {
        throw new IllegalArgumentException("Main subtable has no TableColumn for model index " + tc.getModelIndex());
      }
      mainSideList.add(mainSide);
    }
    // Captured by model index before the layout changes, since view indices shift when columns
    // cross sides.
    int[] capturedSel = getSelectedColumns(true);
    Set<Integer> currentPinnedVisibleIdx = new HashSet<>();
    for (TableColumn tc : pinnedTable.getMainColumns()) { currentPinnedVisibleIdx.add(tc.getModelIndex()); }
    Set<Integer> currentMainVisibleIdx = new HashSet<>();
    for (TableColumn tc : mainTable.getMainColumns()) { currentMainVisibleIdx.add(tc.getModelIndex()); }
    // A column moving from main to pinned keeps its main-side width.
    for (TableColumn pinnedTc : pinnedSideList) {
      if (currentMainVisibleIdx.contains(pinnedTc.getModelIndex())) {
        TableColumn mainSibling = findSibling(pinnedTc.getModelIndex(), mainTable);
        if (mainSibling != null && mainSibling.getWidth() != pinnedTc.getWidth()) {
          pinnedTc.setPreferredWidth(mainSibling.getWidth());
          pinnedTc.setWidth(mainSibling.getWidth());
        }
      }
    }
    // Symmetric: a column that moved pinned->main keeps its pinned-side width.
    for (TableColumn mainTc : mainSideList) {
      if (currentPinnedVisibleIdx.contains(mainTc.getModelIndex())) {
        TableColumn pinnedSibling = findSibling(mainTc.getModelIndex(), pinnedTable);
        if (pinnedSibling != null && pinnedSibling.getWidth() != mainTc.getWidth()) {
          mainTc.setPreferredWidth(pinnedSibling.getWidth());
          mainTc.setWidth(pinnedSibling.getWidth());
        }
      }
    }
    // Both subtables receive their list as their own "main" list with an empty pinned list; the
    // split exists only at this level.
    pinnedTable.applyVisibleColumns(List.of(), pinnedSideList);
    mainTable.applyVisibleColumns(List.of(), mainSideList);
    pinnedTable.revalidate();
    pinnedTable.getTableHeader().revalidate();
    pinnedTable.repaint();
    pinnedTable.getTableHeader().repaint();
    rowHeaderComposite.revalidate();
    upperLeftCorner.revalidate();
    scrollPane.revalidate();
    scrollPane.repaint();
    // Restore the column selection by model index in the new layout.
    if (capturedSel.length > 0) {
      columnSelectionModel.clearSelection();
      for (int modelIdx : capturedSel) {
        int viewIdx = convertColumnIndexToView(modelIdx);
        if (viewIdx >= 0) {
          columnSelectionModel.addSelectionInterval(viewIdx, viewIdx);
        }
      }
    }
  }

  private @Nullable TableColumn findSibling(int aModelIdx, UiTable aOther) {
    for (TableColumn tc : aOther.getAllColumns()) {
      if (tc.getModelIndex() == aModelIdx) { return tc; }
    }
    return null;
  }

  @Override
  public void validatePinnedSpaceOrThrow(List<TableColumn> aProposedPinned) {
    int budget = PinSpaceCalculator.budgetForPinned(scrollPane, rowNumberHeaderWidthPx());
    // A negative budget means the viewport is not sized yet, so no check is made.
    if (budget < 0) { return; }   // viewport not sized yet - skip
    // Width of each proposed pinned column: its main-side column's width if it is currently visible in main,
    // otherwise its pinned-side column's width.
    Set<Integer> currentMainVisibleIdx = new HashSet<>();
    for (TableColumn tc : mainTable.getMainColumns()) { currentMainVisibleIdx.add(tc.getModelIndex()); }
    int proposedSum = 0;
    for (TableColumn tc : aProposedPinned) {
      TableColumn forWidth;
      // Uses the width on the side where the column is currently visible, matching what
      // applyVisibleColumns will copy.
      if (currentMainVisibleIdx.contains(tc.getModelIndex())) {
        forWidth = findSibling(tc.getModelIndex(), mainTable);
      } else {
        forWidth = findSibling(tc.getModelIndex(), pinnedTable);
      }
      if (forWidth != null) { proposedSum += forWidth.getWidth(); }
    }
    int currentPinnedSum = PinSpaceCalculator.sumWidths(pinnedTable.getMainColumns());
    // Rejected only when the proposed set exceeds the budget AND is wider than the current pinned set.
    if (proposedSum > budget && proposedSum > currentPinnedSum) {
      throw new PinSpaceUnavailableException(proposedSum, budget);
    }
  }

  private int rowNumberHeaderWidthPx() {
    UiTableRowHeader rh = mainTable.getRowHeader();
    if (rh == null) { return 0; }
    int w = rh.getWidth();
    return w > 0 ? w : rh.getPreferredSize().width;
  }

  /**
   * When the current pinned set no longer fits the viewport, moves tail-end pinned columns to the front
   * of the main side until the rest fits.
   */
  private void trimPinnedToFitViewport() {
    int budget = PinSpaceCalculator.budgetForPinned(scrollPane, rowNumberHeaderWidthPx());
    if (budget < 0) { return; }   // viewport not yet sized
    List<TableColumn> currentPinned = new ArrayList<>(pinnedTable.getMainColumns());
    int sum = PinSpaceCalculator.sumWidths(currentPinned);
    if (sum <= budget) { return; }

    Deque<TableColumn> droppedPinnedSide = new ArrayDeque<>();
    // Removes pinned columns from the tail until the rest fits, possibly all of them; addFirst
    // keeps the dropped ones in their pinned order.
    while (!currentPinned.isEmpty() && sum > budget) {
      TableColumn last = currentPinned.remove(currentPinned.size() - 1);
      sum -= last.getWidth();
      droppedPinnedSide.addFirst(last);
    }
    List<TableColumn> droppedMainSide = new ArrayList<>(droppedPinnedSide.size());
    for (TableColumn p : droppedPinnedSide) {
      TableColumn mainSide = findSibling(p.getModelIndex(), mainTable);
      if (mainSide != null) { droppedMainSide.add(mainSide); }
    }
    // Dropped columns go to the front of the main side, in their old pinned order.
    List<TableColumn> newMain = new ArrayList<>(droppedMainSide);
    newMain.addAll(mainTable.getMainColumns());
    TableView view = mainTable.getTableView();
    if (view != null) {
      // Uses the view when present so the new split is stored; otherwise it is applied only to
      // this panel.
      view.setVisibleColumnsImpl(currentPinned, newMain);
      view.persistPinStateForCurrentLayout();
    } else {
      applyVisibleColumns(currentPinned, newMain);
    }
  }

  @Override
  public List<TableColumn> getPinnedColumns() {
    return pinnedTable.getMainColumns();
  }

  @Override
  public List<TableColumn> getMainColumns() {
    return mainTable.getMainColumns();
  }

  @Override
  public List<TableColumn> getVisibleColumns() {
    // Pinned columns first, then main columns.
    ArrayList<TableColumn> out = new ArrayList<>(getPinnedColumns());
    out.addAll(getMainColumns());
    return out;
  }

  @Override
  public java.util.stream.Stream<TableColumn> getHiddenColumns() {
    // A column is hidden overall only when it is hidden on both sides; each side hides columns
    // shown on the other.
    java.util.Set<Integer> pinnedHiddenIdx = pinnedTable.getHiddenColumns()
        .map(TableColumn::getModelIndex)
        .collect(java.util.stream.Collectors.toSet());
    return mainTable.getHiddenColumns()
        .filter(tc -> pinnedHiddenIdx.contains(tc.getModelIndex()));
  }

  @Override
  public List<TableColumn> getAllColumns() {
    List<TableColumn> out = new ArrayList<>();
    out.addAll(getPinnedColumns());
    out.addAll(getMainColumns());
    getHiddenColumns().forEach(out::add);
    return out;
  }

  @Override
  public boolean isColumnHidden(DataTableColumnMeta aColumn) {
    // Same rule as getHiddenColumns: hidden only if neither side shows it.
    return mainTable.isColumnHidden(aColumn) && pinnedTable.isColumnHidden(aColumn);
  }

  @Override
  public @Nullable TableColumn getTableColumnFor(DataTableColumnMeta aColumn) {
    // Search both subtables; return the first match. Caller can identity-compare to see which side.
    int midx = aColumn.getIndex();
    for (TableColumn tc : pinnedTable.getMainColumns()) {
      if (tc.getModelIndex() == midx) { return tc; }
    }
    for (TableColumn tc : mainTable.getMainColumns()) {
      if (tc.getModelIndex() == midx) { return tc; }
    }
    // Visible columns are searched before hidden ones, so a column shown on one side is found on
    // that side.
    TableColumn fromPinnedHidden = pinnedTable.getHiddenColumns()
        .filter(tc -> tc.getModelIndex() == midx).findFirst().orElse(null);
    if (fromPinnedHidden != null) { return fromPinnedHidden; }
    return mainTable.getHiddenColumns()
        .filter(tc -> tc.getModelIndex() == midx).findFirst().orElse(null);
  }

  @Override
  public void startColumnMoveUndoRedo() {
    mainTable.startColumnMoveUndoRedo();
    pinnedTable.startColumnMoveUndoRedo();
  }

  @Override
  public void endColumnMoveUndoRedo() {
    mainTable.endColumnMoveUndoRedo();
    pinnedTable.endColumnMoveUndoRedo();
  }

  @Override
  public boolean isByGroupEnd(int aViewRowIndex) {
    return mainTable.isByGroupEnd(aViewRowIndex);
  }

  /** The row-number gutter of the main table. */
  public UiTableRowHeader getRowHeader() {
    return mainTable.getRowHeader();
  }

  @Override
  public synchronized void addMouseListener(MouseListener aListener) {
    // Can be called during superclass construction, before the subtables exist.
    if (mainTable == null) {
      super.addMouseListener(aListener);
      return;
    }
    // Listeners added to the panel go to the main table, where mouse events arrive.
    mainTable.addMouseListener(aListener);
  }

  @Override
  public synchronized void removeMouseListener(MouseListener aListener) {
    if (mainTable == null) {
      super.removeMouseListener(aListener);
      return;
    }
    mainTable.removeMouseListener(aListener);
  }
}
