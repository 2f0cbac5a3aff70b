/*
 * Drives the blocking overlay through a whole table export: the start event blocks the frame, a
 * done or failed event unblocks it, and metadata and row events update the status text. The
 * listener may run on any thread. Each event is re-posted to the Swing event thread in arrival
 * order, and the return value reports whether abort was pressed.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;

@Getter
public class TableExportUiSupport extends UpdateUiSupport {

    private final IExportProgressListener exportListener;

    public TableExportUiSupport(final ViewerRootPane aPane) {
        super(aPane);
        exportListener = this::progressUpdate;
    }

    private int progressUpdate( final ExportProgressEvent aEvent ) {
        if (closed.get()) return 0;
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // A nonzero result means abort was pressed at least once. Once closed, the listener posts
        // nothing and returns 0.
        return exportListenerResult == 0 ? 0 : 1;
    }

    private void handleInSwing(final ExportProgressEvent aEvent) {
        final ExportProgressEvent.EventType t = aEvent.type();
        if (t == ExportProgressEvent.EventType.EXPORT_STARTED) {
            setUiBlockedStatus(true);
        } else if ((t == ExportProgressEvent.EventType.EXPORT_DONE) || (t == ExportProgressEvent.EventType.EXPORT_FAILED)) {
            // A failed export unblocks as well, so an error event does not leave the frame
            // covered.
            setUiBlockedStatus(false);
        } else if (t == ExportProgressEvent.EventType.METADATA_EXPORTED) {
            setStatusTextKey("support.update.label.mdexported.text");
        } else if (t == ExportProgressEvent.EventType.ROW_EXPORTED) {
            final long totalRows = aEvent.totalRows();
            final long exportedRows = aEvent.exportedRows();
            // Zero exported rows gives 0.0 without dividing. For example, 1 of 3 rows gives
            // 33.333…, shown as 33.33.
            final double percent = exportedRows > 0 ? (double)exportedRows / (double) totalRows * 100.0 : 0.0;
            final String strExported = ToolTipBuilder.buildRowNumberString(exportedRows);
            final String strTotal = ToolTipBuilder.buildRowNumberString(totalRows);
            final String strPercent = "%.2f".formatted(percent);
            setStatusTextKey("support.update.label.rowsofexported.text", strExported, strTotal, strPercent);
        }
    }
}
