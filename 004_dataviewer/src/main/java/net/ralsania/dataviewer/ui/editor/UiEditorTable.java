package net.ralsania.dataviewer.ui.editor;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.UiTable;

/**
 * Editor front-end wrapper around the shared {@link UiTable}. This class only installs:
 *
 * <ul>
 * <li>{@link NativeValueCellEditor} as the default editor for the common column classes,</li>
 * <li>a Shift+Delete binding that toggles soft-deletion on selected rows (wrapping the toggle in
 * an undoable edit),</li>
 * <li>a Shift+Insert binding that adds a row via the host view's controller,</li>
 * <li>a double-click on a header to open {@link ColumnMetaEditDialog},</li>
 * <li>the {@link EditorTableCellRenderer} as primary cell renderer.</li>
 * </ul>
 */
public class UiEditorTable extends UiTable {

	private static final long serialVersionUID = -3210983740912832841L;

	private static final String AC_TOGGLE_ROW_DELETED = "editor.toggleRowDeleted";
	private static final String AC_ADD_ROW = "editor.addRow";

	/**
	 * Constructor for <code>UiEditorTable</code>.
	 *
	 * @param aModel
	 *            the table model
	 */
	public UiEditorTable(IUiTableModel aModel) {
		super(aModel);

		// Editor registration (renderer comes from createPrimaryCellRenderer()).
		NativeValueCellEditor editor = new NativeValueCellEditor();
		// Object.class covers column classes without a more specific default editor. String,
		// Number and Boolean are set too because JTable ships its own defaults for those.
		setDefaultEditor(Object.class, editor);
		setDefaultEditor(String.class, editor);
		setDefaultEditor(Number.class, editor);
		setDefaultEditor(Boolean.class, editor);

		// Keybindings specific to the editor.
		installRowDeleteKeybinding();
		installAddRowKeybinding();

		// Header double-click → column meta dialog.
		getTableHeader().addMouseListener(new HeaderMouseListener());
	}

	/**
	 * Uses the editor-specific cell renderer.
	 */
	@Override
	protected TableCellRenderer createPrimaryCellRenderer() {
		return new EditorTableCellRenderer();
	}

	private void installRowDeleteKeybinding() {
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps the shortcut working while focus is on a child
		// of the table, such as an active cell editor.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), AC_TOGGLE_ROW_DELETED);
		getActionMap().put(AC_TOGGLE_ROW_DELETED, new SimpleAction()
			.runOnPerform(this::toggleSelectedRowsDeleted));
	}

	private void installAddRowKeybinding() {
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK), AC_ADD_ROW);
		getActionMap().put(AC_ADD_ROW, new SimpleAction().runOnPerform(this::dispatchAddRow));
	}

	private void dispatchAddRow() {
		// Walk up the component tree to the host view and let its controller add the row.
		Component c = this;
		while (c != null && !(c instanceof DataEditorView)) {
			c = c.getParent();
		}
		// Does nothing when the table is not inside a DataEditorView or its controller is of
		// another type.
		if (c != null && ((DataEditorView)c).getController() instanceof DataEditorViewController dec) {
			dec.addRow();
		}
	}

	/**
	 * Toggles soft-deletion on every selected row (model-row → real-row mapping goes through the
	 * editor's async table model):
	 *
	 * <ul>
	 * <li>If <em>some</em> selected row isn't deleted, all selected rows become deleted.</li>
	 * <li>If every selected row is already deleted, all selected rows are restored.</li>
	 * </ul>
	 */
	public void toggleSelectedRowsDeleted() {
		if (!(getModel() instanceof EditableAsyncUiTableModel edm)) {
			return;
		}
		EditLayer layer = edm.getEditLayer();
		int[] viewRows = getSelectedRows();
		if (viewRows.length == 0) {
			return;
		}
		int rowCount = getRowCount();
		long[] resolved = new long[viewRows.length];
		int validCount = 0;
		boolean allDeleted = true;
		for (int v : viewRows) {
			// Selection indices outside the current row count are skipped, as are rows with no
			// model index or no real row index (negative result).
			if (v < 0 || v >= rowCount) {
				continue;
			}
			int mrow = convertRowIndexToModel(v);
			if (mrow < 0) {
				continue;
			}
			long rr = edm.getRealRowIndexSync(mrow);
			if (rr < 0) {
				continue;
			}
			resolved[validCount++] = rr;
			// Only resolvable rows count. One row among them that is not deleted turns the whole
			// batch into a delete.
			if (!layer.isRowDeleted(rr)) {
				allDeleted = false;
			}
		}
		if (validCount == 0) {
			return;
		}
		long[] trimmed = Arrays.copyOf(resolved, validCount);
		// The snapshot is taken before marking or unmarking, since the undo edit needs each row's
		// state from before the change.
		boolean[] wasDeletedBefore = new boolean[validCount];
		for (int i = 0; i < validCount; i++) {
			wasDeletedBefore[i] = layer.isRowDeleted(trimmed[i]);
		}
		if (allDeleted) {
			for (int i = 0; i < validCount; i++) {
				layer.unmarkRowDeleted(resolved[i]);
			}
		} else {
			for (int i = 0; i < validCount; i++) {
				layer.markRowDeleted(resolved[i]);
			}
		}
		DataEditorView dev = null;
		Component c = this;
		while (c != null && !(c instanceof DataEditorView)) {
			c = c.getParent();
		}
		if (c instanceof DataEditorView v) {
			dev = v;
		}
		// Outside a DataEditorView the change is still applied, but no undo entry is recorded.
		if (dev != null) {
			dev.addUndoableEdit(new RowDeletedToggleUndoableEdit(layer, trimmed, wasDeletedBefore));
		}
		repaint();
	}

	/**
	 * Double-click on a column header opens {@link ColumnMetaEditDialog}. Bound here (not in the
	 * shared base) so plain {@code UiTable} users never pop the editor's column dialog.
	 */
	private class HeaderMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent aE) {
			if (aE.getClickCount() == 2 && aE.getButton() == MouseEvent.BUTTON1) {
				int vcol = getTableHeader().columnAtPoint(aE.getPoint());
				// columnAtPoint returns -1 for clicks beyond the last column.
				if (vcol < 0) {
					return;
				}
				// The dialog takes the model index, so it stays correct after the user reorders
				// columns.
				int mcol = convertColumnIndexToModel(vcol);
				DataEditorView parentView = null;
				Component c = UiEditorTable.this;
				while (c != null && !(c instanceof DataEditorView)) {
					c = c.getParent();
				}
				if (c instanceof DataEditorView v) {
					parentView = v;
				}
				if (parentView != null) {
					ColumnMetaEditDialog.show(parentView, mcol);
				}
			}
		}
	}

}
