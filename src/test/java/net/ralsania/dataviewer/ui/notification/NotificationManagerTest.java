package net.ralsania.dataviewer.ui.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Notifications held for the anchor frame reach the screen once the frame can show them. */
class NotificationManagerTest {

    @Test
    void heldNotificationShowsWhenFrameIsRestored() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        SwingUtilities.invokeAndWait(() -> {
            NotificationManager manager = NotificationManager.getInstance();
            JFrame frame = new JFrame();
            try {
                frame.setSize(600, 400);
                manager.setAnchorMode(AnchorMode.FRAME);
                manager.setAnchorFrame(frame);
                frame.setVisible(true);
                frame.setExtendedState(Frame.ICONIFIED);
                manager.show(NotificationSeverity.INFO, "Copied", "Text copied");
                assertEquals(1, manager.preFrameQueueSize());

                frame.setExtendedState(Frame.NORMAL);
                // The window system reports the restore as a state change, not as the frame being shown.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, Frame.ICONIFIED, Frame.NORMAL));
                assertEquals(0, manager.preFrameQueueSize());
                assertEquals(1, manager.visibleNotifications().size());
            } finally {
                manager.dismissAll();
                manager.setAnchorFrame(null);
                frame.dispose();
            }
        });
    }
}
