package net.ralsania.dataviewer.ui.editor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.CellKey;
import net.ralsania.datatable.edit.ColumnMetaEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.edit.InsertAnchor;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Undoable edit for adding a column. Undo removes the column <em>and</em> its
 * per-row {@link CellEdit cell edits}; redo re-adds the column and restores them.
 */
public final class ColumnAddedUndoableEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1473725638411205226L;

    private final transient EditLayer layer;
    // Parameters captured for redo.
    private final String name;
    private final @Nullable String label;
    private final DataValueType type;
    private final int length;
    private final @Nullable String displayFormat;
    private final transient IDataValue defaultValue;
    private final transient InsertAnchor insertAfter;
    // The synthetic column name of the added column; redo restores the column under it, so the
    // later edits that name it reach it again.
    private final String syntheticName;
    // Per-row edits captured on undo so redo can re-apply them after re-creating the column.
    private transient Map<Long, CellEdit> capturedCellEdits = Map.of();
    // Metadata edit captured on undo so redo can re-apply it after re-creating the column.
    private transient @Nullable ColumnMetaEdit capturedMetaEdit;

    /**
     * Constructs an undo record for an already-applied add.
     *
     * @param aLayer          the edit layer that received the add.
     * @param aColumn         the {@link AddedColumn} returned by
     *                        {@link EditLayer#addColumn}.
     */
    public ColumnAddedUndoableEdit(EditLayer aLayer, AddedColumn aColumn) {
        layer = aLayer;
        syntheticName = aColumn.syntheticName();
        name = aColumn.name();
        label = aColumn.label();
        type = aColumn.type();
        length = aColumn.length();
        displayFormat = aColumn.displayFormat();
        defaultValue = aColumn.defaultValue();
        insertAfter = aColumn.insertAfter();
    }

    @Override
    public String getPresentationName() {
        return "Add column";
    }

    @Override
    public void undo() {
        // Checked before the layer is touched, so an invalid undo changes nothing.
        if (!canUndo()) {
            throw new CannotUndoException();
        }
        // Snapshot any per-row edits on this synthesized column before removing it so
        // redo can re-apply them after the column is re-added.
        var snapshot = new HashMap<Long, CellEdit>();
        // Cell edits are keyed by original column name, so an added column's edits are found under
        // its synthetic name.
        for (Map.Entry<CellKey, CellEdit> e : layer.getCellEdits().entrySet()) {
            if (e.getKey().originalColumnName().equals(syntheticName)) {
                snapshot.put(e.getKey().realRowIndex(), e.getValue());
            }
        }
        capturedCellEdits = snapshot;
        // Also snapshot any metadata edit on this synthesized column so redo can
        // restore rename/label settings.
        capturedMetaEdit = layer.getColumnMetaEdit(syntheticName);
        // The snapshots must be taken before removal, because removing the column may drop its
        // cell edits and meta edit from the layer.
        layer.removeAddedColumn(syntheticName);
        super.undo();
    }

    @Override
    public void redo() {
        if (!canRedo()) {
            throw new CannotRedoException();
        }
        // On redo, re-add the column using the captured parameters under its synthetic name, then
        // re-apply the per-row edits and the metadata edit captured by undo.
        layer.restoreAddedColumn(new AddedColumn(syntheticName, name, label, type, length, displayFormat,
                defaultValue, insertAfter));
        for (var e : capturedCellEdits.entrySet()) {
            CellEdit ce = e.getValue();
            layer.setCellEdit(e.getKey().longValue(), syntheticName, ce.newValue(), ce.originalValue());
        }
        if (capturedMetaEdit != null) {
            layer.setColumnMetaEdit(syntheticName, capturedMetaEdit.newName(),
                    capturedMetaEdit.newLabel(), capturedMetaEdit.newDisplayFormat());
        }
        // Captures are cleared after redo; the next undo takes a fresh snapshot.
        capturedCellEdits = Map.of();
        capturedMetaEdit = null;
        super.redo();
    }

}
