package net.ralsania.dataviewer.ui.adapters;

import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The lambda extendable implementation of the DocumentListener.
 */
public class DocumentAdapterEx implements DocumentListener {
    /**
     * The consumer called on insertUpdate() calls.
     */
    @Setter @Nullable
    private Consumer<DocumentEvent> insertUpdate;
    /**
     * The consumer called on removeUpdate() calls.
     */
    @Setter @Nullable
    private Consumer<DocumentEvent> removeUpdate;
    /**
     * The consumer called on changedUpdate() calls.
     */
    @Setter @Nullable
    private Consumer<DocumentEvent> changedUpdate;
    /** Holds the consumer for all events. */
    @Setter @Nullable
    private Consumer<DocumentEvent> allEvents;
    
    /**
     * The specific consumer runs before the all-events consumer; if it throws, the all-events
     * consumer is skipped for that event.
     */
    private void handle(final @Nullable Consumer<DocumentEvent> aConsumer, 
                        final DocumentEvent aEvent) {
        if (aConsumer != null) {
            aConsumer.accept(aEvent);
        }
        // A null all-events consumer is simply skipped, as is a null specific consumer.
        if (this.allEvents != null) {
            this.allEvents.accept(aEvent);
        }
    }
    
    @Override
    public void insertUpdate(final DocumentEvent aE) {
        handle(this.insertUpdate, aE);
    }
    
    @Override
    public void removeUpdate(final DocumentEvent aE) {
        handle(this.removeUpdate, aE);
    }
    
    @Override 
    public void changedUpdate(final DocumentEvent aE) {
        handle(this.changedUpdate, aE);
    }
}
