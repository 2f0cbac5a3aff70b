/*
 * Serves one fixed JSON page at /api/study-activities from a JDK HttpServer on a free loopback
 * port. The test reads it through JsonApiClient over JdkHttpTransport, as the OsbPaginatedResponse
 * and StudyActivity model interfaces. It checks optional accessors for present, null and absent
 * fields, and that a path with no handler raises an IOException.
 */
package net.ralsania.web.api.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import net.ralsania.osb.consumer.model.OsbPaginatedResponse;
import net.ralsania.osb.consumer.model.StudyActivity;
import net.ralsania.web.api.http.JdkHttpTransport;

import org.junit.jupiter.api.Test;

class JsonApiClientTest {

    @Test
    void readsPageThroughModelInterfaces() throws Exception {
        // Port 0 picks a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/study-activities", exchange -> {
            // Any other Accept header gets a 406, so a passing test also shows that the client
            // sends its default header.
            boolean json = "application/json".equals(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = ("{\"self\":\"s\",\"next\":null,\"items\":[{\"uid\":\"SA_1\",\"is_data_collected\":true,"
                    + "\"study_activity_group\":{\"name\":\"G\"}},{\"uid\":\"SA_2\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(json ? 200 : 406, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (JdkHttpTransport transport = new JdkHttpTransport()) {
            JsonApiClient client = JsonApiClient.builder().transport(transport)
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api")
                    .defaultHeader("Accept", "application/json").build();
            OsbPaginatedResponse page = client.get("/study-activities", OsbPaginatedResponse.class);
            assertEquals("s", page.self().orElseThrow());
            // "next" is JSON null and comes back as an empty Optional.
            assertTrue(page.next().isEmpty());
            List<StudyActivity> items = page.items(StudyActivity.class);
            assertEquals(List.of("SA_1", "SA_2"), items.stream().map(a -> a.uid().orElseThrow()).toList());
            assertTrue(items.get(0).isDataCollected().orElseThrow());
            assertEquals("G", items.get(0).studyActivityGroup().orElseThrow().getString("name").orElseThrow());
            assertFalse(items.get(1).studyActivityGroup().isPresent());
            // No context covers /missing, so the JDK server answers 404, which the client turns
            // into an IOException.
            assertThrows(IOException.class, () -> client.getRawJson("/missing"));
        } finally {
            // Stopping in finally ends the server even when an assertion fails.
            server.stop(0);
        }
    }
}
