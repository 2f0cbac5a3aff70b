/*
 * Relays progress events from the CDISC CORE check onto the Swing event thread, where they block
 * the UI while the check runs and write the count of validated data sets to the status line. The
 * listener built in the constructor only schedules work and returns at once.
 */
package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * UI-side support for the CDISC CORE check: owns the {@link ILoadingProgressListener} that
 * forwards the check's progress onto the EDT and surfaces it through the status line.
 */
public class CoreCheckUiSupport
        extends UpdateUiSupport
{
    @Getter
    private final ILoadingProgressListener loadingListener;

    public CoreCheckUiSupport(ViewerRootPane aPane)
    {
        super(aPane);
        loadingListener = this::progressUpdate;
    }

    private int progressUpdate(LoadingProgressEvent aEvent)
    {
        // After closing, no further Swing task is scheduled.
        if (closed.get())
        {
            return 0;
        }
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // The result comes from the inherited flag read on the calling thread: 0 stays 0, and any
        // other value becomes 1.
        return exportListenerResult.get() == 0 ? 0 : 1;
    }

    private void handleInSwing(LoadingProgressEvent aEvent)
    {
        LoadingProgressEvent.EventType type = aEvent.type();
        if (type == LoadingProgressEvent.EventType.LOADING_STARTED)
        {
            setUiBlockedStatus(true);
            setStatusText(statusFor(aEvent));
        }
        else if (type == LoadingProgressEvent.EventType.LOADING_DONE
                || type == LoadingProgressEvent.EventType.LOADING_FAILED)
        {
            // Failure unblocks the UI just like success, so a failed check never leaves it
            // blocked.
            setUiBlockedStatus(false);
        }
        else if (type == LoadingProgressEvent.EventType.ROW_LOADED)
        {
            setStatusText(statusFor(aEvent));
        }
    }

    public static String statusFor(LoadingProgressEvent aEvent)
    {
        long total = aEvent.totalRows();
        // A total of zero or less means no count is known yet; otherwise, for example, 3 of 10
        // gives "… 3/10 data sets validated."
        if (total <= 0)
        {
            return "Running CDISC CORE check…";
        }
        return "Running CDISC CORE check… " + aEvent.loadedRows() + "/" + total + " data sets validated.";
    }
}
