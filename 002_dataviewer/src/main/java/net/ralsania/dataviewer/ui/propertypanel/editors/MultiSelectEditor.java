package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

/// [PropertyEditor] for properties taking several values: a text field holding
/// the selected values as a comma-separated list behind a "..." button that opens
/// a [CheckboxOptionPickerDialog]. The value is kept normalized (comma-separated,
/// duplicates dropped).
///
/// The offered values come from the
/// property's static [Property#allowedValues()], or -- when it carries a
/// [Property#dynamicResolverKey()] -- from the host's [PropertyOptionResolver],
/// fetched on demand when the dialog opens.
public final class MultiSelectEditor implements PropertyEditor {

    private static final System.Logger LOGGER = System.getLogger(MultiSelectEditor.class.getName());

    private final Property property;
    private final @Nullable PropertyOptionResolver optionResolver;
    private final @Nullable Supplier<Map<Property, String>> currentValuesSupplier;
    private final JPanel panel;
    private final JTextField textField;

    /// Convenience for properties without dynamic options.
    public MultiSelectEditor(Property aProperty, String aInitialValue) {
        this(aProperty, aInitialValue, null, null);
    }

    public MultiSelectEditor(Property aProperty,
                             String aInitialValue,
                             @Nullable PropertyOptionResolver aOptionResolver,
                             @Nullable Supplier<Map<Property, String>> aCurrentValuesSupplier) {
        property = aProperty;
        optionResolver = aOptionResolver;
        currentValuesSupplier = aCurrentValuesSupplier;
        panel = new JPanel(new BorderLayout(4, 0));
        textField = new JTextField(normalizeDisplay(aInitialValue), 20);
        // The placeholder comes from the resolver's blank label; with no resolver null is passed.
        PropertyEditorSupport.setPlaceholder(textField, aOptionResolver != null ? aOptionResolver.blankLabel(aProperty) : null);
        textField.setToolTipText(aProperty.description());
        JButton browseBtn = new JButton("...");
        browseBtn.setToolTipText("Pick values");
        browseBtn.addActionListener(e -> openDialog());
        panel.add(textField, BorderLayout.CENTER);
        panel.add(browseBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public String getValue() {
        return textField.getText();
    }

    @Override
    public Property getProperty() {
        return property;
    }

    /// Splits on line breaks and commas, trims, drops duplicates and empties, and
    /// rejoins with `", "`.
    private static String normalizeDisplay(String aValue) {
        if (aValue == null || aValue.isEmpty()) {
            return "";
        }
        var tokens = new LinkedHashSet<String>();
        for (String token : aValue.split("[\\r\\n,]")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                tokens.add(trimmed);
            }
        }
        return String.join(", ", tokens);
    }

    private void openDialog() {
        List<LabeledOption> universe = resolveUniverse();
        var current = new ArrayList<String>();
        var preselected = new HashSet<String>();
        // preselected both drops repeats and marks the checked entries, while current keeps their
        // first-seen order for the dialog.
        for (String token : textField.getText().split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty() && preselected.add(trimmed)) {
                current.add(trimmed);
            }
        }
        // A fixed universe still has to offer the values the normalized text carries.
        universe = PropertyEditorSupport.withUnknownValues(universe, current);
        Window parent = SwingUtilities.getWindowAncestor(panel);
        // This check runs after adding the field's own values, so the message appears only when
        // the field is empty as well as the universe.
        if (universe.isEmpty()) {
            // Nothing to pick from: tell the user instead of opening an empty dialog.
            JOptionPane.showMessageDialog(parent,
                    "No selectable values are available for \"" + property.name() + "\".\n"
                            + "Type the value directly, or point the run at a source that provides them.",
                    property.name(),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // An empty Optional means the dialog was dismissed; the field then keeps its text. A
        // confirmed empty selection clears it.
        Optional<List<String>> result = CheckboxOptionPickerDialog.show(parent, property.name(), universe, preselected, true, property.ordered(), current);
        if (result.isPresent()) {
            textField.setText(String.join(", ", result.get()));
        }
    }

    /// The offered universe for this property: the
    /// resolver-supplied options when a [Property#dynamicResolverKey()] is set and
    /// resolution succeeds, otherwise the static allowed values. A failing or
    /// empty resolution degrades to the static set.
    List<LabeledOption> resolveUniverseForTest() {
        return resolveUniverse();
    }

    private List<LabeledOption> resolveUniverse() {
        String key = property.dynamicResolverKey();
        // The resolver is only asked when a non-blank key and a resolver are both present;
        // otherwise the static list is used directly.
        if (key != null && !key.isBlank() && optionResolver != null) {
            try {
                var resolved = optionResolver.resolve(key,
                        currentValuesSupplier != null ? currentValuesSupplier.get() : Map.of());
                if (resolved != null && !resolved.isEmpty()) {
                    return resolved;
                }
                LOGGER.log(System.Logger.Level.DEBUG, () -> "Resolver '" + key + "' returned no options for " + property.name() + "; falling back to the static list");
            } catch (IOException | RuntimeException ex) {
                LOGGER.log(System.Logger.Level.INFO, "Could not resolve options for " + property.name() + " via '" + key + "'; using the static list", ex);
            }
        }
        // A property without allowed values gives an empty universe, not a null one.
        var allowed = property.allowedValues() != null ? property.allowedValues() : List.<String>of();
        var universe = new ArrayList<LabeledOption>(allowed.size());
        for (String v : allowed) {
            universe.add(LabeledOption.of(v));
        }
        return universe;
    }

}
