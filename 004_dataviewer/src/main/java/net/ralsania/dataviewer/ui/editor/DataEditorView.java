package net.ralsania.dataviewer.ui.editor;

import java.io.IOException;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.tableview.UiTable2;

/**
 * {@link TableView} implementation for inline data editing.
 * Uses {@link EditableAsyncUiTableModel} as its table model.
 */
public class DataEditorView extends TableView {

    private static final long serialVersionUID = 7341093281247012355L;

    /**
     * @param aEditableRef reference to editable DataTable
     * @throws IOException if table loading fails
     */
    public DataEditorView(IDataTableRef aEditableRef) throws IOException {
        // Build the editable UI table stack and route the model's undoable edits to this view.
        super(new UiTable2(new UiEditorTable(new EditableAsyncUiTableModel(aEditableRef))), false);
        ((EditableAsyncUiTableModel) getTable().getModel())
                .setUndoableEditSink(this::addUndoableEdit);
    }

    /**
     * Raw SQL mode is not available in the inline editor.
     */
    @Override
    public boolean isSqlPaneAvailable() {
        return false;
    }

    @Override
    protected TableViewController createController() {
        return new DataEditorViewController(this);
    }

    /**
     * @return the EditLayer managing cell edits
     */
    public EditLayer getEditLayer() {
        // Always delegates to the current model, so it follows the model installed by the
        // constructor.
        return ((EditableAsyncUiTableModel) getTable().getModel()).getEditLayer();
    }
}
