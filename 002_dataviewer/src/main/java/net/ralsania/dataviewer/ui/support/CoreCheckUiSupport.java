package net.ralsania.dataviewer.ui.support;

import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * Update support for coreJ conformance checks. It reuses UpdateUiSupport for
 * the blocked status and progress, but is worded as a validation check rather
 * than a data load. The listener returns a non-zero value once cancellation
 * is requested.
 */
public class CoreCheckUiSupport
    extends UpdateUiSupport
{
    /**
     * Listener to get load progress updates. Use this in calls to the check
     * source.
     */

    @Getter
    private final ILoadingProgressListener loadingListener =
        this::progressUpdate;

    /**
     * @param aPane root pane
     */
    public CoreCheckUiSupport(ViewerRootPane aPane)
    {
        super(aPane);
    }

    private int progressUpdate(LoadingProgressEvent aEvent)
    {
        // After close no updates are queued and 0 is returned so the check is not stopped.
        if (closed.get()) {
            return 0;
        }
        SwingUtilities.invokeLater(() -> handleInSwing(aEvent));
        // Non-zero tells the check source to stop; the status update runs later on the Swing
        // thread.
        return exportListenerResult.get() == 0 ? 0 : 1;
    }

    private void handleInSwing(LoadingProgressEvent aEvent)
    {
        final LoadingProgressEvent.EventType type = aEvent.type();
        // Only the start blocks the UI; done and failed both unblock it, so a failed check does
        // not leave the UI locked.
        if (type == LoadingProgressEvent.EventType.LOADING_STARTED) {
            setUiBlockedStatus(true);
            setStatusText(statusFor(aEvent));
        }
        else if (type == LoadingProgressEvent.EventType.LOADING_DONE
            || type == LoadingProgressEvent.EventType.LOADING_FAILED) {
            setUiBlockedStatus(false);
        }
        else if (type == LoadingProgressEvent.EventType.ROW_LOADED) {
            setStatusText(statusFor(aEvent));
        }
    }

    /**
     * Format the running-check status line. A known total reads "n/total
     * data sets validated"; with no total yet it shows the bare check text.
     *
     * @param aEvent progress event
     * @return status line text
     */
    public static String statusFor(LoadingProgressEvent aEvent)
    {
        final long total = aEvent.totalRows();
        // A total of 0 or below means it is not known yet, so no count is shown; for example 40 of
        // 200 reads "40/200 data sets validated."
        if (total <= 0) {
            return "Running coreJ check…";
        }
        return "Running coreJ check… " + aEvent.loadedRows() + "/" + total
            + " data sets validated.";
    }
}
