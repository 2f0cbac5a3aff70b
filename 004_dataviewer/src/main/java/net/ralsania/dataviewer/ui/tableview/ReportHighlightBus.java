package net.ralsania.dataviewer.ui.tableview;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/**
 * Singleton carrying cross-window highlight state, keyed by <b>library URI</b>. Publishers post the visible cell set
 * for a library; listeners registered for that library URI are notified.
 *
 * <h3>Listener discipline</h3>
 *
 * Listeners are invoked on the AWT EDT. {@link #register} / {@link #unregister} / {@link #current} /
 * {@link #hasVisibleForMember} must be called on the EDT too; they throw {@link IllegalStateException} otherwise.
 *
 * <h3>Semantics of {@code publish(uri, null)}</h3>
 *
 * null = "no filter active for this Library" &mdash; consumers should clear any existing filter for that URI. An empty
 * Set = "filter active, no cells match". The two cases are distinguishable.
 */
public final class ReportHighlightBus {

    private static final ReportHighlightBus INSTANCE = new ReportHighlightBus();

    /**
     * Access singleton.
     *
     * @return The singleton instance.
     */
    public static ReportHighlightBus getInstance() {
        return INSTANCE;
    }

    /** libraryUri &rarr; live listeners subscribed for that URI. EDT-only access. */
    private final Map<String, List<ReportHighlightListener>> listenersByLib     = new HashMap<>();
    /** libraryUri &rarr; most recently published cell set (no entry = no filter). EDT-only access. */
    private final Map<String, Set<CellKey>>                  currentState       = new HashMap<>();
    /**
     * Library-agnostic callbacks fired on every {@link #publish} (after registry bookkeeping), for components that
     * should update on any filter change rather than only on their own library.
     */
    private final List<Runnable>                             globalListeners    = new CopyOnWriteArrayList<>();

    private ReportHighlightBus() {
        // singleton
    }

    /**
     * Subscribes a listener to state changes for {@code aLibraryUri}. If a state has already been published for that
     * URI, the listener fires immediately with the current Set. Null arguments are ignored.
     *
     * <p>
     * <b>EDT-only.</b>
     *
     * @param aLibraryUri
     *            Library URI to subscribe to.
     * @param aListener
     *            Listener to receive {@code (libraryUri, cells)} notifications.
     * @throws IllegalStateException
     *             if invoked off the EDT.
     */
    public void register(final String aLibraryUri, final ReportHighlightListener aListener) {
        // Null arguments return before the EDT check, so a null call from any thread is silently
        // ignored rather than throwing.
        if (aLibraryUri == null || aListener == null) {
            return;
        }
        assertEdt();
        listenersByLib.computeIfAbsent(aLibraryUri, s -> new CopyOnWriteArrayList<>()).add(aListener);
        final Set<CellKey> state = currentState.get(aLibraryUri);
        // Replays the last published state so a late subscriber starts in sync; with no state, or
        // a cleared one, it fires nothing.
        if (state != null) {
            aListener.onHighlightChanged(aLibraryUri, state);
        }
    }

    /**
     * Removes a previously registered listener. No-op if absent or if an argument is null.
     *
     * <p>
     * <b>EDT-only.</b>
     *
     * @param aLibraryUri
     *            The library URI the listener had subscribed under.
     * @param aListener
     *            The listener to remove.
     * @throws IllegalStateException
     *             if invoked off the EDT.
     */
    public void unregister(final String aLibraryUri, final ReportHighlightListener aListener) {
        if (aLibraryUri == null || aListener == null) {
            return;
        }
        assertEdt();
        final List<ReportHighlightListener> list = listenersByLib.get(aLibraryUri);
        if (list != null) {
            list.remove(aListener);
            // Empty lists are removed so the map does not keep entries for libraries nobody
            // listens to.
            if (list.isEmpty()) {
                listenersByLib.remove(aLibraryUri);
            }
        }
    }

    /**
     * Publishes a new cell set for {@code aLibraryUri}. {@code aVisible == null} means <em>clear any filter you have
     * for this Library</em>; an empty Set means <em>filter active with no matches</em>.
     *
     * <p>
     * Dispatch is normalised to the EDT: if called from the EDT, listeners run synchronously; from any other thread the
     * dispatch is posted via {@link SwingUtilities#invokeLater}. A null {@code aLibraryUri} is ignored.
     *
     * @param aLibraryUri
     *            Library URI the publish targets.
     * @param aVisible
     *            Visible cell coordinates, or {@code null} for a clear event.
     */
    public void publish(final String aLibraryUri, final @Nullable Set<CellKey> aVisible) {
        // Unlike register, publish has no EDT check; any thread may call it because all state
        // changes happen inside the dispatched runnable.
        if (aLibraryUri == null) {
            return;
        }
        // State is updated before listeners run, so a listener calling current or
        // hasVisibleForMember already sees the new set.
        final Runnable dispatch = () -> {
            if (aVisible == null) {
                currentState.remove(aLibraryUri);
            } else {
                // The set is wrapped, not copied, so later changes by the publisher to the same
                // set show through the stored view.
                currentState.put(aLibraryUri, Collections.unmodifiableSet(aVisible));
            }
            final List<ReportHighlightListener> list = listenersByLib.get(aLibraryUri);
            if (list != null && !list.isEmpty()) {
                for (final ReportHighlightListener l : list) {
                    // Listeners receive the caller's set itself, not the unmodifiable wrapper kept
                    // in currentState, and null for a clear.
                    l.onHighlightChanged(aLibraryUri, aVisible);
                }
            }
            for (final Runnable r : globalListeners) {
                r.run();
            }
        };
        // On the EDT dispatch is synchronous, so state is updated before publish returns; off the
        // EDT it is only queued.
        if (SwingUtilities.isEventDispatchThread()) {
            dispatch.run();
        } else {
            SwingUtilities.invokeLater(dispatch);
        }
    }

    /**
     * Registers a global callback fired on every {@link #publish}. Pair with {@link #removeGlobalListener} to avoid
     * leaking the closure.
     *
     * @param aListener
     *            The callback to add (may be {@code null}, ignored).
     */
    public void addGlobalListener(final Runnable aListener) {
        if (aListener != null) {
            globalListeners.add(aListener);
        }
    }

    /**
     * Removes a global callback added via {@link #addGlobalListener}. No-op if absent.
     *
     * @param aListener
     *            The callback to remove.
     */
    public void removeGlobalListener(final Runnable aListener) {
        // A null argument finds no match in the list and is a no-op.
        globalListeners.remove(aListener);
    }

    /**
     * Most-recently published cell set for {@code aLibraryUri}, or {@code null} when no filter is active for that URI.
     *
     * <p>
     * <b>EDT-only.</b>
     *
     * @param aLibraryUri
     *            Library URI to query.
     * @return The current cell set, or {@code null} if no filter is active for that URI.
     * @throws IllegalStateException
     *             if invoked off the EDT.
     */
    public @Nullable Set<CellKey> current(final String aLibraryUri) {
        assertEdt();
        return currentState.get(aLibraryUri);
    }

    /**
     * Whether the current highlight state for {@code aLibraryUri} keeps at least one cell on {@code aMemberName}. An
     * <em>inactive</em> state (no entry published, or cleared by publishing {@code null}) matches every member. An
     * active state matches a member iff at least one published {@link CellKey} carries a matching
     * {@link CellKey#memberName()} (compared against the upper-cased {@code aMemberName}).
     *
     * <p>
     * <b>EDT-only.</b>
     *
     * @param aLibraryUri
     *            Library URI whose state to evaluate.
     * @param aMemberName
     *            Member name; upper-cased before comparison.
     * @return {@code true} when no filter is active OR at least one highlighted cell sits on {@code aMemberName};
     *         {@code false} when a filter is active and {@code aMemberName} is null or carries zero matching cells.
     * @throws IllegalStateException
     *             if invoked off the EDT.
     */
    public boolean hasVisibleForMember(final String aLibraryUri, final String aMemberName) {
        assertEdt();
        final Set<CellKey> state = currentState.get(aLibraryUri);
        // A missing entry means no filter, so every member counts as visible; an empty set instead
        // means no member is visible.
        if (state == null) {
            return true; // No filter active for this Library: every member matches.
        }
        if (aMemberName == null) {
            return false;
        }
        // Locale.ROOT keeps upper-casing stable regardless of the default locale; published member
        // names must already be upper case to match.
        final String needle = aMemberName.toUpperCase(Locale.ROOT);
        for (final CellKey k : state) {
            if (needle.equals(k.memberName())) {
                return true;
            }
        }
        return false;
    }

    private static void assertEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "ReportHighlightBus state mutations must run on the AWT EDT");
        }
    }
}
