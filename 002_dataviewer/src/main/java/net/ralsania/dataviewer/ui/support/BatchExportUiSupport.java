/*
 * Shows batch export progress in the root pane's status line and tells the exporter whether to
 * stop. The exporter calls the listener, which queues each event onto the Swing event thread and
 * answers from the cancel counter inherited from UpdateUiSupport. On that thread, handleInSwing
 * turns metadata and row events into localized status text. Other event types change nothing, so
 * this class never blocks or unblocks the UI.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * Update support for batch export
 */
public class BatchExportUiSupport
    extends UpdateUiSupport
{
    /**
     * Listener to get export progress updates. Use this in calls to the
     * batch export provider.
     */

    @Getter
    private final IExportProgressListener exportListener =
        this::progressUpdate;

    /**
     * @param aPane root pane
     */
    public BatchExportUiSupport(ViewerRootPane aPane)
    {
        super(aPane);
    }

    /**
     * @return whether cancellation was requested
     */
    public boolean isCancelRequested()
    {
        // Any positive counter value counts as a request to cancel.
        return exportListenerResult.get() > 0;
    }

    private int progressUpdate(ExportProgressEvent aEvent)
    {
        // Once the support is closed, events are dropped and the exporter gets 0, so it carries
        // on.
        if (closed.get()) {
            return 0;
        }
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // Answers 1 for any non-zero counter and 0 otherwise; the answer does not wait for the
        // queued status update.
        return exportListenerResult.get() == 0 ? 0 : 1;
    }

    private void handleInSwing(ExportProgressEvent aEvent)
    {
        final ExportProgressEvent.EventType t = aEvent.type();
        if (t == ExportProgressEvent.EventType.METADATA_EXPORTED) {
            setStatusTextKey("support.update.label.mdexported.text");
        }
        else if (t == ExportProgressEvent.EventType.ROW_EXPORTED) {
            final long totalRows = aEvent.totalRows();
            final long exportedRows = aEvent.exportedRows();
            // The guard keeps the first event at 0; for example 250 of 1,000 rows gives 25.0,
            // shown as "25.00".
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
