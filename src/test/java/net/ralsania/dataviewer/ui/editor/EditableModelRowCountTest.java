/*
 * Makes a three-row CSV editable, wraps it in the editor's asynchronous table model, adds and then
 * removes a row through the edit layer, and checks the model's row count after each. Each empty
 * invokeAndWait returns only after the events queued on the event thread before it have run, so
 * the model has taken in the change before its count is read.
 */
package net.ralsania.dataviewer.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's table model follows rows added to and removed from the edit layer. */
class EditableModelRowCountTest {

    @Test
    void addedRowCountsInTheModel(@TempDir Path aDir) throws Exception {
        CoreLocalDataTableManager m = new CoreLocalDataTableManager();
        IDataTableRef e = m.makeEditable(m.getDataTableRef(
                Files.writeString(aDir.resolve("t.csv"), "ID\n1\n2\n3\n").toUri(), null));
        EditableAsyncUiTableModel model = new EditableAsyncUiTableModel(e);
        // addRow returns the new row's id, which is needed later to remove that same row.
        long added = model.getEditLayer().addRow(0);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(4, model.getRowCount());
        model.getEditLayer().removeAddedRow(added);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(3, model.getRowCount());
        // The model is closed at the end.
        model.close();
    }
}
