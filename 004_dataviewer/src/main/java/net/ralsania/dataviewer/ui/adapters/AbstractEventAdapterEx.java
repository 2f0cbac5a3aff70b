package net.ralsania.dataviewer.ui.adapters;

import java.util.EventObject;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * An abstract class which might be used to create your own EventListener
 * adapters. If catchExceptions is set, it catches all exceptions which are
 * thrown and stores them in an internal field.
 * @param <E> The event class. Must be derived from EventObject.
 */
public abstract class AbstractEventAdapterEx<E extends EventObject> {
    /**The internal exception. Null if no exception occurred.*/
    @Getter @Nullable
    private Exception exception;
    /** Holds the consumer for all events. */
    @Getter @Setter @Nullable 
    private Consumer<E> allEvents;
    /**Indicates if consumeEvent() catches the exceptions or not.*/
    @Getter @Setter
    private boolean catchExceptions;
    
    /**
     * Resets the exception. Returns the exception which occurred previously or
     * null if none occurred yet.
     * @return The last exception occurred or null.
     */
    public @Nullable Exception clearException() {
        // Reading and clearing must stay together so that each stored exception is handed out
        // exactly once; a second call returns null until a consumer fails again.
        Exception res = this.exception;
        this.exception = null;
        
        return res;
    }
    
    /**
     * Passes the event to the consumer and to the consumer for all events. If
     * exceptions should be caught, a thrown exception is caught internally and
     * stored into the internal exception field.
     * @param aConsumer The consumer of the event.
     * @param aE The event which will be delegated to the consumer.
     */
    protected void consumeEvent(@Nullable final Consumer<E> aConsumer, 
                                final E aE) {
        // The flag is read once per event, so both consumers of one event are always handled in
        // the same mode.
        if (this.catchExceptions) {
            // Each consumer is wrapped separately, so a failure in the specific consumer still
            // lets the all-events consumer see the event.
            consumeAndCatch(aConsumer, aE);
            consumeAndCatch(this.allEvents, aE);
        } else {
            // Without catching, an exception from the specific consumer ends the call and the
            // all-events consumer never runs for this event.
            consume(aConsumer, aE);
            consume(this.allEvents, aE);
        }
    }
    
    /**
     * Passes the event to the consumer.
     * @param aConsumer The consumer of the event.
     * @param aE The event which will be delegated to the consumer.
     */
    protected void consume(@Nullable final Consumer<E> aConsumer, 
                           final E aE) {
        if (aConsumer != null) {
            aConsumer.accept(aE);
        }
    }
    
    /**
     * Passes the event to the consumer. If it throws an exception, the
     * exception is caught internally and stored into the internal exception
     * field, or added as suppressed to an already stored one.
     * @param aConsumer The consumer of the event.
     * @param aE The event which will be delegated to the consumer.
     */
    protected void consumeAndCatch(@Nullable final Consumer<E> aConsumer, 
                                   final E aE) {
        if (aConsumer != null) {
            try {
                aConsumer.accept(aE);
            } catch(Exception ex) {
                // The first failure becomes the stored exception; later ones are attached to it as
                // suppressed until clearException() is called, so none is lost.
                if (this.exception == null) {
                    this.exception = ex;
                } else {
                    this.exception.addSuppressed(ex);
                }
            }
        }
    }
}
