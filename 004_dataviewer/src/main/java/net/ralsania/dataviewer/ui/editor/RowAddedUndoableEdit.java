package net.ralsania.dataviewer.ui.editor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.CellKey;
import net.ralsania.datatable.edit.EditLayer;

/**
 * Undoable edit for adding a single row in {@link EditLayer}. Captures every cell edit registered
 * against the synthetic id at the moment of undo, so redo can re-apply them to the re-added row.
 *
 * <p>
 * Presentation: {@code "Add row"}.
 * </p>
 */
public final class RowAddedUndoableEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final transient EditLayer layer;
	/** Anchor position passed to {@link EditLayer#restoreAddedRow(long, long)} on redo. */
	private final long insertAfter;
	/** Synthetic id of the added row. Redo restores the row under it. */
	private final long syntheticId;
	/** Snapshot of cell edits captured on undo so redo can re-apply them. */
	private transient Map<String, CellEdit> capturedCellEdits = Map.of();

	/**
	 * @param aInsertAfter
	 *            anchor position used when the row is added again on redo
	 * @param aSyntheticId
	 *            the synthetic id of the row that was added
	 */
	public RowAddedUndoableEdit(EditLayer aLayer, long aInsertAfter, long aSyntheticId) {
		layer = aLayer;
		insertAfter = aInsertAfter;
		syntheticId = aSyntheticId;
	}

	@Override
	public String getPresentationName() {
		return "Add row";
	}

	@Override
	public void undo() {
		if (!canUndo()) {
			throw new CannotUndoException();
		}
		// Edits are keyed by column name; redo re-applies them under the same synthetic id. The
		// snapshot is taken before removeAddedRow, which drops the row's edits.
		Map<String, CellEdit> snapshot = new HashMap<>();
		for (Map.Entry<CellKey, CellEdit> e : layer.getCellEdits().entrySet()) {
			if (e.getKey().realRowIndex() == syntheticId) {
				snapshot.put(e.getKey().originalColumnName(), e.getValue());
			}
		}
		capturedCellEdits = snapshot;
		layer.removeAddedRow(syntheticId);
		// The undone state flips only after the layer calls return, so a throwing layer leaves
		// this edit undoable.
		super.undo();
	}

	@Override
	public void redo() {
		if (!canRedo()) {
			throw new CannotRedoException();
		}
		// The row comes back under its synthetic id, so the later edits that name it reach it again.
		layer.restoreAddedRow(syntheticId, insertAfter);
		for (Map.Entry<String, CellEdit> e : capturedCellEdits.entrySet()) {
			CellEdit ce = e.getValue();
			layer.setCellEdit(syntheticId, e.getKey(), ce.newValue(), ce.originalValue());
		}
		// Cleared after re-applying so the next undo captures the then-current edits.
		capturedCellEdits = Map.of();
		super.redo();
	}
}
