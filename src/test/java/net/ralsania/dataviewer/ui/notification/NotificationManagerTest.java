/*
 * Drives the NotificationManager singleton with a real JFrame on the event dispatch thread,
 * skipping when no display is available. One test checks that a notification shown while the frame
 * is iconified is held in a queue until a state-change event reports the restore. The other gives
 * the manager a window factory that makes fixed-size windows, then checks that overflowing popups
 * stack by height. Each finally block resets the shared singleton's windows, anchor frame and,
 * where changed, window factory, because later tests reuse the same instance.
 */
package net.ralsania.dataviewer.ui.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Notifications reach the screen once the anchor frame can show them, and stay readable there. */
class NotificationManagerTest {

    @Test
    void heldNotificationShowsWhenFrameIsRestored() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        // invokeAndWait rethrows a failed assertion wrapped in InvocationTargetException, so
        // failures inside the lambda still fail the test.
        SwingUtilities.invokeAndWait(() -> {
            NotificationManager manager = NotificationManager.getInstance();
            JFrame frame = new JFrame();
            try {
                frame.setSize(600, 400);
                manager.setAnchorMode(AnchorMode.FRAME);
                manager.setAnchorFrame(frame);
                frame.setVisible(true);
                // The frame is iconified before show, so the notification cannot be displayed yet.
                frame.setExtendedState(Frame.ICONIFIED);
                manager.show(NotificationSeverity.INFO, "Copied", "Text copied");
                assertEquals(1, manager.preFrameQueueSize());

                frame.setExtendedState(Frame.NORMAL);
                // The window system reports the restore as a state change, not as the frame being shown.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, Frame.ICONIFIED, Frame.NORMAL));
                // After the state-change event the queue is drained into exactly one visible
                // notification.
                assertEquals(0, manager.preFrameQueueSize());
                assertEquals(1, manager.visibleNotifications().size());
            } finally {
                // Windows are dismissed before the anchor frame is cleared and the frame disposed.
                manager.dismissAll();
                manager.setAnchorFrame(null);
                frame.dispose();
            }
        });
    }

    @Test
    void overflowingPopupsOverlapInsteadOfPilingUp() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        SwingUtilities.invokeAndWait(() -> {
            NotificationManager manager = NotificationManager.getInstance();
            JFrame frame = new JFrame();
            List<NotificationWindow> windows = new ArrayList<>();
            try {
                frame.setBounds(0, 0, 600, 600);
                manager.setAnchorMode(AnchorMode.FRAME);
                manager.setAnchorFrame(frame);
                // The factory records windows in creation order and forces 300×250, so the
                // overflow below has fixed sizes.
                manager.setWindowFactory((owner, n) -> {
                    NotificationWindow w = new NotificationWindow(owner, n, false);
                    w.setSize(300, 250);
                    windows.add(w);
                    return w;
                });
                frame.setVisible(true);
                // Five popups need 5 × 250 = 1250 px against a 600 px frame.
                for (int i = 0; i < 5; i++) {
                    manager.show(NotificationSeverity.INFO, "Popup " + i, "Text");
                }
                assertEquals(5, windows.size());
                // Five popups of 250 px do not fit into 600 px: each older one sits higher than
                // the one shown after it, none on top of another.
                for (int i = 0; i < 4; i++) {
                    // A strict comparison, so two popups at the same y also fail.
                    assertTrue(windows.get(i).getY() < windows.get(i + 1).getY(), "popup " + i + " covers popup " + (i + 1));
                }
            } finally {
                manager.dismissAll();
                // Restores the default factory so later uses of the singleton build normal
                // windows.
                manager.setWindowFactory(NotificationWindow::new);
                manager.setAnchorFrame(null);
                frame.dispose();
            }
        });
    }
}
