/*
 * Cell editor that shows a cell's native value as plain text and parses the text back into the
 * column's data type on commit. getTableCellEditorComponent records the model column's type in
 * currentType, which getCellEditorValue and stopCellEditing then use, so it has to run at the
 * start of each edit. Text that cannot be parsed keeps the editor open with a red border.
 */
package net.ralsania.dataviewer.ui.editor;

import java.awt.Color;
import java.awt.Component;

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

/**
 * Cell editor that always shows the native value (not the formatted display value).
 * Parses user input back into an {@link IDataValue} of the column's underlying type.
 */
public class NativeValueCellEditor extends DefaultCellEditor {
  private static final long serialVersionUID = -1283482981248123456L;

  /**
   * Stays STRING until the first call to getTableCellEditorComponent.
   */
  private DataValueType currentType = DataValueType.STRING;

  public NativeValueCellEditor() {
    super(new JTextField());
    JTextField tf = (JTextField) getComponent();
    tf.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
  }

  @Override
  public Component getTableCellEditorComponent(
    JTable aTable, Object aValue, boolean aIsSelected, int aRow, int aColumn) {
    IUiTable ut = (IUiTable) aTable;
    IUiTableModel m = ut.getModel();
    // The type is read from the model column, because the view column index changes when columns
    // are reordered.
    int mcol = ut.convertColumnIndexToModel(aColumn);
    currentType = m.getColumn(mcol).getType();
    String text = "";
    if (aValue instanceof DataValueFormatted dvf) {
      // Show native value's String representation (not dvf.getFormattedValue()).
      // Edit mode should re-parse cleanly into the column type.
      IDataValue nv = dvf.getNativeValue();
      // Missing or invalid values open as empty text.
      if (!nv.isMissingOrInvalid()) text = nv.getValueAsString();
    }
    else if (aValue instanceof IDataValue iv) {
      if (!iv.isMissingOrInvalid()) text = iv.getValueAsString();
    }
    else if (aValue != null) {
      text = aValue.toString();
    }
    JTextField tf = (JTextField) getComponent();
    // Resetting the border clears a red error border left by an earlier failed commit.
    tf.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    tf.setText(text);
    // Selecting all lets the first keystroke replace the old value.
    tf.selectAll();
    return tf;
  }

  @Override
  public @Nullable Object getCellEditorValue() {
    JTextField tf = (JTextField) getComponent();
    String text = tf.getText();
    try {
      return DataValueSupport.getAsDataValue(text, currentType);
    }
    catch (RuntimeException e) {
      // A RuntimeException from parsing is turned into null, which stopCellEditing treats as a
      // rejection.
      return null; // unparseable input
    }
  }

  @Override
  public boolean stopCellEditing() {
    Object v = getCellEditorValue();
    // Returning false keeps editing active, so the JTable does not pass the value to setValueAt.
    if (v == null) {
      JTextField tf = (JTextField) getComponent();
      tf.setBorder(BorderFactory.createLineBorder(Color.red));
      return false;
    }
    return super.stopCellEditing();
  }
}
