/*
 * Integration tests of the local manager's database support, run against PostgreSQL and MariaDB
 * servers reached through DV_TEST_<server>_URL, _USER and _PASSWORD environment variables, with
 * db, manager and helpers such as profile, open, schema and jar inherited from DatabaseTestBase.
 * They cover reading row counts and pages of a 1203-row table, checking and setting a user-chosen
 * key, whether opens through a snapshot profile leave server sessions behind, and installing a
 * catalogue driver only when its download matches the pinned SHA-256 hash.
 */
package net.ralsania.datatable.manager.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.DatabaseSupport;
import net.ralsania.dataviewer.ui.database.JdbcUrls;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Profiles, schemas as libraries, paging, user keys and the driver catalogue of the local manager. */
class DatabaseConnectTest extends DatabaseTestBase {
    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void opensSchemaAndReadsPages(String aServer) throws Exception {
        DatabaseProfile p = profile(aServer);
        IDataTableRef t = open(p, aServer);
        assertEquals(1203, t.getMetaData().getRowCount());
        assertEquals(List.of("id"), t.getMetaData().getMetaData("jdbc.keyColumns"));
        assertEquals("id asc", String.valueOf(t.getMetaData().getProposedOrder()));
        // Pages address rows by absolute index, so rows 503 and 504 both lie within the ten rows
        // from 495 to 504.
        IDataTablePage page = manager.getRecords(t, 495, 10);
        assertEquals(10, page.getRowCount());
        assertEquals(504L, page.getValueAbs(504, 0));
        assertEquals("n503", page.getValueAbs(503, 2));
        db.disconnect(p.id());
    }

    @Test
    void connectsPostgresqlProfileWrittenFromHostAndPort() throws Exception {
        DatabaseProfile pg = profile("PG");
        // A port of -1 is left out of the URL, as the expected string shows; the profile's URL is
        // then parsed and rebuilt so the round trip itself is connected with.
        assertEquals("jdbc:postgresql://db.example:5432/dv", JdbcUrls.build("postgresql", new JdbcUrls.Parts("db.example", -1, "dv")));
        JdbcUrls.Parts parts = JdbcUrls.parse("postgresql", pg.url());
        String url = JdbcUrls.build("postgresql", parts);
        // The profile is saved with an empty id, and the connection then uses the id of the
        // profile that saveProfile returns.
        DatabaseProfile p = db.saveProfile(new DatabaseProfile("", "Fields", "postgresql", url, pg.user(), Map.of(), null, false));
        db.connect(p.id(), System.getenv("DV_TEST_PG_PASSWORD").toCharArray());
        assertEquals(1203, open(p, "PG").getMetaData().getRowCount());
        db.disconnect(p.id());
    }

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void checksAndMarksUserKey(String aServer) throws Exception {
        DatabaseProfile p = profile(aServer);
        // The grp column alone has 7 duplicate keys, while id with name has no duplicates but one
        // row lacks part of the key.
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
        // Only the grp key draws an index warning; a key on id does not.
        assertTrue(db.userTableKeyIndexWarning(p.id(), schema(aServer), "dv_items", List.of("grp")).isPresent());
        assertTrue(db.userTableKeyIndexWarning(p.id(), schema(aServer), "dv_items", List.of("id")).isEmpty());
        // An empty column list with no check clears the key again, leaving the table unkeyed for
        // later tests.
        db.setUserTableKey(p.id(), schema(aServer), "dv_items", List.of(), null);
        db.disconnect(p.id());
    }

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void closesSnapshotConnectionOnceTableIsDropped(String aServer) throws Exception {
        DatabaseProfile plain = profile(aServer);
        DatabaseProfile p = db.saveProfile(new DatabaseProfile("", "Snapshot " + aServer, plain.dialect(), plain.url(),
                plain.user(), Map.of(), null, true));
        db.connect(p.id(), System.getenv("DV_TEST_" + aServer + "_PASSWORD").toCharArray());
        // Baseline taken after connecting, so only the sessions left by the three opens below are
        // measured.
        long before = sessions(aServer);
        for (int i = 0; i < 3; i++) {
            assertEquals(1203, open(p, aServer).getMetaData().getRowCount());
        }
        // Polls up to 100 times, 100 ms apart, running the garbage collector so the tables opened
        // above, which nothing keeps, can be dropped; the loop ends early once the count is back
        // at the baseline.
        for (int i = 0; i < 100 && sessions(aServer) > before; i++) {
            System.gc();
            Thread.sleep(100);
        }
        // sessions that earlier tests left may end meanwhile, so only the three opens must not stay
        assertTrue(sessions(aServer) <= before);
        db.disconnect(p.id());
        db.disconnect(plain.id());
    }

    /** The sessions the test user has open on the server. */
    private static long sessions(String aServer) throws Exception {
        // Each call opens its own connection, which counts itself, so every count is raised by the
        // same one and comparisons stay even.
        String user = System.getenv("DV_TEST_" + aServer + "_USER");
        try (Connection c = DriverManager.getConnection(System.getenv("DV_TEST_" + aServer + "_URL"), user,
                System.getenv("DV_TEST_" + aServer + "_PASSWORD"));
                PreparedStatement st = c.prepareStatement(aServer.equals("PG")
                        ? "SELECT COUNT(*) FROM pg_stat_activity WHERE usename = ?"
                        : "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = ?")) {
            st.setString(1, user);
            try (ResultSet rs = st.executeQuery()) {
                // COUNT(*) always yields exactly one row, so next() is not checked.
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void installsCatalogueDriverOnlyWithPinnedHash() throws Exception {
        byte[] good = Files.readAllBytes(jar("org.postgresql.Driver"));
        // A one-element array lets the handler lambda serve whatever body is swapped in later; the
        // first body is a copy of the genuine jar with one bit flipped at byte 100.
        byte[][] served = {good.clone()};
        served[0][100] ^= 1;
        // Port 0 lets the system pick a free port, which is read back to build the repository
        // address; every path under /maven2/ returns the same bytes.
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
            // The corrupted download must be refused with a message naming SHA-256 and must leave
            // nothing installed.
            IOException refused = assertThrows(IOException.class, () -> db.installDriver(e.id(), (d, n) -> true));
            assertTrue(refused.getMessage().contains("SHA-256"));
            assertTrue(db.getInstalledDrivers().stream().noneMatch(d -> d.id().equals(e.id())));
            // With the genuine jar served, the install succeeds, is flagged as coming from the
            // catalogue, and can be removed again.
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
