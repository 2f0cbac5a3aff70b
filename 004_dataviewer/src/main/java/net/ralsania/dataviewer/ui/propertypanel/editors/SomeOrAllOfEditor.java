package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;

import org.jspecify.annotations.Nullable;

/**
 * A {@link JTextField} for "some or all of" dynamic properties with a "..." button that opens
 * a modal dialog of checkboxes whose universe is resolved lazily via the registered
 * {@link PropertyOptionResolver}.
 *
 * <p>Unlike {@link MultiSelectEditor}, the allowed-value universe comes from a user-provided
 * resolver and is not available statically on the {@link Property}.  Semantics:</p>
 * <ul>
 *   <li>No selection &rarr; the canonical serialised value is the empty string.</li>
 *   <li>Every option selected &rarr; the canonical serialised value is also the empty string.</li>
 *   <li>Any other subset &rarr; a comma-separated list of the selected values.</li>
 * </ul>
 * The field itself does not refresh while open — the dialog is only constructed after the
 * resolver has populated its options, so there is no intermediate {@code "loading..."} state.
 */
public final class SomeOrAllOfEditor implements PropertyEditor {

    private final Property property;
    private final @Nullable PropertyOptionResolver optionResolver;
    private final Supplier<Map<Property, String>> currentValuesSupplier;

    private final JPanel panel;
    private final JTextField textField;

    /** Canonical comma-separated selection (subset of the universe or empty string for full set). */
    private String canonicalValue;

    public SomeOrAllOfEditor(
            final Property aProperty,
            final String aInitialValue,
            final @Nullable PropertyOptionResolver aOptionResolver,
            final Supplier<Map<Property, String>> aCurrentValuesSupplier) {
        this.property = aProperty;
        this.optionResolver = aOptionResolver;
        this.currentValuesSupplier = aCurrentValuesSupplier;
        // A null initial value is treated as the empty string, which this editor reads as all
        // options selected.
        this.canonicalValue = aInitialValue != null ? aInitialValue.trim() : "";

        this.panel = new JPanel(new BorderLayout(4, 0));
        this.textField = new JTextField(20);
        // Read-only because the field shows a summary such as "3 selected", not the stored value.
        this.textField.setEditable(false);
        this.textField.setToolTipText(aProperty.description());
        // -1 means the universe size is not yet known, so only the count is shown until the dialog
        // has resolved options.
        refreshSummary(-1);

        final JButton pickBtn = new JButton("...");
        pickBtn.setToolTipText("Pick values");
        pickBtn.addActionListener(_ -> openDialog());

        this.panel.add(this.textField, BorderLayout.CENTER);
        this.panel.add(pickBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public String getValue() {
        return this.canonicalValue;
    }

    @Override
    public Property getProperty() {
        return this.property;
    }

    private void refreshSummary(final int aUniverseSize) {
        if (this.canonicalValue == null || this.canonicalValue.isEmpty()) {
            this.textField.setText("ALL");
            return;
        }
        int count = 0;
        for (final String t : this.canonicalValue.split(",")) {
            if (!t.trim().isEmpty()) {
                count++;
            }
        }
        if (aUniverseSize >= 0) {
            // Counts of at least the universe size read as "ALL", since stored tokens may not all
            // belong to the current universe.
            if (count >= aUniverseSize) {
                this.textField.setText("ALL");
            } else {
                this.textField.setText(count + " of " + aUniverseSize + " selected");
            }
        } else {
            this.textField.setText(count + " selected");
        }
    }

    private void openDialog() {
        // Both a resolver and a resolver key are required; without either there is no way to build
        // the option list.
        if (this.optionResolver == null || this.property.dynamicResolverKey() == null) {
            JOptionPane.showMessageDialog(
                    SwingUtilities.getWindowAncestor(this.panel),
                    "No options resolver is configured for this property.",
                    this.property.name(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Passes the other properties' current values so the resolver can compute options that
        // depend on them.
        final Map<Property, String> currentValues = this.currentValuesSupplier != null
                ? this.currentValuesSupplier.get() : Map.of();
        List<LabeledOption> universe;
        try {
            universe = this.optionResolver.resolve(this.property.dynamicResolverKey(), currentValues);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(
                    SwingUtilities.getWindowAncestor(this.panel),
                    "Unable to fetch options: " + ex.getMessage(),
                    this.property.name(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (universe == null) {
            universe = List.of();
        }
        final java.util.Set<String> currentlySelected = new java.util.HashSet<>();
        // An empty stored value means all options, so every resolved option starts checked.
        final boolean defaultsToAll = this.canonicalValue == null || this.canonicalValue.isEmpty();
        if (defaultsToAll) {
            for (final LabeledOption opt : universe) {
                currentlySelected.add(opt.value());
            }
        } else {
            for (final String t : this.canonicalValue.split(",")) {
                final String tr = t.trim();
                if (!tr.isEmpty()) {
                    currentlySelected.add(tr);
                }
            }
        }
        final java.awt.Window parent = SwingUtilities.getWindowAncestor(this.panel);
        final java.util.Optional<List<String>> result =
                CheckboxOptionPickerDialog.show(
                        parent, this.property.name(), universe,
                        currentlySelected, false);
        if (result.isPresent()) {
            final List<String> selected = result.get();
            final int universeSize = universe.size();
            // Selecting every option stores the empty string, the same as selecting none. For a
            // universe of 3, picking 2 stores "x, y" and picking 3 stores "".
            this.canonicalValue = selected.size() == universeSize
                    ? ""
                    : String.join(", ", selected);
            refreshSummary(universeSize);
        }
    }

}
