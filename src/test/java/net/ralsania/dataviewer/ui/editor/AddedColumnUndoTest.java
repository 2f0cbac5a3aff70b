/*
 * Adds a column with default N to an EditLayer over one base column and edits row 0 of it to Y,
 * recording both as Swing undoable edits. It then checks that undoing both and redoing both brings
 * back the column and its cell edit.
 */
package net.ralsania.dataviewer.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.undo.UndoManager;

import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.Test;

/** Undo and redo of an added column together with the edits made in it. */
class AddedColumnUndoTest {

    @Test
    void cellEditInAnAddedColumnComesBackOnRedo() {
        EditLayer layer = new EditLayer(List.of("ID"));
        UndoManager undo = new UndoManager();
        AddedColumn col = layer.addColumn("FLAG", null, DataValueType.STRING, 1, null, new DataValueString("N"),
                EditLayer.anchorAtEnd());
        undo.addEdit(new ColumnAddedUndoableEdit(layer, col));
        // The edit is keyed by the added column's synthetic name; N is passed as the old value,
        // matching the column default.
        layer.setCellEdit(0, col.syntheticName(), new DataValueString("Y"), new DataValueString("N"));
        undo.addEdit(new CellEditUndoableEdit(layer, 0, col.syntheticName(), null,
                layer.getCellEdit(0, col.syntheticName())));

        // UndoManager undoes the cell edit first, then the column; redo replays the column before
        // the edit that needs it.
        undo.undo();
        undo.undo();
        undo.redo();
        undo.redo();

        assertEquals(2, layer.getViewColumns().size());
        assertEquals(1, layer.getCellEdits().size());
        // Index 1 of the view columns is the added column, placed after ID by anchorAtEnd.
        assertEquals("Y", layer.getCellEdit(0, layer.getViewColumns().get(1)).newValue().getValueAsString());
    }
}
