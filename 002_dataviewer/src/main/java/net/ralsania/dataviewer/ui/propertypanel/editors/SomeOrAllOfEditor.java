package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditorSupport;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;

import org.jspecify.annotations.Nullable;

/**
 * "Some-or-all-of" property editor: a read-only summary field plus a "..." button. Clicking the
 * button opens {@link CheckboxOptionPickerDialog}, which lists the property's options (fetched
 * via the {@link PropertyOptionResolver} using the other properties' current values) with a
 * checkbox per option. Only checked options are written as the comma-joined CSV value; when a
 * blank value means "all", a selection covering every offered option canonicalises to blank.
 *
 * <p>
 * Tokens already present in the property value but no longer offered (stale selections) are
 * preserved by {@link PropertyEditorSupport#withUnknownValues} and start checked, so opening and
 * saving the dialog never silently drops a value.
 */
public final class SomeOrAllOfEditor implements PropertyEditor {
    /** Display summary shown when everything is selected. */
    static final String ALL = "ALL";

    private final Property property;
    private final @Nullable PropertyOptionResolver optionResolver;
    private final Supplier<Map<Property, String>> currentValuesSupplier;
    private final JPanel panel;
    private final JTextField textField;
    private String canonicalValue;

    /**
     * @param aProperty
     *            the property being edited
     * @param aInitialValue
     *            the persisted CSV value
     * @param aOptionResolver
     *            resolver for the property's options, or null if none
     * @param aCurrentValuesSupplier
     *            supplies the rest of the file's current property values
     */
    public SomeOrAllOfEditor(Property aProperty, String aInitialValue,
            @Nullable PropertyOptionResolver aOptionResolver,
            Supplier<Map<Property, String>> aCurrentValuesSupplier) {
        property = aProperty;
        optionResolver = aOptionResolver;
        currentValuesSupplier = aCurrentValuesSupplier;
        // A null initial value is stored as blank, so canonicalValue is never null after
        // construction and blank follows the blank-label/"all" rules.
        canonicalValue = aInitialValue != null ? aInitialValue.trim() : "";

        panel = new JPanel(new BorderLayout(4, 0));
        textField = new JTextField(20);
        textField.setEditable(false);
        textField.setToolTipText(aProperty.description());
        // No universe is known yet at construction, so -1 makes the summary show "N selected"
        // without a total.
        refreshSummary(-1);
        JButton pickBtn = new JButton("...");
        pickBtn.setToolTipText("Pick values");
        pickBtn.addActionListener(event -> openDialog());
        panel.add(textField, BorderLayout.CENTER);
        panel.add(pickBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public String getValue() {
        return canonicalValue;
    }

    @Override
    public Property getProperty() {
        return property;
    }

    /**
     * A negative aUniverseSize means the option count is unknown. Example: value "a, b,,c" with
     * size 5 shows "3 of 5 selected"; with size 3 it shows ALL.
     */
    private void refreshSummary(int aUniverseSize) {
        if (canonicalValue != null && !canonicalValue.isEmpty()) {
            int count = 0;
            // Empty tokens from doubled or trailing commas are not counted, so "a,,b," counts 2.
            for (String t : canonicalValue.split(",", 0)) {
                String tr = t.trim();
                if (!tr.isEmpty()) {
                    count++;
                }
            }
            if (aUniverseSize >= 0) {
                // Uses >= rather than ==, so a value holding more tokens than offered rows still
                // reads as ALL.
                if (count >= aUniverseSize) {
                    textField.setText(ALL);
                } else {
                    textField.setText(count + " of " + aUniverseSize + " selected");
                }
            } else {
                textField.setText(count + " selected");
            }
        } else {
            // A blank value shows the resolver's blank label when it gives one, otherwise ALL,
            // even when blank means nothing selected.
            String blank = optionResolver != null ? optionResolver.blankLabel(property) : null;
            textField.setText(blank != null ? blank : ALL);
        }
    }

    private void openDialog() {
        // Both a resolver and a resolver key are required to fetch options; without either the
        // dialog never opens and the value stays unchanged.
        if (optionResolver == null || property.dynamicResolverKey() == null) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
                    "No options resolver is configured for this property.", property.name(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        Map<Property, String> currentValues = currentValuesSupplier != null
                ? currentValuesSupplier.get() : Map.of();
        List<LabeledOption> universe;
        try {
            // Options depend on the other properties' current values, so they are fetched fresh on
            // every open, never cached.
            universe = optionResolver.resolve(property.dynamicResolverKey(), currentValues);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
                    "Unable to fetch options: " + ex.getMessage(), property.name(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A null universe from the resolver is treated as empty, so the picker still opens with
        // only the stale tokens.
        if (universe == null) {
            universe = List.of();
        }

        // Insertion order keeps the persisted token order and drops duplicates, so "a, b, a"
        // pre-checks a and b once.
        LinkedHashSet<String> chosenInOrder = new LinkedHashSet<>();
        boolean blank = canonicalValue == null || canonicalValue.isEmpty();
        boolean blankIsAll = blankSelectsAll();
        /*
         * When a blank value means "all", the pre-check fills with the full universe so the picker
         * shows every option as chosen; otherwise blank means nothing is chosen.
         */
        boolean defaultsToAll = blank && blankIsAll;
        if (!blank) {
            for (String t : canonicalValue.split(",", 0)) {
                String tr = t.trim();
                if (!tr.isEmpty()) {
                    chosenInOrder.add(tr);
                }
            }
        }
        Set<String> currentlySelected = new HashSet<>();
        if (defaultsToAll) {
            for (LabeledOption opt : universe) {
                currentlySelected.add(opt.value());
            }
        } else {
            currentlySelected.addAll(chosenInOrder);
        }

        // Rows are built from the persisted tokens, not from currentlySelected, so the all-options
        // pre-check for a blank value adds no extra rows.
        List<LabeledOption> rows = PropertyEditorSupport.withUnknownValues(universe, chosenInOrder);
        Window parent = SwingUtilities.getWindowAncestor(panel);
        Optional<List<String>> result = CheckboxOptionPickerDialog.show(parent, property.name(),
                rows, currentlySelected, !blankIsAll);
        if (result.isPresent()) {
            List<String> selected = result.get();
            // Row count includes stale tokens, so checking every offered option but leaving a
            // stale one unchecked does not count as everything selected.
            int universeSize = rows.size();
            // Cancelling the dialog leaves canonicalValue and the summary untouched.
            canonicalValue = canonicalAfterPick(selected, universeSize, universe.isEmpty(),
                    blankIsAll);
            refreshSummary(universeSize);
        }
    }

    /**
     * Whether a blank (empty) CSV value means "select all" rather than "select nothing" — delegates
     * to the resolver's {@code blankSelectsAll}, defaulting to {@code true} when no resolver is
     * configured.
     */
    private boolean blankSelectsAll() {
        return optionResolver == null || optionResolver.blankSelectsAll(property);
    }

    /**
     * Canonical persisted value for a dialog selection.
     *
     * @param aSelected
     *            the checked tokens
     * @param aRowCount
     *            the number of offered rows
     * @param aUniverseEmpty
     *            whether the fetched universe was empty
     * @param aBlankIsAll
     *            whether an empty CSV means ALL
     * @return blank when a blank value means ALL and the whole offered universe is selected;
     *         otherwise the comma-joined selection
     */
    static String canonicalAfterPick(List<String> aSelected, int aRowCount,
            boolean aUniverseEmpty, boolean aBlankIsAll) {
        /*
         * Blank-as-ALL applies ONLY with a non-empty offered universe (real options) and every
         * option checked.
         */
        boolean everythingOffered = !aUniverseEmpty && aSelected.size() == aRowCount;
        // Tokens are joined with comma and space; the readers here trim each token, so the space
        // is harmless.
        return aBlankIsAll && everythingOffered ? "" : String.join(", ", aSelected);
    }
}
