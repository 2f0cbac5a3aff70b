package net.ralsania.dataviewer.ui.find;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * View to an event handling class maintaining a list of listeners.
 * The firing of events may take place asynchronously or parallel.
 *
 * @param <L> EventListenerClass
 * @param <E> EventObject of event to fire
 */
public interface IEventHandlerView<L extends EventListener, E extends EventObject> {
	
	/**
	 * Adds a listener to the list that's notified each time an event is fired.
	 *
	 * @param aListener        the aListener to be added
	 *
	 * @return True if the list of listeners changed as a result of the call.
	 */
	boolean addListener(L aListener);

	/**
	 * Removes a listener from the list that's notified each time an event is fired.
	 *
	 * @param aListener        the listener to be removed
	 *
	 * @return True if the list of listeners changed as a result of the call.
	 */
	boolean removeListener(L aListener);

	/**
	 * Returns all listeners maintained by this handler.
	 *
	 * @return List
	 *            all contained listeners
	 */
	List<L> getListeners();

	/**
	 * Returns true if the handler has at least one listener.
	 *
	 * @return boolean
	 *            True if the handler has at least one listener
	 */
	boolean containsListeners();

	/**
	 * Returns size of listener list.
	 *
	 * @return int
	 *            Size of listener list
	 */
	int getListenerCount();
	
	/**
	 * Checks, if the handler is currently firing events.
	 * @return true, if firing is in progress
	 */
	boolean isWorking();
}
