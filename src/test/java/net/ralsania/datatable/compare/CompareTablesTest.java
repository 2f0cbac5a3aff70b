/*
 * Checks a keyed table comparison and the cell equality it relies on. compareTables reads two CSV
 * tables through a local manager and pairs their rows on the key columns. It yields a new table
 * whose first column holds a status per row, and whose column metadata links each column of table
 * B to its source. CellEquality decides cell matches from a CompareConfig with an optional numeric
 * tolerance and a blank-equals-missing switch.
 */
package net.ralsania.datatable.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareTablesTest {

    @TempDir
    Path dir;

    @Test
    void compareByKeyWithTolerance() throws IOException {
        IDataTableManager m = new CoreLocalDataTableManager();
        // Table b lists its keys as 2, 1, 4, out of a's order, and has Z where a has Y, so rows
        // must be matched by key and not by position.
        IDataTableRef a = m.getDataTableRef(Files.writeString(dir.resolve("a.csv"), "ID,X,Y\n1,1.0,a\n2,2.0,b\n3,3,c\n").toUri(), null);
        IDataTableRef b = m.getDataTableRef(Files.writeString(dir.resolve("b.csv"), "ID,X,Z\n2,2.3,q\n1,1.05,p\n4,4,r\n").toUri(), null);
        // With tolerance 0.1, ID 1 differs by 0.05 and is EQUAL, while ID 2 differs by 0.3 and is
        // MODIFIED. ID 3 is ONLY_IN_A and ID 4 is ONLY_IN_B. Y and Z exist in one table each and
        // do not make ID 1 MODIFIED.
        IDataTable c = m.getDataTable(m.compareTables(a, b, new String[] { "ID" }, 0.1));
        DataTableMeta cm = c.getMetaData();
        // _STATUS comes first, then a's columns, then b's. b's columns whose names clash with a's
        // get the prefix B., while Z keeps its own name.
        assertEquals("_STATUS,ID,X,Y,B.ID,B.X,Z", String.join(",", cm.getAllColumns().map(x -> x.getName()).toList()));
        assertEquals("X", cm.getColumn("B.X").getMetaData("COMPARE_PEER"));
        assertEquals("B", cm.getColumn("Z").getMetaData("COMPARE_SOURCE"));
        StringBuilder s = new StringBuilder();
        for (long r = 0; r < c.getRowCount(); r++) {
            s.append(c.getDataValue(r, 0).getValueAsString()).append(' ');
        }
        assertEquals("EQUAL MODIFIED ONLY_IN_A ONLY_IN_B ", s.toString());
        // A row found only in b has its key in B.ID, so the row's status alone does not tell which
        // key it is.
        assertEquals("4", c.getDataValue(3, "B.ID").getValueAsString());
    }

    @Test
    void cellEqualityRules() {
        // A null tolerance means exact numbers, so 1 and 1.4 differ; with tolerance 0.5 their gap
        // of 0.4 counts as equal.
        CellEquality exact = new CellEquality(CompareConfig.builder().numericTolerance((Double) null).build());
        CellEquality blank = new CellEquality(CompareConfig.builder().blankEqualsMissing(true).numericTolerance(0.5).build());
        DataValueMissing mis = new DataValueMissing(MissingValue.MIS);
        assertFalse(exact.equal(new DataValueDouble(1), new DataValueDouble(1.4)));
        assertTrue(blank.equal(new DataValueDouble(1), new DataValueDouble(1.4)));
        // A missing value equals null. An empty string equals missing only with
        // blankEqualsMissing, and that switch treats " " as blank too.
        assertTrue(exact.equal(mis, null));
        assertFalse(exact.equal(new DataValueString(""), mis));
        assertTrue(blank.equal(new DataValueString(" "), mis));
        // A negative tolerance is refused by the builder itself, before build is reached.
        assertThrows(IllegalArgumentException.class, () -> CompareConfig.builder().numericTolerance(-1.0));
    }
}
