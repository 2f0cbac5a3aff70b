package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import net.ralsania.config.BooleanConfigElement;
import net.ralsania.dataviewer.ext.ExtensionState;
import net.ralsania.dataviewer.ext.UiExtensions;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsGroup;
import net.ralsania.dataviewer.ui.settings.SettingsGroups;

/**
 * Optional one-shot report of what the menu bar, the attached views, the
 * settings groups and the extension registry ended up with.
 * 
 * <p>
 * Besides the extension states ({@link ExtensionState}) the report also lists
 * the extension <em>config</em> switches and whether they are currently
 * enabled and locked.
 * </p>
 * 
 */
public final class StartupDiagnostics {
    /**
     * Enables the report ({@value}).
     */
    public static final String PROPERTY = "ralsania.startup.diagnostics";

    /**
     * Every emitted line carries this prefix so it is grep-able even in the
     * shared console.
     */
    public static final String PREFIX = "Startup diagnostics: ";

    private static final System.Logger LOGGER = System.getLogger(StartupDiagnostics.class.getName());

    private StartupDiagnostics() {
        // utility class
    }

    /**
     * @return Whether the report is enabled.
     */
    public static boolean enabled() {
        // Boolean.getBoolean is true only when the system property holds "true", ignoring case;
        // any other value or an unset property leaves the report off.
        return Boolean.getBoolean(PROPERTY);
    }

    /**
     * Logs the report for the given window; a failure while building it is
     * logged as a warning.
     * 
     * @param aPane
     *            the window to report on
     */
    public static void log(ViewerRootPane aPane) {
        // Only RuntimeException is caught, so a half-built report is never logged: lines()
        // finishes before the first line is written, and a failure logs just the warning.
        try {
            for (String line : lines(aPane)) {
                // The line goes in as a parameter rather than the format string, so braces or
                // quotes in menu texts or ids are not taken as placeholders.
                LOGGER.log(System.Logger.Level.INFO, "{0}", PREFIX + line);
            }
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "The start-up diagnostics failed.", ex);
        }
    }

    /**
     * Builds the report lines for the given window.
     * 
     * @param aPane
     *            the window to report on
     * 
     * @return the report lines (without {@link #PREFIX})
     */
    public static List<String> lines(ViewerRootPane aPane) {
        List<String> out = new ArrayList<>();

        // 1) the menu bar actually shown, top level by top level, one line
        //    each.
        JMenuBar bar = aPane.getJMenuBar();
        // A window without a menu bar just skips this section; the later sections still appear.
        if (bar != null) {
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu m = bar.getMenu(i);
                // getMenu returns null for a top-level component that is not a JMenu, which this
                // skips.
                if (m != null) {
                    List<String> items = new ArrayList<>();
                    walk(m, items);
                    out.add("menu " + m.getText() + ": " + String.join(" | ", items));
                }
            }
        }

        // 2) the views attached to the window.
        List<String> kinds = new ArrayList<>();
        // String.valueOf turns a null view kind into "null" instead of throwing.
        aPane.getAllViews().forEach(v -> kinds.add(String.valueOf(v.viewKind())));
        out.add("views attached: " + String.join(", ", kinds));

        // 3) the settings groups collected for this window.
        List<String> groups = new ArrayList<>();
        // The groups are collected again for this report, from the current config, this window and
        // its extensions.
        for (SettingsGroup g : SettingsGroups.collect(new SettingsContext(AppConfig.get(), aPane, SettingsContext.EDT),
                aPane.getExtensions())) {
            groups.add(g.id());
        }
        out.add("settings groups: " + String.join(", ", groups));

        // 4) the extension registry - what is present and its status.
        List<String> states = new ArrayList<>();
        for (ExtensionState s : aPane.getExtensions().states()) {
            states.add(s.id() + "=" + s.status().label());
        }
        out.add("extensions: " + String.join(", ", states));

        // 5) the extension switches and their current state.
        for (Map.Entry<String, String> e : UiExtensions.configKeysById().entrySet()) {
            BooleanConfigElement sw = AppConfig.get().extensionEnabled(e.getValue());
            // One line per switch, with value and lock read from the config at report time.
            out.add("extension switch " + e.getValue() + ": enabled=" + sw.value() + " locked=" + AppConfig.get().getController().isLocked(sw.getPath()));
        }
        return out;
    }

    /**
     * Flattens a menu into its item texts, depth first; a submenu becomes "name > [a | b]" and a
     * separator becomes "-". Other components add nothing.
     */
    private static void walk(JMenu aMenu, List<String> aOut) {
        for (Component c : aMenu.getMenuComponents()) {
            if (c instanceof JMenu sub) {
                List<String> items = new ArrayList<>();
                walk(sub, items);
                aOut.add(sub.getText() + " > [" + String.join(" | ", items) + "]");
            } else if (c instanceof JMenuItem item) {
                aOut.add(item.getText());
            } else if (c instanceof JSeparator) {
                aOut.add("-");
            }
        }
    }
}
