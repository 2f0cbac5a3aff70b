/*
 * Checks that AsyncUiTableModel.setTable releases the replaced table ref only after a page read
 * already running on it has ended. The anonymous CoreLocalDataTableManager holds getRecords on a
 * latch and only counts releaseDataTableRef calls. This lets the test keep a read open, switch
 * tables and see when the release comes.
 */
package net.ralsania.dataviewer.ui.tableview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The table model of a table view when the view switches to another table. */
class AsyncUiTableModelTest {

    @Test
    void replacedTableIsReleasedOnlyAfterItsRunningRead(@TempDir Path aDir) throws Exception {
        // reading opens once a read has begun, readMayEnd lets that read finish, and released
        // opens at the first release call.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch readMayEnd = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        CoreLocalDataTableManager m = new CoreLocalDataTableManager() {
            @Override
            public IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aCount, int... aColumns) throws IOException {
                reading.countDown();
                try {
                    readMayEnd.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return super.getRecords(aTable, aFirstRow, aCount, aColumns);
            }

            @Override
            public void releaseDataTableRef(IDataTableRef aTable) {
                released.countDown();
            }
        };
        IDataTableRef first = m.getDataTableRef(Files.writeString(aDir.resolve("a.csv"), "ID\n1\n").toUri(), null);
        IDataTableRef second = m.getDataTableRef(Files.writeString(aDir.resolve("b.csv"), "ID\n2\n").toUri(), null);
        AsyncUiTableModel model = new AsyncUiTableModel(first, 512, 4);
        model.getPageOrLoadAsync(0);
        // The switch waits until the read is inside getRecords, so the two overlap; the time limit
        // turns a hang into a failure.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        model.setTable(second);
        // A release within these 300 ms would come while the old table's page is still being read.
        assertFalse(released.await(300, TimeUnit.MILLISECONDS), "released while its page was still read");
        readMayEnd.countDown();
        assertTrue(released.await(5, TimeUnit.SECONDS));
        model.close();
    }
}
