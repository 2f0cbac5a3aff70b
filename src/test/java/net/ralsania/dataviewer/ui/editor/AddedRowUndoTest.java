/*
 * Adds a row to an EditLayer, sets its NAME cell and records both steps as Swing undoable edits.
 * It then checks that undoing both and redoing both leaves one row whose edit is intact.
 */
package net.ralsania.dataviewer.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.undo.UndoManager;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

/** Undo and redo of an added row together with the edits made in it. */
class AddedRowUndoTest {

    @Test
    void cellEditInAnAddedRowComesBackOnRedo() {
        EditLayer layer = new EditLayer(List.of("NAME"));
        UndoManager undo = new UndoManager();
        long row = layer.addRow(-1);
        undo.addEdit(new RowAddedUndoableEdit(layer, -1, row));
        layer.setCellEdit(row, "NAME", new DataValueString("x"), new DataValueMissing(MissingValue.MIS));
        undo.addEdit(new CellEditUndoableEdit(layer, row, "NAME", null, layer.getCellEdit(row, "NAME")));

        // The cell edit is undone before its row, and redone after the row is back.
        undo.undo();
        undo.undo();
        undo.redo();
        undo.redo();

        // Exactly one row is expected in the order, the one that was added.
        long[] order = layer.rowOrder(0);
        assertEquals(1, order.length);
        assertEquals(1, layer.getCellEdits().size());
        // The edit is looked up under the row id the redone order reports.
        assertEquals("x", layer.getCellEdit(order[0], "NAME").newValue().getValueAsString());
    }
}
