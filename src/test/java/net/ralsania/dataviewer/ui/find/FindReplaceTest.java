/*
 * Checks two find paths: TableFindProcessor searching backward from a selected cell in the first
 * column, and FindReplacePanel aborting a search after a second submitFind has replaced the first.
 * All Swing work runs inside SwingUtilities.invokeAndWait on the event dispatch thread. The second
 * test gives the panel a worker whose perform blocks on a latch, so both searches are still
 * running when the abort is sent.
 */
package net.ralsania.dataviewer.ui.find;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Finding in a table and running finds from the find panel. */
class FindReplaceTest {

    @Test
    void backwardFindFromTheFirstColumnMovesToAnEarlierRow() throws Exception {
        // An assertion that fails inside the lambda reaches the test as an
        // InvocationTargetException thrown by invokeAndWait, so the test still fails.
        SwingUtilities.invokeAndWait(() -> {
            JTable table = new JTable(new Object[][] {{"x", "a"}, {"x", "b"}}, new Object[] {"A", "B"});
            // Going backward from cell (1, 0), the cells before it are (0, 1) "a" and then (0, 0)
            // "x". The selected cell also holds "x", so expecting row 0 shows that the search
            // starts before the selection.
            table.changeSelection(1, 0, false, false);
            TableFindProcessor p = new TableFindProcessor(new GenericSwingFindWorker(new FindReplacePanel(), table), table);
            FindResult r = p.perform(FindRequest.builder().task(SearchTask.FIND)
                    .direction(SearchDirection.BACKWARD).findText("x").build());
            assertEquals(0, ((TableFindProcessor.TableFinding) r.getFindings().get(0)).getRow());
        });
    }

    @Test
    void abortStopsASearchThatReplacedAnother() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        FindReplacePanel panel = new FindReplacePanel();
        panel.setWorker(new IFindWorker() {
            @Override
            public List<Object> getSupportedFeatures() {
                return List.of();
            }

            @Override
            public FindResult perform(FindRequest aRequest) {
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public void highlight(FindResult aFinding) {
            }
        });
        @SuppressWarnings("unchecked")
        CompletableFuture<FindResult>[] second = new CompletableFuture[1];
        SwingUtilities.invokeAndWait(() -> {
            panel.submitFind(FindRequest.builder().task(SearchTask.FIND).findText("a").build());
            second[0] = panel.submitFind(FindRequest.builder().task(SearchTask.FIND).findText("b").build());
        });
        // The first search's handler runs now, before the second search ends.
        SwingUtilities.invokeAndWait(() -> panel.performAbort(null));
        // The latch opens only after performAbort has returned, so both searches were blocked
        // during the abort. A CompletableFuture that is already cancelled stays cancelled when its
        // task later returns.
        release.countDown();
        assertTrue(second[0].isCancelled());
    }
}
