/*
 * Provides a table for editing data. It shares one NativeValueCellEditor across the Object,
 * String, Number and Boolean column classes and renders cells with EditorTableCellRenderer.
 * Shift+Delete toggles the deletion mark on the selected rows, and Shift+Insert adds a row.
 * Double-clicking a column header opens the column metadata dialog. Each of these actions walks up
 * the parent chain to the enclosing DataEditorView, and does nothing if there is none.
 */
package net.ralsania.dataviewer.ui.editor;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.UiTable;

public final class UiEditorTable extends UiTable {

	@Serial
	private static final long serialVersionUID = -3210983740912832841L;

	private static final String AC_TOGGLE_ROW_DELETED = "editor.toggleRowDeleted";

	private static final String AC_ADD_ROW = "editor.addRow";

	public UiEditorTable(IUiTableModel aModel) {
		super(aModel);
		NativeValueCellEditor editor = new NativeValueCellEditor();
		this.setDefaultEditor(Object.class, editor);
		this.setDefaultEditor(String.class, editor);
		this.setDefaultEditor(Number.class, editor);
		this.setDefaultEditor(Boolean.class, editor);
		this.installRowDeleteKeybinding();
		this.installAddRowKeybinding();
		this.getTableHeader().addMouseListener(new HeaderMouseListener());
	}

	@Override
	protected TableCellRenderer createPrimaryCellRenderer() {
		return new EditorTableCellRenderer();
	}

	private void installRowDeleteKeybinding() {
		// Modifier 64 is the Shift down mask, so the binding is Shift+Delete. The ancestor
		// condition makes it fire while focus is in the table or in one of its children.
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 64),
				AC_TOGGLE_ROW_DELETED);

		this.getActionMap().put(AC_TOGGLE_ROW_DELETED,
				new SimpleAction().runOnPerform(this::toggleSelectedRowsDeleted));
	}

	private void installAddRowKeybinding() {
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_INSERT, 64),
				AC_ADD_ROW);
		this.getActionMap().put(AC_ADD_ROW, new SimpleAction().runOnPerform(this::dispatchAddRow));
	}

	private void dispatchAddRow() {
		Component c = this;
		while (c != null && !(c instanceof DataEditorView))
			c = c.getParent();
		// Nothing happens unless the view's controller is a DataEditorViewController.
		if (c instanceof DataEditorView dev && dev.getController() instanceof DataEditorViewController dec) {
			dec.addRow();
		}
	}

	/**
	 * If every resolved row is already marked deleted, all of them are unmarked; otherwise all are
	 * marked. For example, a selection of one deleted row and two live rows ends with all three
	 * rows marked. Nothing happens for non-editable models or when no row resolves.
	 */
	public void toggleSelectedRowsDeleted() {
		if (!(this.getModel() instanceof EditableAsyncUiTableModel edm))
			return;

		EditLayer layer = edm.getEditLayer();
		int[] viewRows = this.getSelectedRows();
		if (viewRows.length == 0)
			return;
		int rowCount = this.getRowCount();
		long[] resolved = new long[viewRows.length];
		int validCount = 0;
		boolean allDeleted = true;
		for (int v : viewRows) {
			// Rows are skipped if their view index is out of range or they map to no model row or
			// real row. In that case validCount stays below the selection size.
			if (v < 0 || v >= rowCount)
				continue;
			int mrow = this.convertRowIndexToModel(v);
			if (mrow < 0)
				continue;
			long rr = edm.getRealRowIndexSync(mrow);
			if (rr < 0)
				continue;
			resolved[validCount++] = rr;
			if (!layer.isRowDeleted(rr))
				allDeleted = false;
		}
		if (validCount == 0)
			return;
		// The copy drops the unused tail slots left by skipped rows.
		long[] trimmed = Arrays.copyOf(resolved, validCount);
		// The prior states are captured before any row is changed, so that undo can restore each
		// row to its own earlier state.
		boolean[] wasDeletedBefore = new boolean[validCount];
		for (int i = 0; i < validCount; i++)
			wasDeletedBefore[i] = layer.isRowDeleted(trimmed[i]);
		if (allDeleted) {
			for (int i = 0; i < validCount; i++)
				layer.unmarkRowDeleted(resolved[i]);
		} else {
			for (int i = 0; i < validCount; i++)
				layer.markRowDeleted(resolved[i]);
		}

		// Push edit onto the view's undo manager so the marker can be toggled back.
		Component c = this;
		while (c != null && !(c instanceof DataEditorView)) {
			c = c.getParent();
		}
		if (c instanceof DataEditorView dev) {
			dev.addUndoableEdit(new RowDeletedToggleUndoableEdit(layer, trimmed, wasDeletedBefore));
		}

		// Repainting makes the renderer show the changed deletion marks.
		this.repaint();
	}

	/// Mouse listener that opens the Column Meta Edit Dialog when an editor-mode column header
	/// is double-clicked.
	private final class HeaderMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent aE) {
			// Only a left-button double click counts.
			if (aE.getClickCount() != 2 || aE.getButton() != MouseEvent.BUTTON1)
				return;
			int vcol = UiEditorTable.this.getTableHeader().columnAtPoint(aE.getPoint());
			// columnAtPoint returns -1 when the click is not over any column.
			if (vcol < 0)
				return;
			// The model index is passed so the dialog targets the right column even after columns
			// have been reordered.
			int mcol = UiEditorTable.this.convertColumnIndexToModel(vcol);

			Component c = UiEditorTable.this;
			while (c != null && !(c instanceof DataEditorView)) {
				c = c.getParent();
			}
			if (c instanceof DataEditorView dev) {
				ColumnMetaEditDialog.show(dev, mcol);
			}
		}
	}

}
