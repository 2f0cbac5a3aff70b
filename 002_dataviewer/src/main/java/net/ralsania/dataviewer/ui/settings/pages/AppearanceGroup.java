/*
 * Builds the seven Appearance fields and the page that edits them. `fields` wraps the live
 * `LookAndFeelService` and the config elements in stores, and `createPage` reads those fields back
 * by position, so the two lists must keep the same order. The two theme combos list the catalogue
 * sorted by origin, and `ThemeRenderer` draws a heading above each origin group. Picking a theme
 * in one combo stages its partner in the other, and the accent text field carries a colour swatch
 * that follows the typed text.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.LookAndFeelService;
import net.ralsania.dataviewer.ui.ThemeCatalog;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.FieldState;
import net.ralsania.dataviewer.ui.settings.MappedStore;
import net.ralsania.dataviewer.ui.settings.ServiceStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;

import org.jspecify.annotations.Nullable;

/**
 * Theme, accent colour, font size and tab layout - the group behind the Appearance page.
 */
public final class AppearanceGroup extends AbstractSettingsGroup {

    /** The id of this group. */
    public static final String ID = "appearance";

    /**
     * Read and written by the theme, accent and font-size stores, and asked by `createPage`
     * whether its watcher is live; the constructor does not null-check it.
     */
    private final LookAndFeelService service;

    /**
     * @param aService the live theme control
     */
    public AppearanceGroup(LookAndFeelService aService) {
        super(ID, null, "Appearance", 2);
        service = aService;
    }

    /**
     * Each call builds new stores and fields; the `ConfigElementStore`s feed the theme and accent
     * stores only their defaults, lock state and change notices, while the current value goes
     * through the service.
     */
    @Override
    public List<SettingsField<?>> fields(SettingsContext aContext) {
        AppConfig cfg = aContext.config();
        ConfigElementStore<String> modeElement = new ConfigElementStore<>(cfg.lafMode);
        ConfigElementStore<String> lightElement = new ConfigElementStore<>(cfg.lightTheme);
        ConfigElementStore<String> darkElement = new ConfigElementStore<>(cfg.darkTheme);
        ConfigElementStore<String> accentElement = new ConfigElementStore<>(cfg.accentColor);
        ThemeCatalog catalog = cfg.themeCatalog();
        // The theme defaults fall back to the catalogue default when the configured id does not resolve to a theme of
        // the right mode.
        ValueField<LookAndFeelService.LafMode> theme = new ValueField<>(
                "appearance.lafMode", "Theme", FieldKind.PREFERENCE,
                new ServiceStore<>(service::getMode, service::setMode,
                        () -> LookAndFeelService.LafMode.parse(modeElement.defaultValue(), LookAndFeelService.LafMode.AUTO),
                        modeElement::state, modeElement::addChangeListener),
                aContext.edt());
        // The default is the configured light id only if it names a non-dark theme; an unknown id
        // or a dark theme's id gives `catalog.defaultTheme(false)` instead.
        ValueField<ThemeCatalog.ThemeInfo> light = new ValueField<>(
                "appearance.lightTheme", "Light theme", FieldKind.PREFERENCE,
                new ServiceStore<>(service::getLightTheme, service::setLightTheme,
                        () -> catalog.byId(lightElement.defaultValue()).filter(t->!t.dark()).orElse(catalog.defaultTheme(false)),
                        lightElement::state, lightElement::addChangeListener),
                aContext.edt());
        // The mirror of the light field: a configured id that names a light theme, or no theme at
        // all, falls back to `catalog.defaultTheme(true)`.
        ValueField<ThemeCatalog.ThemeInfo> dark = new ValueField<>(
                "appearance.darkTheme", "Dark theme", FieldKind.PREFERENCE,
                new ServiceStore<>(service::getDarkTheme, service::setDarkTheme,
                        () -> catalog.byId(darkElement.defaultValue()).filter(ThemeCatalog.ThemeInfo::dark).orElse(catalog.defaultTheme(true)),
                        darkElement::state, darkElement::addChangeListener),
                aContext.edt());
        // Raw, not resolved: an unusable value must stay visible and re-editable instead of being shown as its fallback.
        ValueField<String> accent = new ValueField<>(
                "appearance.accentColor", "Accent colour", FieldKind.PREFERENCE,
                new ServiceStore<>(() -> storedText(cfg.accentColor.value()), service::setAccentColor,
                        accentElement::defaultValue, accentElement::state, accentElement::addChangeListener),
                aContext.edt());
        // The font size of the screen the window is on.
        ValueField<Integer> fontSize = new ValueField<>(
                "appearance.fontSize", "Font size (this screen)", FieldKind.PREFERENCE,
                new ServiceStore<>(service::getCurrentLookAndFeelFontSize, service::setLookAndFeelFontSize,
                        () -> 13, () -> FieldState.EDITABLE,
                        l -> cfg.fontSizeByScreen.addListener(e -> l.run())),
                aContext.edt());
        // Unlike the theme fields, both tab settings go straight to their config elements through
        // `MappedStore.ofEnum`, with no service in between.
        ValueField<UiViewContainer.TabPlacement> placement = new ValueField<>("window.tabPlacement", "Tab placement",
                FieldKind.PREFERENCE,
                MappedStore.ofEnum(new ConfigElementStore<>(cfg.tabPlacement),
                        UiViewContainer.TabPlacement.class, UiViewContainer.TabPlacement.TOP),
                aContext.edt());
        ValueField<UiViewContainer.TabLayout> layout = new ValueField<>("window.tabLayout", "Tab layout",
                FieldKind.PREFERENCE,
                MappedStore.ofEnum(new ConfigElementStore<>(cfg.tabLayout),
                        UiViewContainer.TabLayout.class, UiViewContainer.TabLayout.WRAPPING),
                aContext.edt());
        // This order is the contract with `createPage`, which reads index 0 as theme through index
        // 6 as layout; the generic casts there are unchecked, so a reordering shows up only later
        // as a wrong value type.
        return List.of(theme, light, dark, accent, fontSize, placement, layout);
    }

    @Override
    public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
        // Unchecked casts by index into the list built by `fields`; each must name the type of the
        // field at that position.
        @SuppressWarnings("unchecked")
        ValueField<LookAndFeelService.LafMode> theme = (ValueField<LookAndFeelService.LafMode>) aFields.get(0);
        @SuppressWarnings("unchecked")
        ValueField<ThemeCatalog.ThemeInfo> light = (ValueField<ThemeCatalog.ThemeInfo>) aFields.get(1);
        @SuppressWarnings("unchecked")
        ValueField<ThemeCatalog.ThemeInfo> dark = (ValueField<ThemeCatalog.ThemeInfo>) aFields.get(2);
        @SuppressWarnings("unchecked")
        ValueField<String> accent = (ValueField<String>) aFields.get(3);
        @SuppressWarnings("unchecked")
        ValueField<Integer> fontSize = (ValueField<Integer>) aFields.get(4);
        @SuppressWarnings("unchecked")
        ValueField<UiViewContainer.TabPlacement> placement = (ValueField<UiViewContainer.TabPlacement>) aFields.get(5);
        @SuppressWarnings("unchecked")
        ValueField<UiViewContainer.TabLayout> layout = (ValueField<UiViewContainer.TabLayout>) aFields.get(6);
        ThemeCatalog catalog = aContext.config().themeCatalog();
        // Radio buttons rather than a combo box, so all three options stay visible.
        Map<LookAndFeelService.LafMode, JRadioButton> modes = new LinkedHashMap<>();
        modes.put(LookAndFeelService.LafMode.LIGHT, new JRadioButton("Light"));
        modes.put(LookAndFeelService.LafMode.DARK, new JRadioButton("Dark"));
        // AUTO is only offered while the system theme watcher can observe the platform.
        JRadioButton auto = new JRadioButton("Automatic (follow the system)");
        // Read once while the page is built; the button's enabled state and tooltip are not
        // updated if the watcher's state changes later.
        boolean autoLive = service.getWatcher().isLive();
        auto.setEnabled(autoLive);
        if (!autoLive) {
            auto.setToolTipText("The system theme cannot be observed on this platform.");
        }
        modes.put(LookAndFeelService.LafMode.AUTO, auto);
        FieldBinder.bindRadios(modes, theme);
        // The `LinkedHashMap` keeps insertion order, so the row shows Light, Dark, then Automatic.
        JPanel modeRow = PageForm.inline(modes.values().toArray(JComponent[]::new));
        // The combos are ordered by origin with a heading per group; picking a theme proposes its partner for the
        // other mode.
        JComboBox<ThemeCatalog.ThemeInfo> lightCombo = themeCombo(ordered(catalog.light()));
        JComboBox<ThemeCatalog.ThemeInfo> darkCombo = themeCombo(ordered(catalog.dark()));
        // The callback hands the picked theme to `propose`, which stages the partner on the
        // opposite field; that field's `edit` unstages it again if the partner equals its saved
        // value.
        FieldBinder.bind(lightCombo, light, t -> propose(catalog, t, dark));
        FieldBinder.bind(darkCombo, dark, t -> propose(catalog, t, light));
        return new PageForm()
                .row(new FieldRow(theme, modeRow, null))
                .row(new FieldRow(light, lightCombo, null))
                .row(new FieldRow(dark, darkCombo, null))
                .note("Picking a theme proposes its partner for the other mode where the names pair (Arc \u2192 Arc Dark); the mode chooses which of the two is shown.")
                .row(new FieldRow(accent, accentRow(accent), null))
                .note("An accent colour as #RRGGBB recolours the FlatLaf themes; most IntelliJ themes bring their own colours and ignore it. Empty = the theme's own.")
                // The spinner sets the size for the screen this window is on.
                .spinner(fontSize, 8, 28, 1)
                .note("The font size applies to the screen the window is on; other screens keep their own.")
                .heading("Tabs")
                .combo(placement, List.of(UiViewContainer.TabPlacement.values()), AppearanceGroup::enumText)
                .combo(layout, List.of(UiViewContainer.TabLayout.values()), AppearanceGroup::enumText);
    }

    /**
     * Turns an unset accent into an empty string and strips blanks, e.g. " #3366CC " reads as
     * "#3366CC", so the store never hands the field a null value.
     */
    private static String storedText(@Nullable String aValue) {
        return aValue == null ? "" : aValue.strip();
    }

    /**
     * Proposes the partner of the picked theme for the other mode, unless the other field is not writable.
     */
    private static void propose(ThemeCatalog aCatalog, ThemeCatalog.ThemeInfo aPicked,
            ValueField<ThemeCatalog.ThemeInfo> aOther) {
        // A locked or overridden partner field is left alone, and a theme with no partner stages
        // nothing.
        if (aOther.state().isWritable()) {
            aCatalog.partnerOf(aPicked).ifPresent(aOther::edit);
        }
    }

    /**
     * The themes sorted by origin - corporate themes, then FlatLaf's, then IntelliJ themes.
     */
    static List<ThemeCatalog.ThemeInfo> ordered(List<ThemeCatalog.ThemeInfo> aThemes) {
        // Sorts a copy so the catalogue's list is left untouched; `List.sort` is stable, so themes
        // keep their catalogue order within each origin group.
        var list = new ArrayList<>(aThemes);
        list.sort(Comparator.comparingInt(AppearanceGroup::groupRank));
        return list;
    }

    /**
     * The switch expression has no default, so each new `Source` constant needs a rank here and a
     * heading in `groupText`.
     */
    private static int groupRank(ThemeCatalog.ThemeInfo aTheme) {
        return switch (aTheme.source()) {
            case FILE -> 0;
            case CORE -> 1;
            case INTELLIJ -> 2;
        };
    }

    /**
     * The heading the renderer prints ahead of a group's first entry.
     */
    static String groupText(ThemeCatalog.ThemeInfo.Source aSource) {
        return switch (aSource) {
            case FILE -> "Corporate";
            case CORE -> "FlatLaf";
            case INTELLIJ -> "IntelliJ themes";
        };
    }

    /**
     * The renderer gets the same list as the model, because it looks up the previous entry by
     * index to decide where a heading goes.
     */
    private static JComboBox<ThemeCatalog.ThemeInfo> themeCombo(List<ThemeCatalog.ThemeInfo> aThemes) {
        JComboBox<ThemeCatalog.ThemeInfo> combo =
                new JComboBox<>(aThemes.toArray(ThemeCatalog.ThemeInfo[]::new));
        combo.setMaximumRowCount(16);
        combo.setRenderer(new ThemeRenderer(aThemes));
        return combo;
    }

    /**
     * Renders the popup entries with an origin heading above each group's first entry; the closed combo shows the
     * bare cell.
     */
    private static final class ThemeRenderer extends JPanel implements ListCellRenderer<ThemeCatalog.ThemeInfo> {

        private static final long serialVersionUID = 1L;

        /**
         * Must be in the combo model's order; `getListCellRendererComponent` compares entry
         * `aIndex - 1` with the current one.
         */
        private final transient List<ThemeCatalog.ThemeInfo> themes;
        private final DefaultListCellRenderer cell = new DefaultListCellRenderer();
        /**
         * A separate renderer for the closed box: if `cell` were returned directly, Swing's cell
         * renderer pane would reparent it and take it out of this panel.
         */
        private final DefaultListCellRenderer closed = new DefaultListCellRenderer();
        private final JLabel heading = new JLabel();

        ThemeRenderer(List<ThemeCatalog.ThemeInfo> aThemes) {
            super(new BorderLayout());
            themes = aThemes;
            setOpaque(false);
            heading.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));
            add(heading, BorderLayout.NORTH);
            add(cell, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends ThemeCatalog.ThemeInfo> aList,
                ThemeCatalog.ThemeInfo aValue, int aIndex, boolean aSelected, boolean aFocus) {
            // Swing's combo UI paints the selected value in the closed box with index -1.
            if (aIndex < 0) {
                // The closed box: a plain caption, no heading.
                return closed.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aFocus);
            }
            cell.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aFocus);
            // For example, with [FILE a, CORE b, CORE c] index 0 gets "Corporate", index 1 gets
            // "FlatLaf", and index 2 gets no heading; a null value never gets one.
            boolean first = aValue != null
                    && (aIndex == 0 || themes.get(aIndex - 1).source() != aValue.source());
            // The same panel is reused for every row, so the heading has to be hidden again on
            // rows that do not start a group.
            heading.setVisible(first);
            if (first) {
                heading.setText(groupText(aValue.source()));
                // Derived from the cell's font on each call, so the heading follows the list font
                // and is bold.
                heading.setFont(cell.getFont().deriveFont(java.awt.Font.BOLD));
            }
            // The panel is returned, not `cell`, so the heading sits above the entry.
            return this;
        }
    }

    /**
     * The accent colour text field with a swatch previewing a valid {@code #RRGGBB} value.
     */
    private static JPanel accentRow(ValueField<String> aAccent) {
        JTextField text = new JTextField(8);
        FieldBinder.bind(text, aAccent);
        JLabel swatch = new JLabel();
        swatch.setOpaque(true);
        swatch.setPreferredSize(new Dimension(20, 20));
        swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // The swatch reads the text field rather than the field value, so it follows typing before
        // anything is staged or committed.
        Runnable paint = () -> swatch.setBackground(swatchColor(text.getText()));
        // All three document notifications repaint; insert and remove cover typing, and change
        // covers attribute updates.
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent aEvent) {
                paint.run();
            }

            @Override
            public void removeUpdate(DocumentEvent aEvent) {
                paint.run();
            }

            @Override
            public void changedUpdate(DocumentEvent aEvent) {
                paint.run();
            }
        });
        // Paints once now so the swatch matches the text the field holds when the row is built,
        // before any document event arrives.
        paint.run();
        return PageForm.inline(text, swatch);
    }

    /**
     * The chip colour for an accent text, or {@code null} unless it is {@code #RRGGBB} - empty included, the swatch is
     * a preview of an explicit colour, not of the theme's own.
     */
    static @Nullable Color swatchColor(@Nullable String aText) {
        // Needs exactly six hex digits after `#`: " #FF8800 " strips and decodes to RGB 255, 136,
        // 0, while "#F80" or an empty text gives null.
        String v = aText == null ? "" : aText.strip();
        return v.matches("#[0-9A-Fa-f]{6}") ? Color.decode(v) : null;
    }

    /**
     * Presentation of an enum constant: {@code TOP → Top}, {@code WRAPPING → Wrapping} - the names stay the stored
     * format, the screen gets words.
     */
    static String enumText(Enum<?> aValue) {
        // `Locale.ROOT` keeps the lowercasing the same in every locale; "TAB_LAYOUT" becomes "tab
        // layout", then "Tab layout". Enum names are never empty, so `charAt(0)` is always in
        // range.
        String n = aValue.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
}
