package net.ralsania.datatable.impl.provider;

import java.io.InterruptedIOException;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;

import org.jspecify.annotations.Nullable;

/** Base of table providers: holds the progress listener. */
public abstract class AbstractDataTableProvider implements IDataTableProvider {
  /**
   * Volatile so that a listener set on one thread is seen by the thread that loads.
   */
  private volatile @Nullable ILoadingProgressListener loadingProgressListener;

  @Override
  public void setLoadingProgressListener(final @Nullable ILoadingProgressListener aListener) {
    loadingProgressListener = aListener;
  }

  @Override
  public @Nullable ILoadingProgressListener getLoadingProgressListener() {
    return loadingProgressListener;
  }

  /**
   * Reports an event with the given totals (below 1: unknown) to the listener.
   *
   * @throws InterruptedIOException the listener asked to stop
   */
  protected void fireProgressEventOrAbort(final @Nullable IDataTable aTable,
                                          final LoadingProgressEvent.EventType aType,
                                          final long aTotalRows, final int aTotalColumns)
      throws InterruptedIOException
  {
    // The done counts are always 0 here; the event carries only its kind and the totals.
    ILoadingProgressListener.fireOrAbort(loadingProgressListener,
        new LoadingProgressEvent(aTable, aType, 0, aTotalRows, 0, aTotalColumns));
  }
}
