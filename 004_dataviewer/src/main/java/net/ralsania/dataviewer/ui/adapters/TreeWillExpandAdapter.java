package net.ralsania.dataviewer.ui.adapters;

import java.util.function.Consumer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Forwards all events of the TreeWillExpandListener to the internal consumer 
 * facilities.
 */
public class TreeWillExpandAdapter implements TreeWillExpandListener {
    /** The consumer called when a tree node will expand. */
    @Getter @Setter @Nullable
    private Consumer<TreeExpansionEvent> treeWillExpand;
    /** The consumer called when a tree node will collapse. */
    @Getter @Setter @Nullable
    private Consumer<TreeExpansionEvent> treeWillCollapse;
    /** Holds the consumer for all events. */
    @Getter @Setter @Nullable
    private Consumer<TreeExpansionEvent> allEvents;
    
    /**
     * The specific consumer runs first, then the all-events consumer; each is skipped when null.
     */
    protected void consumeEvent(@Nullable final Consumer<TreeExpansionEvent> aConsumer, 
            								  final TreeExpansionEvent aE) {
                consume(aConsumer, aE);
                consume(this.allEvents, aE);
            }
            
            /**
             * Passes the event to the consumer.
             * @param aConsumer The consumer of the event.
             * @param aE The event which will be delegated to the consumer.
             */
            protected void consume(@Nullable final Consumer<TreeExpansionEvent> aConsumer, 
                    final TreeExpansionEvent aE) {
                        // A consumer cannot throw ExpandVetoException, because Consumer.accept
                        // declares no checked exceptions, so these consumers can only veto by
                        // throwing an unchecked exception.
                        if (aConsumer != null) {
                            aConsumer.accept(aE);
                        }
                    }
    
    @Override
    public void treeWillExpand(final TreeExpansionEvent aEvent)
            throws ExpandVetoException {
		    // Any exception from a consumer travels back to the tree, and the all-events consumer
		    // does not run after a failure of the specific consumer.
		    consumeEvent(this.treeWillExpand, aEvent);
    }
    
    @Override
    public void treeWillCollapse(final TreeExpansionEvent aEvent) 
                                throws ExpandVetoException {
		    consumeEvent(this.treeWillCollapse, aEvent);
    }
}
