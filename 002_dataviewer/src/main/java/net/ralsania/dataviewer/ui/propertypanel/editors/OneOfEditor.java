package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;

import org.jspecify.annotations.Nullable;

/// [net.ralsania.dataviewer.ui.propertypanel.PropertyEditor] for single-choice
/// options backed by a [JComboBox].
///
/// When the property carries a
/// [Property#dynamicResolverKey()], the option list is fetched from the host's
/// [PropertyOptionResolver] when the popup opens; a failing resolver keeps the
/// current list.
public final class OneOfEditor implements PropertyEditor {

    private static final System.Logger LOGGER = System.getLogger(OneOfEditor.class.getName());

    private final Property property;
    private final JComboBox<String> comboBox;
    /// Value-to-label map of the option list currently shown -- empty when the
    /// options are bare values. Values keep carrying the semantics; labels are
    /// display only.
    private final Map<String, String> labels = new HashMap<>();
    private final @Nullable String blankLabel;
    private final @Nullable PropertyOptionResolver optionResolver;
    private final @Nullable Supplier<Map<Property, String>> currentValuesSupplier;

    /// Convenience for properties without dynamic options: only the static list is
    /// ever offered.
    public OneOfEditor(Property aProperty, String aInitialValue) {
        this(aProperty, aInitialValue, null, null);
    }

    public OneOfEditor(Property aProperty,
                       String aInitialValue,
                       @Nullable PropertyOptionResolver aOptionResolver,
                       @Nullable Supplier<Map<Property, String>> aCurrentValuesSupplier) {
        property = aProperty;
        optionResolver = aOptionResolver;
        currentValuesSupplier = aCurrentValuesSupplier;
        comboBox = new JComboBox<>();
        if (aProperty.allowedValues() != null) {
            for (String v : aProperty.allowedValues()) {
                comboBox.addItem(v);
            }
        }
        comboBox.setEditable(aProperty.editable());
        // Set after the static items are added so a case-insensitive match can select the allowed
        // spelling, e.g. "yes" becomes "Yes".
        String initialValue = matchAllowed(aProperty, aInitialValue);
        // The stored value must stay selectable even when the allowed values lack it.
        if (!comboBox.isEditable() && initialValue != null
                && (aProperty.allowedValues() == null || !aProperty.allowedValues().contains(initialValue))) {
            comboBox.addItem(initialValue);
        }
        comboBox.setSelectedItem(initialValue);
        comboBox.setToolTipText(aProperty.description());
        blankLabel = aOptionResolver != null ? aOptionResolver.blankLabel(aProperty) : null;
        if (blankLabel != null) {
            // Display-only: an empty value shows the blank label instead of a blank field.
            ListCellRenderer<? super String> lafRenderer = comboBox.getRenderer();
            // Wraps the look-and-feel renderer and changes only the displayed text, so item values
            // and getValue stay the raw strings.
            comboBox.setRenderer((aList, aValue, aIndex, aSelected, aFocused) ->
                    lafRenderer.getListCellRendererComponent(aList, displayOf(aValue, aIndex < 0), aIndex, aSelected, aFocused));
            if (comboBox.isEditable()) {
                comboBox.putClientProperty("JTextField.placeholderText", blankLabel);
            }
        }
        String resolverKey = aProperty.dynamicResolverKey();
        if (resolverKey != null && !resolverKey.isBlank() && aOptionResolver != null) {
            comboBox.addPopupMenuListener(new PopupMenuListener() {

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent aEvent) {
                    refreshFromResolver();
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent) {
                    // no action needed
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent aEvent) {
                    // no action needed
                }

            });
        }
    }

    /// Label (or value, unlabeled) for a combo item; an empty value shows as the
    /// blank label when one is set.
    String displayOf(@Nullable Object aValue, boolean aClosed) {
        String value = aValue != null ? aValue.toString() : "";
        // In the closed box an empty value always shows the blank label, even when the resolver
        // labeled the empty value.
        if (value.isEmpty() && blankLabel != null && aClosed) {
            return blankLabel;
        }
        String label = labels.get(value);
        if (label != null) {
            return label;
        }
        // In the popup an empty value uses its resolver label first and falls back to the blank
        // label.
        return value.isEmpty() && blankLabel != null ? blankLabel : value;
    }

    /// Re-resolves the option list and replaces the combo's items, keeping the
    /// current selection. A missing resolver key, no resolver, a failing
    /// resolution or an empty result leaves the list untouched.
    void refreshFromResolver() {
        String key = property.dynamicResolverKey();
        if (key == null || key.isBlank() || optionResolver == null) {
            return;
        }
        List<String> resolved;
        try {
            var options = optionResolver.resolve(key,
                    currentValuesSupplier != null ? currentValuesSupplier.get() : Map.<Property, String>of());
            if (options == null || options.isEmpty()) {
                LOGGER.log(System.Logger.Level.DEBUG, () -> "Resolver '" + key + "' returned no options for " + property.name() + "; keeping the current list");
                return;
            }
            // The values are taken and the labels rebuilt only after a non-empty result, so a
            // failed or empty resolution keeps both the old list and the old labels.
            resolved = options.stream().map(LabeledOption::value).toList();
            labels.clear();
            for (var option : options) {
                if (option.label() != null && !option.label().isBlank()) {
                    labels.put(option.value(), option.label());
                }
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.INFO, "Could not resolve options for " + property.name() + " via '" + key + "'; keeping the current list", ex);
            return;
        }
        // Read before removeAllItems, which changes the selection, so the user's choice can be
        // restored afterwards.
        String current = getValue();
        comboBox.removeAllItems();
        for (String v : resolved) {
            comboBox.addItem(v);
        }
        // A null selection stays null; nothing is added or selected for it.
        if (current != null) {
            String folded = foldOntoUniverse(resolved, property.editable(), current);
            // The stored value must stay selectable even when the refreshed list lacks it.
            if (!comboBox.isEditable() && folded != null && !resolved.contains(folded)) {
                comboBox.addItem(folded);
            }
            comboBox.setSelectedItem(folded);
        } else {
            comboBox.setSelectedItem(null);
        }
    }

    /// Folds an initial value onto the allowed values' spelling when it matches one
    /// case-insensitively. Editable properties keep the raw value.
    private static @Nullable String matchAllowed(Property aProperty, @Nullable String aValue) {
        return foldOntoUniverse(aProperty.allowedValues(), aProperty.editable(), aValue);
    }

    /// Shared entry normalization: fold onto a fixed universe's canonical spelling
    /// for case-insensitive matches, keep editable values as-is.
    private static @Nullable String foldOntoUniverse(@Nullable List<String> aAllowed,
                                                     boolean aEditable,
                                                     @Nullable String aValue) {
        if (aValue == null || aEditable || aAllowed == null) {
            return aValue;
        }
        // An exact match wins before the case-insensitive scan; among case variants the first in
        // list order is returned.
        if (aAllowed.contains(aValue)) {
            return aValue;
        }
        for (String candidate : aAllowed) {
            if (candidate.equalsIgnoreCase(aValue)) {
                return candidate;
            }
        }
        // A value that matches nothing is returned unchanged rather than dropped.
        return aValue;
    }

    @Override
    public JComponent getComponent() {
        return comboBox;
    }

    @Override
    public @Nullable String getValue() {
        Object sel = comboBox.getSelectedItem();
        return sel != null ? sel.toString() : null;
    }

    @Override
    public Property getProperty() {
        return property;
    }

    public JComboBox<String> getComboBox() {
        return comboBox;
    }

}
