package net.ralsania.dataviewer.ui.settings.pages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.ralsania.dataviewer.ext.ExtensionState;
import net.ralsania.dataviewer.ext.UiExtensions;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;

import org.jspecify.annotations.Nullable;

/**
 * The installed optional modules: name, version, status, and — for the
 * toggleable ones — the enable switch. The switch writes the
 * {@code extensions.<config key>.enabled} element; a change takes
 * effect at the next start.
 */
public final class ExtensionsGroup extends AbstractSettingsGroup {

    public static final String ID = "extensions"; //$NON-NLS-1$

    /** The restart notice shown on the page. */
    public static final String NOTE = "A change takes effect at the next start of the data browser."; //$NON-NLS-1$

    /** The installed modules, in page order. */
    private final List<ExtensionState> extensions;
    /** Each toggleable module's config key, by module id. */
    private final Map<String, String> keysById;

    /**
     * Creates the group over the given modules.
     *
     * @param aExtensions the installed modules
     * @param aKeysById every toggleable module's config key by module
     *            id (see {@link UiExtensions#configKeysById()})
     */
    public ExtensionsGroup(final List<ExtensionState> aExtensions, final Map<String, String> aKeysById) {
        // No parent group, so this is a top-level entry.
        super(ID, null, "Extensions", 7); //$NON-NLS-1$
        // Copied, so later changes to the caller's list or map do not change the page; Map.copyOf
        // also rejects null keys and values.
        extensions = List.copyOf(aExtensions);
        keysById = Map.copyOf(aKeysById);
    }

    /**
     * Builds the group for the given modules, with their config keys
     * from {@link UiExtensions#configKeysById()}.
     *
     * @param aExtensions the installed modules
     * @return the group
     */
    public static ExtensionsGroup of(final List<ExtensionState> aExtensions) {
        // Convenience path that takes the keys from UiExtensions instead of the caller.
        return new ExtensionsGroup(aExtensions, UiExtensions.configKeysById());
    }

    @Override
    public List<SettingsField<?>> fields(final SettingsContext aContext) {
        // Only modules with a config key get a field, so the result can be shorter than the module
        // list and even empty.
        AppConfig cfg = aContext.config();
        List<SettingsField<?>> res = new ArrayList<>();
        for (ExtensionState s : extensions) {
            String key = keysById.get(s.id());
            if (key == null) {
                continue; // not toggleable
            }
            // The field id "extensions.<key>.enabled" must match the string createPage rebuilds to
            // find the field again. Default TRUE: a module without a stored value counts as
            // enabled.
            res.add(new ValueField<>("extensions." + key + ".enabled", s.name(), FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                    new ConfigElementStore<>(cfg.extensionEnabled(key), Boolean.TRUE, null, NOTE, null),
                    aContext.edt()));
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SettingsPage createPage(final SettingsContext aContext, final List<SettingsField<?>> aFields) {
        PageForm form = new PageForm()
                .note("The optional modules of the data browser: their version and status, and a switch per module."); //$NON-NLS-1$
        /*
         * A checkbox per toggleable module, labelled with its status;
         * the other modules are listed without a switch.
         */
        Map<String, SettingsField<?>> byId = new LinkedHashMap<>();
        // Pairs modules with fields by id string rather than by index, because modules without a
        // key have no field and shift the indexes.
        for (ExtensionState s : extensions) {
            // match each toggleable module's field by its config key
            String key = keysById.get(s.id());
            for (SettingsField<?> f : aFields) {
                // The key is rechecked per field so a keyless module never matches a field.
                if (key != null && f.id().equals("extensions." + key + ".enabled")) { //$NON-NLS-1$ //$NON-NLS-2$
                    byId.put(s.id(), f);
                }
            }
        }
        // A second pass keeps the page in module order, listing the keyless modules as plain
        // labels among the switches.
        for (ExtensionState s : extensions) {
            // Example: "Charts 1.2 — Active: detail text"; the ": detail" suffix is left off when
            // the detail is empty.
            String line = s.name() + " " + s.version() + " \u2014 " + s.status().label() //$NON-NLS-1$ //$NON-NLS-2$
                    + (s.detail().isEmpty() ? "" : ": " + s.detail()); //$NON-NLS-1$ //$NON-NLS-2$
            SettingsField<?> f = byId.get(s.id());
            if (f == null) {
                form.addInFieldColumn(new JLabel(line));
                continue;
            }
            JCheckBox box = new JCheckBox(line);
            // The component name uses the config key, not the module id.
            box.setName("extensions." + keysById.get(s.id())); //$NON-NLS-1$
            FieldBinder.bind(box, (ValueField<Boolean>) f);
            form.row(new FieldRow(f, box, "")); //$NON-NLS-1$
        }
        return form;
    }

    /** @return the installed modules, as displayed */
    List<ExtensionState> states() {
        return extensions;
    }

    /**
     * Returns a module's config key.
     *
     * @param aId the module id
     * @return the key, {@code null} for a module without one
     */
    @Nullable String keyOf(final String aId) {
        return keysById.get(aId);
    }
}
