package net.ralsania.dataviewer.ui.find;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.AsyncSupport;

import org.jspecify.annotations.Nullable;

/**
 * This handler delivers events to the list of registered {@link EventListener}. It is utility class which can
 * be used as the helper class set and deliver events to the {@link EventListener} by the processor owning an
 * instance of this class.
 *
 * Each instance of this class knows its listeners interface type and the event to be delivered, but is not a listener
 * itself. The given {@link #fireOnListener} is the method which delivers the event to a given listener. The same
 * consumer is used for each delivery to any listener instance.
 *
 * @param <L> the type of the {@link EventListener}
 * @param <E> The {@link EventObject} type to send to the {@link EventListener}
 */
public class EventListenerHandler<L extends EventListener, E extends EventObject> implements IEventHandlerView<L, E> {

	private static final System.Logger LOGGER = System.getLogger(EventListenerHandler.class.getName());

	private List<L> listeners = Collections.emptyList();

	/** Counter of the event deliveries currently in progress */
	private final AtomicInteger working = new AtomicInteger(0);

	/** Handling is set to true, unless there is a specific reason for another mode */
	@Setter
	@Getter
	private boolean ignoreExceptions = true;

	@Setter
	@Getter
	private boolean fireParallel = false;

	/** When true, events are delivered without waiting for the listeners to finish */
	@Setter
	@Getter
	private boolean fireAsync = false;

	@Setter
	@Getter
	@NonNull
	private Executor executor = ForkJoinPool.commonPool();

	/** This optional handler is called in case of a listener error and can for instance log the exception */
	@Setter
	@Getter
	@Nullable
	private Consumer<Throwable> exceptionHandler;

	private final BiConsumer<L, E> fireOnListener;

	/**
	 * Creates the event handler instance.
	 *
	 * @param aFireMethod the method to be called to fire the event on the given listener instance, must not be null!
	 */
	public EventListenerHandler(final BiConsumer<L, E> aFireMethod) {
		super();
		this.fireOnListener = aFireMethod;
	}

	@Override
	public boolean isWorking() {
		return working.get() > 0;
	}

	@Override
	public synchronized boolean addListener(final L aListener) {
		boolean res = false;

		if (aListener != null) {
			// Copy-on-write: the list is replaced, never changed in place, so a delivery iterating
			// the old list is not disturbed by concurrent add or remove. Duplicates are accepted
			// and then receive each event once per registration.
			List<L> newListeners = new ArrayList<>(listeners);
			res = newListeners.add(aListener);
			listeners = Collections.unmodifiableList(newListeners);
		}

		return res;
	}

	@Override
	public synchronized boolean removeListener(final L aListener) {
		boolean res = false;

		if (aListener != null && containsListeners()) {
			List<L> newListeners = new ArrayList<>(listeners);
			// Removes only the first occurrence of a listener registered more than once.
			res = newListeners.remove(aListener);
			listeners = Collections.unmodifiableList(newListeners);
		}

		return res;
	}

	@Override
	public List<L> getListeners() {
		if (listeners == null) {
			return Collections.emptyList();
		} else {
			return listeners;
		}
	}

	@Override
	public boolean containsListeners() {
		return getListenerCount() > 0;
	}

	@Override
	public int getListenerCount() {
		// Reads the field without locking; the list reference is swapped whole, so this sees
		// either the old or the new list.
		return listeners.size();
	}

	protected synchronized void setWorking(final boolean aFlag) {
		if (aFlag) {
			working.incrementAndGet();
		} else if (working.decrementAndGet() < 0) {
			LOGGER.log(System.Logger.Level.ERROR, "Invalid status of working indicator!");
			// Clamps atomically, so a concurrent increment between the decrement and this update
			// is not lost.
			working.getAndUpdate(i -> (i < 0) ? 0 : i);
		}
	}

	protected Void handleExceptionFromFuture(final Throwable aEx) {
		if (aEx == null) {
			return null;
		}
		if (isIgnoreExceptions()) {
			LOGGER.log(System.Logger.Level.ERROR, aEx.getMessage(), aEx);
		}
		return null;
	}

	public void fireEvent(final @NonNull E aEvent) {
		if (getListenerCount() == 0) {
			return;
		}

		// With async delivery the count drops again as soon as the work is queued, so isWorking
		// reports only the time spent in this method, not the running listeners.
		this.setWorking(true);

		try {
			// Parallel mode takes precedence; fireAsync then only controls whether
			// fireEventParallel waits.
			if (isFireParallel()) {
				fireEventParallel(aEvent);
			} else if (isFireAsync()) {
				// Do not use a wait for all futures at the end, just enqueue the handling async for later execution
				final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> fireEventSerialized(aEvent), executor)
						.exceptionally(ex -> {
							LOGGER.log(System.Logger.Level.WARNING, "async event delivery failed", ex);
							return null;
						});
				// The returned future is deliberately not awaited
				AsyncSupport.fireAndForget(future);
			} else {
				fireEventSerialized(aEvent);
			}
		} finally {
			this.setWorking(false);
		}
	}

	/**
	 * Fires the given {@link EventObject} instance to all registered listeners in sequence.
	 *
	 * @param aEvent the {@link EventObject} to send to the listeners
	 */
	protected void fireEventSerialized(final E aEvent) {
		for (L element : getListeners()) {
			this.fireEventOnListener(element, aEvent);
		}
	}

	/**
	 * Fires the given {@link EventObject} instance in parallel to all registered listeners.
	 *
	 * @param aEvent the {@link EventObject} to send to the listeners
	 */
	protected void fireEventParallel(final E aEvent) {
		// Takes one snapshot so the array size and the indices stay consistent even if listeners
		// change meanwhile.
		List<L> snapshot = getListeners();
		// Generic array creation requires the raw CompletableFuture type
		@SuppressWarnings({ "unchecked", "rawtypes" })
		CompletableFuture<Void>[] futures = new CompletableFuture[snapshot.size()];

		for (int i = 0; i < snapshot.size(); i++) {
			final L listener = snapshot.get(i);
			CompletableFuture<Void> f = CompletableFuture.runAsync(() -> fireEventOnListener(listener, aEvent), executor);
			// Ignore exceptions if so requested
			if (isIgnoreExceptions()) {
				// The failure is already reported in fireEventOnListener; this only keeps allOf
				// from completing exceptionally.
				f = f.exceptionally(this::handleExceptionFromFuture);
			}
			futures[i] = f;
		}

		if (isFireAsync()) {
			// Do not wait for the listeners to finish
			return;
		}

		try {
			// Wait for completion of all event handling!
			CompletableFuture.allOf(futures).get();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			if (!isIgnoreExceptions()) {
				throw new IllegalStateException("Interrupted while waiting for listeners", ex);
			}
		} catch (ExecutionException ex) {
			// Only reached when exceptions are not ignored, since otherwise every future was made
			// to complete normally.
			if (!isIgnoreExceptions()) {
				throw new IllegalStateException("Listener failed", ex);
			}
		}

	}

	/**
	 * Send the given event object to the given listener instance.
	 *
	 * @param aListener the listener to send the event object
	 * @param aEvent the event object to be sent
	 */
	protected void fireEventOnListener(final L aListener, final E aEvent) {
		try {
			if (fireOnListener != null) {
				// A null fire method makes every delivery a no-op instead of failing.
				this.fireOnListener.accept(aListener, aEvent);
			}
		} catch (RuntimeException ex) {
			// Log the failure and pass it to the optional exception handler
			final System.Logger.Level l = isIgnoreExceptions() ? System.Logger.Level.DEBUG : System.Logger.Level.ERROR;
			LOGGER.log(l, ex.getMessage(), ex);
			if (this.exceptionHandler != null) {
				try {
					// A failing exception handler must not hide the listener failure, so its own
					// error is only logged.
					exceptionHandler.accept(ex);
				} catch (Throwable ex2) {
					LOGGER.log(System.Logger.Level.ERROR, ex2.getMessage(), ex2);
				}
			}
			if (!isIgnoreExceptions()) {
				// Rethrowing stops the serialized loop, so later listeners do not receive this
				// event.
				throw ex;
			}
		}
	}

}
