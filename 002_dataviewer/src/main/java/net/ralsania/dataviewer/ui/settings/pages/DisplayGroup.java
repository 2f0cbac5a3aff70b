/*
 * Builds the Data Display settings group, a top-level group with no parent heading. fields creates
 * nine preference fields in a fixed order: three enum-valued table modes, then six on/off
 * switches. Each field reads and writes one AppConfig element through its own ConfigElementStore
 * and gets the context's EDT executor. createPage renders that list by position, with indices 0 to
 * 2 as combo boxes labelled by the three private text methods and indices 3 to 8 as checkboxes.
 * Because createPage relies on the exact order that fields returns, the two methods must always
 * change together.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.util.List;
import java.util.concurrent.Executor;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.MappedStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.tableview.TableView;

/**
 * The table display modes ({@link TableView.HeaderDisplayMode} and co)
 * and the display switches; the Display and Edit menus change the same
 * values.
 */
public final class DisplayGroup extends AbstractSettingsGroup {

    /**
     * LoadingGroup passes this id as its parent, so changing it moves that nested page too.
     */
    public static final String ID = "display"; //$NON-NLS-1$

    public DisplayGroup() {
        super(ID, null, "Data Display", 3); //$NON-NLS-1$
    }

    @Override
    public List<SettingsField<?>> fields(SettingsContext aContext) {
        // Each ValueField gets a fresh store over a single config element. The three enum fields
        // wrap that store in MappedStore.ofEnum together with the enum class and one of its
        // constants. The last field uses an id outside the display. prefix but still belongs to
        // this page.
        AppConfig cfg = aContext.config();
        Executor edt = aContext.edt();
        return List.of(
                new ValueField<>("display.headerMode", "Table header", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        MappedStore.ofEnum(new ConfigElementStore<>(cfg.headerDisplayMode),
                                TableView.HeaderDisplayMode.class, TableView.HeaderDisplayMode.NAME_AND_LABEL),
                        edt),
                new ValueField<>("display.valueMode", "Table values", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        MappedStore.ofEnum(new ConfigElementStore<>(cfg.valueDisplayMode),
                                TableView.ValueDisplayMode.class, TableView.ValueDisplayMode.BOTH),
                        edt),
                new ValueField<>("display.rowNumberMode", "Row numbers", FieldKind.PREFERENCE, //$NON-NLS-1$ //$NON-NLS-2$
                        MappedStore.ofEnum(new ConfigElementStore<>(cfg.rowNumberDisplayMode),
                                TableView.RowNumberDisplayMode.class, TableView.RowNumberDisplayMode.REAL),
                        edt),
                new ValueField<>("display.separateByGroups", //$NON-NLS-1$
                        "Show by groups", FieldKind.PREFERENCE, //$NON-NLS-1$
                        new ConfigElementStore<>(cfg.separateByGroups), edt),
                new ValueField<>("display.showToolTips", //$NON-NLS-1$
                        "Show tooltips", FieldKind.PREFERENCE, //$NON-NLS-1$
                        new ConfigElementStore<>(cfg.showToolTips), edt),
                new ValueField<>("display.displayFindings", //$NON-NLS-1$
                        "Show validation findings", FieldKind.PREFERENCE, //$NON-NLS-1$
                        new ConfigElementStore<>(cfg.displayFindings), edt),
                new ValueField<>("display.doublePeriods", //$NON-NLS-1$
                        "Shorten repeating decimals (0.3333\u2026 as a period)", FieldKind.PREFERENCE, //$NON-NLS-1$
                        new ConfigElementStore<>(cfg.displayDoublePeriods), edt),
                new ValueField<>("display.copyColorsAsShown", //$NON-NLS-1$
                        "Copy with table colours", FieldKind.PREFERENCE, //$NON-NLS-1$
                        new ConfigElementStore<>(cfg.copyColorsAsShown), edt),
                new ValueField<>("sql.paneVisibleDefault", //$NON-NLS-1$
                        "Show the SQL pane on new tables", FieldKind.PREFERENCE, //$NON-NLS-1$
                        new ConfigElementStore<>(cfg.sqlPaneVisibleDefault), edt));
    }

    @SuppressWarnings("unchecked")
    @Override
    public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
        // The casts are unchecked and, because of erasure, only verify that each element is a
        // ValueField. If fields were reordered, a mismatched value type would pass here and fail
        // later as a ClassCastException wherever the value is used. Each combo lists every
        // constant of its enum in declaration order, since values() returns them that way.
        return new PageForm()
                .combo((ValueField<TableView.HeaderDisplayMode>) aFields.get(0),
                        List.of(TableView.HeaderDisplayMode.values()), DisplayGroup::headerText)
                .combo((ValueField<TableView.ValueDisplayMode>) aFields.get(1),
                        List.of(TableView.ValueDisplayMode.values()), DisplayGroup::valueText)
                .combo((ValueField<TableView.RowNumberDisplayMode>) aFields.get(2),
                        List.of(TableView.RowNumberDisplayMode.values()), DisplayGroup::rowNumberText)
                .check((ValueField<Boolean>) aFields.get(3))
                .check((ValueField<Boolean>) aFields.get(4))
                .check((ValueField<Boolean>) aFields.get(5))
                .check((ValueField<Boolean>) aFields.get(6))
                .check((ValueField<Boolean>) aFields.get(7))
                .check((ValueField<Boolean>) aFields.get(8))
                .note("The Display and Edit menus change the same values; tables opened later use the SQL pane default."); //$NON-NLS-1$
    }

    /**
     * This switch expression has no default, so adding a HeaderDisplayMode constant stops
     * compilation until it gets a label here. A null mode throws NullPointerException.
     */
    private static String headerText(final TableView.HeaderDisplayMode aMode) {
        return switch (aMode) {
            case NAME -> "Names"; //$NON-NLS-1$
            case LABEL -> "Labels"; //$NON-NLS-1$
            case NAME_AND_LABEL -> "Names and labels"; //$NON-NLS-1$
        };
    }

    /**
     * Labels for the value-mode combo; for example, BOTH shows as "Native and formatted". Like
     * headerText, it must cover every constant.
     */
    private static String valueText(final TableView.ValueDisplayMode aMode) {
        return switch (aMode) {
            case NATIVE -> "Native"; //$NON-NLS-1$
            case FORMATTED -> "Formatted"; //$NON-NLS-1$
            case BOTH -> "Native and formatted"; //$NON-NLS-1$
        };
    }

    /**
     * REAL_AND_DISPLAY shows simply as "Both", so only the other two entries carry the full
     * wording in the combo.
     */
    private static String rowNumberText(final TableView.RowNumberDisplayMode aMode) {
        return switch (aMode) {
            case REAL -> "Real row numbers"; //$NON-NLS-1$
            case DISPLAY -> "Display row numbers"; //$NON-NLS-1$
            case REAL_AND_DISPLAY -> "Both"; //$NON-NLS-1$
        };
    }
}
