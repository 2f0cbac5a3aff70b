/*
 * Reports the progress of a loader that builds the table to view. The loader calls the listener,
 * which hands each event to the Swing event thread and answers from the inherited cancel counter.
 * On that thread, start and end of loading block and unblock the UI, and metadata, sorting and row
 * events set localized status text. Row text has two forms, chosen by whether the event knows the
 * total row count.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * Update support for Load of archives to view. Load process refers specifically
 * to the execution of a loader to build the DataTable to view.
 */
public class TableLoadUiSupport
    extends UpdateUiSupport
{
    /**
     * Listener to get load progress updates. Use this in calls to the loader.
     */

    @Getter
    private final ILoadingProgressListener loadingListener =
        this::progressUpdate;

    /**
     * @param aPane root pane
     */
    public TableLoadUiSupport(ViewerRootPane aPane)
    {
        super(aPane);
    }

    private int progressUpdate(LoadingProgressEvent aEvent)
    {
        // After close, events are dropped and 0 is returned, so the loader carries on without UI
        // updates.
        if (closed.get()) {
            return 0;
        }
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // A non-zero counter means cancel was requested and is reported to the loader as 1.
        return exportListenerResult.get() == 0 ? 0 : 1;
    }

    private void handleInSwing(LoadingProgressEvent aEvent)
    {
        final LoadingProgressEvent.EventType t = aEvent.type();
        if (t == LoadingProgressEvent.EventType.LOADING_STARTED) {
            setUiBlockedStatus(true);
        }
        else if (t == LoadingProgressEvent.EventType.LOADING_DONE
            || t == LoadingProgressEvent.EventType.LOADING_FAILED)
        {
            // Failure also unblocks, so a failed load does not leave the UI blocked.
            setUiBlockedStatus(false);
        }
        else if (t == LoadingProgressEvent.EventType.METADATA_LOADED) {
            setStatusTextKey("support.update.label.mdloaded.text");
        }
        else if (t == LoadingProgressEvent.EventType.SORTING_STARTED) {
            setStatusTextKey("support.update.label.sorting.text");
        }
        else if (t == LoadingProgressEvent.EventType.ROW_LOADED) {
            final long totalRows = aEvent.totalRows();
            // A total of 0 or less means the count is not known yet, so the text without total and
            // percent is used.
            if (totalRows > 0) {
                final long loadedRows = aEvent.loadedRows();
                // For example 500 of 2,000 rows gives 25.0, shown as "25.00"; 0 loaded rows gives
                // 0.
                final double percent =
                    loadedRows > 0 ? loadedRows / (double) totalRows * 100.0
                        : 0;
                final String strLoaded =
                    ToolTipBuilder.buildRowNumberString(loadedRows);
                final String strTotal =
                    ToolTipBuilder.buildRowNumberString(totalRows);
                final String strPercent = "%.2f".formatted(percent);
                setStatusTextKey(
                    "support.update.label.rowsofloaded.text",
                    strLoaded, strTotal, strPercent);
            }
            else {
                final String str =
                    ToolTipBuilder.buildRowNumberString(aEvent.loadedRows());
                setStatusTextKey(
                    "support.update.label.rowsloaded.text",
                    str);
            }
        }
    }
}
