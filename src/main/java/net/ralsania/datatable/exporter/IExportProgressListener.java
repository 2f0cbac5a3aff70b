package net.ralsania.datatable.exporter;

import java.io.InterruptedIOException;

import org.jspecify.annotations.Nullable;

/** Receives the progress of an export; a non-zero answer asks the exporter to stop. */
@FunctionalInterface
public interface IExportProgressListener {

  /**
   * Return 0 to go on; any other value makes fireOrAbort cancel the export.
   */
  int progressUpdate(ExportProgressEvent aEvent);

  /**
   * Sends aEvent to aListener (if any) and throws when the listener asks to stop.
   *
   * @throws InterruptedIOException the listener answered non-zero: the export is cancelled
   */
  static void fireOrAbort(final @Nullable IExportProgressListener aListener,
                          final ExportProgressEvent aEvent)
      throws InterruptedIOException
  {
    // Without a listener nothing can cancel; the message names the event type at which the stop
    // came.
    if (aListener != null && aListener.progressUpdate(aEvent) != 0) {
      throw new InterruptedIOException("Export cancelled at " + aEvent.type());
    }
  }
}
