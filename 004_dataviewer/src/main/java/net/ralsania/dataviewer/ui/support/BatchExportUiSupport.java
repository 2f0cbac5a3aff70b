/*
 * Turns export progress events into status text on the shared overlay. Start, done and failed
 * events change nothing here, so blocking must be switched through setBlocked or the parent. The
 * listener may be called from any thread: it hands each event to the Swing event thread and
 * reports back whether abort was pressed.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;

@Getter
public class BatchExportUiSupport extends UpdateUiSupport {

    private final IExportProgressListener exportListener;

    public BatchExportUiSupport(final ViewerRootPane aPane) {
        super(aPane);
        exportListener = this::progressUpdate;
    }

    /**
     * Becomes true after the first abort press, and no shown code resets the counter.
     */
    public boolean isCancelRequested() { return exportListenerResult > 0; }

    private int progressUpdate( final ExportProgressEvent aEvent ) {
        if (closed.get()) return 0;
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // Returns 1 once abort has been pressed and 0 otherwise. After close it posts no event and
        // returns 0.
        return exportListenerResult == 0 ? 0 : 1;
    }

    private void handleInSwing(final ExportProgressEvent aEvent) {
        final ExportProgressEvent.EventType t = aEvent.type();
        if (t == ExportProgressEvent.EventType.METADATA_EXPORTED) {
            setStatusTextKey("support.update.label.mdexported.text");
        } else if (t == ExportProgressEvent.EventType.ROW_EXPORTED) {
            final long totalRows = aEvent.totalRows();
            final long exportedRows = aEvent.exportedRows();
            // Example: 250 of 1000 rows gives 25.0, shown as 25.00 with the default locale's
            // decimal separator.
            final double percent = exportedRows > 0 ? (double)exportedRows / (double) totalRows * 100.0 : 0.0;
            final String strExported = ToolTipBuilder.buildRowNumberString(exportedRows);
            final String strTotal = ToolTipBuilder.buildRowNumberString(totalRows);
            final String strPercent = "%.2f".formatted(percent);
            setStatusTextKey("support.update.label.rowsofexported.text", strExported, strTotal, strPercent);
        }
    }
}
