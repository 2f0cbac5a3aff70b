/*
 * Edits a secret property in a password field that masks what is typed. On every call, getValue
 * copies the field's character array into a new String, so the value is handed out as plain text.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

public final class PasswordEditor implements PropertyEditor {

    private final Property property;
    private final JPasswordField passwordField;

    public PasswordEditor(final Property aProperty, final String aInitialValue) {
        this.property = aProperty;
        this.passwordField = new JPasswordField(aInitialValue, 20);
        this.passwordField.setToolTipText(aProperty.description());
    }

    @Override
    public JComponent getComponent() {
        return this.passwordField;
    }

    @Override
    public String getValue() {
        return new String(this.passwordField.getPassword());
    }

    @Override
    public Property getProperty() {
        return this.property;
    }

}
