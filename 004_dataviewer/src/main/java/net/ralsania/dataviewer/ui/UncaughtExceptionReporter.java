package net.ralsania.dataviewer.ui;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

import lombok.Generated;

import net.ralsania.dataviewer.ui.notification.Notification;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;

import org.jspecify.annotations.Nullable;

/**
 * Default uncaught-exception handler that logs the exception, shows it as an
 * error notification and then passes it on to any previously installed
 * default handler. Identical faults repeated within a short window are
 * reported only once.
 */
public final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(UncaughtExceptionReporter.class.getName());

	static final String TITLE = "Unexpected Error";
	// Identical faults within this window are reported only once.
	static final long DUPLICATE_WINDOW_MILLIS = 5_000L;
	// Cap the walk down the cause chain.
	private static final int MAX_CAUSE_DEPTH = 20;

	private final Consumer<Notification> sink;
	private final Thread.@Nullable UncaughtExceptionHandler delegate;
	private final LongSupplier clockMillis;
	private final Object lock = new Object();

	private @Nullable String lastSignature;
	private long lastReportMillis;

	UncaughtExceptionReporter(Consumer<Notification> aSink,
			Thread.@Nullable UncaughtExceptionHandler aDelegate,
			LongSupplier aClockMillis) {
		sink = aSink;
		delegate = aDelegate;
		clockMillis = aClockMillis;
	}

	/**
	 * Installs the reporter as the default uncaught-exception handler,
	 * preserving any previous default as the chain delegate.  Idempotent:
	 * a second call while our reporter is already installed is a no-op so the
	 * captured delegate is never overwritten with ourselves.
	 */
	public static void install() {
		Thread.UncaughtExceptionHandler existing = Thread.getDefaultUncaughtExceptionHandler();
		if (existing instanceof UncaughtExceptionReporter) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter(
				n -> NotificationManager.getInstance().show(n),
				existing,
				System::currentTimeMillis));
	}

	@Override
	public void uncaughtException(Thread aThread, Throwable aThrowable) {
		try {
			LOGGER.log(System.Logger.Level.ERROR, "Uncaught exception on thread \"" + aThread.getName() + "\"", aThrowable);
			if (shouldReport(aThread, aThrowable)) {
				sink.accept(buildNotification(aThrowable));
			}
		} catch (Throwable ex) {
			// Last-resort guard: nothing in here is allowed to escape.
			LOGGER.log(System.Logger.Level.ERROR, "Failed to report an uncaught exception", ex);
		} finally {
			if (delegate != null) {
				delegate.uncaughtException(aThread, aThrowable);
			}
		}
	}

	static Notification buildNotification(Throwable aThrowable) {
		return Notification.builder()
				.severity(NotificationSeverity.ERROR)
				.title(TITLE)
				.text(describe(aThrowable))
				.exception(aThrowable)
				.build();
	}

	static String describe(Throwable aThrowable) {
		Throwable current = aThrowable;
		for (int depth = 0; depth < MAX_CAUSE_DEPTH; depth++) {
			Throwable next = current.getCause();
			if (next == null || next == current) {
				break;
			}
			current = next;
		}
		String message = current.getMessage();
		return (message == null || message.isBlank()) ? current.getClass().getSimpleName() : message;
	}

	static String signature(Thread aThread, Throwable aThrowable) {
		StackTraceElement[] trace = aThrowable.getStackTrace();
		String top = trace.length > 0 ? trace[0].toString() : "";
		return aThread.getName() + '|'
				+ aThrowable.getClass().getName() + '|'
				+ aThrowable.getMessage() + '|'
				+ top;
	}

	private boolean shouldReport(Thread aThread, Throwable aThrowable) {
		String signature = signature(aThread, aThrowable);
		long now = clockMillis.getAsLong();
		synchronized (lock) {
			if (signature.equals(lastSignature) && (now - lastReportMillis) < DUPLICATE_WINDOW_MILLIS) {
				return false;
			}
			lastSignature = signature;
			lastReportMillis = now;
			return true;
		}
	}
}
