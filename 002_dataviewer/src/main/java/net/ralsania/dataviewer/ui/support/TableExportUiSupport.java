/*
 * Tracks a single table export. The listener given to the exporter forwards each progress event to
 * the Swing event thread. There, start blocks the UI, done or failure unblocks it, and metadata
 * and row events set localized status text. The listener's reply tells the exporter to stop once
 * the inherited cancel counter is non-zero.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * Update support for table export
 */
public class TableExportUiSupport
    extends UpdateUiSupport
{
    /**
     * Listener to get export progress updates. Use this in calls to the
     * export provider.
     */

    @Getter
    private final IExportProgressListener exportListener =
        this::progressUpdate;

    /**
     * @param aPane root pane
     */
    public TableExportUiSupport(ViewerRootPane aPane)
    {
        super(aPane);
    }

    private int progressUpdate(ExportProgressEvent aEvent)
    {
        if (closed.get()) {
            // A closed support ignores late events and answers 0, so nothing touches the UI after
            // close.
            return 0;
        }
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // Returned at once on the caller's thread; the status update itself runs later on the
        // event thread.
        return exportListenerResult.get() == 0 ? 0 : 1;
    }

    private void handleInSwing(ExportProgressEvent aEvent)
    {
        final ExportProgressEvent.EventType t = aEvent.type();
        if (t == ExportProgressEvent.EventType.EXPORT_STARTED) {
            setUiBlockedStatus(true);
        }
        else if (t == ExportProgressEvent.EventType.EXPORT_DONE
            || t == ExportProgressEvent.EventType.EXPORT_FAILED) {
            // Failure unblocks the same way as success, so an error does not leave the UI blocked.
            setUiBlockedStatus(false);
        }
        else if (t == ExportProgressEvent.EventType.METADATA_EXPORTED) {
            setStatusTextKey("support.update.label.mdexported.text");
        }
        else if (t == ExportProgressEvent.EventType.ROW_EXPORTED) {
            final long totalRows = aEvent.totalRows();
            final long exportedRows = aEvent.exportedRows();
            // With 0 rows exported the share is 0; 3 of 4 rows gives 75.0, shown as "75.00".
            final double percent = exportedRows > 0
                ? exportedRows / (double) totalRows * 100.0 : 0;
            final String strExported =
                ToolTipBuilder.buildRowNumberString(exportedRows);
            final String strTotal =
                ToolTipBuilder.buildRowNumberString(totalRows);
            final String strPercent = "%.2f".formatted(percent);
            setStatusTextKey(
                "support.update.label.rowsofexported.text",
                strExported, strTotal, strPercent);
        }
    }
}
