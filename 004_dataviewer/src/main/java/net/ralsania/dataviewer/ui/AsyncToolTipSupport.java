package net.ralsania.dataviewer.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/**
 * Utility for computing expensive tooltip content off the EDT.
 *
 * <p>Usage in a {@code String extractToolTip(Frame, Component)} override:
 * <pre>{@code
 * protected String extractToolTip(Frame aFrame, Component aWidget) {
 *     var display = myViewer.valueToString(row, col);
 *     return AsyncToolTipSupport.scheduleTooltip(this, display,
 *         () -> costlyComputation(row, col));
 * }
 * }</pre>
 *
 * <p>The method returns {@code aQuickTip} immediately so the tooltip appears without
 * delay. {@code aFullTipSupplier} runs on a daemon background thread; when it completes
 * the tooltip is updated on the EDT only if no request for a different key has been
 * scheduled in the meantime.
 *
 * <p>There is no timeout refresh: if no newer request arrives, the tip is only updated
 * once the background computation finishes.
 */
public class AsyncToolTipSupport {

    /**
     * Throws even on reflective construction; only the static method is meant to be used.
     */
    private AsyncToolTipSupport() {
        throw new UnsupportedOperationException("utility class");
    }

    private static final System.Logger LOGGER = System.getLogger(AsyncToolTipSupport.class.getName());

    /**
     * A single worker runs tips one at a time in submission order. The daemon flag keeps it from
     * blocking JVM exit.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                var t = new Thread(r, "ToolTip-Worker");
                t.setDaemon(true);
                return t;
            });

    /**
     * Volatile because the worker reads the key that the caller writes. Only the latest key may
     * update the visible tip.
     */
    private static volatile @Nullable Object pendingKey;
    private static volatile @Nullable Future<?> pendingRequest;

    /**
     * Schedules async tooltip computation for the given key.
     *
     * @param aKey             identifies the cell or target; used to invalidate stale requests
     * @param aQuickTip        shown immediately on hover (fast, no heavy computation)
     * @param aFullTipSupplier called on a background thread for the richer tip text
     * @return {@code aQuickTip}
     */
    public static String scheduleTooltip(Object aKey, String aQuickTip,
                                         Supplier<String> aFullTipSupplier) {
        // cancel(false) only drops a task that has not started; a running computation finishes,
        // and the key check then discards its result.
        var prev = pendingRequest;
        if (prev != null) prev.cancel(false);

        // The key is set before submitting so the new task never sees the previous key.
        pendingKey = aKey;
        pendingRequest = EXECUTOR.submit(() -> {
            try {
                String fullTip = aFullTipSupplier.get();
                // Checked twice: here to skip posting a stale result, and on the EDT because a
                // newer hover may arrive before the posted runnable runs.
                if (aKey.equals(pendingKey)) {
                    SwingUtilities.invokeLater(() -> {
                        if (aKey.equals(pendingKey)) {
                            ToolTipUI.updateCurrentTipText(fullTip);
                        }
                    });
                }
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "Async tooltip computation failed", ex);
            }
        });
        return aQuickTip;
    }

}
