/*
 * Edits a boolean property with a checkbox, parsing the initial string and reporting "true" or
 * "false" back.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

public final class BooleanEditor implements PropertyEditor {
	
	private final Property property;
	private final JCheckBox checkBox;
	
	public BooleanEditor(Property aProperty, String aInitialValue) {
		property = aProperty;
		checkBox = new JCheckBox();
		// parseBoolean is true only for "true" in any case, so null or "yes" starts unchecked.
		checkBox.setSelected(Boolean.parseBoolean(aInitialValue));
		checkBox.setToolTipText(aProperty.description());
	}
	
	@Override
	public JComponent getComponent() {
		return checkBox;
	}
	
	@Override
	public String getValue() {
		// Never null, so the panel always reports a value for this property.
		return Boolean.toString(checkBox.isSelected());
	}
	
	@Override
	public Property getProperty() {
		return property;
	}
}
