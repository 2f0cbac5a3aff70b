package net.ralsania.dataviewer.ui.notification;

import java.awt.AWTEvent;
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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lombok.CustomLog;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Singleton that manages the lifecycle of notification popups.
 *
 * <p>Notifications are displayed anchored to the bottom-right corner of either
 * the main application window or the screen, depending on {@link AnchorMode}.
 *
 * <h2>Engagement logic</h2>
 * Every mouse press or key press is forwarded to all active popups together
 * with {@link #ENGAGEMENT_DELAY}.
 *
 * <h2>Collision avoidance</h2>
 * Popups stack vertically from bottom to top (newest at the bottom). When the
 * available height is exhausted, the gap used for older popups is computed
 * with a minimum of {@value #MIN_VISIBLE_HEIGHT} px, and popups are clamped to
 * the top of the anchor area.
 *
 * <h2>Usage</h2>
 * <pre>{@code
 *   NotificationManager.getInstance().show(
 *       NotificationSeverity.WARNING, "Title", "Message text");
 *
 *   NotificationManager.getInstance().show(
 *       Notification.builder()
 *           .severity(NotificationSeverity.ERROR)
 *           .title("Save failed")
 *           .text("Could not write file.")
 *           .build());
 * }</pre>
 */
@CustomLog
public class NotificationManager {

  /**
   * Created eagerly when the class loads, so the global AWT listener is installed on first use of
   * the class.
   */
  private static final NotificationManager INSTANCE = new NotificationManager();

  private static final int MARGIN = 12;               // px from bottom-right corner
  private static final int GAP = 6;               // px vertical gap between windows
  private static final int MIN_VISIBLE_HEIGHT = 40;                // px minimum visible size of a stacked popup
  /**
   * Notifications past this count before the anchor frame shows are dropped, not queued.
   */
  private static final int MAX_PRE_FRAME_QUEUE = 20;               // bound on pre-anchor-frame queue
  private static final Duration ENGAGEMENT_DELAY = Duration.ofSeconds(8);

  @Getter
  @Setter
  private AnchorMode anchorMode = AnchorMode.FRAME;

  @Getter
  @Setter
  private int maxVisible = 5;

  private final List<NotificationWindow> activeWindows = new ArrayList<>();
  private final Deque<Notification> pendingQueue = new ArrayDeque<>();
  private final Deque<Notification> preFrameQueue = new ArrayDeque<>();

  @Getter
  private @Nullable JFrame anchorFrame;

  private @Nullable ComponentListener frameListener;

  /**
   * Flushes the pre-frame queue when the anchor frame is restored from its iconified state.
   */
  private final WindowStateListener frameStateListener = e -> flushPreFrameQueue();

  /**
   * The listener is never removed; it lives as long as the singleton.
   */
  private NotificationManager() {
    // Install global AWT event listener for key and mouse events
    Toolkit.getDefaultToolkit().addAWTEventListener(
      this::onUserActivity,
      AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
  }

  private void onUserActivity(AWTEvent aEvent) {
    int id = aEvent.getID();
    // Only presses count as activity; releases, clicks, moves and typed events are ignored.
    if (id == MouseEvent.MOUSE_PRESSED || id == KeyEvent.KEY_PRESSED) {
      if (activeWindows.isEmpty()) {
        return;
      }
      // Iterates over a copy because a popup may be dismissed, and removed from activeWindows,
      // during the callback.
      for (NotificationWindow w : new ArrayList<>(activeWindows)) {
        w.onUserActivity(ENGAGEMENT_DELAY);
      }
    }
  }

  /**
   * Returns the singleton instance.
   */
  public static NotificationManager getInstance() {
    return INSTANCE;
  }

  /* ------------------------------------------------------------------
   *  Convenience API
   * ------------------------------------------------------------------ */

  /**
   * Shows a notification without a custom icon.
   *
   * @param aSeverity severity level
   * @param aTitle notification title
   * @param aText notification text
   */
  public void show(NotificationSeverity aSeverity, String aTitle, @Nullable String aText) {
    show(Notification.builder()
      .severity(aSeverity)
      .title(aTitle)
      .text(aText != null ? aText : "")
      .build());
  }

  /**
   * Shows a notification with an exception detail section.
   *
   * @param aSeverity severity level
   * @param aTitle notification title
   * @param aText notification text
   * @param aException optional exception attached to the notification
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
   * Shows a notification with a custom icon.
   *
   * @param aSeverity severity level
   * @param aIcon icon to use, may be null
   * @param aTitle notification title
   * @param aText notification text
   */
  public void show(NotificationSeverity aSeverity, @Nullable Icon aIcon, String aTitle, @Nullable String aText) {
    show(Notification.builder()
      .severity(aSeverity)
      .icon(aIcon)
      .title(aTitle)
      .text(aText != null ? aText : "")
      .build());
  }

  /* ------------------------------------------------------------------
   *  Exception helpers
   * ------------------------------------------------------------------ */

  /**
   * Shows an error notification for an exception.
   *
   * @param aTitle notification title
   * @param aException the exception to report
   */
  public static void reportError(String aTitle, Throwable aException) {
    report(NotificationSeverity.ERROR, aTitle, aException);
  }

  /**
   * Shows a warning notification for an exception.
   *
   * @param aTitle notification title
   * @param aException the exception to report
   */
  public static void reportWarning(String aTitle, Throwable aException) {
    report(NotificationSeverity.WARNING, aTitle, aException);
  }

  /**
   * Shows a notification for an exception at the given severity.
   *
   * @param aSeverity severity level
   * @param aTitle notification title
   * @param aException the exception to report, may be null
   */
  private static void report(NotificationSeverity aSeverity, String aTitle, Throwable aException) {
    // Only one level of cause is unwrapped; the direct cause is shown and logged in place of a
    // wrapper exception.
    Throwable cause = (aException != null && aException.getCause() != null)
      ? aException.getCause()
      : aException;
    String message = (cause != null && cause.getMessage() != null)
      ? cause.getMessage() : "(no message)";
    System.Logger.Level logLevel = aSeverity == NotificationSeverity.ERROR
      ? System.Logger.Level.ERROR : System.Logger.Level.WARNING;
    LOGGER.log(logLevel, message, cause);
    NotificationManager.getInstance().show(
      Notification.builder()
        .severity(aSeverity)
        .title(aTitle)
        .text(message)
        .exception(cause)
        .build());
  }

  /* ------------------------------------------------------------------
   *  Core show / queue
   * ------------------------------------------------------------------ */

  /**
   * Shows a notification. If the maximum number of simultaneous popups has been
   * reached, the notification is queued until a slot becomes available. In
   * FRAME anchor mode, when the anchor frame is not yet visible the notification
   * is held in a small pre-frame queue (bounded at {@value #MAX_PRE_FRAME_QUEUE})
   * which is flushed when the frame becomes visible.
   *
   * @param aNotification the notification to display
   */
  public void show(Notification aNotification) {
    // All queue and window state is touched only on the event dispatch thread; calls from other
    // threads are re-posted there.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> show(aNotification));
      return;
    }
    // Checked first so that in FRAME mode nothing appears before the frame is visible and not
    // iconified; SCREEN mode skips this wait.
    if (anchorMode == AnchorMode.FRAME && !isAnchorFrameVisible()) {
      enqueuePreFrame(aNotification);
      return;
    }
    // Show anything held back while the anchor frame was not visible
    flushPreFrameQueue();
    if (activeWindows.size() >= maxVisible) {
      pendingQueue.addLast(aNotification);
      return;
    }
    displayNotification(aNotification);
  }

  private void displayNotification(Notification aNotification) {
    Window owner = anchorMode == AnchorMode.FRAME ? anchorFrame : null;
    NotificationWindow window = new NotificationWindow(owner, aNotification);
    // The dismiss callback removes the window and may promote the oldest pending notification.
    window.setDismissCallback(() -> onDismissed(window));

    // The window is added before repositioning so its size is part of the stack layout before it
    // fades in.
    activeWindows.add(window);
    ensureFrameListener();
    repositionAll();
    window.fadeIn();
  }

  private void onDismissed(NotificationWindow aWindow) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> onDismissed(aWindow));
      return;
    }
    activeWindows.remove(aWindow);
    repositionAll();

    // Promote a queued notification if there is a free slot
    if (!pendingQueue.isEmpty() && activeWindows.size() < maxVisible) {
      // Only one pending item is promoted per dismissal, matching the one slot just freed.
      displayNotification(pendingQueue.pollFirst());
    }
  }

  /* ------------------------------------------------------------------
   *  Positioning
   * ------------------------------------------------------------------ */

  /**
   * Repositions all active windows so the newest is at the bottom-right and older
   * ones are stacked upward. When the stack exceeds the available height, the
   * gap is computed with a minimum of {@value #MIN_VISIBLE_HEIGHT} px and windows
   * are clamped to the top of the anchor area.
   */
  void repositionAll() {
    if (activeWindows.isEmpty()) {
      return;
    }

    Rectangle anchorBounds = getAnchorBounds();
    // The right and bottom edges are inset by MARGIN; the newest window sits in that corner.
    int anchorRight = anchorBounds.x + anchorBounds.width - MARGIN;
    int anchorBottom = anchorBounds.y + anchorBounds.height - MARGIN;
    int availableHeight = anchorBounds.height - 2 * MARGIN;

    // Total height of all windows + their gaps
    int totalHeight = 0;
    for (NotificationWindow w : activeWindows) {
      totalHeight += w.getHeight();
    }
    // Heights include n-1 gaps; for example three windows of 80 px give 240 + 2*6 = 252 px.
    totalHeight += (activeWindows.size() - 1) * GAP;

    // Effective gap between older windows when the stack exceeds the available height
    int effectiveGap = GAP;
    // Overlap handling applies only with more than one window; a single tall window is simply
    // clamped to the top.
    if (totalHeight > availableHeight && activeWindows.size() > 1) {
      // Newest window keeps its full height; the older ones share the rest
      int newestHeight = activeWindows.getLast().getHeight();
      int remainingHeight = availableHeight - newestHeight;
      int olderCount = activeWindows.size() - 1;
      // The older windows share the height the newest one leaves; the result is then raised to at
      // least MIN_VISIBLE_HEIGHT.
      effectiveGap = Math.max(
        MIN_VISIBLE_HEIGHT - getAverageHeight(
          activeWindows.subList(0, olderCount)),
        (remainingHeight - sumHeights(activeWindows.subList(0, olderCount))) / Math.max(1, olderCount));
      // Never below MIN_VISIBLE_HEIGHT
      effectiveGap = Math.max(effectiveGap, MIN_VISIBLE_HEIGHT);
    }

    int y = anchorBottom;
    boolean overlapping = totalHeight > availableHeight;

    // Layout runs from newest (last in the list) to oldest, moving upward from the bottom edge.
    for (int i = activeWindows.size() - 1; i >= 0; i--) {
      NotificationWindow w = activeWindows.get(i);
      int windowX = anchorRight - w.getWidth();
      int windowY = y - w.getHeight();

      // Clamp to the top margin of the anchor area
      windowY = Math.max(anchorBounds.y + MARGIN, windowY);
      w.setLocation(windowX, windowY);

      if (overlapping && i > 0) {
        y = windowY - GAP;
        // Limit the next position by the visible portion of the current window
        int visiblePortion = Math.max(MIN_VISIBLE_HEIGHT, effectiveGap);
        // While overlapping, the next older window overlaps this one, never sitting above the
        // plain stacking position.
        y = Math.max(y, windowY + w.getHeight() - visiblePortion - GAP);
      } else {
        y = windowY - GAP;
      }
    }
  }

  private Rectangle getAnchorBounds() {
    // Falls back to the default screen's usable area whenever the frame is missing or hidden, even
    // in FRAME mode.
    if (anchorMode == AnchorMode.FRAME && anchorFrame != null && anchorFrame.isVisible()) {
      return anchorFrame.getBounds();
    }
    GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
      .getDefaultScreenDevice().getDefaultConfiguration();
    Rectangle screenBounds = gc.getBounds();
    // Screen insets remove areas such as taskbars so popups stay inside the usable screen area.
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    return new Rectangle(
      screenBounds.x + insets.left,
      screenBounds.y + insets.top,
      screenBounds.width - insets.left - insets.right,
      screenBounds.height - insets.top - insets.bottom);
  }

  /* ------------------------------------------------------------------
   *  Anchor frame lifecycle
   * ------------------------------------------------------------------ */

  /**
   * Returns true if the anchor frame is present, visible and not iconified.
   */
  private boolean isAnchorFrameVisible() {
    return anchorFrame != null
      && anchorFrame.isVisible()
      && (anchorFrame.getExtendedState() & JFrame.ICONIFIED) == 0;
  }

  /**
   * Sets or removes the anchor frame. If a frame listener was previously
   * installed it is removed from the old frame first. Any notifications that
   * arrived while the frame was not yet visible are flushed once a visible
   * anchor frame becomes available.
   */
  public void setAnchorFrame(@Nullable JFrame aFrame) {
    // Setting the same frame again returns early, so the listener is not removed and added twice.
    if (aFrame == this.anchorFrame) {
      return;
    }
    if (this.anchorFrame != null && this.frameListener != null) {
      this.anchorFrame.removeComponentListener(this.frameListener);
      this.anchorFrame.removeWindowStateListener(this.frameStateListener);
    }
    // The listener is cleared even when it was never installed, so ensureFrameListener will attach
    // a new one to the new frame.
    this.frameListener = null;
    this.anchorFrame = aFrame;
    if (!preFrameQueue.isEmpty()) {
      ensureFrameListener();
      flushPreFrameQueue();
    }
  }

  /**
   * Returns the number of notifications currently held in the pre-frame queue.
   */
  int preFrameQueueSize() {
    return preFrameQueue.size();
  }

  /**
   * Enqueues a pre-frame notification; when {@link #MAX_PRE_FRAME_QUEUE} is
   * already reached, the new notification is discarded and a warning is logged.
   */
  private void enqueuePreFrame(Notification aNotification) {
    if (preFrameQueue.size() >= MAX_PRE_FRAME_QUEUE) {
      LOGGER.log(System.Logger.Level.WARNING,
        "Discarding pre-frame notification \"{0}\": more than {1} were raised before the anchor frame became visible.",
        aNotification.getTitle(), MAX_PRE_FRAME_QUEUE);
      return;
    }
    preFrameQueue.addLast(aNotification);
    ensureFrameListener();
  }

  /**
   * Displays any notifications that were pre-frame-queued, subject to the normal
   * {@code maxVisible} cap. Remaining overflow is moved to {@link #pendingQueue}.
   */
  private void flushPreFrameQueue() {
    // If the frame is still hidden or iconified, the queue is kept for the componentShown or
    // windowStateChanged callback to flush later.
    if (preFrameQueue.isEmpty() || (anchorMode == AnchorMode.FRAME && !isAnchorFrameVisible())) {
      return;
    }
    // The queue is copied and cleared first so displayNotification cannot see or re-flush the
    // items being handled.
    List<Notification> held = new ArrayList<>(preFrameQueue);
    preFrameQueue.clear();
    for (Notification n : held) {
      if (activeWindows.size() >= maxVisible) {
        pendingQueue.addLast(n);
      } else {
        displayNotification(n);
      }
    }
  }

  /**
   * Installs a {@link ComponentListener} on the anchor frame so positions stay
   * correct if the frame moves, is resized, or becomes visible, and a
   * {@link WindowStateListener} that flushes the held notifications when the
   * frame is restored.
   */
  private void ensureFrameListener() {
    // A single listener of each kind per frame; they are attached only in FRAME mode and only
    // while a frame is set.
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

  /* ------------------------------------------------------------------
   *  Utilities
   * ------------------------------------------------------------------ */

  /** Dismisses all active popups and clears the pending and pre-frame queues. */
  public void dismissAll() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::dismissAll);
      return;
    }
    // The queues are cleared first; otherwise each dismissal would promote a pending notification
    // into view.
    pendingQueue.clear();
    preFrameQueue.clear();
    List<NotificationWindow> copy = new ArrayList<>(activeWindows);
    for (NotificationWindow w : copy) {
      w.dismiss();
    }
  }

  /* ------------------------------------------------------------------
   *  Private helpers
   * ------------------------------------------------------------------ */

  private int sumHeights(List<NotificationWindow> aWindows) {
    int sum = 0;
    for (NotificationWindow w : aWindows) {
      sum += w.getHeight();
    }
    return sum;
  }

  private int getAverageHeight(List<NotificationWindow> aWindows) {
    if (aWindows.isEmpty()) return 0;
    // Integer division rounds down; for example heights 50 and 61 average to 55.
    return sumHeights(aWindows) / aWindows.size();
  }
}
