package net.ralsania.dataviewer.ui.find;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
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

import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.AsyncSupport;

import org.jspecify.annotations.Nullable;

/**
 * Maintains a list of listeners and fires events on them, serialized, asynchronously or in parallel.
 *
 * @param <L>            Type of EventListener
 * @param <E>            Type of EventObject
 */
public class EventListenerHandler<L extends EventListener, E extends EventObject> implements IEventHandlerView<L, E> {
	private @Generated static final Logger LOGGER = System.getLogger(EventListenerHandler.class.getName());

	private List<L> listeners = Collections.emptyList();
	private AtomicInteger working = new AtomicInteger(0);
	private @Getter @Setter boolean ignoreExceptions = true;
	private @Getter @Setter boolean fireParallel = false;
	private @Getter @Setter boolean fireAsync = false;
	private @Getter @Setter @NonNull Executor executor = ForkJoinPool.commonPool();
	private @Getter @Setter @Nullable Consumer<Throwable> exceptionHandler;
	private final BiConsumer<L,E> fireOnListener;

	public EventListenerHandler(BiConsumer<L,E> aFireMethod) {
		fireOnListener = aFireMethod;
	}
	
	@Override
	public boolean isWorking() {
		return working.get() > 0;
	}

	@Override
	public synchronized boolean addListener(L aListener) {
		if (aListener == null) {
			return false;
		}
		List<L> newListeners = new ArrayList<>(listeners);
		final var res = newListeners.add(aListener);
		listeners = Collections.unmodifiableList(newListeners);
		return res;
	}

	@Override
	public synchronized boolean removeListener(L aListener) {
		if (aListener != null && containsListeners()) {
			List<L> newListeners = new ArrayList<>(listeners);
			final var res = newListeners.remove(aListener);
			listeners = Collections.unmodifiableList(newListeners);
			return res;
		}
		return false;
	}

	@Override
	public List<L> getListeners() {
		if (listeners == null) {
			return Collections.emptyList();
		}
		return listeners;
	}

	@Override
	public boolean containsListeners() {
		return getListenerCount() > 0;
	}

	@Override
	public int getListenerCount() {
		return listeners.size();
	}

	protected synchronized void setWorking(boolean aFlag) {
		if (aFlag) {
			working.incrementAndGet();
		} else if (working.decrementAndGet() < 0) {
			LOGGER.log(Level.ERROR, "Invalid status of working indicator!");
			working.getAndUpdate(i -> i < 0 ? 0 : i);
		}
	}
	
	protected Void handleExceptionFromFuture(Throwable aEx) {
		if (aEx == null) {
			return null;
		}
		if (isIgnoreExceptions()) {
			LOGGER.log(Level.ERROR, aEx.getMessage(), aEx);
		}
		return null;
	}
	
	public void fireEvent(@NonNull E aEvent) {
		if (getListenerCount() == 0) {
			return;
		}
		setWorking(true);
		try {
			if (isFireParallel()) {
				fireEventParallel(aEvent);
			}
			else if (isFireAsync()) {
				AsyncSupport.fireAndForget(CompletableFuture.runAsync(()->fireEventSerialized(aEvent), executor).exceptionally(ex -> {
					LOGGER.log(Level.WARNING, "async event delivery failed", ex);
					return null;
				}));
			}
			else {
				fireEventSerialized(aEvent);
			}
		} finally {
			setWorking(false);
		}
	}
	
	protected void fireEventSerialized(E aEvent) {
		for (final var element : getListeners()) {
			fireEventOnListener(element, aEvent);
		}
	}
	
	protected void fireEventParallel(E aEvent) {
		final var snapshot = getListeners();
		@SuppressWarnings("unchecked")
		final CompletableFuture<Void>[] futures = new CompletableFuture[snapshot.size()];
		for (int i = 0; i < snapshot.size(); i++) {
			final L listener = snapshot.get(i);
			CompletableFuture<Void> f = CompletableFuture.runAsync(() -> fireEventOnListener(listener, aEvent), executor);
			if (isIgnoreExceptions()) {
				f = f.exceptionally(this::handleExceptionFromFuture);
			}
			futures[i] = f;
		}
		if (isFireAsync()) {
			// Fire away and leave without further waiting. 
			return;
		}
		try {
			CompletableFuture.allOf(futures).get();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			if (!isIgnoreExceptions()) {
				throw new IllegalStateException("Interrupted while waiting for listeners", ex);
			}
		} catch (ExecutionException ex) {
			if (!isIgnoreExceptions()) {
				throw new IllegalStateException("Listener failed", ex);
			}
		}
	}

	protected void fireEventOnListener(L aListener, E aEvent) {
		try {
			if (fireOnListener != null) {
				fireOnListener.accept(aListener, aEvent);
			}
		} catch (RuntimeException ex) {
			final Level l = isIgnoreExceptions() ? Level.DEBUG : Level.ERROR;
			LOGGER.log(l, ex.getMessage(), ex);
			if (exceptionHandler != null) {
				try {
					exceptionHandler.accept(ex);
				} catch (Throwable ex2) {
					LOGGER.log(Level.ERROR, ex2.getMessage(), ex2);
				}
			}
			if (!isIgnoreExceptions()) {
				throw ex;
			}
		}		
	}
}
