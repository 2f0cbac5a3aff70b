/*
 * Builds the Loading & Columns page nested under the Data Display group. It holds six integer
 * preferences for table paging, error tolerance and column sizing, each stored in one AppConfig
 * element and edited through a spinner.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.util.List;
import java.util.concurrent.Executor;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;

/**
 * Page sizing, the paging limits and the column-sizing tuning, each
 * backed by one config element.
 */
public final class LoadingGroup extends AbstractSettingsGroup {

    public static final String ID = "display.loading"; //$NON-NLS-1$

    public LoadingGroup() {
        super(ID, DisplayGroup.ID, "Loading & Columns", 1); //$NON-NLS-1$
    }

    /**
     * The order of this list is the contract with createPage, which picks fields by index.
     * Inserting a field here means shifting every index there.
     */
    @Override
    public List<SettingsField<?>> fields(final SettingsContext aContext) {
        AppConfig cfg = aContext.config();
        Executor edt = aContext.edt();
        return List.of(
                new ValueField<>("table.pageSize", "Rows per page", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        new ConfigElementStore<>(cfg.pageSize), edt),
                new ValueField<>("table.maxCachedPages", "Cached pages", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        new ConfigElementStore<>(cfg.maxCachedPages), edt),
                new ValueField<>("table.maxConsecutiveErrors", "Consecutive load errors before giving up", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        new ConfigElementStore<>(cfg.maxConsecutiveErrors), edt),
                new ValueField<>("table.columnSizeRowCount", "Rows sampled for the column width", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        new ConfigElementStore<>(cfg.columnSizeRowCount), edt),
                new ValueField<>("table.columnSizeMinWidth", "Minimum column width", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        new ConfigElementStore<>(cfg.columnSizeMinWidth), edt),
                new ValueField<>("table.columnSizeMaxWidth", "Maximum column width", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        new ConfigElementStore<>(cfg.columnSizeMaxWidth), edt));
    }

    @SuppressWarnings("unchecked")
    @Override
    public SettingsPage createPage(final SettingsContext aContext, final List<SettingsField<?>> aFields) {
        // Each cast is unchecked and, by erasure, only checks for ValueField, so a non-integer
        // field at one of these positions would fail later rather than here. The three numbers
        // after each field are passed unchanged to PageForm.spinner and differ per field, for
        // example 16, 100000 and 16 for rows per page. They are written only here, not taken from
        // the config element.
        return new PageForm()
                .note("Applies to tables opened afterwards.") //$NON-NLS-1$
                .spinner((ValueField<Integer>) aFields.get(0), 16, 100000, 16)
                .spinner((ValueField<Integer>) aFields.get(1), 1, 10000, 1)
                .spinner((ValueField<Integer>) aFields.get(2), 1, 100, 1)
                .spinner((ValueField<Integer>) aFields.get(3), 1, 100000, 10)
                .spinner((ValueField<Integer>) aFields.get(4), 10, 2000, 5)
                .spinner((ValueField<Integer>) aFields.get(5), 10, 5000, 5);
    }
}
