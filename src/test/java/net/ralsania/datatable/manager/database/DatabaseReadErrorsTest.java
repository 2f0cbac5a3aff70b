/*
 * Runs database read failures against the servers set up by DatabaseTestBase and checks the kind
 * DatabaseErrors.map gives each one. One test loses the connection by a disconnect on the client
 * side. The other ends the session on the PG server itself, then signs in again and reads the same
 * page.
 */
package net.ralsania.datatable.manager.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.UUID;

import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Read failures of the database side mapped to what the user is told. */
class DatabaseReadErrorsTest extends DatabaseTestBase {
    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void mapsReadErrors(String aServer) throws Exception {
        // The first page load, run before the break, shows the table opens and reads on a live
        // connection.
        DatabaseProfile p = profile(aServer);
        IDataTableRef t = open(p, aServer);
        manager.getRecords(t, 0, 1);
        db.disconnect(p.id());
        // the page load reads the rows, so a lost connection fails it and not a later paint of a cell
        IOException lost = assertThrows(IOException.class, () -> manager.getRecords(t, 600, 1));
        assertEquals(DatabaseErrors.Kind.CONNECTION_LOST, DatabaseErrors.map(lost).kind());
        // A wrong password on connect maps to WRONG_CREDENTIALS.
        IOException refused = assertThrows(IOException.class, () -> db.connect(p.id(), "wrong".toCharArray()));
        assertEquals(DatabaseErrors.Kind.WRONG_CREDENTIALS, DatabaseErrors.map(refused).kind());
    }

    @Test
    void pageLoadFailsWhenServerEndsSessionAndReadsOnAfterSignIn() throws Exception {
        // profile is called here only for its side effects: the test is skipped when no PG server
        // is set, dv_items is filled and the driver is installed. The profile it returns is not
        // used.
        profile("PG");
        String app = "dv-lost-" + UUID.randomUUID();
        String url = System.getenv("DV_TEST_PG_URL");
        String user = System.getenv("DV_TEST_PG_USER");
        String pw = System.getenv("DV_TEST_PG_PASSWORD");
        // A unique ApplicationName lets the query below find and end this session alone in
        // pg_stat_activity.
        DatabaseProfile p = db.saveProfile(new DatabaseProfile("", app, "postgresql", url, user,
                Map.of("ApplicationName", app), null, false));
        db.connect(p.id(), pw.toCharArray());
        IDataTableRef t = open(p, "PG");
        manager.getRecords(t, 0, 1);
        try (Connection c = DriverManager.getConnection(url, user, pw);
                PreparedStatement st = c.prepareStatement(
                        "SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE application_name = ?")) {
            st.setString(1, app);
            // At least one row means a matching backend was found to terminate.
            assertTrue(st.executeQuery().next());
        }
        IOException lost = assertThrows(IOException.class, () -> manager.getRecords(t, 600, 1));
        assertEquals(DatabaseErrors.Kind.CONNECTION_LOST, DatabaseErrors.map(lost).kind());
        // what Reconnect does: sign in afresh, then the page load runs again
        db.disconnect(p.id());
        db.connect(p.id(), pw.toCharArray());
        // id runs from 0 in dv_items, so absolute row 600 holds id 600 in column 0.
        assertEquals(600L, manager.getRecords(t, 600, 1).getValueAbs(600, 0));
        db.disconnect(p.id());
    }
}
