/*
 * Wraps one text field that starts with the given value and shows the property's description as
 * its tooltip. getValue reads the field's text on each call, so it reflects whatever the user has
 * typed since.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import javax.swing.JComponent;
import javax.swing.JTextField;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

/**
 * Plain text editor of a property: a text field seeded with the initial value.
 */
public final class TextEditor implements PropertyEditor {

    private final Property property;
    private final JTextField textField;

    public TextEditor(Property aProperty, String aInitialValue) {
        property = aProperty;
        textField = new JTextField(aInitialValue, 20);
        textField.setToolTipText(aProperty.description());
    }

    @Override
    public JComponent getComponent() {
        return textField;
    }

    @Override
    public String getValue() {
        return textField.getText();
    }

    @Override
    public Property getProperty() {
        return property;
    }
}
