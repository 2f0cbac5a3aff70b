package net.ralsania.dataviewer.ui.editor;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.ralsania.datatable.edit.EditLayer;

/**
 * Undoable edit that toggles the "marked-deleted" flag for a batch of rows. Only the row ids and
 * their previous flags are captured, no row payload.
 */
public final class RowDeletedToggleUndoableEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final transient EditLayer layer;
	private final long[] rows;
	/** Parallel array; {@code true} means the row was deleted before this edit ran. */
	private final boolean[] wasDeletedBefore;

	public RowDeletedToggleUndoableEdit(EditLayer aLayer, long[] aRows, boolean[] aWasDeletedBefore) {
		if (aRows.length != aWasDeletedBefore.length) {
			throw new IllegalArgumentException("rows / wasDeletedBefore length mismatch");
		}
		layer = aLayer;
		// Cloned so later changes to the caller's arrays cannot alter what undo restores.
		rows = aRows.clone();
		wasDeletedBefore = aWasDeletedBefore.clone();
	}

	@Override
	public String getPresentationName() {
		return "Toggle row deleted";
	}

	@Override
	public void undo() {
		if (!canUndo()) {
			throw new CannotUndoException();
		}
		// Restores each row's own previous flag, so a mixed selection returns exactly to its prior
		// state.
		for (int i = 0; i < rows.length; i++) {
			if (wasDeletedBefore[i]) {
				layer.markRowDeleted(rows[i]);
			} else {
				layer.unmarkRowDeleted(rows[i]);
			}
		}
		super.undo();
	}

	@Override
	public void redo() {
		if (!canRedo()) {
			throw new CannotRedoException();
		}
		// Toggle: if every row was deleted before, redo undeletes everything. Otherwise, redo
		// deletes everything.
		boolean allWereDeleted = true;
		// Must reach the same decision the toggle made when it first ran. An empty batch counts as
		// all deleted and does nothing.
		for (boolean b : wasDeletedBefore) {
			if (!b) {
				allWereDeleted = false;
				break;
			}
		}
		if (allWereDeleted) {
			for (long r : rows) {
				layer.unmarkRowDeleted(r);
			}
		} else {
			for (long r : rows) {
				layer.markRowDeleted(r);
			}
		}
		super.redo();
	}
}
