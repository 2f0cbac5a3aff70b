package net.ralsania.dataviewer.ui;

import static java.lang.System.Logger.Level.WARNING;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

public class AWTExecutor implements Executor {
  @Generated
  private static final System.Logger LOGGER = System.getLogger(AWTExecutor.class.getName());
  public static final AWTExecutor E = new AWTExecutor();

  @Override
  public void execute(Runnable aCommand) {
    SwingUtilities.invokeLater(aCommand);
  }

  public static <T> @Nullable T callAndWait(Callable<T> aTask) {
    if (SwingUtilities.isEventDispatchThread()) {
      try {
        return aTask.call();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new EdtInvocationException(t);
      }
    }

    var ret = new AtomicReference<T>();
    var err = new AtomicReference<Throwable>();

    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          ret.set(aTask.call());
        } catch (Throwable t) {
          err.set(t);
        }
      });
    } catch (java.lang.reflect.InvocationTargetException ex) {
      Throwable c = ex.getCause();
      if (c instanceof Error e) {
        throw e;
      }
      throw new EdtInvocationException(c != null ? c : ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt(); // preserve interrupt status
      throw new EdtInvocationException(ex);
    }

    Throwable t = err.get();
    if (t != null) {
      if (t instanceof Error e) {
        throw e; // allow Errors to propagate
      }
      throw new EdtInvocationException(t);
    }
    return ret.get();
  }

  public static void runAndWait(Runnable aTask) {
    callAndWait(() -> {
      aTask.run();
      return null;
    });
  }

  public static void runAndWaitQuiet(Runnable aTask) {
    try {
      runAndWait(aTask);
    } catch (EdtInvocationException ex) {
      LOGGER.log(WARNING, "Non-critical EDT operation failed: " + ex.getMessage(), ex);
    }
  }
}
