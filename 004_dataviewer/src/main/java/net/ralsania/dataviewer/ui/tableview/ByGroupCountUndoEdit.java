/*
 * Records a change of the ByGroup count on a TableView as an undoable edit holding the count
 * before and after. Undo and redo each reapply the matching count through the view's
 * applyByGroupCount.
 */
package net.ralsania.dataviewer.ui.tableview;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undo/Redo-Eintrag für eine Änderung der ByGroup-Anzahl.
 */
public class ByGroupCountUndoEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final TableView view;
    private final int byGroupCountBefore;
    private final int byGroupCountAfter;

    public ByGroupCountUndoEdit(TableView aView, int aBefore, int aAfter) {
        this.view = aView;
        this.byGroupCountBefore = aBefore;
        this.byGroupCountAfter = aAfter;
    }

    @Override
    public void undo() throws CannotUndoException {
        // The base class throws if undo is not allowed in the current state, so the view is left
        // untouched in that case.
        super.undo();
        view.applyByGroupCount(byGroupCountBefore);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        view.applyByGroupCount(byGroupCountAfter);
    }

}
