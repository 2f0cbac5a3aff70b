/*
 * Drives the blocking overlay while a table loads: the loading start blocks the frame, done or
 * failed unblocks it, and metadata, sorting and row events change the status text. Events may come
 * from any thread and are re-posted to the Swing event thread. The listener's return value reuses
 * the shared abort counter to say whether abort was pressed.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;

@Getter
public class TableLoadUiSupport extends UpdateUiSupport {

    private final ILoadingProgressListener loadingListener;

    public TableLoadUiSupport(final ViewerRootPane aPane) {
        super(aPane);
        loadingListener = this::progressUpdate;
    }

    private int progressUpdate( final LoadingProgressEvent aEvent ) {
        if (closed.get()) return 0;
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // Reports 1 after any abort press and 0 otherwise. Once closed, nothing is posted.
        return exportListenerResult == 0 ? 0 : 1;
    }

    private void handleInSwing(final LoadingProgressEvent aEvent) {
        final LoadingProgressEvent.EventType t = aEvent.type();
        if (t == LoadingProgressEvent.EventType.LOADING_STARTED) {
            setUiBlockedStatus(true);
        } else if ((t == LoadingProgressEvent.EventType.LOADING_DONE) || (t == LoadingProgressEvent.EventType.LOADING_FAILED)) {
            setUiBlockedStatus(false);
        } else if (t == LoadingProgressEvent.EventType.METADATA_LOADED) {
            setStatusTextKey("support.update.label.mdloaded.text");
        } else if (t == LoadingProgressEvent.EventType.SORTING_STARTED) {
            setStatusTextKey("support.update.label.sorting.text");
        } else if (t == LoadingProgressEvent.EventType.ROW_LOADED) {
            final long totalRows = aEvent.totalRows();
            // A total of zero or less is treated as unknown, so only the loaded count is shown,
            // without a percentage. This also avoids dividing by zero.
            if (totalRows > 0) {
                final long loadedRows = aEvent.loadedRows();
                // Example: 500 of 2000 rows gives 25.0, passed as the third message parameter
                // "25.00".
                final double percent = loadedRows > 0 ? (double) loadedRows / (double) totalRows * 100.0 : 0.0;
                final String strLoaded = ToolTipBuilder.buildRowNumberString(loadedRows);
                final String strTotal = ToolTipBuilder.buildRowNumberString(totalRows);
                final String strPercent = "%.2f".formatted(percent);
                setStatusTextKey("support.update.label.rowsofloaded.text", strLoaded, strTotal, strPercent);
            } else {
                final String str = ToolTipBuilder.buildRowNumberString(aEvent.loadedRows());
                setStatusTextKey("support.update.label.rowsloaded.text", str);
            }
        }
    }
}
