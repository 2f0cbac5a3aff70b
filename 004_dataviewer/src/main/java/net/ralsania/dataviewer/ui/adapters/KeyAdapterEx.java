package net.ralsania.dataviewer.ui.adapters;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The KeyAdapterEx implements the event listener interfaces and forwards
 * all events to its attached consumers.
 */
public class KeyAdapterEx implements KeyListener {
    /** Holds the consumer for all events. */
    @Getter @Setter @Nullable
    private Consumer<KeyEvent> allEvents;
    /**
     * The consumer called on keyTyped() calls.
     */
    @Getter @Setter @Nullable
    private Consumer<KeyEvent> keyTyped;
    /**
     * The consumer called on keyPressed() calls.
     */
    @Getter @Setter @Nullable
    private Consumer<KeyEvent> keyPressed;
    /**
     * The consumer called on keyReleased() calls.
     */
    @Getter @Setter @Nullable
    private Consumer<KeyEvent> keyReleased;
    
    @Override
    public void keyTyped(final KeyEvent aE) {
        // Unlike the document adapter, the all-events consumer runs first here, so it sees the key
        // event before the specific consumer does.
        if (this.allEvents != null) {
            this.allEvents.accept(aE);
        }
        // If the all-events consumer throws, the specific consumer is not called for this event.
        if (this.keyTyped != null) {
            this.keyTyped.accept(aE);
        }
    }
    
    @Override
    public void keyPressed(final KeyEvent aE) {
        if (this.allEvents != null) {
            this.allEvents.accept(aE);
        }
        if (this.keyPressed != null) {
            this.keyPressed.accept(aE);
        }
    }
    
    @Override
    public void keyReleased(final KeyEvent aE) {
        if (this.allEvents != null) {
            this.allEvents.accept(aE);
        }
        if (this.keyReleased != null) {
            this.keyReleased.accept(aE);
        }
    }
}
