/*
 * Checks the frequency, descriptive statistics and transpose tables the local manager builds from
 * small CSV files. The open helper writes a CSV into the temporary directory and opens a ref to
 * it; each test gets the manager back from that ref, runs one tool, and reads the result table by
 * row number and column name.
 */
package net.ralsania.datatable.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticToolsTest {

    @TempDir
    Path dir;

    private IDataTableRef open(String aName, String aCsv) throws IOException {
        Path f = Files.writeString(dir.resolve(aName), aCsv);
        return new CoreLocalDataTableManager().getDataTableRef(f.toUri(), null, null);
    }

    /**
     * Reads one cell by row and column name in its string form, so expected numbers are compared
     * as text.
     */
    private static String cell(IDataTable aTable, long aRow, String aColumn) {
        return aTable.getDataValue(aRow, aColumn).getValueAsString();
    }

    @Test
    void frequencyByGroupCountsAndPercents() throws IOException {
        IDataTableRef dm = open("dm.csv", "ARM,SEX\nA,F\nA,M\nA,F\nB,M\n");
        IDataTableManager m = dm.getManager();
        // Group A has F twice and M once, group B has M once, so three rows; PERCENT is taken
        // within each group, giving 2/3 × 100 for A/F and 100 for B/M in row 2.
        IDataTable f = m.getDataTable(m.frequencyTable(dm, new String[] { "ARM" }, new String[] { "SEX" }));
        assertEquals(3, f.getRowCount());
        assertEquals("A F 2", cell(f, 0, "ARM") + " " + cell(f, 0, "SEX") + " " + cell(f, 0, "COUNT"));
        assertEquals(2.0 / 3 * 100, f.getDataValue(0, "PERCENT").getValueAsDouble(), 1e-9);
        assertEquals(100.0, f.getDataValue(2, "PERCENT").getValueAsDouble(), 1e-9);
    }

    @Test
    void descriptiveStatistics() throws IOException {
        // Group A has the values 1 to 4 and one empty value; group B has the single value 10.
        IDataTableRef vs = open("vs.csv", "ARM,AGE\nA,1\nA,2\nA,3\nA,4\nA,\nB,10\n");
        IDataTableManager m = vs.getManager();
        IDataTable d = m.getDataTable(m.descriptiveTable(vs, new String[] { "ARM" }, new String[] { "AGE" }));
        assertEquals(2, d.getRowCount());
        // For A, N counts 4 values with 1 missing; the mean and median are 2.5, and Q1 1.5 and Q3
        // 3.5 are the medians of {1, 2} and {3, 4}.
        assertEquals("4 2.5 1.5 2.5 3.5 1", String.join(" ", cell(d, 0, "N"), cell(d, 0, "MEAN"), cell(d, 0, "Q1"),
                cell(d, 0, "MEDIAN"), cell(d, 0, "Q3"), cell(d, 0, "MISSING")));
        // The squared deviations from 2.5 are 2.25, 0.25, 0.25 and 2.25, which sum to 5; divided
        // by n − 1 = 3 and rooted, they give the expected STD.
        assertEquals(Math.sqrt(5.0 / 3), d.getDataValue(0, "STD").getValueAsDouble(), 1e-9);
        // Group B has one value, so its STD is missing.
        assertEquals(true, d.getDataValue(1, "STD").isMissingOrInvalid());
    }

    @Test
    void transposeByKey() throws IOException {
        IDataTableRef lb = open("lb.csv", "USUBJID,LBTESTCD,LBTEST,LBSTRESN\n1,HGB,Hemoglobin,14\n1,ALT,Alanine,30\n2,HGB,Hemoglobin,12\n");
        IDataTableManager m = lb.getManager();
        // Rows are keyed by USUBJID, LBTESTCD values become columns labelled from LBTEST and
        // filled from LBSTRESN; subject 2 has no ALT row, so its ALT cell stays missing.
        IDataTable t = m.getDataTable(m.transposeDataTable(lb, new String[] { "USUBJID" }, "LBTESTCD", "LBTEST",
                "LBSTRESN", null));
        assertEquals(2, t.getRowCount());
        assertEquals("Hemoglobin", t.getMetaData().getColumn("HGB").getLabel());
        assertEquals("12", cell(t, 1, "HGB"));
        assertEquals(true, t.getDataValue(1, "ALT").isMissingOrInvalid());
        // With no key columns both HGB rows fall on the one output row, and the failure message
        // names the clashing value HGB.
        IOException ex = assertThrows(IOException.class, () -> m.transposeDataTable(lb, new String[0], "LBTESTCD",
                null, "LBSTRESN", null));
        assertEquals(true, ex.getMessage().contains("HGB"));
    }
}
