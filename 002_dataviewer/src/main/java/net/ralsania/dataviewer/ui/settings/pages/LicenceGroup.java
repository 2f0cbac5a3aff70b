package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.ralsania.dataviewer.license.LicenceImport;
import net.ralsania.dataviewer.license.LicenseStatusPanel;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.SettingsAction;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The licence page: the location the verifier reads, the import
 * action, and — when an override is in effect — the reason the import
 * cannot take hold ({@link LicenceImport#overrideReason()}). The
 * status rows below follow {@link LicenseStatusPanel} and are refreshed
 * after a successful import.
 */
public final class LicenceGroup extends AbstractSettingsGroup {

    /**
     * A dotted id under GeneralGroup.ID; the page is filed under General.
     */
    public static final String ID = "general.licence"; //$NON-NLS-1$

    /** The action id of the import action. */
    public static final String ACTION_IMPORT = "licence.import"; //$NON-NLS-1$

    /** The built page; the import runs on it. */
    private @Nullable Page page;

    public LicenceGroup() {
        super(ID, GeneralGroup.ID, "Licence", 4); //$NON-NLS-1$
    }

    @Override
    public List<SettingsField<?>> fields(final SettingsContext aContext) {
        AppConfig cfg = aContext.config();
        // Blank is the default and means the default location. The last store argument supplies
        // the override reason, when there is one, to the field.
        return List.of(new ValueField<>("license.pathOverride", "Licence file", FieldKind.LOCATION, //$NON-NLS-1$ //$NON-NLS-2$
                new ConfigElementStore<>(cfg.licensePathOverride, "", null, //$NON-NLS-1$
                        "Applies at the next start; blank = the default location.", () -> Optional.ofNullable(LicenceImport.overrideReason())), //$NON-NLS-1$
                aContext.edt()));
    }

    @Override
    public List<SettingsAction> actions() {
        return List.of(new SettingsAction(ACTION_IMPORT,
                "Import\u2026", //$NON-NLS-1$
                "Verifies a licence file and copies it to the default location.", //$NON-NLS-1$
                () -> {
                    // The action is refused while an override is in effect, because the import
                    // writes to the default location that the override shadows; it is also refused
                    // until a page exists.
                    String reason = LicenceImport.overrideReason();
                    if (reason != null) {
                        return reason + ": the import writes to the default location, which that override shadows."; //$NON-NLS-1$
                    }
                    return page != null ? null : "The page is not built."; //$NON-NLS-1$
                },
                this::runImport));
    }

    private void runImport() {
        Page p = page;
        if (p != null) {
            p.runImport();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public SettingsPage createPage(final SettingsContext aContext, final List<SettingsField<?>> aFields) {
        // Cleared first so that, if building the new Page throws, the action sees no page rather
        // than the old one.
        page = null;
        page = new Page((ValueField<String>) aFields.get(0));
        return page;
    }

    /** A status row: the fixed label and its value text. */
    private record StatusRow(JLabel label, JLabel value) {
    }

    /** The licence page: the location row, the button slot, the status rows. */
    static final class Page implements SettingsPage {

        private final PageForm layout = new PageForm();
        /** The status rows, by label; rows without a value are hidden. */
        private final Map<String, StatusRow> status = new LinkedHashMap<>();
        /** The import button's slot, below the location field. */
        private final JPanel actionSlot = new JPanel(new BorderLayout());

        Page(final ValueField<String> aLocation) {
            JTextField field = new JTextField(40);
            FieldBinder.bind(field, aLocation);
            layout.row(new FieldRow(aLocation, field, null));
            layout.note("A licence file elsewhere than ~/.ralsaniaDataBrowser/license.json. Import\u2026 copies a file to the default location instead."); //$NON-NLS-1$
            actionSlot.setOpaque(false);
            layout.addInFieldColumn(actionSlot);
            layout.heading("Licence status"); //$NON-NLS-1$
            // One row per LicenseStatusPanel label, in its order; the map keys must match the keys
            // of LicenseStatusPanel.entries().
            for (String name : LicenseStatusPanel.LABELS) {
                JLabel label = new JLabel(name + ":"); //$NON-NLS-1$
                JLabel value = new JLabel();
                layout.labelled(label, value);
                status.put(name, new StatusRow(label, value));
            }
            refreshStatus();
        }

        /** Refills the status rows; a row without a value is hidden. */
        private void refreshStatus() {
            Map<String, String> entries = LicenseStatusPanel.entries();
            for (Map.Entry<String, StatusRow> e : status.entrySet()) {
                // A label missing from entries() hides the whole row, and the empty text keeps
                // stale text from showing when the row reappears.
                String value = entries.get(e.getKey());
                StatusRow row = e.getValue();
                row.label().setVisible(value != null);
                row.value().setVisible(value != null);
                // Wraps at width 60.
                WrappedText.setText(row.value(), value != null ? value : "", 60); //$NON-NLS-1$
            }
        }

        /** Runs the import flow; a successful one updates the open view. */
        void runImport() {
            // A null result (cancelled or failed) leaves the status unchanged.
            if (LicenceImport.importFromChooser(layout.component()) != null) {
                refreshStatus();
            }
        }

        @Override
        public boolean placeAction(final SettingsAction aAction, final JButton aButton) {
            // Claims only the import button; other actions return false so they can be placed
            // elsewhere.
            if (!ACTION_IMPORT.equals(aAction.id())) {
                return false;
            }
            actionSlot.add(aButton, BorderLayout.WEST);
            return true;
        }

        @Override
        public void afterSave(final Set<SettingsField<?>> aWritten) {
            refreshStatus();
        }

        @Override
        public JComponent component() {
            return layout.component();
        }
    }
}
