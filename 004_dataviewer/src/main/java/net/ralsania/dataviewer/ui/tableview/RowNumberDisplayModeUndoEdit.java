/*
 * Records one change of a TableView's row-number display mode so it can be undone. undo puts back
 * the old mode and redo puts back the new one, both through setRowNumberDisplayModeImpl.
 */
package net.ralsania.dataviewer.ui.tableview;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RowNumberDisplayModeUndoEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;

//	--- private members ---
	private final TableView   view;
	private final TableView.RowNumberDisplayMode oldMode;
	private final TableView.RowNumberDisplayMode newMode;

//	--- constructors ---
	public RowNumberDisplayModeUndoEdit(TableView aView, TableView.RowNumberDisplayMode aOldMode, TableView.RowNumberDisplayMode aNewMode) {
		this.view    = aView;
		this.oldMode = aOldMode;
		this.newMode = aNewMode;
	}

//	--- public methods ---
	@Override
	public void undo() throws CannotUndoException {
		// super.undo() checks the edit's state first and throws if undoing is not allowed, so the
		// view is changed only after that check passes.
		super.undo();
		view.setRowNumberDisplayModeImpl(oldMode);
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		view.setRowNumberDisplayModeImpl(newMode);
	}
}
