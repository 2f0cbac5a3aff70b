/*
 * Runs a core check on a library end to end. The test writes an AE/DM data folder plus a rules
 * folder holding packages.json and two rule files, then fills the library's core-check properties
 * by name. It lists the rule options and runs the check, then reads per-member findings and the
 * library report table. A last run with an unknown package must fail.
 */
package net.ralsania.datatable.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreCheckTest {

    @TempDir
    Path dir;

    @Test
    void coreCheckAttachesItsReport() throws IOException {
        Path data = Files.createDirectories(dir.resolve("data"));
        // AE row 1 (zero-based) has an empty AETERM and row 2 a severity HUGE outside the allowed
        // list; these are the two findings expected later.
        Files.writeString(data.resolve("ae.csv"), "USUBJID,AESEQ,AETERM,AESEV\nS1,1,Headache,MILD\nS1,2,,SEVERE\nS2,1,Rash,HUGE\n");
        Files.writeString(data.resolve("dm.csv"), "USUBJID,AGE\nS1,30\n");
        Path rules = Files.createDirectories(dir.resolve("rules/sdtm"));
        // packages.json sits in rules/, beside the sdtm folder it lists; package cdisc-sdtmig-3-4
        // selects the rules in that folder.
        Files.writeString(rules.resolveSibling("packages.json"),
                "[{\"id\": \"cdisc-sdtmig-3-4\", \"description\": \"test\", \"rules\": [\"sdtm\"]}]");
        // r1.json holds a single rule object and r2.json an array of two, so both file shapes are
        // read. The prefix in --TERM and --SEV stands for the domain, giving AETERM and AESEV in
        // AE.
        Files.writeString(rules.resolve("r1.json"), """
                {"Core": {"Id": "CORE-1"}, "Scope": {"Domains": {"Include": ["AE"]}},
                 "Check": {"all": [{"name": "--TERM", "operator": "empty"}]},
                 "Outcome": {"Message": "AETERM is missing", "Output Variables": ["--TERM"]}}""");
        Files.writeString(rules.resolve("r2.json"), """
                [{"Core": {"Id": "CORE-2"}, "Scope": {"Domains": {"Include": ["ALL"]}},
                  "Check": {"name": "--SEV", "operator": "is_not_contained_by", "value": ["MILD", "MODERATE", "SEVERE"]},
                  "Outcome": {"Message": "bad severity"}},
                 {"Core": {"Id": "CORE-3"}, "Check": {"name": "AGE", "operator": "starts_with", "value": "1"}}]""");
        IDataTableManager m = new CoreLocalDataTableManager();
        IDataTableLibraryRef lib = m.getLibraryRef(data.toUri(), null);
        Map<Property, String> values = new HashMap<>();
        // Only the two properties that matter are filled; all other properties are left out of the
        // map.
        for (Property p : m.getCoreCheckProperties(lib)) {
            switch (p.name()) {
                // The rules directory is rules/, the parent of rules/sdtm.
                case "Rules Directory" -> values.put(p, rules.getParent().toString());
                case "Rule Packages" -> values.put(p, "cdisc-sdtmig-3-4");
                default -> { }
            }
        }
        // All three rule ids are expected as options, those from r1.json followed by the two in
        // r2.json.
        assertEquals(List.of("CORE-1", "CORE-2", "CORE-3"),
                m.getCoreCheckRuleOptions(lib, values).stream().map(o -> o.value()).toList());
        m.runCoreCheck(lib, values, null);

        ILibraryMemberRef ae = m.getLibraryMembers(lib).filter(x -> x.getName().equals("ae")).findFirst().orElseThrow();
        MemberFindingReport f = m.getFindings(ae);
        // Two findings on AE: CORE-1 at AETERM row 1 and CORE-2 at AESEV row 2, whose first
        // offending value is HUGE.
        assertEquals(2, f.getFindingCount());
        assertEquals("CORE-1", f.findFindingForCell("AETERM", 1).getRuleId());
        assertEquals("HUGE", f.findFindingForCell("AESEV", 2).getRows().valueAt(0, 0));
        // CORE-3 uses an operator the stand-in lacks: an execution error on DM
        assertEquals(ValidationFinding.Kind.EXECUTION_ERROR, m.getFindings(
                m.getLibraryMembers(lib).filter(x -> x.getName().equals("dm")).findFirst().orElseThrow())
                .getAllFindings().get(0).getKind());
        // Three report rows are expected: the two AE findings and the DM execution error.
        assertEquals(3, m.getDataTable(m.getReportAsTable(lib)).getRowCount());

        // Swaps the package for an unknown id and leaves every other value as it was; the run must
        // then throw.
        values.replaceAll((p, v) -> p.name().equals("Rule Packages") ? "nope" : v);
        assertThrows(IOException.class, () -> m.runCoreCheck(lib, values, null));
    }
}
