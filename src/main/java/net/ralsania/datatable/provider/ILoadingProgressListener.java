package net.ralsania.datatable.provider;

import java.io.InterruptedIOException;

import org.jspecify.annotations.Nullable;

/** Receives the progress of a load; a non-zero answer asks the loader to stop. */
@FunctionalInterface
public interface ILoadingProgressListener {

  /**
   * Return 0 to go on; any other value makes fireOrAbort cancel the load.
   */
  int progressUpdate(LoadingProgressEvent aEvent);

  /**
   * Sends aEvent to aListener (if any) and throws when the listener asks to stop.
   *
   * @throws InterruptedIOException the listener answered non-zero: the load is cancelled
   */
  static void fireOrAbort(final @Nullable ILoadingProgressListener aListener,
                          final LoadingProgressEvent aEvent)
      throws InterruptedIOException
  {
    // With no listener, nothing is sent and the load always goes on.
    if (aListener != null && aListener.progressUpdate(aEvent) != 0) {
      throw new InterruptedIOException("Loading cancelled at " + aEvent.type());
    }
  }
}
