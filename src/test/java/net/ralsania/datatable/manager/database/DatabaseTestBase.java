/*
 * Gives subclasses one local manager per test class, whose database folder is set to a static temp
 * dir before the manager is built. profile rebuilds dv_items on a real server and installs its
 * JDBC driver on first use. It then saves and connects a profile. open lists the server's schemas
 * and turns dv_items into a table reference. profile must run before open, since open needs the
 * connected profile id.
 */
package net.ralsania.datatable.manager.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;
import net.ralsania.datatable.manager.local.core.DatabaseSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local manager whose database folder is a temp dir, and connected profiles of the real servers named by
 * DV_TEST_PG_* and DV_TEST_MARIADB_* (tests skip without them), their drivers installed from files.
 */
abstract class DatabaseTestBase {
    @TempDir
    static Path dir;
    static CoreLocalDataTableManager manager;
    static IDatabaseConnectSupport db;

    @BeforeAll
    static void setUp() {
        // The folder property is set before the manager is created and cleared in tearDown.
        System.setProperty(DatabaseSupport.PROPERTY_DIRECTORY, dir.toString());
        manager = new CoreLocalDataTableManager();
        db = manager.getDatabaseConnectSupport().orElseThrow();
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty(DatabaseSupport.PROPERTY_DIRECTORY);
        System.clearProperty(DatabaseSupport.PROPERTY_DRIVER_REPOSITORY);
    }

    static Path jar(String aDriverClass) throws Exception {
        // jar finds the file the driver class was loaded from, through its code source, so it can
        // be passed to installDriverFromFiles.
        return Path.of(Class.forName(aDriverClass).getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** A connected profile of the server, with the table dv_items (id 0..1202, grp = id % 7, name null for id 5). */
    static DatabaseProfile profile(String aServer) throws Exception {
        String url = System.getenv("DV_TEST_" + aServer + "_URL");
        // assumeTrue skips the calling test, not fails it, when the URL variable is missing.
        assumeTrue(url != null, "no " + aServer + " server");
        String user = System.getenv("DV_TEST_" + aServer + "_USER");
        String pw = System.getenv("DV_TEST_" + aServer + "_PASSWORD");
        try (Connection c = DriverManager.getConnection(url, user, pw); Statement st = c.createStatement()) {
            // Dropping and recreating the table makes every call start from the same 1203 rows.
            // For example, id 10 gets grp 10 % 7 = 3, and id 5 gets a null name.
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
        // The driver is installed only when none of this dialect is found, so later calls in the
        // same class reuse it. A driver installed from files must not report fromCatalogue.
        if (db.getInstalledDrivers().stream().noneMatch(d -> d.dialect().equals(dialect))) {
            InstalledJdbcDriver d = db.installDriverFromFiles(dialect,
                    List.of(jar(aServer.equals("PG") ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver")));
            assertFalse(d.fromCatalogue());
        }
        // The profile is saved with an empty id, and the id is taken from the returned profile.
        DatabaseProfile p = db.saveProfile(new DatabaseProfile("", "Test " + aServer, dialect, url, user, Map.of(), null, false));
        db.connect(p.id(), pw.toCharArray());
        return p;
    }

    /**
     * open looks the schema up by this name: public for PG and dvtest for the other server.
     */
    static String schema(String aServer) {
        return aServer.equals("PG") ? "public" : "dvtest";
    }

    static IDataTableRef open(DatabaseProfile aProfile, String aServer) throws IOException {
        DatabaseSchemaInfo s = db.listSchemas(aProfile.id()).stream().filter(x -> x.name().equals(schema(aServer)))
                .findFirst().orElseThrow();
        IDataTableLibraryRef lib = manager.getLibraryRef(s.uri(), null);
        // The member is matched ignoring case, so the name the server reports for dv_items may
        // differ in case.
        ILibraryMemberRef m = manager.getLibraryMembers(lib).filter(x -> x.getName().equalsIgnoreCase("dv_items"))
                .findFirst().orElseThrow();
        return manager.getDataTableRef(m, null, null);
    }
}
