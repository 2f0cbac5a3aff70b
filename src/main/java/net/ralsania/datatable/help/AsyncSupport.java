package net.ralsania.datatable.help;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Helpers for asynchronous work. */
public final class AsyncSupport {
  private static final System.Logger LOGGER = System.getLogger(AsyncSupport.class.getName());

  private AsyncSupport() {}

  /**
   * Marks a future whose result nobody waits for: a failure is logged instead of being lost; a
   * cancellation is not a failure.
   */
  public static void fireAndForget(final CompletableFuture<?> aFuture) {
    // The stage returned by whenComplete is dropped; the callback only logs.
    aFuture.whenComplete((r, ex) -> {
      // A failure may arrive wrapped in CompletionException; unwrap it so the real cause is logged
      // and classified.
      final Throwable cause = ex instanceof CompletionException && ex.getCause() != null
          ? ex.getCause() : ex;
      // A cancelled future completes with CancellationException, which is expected and not logged.
      if (cause != null && !(cause instanceof CancellationException)) {
        LOGGER.log(System.Logger.Level.ERROR, "Asynchronous task failed: " + cause, cause);
      }
    });
  }
}
