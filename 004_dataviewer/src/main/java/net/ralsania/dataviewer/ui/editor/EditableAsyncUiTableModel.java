package net.ralsania.dataviewer.ui.editor;

import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.edit.EditLayerEvent;
import net.ralsania.datatable.edit.EditLayerListener;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.tableview.AsyncUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * AsyncUiTableModel subclass that overlays an {@link EditLayer} on top of the cache.
 * Bridges model row indices and real row ids, blocks edits to deleted rows, and translates
 * {@link EditLayerEvent}s into Swing TableModelEvents.
 */
public class EditableAsyncUiTableModel extends AsyncUiTableModel {
  private static final long serialVersionUID = -7512029384725199834L;

  @Getter
  private final transient EditLayer editLayer;
  private final transient EditLayerListener editListener = this::onEditLayerChanged;
  /** Optional sink for undoable edits. */
  @Setter
  private transient @Nullable Consumer<UndoableEdit> undoableEditSink;

  /**
   * The edit layer is looked up before the superclass constructor runs, so a non-editable ref
   * fails without building a model.
   */
  public EditableAsyncUiTableModel(IDataTableRef aTable) throws IOException {
    EditLayer layer = aTable.getManager().getEditLayer(aTable);
    if (layer == null) {
      throw new IllegalArgumentException(
        "Table ref is not editable; call IDataTableManager.makeEditable(ref) first");
    }
    super(aTable);
    this.editLayer = layer;
    // The listener is removed again in close(); without that, the layer keeps this model
    // reachable.
    layer.addListener(editListener);
  }

  @Override
  public boolean isCellEditable(int aRow, int aColumn) {
    long realRow = getRealRowIndexSync(aRow);
    // A negative real row means the row is not resolved yet, so it is not editable.
    if (realRow < 0) return false;
    return !editLayer.isRowDeleted(realRow);
  }

  @Override
  public void setValueAt(Object aValue, int aRow, int aColumn) {
    long realRow = getRealRowIndexSync(aRow);
    if (realRow < 0) return;
    if (editLayer.isRowDeleted(realRow)) return;        // defensive

    // Edits are keyed by the original column name and not by view index, so they survive column
    // reordering and added columns.
    String origCol = editLayer.getOriginalColumnNameForViewColumn(aColumn);
    int srcCol = editLayer.getSourceColumnIndex(aColumn);
    DataValueType type = getColumn(aColumn).getType();

    // Wrap the incoming raw value (usually a String from the cell editor) into an IDataValue.
    // If parsing fails, abort silently and leave the cell unchanged.
    IDataValue newValue;
    if (aValue instanceof IDataValue iv) {
      newValue = iv;
    } else {
      try {
        newValue = DataValueSupport.getAsDataValue(aValue, type);
      }
      catch (RuntimeException e) {
        //TODO Feedback to the GUI
        return;
      }
    }
    // Null from the converter is treated like a failed parse: the cell is left unchanged.
    if (newValue == null) return;

    // Capture the prior state for undo BEFORE mutating.
    CellEdit existing = editLayer.getCellEdit(realRow, origCol);
    // For a cell edited more than once, the original value from the first edit is kept, so undo
    // and the tooltip show the source value and not an intermediate one.
    IDataValue original;
    if (existing != null) {
      original = existing.originalValue();
    } else if (srcCol < 0) {
      // Synthetic column: original is "no source value" — represent as Missing.MIS.
      original = new DataValueMissing(MissingValue.MIS);
    } else if (EditLayer.isSyntheticAddedRowId(realRow)) {
      // Editing a freshly added row's pre-existing column value. Use defaultForType as the
      // recorded original.
      original = net.ralsania.datatable.values.DataValueSupport.defaultForType(type);
    } else {
      // Reads the cached display value; if the page is not loaded this falls back to Missing.
      IDataValue cached = getDataValueAtSync(aRow, aColumn);
      original = (cached != null) ? cached : new DataValueMissing(MissingValue.MIS);
    }
    // Remember the existing CellEdit so we can restore it on undo.
    CellEdit priorEdit = existing;

    try {
      editLayer.setCellEdit(realRow, origCol, newValue, original);
    }
    catch (java.io.UncheckedIOException ex) {
      net.ralsania.dataviewer.ui.notification.NotificationManager.reportError(
        "Edit Failed", ex);
      return;
    }

    // The undo entry holds both the prior edit (possibly null) and the stored edit, so undo and
    // redo restore layer state exactly.
    if (undoableEditSink != null) {
      // Build the actual stored edit for redo reference.
      CellEdit appliedEdit = editLayer.getCellEdit(realRow, origCol);
      undoableEditSink.accept(new CellEditUndoableEdit(
        editLayer, realRow, origCol, priorEdit, appliedEdit));
    }
  }

  /**
   * May be called off the event thread, so every Swing notification below is posted with
   * invokeLater.
   */
  private void onEditLayerChanged(EditLayerEvent aEvent) {
    // Row deletion state changes: caches stay valid; just repaint.
    if (aEvent.type() == EditLayerEvent.Type.ROW_DELETED || aEvent.type() == EditLayerEvent.Type.ROW_UNDELETED) {
      // Re-render affected display rows. We don't know the exact display row without a cache lookup;
      // safer to fire a rows-updated range covering all visible rows.
      SwingUtilities.invokeLater(() -> {
        // Row count is read at run time, not when the event arrives, so the range matches the
        // current model.
        int last = getRowCount() - 1;
        if (last >= 0) fireTableRowsUpdated(0, last);
      });
      return;
    }
    // Refresh the metadata snapshot for any event that can change column shape.
    if (aEvent.type() == EditLayerEvent.Type.ROW_ADDED
        || aEvent.type() == EditLayerEvent.Type.ROW_ADD_REMOVED
        || aEvent.type() == EditLayerEvent.Type.COLUMN_META_CHANGED
        || aEvent.type() == EditLayerEvent.Type.COLUMN_ADDED
        || aEvent.type() == EditLayerEvent.Type.COLUMN_ADD_REMOVED
        || aEvent.type() == EditLayerEvent.Type.CLEARED_ALL) {
      try {
        // A metadata refresh failure keeps the previous snapshot so rendering can continue.
        metaData = getTable().getMetaData();
      }
      catch (RuntimeException ignored) {
        // Keep the previous metadata snapshot.
      }
    }
    // Column-shape change (addColumn / removeAddedColumn): drop the cache and fire a full
    // structure change so JTable re-binds its columns.
    if (aEvent.type() == EditLayerEvent.Type.COLUMN_ADDED
        || aEvent.type() == EditLayerEvent.Type.COLUMN_ADD_REMOVED) {
      // Drop every cached page — siblings-of-old-shape would render incorrectly otherwise.
      invalidateCache();
      SwingUtilities.invokeLater(this::fireTableStructureChanged);
      return;
    }
    // Cell edit set/clear: invalidate the affected page and emit a row update.
    // A negative row means the edit is not tied to a single row.
    if (aEvent.type() == EditLayerEvent.Type.CELL_EDIT_SET || aEvent.type() == EditLayerEvent.Type.CELL_EDIT_CLEARED) {
      final long realRow = aEvent.row();
      SwingUtilities.invokeLater(() -> {
        if (realRow < 0) {
          // Every cached page is stale.
          clearPageCache();
          int last = getRowCount() - 1;
          if (last >= 0) fireTableRowsUpdated(0, last);
          return;
        }
        // Map the real row to its display row and refresh just that row's page.
        try {
          long displayRow = getDisplayRowIndex(realRow);
          // The upper bound guards the int casts that follow; a larger display row falls back to a
          // full cache clear.
          if (displayRow >= 0 && displayRow <= Integer.MAX_VALUE) {
            // Invalidate just that page so getValueAt re-reads via the new overlay.
            invalidatePage(getPageIndexForRow(displayRow));
            fireTableRowsUpdated((int) displayRow, (int) displayRow);
            return;
          }
          // A negative or out-of-range display row means the row is not shown, so clearing the
          // cache is enough and no event is fired.
          clearPageCache();
          return;
        }
        catch (java.io.IOException ignored) {
          // Fall through to generic refresh below.
        }
        // Fallback: invalidate everything and repaint visible range.
        clearPageCache();
        int last = getRowCount() - 1;
        if (last >= 0) fireTableRowsUpdated(0, last);
      });
      return;
    }
    // Other events: drop the whole cache.
    SwingUtilities.invokeLater(this::invalidateCache);
  }

  @Override
  public void close() {
    // Detaches first, so no layer event is handled while the superclass is shutting down.
    editLayer.removeListener(editListener);
    super.close();
  }
}
