/*
 * Exercises the local manager's SQL over a folder of CSV files opened as a library, and CSV export
 * with row expansion. The SQL test joins two tables, checks the result's column names and values,
 * reaches a table through the library's alias and expects an unknown table to fail. The export
 * test checks the appended copies of rows and that ExpandOptions rejects a factor of zero.
 */
package net.ralsania.datatable.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlAndExpandTest {

    @TempDir
    Path dir;

    @Test
    void sqlOverTheLibraryTables() throws IOException {
        Path data = Files.createDirectories(dir.resolve("sdtm-data"));
        Files.writeString(data.resolve("dm.csv"), "USUBJID,AGE\nS1,30\nS2,45\nS3,50\n");
        Files.writeString(data.resolve("ae.csv"), "USUBJID,AETERM\nS2,Rash\nS2,Cough\nS3,Pain\nS1,Itch\n");
        IDataTableManager m = new CoreLocalDataTableManager();
        IDataTableLibraryRef lib = m.getLibraryRef(data.toUri(), null);
        // DM rows with AGE > 40 are S2 (45) and S3 (50); S2 has two AE rows and S3 one, so
        // ordering by n descending gives S2 2, then S3 1, and S1 drops out.
        IDataTable r = m.getDataTable(m.executeSql(lib, "SELECT d.usubjid, COUNT(*) AS n FROM DM d JOIN ae a"
                + " ON a.USUBJID = d.USUBJID WHERE d.AGE > 40 GROUP BY d.USUBJID ORDER BY n DESC"));
        // The lower-case d.usubjid comes back under the table's column name USUBJID, while the
        // alias n keeps its case.
        assertEquals("USUBJID,n", r.getMetaData().getColumn(0).getName() + "," + r.getMetaData().getColumn(1).getName());
        assertEquals("S2 2 S3 1", String.join(" ", r.getDataValue(0, 0).getValueAsString(),
                r.getDataValue(0, 1).getValueAsString(), r.getDataValue(1, 0).getValueAsString(),
                r.getDataValue(1, 1).getValueAsString()));
        // the library's alias is its name upper-cased, with _ for what is no letter, digit or _
        assertEquals(4L, m.getDataTable(m.executeSql(lib, "SELECT COUNT(*) FROM SDTM_DATA.AE")).getValue(0, 0));
        // Referring to a table the library does not contain fails with an IOException from
        // executeSql itself.
        assertThrows(IOException.class, () -> m.executeSql(lib, "SELECT * FROM nosuch"));
    }

    @Test
    void exportExpandsRows() throws IOException {
        IDataTableManager m = new CoreLocalDataTableManager();
        Path in = Files.writeString(dir.resolve("dm.csv"), "USUBJID,AGE\nS1,30\nS2,45\n");
        Path out = dir.resolve("big.csv");
        // With factor 2 each of the two rows is written again after the originals, with "-1"
        // appended to USUBJID and the other columns unchanged.
        m.exportDataTable(m.getDataTableRef(in.toUri(), null), CoreLocalDataTableManager.FI_CSV, Map.of(), out, null,
                new ExpandOptions(2, "USUBJID"));
        assertEquals(List.of("USUBJID,AGE", "S1,30", "S2,45", "S1-1,30", "S2-1,45"), Files.readAllLines(out));
        // A factor of 0 is rejected when the options are built.
        assertThrows(IllegalArgumentException.class, () -> new ExpandOptions(0, "USUBJID"));
    }
}
