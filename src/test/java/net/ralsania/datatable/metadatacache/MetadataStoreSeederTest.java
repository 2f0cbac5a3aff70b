/*
 * Tests that seed a zip metadata store from a local cache folder and from a download URL, then
 * read back its format, CT package names and product paths. The folder test runs five seeds in
 * sequence against one store, so each assertion depends on the files and store contents left by
 * the step before. The last argument to seed is polled for cancellation: returning true makes the
 * outcome report aborted.
 */
package net.ralsania.datatable.metadatacache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataStoreSeederTest {

    @TempDir
    Path dir;

    @Test
    void storeIsSeededFromAFolder() throws IOException {
        // Product files sit under standards/<standard>/<version> and CT .pkl files at the cache
        // root; three getParent calls from .../3-4 lead back to cache.
        Path src = Files.createDirectories(dir.resolve("cache/standards/sdtmig/3-4"));
        Files.writeString(src.resolve("model.pkl"), "m");
        Files.writeString(src.getParent().getParent().getParent().resolve("sdtmct-2023-12-15.pkl"), "ct1");
        Path cache = dir.resolve("cache");
        Path store = dir.resolve("store/metadata-cache.zip");

        // The fourth flag set to true is a dry run: the seed finishes without aborting, yet no
        // store file is written.
        SeedOutcome dry = MetadataStoreSeeder.seed(SeedRequest.fromLocalDirectory(store, cache, false, true), () -> false);
        assertFalse(dry.aborted());
        assertFalse(Files.exists(store));

        MetadataStoreSeeder.seed(SeedRequest.fromLocalDirectory(store, cache, false, false), () -> false);
        assertEquals(MetadataStoreSeeder.FORMAT, MetadataStoreSeeder.format(store));
        // A CT package is listed by its file name without .pkl, and a product by its folder path
        // relative to the cache.
        assertEquals(List.of("sdtmct-2023-12-15"), MetadataStoreSeeder.ctPackages(store));
        assertEquals(List.of("standards/sdtmig/3-4"), MetadataStoreSeeder.products(store));

        // without refresh the store keeps what it had, and says so
        Files.writeString(cache.resolve("sdtmct-2023-12-15.pkl"), "ct2");
        Files.writeString(cache.resolve("adamct-2024-03-29.pkl"), "a");
        // With refresh off, the changed sdtmct file is not re-read and one warning is expected.
        // The new adamct file is still added, and the list comes back with adamct before sdtmct.
        SeedOutcome kept = MetadataStoreSeeder.seed(SeedRequest.fromLocalDirectory(store, cache, false, false), () -> false);
        assertEquals(1, kept.warnings().size());
        assertEquals(List.of("adamct-2024-03-29", "sdtmct-2023-12-15"), MetadataStoreSeeder.ctPackages(store));
        // Refresh on, but the cancel supplier answers true, so the outcome is expected to be
        // aborted.
        assertTrue(MetadataStoreSeeder.seed(SeedRequest.fromLocalDirectory(store, cache, true, false), () -> true).aborted());
    }

    @Test
    void storeIsSeededFromTheDownloadUrl() throws IOException {
        // Port 0 makes the server bind any free port, which the seed URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Streams a zip that holds a CT file under engine-1/resources/cache/ and a README outside
        // it; only the .pkl is expected to end up as a CT package.
        server.createContext("/v1.zip", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody(); ZipOutputStream z = new ZipOutputStream(o)) {
                z.putNextEntry(new ZipEntry("engine-1/resources/cache/sendct-2024-01-01.pkl"));
                z.write("x".getBytes(StandardCharsets.UTF_8));
                z.putNextEntry(new ZipEntry("engine-1/README.md"));
            }
        });
        server.start();
        // {ref} in the seed URL is replaced by the ref given to download, so "v1" requests
        // /v1.zip. The property is cleared in finally so no later test sees it.
        System.setProperty("cdisc.metadata.seedUrl", "http://localhost:" + server.getAddress().getPort() + "/{ref}.zip");
        try {
            Path store = dir.resolve("m.zip");
            MetadataStoreSeeder.seed(SeedRequest.download(store, "v1", true, false), () -> false);
            assertEquals(List.of("sendct-2024-01-01"), MetadataStoreSeeder.ctPackages(store));
        } finally {
            System.clearProperty("cdisc.metadata.seedUrl");
            server.stop(0);
        }
    }
}
