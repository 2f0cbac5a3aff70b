package net.ralsania.dataviewer.ui.propertypanel;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.io.Serial;
import java.nio.file.FileSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ralsania.datatable.io.GlobalProperties;
import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.editors.OneOfEditor;

import org.jspecify.annotations.Nullable;

public class PropertyPanel extends JPanel {
	
	@Serial
	private static final long serialVersionUID = 4820917632485120000L;
	
	private final transient List<Property> properties;
	private final transient List<PropertyEditor> editors = new ArrayList<>();
	
	/**
	 * Values of global properties (see {@link GlobalProperties#isGlobal})
	 * are stamped here once at construction and surfaced verbatim by
	 * {@link #getPropertyValues()} / {@link #getPropertyValuesByName()};
	 * no editor is created for them, so the user can't change them.
	 */
	private final transient Map<Property, String> passthrough = new LinkedHashMap<>();
	
	public PropertyPanel(List<Property> aProperties, FileSystem aFileSystem) {
		this(aProperties, aFileSystem, null, null);
	}
	
	public PropertyPanel(List<Property> aProperties, FileSystem aFileSystem, @Nullable Map<String, String> aInitialValues) {
		this(aProperties, aFileSystem, aInitialValues, null);
	}
	
	public PropertyPanel(List<Property> aProperties, FileSystem aFileSystem, @Nullable Map<String, String> aInitialValues,
			@Nullable PropertyOptionResolver aOptionResolver) {
		this.properties = aProperties;
		
		// The supplier is a method reference, so it reads live editor values each time rather than
		// a snapshot taken during construction.
		PropertyEditorContext ctx = new PropertyEditorContext(aFileSystem, aOptionResolver, this::getPropertyValues);
		
		// One "pref, 2dlu" pair per property plus the top inset; global properties also reserve
		// rows, so with hidden properties the panel ends with unused gap rows.
		StringBuilder rows = new StringBuilder("2dlu");
		for (int i = 0; i < properties.size(); i++) {
			rows.append(", pref, 2dlu");
		}
		FormLayout layout = new FormLayout("2dlu, pref, 4dlu, pref:grow, 2dlu", rows.toString());
		FormBuilder fb = FormBuilder.create();
		fb.layout(layout);
		fb.panel(this);
		
		// Row numbers advance by 2 so each editor skips its following gap row, e.g. editors land
		// on rows 2, 4, 6.
		int row = 2; // start at row 2 (1 is the top inset)
		for (Property prop : properties) {
			// Global properties with no initial value and no default are left out of the result
			// maps entirely.
			if (GlobalProperties.isGlobal(prop)) {
				// Hidden from the UI: capture a value for getPropertyValues()
				// (initial override first, then property default) and skip
				// editor creation entirely.
				String initial = aInitialValues != null ? aInitialValues.get(prop.name()) : null;
				String effective = initial != null ? initial : prop.defaultValue();
				if (effective != null) {
					passthrough.put(prop, effective);
				}
				continue;
			}
			
			JLabel label = new JLabel(prop.name() + ":");
			if (prop.description() != null && !prop.description().isEmpty()) {
				label.setToolTipText(prop.description());
			}
			
			String initial = aInitialValues != null ? aInitialValues.get(prop.name()) : null;
			String effective = initial != null ? initial : prop.defaultValue();
			
			// The effective value may be null when neither an initial value nor a default exists;
			// each editor handles that itself.
			PropertyEditor editor = PropertyEditorFactory.create(prop, effective, ctx);
			
			fb.add(label).xy(2, row);
			fb.add(editor.getComponent()).xy(4, row);
			
			editors.add(editor);
			row += 2;
		}
		
		// Must run after all editors exist, because editorFor only searches the editors list.
		wireDependencyListeners();
		
		// Freezing the preferred size as minimum keeps labels and editors from being squeezed when
		// the window shrinks.
		Dimension psize = getPreferredSize();
		setMinimumSize(psize);
		
	}
	
	/**
	 * Wires {@link Property#dependsOn() dependency edges} for properties
	 * that declare {@code dependsOn + conditionalAllowedValues}: when the
	 * controller's {@code ONE_OF} value changes, the dependent's
	 * dropdown is refilled with the values that apply to the new
	 * controller value. The dependent's previous selection is preserved
	 * on the initial application only, when it is still listed.
	 */
	private void wireDependencyListeners() {
		// Controller listeners stay quiet until wiring completes, so a refill during construction
		// does not count as a later application for an already-wired dependent.
		final boolean[] wiring = { true };
		for (int i = 0; i < properties.size(); i++) {
			Property dep = properties.get(i);
			// Only properties with both a controller name and a conditional value map take part;
			// the controller must also be a ONE_OF editor below.
			if (dep.dependsOn() == null || dep.dependsOn().isEmpty() || dep.conditionalAllowedValues() == null) {
				continue;
			}
			int ctrlIdx = indexOfPropertyByName(dep.dependsOn());
			if (ctrlIdx < 0) {
				continue;
			}
			// Global properties have no editor, so editor indices may differ from property indices.
			PropertyEditor ctrlEditor = editorFor(properties.get(ctrlIdx));
			PropertyEditor depEditor = editorFor(dep);
			// A dependency on a global property, an unknown name or a non-ONE_OF editor is
			// silently ignored.
			if (!(ctrlEditor instanceof OneOfEditor ctrlOne) || !(depEditor instanceof OneOfEditor depOne)) {
				continue;
			}
			JComboBox<String> ctrlCombo = ctrlOne.getComboBox();
			JComboBox<String> depCombo = depOne.getComboBox();
			Map<String, List<String>> conditional = dep.conditionalAllowedValues();
			// Used when the controller has no selection or its value has no entry in the
			// conditional map.
			List<String> fallback = dep.allowedValues() != null ? dep.allowedValues() : List.of();
			
			// First-ever application should *not* clear the dependent's
			// selection — the user expects to see the saved value still
			// reflected once the panel finishes constructing. Subsequent
			// applications (fired by user-driven controller changes) reset
			// the selection so the user picks something compatible.
			final boolean[] firstApply = { true };
			
			Runnable apply = () -> {
				Object ctrlSel = ctrlCombo.getSelectedItem();
				String key = ctrlSel != null ? ctrlSel.toString() : null;
				List<String> values = key != null ? conditional.get(key) : null;
				if (values == null) {
					values = fallback;
				}
				Object previous = depCombo.getSelectedItem();
				// removeAllItems fires the dependent's own action listeners, so a property
				// depending on this one is refilled in turn.
				depCombo.removeAllItems();
				for (String v : values) {
					depCombo.addItem(v);
				}
				if (firstApply[0]) {
					firstApply[0] = false;
					if (previous != null && values.contains(previous.toString())) {
						depCombo.setSelectedItem(previous);
					} else {
						depCombo.setSelectedItem(null);
					}
				} else {
					depCombo.setSelectedItem(null);
				}
			};
			// Runs once now to narrow the dependent's list to the controller's initial value
			// before any user input.
			apply.run();
			ctrlCombo.addActionListener(event -> {
				if (!wiring[0]) {
					apply.run();
				}
			});
		}
		wiring[0] = false;
	}
	
	private @Nullable PropertyEditor editorFor(Property aProperty) {
		for (PropertyEditor editor : editors) {
			// Identity comparison: the editor must hold the same Property instance passed into the
			// panel.
			if (editor.getProperty() == aProperty) {
				return editor;
			}
		}
		return null;
	}
	
	/**
	 * First match wins if two properties share a name; -1 when none does.
	 */
	private int indexOfPropertyByName(String aName) {
		for (int i = 0; i < properties.size(); i++) {
			if (aName.equals(properties.get(i).name())) {
				return i;
			}
		}
		return -1;
	}

    public Map<Property, String> getPropertyValues() {
        Map<Property, String> result = new HashMap<>();
        for (PropertyEditor editor : editors) {
            String value = editor.getValue();
            if (value != null) {
                result.put(editor.getProperty(), value);
            }
        }
        // Applied after editor values, so a passthrough entry wins if a property somehow has both.
        passthrough.forEach(result::put);
        return result;
    }

    /**
     * Returns a map keyed by property {@link Property#name() name} for easier downstream usage.
     * Properties with {@code null} values are omitted.
     */
    public Map<String, String> getPropertyValuesByName() {
        Map<String, String> result = new HashMap<>();
        for (PropertyEditor editor : editors) {
            String value = editor.getValue();
            if (value != null) {
                result.put(editor.getProperty().name(), value);
            }
        }
        // Keys are names, so properties sharing a name collapse to one entry, with the later one
        // winning.
        passthrough.forEach((p, v) -> result.put(p.name(), v));
        return result;
    }
}
