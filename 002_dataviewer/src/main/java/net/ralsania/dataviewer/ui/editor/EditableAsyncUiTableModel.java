package net.ralsania.dataviewer.ui.editor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import lombok.Generated;

import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.edit.EditLayerEvent;
import net.ralsania.datatable.edit.EditLayerListener;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.tableview.AsyncUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * The editable sibling of {@link AsyncUiTableModel}: same paging, but cells are editable and
 * every edit goes through the table's {@link EditLayer}. A ref without an edit layer is
 * rejected by the constructor.
 *
 * <p>Listens for {@link EditLayerEvent}s to keep the view in sync: cell edits refresh the
 * affected row, added or removed columns change the table structure, and other changes reset
 * the cache.
 */
public class EditableAsyncUiTableModel extends AsyncUiTableModel {
    private static final long serialVersionUID = -7512029384725199834L;

    private final transient EditLayer editLayer;
    private final transient EditLayerListener editListener = this::onEditLayerChanged;

    /** Receives each applied cell change as an undoable edit. Null if nobody listens. */
    private transient @Nullable Consumer<UndoableEdit> undoableEditSink;

    /**
     * Builds the editable model over the manager's EditLayer for this ref.
     *
     * @param aTable the editable table ref.
     * @throws IOException if the table cannot be read.
     * @throws IllegalArgumentException if the ref has no edit layer (not editable).
     */
    public EditableAsyncUiTableModel(IDataTableRef aTable) throws IOException {
        EditLayer layer = aTable.getManager().getEditLayer(aTable);
        if (layer == null) {
            throw new IllegalArgumentException(
                    "Table ref is not editable; call IDataTableManager.makeEditable(ref) first");
        }
        super(aTable);
        this.editLayer = layer;
        layer.addListener(editListener);
    }

    @Override
    public boolean isCellEditable(int aRow, int aColumn) {
        long realRow = getRealRowIndexSync(aRow);
        if (realRow < 0) {
            return false;
        }
        return !editLayer.isRowDeleted(realRow);
    }

    @Override
    public void setValueAt(Object aValue, int aRow, int aColumn) {
        long realRow = getRealRowIndexSync(aRow);
        if (realRow < 0) {
            return;
        }
        if (editLayer.isRowDeleted(realRow)) {
            return;
        }

        String origCol = editLayer.getOriginalColumnNameForViewColumn(aColumn);
        // For an added column the source index is negative and the cached row value does not
        // have this column; for added rows there is no cached base row, so the previous value
        // is the type default.
        int srcCol = editLayer.getSourceColumnIndex(aColumn);
        DataValueType type = this.getColumn(aColumn).getType();

        IDataValue newValue;
        if (aValue instanceof IDataValue iv) {
            newValue = iv;
        } else {
            try {
                newValue = DataValueSupport.getAsDataValue(aValue, type);
            } catch (RuntimeException e) {
                // Unparseable typed input (e.g. "abc" into a numeric cell) is not an edit.
                return;
            }
        }
        if (newValue == null) {
            return;
        }

        // The revert baseline is the value the edit replaces, never the user's current pending
        // edit; an existing edit keeps its original value.
        CellEdit existing = editLayer.getCellEdit(realRow, origCol);
        IDataValue original;
        if (existing != null) {
            original = existing.originalValue();
        } else if (srcCol < 0) {
            // Added column: no prior value on this column.
            original = new DataValueMissing(MissingValue.MIS);
        } else if (EditLayer.isSyntheticAddedRowId(realRow)) {
            // Added row: previous value is the type's default.
            original = DataValueSupport.defaultForType(type);
        } else {
            // Pristine cell: the cached row, not the edit layer.
            IDataValue cached = getDataValueAtSync(aRow, aColumn);
            original = cached != null ? cached : new DataValueMissing(MissingValue.MIS);
        }

        CellEdit priorEdit = existing;
        try {
            editLayer.setCellEdit(realRow, origCol, newValue, original);
        } catch (UncheckedIOException ex) {
            // Report a failed write instead of swallowing it.
            NotificationManager.reportError("Edit Failed", ex);
            return;
        }
        // Push the applied edit, as the layer now holds it, to the undo sink.
        if (undoableEditSink != null) {
            CellEdit appliedEdit = editLayer.getCellEdit(realRow, origCol);
            undoableEditSink.accept(
                    new CellEditUndoableEdit(editLayer, realRow, origCol, priorEdit, appliedEdit));
        }
    }

    private void onEditLayerChanged(EditLayerEvent aEvent) {
        if (aEvent.type() == EditLayerEvent.Type.ROW_DELETED
                || aEvent.type() == EditLayerEvent.Type.ROW_UNDELETED) {
            // Deleting/undeleting a row only changes how it is drawn: repaint all rows.
            SwingUtilities.invokeLater(() -> {
                int last = getRowCount() - 1;
                if (last >= 0) {
                    fireTableRowsUpdated(0, last);
                }
            });
            return;
        }
        if (aEvent.type() == EditLayerEvent.Type.ROW_ADDED
                || aEvent.type() == EditLayerEvent.Type.ROW_ADD_REMOVED
                || aEvent.type() == EditLayerEvent.Type.COLUMN_META_CHANGED
                || aEvent.type() == EditLayerEvent.Type.COLUMN_ADDED
                || aEvent.type() == EditLayerEvent.Type.COLUMN_ADD_REMOVED
                || aEvent.type() == EditLayerEvent.Type.CLEARED_ALL) {
            try {
                this.metaData = this.getTable().getMetaData();
            } catch (RuntimeException e) {
                // keep prior meta
            }
        }
        if (aEvent.type() == EditLayerEvent.Type.COLUMN_ADDED
                || aEvent.type() == EditLayerEvent.Type.COLUMN_ADD_REMOVED) {
            // The table structure changes; reload both cache and view.
            invalidateCache();
            SwingUtilities.invokeLater(this::fireTableStructureChanged);
            return;
        }
        if (aEvent.type() == EditLayerEvent.Type.CELL_EDIT_SET
                || aEvent.type() == EditLayerEvent.Type.CELL_EDIT_CLEARED) {
            long row = aEvent.row();
            SwingUtilities.invokeLater(() -> {
                if (row < 0) {
                    // A negative row means every row may have changed.
                    clearPageCache();
                    int last = getRowCount() - 1;
                    if (last >= 0) {
                        fireTableRowsUpdated(0, last);
                    }
                    return;
                }
                try {
                    long displayRow = getDisplayRowIndex(row);
                    if (displayRow < 0 || displayRow > Integer.MAX_VALUE) {
                        // Row not displayed, or beyond what Swing can address: drop the cache.
                        clearPageCache();
                        return;
                    }
                    invalidatePage(getPageIndexForRow(displayRow));
                    fireTableRowsUpdated((int) displayRow, (int) displayRow);
                } catch (IOException e) {
                    // The edit itself happened; fall back to a full repaint.
                    clearPageCache();
                    int last = getRowCount() - 1;
                    if (last >= 0) {
                        fireTableRowsUpdated(0, last);
                    }
                }
            });
            return;
        }
        // Other changes (clear-all, row-add, meta): take the new row count, reset and let views ask again.
        var meta = this.metaData;
        SwingUtilities.invokeLater(() -> {
            applyRowCounts(new RowCounts(meta.getRowCount(), meta.getTotalRowCount()));
            invalidateCache();
        });
    }

    @Override
    public void close() {
        editLayer.removeListener(editListener);
        super.close();
    }

    @Generated
    public EditLayer getEditLayer() {
        return editLayer;
    }

    @Generated
    public void setUndoableEditSink(@Nullable Consumer<UndoableEdit> undoableEditSink) {
        this.undoableEditSink = undoableEditSink;
    }

}
