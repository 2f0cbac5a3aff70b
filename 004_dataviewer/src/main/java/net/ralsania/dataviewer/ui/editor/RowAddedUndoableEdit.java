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
	/** Anchor position passed to {@link EditLayer#addRow(long)} on redo. */
	private final long insertAfter;
	/** Synthetic id of the added row. Replaced on every redo. */
	private long syntheticId;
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
		// Edits are keyed by column name rather than CellKey because redo produces a new synthetic
		// id. The snapshot is taken before removeAddedRow, while the edits still carry the current
		// id.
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
		// addRow hands back a fresh id. Storing it lets a later undo remove the re-added row
		// instead of the old one.
		long newId = layer.addRow(insertAfter);
		syntheticId = newId;
		for (Map.Entry<String, CellEdit> e : capturedCellEdits.entrySet()) {
			CellEdit ce = e.getValue();
			layer.setCellEdit(newId, e.getKey(), ce.newValue(), ce.originalValue());
		}
		// Cleared after re-applying so the next undo captures the then-current edits.
		capturedCellEdits = Map.of();
		super.redo();
	}
}
