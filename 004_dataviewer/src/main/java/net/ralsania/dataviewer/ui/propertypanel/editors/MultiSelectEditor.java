/*
 * Edits a multi-valued property held as comma-separated text, choosing from the property's fixed
 * allowed values. The "..." button opens a checkbox picker with the field's entries pre-ticked. A
 * returned result replaces the text with the chosen values joined by ", ", while an empty Optional
 * leaves the text unchanged.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

public final class MultiSelectEditor implements PropertyEditor {

    private final Property property;
    private final JPanel panel;
    private final JTextField textField;

    public MultiSelectEditor(final Property aProperty, final String aInitialValue) {
        this.property = aProperty;
        this.panel = new JPanel(new BorderLayout(4, 0));
        final String normalized = normalizeDisplay(aInitialValue);
        this.textField = new JTextField(normalized, 20);
        this.textField.setToolTipText(aProperty.description());

        final JButton browseBtn = new JButton("...");
        browseBtn.setToolTipText("Pick values");
        browseBtn.addActionListener(_ -> openDialog());

        this.panel.add(this.textField, BorderLayout.CENTER);
        this.panel.add(browseBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public String getValue() {
        return this.textField.getText();
    }

    @Override
    public Property getProperty() {
        return this.property;
    }

    /**
     * Splits on carriage returns, line feeds and commas, trims each piece, and drops blanks and
     * repeats while keeping first-seen order; the result is joined with ", ". Null or empty input
     * gives an empty string.
     */
    private static String normalizeDisplay(final String aValue) {
        if (aValue == null || aValue.isEmpty()) {
            return "";
        }
        final java.util.LinkedHashSet<String> tokens = new java.util.LinkedHashSet<>();
        for (final String t : aValue.split("[\\r\\n,]")) {
            final String trimmed = t.trim();
            if (!trimmed.isEmpty()) {
                tokens.add(trimmed);
            }
        }
        return String.join(", ", tokens);
    }

    private void openDialog() {
        // A property without allowed values yields an empty option list rather than a failure.
        final java.util.List<String> allowed =
                this.property.allowedValues() != null ? this.property.allowedValues() : java.util.List.of();
        final List<LabeledOption> universe = new java.util.ArrayList<>(allowed.size());
        for (final String v : allowed) {
            universe.add(LabeledOption.of(v));
        }
        // The pre-ticked values are the field's comma-separated, trimmed, non-blank entries; being
        // held in a HashSet, their order is not kept.
        final java.util.Set<String> preselected = new java.util.HashSet<>();
        for (final String token : this.textField.getText().split(",")) {
            final String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                preselected.add(trimmed);
            }
        }
        final java.awt.Window parent = SwingUtilities.getWindowAncestor(this.panel);
        final java.util.Optional<List<String>> result =
                CheckboxOptionPickerDialog.show(
                        parent, this.property.name(), universe, preselected, true);
        if (result.isPresent()) {
            // The chosen values are written in the order the dialog returns them.
            this.textField.setText(String.join(", ", result.get()));
        }
    }

}
