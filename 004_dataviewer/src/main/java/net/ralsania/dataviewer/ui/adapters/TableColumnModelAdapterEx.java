package net.ralsania.dataviewer.ui.adapters;

import java.util.function.Consumer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The TableColumnModelAdapterEx implements the event listener interfaces and
 * forwards all events to its attached consumers.
 */
public class TableColumnModelAdapterEx implements TableColumnModelListener {
    /**
     * The consumer called on columnAdded() calls.
     */
    @Setter @Nullable
    private Consumer<TableColumnModelEvent> columnAdded;
    /**
     * The consumer called on columnRemoved() calls.
     */
    @Setter @Nullable
    private Consumer<TableColumnModelEvent> columnRemoved;
    /**
     * The consumer called on columnMoved() calls.
     */
    @Setter @Nullable
    private Consumer<TableColumnModelEvent> columnMoved;
    /**
     * The consumer called on columnMarginChanged() calls.
     */
    @Setter @Nullable
    private Consumer<ChangeEvent> columnMarginChanged;
    /**
     * The consumer called on columnSelectionChanged() calls.
     */
    @Setter @Nullable
    private Consumer<ListSelectionEvent> columnSelectionChanged;
    
    /**
     * This adapter has no all-events consumer, because its five callbacks receive three unrelated
     * event types.
     */
    @Override
    public void columnAdded(final TableColumnModelEvent aE) {
        // A callback with no consumer set does nothing, so only the needed callbacks have to be
        // set.
        if (this.columnAdded != null) {
            this.columnAdded.accept(aE);
        }
    }
    
    @Override
    public void columnRemoved(final TableColumnModelEvent aE) {
        if (this.columnRemoved != null) {
            this.columnRemoved.accept(aE);
        }
    }
    
    @Override
    public void columnMoved(final TableColumnModelEvent aE) {
        if (this.columnMoved != null) {
            this.columnMoved.accept(aE);
        }
    }
    
    /**
     * Margin changes arrive as a ChangeEvent and selection changes as a ListSelectionEvent, so
     * each has its own consumer type.
     */
    @Override
    public void columnMarginChanged(final ChangeEvent aE) {
        if (this.columnMarginChanged != null) {
            this.columnMarginChanged.accept(aE);
        }
    }
    
    @Override
    public void columnSelectionChanged(final ListSelectionEvent aE) {
        // Exceptions from a consumer are not caught here and travel back to the caller that fired
        // the event.
        if (this.columnSelectionChanged != null) {
            this.columnSelectionChanged.accept(aE);
        }
    }
}
