/*
 * Lets callers handle window events by assigning lambdas instead of subclassing, implementing the
 * three AWT window listener interfaces with one nullable Consumer field per callback. Each
 * callback method passes the Consumer field of the same name, read at call time, and the event to
 * consumeEvent inherited from AbstractEventAdapterEx. One instance can be registered as window,
 * window-state and focus listener on the same window, and handlers can be replaced at any time
 * through the Lombok-generated setters.
 */
package net.ralsania.dataviewer.ui.find;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.dataviewer.ui.adapters.AbstractEventAdapterEx;

import org.jspecify.annotations.Nullable;

public class WindowAdapterEx extends AbstractEventAdapterEx<WindowEvent> implements WindowListener, WindowStateListener, WindowFocusListener {
    /**
     * Any of these fields may stay null; Lombok generates a getter and setter for each, and a
     * handler set later is used from the next event on.
     */
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowGainedFocus;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowLostFocus;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowStateChanged;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowOpened;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowClosing;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowClosed;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowIconified;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowDeiconified;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowActivated;
    @Getter @Setter
    private @Nullable Consumer<WindowEvent> windowDeactivated;

    @Override
    public void windowGainedFocus(WindowEvent aE) {
        consumeEvent(windowGainedFocus, aE);
    }

    @Override
    public void windowLostFocus(WindowEvent aE) {
        consumeEvent(windowLostFocus, aE);
    }

    @Override
    public void windowStateChanged(WindowEvent aE) {
        consumeEvent(windowStateChanged, aE);
    }

    @Override
    public void windowOpened(WindowEvent aE) {
        consumeEvent(windowOpened, aE);
    }

    @Override
    public void windowClosing(WindowEvent aE) {
        consumeEvent(windowClosing, aE);
    }

    @Override
    public void windowClosed(WindowEvent aE) {
        consumeEvent(windowClosed, aE);
    }

    @Override
    public void windowIconified(WindowEvent aE) {
        consumeEvent(windowIconified, aE);
    }

    @Override
    public void windowDeiconified(WindowEvent aE) {
        consumeEvent(windowDeiconified, aE);
    }

    @Override
    public void windowActivated(WindowEvent aE) {
        consumeEvent(windowActivated, aE);
    }

    @Override
    public void windowDeactivated(WindowEvent aE) {
        consumeEvent(windowDeactivated, aE);
    }
}
