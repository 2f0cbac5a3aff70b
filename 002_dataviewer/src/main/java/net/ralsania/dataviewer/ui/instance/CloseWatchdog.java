package net.ralsania.dataviewer.ui.instance;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Force-closes a connection whose peer stops draining or filling its socket. A blocking channel
 * read or write has no timeout of its own, so operations take a {@link Guard} first and the
 * watchdog closes the channel — which throws the parked thread out — if the guard outlives the
 * timeout.
 *
 * <p>The {@link Scheduler} is a construction parameter; {@link #daemon()} runs on one shared daemon
 * thread.
 */
public final class CloseWatchdog {

  private static final System.Logger LOGGER = System.getLogger(CloseWatchdog.class.getName());

  /** Schedules the forced close. */
  public interface Scheduler {

    /** Runs the task after the delay unless the returned future is cancelled first. */
    Future<?> schedule(Runnable aTask, long aDelayMillis);
  }

  /** Cancels the pending forced close when the operation finishes in time. */
  public static final class Guard implements AutoCloseable {

    private final Future<?> task;

    private Guard(Future<?> aTask) {
      task = aTask;
    }

    @Override
    public void close() {
      // Passing false lets a close already running finish rather than interrupting the thread that
      // does it.
      task.cancel(false);
    }
  }

  /**
   * One executor serves every watchdog made by daemon(), so all of them share its single thread.
   */
  private static final Scheduler DAEMON = daemonScheduler();

  private final Scheduler scheduler;

  public CloseWatchdog(Scheduler aScheduler) {
    scheduler = aScheduler;
  }

  public static CloseWatchdog daemon() {
    return new CloseWatchdog(DAEMON);
  }

  public Guard guard(Closeable aTarget, long aTimeoutMillis) {
    // The lambda captures the target, so the close goes to this exact channel even when guards
    // overlap.
    return new Guard(scheduler.schedule(() -> closeQuietly(aTarget), aTimeoutMillis));
  }

  private static void closeQuietly(Closeable aTarget) {
    try {
      aTarget.close();
    } catch (IOException e) {
      // A close that fails here only means the channel is in the state we want anyway.
      LOGGER.log(System.Logger.Level.DEBUG, "Single instance: watchdog close: " + e);
    }
  }

  private static Scheduler daemonScheduler() {
    ScheduledThreadPoolExecutor executor =
        new ScheduledThreadPoolExecutor(
            1,
            r -> {
              Thread t = new Thread(r, "instance-watchdog");
              // The watchdog must not hold the JVM open.
              t.setDaemon(true);
              return t;
            });
    // Without this policy, every cancelled guard would stay queued until its delay ran out, and a
    // busy connection would pile them up.
    executor.setRemoveOnCancelPolicy(true);
    // The delay is taken as milliseconds here; the Scheduler contract passes no unit of its own.
    return (task, delay) -> executor.schedule(task, delay, TimeUnit.MILLISECONDS);
  }
}
