package net.ralsania.dataviewer.ui.support;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jspecify.annotations.Nullable;

/**
 * View UI support with an abort callback. The most recently started call may
 * register a callback that is invoked when the user presses abort, before the
 * normal abort handling runs.
 */
public class AbortableViewUiSupport
    extends UpdateViewUiSupport
{
    private static final System.Logger LOGGER = System.getLogger(
        AbortableViewUiSupport.class.getName());

    private @Nullable Runnable  onAbort;

    /**
     * @param aPane root pane
     */
    public AbortableViewUiSupport(ViewerRootPane aPane)
    {
        super(aPane);
    }

    /**
     * Register cleanup for the call started most recently. Registering a new
     * callback replaces any callback from an earlier call.
     *
     * @param aOnAbort cleanup callback
     */
    public void setOnAbort(@Nullable Runnable aOnAbort)
    {
        onAbort = aOnAbort;
    }

    @Override
    protected void abortPressed()
    {
        // The callback is cleared before it runs, so a second abort press, or one after the call
        // has ended, does not run the cleanup again.
        final Runnable r = onAbort;
        onAbort = null;
        if (r != null) {
            r.run();
        }
        // The callback runs before the base abort handling, so the waiting future is already
        // cancelled when the normal abort steps begin.
        super.abortPressed();
    }

    /**
     * Submit the call and register its callback so the call's outcome reaches
     * whatever is waiting on it. The executor is owned by the caller, not the
     * support. Abort completes the result as cancelled, then attempts to stop
     * the executed operation as well; an operation before execution is
     * prevented from starting.
     *
     * @param <T>      result type
     * @param aExecutor executor owned by the caller
     * @param aCall    call
     * @param aSupport progress support receiving the callback, optional
     * @return future completing with the call's result or cancellation
     */
    public static <
        T> CompletableFuture<T> submit(ExecutorService aExecutor, Callable<T> aCall, @Nullable AbortableViewUiSupport aSupport)
    {
        return submit(aExecutor, aCall, aSupport, true);
    }

    /**
     * Submit the call and register its callback with an explicit executor-task
     * cancellation policy.
     *
     * @param <T>      result type
     * @param aExecutor executor owned by the caller
     * @param aCall    call
     * @param aSupport progress support receiving the callback, optional
     * @param aInterrupt whether cancellation may interrupt an already started
     *                  operation; false still prevents a queued task from starting
     * @return future completing with the call's result or cancellation
     */
    public static <
        T> CompletableFuture<T> submit(ExecutorService aExecutor, Callable<T> aCall, @Nullable AbortableViewUiSupport aSupport, boolean aInterrupt)
    {
        final CompletableFuture<T> result = new CompletableFuture<>();
        final Future<?> task = aExecutor.submit(() ->
        {
            try {
                // Only the first completion counts, so a result that arrives after an abort has
                // cancelled the future is ignored.
                result.complete(aCall.call());
            }
            catch (Exception ex) {
                result.completeExceptionally(ex);
            }
            catch (Throwable t) {
                // Errors are logged as well as passed on, because a caller that never reads the
                // future would otherwise not see them.
                LOGGER.log(System.Logger.Level.ERROR, "A call failed with an error", t);
                result.completeExceptionally(t);
            }
        });
        if (aSupport != null) {
            // This replaces any callback from an earlier call, so only the most recently submitted
            // call can be aborted from the UI.
            aSupport.setOnAbort(() ->
            {
                result.completeExceptionally(new CancellationException(
                    "Aborted by the user."));
                // The future is completed first, so waiters are released even when the task
                // ignores the interrupt or has already finished.
                task.cancel(aInterrupt);
            });
        }
        return result;
    }
}
