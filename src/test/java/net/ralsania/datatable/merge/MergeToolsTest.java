/*
 * Tests for three kinds of merge run through a CoreLocalDataTableManager: a key table found beside
 * the data, supplemental qualifiers, and RELREC relationships. Each test writes its CSV inputs
 * into the temporary directory and merges them. It then reads a merged column back as one
 * pipe-joined string and checks values and metadata on the merged reference.
 */
package net.ralsania.datatable.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.MergeTableResolver;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeToolsTest {

    @TempDir
    Path dir;

    private final IDataTableManager m = new CoreLocalDataTableManager();

    /**
     * Writes the CSV text to a file of that name in the temporary directory and returns the
     * manager's reference to its URI. Files written only so the merge can find them, such as
     * dm.csv, are created the same way and their reference is dropped.
     */
    private IDataTableRef csv(String aName, String aCsv) throws IOException {
        return m.getDataTableRef(Files.writeString(dir.resolve(aName), aCsv).toUri(), null);
    }

    /**
     * Appends each row's string value followed by '|', so a three-row column with one missing
     * value reads e.g. "30|40|.|"; in these tests missing values print as ".".
     */
    private static String column(IDataTable aTable, String aColumn) {
        StringBuilder s = new StringBuilder();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            s.append(aTable.getDataValue(r, aColumn).getValueAsString()).append('|');
        }
        return s.toString();
    }

    @Test
    void mergeDmBesideTheTable() throws IOException {
        IDataTableRef ae = csv("ae.csv", "STUDYID,USUBJID,AETERM\nS,1,Headache\nS,2,Rash\nS,3,Cough\n");
        csv("dm.csv", "STUDYID,USUBJID,AGE\nS,1,30\nS,2,40\nS,2,41\n");
        // The resolver works only from ae's metadata and is expected to pick DM and propose
        // STUDYID and USUBJID as keys.
        MergeTableResolver res = new MergeTableResolver(ae.getMetaData(), null);
        assertEquals("DM", res.determineMergeTableName());
        assertEquals(List.of("STUDYID", "USUBJID"), res.getDefaultByColumns());
        IDataTableRef key = m.getDataTableRef(res.resolveUri("DM"), null);
        IDataTableRef merged = m.mergeKeyTable(ae, key, new String[] { "STUDYID", "USUBJID" }, null);
        // Subject 1 matches AGE 30. Subject 2 has two DM rows, 40 and 41, and 40 is expected.
        // Subject 3 has no DM row and gets ".". The AGE column is then expected to carry a
        // MERGE_ERROR entry in its metadata.
        assertEquals("30|40|.|", column(m.getDataTable(merged), "AGE"));
        assertNotNull(merged.getMetaData().getColumn("AGE").getMetaData("MERGE_ERROR"));
    }

    @Test
    void mergeSupplementalQualifiers() throws IOException {
        IDataTableRef ae = csv("ae.csv", "STUDYID,USUBJID,DOMAIN,AESEQ,AETERM\nS,1,AE,1,Headache\nS,1,AE,2,Rash\n");
        csv("suppae.csv", "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,QNAM,QLABEL,QVAL\n"
                + "S,AE,1,AESEQ,2,AETRTEM,Treatment Emergent,Y\nS,AE,1,,,AETERM,Term,x\n");
        // Only the AE reference is passed; suppae.csv is found beside ae.csv.
        IDataTableRef merged = m.mergeSupplementalVariables(ae);
        IDataTable t = m.getDataTable(merged);
        // The first SUPPAE row targets AESEQ 2, so AE row 1 stays missing and row 2 gets Y, and
        // its QLABEL becomes the column label. The second row has no IDVAR and a QNAM equal to the
        // existing AETERM column; it is expected in SUPP_SKIPPED_QNAMS instead of being merged.
        assertEquals(".|Y|", column(t, "AETRTEM"));
        assertEquals("Treatment Emergent", merged.getMetaData().getColumn("AETRTEM").getLabel());
        assertEquals("AETERM", merged.getMetaData().getMetaData("SUPP_SKIPPED_QNAMS"));
    }

    @Test
    void mergeRelrecRecordLevel() throws IOException {
        IDataTableRef ae = csv("ae.csv", "STUDYID,DOMAIN,USUBJID,AESEQ\nS,AE,1,1\nS,AE,1,2\n");
        csv("cm.csv", "STUDYID,DOMAIN,USUBJID,CMSEQ,CMTRT\nS,CM,1,5,Aspirin\nS,CM,1,6,Ibuprofen\n");
        // R1 links AE record AESEQ 1 to CM records 5 and 6. R2 is a dataset-level ONE/MANY link
        // from AE to LB with empty USUBJID and IDVARVAL. R3 links LB record 1 to AE record 2.
        IDataTableRef relrec = csv("relrec.csv", "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELTYPE,RELID\n"
                + "S,AE,1,AESEQ,1,,R1\nS,CM,1,CMSEQ,5,,R1\nS,CM,1,CMSEQ,6,,R1\n"
                + "S,AE,,AESEQ,,ONE,R2\nS,LB,,LBSEQ,,MANY,R2\nS,LB,1,LBSEQ,1,,R3\nS,AE,1,AESEQ,2,,R3\n");
        // CM is expected as selectable. LB appears both in the dataset-level R2 and the
        // record-level R3, and is expected under mixedSkipped.
        RelrecLinks.RelrecScan scan = RelrecLinks.scan(m.getDataTable(relrec), "AE", null, MergeStandard.SDTM);
        assertEquals(List.of("CM"), scan.selectable());
        assertEquals(List.of("LB"), scan.mixedSkipped());
        IDataTable t = m.getDataTable(m.mergeRelrecRelationships(ae,
                RelrecMergeSpec.builder().relationship(RelrecMergeSpec.Item.builder().rdomain("CM").build()).build()));
        // With only CM chosen, AE record 1 fans out into one row per related CM record (Aspirin,
        // Ibuprofen). AE record 2 has no CM link, so it stays a single row with CMTRT missing.
        assertEquals("1|1|2|", column(t, "AESEQ"));
        assertEquals("Aspirin|Ibuprofen|.|", column(t, "CMTRT"));
    }
}
