/*
 * Opens a define XML file as a library and checks its members, columns, key order, code-list
 * format and the define check against the data file it points to. It also checks writeDefine on
 * two kinds of library. A define-backed library reports COPIED. A plain folder of CSV files
 * reports GENERATED, and the define.xml written for it opens again as a library.
 */
package net.ralsania.datatable.define;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefineLibraryTest {

    @TempDir
    Path dir;

    /**
     * item gives one text ItemDef of length 20 with its label as TranslatedText. For AETERM a
     * CodeListRef is spliced in before the closing tag by replace.
     */
    private static String item(String aOid, String aName, String aLabel) {
        return "<ItemDef OID=\"" + aOid + "\" Name=\"" + aName + "\" DataType=\"text\" Length=\"20\"><Description>"
                + "<TranslatedText xml:lang=\"en\">" + aLabel + "</TranslatedText></Description></ItemDef>";
    }

    @Test
    void defineOpensAsLibraryAndIsCheckedAgainstItsData() throws IOException {
        // The ItemRefs are listed in the order 2, 1, 3, but OrderNumber sorts them as 1, 2, 3.
        // Only IT.1 has a KeySequence, and def:leaf points the member at ae.csv next to the
        // define.
        Path define = Files.writeString(dir.resolve("define.xml"), """
                <ODM xmlns="http://www.cdisc.org/ns/odm/v1.3" xmlns:def="http://www.cdisc.org/ns/def/v2.1"
                     xmlns:xlink="http://www.w3.org/1999/xlink"><Study OID="S"><MetaDataVersion OID="M">
                 <ItemGroupDef OID="IG.AE" Name="AE"><Description><TranslatedText xml:lang="en">Adverse Events</TranslatedText></Description>
                  <ItemRef ItemOID="IT.2" OrderNumber="2"/><ItemRef ItemOID="IT.1" OrderNumber="1" KeySequence="1"/><ItemRef ItemOID="IT.3" OrderNumber="3"/>
                  <def:leaf ID="LF.AE" xlink:href="ae.csv"/></ItemGroupDef>
                """ + item("IT.1", "STUDYID", "Study Identifier")
                + item("IT.2", "AETERM", "Reported Term").replace("</ItemDef>", "<CodeListRef CodeListOID=\"CL.TERM\"/></ItemDef>")
                + item("IT.3", "AESTDTC", "Start Date") + "<CodeList OID=\"CL.TERM\" Name=\"Terms\"><CodeListItem CodedValue=\"Headache\">"
                + "<Decode><TranslatedText>Head pain</TranslatedText></Decode></CodeListItem></CodeList></MetaDataVersion></Study></ODM>");
        // The data file has AEDECOD, which the define lacks, and lacks AESTDTC, which the define
        // has.
        Files.writeString(dir.resolve("ae.csv"), "STUDYID,AETERM,AEDECOD\nX,Headache,HEADACHE\n");
        IDataTableManager m = new CoreLocalDataTableManager();
        IDataTableLibraryRef lib = m.getLibraryRef(define.toUri(), null);
        ILibraryMemberRef ae = m.getLibraryMembers(lib).findFirst().orElseThrow();
        assertEquals("Adverse Events", ae.getLabel());
        List<DataTableColumnMeta> cols = m.getColumns(ae).toList();
        // Column order follows OrderNumber, not the order of the ItemRefs in the XML.
        assertEquals(List.of("STUDYID", "AETERM", "AESTDTC"), cols.stream().map(DataTableColumnMeta::getName).toList());
        assertEquals("Reported Term", cols.get(1).getLabel());
        // the KeySequence is the proposed order, a CodeList the format of its variable
        IDataTableRef t = m.getDataTableRef(ae, null, null);
        assertEquals("STUDYID asc", String.valueOf(t.getMetaData().getProposedOrder()));
        assertEquals("Terms", m.getFormat(t, "AETERM").getLabel());

        assertTrue(m.supportsDefineCheck(lib));
        // The check runs with an empty option map, and its findings are then read per member.
        m.runDefineCheck(lib, Map.of());
        MemberFindingReport f = m.getFindings(ae);
        // Each of the two mismatches in ae.csv gives one finding: AESTDTC is defined but absent,
        // and AEDECOD is present but undefined.
        assertEquals(2, f.getFindingCount());
        assertTrue(f.containsFindingsForVariable("AESTDTC"));
        assertTrue(f.containsFindingsForVariable("AEDECOD"));

        Path out = Files.createDirectories(dir.resolve("out"));
        assertEquals(DefineWriteResult.Outcome.COPIED,
                m.writeDefine(lib, List.of("AE"), out, CoreLocalDataTableManager.FI_XPT, "2024-01-01T00:00:00").outcome());
    }

    @Test
    void defineIsWrittenForAFolderLibrary() throws IOException {
        // A folder library has no define, so supportsDefineCheck is false.
        Path data = Files.createDirectories(dir.resolve("data"));
        Files.writeString(data.resolve("dm.csv"), "USUBJID,AGE\nS1,30\n");
        IDataTableManager m = new CoreLocalDataTableManager();
        IDataTableLibraryRef lib = m.getLibraryRef(data.toUri(), null);
        assertFalse(m.supportsDefineCheck(lib));
        Path out = Files.createDirectories(dir.resolve("out"));
        // writeDefine builds define.xml in out from the folder's data.
        assertEquals(DefineWriteResult.Outcome.GENERATED,
                m.writeDefine(lib, List.of("dm"), out, CoreLocalDataTableManager.FI_XPT, "2024-01-01T00:00:00").outcome());
        IDataTableLibraryRef written = m.getLibraryRef(out.resolve("define.xml").toUri(), null);
        ILibraryMemberRef dm = m.getLibraryMembers(written).findFirst().orElseThrow();
        assertEquals("dm", dm.getName());
        // The types are inferred from dm.csv: USUBJID holds text and AGE holds whole numbers.
        assertEquals(List.of(DataValueType.STRING, DataValueType.LONG),
                m.getColumns(dm).map(DataTableColumnMeta::getType).toList());
    }
}
