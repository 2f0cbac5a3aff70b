/*
 * Checks that validation reports read through the provider factory become findings grouped per
 * dataset member, with lookups by cell, by row and by variable. The JSON tests write a report to a
 * temporary file, read it, wrap one member in a MemberFindingReport and query it. The CSV test
 * does the same for a column-headed report and checks that a CSV with an unknown header fails with
 * an IOException. One test feeds a row-less finding to FindingConditionBuilder against a
 * hand-built table layout to turn it into a filter condition.
 */
package net.ralsania.datatable.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.tableview.CellKey;
import net.ralsania.dataviewer.ui.tableview.FilteredMemberFindingReport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationReportTest {

    @TempDir
    Path dir;

    @Test
    void coreJsonFindingsAreTiedToRowsAndVariables() throws IOException {
        Path f = Files.writeString(dir.resolve("core.json"), """
                {"Conformance_Details": {"CORE_Engine_Version": "0.9", "Standard": "SDTMIG", "Total_Runtime": "2.5 seconds"},
                 "Dataset_Details": [{"filename": "ae.xpt", "label": "Adverse Events", "length": 3}],
                 "Issue_Details": [
                  {"core_id": "CORE-1", "message": "start after end", "dataset": "ae.xpt", "row": 2,
                   "USUBJID": "S1", "SEQ": 4, "variables": ["AESTDTC", "AEENDTC"], "values": ["2020-02", "2020-01"]},
                  {"core_id": "CORE-1", "message": "start after end", "dataset": "ae.xpt", "row": 3,
                   "variables": ["AESTDTC"], "values": ["2021"]},
                  {"core_id": "CORE-2", "message": "no row", "dataset": "ae.xpt", "row": "", "USUBJID": "S2",
                   "variables": ["AETERM"], "values": ["X"]},
                  {"core_id": "CORE-3", "message": "DM missing", "dataset": "dm.xpt", "variables": [], "values": []}],
                 "Rules_Report": [{"core_id": "CORE-1", "status": "SUCCESS"}, {"core_id": "CORE-4", "status": "SKIPPED"}]}
                """);
        ValidationReport r = ValidationReportProviderFactory.getFactory().read(f, null);
        // Each of the four Issue_Details entries gives one finding, including the dm.xpt entry,
        // which has no row and no variables.
        assertEquals(4, r.getFindings().size());
        // The member is asked for as "ae" although the report names the dataset "ae.xpt".
        MemberFindingReport ae = new MemberFindingReport(r.getMember("ae"));
        assertEquals(3, ae.getFindingCount());
        // The two entries with row 2 and row 3 count as row findings; the entry whose row is ""
        // counts as the one variable finding.
        assertEquals(2, ae.getRowFindingCount());
        assertEquals(1, ae.getVarFindingCount());
        // Report row 2 is zero-based row 1, and "aeendtc" matches the finding's "AEENDTC"
        // regardless of case.
        assertEquals("CORE-1", ae.findFindingForCell("aeendtc", 1).getRuleId());
        // AETERM belongs only to the row-less finding, so no cell finding exists for it in row 1.
        assertNull(ae.findFindingForCell("AETERM", 1));
        assertNull(ae.findFindingForCell("USUBJID", 1), "an anchor is no variable of the finding");
        assertTrue(ae.containsRowFindingsForVariable("AESTDTC"));
        // Report rows 2 and 3, less one each, give the rows 1 and 2.
        assertEquals(List.of(1L, 2L), List.of(ae.getRowsWithFindings()[0], ae.getRowsWithFindings()[1]));
        // The SEQ value 4 of the first finding is kept as a hidden anchor named AESEQ, the dataset
        // name joined to SEQ.
        assertTrue(ae.getFindingsForRow(1).findFirst().orElseThrow().getLocation().isHiddenAnchorIdentity("AESEQ"));
        assertTrue(r.getSummary().has("REPORTS_RULES"));
        // The Total_Runtime text "2.5 seconds" becomes the number 2.5.
        assertEquals(2.5, r.getSummary().getRunInfo().getRuntimeSeconds());
        // Row 1 of the rules part is CORE-4 with status SKIPPED in column 5; row 0 is CORE-1,
        // which has two issues, hence 2 in column 6.
        assertEquals(List.of("SKIPPED", 2L), List.of(r.part(ReportPart.RULES).rows().get(1)[5], r.part(ReportPart.RULES).rows().get(0)[6]));
        Object[] first = r.findingsTable().rows().get(0);
        // The first row shows the dataset as "AE" without extension, the zero-based row 1, the
        // variables joined with ", " and the kind "row".
        assertEquals(List.of("AE", 1L, "AESTDTC, AEENDTC", "row"), List.of(first[3], first[4], first[5], first[7]));
    }

    @Test
    void highlightWithoutMemberShowsTheVisibleCells() throws IOException {
        Path f = Files.writeString(dir.resolve("core.json"), """
                {"Issue_Details": [{"core_id": "C", "dataset": "AE", "row": 2, "variables": ["AETERM"], "values": ["X"]}]}
                """);
        MemberFindingReport ae = new MemberFindingReport(ValidationReportProviderFactory.getFactory().read(f, null).getMember("AE"));
        // The filtered view gets null as its second argument and one visible cell, AE/AETERM in
        // zero-based row 1, which is where the finding at report row 2 lands.
        FilteredMemberFindingReport shown = new FilteredMemberFindingReport(ae, null, Set.of(CellKey.of("AE", "AETERM", 1)));
        assertNotNull(shown.findFindingForCell("AETERM", 1));
    }

    @Test
    void rowLessFindingBecomesACondition() throws IOException {
        Path f = Files.writeString(dir.resolve("core.json"), """
                {"Issue_Details": [{"core_id": "C", "dataset": "AE", "USUBJID": "S2", "SEQ": "7",
                  "variables": ["AETERM"], "values": ["X"]}]}
                """);
        // This finding carries no row, only USUBJID and a SEQ given as the string "7".
        ValidationFinding vf = ValidationReportProviderFactory.getFactory().read(f, null).getFindings().get(0);
        // AESEQ is typed LONG here while the report gives SEQ as a string.
        DataTableMeta meta = DataTableMeta.builder().name("AE").setColumns(List.of(
                DataTableColumnMeta.builder().name("USUBJID").index(0).build(),
                DataTableColumnMeta.builder().name("AESEQ").type(DataValueType.LONG).index(1).build(),
                DataTableColumnMeta.builder().name("AETERM").index(2).build())).build();
        FindingConditionBean bean = new FindingConditionBuilder(meta).buildToBean(vf);
        assertNotNull(bean);
        assertEquals(List.of("AETERM"), bean.getColumns());
        // The bean's columns hold only the finding's variable; the condition also uses the USUBJID
        // and AESEQ anchors, listed after it in that order.
        assertEquals(List.of("AETERM", "USUBJID", "AESEQ"), List.copyOf(bean.getCondition().getColumns()));
    }

    @Test
    void pinnacle21CsvIsRead() throws IOException {
        // The quoted Variables and Values fields each hold a comma-separated list, matched to each
        // other by position.
        Path f = Files.writeString(dir.resolve("p21.csv"), """
                Source,Record,Variables,Values,Pinnacle 21 ID,Message,Severity
                LB,5,"LBORRES, LBORRESU","12, mg",SD1029,Unit expected,Warning
                DM,,,,SD1020,No DM,Error
                """);
        ValidationReport r = ValidationReportProviderFactory.getFactory().read(f, null);
        MemberFindingReport lb = new MemberFindingReport(r.getMember("LB"));
        // Record 5 is zero-based row 4.
        ValidationFinding vf = lb.findFindingForCell("LBORRESU", 4);
        assertEquals(ValidationFinding.Severity.WARNING, vf.getSeverity());
        // Values "12, mg" split in the order of Variables, so column 1 of row 0, the LBORRESU
        // value, is "mg".
        assertEquals("mg", vf.getRows().valueAt(0, 1));
        // The DM line has no record and no variables, so its finding covers the whole dataset.
        assertEquals(FindingScope.DATASET, r.getMember("DM").getFindings().get(0).getScope());
        // A CSV whose header is just "a,b" is not read as a report and fails with an IOException.
        assertThrows(IOException.class, () -> ValidationReportProviderFactory.getFactory()
                .read(Files.writeString(dir.resolve("x.csv"), "a,b\n1,2\n"), null));
    }
}
