package net.ralsania.datatable.manager.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;
import net.ralsania.datatable.manager.local.core.DatabaseSupport;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The database side of the local manager against real servers named by DV_TEST_PG_* and
 * DV_TEST_MARIADB_* (skipped without them), with drivers installed through the program's own store.
 */
class DatabaseConnectTest {
    @TempDir
    static Path dir;
    static CoreLocalDataTableManager manager;
    static IDatabaseConnectSupport db;

    @BeforeAll
    static void setUp() {
        System.setProperty(DatabaseSupport.PROPERTY_DIRECTORY, dir.toString());
        manager = new CoreLocalDataTableManager();
        db = manager.getDatabaseConnectSupport().orElseThrow();
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty(DatabaseSupport.PROPERTY_DIRECTORY);
        System.clearProperty(DatabaseSupport.PROPERTY_DRIVER_REPOSITORY);
    }

    private static Path jar(String aDriverClass) throws Exception {
        return Path.of(Class.forName(aDriverClass).getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** A connected profile of the server, with the table dv_items (id 0..1202, grp = id % 7, name null for id 5). */
    private static DatabaseProfile profile(String aServer) throws Exception {
        String url = System.getenv("DV_TEST_" + aServer + "_URL");
        assumeTrue(url != null, "no " + aServer + " server");
        String user = System.getenv("DV_TEST_" + aServer + "_USER");
        String pw = System.getenv("DV_TEST_" + aServer + "_PASSWORD");
        try (Connection c = DriverManager.getConnection(url, user, pw); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS dv_items");
            st.execute("CREATE TABLE dv_items (id INT PRIMARY KEY, grp INT, name VARCHAR(20))");
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO dv_items VALUES (?, ?, ?)")) {
                for (int i = 0; i < 1203; i++) {
                    ins.setInt(1, i);
                    ins.setInt(2, i % 7);
                    ins.setString(3, i == 5 ? null : "n" + i);
                    ins.addBatch();
                }
                ins.executeBatch();
            }
        }
        String dialect = aServer.equals("PG") ? "postgresql" : "mariadb";
        if (db.getInstalledDrivers().stream().noneMatch(d -> d.dialect().equals(dialect))) {
            InstalledJdbcDriver d = db.installDriverFromFiles(dialect,
                    List.of(jar(aServer.equals("PG") ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver")));
            assertFalse(d.fromCatalogue());
        }
        DatabaseProfile p = db.saveProfile(new DatabaseProfile("", "Test " + aServer, dialect, url, user, Map.of(), null, false));
        db.connect(p.id(), pw.toCharArray());
        return p;
    }

    private static String schema(String aServer) {
        return aServer.equals("PG") ? "public" : "dvtest";
    }

    private static IDataTableRef open(DatabaseProfile aProfile, String aServer) throws IOException {
        DatabaseSchemaInfo s = db.listSchemas(aProfile.id()).stream().filter(x -> x.name().equals(schema(aServer)))
                .findFirst().orElseThrow();
        IDataTableLibraryRef lib = manager.getLibraryRef(s.uri(), null);
        ILibraryMemberRef m = manager.getLibraryMembers(lib).filter(x -> x.getName().equalsIgnoreCase("dv_items"))
                .findFirst().orElseThrow();
        return manager.getDataTableRef(m, null, null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void opensSchemaAndReadsPages(String aServer) throws Exception {
        DatabaseProfile p = profile(aServer);
        IDataTableRef t = open(p, aServer);
        assertEquals(1203, t.getMetaData().getRowCount());
        assertEquals(List.of("id"), t.getMetaData().getMetaData("jdbc.keyColumns"));
        IDataTablePage page = manager.getRecords(t, 495, 10);
        assertEquals(10, page.getRowCount());
        assertEquals(504L, page.getValueAbs(504, 0));
        assertEquals("n503", page.getValueAbs(503, 2));
        db.disconnect(p.id());
    }

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void checksAndMarksUserKey(String aServer) throws Exception {
        DatabaseProfile p = profile(aServer);
        UserKeyCheck grp = db.checkUserTableKey(p.id(), schema(aServer), "dv_items", List.of("grp"));
        assertEquals(7, grp.duplicateKeys());
        assertFalse(grp.isUnique());
        UserKeyCheck idName = db.checkUserTableKey(p.id(), schema(aServer), "dv_items", List.of("id", "name"));
        assertEquals(0, idName.duplicateKeys());
        assertEquals(1, idName.rowsWithMissingKey());
        db.setUserTableKey(p.id(), schema(aServer), "dv_items", List.of("grp"), grp);
        IDataTableRef t = open(p, aServer);
        // not verified unique: the whole row decides between rows of one grp
        assertEquals(Boolean.FALSE, t.getMetaData().getMetaData("jdbc.userKeyVerified"));
        assertEquals(7L, manager.getRecords(t, 0, 2).getValueAbs(1, 0));
        assertTrue(db.userTableKeyIndexWarning(p.id(), schema(aServer), "dv_items", List.of("grp")).isPresent());
        assertTrue(db.userTableKeyIndexWarning(p.id(), schema(aServer), "dv_items", List.of("id")).isEmpty());
        db.setUserTableKey(p.id(), schema(aServer), "dv_items", List.of(), null);
        db.disconnect(p.id());
    }

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void mapsReadErrors(String aServer) throws Exception {
        DatabaseProfile p = profile(aServer);
        IDataTableRef t = open(p, aServer);
        db.disconnect(p.id());
        UncheckedIOException lost = assertThrows(UncheckedIOException.class,
                () -> manager.getRecords(t, 600, 1).getValueAbs(600, 0));
        assertEquals(DatabaseErrors.Kind.CONNECTION_LOST, DatabaseErrors.map(lost).kind());
        IOException refused = assertThrows(IOException.class, () -> db.connect(p.id(), "wrong".toCharArray()));
        assertEquals(DatabaseErrors.Kind.WRONG_CREDENTIALS, DatabaseErrors.map(refused).kind());
    }

    @Test
    void installsCatalogueDriverOnlyWithPinnedHash() throws Exception {
        byte[] good = Files.readAllBytes(jar("org.postgresql.Driver"));
        byte[][] served = {good.clone()};
        served[0][100] ^= 1;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/maven2/", x -> {
            x.sendResponseHeaders(200, served[0].length);
            x.getResponseBody().write(served[0]);
            x.close();
        });
        http.start();
        try {
            System.setProperty(DatabaseSupport.PROPERTY_DRIVER_REPOSITORY,
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/maven2/");
            JdbcDriverEntry e = db.getDriverCatalogue().stream().filter(x -> x.dialect().equals("postgresql"))
                    .findFirst().orElseThrow();
            IOException refused = assertThrows(IOException.class, () -> db.installDriver(e.id(), (d, n) -> true));
            assertTrue(refused.getMessage().contains("SHA-256"));
            assertTrue(db.getInstalledDrivers().stream().noneMatch(d -> d.id().equals(e.id())));
            served[0] = good;
            InstalledJdbcDriver d = db.installDriver(e.id(), (done, total) -> true);
            assertTrue(d.fromCatalogue());
            assertTrue(db.getInstalledDrivers().contains(d));
            db.removeDriver(d.id());
            assertFalse(db.getInstalledDrivers().contains(d));
        } finally {
            http.stop(0);
        }
    }
}
