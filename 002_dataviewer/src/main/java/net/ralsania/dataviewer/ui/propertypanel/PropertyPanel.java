package net.ralsania.dataviewer.ui.propertypanel;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.nio.file.FileSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.GlobalProperties;
import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.editors.OneOfEditor;

import org.jspecify.annotations.Nullable;

/**
 * Panel that creates property input fields for a set of properties.
 * User can enter values for each property or leave them empty.
 * Uses FormBuilder for clean, maintainable layout.
 */
public final class PropertyPanel extends JPanel {

    private static final long serialVersionUID = 4820917632485120001L;
    /** Tab title used for properties without a section. */
    private static final String SECTION_GENERAL = "General";
    private final transient List<Property> properties;
    private final transient List<PropertyEditor> editors = new ArrayList<>();
    /**
     * Global properties that are not rendered as editors. Passed through
     * verbatim on {@link #getPropertyValues()} so they are still persisted.
     */
    private final transient Map<Property, String> passthrough = new LinkedHashMap<>();
    /** Tabbed container, or {@code null} when every property shares one tab. */
    private @Nullable JTabbedPane tabs;

    /**
     * Creates a property panel with editors for the given properties.
     *
     * @param properties the list of properties to display
     * @param fileSystem the filesystem used for file/directory chooser dialogs
     */
    public PropertyPanel(List<Property> properties, FileSystem fileSystem) {
        this(properties, fileSystem, null, null);
    }

    /**
     * Creates a property panel with editors for the given properties
     * and prefills the fields with the given initial values.
     *
     * @param properties the list of properties to display
     * @param fileSystem the filesystem used for file/directory chooser dialogs
     * @param initialValues property name to initial value; may be {@code null}
     */
    public PropertyPanel(List<Property> properties, FileSystem fileSystem,
                         @Nullable Map<String, String> initialValues) {
        this(properties, fileSystem, initialValues, null);
    }

    /**
     * Creates a property panel with editors for the given properties, prefilling
     * the fields with the given initial values and passing the given
     * {@link PropertyOptionResolver} to the editors.
     *
     * @param properties the list of properties to display
     * @param fileSystem the filesystem used for file/directory chooser dialogs
     * @param initialValues property name to initial value; may be {@code null}
     * @param optionResolver resolver for editor options; may be {@code null}
     */
    public PropertyPanel(List<Property> properties, FileSystem fileSystem,
                         @Nullable Map<String, String> initialValues,
                         @Nullable PropertyOptionResolver optionResolver) {
        this.properties = properties;
        // The supplier lets editors read the panel's current values lazily, so it sees editors
        // added after this line.
        var ctx = new PropertyEditorContext(fileSystem, optionResolver, this::getPropertyValues);
        // Global properties travel verbatim as passthrough (no editors); the rest
        // split into one tab per section, except that Advanced-tagged properties
        // go into one collapsed strip below the tabs.
        var bySection = new LinkedHashMap<String, List<Property>>();
        var advanced = new ArrayList<Property>();
        for (var prop : this.properties) {
            // Global properties never get an editor, so dependency and enablement wiring cannot
            // target them by name.
            if (GlobalProperties.isGlobal(prop)) {
                // A given initial value overrides the property's default.
                var given = initialValues != null ? initialValues.get(prop.name()) : null;
                var effective = given != null ? given : prop.defaultValue();
                // A global with neither a given nor a default value is dropped entirely and is
                // absent from both value maps.
                if (effective != null) {
                    passthrough.put(prop, effective);
                }
                continue;
            }
            var section = prop.section();
            if ("Advanced".equals(section)) {
                advanced.add(prop);
            } else {
                // Null and blank sections share the "" key, which becomes the "General" tab when
                // tabs are shown.
                bySection.computeIfAbsent(section == null || section.isBlank()
                        ? "" : section, s -> new ArrayList<>()).add(prop);
            }
        }
        // Tabs are used when there are advanced properties, several sections,
        // or a single named section; otherwise one plain grid is shown.
        var sectioned = !advanced.isEmpty() || bySection.size() > 1
                || (bySection.size() == 1 && !bySection.containsKey(""));
        // With no non-global properties at all this still builds an empty grid.
        if (!sectioned) {
            setLayout(new BorderLayout());
            add(buildGrid(bySection.getOrDefault("", List.of()), initialValues, ctx), BorderLayout.CENTER);
        } else {
            setLayout(new BorderLayout(0, 6));
            var pane = new JTabbedPane();
            for (var entry : bySection.entrySet()) {
                var title = entry.getKey().isEmpty() ? SECTION_GENERAL : entry.getKey();
                pane.addTab(title, buildGrid(entry.getValue(), initialValues, ctx));
            }
            tabs = pane;
            add(pane, BorderLayout.CENTER);
            if (!advanced.isEmpty()) {
                add(buildAdvancedStrip(advanced, initialValues, ctx), BorderLayout.SOUTH);
            }
        }

        // Both wirings look up controllers across all editors, so they must run after every grid,
        // including the advanced one, has been built.
        wireDependencyListeners();
        wireEnablement();
        // Prevent the panel from being squeezed
        var psize = getPreferredSize();
        setMinimumSize(psize);
    }

    /** Builds one label–editor grid over the given properties. */
    private JPanel buildGrid(List<Property> group, @Nullable Map<String, String> initialValues,
            PropertyEditorContext ctx) {
        var panel = new JPanel();
        // Example: three properties give "2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu"; content rows
        // sit at 2, 4, 6, matching row += 2.
        var rowSpec = ("2dlu" + ", pref, 2dlu".repeat(group.size()));
        var layout = new FormLayout("2dlu, pref, 4dlu, pref:grow, 2dlu", rowSpec);
        var fb = FormBuilder.create();
        fb.layout(layout);
        fb.panel(panel);

        int row = 2;
        for (var prop : group) {
            var label = new JLabel(prop.name() + ":");
            if (prop.description() != null && !prop.description().isEmpty()) {
                label.setToolTipText(prop.description());
            }

            var given = initialValues != null ? initialValues.get(prop.name()) : null;
            var effective = given != null ? given : prop.defaultValue();
            var editor = PropertyEditorFactory.create(prop, effective, ctx);

            fb.add(label).xy(2, row);
            fb.add(editor.getComponent()).xy(4, row);

            // Editors accumulate across every grid in build order; indexOfEditorByName returns the
            // first match, so a duplicated name resolves to the earliest tab.
            editors.add(editor);
            row += 2;
        }

        return panel;
    }

    /**
     * Collapsible strip for the advanced properties: a disclosure toggle plus
     * the section body, collapsed by default. While hidden the editors still
     * hold their values.
     */
    private JPanel buildAdvancedStrip(List<Property> advanced,
            @Nullable Map<String, String> initialValues, PropertyEditorContext ctx) {
        var body = buildGrid(advanced, initialValues, ctx);
        body.setVisible(false);
        var toggle = new JToggleButton("▸ Advanced");
        toggle.setToolTipText("Settings most runs do not need to change");
        toggle.setFocusPainted(false);
        toggle.addActionListener(e -> {
            var open = toggle.isSelected();
            toggle.setText((open ? "▾ " : "▸ ") + "Advanced");
            body.setVisible(open);
            // Repacking the window lets it grow or shrink to fit the shown or hidden body.
            revalidate();
            var win = SwingUtilities.getWindowAncestor(this);
            if (win != null) {
                win.pack();
            }
        });
        var header = new JPanel(new BorderLayout());
        header.add(toggle, BorderLayout.WEST);
        var strip = new JPanel(new BorderLayout(0, 4));
        strip.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        strip.add(header, BorderLayout.NORTH);
        strip.add(body, BorderLayout.CENTER);
        return strip;
    }

    /** For each {@code conditionalAllowedValues} dependency, wire the dependent
     *  combo to the controller's selection so it shows only the entries mapped
     *  to that selection. A null or unmapped controller selection falls back to
     *  the full {@code allowedValues}. No-op for non-dependent editors. */
    private void wireDependencyListeners() {
        // Controller listeners stay quiet until wiring completes, so a refill during construction
        // does not count as a later application for an already-wired dependent.
        var wiring = new boolean[]{true};
        for (var depEditor : editors) {
            var dep = depEditor.getProperty();
            if (dep.dependsOn() == null || dep.dependsOn().isEmpty()
                    || dep.conditionalAllowedValues() == null) {
                continue;
            }
            // Controllers are found only among editors, so a global or missing controller leaves
            // the dependent combo unfiltered.
            var ctrlIdx = indexOfEditorByName(dep.dependsOn());
            if (ctrlIdx < 0) {
                continue;
            }
            var ctrlEditor = editors.get(ctrlIdx);
            if (!(ctrlEditor instanceof OneOfEditor ctrlOne)
                    || !(depEditor instanceof OneOfEditor depOne)) {
                continue; // both must be combo-backed OneOf editors
            }
            var ctrlCombo = ctrlOne.getComboBox();
            var depCombo = depOne.getComboBox();
            var conditional = dep.conditionalAllowedValues();
            var fallback = dep.allowedValues() != null ? dep.allowedValues() : List.<String>of();

            // One-element array so the lambda can flip the flag; only the first run may keep the
            // prefilled value.
            var firstApply = new boolean[]{true};
            Runnable apply = () -> {
                var ctrlSel = ctrlCombo.getSelectedItem();
                var key = ctrlSel != null ? ctrlSel.toString() : null;
                var values = key != null ? conditional.get(key) : null;
                if (values == null) {
                    values = fallback; // null/unmapped controller → unfiltered, not blanked
                }
                var previous = depCombo.getSelectedItem();
                // Removing and re-adding items fires combo action events, so any listener on
                // depCombo sees these intermediate changes.
                depCombo.removeAllItems();
                for (var v : values) {
                    depCombo.addItem(v);
                }
                if (firstApply[0]) {
                    // Initial sync: keep the previous value if still valid,
                    // else clear the selection.
                    firstApply[0] = false;
                    if (previous != null && values.contains(previous.toString())) {
                        depCombo.setSelectedItem(previous);
                    } else {
                        depCombo.setSelectedItem(null);
                    }
                } else {
                    // Later controller changes clear the selection rather than
                    // silently picking a value.
                    depCombo.setSelectedItem(null);
                }
            };
            // Run once now so the dependent list matches the controller's initial selection before
            // the panel is shown.
            apply.run();
            ctrlCombo.addActionListener(e -> {
                if (!wiring[0]) {
                    apply.run();
                }
            });
        }
        wiring[0] = false;
    }

    /**
     * Greys out property fields whose controller property's current value does
     * not fully match the property's {@link Property#enabledWhenPattern()}.
     * Wired once at construction and applied immediately so the state is
     * correct from the very first display.
     */
    private void wireEnablement() {
        for (var dependent : editors) {
            var dep = dependent.getProperty();
            var pattern = dep.enabledWhenPattern();
            var controllerName = dep.dependsOn();
            if (pattern == null || pattern.isEmpty() || controllerName == null
                    || controllerName.isEmpty()) {
                continue;
            }
            var ctrlIdx = indexOfEditorByName(controllerName);
            if (ctrlIdx < 0) {
                continue; // unknown controller — silently skip rather than crash UI
            }
            var compiled = compileEnabledPattern(pattern);
            if (compiled == null) {
                continue;
            }
            var controller = editors.get(ctrlIdx);
            Runnable apply = () -> {
                var value = controller.getValue();
                // A null controller value is matched as "", so a pattern must accept the empty
                // string to enable the field when the controller is unset.
                dependent.setEnabled(compiled.matcher(value != null ? value : "").matches());
            };
            apply.run();
            // Only the controller's changes are listened to; the dependent's state is not
            // re-evaluated otherwise.
            controller.addValueChangeListener(apply);
        }
    }

    private static @Nullable Pattern compileEnabledPattern(String pattern) {
        try {
            return Pattern.compile(pattern);
        } catch (final PatternSyntaxException e) {
            // Bad pattern — leave the field unconditionally enabled rather
            // than throw inside the UI.
            return null;
        }
    }

    private int indexOfEditorByName(String name) {
        for (int i = 0; i < editors.size(); i++) {
            if (name.equals(editors.get(i).getProperty().name())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Registers {@code listener} to fire whenever any property editor in this
     * panel reports a value change.
     *
     * @param listener run when any property value changes
     */
    public void addValuesChangeListener(Runnable listener) {
        // Only editors existing now are covered; passthrough globals never fire changes.
        for (var editor : editors) {
            editor.addValueChangeListener(listener);
        }
    }

    /** Selected tab index, or -1 when the panel has no tabs. */
    public int getSelectedTabIndex() {
        return tabs != null ? tabs.getSelectedIndex() : -1;
    }

    /** Selects a tab by index; ignored when out of range or panel not tabbed. */
    public void setSelectedTabIndex(int index) {
        if (tabs != null && index >= 0 && index < tabs.getTabCount()) {
            tabs.setSelectedIndex(index);
        }
    }

    /**
     * Gets the editor for a property by name, or {@code null}.
     *
     * @param name the property name
     * @return the editor, or {@code null} if no property has that name
     */
    public @Nullable PropertyEditor getEditor(String name) {
        var idx = indexOfEditorByName(name);
        return idx >= 0 ? editors.get(idx) : null;
    }

    /** First property's editor component, or {@code null}. */
    public @Nullable JComponent getFirstEditorComponent() {
        return editors.isEmpty() ? null : editors.get(0).getComponent();
    }

    /**
     * Gets all non-null property values as a map from Property to value string,
     * plus the passthrough global values. Properties with an enabledWhen pattern
     * whose component is currently disabled are skipped even when the editor
     * has a value.
     *
     * @return map of Property to value strings
     */
    public Map<Property, String> getPropertyValues() {
        // HashMap, so iteration order is not the property order.
        Map<Property, String> result = new HashMap<>();
        for (var editor : editors) {
            String value = editor.getValue();
            if (value != null && !isSuppressedByEnablement(editor)) {
                result.put(editor.getProperty(), value);
            }
        }
        // Re-emit the global values verbatim.
        passthrough.forEach(result::put);
        return result;
    }

    /**
     * Properties without a pattern are never suppressed, even if their component is disabled for
     * another reason.
     */
    private static boolean isSuppressedByEnablement(PropertyEditor editor) {
        var pattern = editor.getProperty().enabledWhenPattern();
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        // A greyed-out dependent's value is not exported.
        return !editor.getComponent().isEnabled();
    }

    /**
     * Gets all non-null property values as a map from Property name to value string,
     * plus the passthrough global values.
     *
     * @return map of property name to value strings
     */
    public Map<String, String> getPropertyValuesByName() {
        Map<String, String> result = new HashMap<>();
        // Unlike getPropertyValues, disabled dependents are not filtered out here.
        for (var editor : editors) {
            String value = editor.getValue();
            if (value != null) {
                result.put(editor.getProperty().name(), value);
            }
        }
        // Same-named entries collapse by name; the passthrough value overwrites an editor value.
        passthrough.forEach((p, v) -> result.put(p.name(), v));
        return result;
    }
}
