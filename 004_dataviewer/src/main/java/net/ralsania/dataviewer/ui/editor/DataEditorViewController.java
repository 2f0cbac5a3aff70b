/*
 * Controller for the editor view that turns user actions into changes on the view's EditLayer: it
 * toggles deletion of the selected rows, inserts a row after the bottom-most selected row, and
 * inserts a column after the right-most selected column. Positions flow from a view index to a
 * model index, and then to a real row id or to a source or synthetic column anchor. Each
 * successful add registers an undoable edit with the view. It then queues a Swing task that
 * selects and scrolls to the new row or column once the model has rebuilt.
 */
package net.ralsania.dataviewer.ui.editor;

import java.awt.Component;
import java.awt.Container;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.edit.InsertAnchor;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

import org.jspecify.annotations.Nullable;

public class DataEditorViewController extends TableViewController {

  public DataEditorViewController(DataEditorView aView) {
    super(aView);
  }

  @Override
  public DataEditorView getView() {
    // The cast holds because the only constructor takes a DataEditorView and passes it up as the
    // view.
    return (DataEditorView) super.getView();
  }

  public void toggleRowDeleted() {
    // If no UiEditorTable exists in the table component's tree, the toggle does nothing.
    UiEditorTable et = findEditorTable(getView().getTable().asComponent());
    if (et != null) {
      et.toggleSelectedRowsDeleted();
    }
  }

  public void addRow() {
    IUiTable table = getView().getTable();
    EditLayer layer = getView().getEditLayer();
    // Pick the highest-view-row in selection so insertions stack visually.
    int viewRow = -1;
    // The maximum is taken over the selection, so a selection of view rows {2, 7, 5} gives viewRow
    // 7, whatever order the rows were selected in.
    int[] selRows = table.getSelectedRows();
    if (selRows != null && selRows.length > 0) {
      // Use the largest selected row (most-bottom selection wins).
      int maxView = -1;
      for (int v : selRows) {
        if (v > maxView) maxView = v;
      }
      viewRow = maxView;
    }
    // Translate view -> model -> real row; -1L when there is no usable selection.
    long insertAfterReal;
    // An anchor is derived only with an EditableAsyncUiTableModel. With any other model, or with
    // no selection, -1L is passed to addRow.
    if (viewRow >= 0 && table.getModel() instanceof EditableAsyncUiTableModel edm) {
      int modelRow = table.convertRowIndexToModel(viewRow);
      // A negative model row, from a failed conversion, also yields -1L.
      long real = (modelRow >= 0) ? edm.getRealRowIndexSync(modelRow) : -1L;
      insertAfterReal = real;
    }
    else {
      insertAfterReal = -1L;
    }

    long syntheticId;
    try {
      // On an UncheckedIOException the error is reported and the method returns, so no undo edit
      // is recorded and no selection task is queued.
      syntheticId = layer.addRow(insertAfterReal);
    }
    catch (java.io.UncheckedIOException ex) {
      net.ralsania.dataviewer.ui.notification.NotificationManager.reportError(
        "Add Row Failed", ex);
      return;
    }
    // The undo edit keeps the same anchor and the synthetic id returned by addRow, so it can
    // address the new row later.
    getView().addUndoableEdit(new RowAddedUndoableEdit(layer, insertAfterReal, syntheticId));

    // Defer scroll + selection until the table model has rebuilt.
    javax.swing.SwingUtilities.invokeLater(() -> selectAndScrollToAddedRow(table, syntheticId));
  }

  public void addColumn() {
    IUiTable table = getView().getTable();
    EditLayer layer = getView().getEditLayer();

    // Returning here, before the dialog, means the user is never asked for a column definition the
    // model cannot show.
    if (!(table.getModel() instanceof EditableAsyncUiTableModel)) return;

    // The anchor comes from the selection as it is before the modal dialog opens.
    InsertAnchor anchor = resolveInsertAnchor(table, layer);

    // Ask the user for the new column's definition.
    DataTableMeta meta = getView().getDataTableMeta();
    AddColumnDialog.Result result = AddColumnDialog.show(getView(), meta);
    if (result == null) return;   // user cancelled

    AddedColumn added;
    try {
      added = layer.addColumn(
        result.name(),
        result.label(),
        result.type(),
        result.length(),
        result.displayFormat(),
        result.defaultValue(),
        anchor);
    }
    catch (java.io.UncheckedIOException ex) {
      NotificationManager.reportError("Add Column Failed", ex);
      return;
    }

    // An undo edit is added only after addColumn returned without throwing.
    getView().addUndoableEdit(new ColumnAddedUndoableEdit(layer, added));

    // Defer scroll + selection until the table model has rebuilt.
    javax.swing.SwingUtilities.invokeLater(() ->
      selectAndScrollToAddedColumn(table, added.syntheticName()));
  }

  /**
   * The right-most selected view column becomes the anchor: after its source column index when it
   * has one, else after the added column named by its original name. With no selection, or a
   * negative index at any step, the anchor is the end.
   */
  private static InsertAnchor resolveInsertAnchor(IUiTable aTable, EditLayer aLayer) {
    int[] selCols = aTable.getSelectedColumns();
    if (selCols == null || selCols.length == 0) return EditLayer.anchorAtEnd();
    int maxView = -1;
    for (int v : selCols) {
      if (v > maxView) maxView = v;
    }
    if (maxView < 0) return EditLayer.anchorAtEnd();
    int modelCol = aTable.convertColumnIndexToModel(maxView);
    if (modelCol < 0) return EditLayer.anchorAtEnd();
    int srcCol = aLayer.getSourceColumnIndex(modelCol);
    if (srcCol >= 0) return EditLayer.anchorAfterSourceCol(srcCol);
    return EditLayer.anchorAfterSyntheticCol(aLayer.getOriginalColumnNameForViewColumn(modelCol));
  }

  private void selectAndScrollToAddedColumn(IUiTable aTable, String aSyntheticName) {
    if (!(aTable.getModel() instanceof EditableAsyncUiTableModel edm)) return;
    EditLayer layer = edm.getEditLayer();
    // Find the new column's model index by matching its synthetic original-name.
    int newModelCol = -1;
    int total = edm.getColumnCount();
    // A linear scan over the model columns for the one whose original name equals the added
    // column's synthetic name. The first match wins.
    for (int i = 0; i < total; i++) {
      if (aSyntheticName.equals(layer.getOriginalColumnNameForViewColumn(i))) {
        newModelCol = i;
        break;
      }
    }
    // With no match, a warning notification and the status text report it, and the selection is
    // left unchanged.
    if (newModelCol < 0) {
      String msg = "Column added but its position could not be resolved.";
      net.ralsania.dataviewer.ui.notification.NotificationManager
        .getInstance().show(
          net.ralsania.dataviewer.ui.notification.NotificationSeverity.WARNING,
          "Column added", msg);
      setStatusText(msg);
      return;
    }
    int viewCol = aTable.convertColumnIndexToView(newModelCol);
    // A negative view index means the model column is not mapped into the view.
    if (viewCol < 0) {
      String msg = "Column added but hidden — show it via the column-show dialog.";
      net.ralsania.dataviewer.ui.notification.NotificationManager
        .getInstance().show(
          net.ralsania.dataviewer.ui.notification.NotificationSeverity.INFO,
          "Column added", msg);
      setStatusText(msg);
      return;
    }
    aTable.setColumnSelectionInterval(viewCol, viewCol);
    // Row 0 is used so that the scroll reaches the column's horizontal position.
    aTable.scrollCellToVisible(0, viewCol);
  }

  private void selectAndScrollToAddedRow(IUiTable aTable, long aSyntheticId) {
    if (!(aTable.getModel() instanceof EditableAsyncUiTableModel edm)) return;
    long viewRowLong;
    try {
      // Any exception from the lookup is handled like a row that has no display position.
      viewRowLong = edm.getDisplayRowIndex(aSyntheticId);
    }
    catch (Exception e) {
      viewRowLong = -1L;
    }
    if (viewRowLong < 0) {
      String msg = "Row added but hidden by filter — clear the filter to see it.";
      net.ralsania.dataviewer.ui.notification.NotificationManager
        .getInstance().show(
          net.ralsania.dataviewer.ui.notification.NotificationSeverity.INFO,
          "Row added", msg);
      setStatusText(msg);
      return;
    }
    int viewRow = (int) viewRowLong;
    UiEditorTable et = findEditorTable(aTable.asComponent());
    if (et == null) return;
    // Convert the model's display row to the JTable's view row.
    int jtableViewRow = et.convertRowIndexToView(viewRow);
    if (jtableViewRow < 0) {
      String msg = "Row added but hidden by filter — clear the filter to see it.";
      net.ralsania.dataviewer.ui.notification.NotificationManager
        .getInstance().show(
          net.ralsania.dataviewer.ui.notification.NotificationSeverity.INFO,
          "Row added", msg);
      setStatusText(msg);
      return;
    }
    et.setRowSelectionInterval(jtableViewRow, jtableViewRow);
    // The rectangle of column 0 in the new row, including cell spacing, is scrolled into view.
    java.awt.Rectangle cell = et.getCellRect(jtableViewRow, 0, true);
    et.scrollRectToVisible(cell);
  }

  /**
   * Depth-first search that returns the first UiEditorTable found, either the component itself or
   * a descendant, and null if there is none.
   */
  private static @Nullable UiEditorTable findEditorTable(Component aComponent) {
    if (aComponent instanceof UiEditorTable et) return et;
    if (aComponent instanceof Container ct) {
      for (Component child : ct.getComponents()) {
        UiEditorTable r = findEditorTable(child);
        if (r != null) return r;
      }
    }
    return null;
  }
}
