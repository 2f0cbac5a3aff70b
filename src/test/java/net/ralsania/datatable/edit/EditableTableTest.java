/*
 * Makes a CSV table editable and records the events from its EditLayer. It applies a cell edit, an
 * added row, a row deletion, an added column and a rename. It then checks the edited view, the
 * mapping back to source rows and columns, and a CSV export. It finally undoes the added row and
 * column and checks that only the first cell edit is left.
 */
package net.ralsania.datatable.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditableTableTest {

    @TempDir
    Path dir;

    @Test
    void editsShowInTheTableAndTheExport() throws IOException {
        CoreLocalDataTableManager m = new CoreLocalDataTableManager();
        IDataTableRef t = m.getDataTableRef(Files.writeString(dir.resolve("t.csv"), "ID,NAME\n1,a\n2,b\n3,c\n").toUri(), null);
        // A plain reference has no edit layer. makeEditable returns a new reference whose layer
        // holds the edits.
        assertNull(m.getEditLayer(t));
        IDataTableRef e = m.makeEditable(t);
        EditLayer layer = m.getEditLayer(e);
        List<EditLayerEvent.Type> events = new ArrayList<>();
        layer.addListener(ev -> events.add(ev.type()));

        // The edit is given the new value "B" and then the previous value "b".
        layer.setCellEdit(1, "NAME", new DataValueString("B"), new DataValueString("b"));
        // addRow returns a synthetic row id, not a display index, and that id is the row key for
        // later cell edits.
        long added = layer.addRow(0);
        layer.setCellEdit(added, "ID", new DataValueLong(9), new DataValueMissing(MissingValue.MIS));
        layer.markRowDeleted(2);
        // FLAG is anchored after source column 0 (ID), and its default "N" fills every row,
        // including the added one.
        layer.addColumn("FLAG", null, DataValueType.STRING, 1, null, new DataValueString("N"), EditLayer.anchorAfterSourceCol(0));
        layer.setColumnMetaEdit("NAME", "NAME2", null, null);

        assertEquals(List.of(EditLayerEvent.Type.CELL_EDIT_SET, EditLayerEvent.Type.ROW_ADDED,
                EditLayerEvent.Type.CELL_EDIT_SET, EditLayerEvent.Type.ROW_DELETED, EditLayerEvent.Type.COLUMN_ADDED,
                EditLayerEvent.Type.COLUMN_META_CHANGED), events);
        assertEquals("ID,FLAG,NAME2", String.join(",", e.getMetaData().getAllColumns().map(c -> c.getName()).toList()));
        IDataTablePage p = m.getRecords(e, 0, -1);
        // The 4 rows are the 3 source rows plus the added row. The deleted row 2 is still shown,
        // as display row 3.
        assertEquals(4, p.getRowCount());
        assertTrue(EditLayer.isSyntheticAddedRowId(p.getRealRowIndexAbs(1)));
        assertEquals(1, m.getDisplayRowIndex(e, added));
        assertEquals(2, p.getRealRowIndexAbs(3));
        assertEquals("B", p.getDataValue(2, 2).getValueAsString());
        // View column 2 (NAME2) maps back to source column 1, while view column 1 is the added
        // FLAG.
        assertEquals(1, layer.getSourceColumnIndex(2));
        assertTrue(layer.isAddedColumn(1));

        Path out = dir.resolve("out.csv");
        m.exportDataTable(e, CoreLocalDataTableManager.FI_CSV, Map.of(), out, null);
        // The export leaves out the deleted row with ID 3. It writes the added row with ID 9 and
        // an empty NAME2 for its missing value.
        assertEquals(List.of("ID,FLAG,NAME2", "1,N,a", "9,N,", "2,N,B"), Files.readAllLines(out));

        layer.removeAddedRow(added);
        // removeAddedColumn takes the column's original name, looked up from view column 1.
        layer.removeAddedColumn(layer.getOriginalColumnNameForViewColumn(1));
        // Three rows remain, because the deleted source row is still counted in the view.
        assertEquals(3, m.getRecords(e, 0, -1).getRowCount());
        // The added row's cell edit went away with the row. The remaining edit is keyed by the
        // original name NAME, even though the column shows as NAME2.
        assertEquals(Map.of(new CellKey(1, "NAME"), layer.getCellEdit(1, "NAME")), layer.getCellEdits());
    }
}
