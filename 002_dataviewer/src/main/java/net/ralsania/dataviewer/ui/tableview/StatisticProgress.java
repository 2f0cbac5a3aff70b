package net.ralsania.dataviewer.ui.tableview;

import java.util.Locale;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.dataviewer.ui.support.UpdateUiSupport;

import org.jspecify.annotations.Nullable;

/**
 * The per-step progress of one statistic dialog: which step is running and how long - a plain
 * counter would leave the user guessing whether a long step is still alive.
 * <p>
 * Progress events are handed to the EDT; the timer updates the elapsed time every second while a
 * step runs long.
 */
final class StatisticProgress implements ILoadingProgressListener {

	/** The separator between step text and elapsed time. */
	static final String ELAPSED_SEPARATOR = " \u00B7 ";

	private final UpdateUiSupport ui;
	private final String what;
	private final long startNanos = System.nanoTime();
	private final Timer timer;
	private volatile int done;
	private volatile int total = -1;
	private volatile boolean finished;
	private volatile @Nullable Future<?> result;

	StatisticProgress(UpdateUiSupport aUi, String aWhat) {
		ui = aUi;
		what = aWhat;
		timer = new Timer(1000, e -> show());
		timer.setRepeats(true);
	}

	/**
	 * Starts the elapsed-time clock and shows the initial status line.
	 */
	void start() {
		show();
		timer.start();
	}

	/**
	 * Sets the computation future {@link #progressUpdate} watches: once it is done, the listener
	 * asks the loader to stop.
	 */
	void watch(Future<?> aResult) {
		result = aResult;
	}

	/**
	 * Stops the elapsed-time clock; steps arriving later are ignored.
	 */
	void finish() {
		finished = true;
		timer.stop();
	}

	/**
	 * @return whether the elapsed-time clock is (still) running
	 */
	boolean isRunning() {
		return timer.isRunning();
	}

	// Called on the loading thread.
	@Override
	public int progressUpdate(LoadingProgressEvent aEvent) {
		// Only column-loaded events advance the count. Other events pass -1, which leaves the step
		// count unchanged.
		final int stepsDone = aEvent.type() == LoadingProgressEvent.EventType.COLUMN_LOADED ? aEvent.loadedColumns() : -1;
		final int steps = aEvent.totalColumns();
		// The fields and the status line are updated on the EDT only. The loading thread merely
		// posts the values.
		SwingUtilities.invokeLater(() -> step(stepsDone, steps));
		final Future<?> r = result;
		// A return value of 1 asks the loader to stop once the watched computation is already
		// done, for example after it was cancelled.
		return r != null && r.isDone() ? 1 : 0;
	}

	private void step(int aDone, int aTotal) {
		// Steps posted before finish may still arrive afterwards. They are dropped so they cannot
		// overwrite the final status.
		if (finished) {
			return;
		}
		// A total of 0 or less means unknown, so the last known total is kept.
		if (aTotal > 0) {
			total = aTotal;
		}
		if (aDone >= 0) {
			done = aDone;
		}
		show();
	}

	private void show() {
		if (!finished) {
			ui.setStatusText(text(what, done, total, (System.nanoTime() - startNanos) / 1_000_000_000));
		}
	}

	/**
	 * The status line: the step the run is on - done + 1, capped at {@code total} - and the
	 * elapsed time in m:ss.
	 */
	static String text(String aWhat, int aDone, int aTotal, long aSeconds) {
		final var sb = new StringBuilder(aWhat);
		if (aTotal > 0) {
			// The step shown is the one in progress and is capped at the total. For example, 3
			// done of 5 shows "step 4 of 5", and 5 done of 5 shows "step 5 of 5".
			sb.append(" — step ").append(Math.min(Math.max(aDone, 0) + 1, aTotal))
					.append(" of ").append(aTotal);
		}
		// The elapsed time is shown as minutes:seconds, so 125 seconds gives "2:05". The root
		// locale keeps the digits ASCII.
		return sb.append(ELAPSED_SEPARATOR).append(aSeconds / 60).append(':')
				.append(String.format(Locale.ROOT, "%02d", aSeconds % 60)).toString();
	}

}
