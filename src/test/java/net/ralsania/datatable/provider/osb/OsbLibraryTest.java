/*
 * Runs an OSB server process once for the class and opens its base URL as a library through a core
 * manager created by class name. The member list is cached in a static field. Each test reads one
 * column of a named member with a chosen PAGE_SIZE option, checking paging, a study join,
 * dictionary terms and an encoded query value.
 */
package net.ralsania.datatable.provider.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.osb.OsbStubProcess;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsbLibraryTest {
    private static OsbStubProcess stub;
    private static IDataTableManager dtm;
    private static List<? extends ILibraryMemberRef> members;

    @BeforeAll
    static void open() throws IOException {
        stub = new OsbStubProcess();
        dtm = DataTableManagerFactory.newInstance("net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager");
        // The OSB library file info must be among the manager's supported library infos; otherwise
        // the getLibraryRef call below would have no supplier to use.
        assertTrue(dtm.getSupportedDataLibraryInfos().contains(OsbLibrarySupplier.FI_OSB));
        IDataTableLibraryRef lib = dtm.getLibraryRef(URI.create(stub.baseUrl()), OsbLibrarySupplier.FI_OSB);
        members = dtm.getLibraryMembers(lib).toList();
    }

    @AfterAll
    static void close() {
        stub.close();
    }

    /**
     * Looks up the member by name, throwing if it is absent, and opens it with the given page
     * size. It then reads the one column from row 0 with a count of -1, which these tests use to
     * get every row.
     */
    private static List<Object> column(String aMember, String aPageSize, String aColumn) throws IOException {
        ILibraryMemberRef member = members.stream().filter(m -> m.getName().equals(aMember)).findFirst().orElseThrow();
        IDataTableRef table = dtm.getDataTableRef(member, null, Map.of(OsbDataTableProvider.PAGE_SIZE, aPageSize));
        IDataTablePage page = dtm.getRecords(table, 0, -1, new String[] {aColumn});
        return IntStream.range(0, page.getRowCount()).mapToObj(r -> page.getValue(r, 0)).toList();
    }

    @Test
    void memberRowsArePagedIn() throws IOException {
        assertEquals(15, members.size());
        // A page size of 5 needs several requests to reach the CT Terms. Twelve distinct uids show
        // that no row repeats across page borders, and the twelfth is C48658_C66742.
        List<Object> uids = column("CT Terms", "5", "term_uid");
        assertEquals(12, uids.stream().distinct().count());
        assertEquals("C48658_C66742", uids.get(11));
        // A dotted column name reaches a nested attribute of each record.
        assertEquals("M", column("CT Terms", "1000", "attributes.code_submission_value").get(0));
    }

    @Test
    void studyMemberJoinsEveryStudy() throws IOException {
        // With a page size of 1, the rows of both studies are expected, two for each.
        assertEquals(List.of("CDISC DEV-1", "CDISC DEV-1", "CDISC DEV-2", "CDISC DEV-2"),
                column("SDTM Study Design Data (TA)", "1", "STUDYID"));
    }

    @Test
    void dictionaryMemberReadsTermsOfItsLibrary() throws IOException {
        assertEquals(List.of("Analgesic", "Anti-inflammatory Agents"), column("Dict MED_RT", "1000", "name"));
    }

    @Test
    void encodedQueryValueIsSentAsGiven() throws IOException {
        // Calls providePerPage directly with a URL whose query already holds %20. Exactly one term
        // is expected, so the value must reach the server in its encoded form.
        List<Optional<String>> uids = new OsbDataTableProvider()
                .providePerPage(URI.create(stub.baseUrl() + "api/dictionaries/terms?name=Diabetes%20mellitus"))
                .map(r -> r.getString("term_uid")).toList();
        assertEquals(List.of(Optional.of("DictionaryTerm_12")), uids);
    }
}
