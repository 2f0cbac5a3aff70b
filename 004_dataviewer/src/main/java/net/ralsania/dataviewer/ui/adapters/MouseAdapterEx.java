package net.ralsania.dataviewer.ui.adapters;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.function.Consumer;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The lambda extendable implementation of the mouse listeners.
 */
public class MouseAdapterEx 
                    extends AbstractEventAdapterEx<MouseEvent>
                    implements MouseListener, MouseWheelListener, MouseMotionListener {
    /**
     * The consumer called on mouseDragged() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseDragged;
    /**
     * The consumer called on mouseMoved() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseMoved;
    /**
     * The consumer called on mouseWheelMoved() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseWheelMoved;
    
    /**
     * The consumer called on mouseClicked() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseClicked;
    /**
     * The consumer called on mousePressed() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mousePressed;
    /**
     * The consumer called on mouseReleased() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseReleased;
    /**
     * The consumer called on mouseEntered() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseEntered;
    /**
     * The consumer called on mouseExited() calls.
     */
    @Setter @Nullable
    private Consumer<MouseEvent> mouseExited;
    
    
    /**
     * Calls the current mouseDragged consumer.
     * @param aE See MouseMotionListener.mouseDragged().
     */
    @Override
    public void mouseDragged(final MouseEvent aE) {
        // Both consumers receive the event through consumeEvent, so catchExceptions from the base
        // class applies to every mouse callback.
        consumeEvent(this.mouseDragged, aE);
    }
    
    /**
     * Calls the current mouseMoved consumer.
     * @param aE See MouseMotionListener.mouseMoved().
     */
    @Override
    public void mouseMoved(final MouseEvent aE) {
        consumeEvent(this.mouseMoved, aE);
    }
    
    /**
     * Calls the current mouseWheelMoved consumer.
     * @param aE See MouseWheelListener.mouseWheelMoved().
     */
    @Override
    public void mouseWheelMoved(final MouseWheelEvent aE) {
        // A MouseWheelEvent is a MouseEvent, so the wheel consumer and the all-events consumer
        // share the MouseEvent type; casting back is needed to read wheel details.
        consumeEvent(this.mouseWheelMoved, aE);
    }
    
    @Override
    public void mouseClicked(final MouseEvent aE) {
        // Click, press, release, enter and exit follow the same rule: the specific consumer first,
        // then the shared all-events consumer.
        consumeEvent(this.mouseClicked, aE);
    }
    
    @Override
    public void mousePressed(final MouseEvent aE) {
        consumeEvent(this.mousePressed, aE);
    }
    
    @Override
    public void mouseReleased(final MouseEvent aE) {
        consumeEvent(this.mouseReleased, aE);
    }
    
    @Override
    public void mouseEntered(final MouseEvent aE) {
        consumeEvent(this.mouseEntered, aE);
    }
    
    @Override
    public void mouseExited(final MouseEvent aE) {
        consumeEvent(this.mouseExited, aE);
    }
}
