package net.ralsania.dataviewer.ui.stored;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Undoable edit wrapping one Apply action. Undo reverts the applied settings:
 * it clears the order and filter and reshows every column, restoring the
 * table. There is no saved "settings before" snapshot to restore sort/width/
 * move state exactly, so undo returns to the default state. Redo re-applies
 * the plan fields this edit carries. Applied directly to the view.
 */
public final class StoredSettingsUndoEdit
    extends AbstractUndoableEdit
{
    private static final long          serialVersionUID = 1L;
    private final transient TableView  view;
    private final transient @Nullable ICondition filter;
    private final transient @Nullable DataTableOrder order;
    private final transient ApplyPlan.@Nullable Columns columns;

    /**
     * @param aView the applied view
     * @param aFilter filter to re-apply on redo, or null
     * @param aOrder order to re-apply on redo, or null
     * @param aColumns column layout to re-apply on redo, or null
     */
    public StoredSettingsUndoEdit(
        TableView aView,
        @Nullable ICondition aFilter,
        @Nullable DataTableOrder aOrder,
        ApplyPlan.@Nullable Columns aColumns)
    {
        view = aView;
        filter = aFilter;
        order = aOrder;
        columns = aColumns;
    }

    @Override
    public String getPresentationName()
    {
        return "Stored settings";
    }

    @Override
    public void undo()
        throws CannotUndoException
    {
        // The base call checks and flips the can-undo state and throws if undo is not allowed, so
        // it must run before the view is touched.
        super.undo();
        if (columns != null) {
            // There is no captured layout to restore, so undo shows every
            // column: the default layout.
            final List<TableColumn> all = new ArrayList<>();
            // Every known column is collected, not only the ones in the stored layout, so columns
            // the layout hid come back too.
            view.getDataTableMeta().getAllColumns().forEach(c ->
            {
                final TableColumn tc = view.getTableColumnFor(c);
                // A column with no table column in the view is skipped instead of failing the
                // whole undo.
                if (tc != null) {
                    all.add(tc);
                }
            });
            // The pinned group is left empty, so after undo no column stays pinned.
            view.setVisibleColumnsImpl(List.of(), all);
        }
        // Restore the default row order and clear the filter.
        if (filter != null || order != null) {
            view.applyConditionAndOrder(null, null);
        }
    }

    @Override
    public void redo()
        throws CannotRedoException
    {
        // The base call enforces that redo follows an undo; calling it first keeps a refused redo
        // from changing the view.
        super.redo();
        if (columns != null) {
            // Columns are applied before the filter and order, the same steps in reverse of undo.
            applyColumns(view, columns);
        }
        if (filter != null || order != null) {
            view.applyConditionAndOrder(filter, order);
        }
    }

    /**
     * Show the columns from a stored column layout: the pinned group and the
     * main group in its stored order.
     *
     * @param aView the view to re-order
     * @param aColumns the stored entry's column layout
     */
    public static void applyColumns(
        TableView aView,
        ApplyPlan.Columns aColumns)
    {
        aView.setVisibleColumnsImpl(
            tableColumns(aView, aColumns.pinned()),
            tableColumns(aView, aColumns.main()));
    }

    /**
     * Metas without a table column in the view are dropped, so a stored layout naming a removed
     * column still applies the rest in order.
     */
    private static List<TableColumn> tableColumns(
        TableView aView,
        List<DataTableColumnMeta> aMetas)
    {
        final List<TableColumn> out = new ArrayList<>();
        for (DataTableColumnMeta c : aMetas) {
            final TableColumn tc = aView.getTableColumnFor(c);
            if (tc != null) {
                out.add(tc);
            }
        }
        return out;
    }
}
