package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.undo.UndoManager;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Table abstraction used by the table view. Row and column indices are view coordinates unless a
 * parameter says model coordinates.
 */
public interface IUiTable {

  Component asComponent();

  void repaintTable();

  void requestTableFocus();

  IUiTableModel getModel();

  void swapModel(IUiTableModel aNewModel);

  int getRowCount();

  int getColumnCount();

  /**
   * Takes meta (model) row and column indices, not view indices; returns null when no value is
   * available.
   */
  @Nullable
  IDataValue getValueAt(int aMetaRowIndex, int aMetaColumnIndex);

  JTableHeader getTableHeader();

  void moveColumn(int aFrom, int aTo);

  ListSelectionModel getColumnSelectionModel();

  ListSelectionModel getSelectionModel();

  int getSelectedRow();

  /** Returns the indices of every selected row. */
  int[] getSelectedRows();

  /**
   * Returns every selected row. With {@code aModelCoords=true}, indices are
   * converted to model coordinates.
   */
  int[] getSelectedRows(boolean aModelCoords);

  int getSelectedRowCount();

  void setRowSelectionInterval(int aIndex0, int aIndex1);

  void addRowSelectionInterval(int aIndex0, int aIndex1);

  void removeRowSelectionInterval(int aIndex0, int aIndex1);

  boolean isRowSelected(int aRow);

  int getSelectedColumn();

  /** Returns the indices of every selected column. */
  int[] getSelectedColumns();

  /** Returns every selected column; see {@link #getSelectedRows(boolean)}. */
  int[] getSelectedColumns(boolean aModelCoords);

  int getSelectedColumnCount();

  void setColumnSelectionInterval(int aIndex0, int aIndex1);

  void addColumnSelectionInterval(int aIndex0, int aIndex1);

  void removeColumnSelectionInterval(int aIndex0, int aIndex1);

  boolean isColumnSelected(int aColumn);

  List<TableColumn> getSelectedTableColumns();

  /** Clears row and column selection together. */
  void clearSelection();

  int convertColumnIndexToModel(int aViewIndex);

  int convertColumnIndexToView(int aModelIndex);

  int convertRowIndexToModel(int aViewIndex);

  int convertRowIndexToView(int aModelIndex);

  /**
   * Row and column are in view coordinates, unlike scrollColumnToCenter, which takes a model
   * column index.
   */
  void scrollCellToVisible(int aRow, int aColumn);

  void scrollRowToCenter(int aRow);

  /**
   * Takes a model column index; implementations must convert it to the view index before
   * scrolling.
   */
  void scrollColumnToCenter(int aModelColumn);

  void autoSizeColumn(int aViewIndex, boolean aIncludeHeader);

  void autoSizeColumns(boolean aIncludeHeader);

  /**
   * Commits the partition of the {@link TableColumn} instances into the supplied visible and
   * hidden lists.
   */
  void applyVisibleColumns(List<TableColumn> aVisible, List<TableColumn> aHidden);

  /**
   * Throws {@link PinSpaceUnavailableException} if the requested pinned layout does not fit in
   * the view's content width.
   */
  void validatePinnedSpaceOrThrow(List<TableColumn> aSelectedCols);

  /** Returns the {@link TableColumn} instances currently in the pinned set. */
  List<TableColumn> getPinnedColumns();

  /** Returns the {@link TableColumn} instances currently in the main set. */
  List<TableColumn> getMainColumns();

  List<TableColumn> getVisibleColumns();

  Stream<TableColumn> getHiddenColumns();

  List<TableColumn> getAllColumns();

  boolean isColumnHidden(DataTableColumnMeta aMeta);

  @Nullable
  TableColumn getTableColumnFor(DataTableColumnMeta aMeta);

  /** Reports whether {@code aViewRow} sits at the bottom of a row-content block. */
  boolean isByGroupEnd(int aViewRow);

  // --- Listener registration ---------------------------------------------------

  void addMouseListener(MouseListener aListener);

  void removeMouseListener(MouseListener aListener);

  // --- Undo / redo plumbing ----------------------------------------------------

  /** Attaches {@code aUndoManager} to the table. */
  void setUndoManager(UndoManager aUndoManager);

  /** Sets the owning table view. */
  void setTableView(TableView aTableView);

  /** Marks the start of a column move for undo/redo. */
  void startColumnMoveUndoRedo();

  /** Marks the end of a column move for undo/redo. */
  void endColumnMoveUndoRedo();
}
