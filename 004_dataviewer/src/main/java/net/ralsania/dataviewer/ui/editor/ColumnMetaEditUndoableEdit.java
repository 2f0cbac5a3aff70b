package net.ralsania.dataviewer.ui.editor;

import java.util.Objects;

import javax.swing.undo.AbstractUndoableEdit;

import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.edit.ColumnMetaEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * Undoable edit for a metadata change (rename, label or display format) on a
 * column of an editable view.
 *
 * <p>The change is wrapped with the matching condition/order rewrite (performed
 * by {@link RenameColumnSupport}) so undo fully restores:
 * <ul>
 *   <li>the {@link EditLayer} metadata edit for the column,</li>
 *   <li>the {@link ICondition} of the view, and</li>
 *   <li>the {@link DataTableOrder} of the view.</li>
 * </ul>
 */
public final class ColumnMetaEditUndoableEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = -5328054822363450476L;

    /**
     * Not transient, unlike the layer and snapshots; the view is serialized with the edit.
     */
    private final DataEditorView view;
    private final transient EditLayer layer;
    private final String origColumn;
    private final transient Snapshot prev;
    private final transient Snapshot next;

    /**
     * Snapshot of the state that gets restored on undo/redo.
     */
    public record Snapshot(@Nullable ColumnMetaEdit edit, @Nullable ICondition cond, @Nullable DataTableOrder order) {}

    /**
     * @param aView       the editor view that owns the column.
     * @param aLayer      edit layer at aView.
     * @param aOrigColumn original column name of the edited column.
     * @param aPrev       state before the edit.
     * @param aNext       state after the edit.
     */
    public ColumnMetaEditUndoableEdit(DataEditorView aView, EditLayer aLayer, String aOrigColumn,
            Snapshot aPrev, Snapshot aNext) {
        view = aView;
        layer = aLayer;
        origColumn = aOrigColumn;
        prev = aPrev;
        next = aNext;
    }

    @Override
    public String getPresentationName() {
        return "Edit column metadata";
    }

    @Override
    public void undo() {
        // super.undo first enforces the undo/redo state and throws before any state is changed.
        super.undo();
        applyMetaEdit(prev.edit());
        applyCondAndOrder(prev.cond(), prev.order());
    }

    @Override
    public void redo() {
        super.redo();
        applyMetaEdit(next.edit());
        applyCondAndOrder(next.cond(), next.order());
    }

    private void applyMetaEdit(@Nullable ColumnMetaEdit aEdit) {
        if (aEdit == null) {
            // A null snapshot clears every override on the column, restoring the column's unedited
            // meta.
            layer.setColumnMetaEdit(origColumn, null, null, null);
        } else {
            layer.setColumnMetaEdit(origColumn, aEdit.newName(), aEdit.newLabel(), aEdit.newDisplayFormat());
        }
    }

    /**
     * The condition and order are compared with the model's current ones, so a label-only edit
     * does not trigger a requery.
     */
    private void applyCondAndOrder(@Nullable ICondition aCond, @Nullable DataTableOrder aOrder) {
        IUiTableModel model = view.getTable().getModel();
        if (Objects.equals(aCond, model.getCondition())
                && Objects.equals(aOrder, model.getOrder())) {
            // Nothing really changed - skip the redundant apply.
            return;
        }
        view.applyConditionAndOrder(aCond, aOrder);
    }

}
