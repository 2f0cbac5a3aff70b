/*
 * Records a view's filter condition and sort order before and after a change, as one undoable
 * step. Undo reapplies the before pair and redo the after pair through the view's
 * applyConditionAndOrder. Each first lets the base class check and flip the undo/redo state, so
 * calling undo twice in a row throws CannotUndoException instead of reapplying.
 */
package net.ralsania.dataviewer.ui.tableview;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

public class ConditionAndOrderUndoEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 3891366463054303222L;

    private final TableView view;
    /**
     * Either value may be null and is passed to the view unchanged; the fields are transient, so
     * serializing the edit does not keep them.
     */
    private final transient @Nullable ICondition conditionBefore;
    private final transient @Nullable ICondition conditionAfter;
    private final transient @Nullable DataTableOrder orderBefore;
    private final transient @Nullable DataTableOrder orderAfter;

    public ConditionAndOrderUndoEdit(TableView aView, @Nullable ICondition aConditionBefore,
            @Nullable ICondition aConditionAfter, @Nullable DataTableOrder aOrderBefore,
            @Nullable DataTableOrder aOrderAfter) {
        this.view = aView;
        this.conditionBefore = aConditionBefore;
        this.conditionAfter = aConditionAfter;
        this.orderBefore = aOrderBefore;
        this.orderAfter = aOrderAfter;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        this.view.applyConditionAndOrder(this.conditionBefore, this.orderBefore);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        this.view.applyConditionAndOrder(this.conditionAfter, this.orderAfter);
    }

}
