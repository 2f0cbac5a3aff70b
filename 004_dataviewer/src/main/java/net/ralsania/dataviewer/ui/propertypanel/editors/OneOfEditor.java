/*
 * Edits a single-choice property with a combo box filled from the property's allowed values; free
 * typing is allowed only when the property is editable.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

import org.jspecify.annotations.Nullable;

public final class OneOfEditor implements PropertyEditor {

    private final Property property;
    private final JComboBox<String> comboBox;

    public OneOfEditor(final Property aProperty, final String aInitialValue) {
        this.property = aProperty;
        this.comboBox = new JComboBox<>();
        if (aProperty.allowedValues() != null) {
            for (final String v : aProperty.allowedValues()) {
                this.comboBox.addItem(v);
            }
        }
        this.comboBox.setEditable(aProperty.editable());
        // An initial value not among the items is added, so a non-editable combo shows it too.
        if (!aProperty.editable() && aInitialValue != null
                && (aProperty.allowedValues() == null || !aProperty.allowedValues().contains(aInitialValue))) {
            this.comboBox.addItem(aInitialValue);
        }
        this.comboBox.setSelectedItem(aInitialValue);
        this.comboBox.setToolTipText(aProperty.description());
    }

    @Override
    public JComponent getComponent() {
        return this.comboBox;
    }

    @Override
    public @Nullable String getValue() {
        // Returns null when nothing is selected, for example with no allowed values and a null
        // initial value. In an editable combo, the selected item can be text the user typed.
        final Object sel = this.comboBox.getSelectedItem();
        return sel != null ? sel.toString() : null;
    }

    @Override
    public Property getProperty() {
        return this.property;
    }

    /**
     * Exposes the combo box itself, so callers can work with it beyond the editor interface.
     */
    public JComboBox<String> getComboBox() {
        return this.comboBox;
    }

}
