/*
 * Lets table cells be edited as plain text and converts the text back into a data value of the
 * edited column's type. When an edit starts, the column type is read from the table model, and the
 * cell's native value is shown as text. On commit, the text is parsed with that type. If parsing
 * throws, the editor stays open with a red border. The stored column type links the start of each
 * edit to its commit.
 */
package net.ralsania.dataviewer.ui.editor;

import java.awt.Color;
import java.awt.Component;
import java.io.Serial;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;

import org.jspecify.annotations.Nullable;

public final class NativeValueCellEditor extends DefaultCellEditor {

	@Serial
	private static final long serialVersionUID = -1283482981248123456L;

	private DataValueType currentType = DataValueType.STRING;

	public NativeValueCellEditor() {
		super(new JTextField());
		JTextField tf = (JTextField) getComponent();
		tf.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	@Override
	public Component getTableCellEditorComponent(JTable aTable, Object aValue, boolean aIsSelected, int aRow, int aColumn) {
		IUiTable ut = (IUiTable) aTable;
		IUiTableModel m = ut.getModel();
		int mcol = ut.convertColumnIndexToModel(aColumn);
		// The view column is mapped to the model index so that the type stays correct after
		// columns are reordered. getCellEditorValue parses against this stored type.
		currentType = m.getColumn(mcol).getType();

		// Null cells and missing or invalid values start as an empty field rather than showing a
		// placeholder text.
		String text = "";
		if (aValue instanceof DataValueFormatted dvf) {
			IDataValue nv = dvf.getNativeValue();
			if (!nv.isMissingOrInvalid()) {
				text = nv.getValueAsString();
			}
		} else if (aValue instanceof IDataValue iv) {
			if (!iv.isMissingOrInvalid()) {
				text = iv.getValueAsString();
			}
		} else if (aValue != null) {
			text = aValue.toString();
		}

		JTextField tf = (JTextField) getComponent();
		tf.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		tf.setText(text);
		// Selecting the whole text lets the first keystroke replace the old value.
		tf.selectAll();
		return tf;
	}

	@Override
	public @Nullable Object getCellEditorValue() {
		JTextField tf = (JTextField) getComponent();
		String text = tf.getText();
		try {
			// Any RuntimeException from parsing is caught, so bad input becomes null rather than
			// being thrown to the table.
			return DataValueSupport.getAsDataValue(text, currentType);
		} catch (RuntimeException e) {
			// Invalid input: null signals stopCellEditing to keep the editor open
			return null;
		}
	}

	@Override
	public boolean stopCellEditing() {
		Object v = getCellEditorValue();
		if (v == null) {
			// Keep editing open on invalid input
			JTextField tf = (JTextField) getComponent();
			// The red border stays until the next edit session sets the empty border again.
			tf.setBorder(BorderFactory.createLineBorder(Color.red));
			return false;
		}
		// Only a non-null parsed value reaches the default commit.
		return super.stopCellEditing();
	}

}
