package net.ralsania.dataviewer.ui.editor;

import java.io.IOException;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.tableview.UiTable2;

/**
 * The data editor's view: a {@link TableView} whose table is a {@link UiTable2} over an
 * {@link EditableAsyncUiTableModel}. It disables reload and the SQL pane, and feeds every
 * applied cell edit to the view's undo support.
 */
public final class DataEditorView extends TableView {
    private static final long serialVersionUID = 7341093281247012355L;

    /**
     * Builds the editor view over an editable table ref.
     *
     * @param aEditableRef the editable table ref shown by this view.
     * @throws IOException if the underlying table cannot be read.
     */
    public DataEditorView(IDataTableRef aEditableRef) throws IOException {
        // The false second argument is passed on to TableView unchanged. The model is built here,
        // so the cast on the next line always holds.
        super(new UiTable2(new UiEditorTable(new EditableAsyncUiTableModel(aEditableRef))), false);
        ((EditableAsyncUiTableModel) getTable().getModel()).setUndoableEditSink(this::addUndoableEdit);
    }

    /** The editor does not allow reloading the table. */
    @Override
    protected boolean isReloadAllowed() {
        // Reload stays off in the editor, so pending edits in the edit layer are not replaced by a
        // fresh read.
        return false;
    }

    /** The editor has no SQL pane. */
    @Override
    public boolean isSqlPaneAvailable() {
        return false;
    }

    /**
     * Installs the editor controller.
     */
    @Override
    protected TableViewController createController() {
        return new DataEditorViewController(this);
    }

    /**
     * Returns the model's EditLayer with the pending-edit state.
     *
     * @return the edit layer of the underlying ref.
     */
    public EditLayer getEditLayer() {
        // The cast holds because the constructor always installs an EditableAsyncUiTableModel.
        return ((EditableAsyncUiTableModel) getTable().getModel()).getEditLayer();
    }
}
