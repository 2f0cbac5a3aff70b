package net.ralsania.dataviewer.ui;

import java.awt.Window;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import lombok.Generated;

/**
 * Forces the JVM to exit if it is still alive a grace period after the main window closed.
 *
 * <p>A daemon thread sleeps for the grace period; if it is not interrupted and the JVM has not
 * gone down by then, it logs the displayable windows and non-daemon threads left over and calls
 * the exit action with status {@code 0}.
 */
final class ExitWatchdog {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(ExitWatchdog.class.getName());

	/**
	 * Default time the JVM gets to go down on its own.
	 */
	static final Duration DEFAULT_GRACE = Duration.ofSeconds(20);

	static final String THREAD_NAME = "ExitWatchdog";

	private ExitWatchdog() {
		// no instances.
	}

	/**
	 * Starts the watchdog with the default grace period and {@link System#exit}.
	 */
	static Thread start() {
		return start(DEFAULT_GRACE, System::exit);
	}

	/**
	 * Starts the watchdog with injectable timing and exit action, e.g. for tests.
	 */
	static Thread start(final Duration aGrace, final IntConsumer aExit) {
		final var t = new Thread(() -> {
			try {
				Thread.sleep(aGrace);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			LOGGER.log(System.Logger.Level.WARNING,
					"JVM still alive {0} s after the main window closed; forcing exit. "
							+ "{1}",
					aGrace.toSeconds(), describeLeftovers());
			aExit.accept(0);
		}, THREAD_NAME);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Describes the displayable windows and the live non-daemon threads that are still around.
	 */
	static String describeLeftovers() {
		final List<String> windows = new ArrayList<>();
		for (var w : Window.getWindows()) {
			if (w.isDisplayable()) {
				windows.add(w.getClass().getName() + "[name=" + w.getName() + ", visible="
						+ w.isVisible() + "]");
			}
		}
		final List<String> threads = new ArrayList<>();
		for (var t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && !t.isDaemon()) {
				threads.add(t.getName());
			}
		}
		return "Displayable windows: " + windows + "; non-daemon threads: " + threads;
	}
}
