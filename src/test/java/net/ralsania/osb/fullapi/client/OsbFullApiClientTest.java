/*
 * Starts one OsbStubProcess for the whole class in the static @BeforeAll and closes it, together
 * with the client, in @AfterAll. Every test shares that client, whose base URL is the server root
 * plus "api". The tests read one page of terms, collect items with a getAll call and a filter, and
 * expect an IOException for an unknown study.
 */
package net.ralsania.osb.fullapi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import net.ralsania.osb.OsbStubProcess;
import net.ralsania.osb.fullapi.model.CTTermNameAndAttributes;
import net.ralsania.osb.fullapi.model.CustomPage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsbFullApiClientTest {
    private static OsbStubProcess stub;
    private static OsbFullApiClient client;

    @BeforeAll
    static void start() throws IOException {
        stub = new OsbStubProcess();
        client = new OsbFullApiClient(stub.baseUrl() + "api");
    }

    @AfterAll
    static void stop() throws IOException {
        client.close();
        stub.close();
    }

    @Test
    void readsOnePageOfTerms() throws IOException {
        CustomPage page = client.getAllTermsCtTerms(null, null, null, null, null, null, null, 2, 5, null, null, true);
        // The data holds 12 terms in total, and this call returns five of them.
        assertEquals(12, page.total().orElseThrow());
        List<CTTermNameAndAttributes> terms = page.items(CTTermNameAndAttributes.class);
        assertEquals(5, terms.size());
        assertEquals("Y", terms.get(0).attributes().orElseThrow().getString("code_submission_value").orElseThrow());
    }

    @Test
    void getAllSendsFiltersAndCollectsItems() throws IOException {
        assertEquals(4, client.getAllGetAllTermsCtTerms("C66731", null, null, null, null, null, null, null, null, null).size());
    }

    @Test
    void missingStudyFails() {
        // An unknown study gives an IOException, not an empty list.
        assertThrows(IOException.class, () -> client.getAllGetTaListingsStudiesStudyUidSdtmTa("Study_X", null, null, null, null, null));
    }
}
