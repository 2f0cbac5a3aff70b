package net.ralsania.dataviewer.ui.adapters;

import java.util.function.Consumer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The TreeExpansionAdapter implements the event listener interfaces and
 * forwards all events to its attached consumers.
 */
public class TreeExpansionAdapter extends AbstractEventAdapterEx<TreeExpansionEvent> implements TreeExpansionListener {
    /** The consumer called when a tree node was expanded. */
    @Getter @Setter @Nullable
    private Consumer<TreeExpansionEvent> treeExpanded;
    /** The consumer called when a tree node was collapsed. */
    @Getter @Setter @Nullable
    private Consumer<TreeExpansionEvent> treeCollapsed;
    
    @Override
    public void treeExpanded(final TreeExpansionEvent aEvent) {
        // consumeEvent() is used, so the inherited all-events consumer and
        // the catchExceptions flag apply to tree expansion events.
        consumeEvent(this.treeExpanded, aEvent);
    }
    
    @Override
    public void treeCollapsed(final TreeExpansionEvent aEvent) {
        consumeEvent(this.treeCollapsed, aEvent);
    }
}
