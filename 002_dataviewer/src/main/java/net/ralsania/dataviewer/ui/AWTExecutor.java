package net.ralsania.dataviewer.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

/**
 * An {@link Executor} that runs its tasks on the Swing event dispatch thread.
 */

public class AWTExecutor implements Executor {

	@Generated
  private static final System.Logger LOGGER = System.getLogger(AWTExecutor.class.getName());

	public static final AWTExecutor E = new AWTExecutor();

	@Override
	public void execute(final Runnable aCommand) {
		SwingUtilities.invokeLater(aCommand);
	}

  /**
   * Runs {@code aTask} on the EDT and returns its result – synchronously if the caller is already
   * on the EDT, otherwise by blocking until {@link SwingUtilities#invokeAndWait} returns.
   *
   * @throws EdtInvocationException if {@code aTask} throws anything but an {@link Error} or the
   *     wait is interrupted (the interrupt flag is restored).
   */
  @Nullable
  public static <T> T callAndWait(final Callable<T> aTask) {
    if (SwingUtilities.isEventDispatchThread()) {
      try {
        return aTask.call();
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new EdtInvocationException(t);
      }
    }
    final AtomicReference<T> ret = new AtomicReference<>();
    final AtomicReference<Throwable> err = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(
          () -> {
            try {
              ret.set(aTask.call());
            } catch (final Throwable t) {
              err.set(t);
            }
          });
    } catch (final InvocationTargetException ex) {
      final var c = ex.getCause();
      if (c instanceof Error) {
        var e = (Error)c;
        e.addSuppressed(ex);
        throw e;
      }
      throw new EdtInvocationException(c != null ? c : ex);
    } catch (final InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new EdtInvocationException(ex);
    }
    final Throwable t = err.get();
    if (t != null) {
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw new EdtInvocationException(t);
    }
    return ret.get();
  }

  /** Void variant of {@link #callAndWait}. */
  public static void runAndWait(final Runnable aTask) {
    callAndWait(
        () -> {
          aTask.run();
          return null;
        });
  }

  /**
   * Like {@link #runAndWait} but logs-and-swallows any {@link EdtInvocationException}. Callers
   * must not depend on the task having run; an {@link Error} still propagates.
   */
  public static void runAndWaitQuiet(final Runnable aTask) {
    try {
      runAndWait(aTask);
    } catch (final EdtInvocationException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Non-critical EDT operation failed: " + ex.getMessage(), ex);
    }
  }

}
