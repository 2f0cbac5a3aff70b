package net.ralsania.datatable.manager.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Read failures of the database side mapped to what the user is told. */
class DatabaseReadErrorsTest extends DatabaseTestBase {
    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void mapsReadErrors(String aServer) throws Exception {
        DatabaseProfile p = profile(aServer);
        IDataTablePage page = manager.getRecords(open(p, aServer), 600, 1);
        db.disconnect(p.id());
        UncheckedIOException lost = assertThrows(UncheckedIOException.class, () -> page.getValueAbs(600, 0));
        assertEquals(DatabaseErrors.Kind.CONNECTION_LOST, DatabaseErrors.map(lost).kind());
        IOException refused = assertThrows(IOException.class, () -> db.connect(p.id(), "wrong".toCharArray()));
        assertEquals(DatabaseErrors.Kind.WRONG_CREDENTIALS, DatabaseErrors.map(refused).kind());
    }
}
