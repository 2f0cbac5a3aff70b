package net.ralsania.dataviewer.ui.tableview;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An {@link javax.swing.undo.UndoableEdit} for changing the {@link TableView.ValueDisplayMode} of a {@link TableView}.
 */
public class ValueDisplayModeUndoEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = -6730331359441586043L;
    private final TableView view;
    private final TableView.ValueDisplayMode oldMode;
    private final TableView.ValueDisplayMode newMode;

    /**
     * @param aView    the Table View
     * @param aOldMode the old display mode
     * @param aNewMode the new display mode
     */
    public ValueDisplayModeUndoEdit(final TableView aView, final TableView.ValueDisplayMode aOldMode,
            final TableView.ValueDisplayMode aNewMode) {
        super();
        this.view = aView;
        this.oldMode = aOldMode;
        this.newMode = aNewMode;
    }

    @Override
    public void undo() throws CannotUndoException {
        // super.undo checks and updates the undo state first, so a second undo throws before the
        // mode changes.
        super.undo();
        // The Impl setter is used so that applying the mode does not record another undo edit.
        this.view.setValueDisplayModeImpl(this.oldMode);
    }

    @Override
    public void redo() throws CannotRedoException {
        // super.redo throws if the edit cannot be redone, leaving the mode unchanged.
        super.redo();
        this.view.setValueDisplayModeImpl(this.newMode);
    }
}
