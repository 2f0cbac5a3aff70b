/*
 * Listens to every mouse wheel event in the application through the AWT toolkit and turns
 * Ctrl+wheel into zoom calls on the controller. It marks the event consumed; unregister removes
 * the listener.
 */
package net.ralsania.dataviewer.ui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseWheelEvent;

/**
 * Captures {@code Ctrl+wheel} anywhere in the app and zooms in/out via
 * {@link ViewerRootPaneController}.
 */
public class MouseZoomListener implements AWTEventListener {

    private final ViewerRootPaneController controller;

    public MouseZoomListener(ViewerRootPaneController aController) {
        controller = aController;
    }

    public void register() {
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public void unregister() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    }

    @Override
    public void eventDispatched(AWTEvent aEvent) {
        if (!(aEvent instanceof MouseWheelEvent e)) {
            return;
        }
        if (!e.isControlDown()) {
            return;
        }
        // Negative rotation, meaning the wheel moves away from the user, zooms in. Zero rotation,
        // which precise scrolling can report for small movements, falls into zoomOut.
        if (e.getWheelRotation() < 0) {
            controller.zoomIn();
        } else {
            controller.zoomOut();
        }
        e.consume();
    }
}
