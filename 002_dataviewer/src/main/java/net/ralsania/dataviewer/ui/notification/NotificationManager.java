package net.ralsania.dataviewer.ui.notification;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowStateListener;
import java.lang.System.Logger.Level;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lombok.CustomLog;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Central authority for showing {@link Notification}s. Owns:
 *
 * <ul>
 *   <li>the stack of live {@link NotificationWindow}s (bottom-right anchored),</li>
 *   <li>a FIFO pending queue capped at {@link #setMaxVisible}, and</li>
 *   <li>listeners on the anchor frame so that moving / resizing / showing it
 *       repositions (or releases) the stack accordingly.</li>
 * </ul>
 *
 * <h2>Anchor modes</h2>
 * <ul>
 *   <li>{@link AnchorMode#FRAME FRAME} (default): popups sit in the bottom-right of the
 *       anchor frame. If the frame is not yet visible (or is iconified) when {@link #show}
 *       is called, the notification is held in a <b>pre-frame queue</b> and replayed as
 *       soon as the frame appears.</li>
 *   <li>Any other mode: popups sit in the bottom-right of the default screen, inside
 *       its insets.</li>
 * </ul>
 *
 * <p>The public {@code show} and {@link #dismissAll} methods may be called from any
 * thread; the manager marshals to the EDT internally.
 *
 * <h2>Programmatic usage</h2>
 * <pre>{@code
 *   NotificationManager.reportError("Search failed", exception);
 *   NotificationManager.reportWarning("Search slow", exception);
 *
 *   NotificationManager.getInstance().show(NotificationSeverity.SUCCESS, "Copied", "Text copied");
 *   NotificationManager.getInstance().show(Notification.builder()...build());
 * }</pre>
 *
 * <h2>Anchoring to a frame</h2>
 * <pre>{@code
 *   NotificationManager.getInstance().setAnchorMode(AnchorMode.FRAME);
 *   // ... any notifications raised now are queued until the frame becomes visible
 *
 *   frame = new JFrame();
 *   NotificationManager.getInstance().setAnchorFrame(frame);
 *   frame.setVisible(true);   // pre-frame queue flushes
 * }</pre>
 *
 * <h2>Lifecycle</h2>
 * <ul>
 *   <li>{@link #dismissAll} dismisses every active popup; pending
 *       and pre-frame queues are also cleared.</li>
 * </ul>
 */
@CustomLog
public final class NotificationManager {

    private final static NotificationManager INSTANCE = new NotificationManager();

    private static final int MARGIN = 12;
    private static final int GAP = 6;
    private static final int MIN_VISIBLE_HEIGHT = 40;

    private final List<NotificationWindow> activeWindows = new ArrayList<>();
    private final Deque<Notification> pendingQueue = new ArrayDeque<>();

    /**
     * Notifications raised before the anchor frame became visible. Only used when
     * {@link AnchorMode#FRAME} is active; drained when the frame shows up. Capped to
     * avoid unbounded growth if the app fails to ever show the frame.
     */
    private final Deque<Notification> preFrameQueue = new ArrayDeque<>();
    private static final int MAX_PRE_FRAME_QUEUE = 20;

    @Getter
    @Setter
    private AnchorMode anchorMode = AnchorMode.FRAME;

    @Getter
    @Setter
    private int maxVisible = 5;
    @Getter
    private @Nullable JFrame anchorFrame;
    private @Nullable ComponentListener frameListener;
    /** Replays the pre-frame queue when the anchor frame is restored from its iconified state. */
    private final WindowStateListener frameStateListener = e -> flushPreFrameQueue();

    /** Delay handed to every active popup when the user presses a mouse button or key. */
    private static final Duration ENGAGEMENT_DELAY = Duration.ofSeconds(8);

    /** Factory for popup windows — overridable in tests. */
    private BiFunction<@Nullable Window, Notification, NotificationWindow> windowFactory =
            NotificationWindow::new;

    private NotificationManager() {
        // Registered once for the singleton's lifetime and never removed; mouse and key events
        // from every window in the application arrive here on the EDT.
        Toolkit.getDefaultToolkit()
                .addAWTEventListener(this::onUserActivity,
                        AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Forwards user engagement (mouse or key presses anywhere in the application) to
     * every active popup. All other mouse and key events are ignored.
     */
    private void onUserActivity(AWTEvent aEvent) {
        int id = aEvent.getID();
        if (id != MouseEvent.MOUSE_PRESSED && id != KeyEvent.KEY_PRESSED) {
            return;
        }
        if (activeWindows.isEmpty()) {
            return;
        }

        // Iterates over a copy because a popup reacting to activity may dismiss itself, and
        // onDismissed would then remove it from activeWindows during the loop.
        for (NotificationWindow w : new ArrayList<>(activeWindows)) {
            w.onUserActivity(ENGAGEMENT_DELAY);
        }
    }

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    // ----- public API -----

    /**
     * Convenience: build and show a notification.
     *
     * @param aSeverity severity
     * @param aTitle title
     * @param aText  body — {@code null} is converted to empty string
     */
    public void show(NotificationSeverity aSeverity, String aTitle, @Nullable String aText) {
        show(Notification.builder()
                .severity(aSeverity)
                .title(aTitle)
                .text(aText != null ? aText : "")
                .build());
    }

    /**
     * Convenience overload attaching a throwable to the notification.
     *
     * @param aSeverity  severity
     * @param aTitle     short title
     * @param aText      body; {@code null} is converted to empty string
     * @param aException the throwable to attach, or {@code null}
     */
    public void show(NotificationSeverity aSeverity, String aTitle, @Nullable String aText, @Nullable Throwable aException) {
        show(Notification.builder()
                .severity(aSeverity)
                .title(aTitle)
                .text(aText != null ? aText : "")
                .exception(aException)
                .build());
    }

    /**
     * Convenience overload letting the caller supply a custom icon.
     *
     * @param aSeverity severity
     * @param aIcon     custom icon, or {@code null}
     * @param aTitle    short title
     * @param aText     body; {@code null} is converted to empty string
     */
    public void show(NotificationSeverity aSeverity, @Nullable Icon aIcon, String aTitle, @Nullable String aText) {
        show(Notification.builder()
                .severity(aSeverity)
                .icon(aIcon)
                .title(aTitle)
                .text(aText != null ? aText : "")
                .build());
    }

    /**
     * Logs an error and shows a corresponding error notification.
     *
     * @param aTitle     short title
     * @param aException the exception to log and report
     */
    public static void reportError(String aTitle, Throwable aException) {
        report(NotificationSeverity.ERROR, aTitle, aException);
    }

    /**
     * Logs a warning and shows a corresponding warning notification.
     *
     * @param aTitle     short title
     * @param aException the exception to log and report
     */
    public static void reportWarning(String aTitle, Throwable aException) {
        report(NotificationSeverity.WARNING, aTitle, aException);
    }

    /**
     * Logs a throwable at {@code ERROR} level (for {@link NotificationSeverity#ERROR})
     * or {@code WARNING} level (otherwise) and shows the same content as a notification.
     *
     * <p>If the throwable has a cause, the cause is reported instead. Its message (or
     * {@code "(no message)"}) is used both as the log message and as the popup body,
     * and the cause is attached to the notification.
     *
     * @param aSeverity  severity
     * @param aTitle     short title
     * @param aException the exception to log and report
     */
    private static void report(NotificationSeverity aSeverity, String aTitle, Throwable aException) {

        // Only one level of cause is unwrapped; a null exception is tolerated here and then
        // reported as "(no message)".
        Throwable cause = aException != null && aException.getCause() != null
                ? aException.getCause()
                : aException;

        String message = cause != null && cause.getMessage() != null
                ? cause.getMessage()
                : "(no message)";

        // Every severity other than ERROR, including SUCCESS, is logged at WARNING.
        Level logLevel = (aSeverity == NotificationSeverity.ERROR)
                ? Level.ERROR
                : Level.WARNING;

        LOGGER.log(logLevel, message, cause);

        getInstance().show(Notification.builder()
                .severity(aSeverity)
                .title(aTitle)
                .text(message)
                .exception(cause)
                .build());
    }

    /**
     * Show a notification. Safe to call from any thread.
     *
     * <p>Routing rules:
     * <ol>
     *   <li>If {@link AnchorMode#FRAME FRAME} and the anchor frame is missing, not
     *       yet visible or iconified, the notification is parked in the pre-frame queue
     *       and will pop once the frame appears.</li>
     *   <li>Otherwise, if the active stack is at {@link #setMaxVisible capacity},
     *       the notification joins the pending queue.</li>
     *   <li>Otherwise it is shown immediately.</li>
     * </ol>
     *
     * @param aNotification the notification to display
     */
    public void show(Notification aNotification) {
        // All state in this class is touched only on the EDT; calls from other threads re-enter
        // here through invokeLater, so their relative order is kept.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> show(aNotification));
            return;
        }

        // Anything raised while the frame is missing, hidden or iconified waits here, even when it
        // would otherwise fit on screen.
        if (anchorMode == AnchorMode.FRAME && !isAnchorFrameVisible()) {
            enqueuePreFrame(aNotification);
            return;
        }

        // Frame just became available (or we're not anchored to a frame): flush anything we held.
        flushPreFrameQueue();

        // Popups that are over capacity wait in FIFO order and are released one by one through
        // onDismissed and showPending.
        if (activeWindows.size() >= maxVisible) {
            pendingQueue.addLast(aNotification);
            return;
        }
        displayNotification(aNotification);
    }

    // ----- internal -----

    /**
     * Creates the popup, attaches the dismiss callback and repositions the stack.
     * <p>If the popup cannot be displayed (e.g. a {@link RuntimeException} strikes while
     * building or showing the window), the notification is dropped: the failure is
     * logged and a partially-built window is removed from the active stack and disposed.
     * This way a single broken {@link Notification} cannot take the rest of the
     * notification stack down with it.
     */
    private void displayNotification(Notification aNotification) {
        // In screen mode the popups have no owner window, so they are not tied to the frame's
        // visibility.
        Window owner = (anchorMode == AnchorMode.FRAME) ? anchorFrame : null;
        // Held outside the try so the catch can still remove and dispose a window that was created
        // before the failure.
        NotificationWindow window = null;
        try {
            NotificationWindow w = windowFactory.apply(owner, aNotification);
            window = w;
            w.setDismissCallback(() -> onDismissed(w));
            // The window is added before repositionAll so it is included in the layout, and it is
            // positioned before fadeIn makes it visible.
            activeWindows.add(w);
            ensureFrameListener();
            repositionAll();
            w.fadeIn();
        } catch (RuntimeException re) {
            LOGGER.log(Level.WARNING, "Cannot show the notification \"" + aNotification.getTitle() + "\": " + aNotification.getText(), re);
            if (window != null) {
                activeWindows.remove(window);
                window.dispose();
            }
        }
    }

    private void onDismissed(NotificationWindow aWindow) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> onDismissed(aWindow));
            return;
        }

        // Removing a window that is not in the list is a no-op, so a repeated dismiss callback
        // only triggers a harmless relayout.
        activeWindows.remove(aWindow);
        repositionAll();
        showPending();
    }

    private void showPending() {
        // A failed displayNotification does not grow activeWindows, so the loop moves on to the
        // next pending entry instead of stalling.
        while (!pendingQueue.isEmpty() && activeWindows.size() < maxVisible) {
            displayNotification(pendingQueue.pollFirst());
        }
    }

    /** Test seam: swap the window factory. Package-private on purpose. */
    void setWindowFactory(BiFunction<@Nullable Window, Notification, NotificationWindow> aFactory) {
        this.windowFactory = aFactory;
    }

    /** Test accessor. */
    int pendingQueueSize() {
        return pendingQueue.size();
    }

    /**
     * Recomputes positions. The newest popup sits at the bottom. When the stacked total
     * exceeds the anchor height the older windows overlap upward, keeping at least
     * {@link #MIN_VISIBLE_HEIGHT} pixels visible per popup.
     */
    void repositionAll() {
        if (activeWindows.isEmpty()) {
            return;
        }

        Rectangle anchorBounds = getAnchorBounds();
        int anchorRight = anchorBounds.x + anchorBounds.width - MARGIN;
        int anchorBottom = anchorBounds.y + anchorBounds.height - MARGIN;
        int availableHeight = anchorBounds.height - 2 * MARGIN;

        int totalHeight = 0;
        for (NotificationWindow w : activeWindows) {
            totalHeight += w.getHeight();
        }
        // One GAP between each pair of popups; the early return above guarantees at least one
        // window, so this never goes negative.
        totalHeight += (activeWindows.size() - 1) * GAP;

        int effectiveGap = GAP;
        // Only the overflow case with at least two popups changes the gap; a single popup that is
        // too tall is left to the top clamp in the loop.
        if (totalHeight > availableHeight && activeWindows.size() > 1) {
            int newestHeight = activeWindows.getLast().getHeight();
            int remainingHeight = availableHeight - newestHeight;
            int olderCount = activeWindows.size() - 1;
            // Example: an anchor 600 high gives availableHeight 576. Three popups 250 high each
            // give a total of 762, so this branch runs. remainingHeight is 326 and olderCount is
            // 2. The first term is 40 - 250 = -210 and the second is (326 - 500) / 2 = -87. The
            // clamp on the next line then lifts the gap to 40. The result is never below
            // MIN_VISIBLE_HEIGHT.
            effectiveGap = Math.max(MIN_VISIBLE_HEIGHT - getAverageHeight(activeWindows.subList(0, olderCount)),
                    (remainingHeight - sumHeights(activeWindows.subList(0, olderCount))) / Math.max(1, olderCount));
            effectiveGap = Math.max(effectiveGap, MIN_VISIBLE_HEIGHT);
        }

        int y = anchorBottom;
        boolean overlapping = totalHeight > availableHeight;

        // Walks from newest (last in the list) to oldest, so the newest popup gets the bottom slot
        // and each older one is placed above it.
        for (int i = activeWindows.size() - 1; i >= 0; i--) {
            NotificationWindow w = activeWindows.get(i);
            int windowX = anchorRight - w.getWidth();
            int windowY = y - w.getHeight();
            // Keeps every popup's top edge at least MARGIN below the anchor's top, so when the
            // stack overflows the oldest popups pile up at the top edge instead of leaving the
            // anchor area.
            windowY = Math.max(anchorBounds.y + MARGIN, windowY);
            w.setLocation(windowX, windowY);

            // The oldest popup (i == 0) has nothing above it, so it never needs the overlap
            // adjustment.
            if (overlapping && i > 0) {
                y = windowY - GAP;
                int visiblePortion = Math.max(MIN_VISIBLE_HEIGHT, effectiveGap);
                // The larger of the two candidates wins, so the next popup overlaps the one just
                // placed and never sits above the plain stacking position.
                y = Math.max(y, windowY + w.getHeight() - visiblePortion - GAP);
            } else {
                y = windowY - GAP;
            }
        }
    }

    private Rectangle getAnchorBounds() {
        // Unlike isAnchorFrameVisible, an iconified but visible frame still supplies the bounds
        // here.
        if (anchorMode == AnchorMode.FRAME && anchorFrame != null && anchorFrame.isVisible()) {
            return anchorFrame.getBounds();
        }
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration();
        Rectangle screenBounds = gc.getBounds();
        // Screen insets exclude areas such as taskbars, so popups in screen mode stay inside the
        // usable area.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(
                screenBounds.x + insets.left,
                screenBounds.y + insets.top,
                screenBounds.width - insets.left - insets.right,
                screenBounds.height - insets.top - insets.bottom);
    }

    private boolean isAnchorFrameVisible() {
        return anchorFrame != null && anchorFrame.isVisible()
                && (anchorFrame.getExtendedState() & Frame.ICONIFIED) == 0;
    }

    /**
     * Sets (or clears) the anchor frame. Detaches the listener from the previous frame
     * and, if notifications are waiting in the pre-frame queue, attaches a listener to
     * the new frame and replays the queue if the frame is already visible.
     *
     * @param aFrame the frame to use, or {@code null}
     */
    public void setAnchorFrame(@Nullable JFrame aFrame) {
        // Setting the same frame again returns early, so its listener stays attached.
        if (aFrame == anchorFrame) {
            return;
        }
        if (anchorFrame != null && frameListener != null) {
            anchorFrame.removeComponentListener(frameListener);
            anchorFrame.removeWindowStateListener(frameStateListener);
        }
        // Cleared so that ensureFrameListener attaches a fresh listener to the new frame instead
        // of treating the old one as still present.
        frameListener = null;
        anchorFrame = aFrame;
        // With an empty pre-frame queue no listener is attached yet; the first display or
        // pre-frame enqueue attaches it later.
        if (!preFrameQueue.isEmpty()) {
            ensureFrameListener();
            flushPreFrameQueue();
        }
    }

    /** Test accessor: how many notifications are currently parked waiting for the frame. */
    int preFrameQueueSize() {
        return preFrameQueue.size();
    }

    /**
     * Snapshot of the currently visible notifications, in the order they were shown
     * ({@code [0]} is the oldest, stacked topmost). Returns a copy.
     *
     * @return a new list of active notifications
     */
    List<Notification> visibleNotifications() {
        List<Notification> out = new ArrayList<>();
        for (NotificationWindow w : activeWindows) {
            out.add(w.getNotification());
        }
        return out;
    }

    private void enqueuePreFrame(Notification aNotification) {
        // At MAX_PRE_FRAME_QUEUE (20) entries, newer notifications are dropped and the older ones
        // are kept.
        if (preFrameQueue.size() >= MAX_PRE_FRAME_QUEUE) {
            LOGGER.log(Level.WARNING,
                    "Discarding pre-frame notification \"{0}\": more than {1} were "
                            + "raised before the anchor frame became visible.",
                    aNotification.getTitle(), MAX_PRE_FRAME_QUEUE);
            return;
        }
        preFrameQueue.addLast(aNotification);
        // The listeners' componentShown and windowStateChanged callbacks replay the queue once the
        // frame appears or is restored.
        ensureFrameListener();
    }

    private void flushPreFrameQueue() {
        if (preFrameQueue.isEmpty()) {
            return;
        }
        // Also guards calls from componentShown while the frame is iconified; the queue stays
        // intact until the frame is restored.
        if (anchorMode == AnchorMode.FRAME && !isAnchorFrameVisible()) {
            return;
        }
        // The queue is copied and cleared before anything is displayed, so a re-entrant show
        // during the loop cannot see or replay these entries a second time.
        List<Notification> held = new ArrayList<>(preFrameQueue);
        preFrameQueue.clear();
        for (Notification n : held) {
            // Held entries keep their order; any that do not fit join the end of the pending queue
            // behind entries already waiting there.
            if (activeWindows.size() >= maxVisible) {
                pendingQueue.addLast(n);
            } else {
                displayNotification(n);
            }
        }
    }

    private void ensureFrameListener() {
        // The listeners are attached at most once per anchor frame and only in FRAME mode; they are
        // cleared again only by setAnchorFrame.
        if (anchorMode != AnchorMode.FRAME || anchorFrame == null || frameListener != null) {
            return;
        }
        frameListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                flushPreFrameQueue();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                repositionAll();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                repositionAll();
            }
        };
        anchorFrame.addComponentListener(frameListener);
        anchorFrame.addWindowStateListener(frameStateListener);
    }

    /** Dismisses every visible notification and clears the pending and pre-frame queues. */
    public void dismissAll() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::dismissAll);
            return;
        }
        // The queues are cleared first; otherwise each dismiss callback would run showPending and
        // pull queued notifications onto the screen.
        pendingQueue.clear();
        preFrameQueue.clear();
        // Each dismiss may remove its window from activeWindows through the callback, so the loop
        // runs over a copy.
        List<NotificationWindow> copy = new ArrayList<>(activeWindows);
        for (NotificationWindow w : copy) {
            w.dismiss();
        }
    }

    private int sumHeights(List<NotificationWindow> aWindows) {
        int sum = 0;
        for (NotificationWindow w : aWindows) {
            sum += w.getHeight();
        }
        return sum;
    }

    private int getAverageHeight(List<NotificationWindow> aWindows) {
        if (aWindows.isEmpty()) {
            return 0;
        }
        // Integer division rounds down; an empty list yields 0 instead of dividing by zero.
        return sumHeights(aWindows) / aWindows.size();
    }
}
