/*
 * Records one cell change on an EditLayer, keyed by real row and original column name, for Swing
 * undo and redo; undo reinstates the cell edit held before, redo the one after.
 */
package net.ralsania.dataviewer.ui.editor;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.EditLayer;

import org.jspecify.annotations.Nullable;

/**
 * Undoable edit for a single cell edit. Holds the previous and the new
 * cell edit so that both undo and redo can restore it atomically.
 *
 * @see #addEdit(UndoableEdit)
 */
public final class CellEditUndoableEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final transient EditLayer layer;
    private final long realRow;
    private final String origCol;
    private final transient @Nullable CellEdit prevEdit;
    private transient @Nullable CellEdit newEdit;

    public CellEditUndoableEdit(EditLayer aLayer, long aRealRow, String aOrigCol,
            @Nullable CellEdit aPrevEdit, @Nullable CellEdit aNewEdit) {
        layer = aLayer;
        realRow = aRealRow;
        origCol = aOrigCol;
        prevEdit = aPrevEdit;
        newEdit = aNewEdit;
    }

    @Override
    public String getPresentationName() {
        return "Edit cell";
    }

    @Override
    public void undo() {
        // super.undo() throws when undo is not allowed, before the layer is touched.
        super.undo();
        apply(prevEdit);
    }

    @Override
    public void redo() {
        super.redo();
        apply(newEdit);
    }

    private void apply(@Nullable CellEdit aEdit) {
        // A null edit means no edit on that side, so the cell's edit is cleared.
        if (aEdit == null) {
            layer.clearCellEdit(realRow, origCol);
        } else {
            layer.setCellEdit(realRow, origCol, aEdit.newValue(), aEdit.originalValue());
        }
    }

    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        // Later records for the same cell merge in: prevEdit stays and newEdit is taken from the
        // later one, so A to B then B to C undoes to A in one step.
        if (anEdit instanceof CellEditUndoableEdit other && other.realRow == realRow
                && origCol.equals(other.origCol)) {
            newEdit = other.newEdit;
            return true;
        }
        return super.addEdit(anEdit);
    }

}
