package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/**
 * Asynchronous tooltip computation: a quick tip is shown at once, the full tip is computed off
 * the EDT and replaces it when ready.
 *
 * <ul>
 *   <li>The worker runs the full computation off the EDT.
 *   <li>A result is applied only if it is still wanted. Every request claims a fresh key; the
 *       previous pending request is cancelled, and whatever slips through anyway is dropped on
 *       arrival.
 * </ul>
 *
 * <p>A result that does slip through is additionally checked by
 * {@link ToolTipUI#updateCurrentTipTextIf}.
 */
public final class AsyncToolTipSupport {

    private AsyncToolTipSupport() {
		throw new UnsupportedOperationException("utility class");
	}
	
	private static final System.Logger LOGGER = System.getLogger(AsyncToolTipSupport.class.getName());

  /** How often a failing computation may log a warning; in between, failures log at debug level. */
  static final long WARNING_INTERVAL_MS = 60_000;

  private static final ExecutorService EXECUTOR =
      Executors.newSingleThreadExecutor(
          r -> {
            // A single daemon worker keeps requests in order and does not hold the JVM open at
            // exit.
            final Thread t = new Thread(r, "ToolTip-Worker");
            t.setDaemon(true);
            return t;
          });

  /** {@code (component, key)} of the newest request. */
  private static volatile @Nullable Object pendingKey;
  /** The newest request's future, so that a new one can cancel it right away. */
  private static volatile @Nullable Future<?> pendingRequest;

  /** Millis timestamp of the last logged warning; {@code 0} means none yet. */
  private static volatile long lastWarningAt;

  /**
   * Runs the full computation in the background and upgrades the tooltip once its result is in;
   * until then the (cheap) quick tip stays on screen.
   *
   * @param aSource the component displaying the tooltip
   * @param aKey identifying the cell fully – the latest request wins
   * @param aQuickTip the immediate tip
   * @param aFullTipSupplier the full computation, executed in the background
   * @return {@code aQuickTip}, so the renderer can delegate to this method completely
   */
  public static String scheduleTooltip(
      final Component aSource,
      final Object aKey,
      final String aQuickTip,
      final Supplier<String> aFullTipSupplier) {
    return scheduleTooltip(aSource, aKey, aQuickTip, null, aFullTipSupplier);
  }

  /**
   * Like {@link #scheduleTooltip(Component, Object, String, Supplier)}, with one additional rule:
   * should the supplier throw, the tooltip is replaced by {@code aFailureTip}. A {@code null}
   * aFailureTip leaves the quick tip untouched.
   */
  public static String scheduleTooltip(
      final Component aSource,
      final Object aKey,
      final String aQuickTip,
      @Nullable final String aFailureTip,
      final Supplier<String> aFullTipSupplier) {
    // A new request makes the previous one obsolete. A request already running finishes all
    // the same; its result is dropped by the key check.
    final var prev = pendingRequest;
    if (prev != null) {
      // Passing false does not interrupt a computation that is already running; its stale result
      // is caught by the key check in post.
      prev.cancel(false);
    }
    // The key pairs source and cell, so the same cell key on another component counts as a
    // different request.
    final Object key = List.of(aSource, aKey);
    // The key is published before the submit, so a task cannot post against a stale key.
    pendingKey = key;
    pendingRequest =
        EXECUTOR.submit(
            () -> {
              String text;
              try {
                text = aFullTipSupplier.get();
              } catch (final RuntimeException ex) { // use the failure tip
                logFailure(ex); // rather than killing
                text = aFailureTip; // the worker
              }
              if (text != null) {
                post(key, aSource, aQuickTip, text);
              }
              // else - keep the quick tip
            });
    return aQuickTip;
  }

  /** Applies {@code aText} only if {@code aKey} still is the desired one. */
  private static void post(
      final Object aKey, final Component aSource, final String aQuickTip, final String aText) {
    // The key is checked once on the worker to skip a useless EDT hop, and again on the EDT
    // because a newer request may have arrived in between.
    if (aKey.equals(pendingKey)) {
      SwingUtilities.invokeLater(
          () -> {
            if (aKey.equals(pendingKey)) {
              ToolTipUI.updateCurrentTipTextIf(aSource, aQuickTip, aText);
            }
          });
    }
  }

  /** Warns at most once per {@link #WARNING_INTERVAL_MS}, logs further failures at debug level. */
  private static void logFailure(final RuntimeException aEx) {
    final var now = System.currentTimeMillis();
    // With lastWarningAt at 0 the first failure always warns; later ones warn once every 60000 ms,
    // e.g. failures at 0 s and 30 s give a warning and then a debug line.
    if (now - lastWarningAt >= WARNING_INTERVAL_MS) {
      lastWarningAt = now;
      LOGGER.log(System.Logger.Level.WARNING, "Async tooltip computation failed", aEx);
    } else {
      LOGGER.log(System.Logger.Level.DEBUG, "Async tooltip computation failed", aEx);
    }
  }
}
