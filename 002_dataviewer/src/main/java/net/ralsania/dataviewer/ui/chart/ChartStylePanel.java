/*
 * Builds a scrollable side panel of titled sections whose controls edit an XChart chart's styler
 * in place, choosing which sections to show from the styler's runtime type. setChart rebuilds all
 * sections from the chart's current styler, and each control both writes the styler and records
 * the value in an ordered overrides map under a string key. Simple properties then call onChange
 * for a repaint, while render style and the tooltip, zoom and cursor flags are only recorded and
 * call onRebuild. After a rebuild, applyOverridesTo replays the recorded styler keys onto the new
 * chart and applyPanelOverridesTo sets the three flags on the new XChartPanel, so edits survive
 * renderer swaps.
 */
package net.ralsania.dataviewer.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.CategoryStyler;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.XYStyler;

/**
 * Style panel for editing chart styling properties.
 *
 * <p>This panel detects the chart type via instanceof checks and organizes available properties
 * into sections. Changes are applied immediately to the chart's styler and trigger
 * a chart refresh via a callback.
 *
 * <p><b>Ownership:</b> Not owned by any specific window. Can be embedded anywhere. Thread-safe:
 * no (designed for EDT use only).
 */
public final class ChartStylePanel extends JPanel {

    @Serial private static final long serialVersionUID = -7996072354262191274L;

    /**
     * Run after a control has changed the current styler in place, so the owner can repaint; may
     * be null, which fireChange tolerates.
     */
    private final transient Runnable onChange;
    /**
     * Run when a setting can only take effect on a new chart or panel; may be null, which
     * fireRebuild checks.
     */
    private final transient Runnable onRebuild;
    /**
     * Vertical stack of section panels, emptied and refilled by setChart.
     */
    private final JPanel sectionsPanel;
    /**
     * Every user edit keyed by property name; LinkedHashMap keeps first-insertion order, so replay
     * follows the order keys were first set, while a later edit of the same key only replaces its
     * value. setChart never clears it, so edits carry over to later charts; values are Boolean,
     * Integer, Color or enum constants matching the casts in applyOverrides.
     */
    private final transient Map<String, Object> overrides = new LinkedHashMap<>();

    /** Default values for styler properties that are not exposed via getters. */
    private static final boolean DEFAULT_TOOLTIPS_ENABLED = false;

    private static final boolean DEFAULT_ZOOM_ENABLED = false;
    private static final boolean DEFAULT_CURSOR_ENABLED = false;

    /**
     * Creates a new ChartStylePanel.
     *
     * @param aOnChange callback invoked when any style property changes (triggers live refresh)
     * @param aOnRebuild callback invoked when a rebuild is needed (renderer swap)
     */
    @SuppressWarnings("this-escape")
    public ChartStylePanel(Runnable aOnChange, Runnable aOnRebuild) {
        onChange = aOnChange;
        onRebuild = aOnRebuild;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        // Scrollable content panel
        sectionsPanel = new JPanel();
        // Y_AXIS stacks sections top to bottom; addSection caps each section's height so spare
        // space goes to the glue that setChart adds last.
        sectionsPanel.setLayout(new BoxLayout(sectionsPanel, BoxLayout.Y_AXIS));

        JScrollPane scroll = new JScrollPane(sectionsPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // With horizontal scrolling off, sections are laid out to the viewport width; preferred
        // width 240 with height 0 leaves the height to the enclosing layout.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(240, 0));
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Updates the panel for a new chart. Rebuilds all section controls based on the chart's
     * styler type.
     *
     * @param aChart the new chart, or null to show an empty panel
     */
    public void setChart(@Nullable Chart<?, ?> aChart) {
        // Old controls are dropped on every call, null included; their listeners hold the previous
        // chart's styler.
        sectionsPanel.removeAll();
        if (aChart == null) {
            // After removeAll, revalidate and repaint are needed so the emptied panel is laid out
            // again and redrawn.
            revalidate();
            repaint();
            return;
        }

        // Every control below reads its initial value from this styler, and its listener writes
        // back to the same instance.
        Styler styler = aChart.getStyler();

        // Common sections
        addSection("General", buildGeneralSection(styler));
        addSection("Legend", buildLegendSection(styler));

        // Axes sections (only for AxesChartStyler)
        if (styler instanceof AxesChartStyler axesStyler) {
            addSection("Axes", buildAxesSection(axesStyler));
            addSection("Grid", buildGridSection(axesStyler));
        }

        // Type-specific sections
        if (styler instanceof XYStyler xyStyler) {
            addSection("XY Options", buildXYSection(xyStyler));
        } else if (styler instanceof CategoryStyler catStyler) {
            addSection("Bar Options", buildCategorySection(catStyler));
        }

        // Glue absorbs leftover vertical space so the height-capped sections stay packed at the
        // top.
        sectionsPanel.add(Box.createVerticalGlue());
        revalidate();
        repaint();
    }

    // === Section builders ===

    private void addSection(String aTitle, JPanel aContent) {
        JPanel section = new JPanel(new BorderLayout());
        // A one-pixel bottom line in the look-and-feel separator colour divides each section from
        // the next, and the empty border pads the content inside it.
        section.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(
                                0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                        BorderFactory.createEmptyBorder(6, 4, 6, 4)));

        JLabel title = new JLabel(aTitle);
        title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        section.add(title, BorderLayout.NORTH);
        section.add(aContent, BorderLayout.CENTER);

        // Capping the maximum height at the preferred height keeps BoxLayout from stretching the
        // section vertically; the unbounded width still lets it fill the panel horizontally.
        section.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, section.getPreferredSize().height));
        sectionsPanel.add(section);
    }

    private JPanel buildGeneralSection(Styler aStyler) {
        // Each section builder uses a fresh FormBuilder and hands its panel to addSection; rows
        // appear in the order of the add calls.
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox(
                "Chart Title Visible",
                aStyler.isChartTitleVisible(),
                v -> {
                    // The edit goes straight to the live styler, is recorded so applyOverrides can
                    // replay it on a rebuilt chart, and then fireChange requests a repaint; the
                    // same three steps recur in every control below that does not rebuild.
                    aStyler.setChartTitleVisible(v);
                    setOverride("chartTitleVisible", v);
                    fireChange();
                });
        // Tooltips have no styler getter, so the box starts from the recorded override or the
        // default, and a change is only recorded before asking for a rebuild; the value reaches a
        // panel only through applyPanelOverridesTo.
        fb.addCheckBox(
                "Tooltips Enabled",
                flag("toolTipsEnabled", DEFAULT_TOOLTIPS_ENABLED),
                v -> setOverrideAndRebuild("toolTipsEnabled", v));
        fb.addCheckBox(
                "Anti-Alias",
                aStyler.getAntiAlias(),
                v -> {
                    aStyler.setAntiAlias(v);
                    setOverride("antiAlias", v);
                    fireChange();
                });
        // The range is 0 to 50; addSpinner clamps a larger current marker size for display, for
        // example 60 shows as 50, but nothing is written back unless the user changes it.
        fb.addSpinner(
                "Marker Size",
                aStyler.getMarkerSize(),
                0,
                50,
                v -> {
                    aStyler.setMarkerSize(v);
                    setOverride("markerSize", v);
                    fireChange();
                });
        fb.addColorButton(
                "Plot Background",
                aStyler.getPlotBackgroundColor(),
                v -> {
                    aStyler.setPlotBackgroundColor(v);
                    setOverride("plotBackgroundColor", v);
                    fireChange();
                });
        fb.addColorButton(
                "Chart Background",
                aStyler.getChartBackgroundColor(),
                v -> {
                    aStyler.setChartBackgroundColor(v);
                    setOverride("chartBackgroundColor", v);
                    fireChange();
                });
        return fb.build();
    }

    private JPanel buildLegendSection(Styler aStyler) {
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox(
                "Visible",
                aStyler.isLegendVisible(),
                v -> {
                    aStyler.setLegendVisible(v);
                    setOverride("legendVisible", v);
                    fireChange();
                });
        // Offers every LegendPosition constant, with the styler's current one preselected before
        // the listener is attached, so building the form fires nothing.
        fb.addComboBox(
                "Position",
                Styler.LegendPosition.values(),
                aStyler.getLegendPosition(),
                v -> {
                    aStyler.setLegendPosition(v);
                    setOverride("legendPosition", v);
                    fireChange();
                });
        fb.addComboBox(
                "Layout",
                Styler.LegendLayout.values(),
                aStyler.getLegendLayout(),
                v -> {
                    aStyler.setLegendLayout(v);
                    setOverride("legendLayout", v);
                    fireChange();
                });
        fb.addColorButton(
                "Background",
                aStyler.getLegendBackgroundColor(),
                v -> {
                    aStyler.setLegendBackgroundColor(v);
                    setOverride("legendBackgroundColor", v);
                    fireChange();
                });
        return fb.build();
    }

    private JPanel buildAxesSection(AxesChartStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox(
                "X Axis Title Visible",
                aStyler.isXAxisTitleVisible(),
                v -> {
                    aStyler.setXAxisTitleVisible(v);
                    setOverride("xAxisTitleVisible", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Y Axis Title Visible",
                aStyler.isYAxisTitleVisible(),
                v -> {
                    aStyler.setYAxisTitleVisible(v);
                    setOverride("yAxisTitleVisible", v);
                    fireChange();
                });
        fb.addCheckBox(
                "X Tick Labels Visible",
                aStyler.isXAxisTicksVisible(),
                v -> {
                    aStyler.setXAxisTicksVisible(v);
                    setOverride("xAxisTicksVisible", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Y Tick Labels Visible",
                aStyler.isYAxisTicksVisible(),
                v -> {
                    aStyler.setYAxisTicksVisible(v);
                    setOverride("yAxisTicksVisible", v);
                    fireChange();
                });
        // Rotation is limited to 0 to 90 degrees here; out-of-range current values are clamped
        // only for display.
        fb.addSpinner(
                "X Label Rotation",
                aStyler.getXAxisLabelRotation(),
                0,
                90,
                v -> {
                    aStyler.setXAxisLabelRotation(v);
                    setOverride("xAxisLabelRotation", v);
                    fireChange();
                });
        fb.addCheckBox(
                "X Logarithmic",
                aStyler.isXAxisLogarithmic(),
                v -> {
                    aStyler.setXAxisLogarithmic(v);
                    setOverride("xAxisLogarithmic", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Y Logarithmic",
                aStyler.isYAxisLogarithmic(),
                v -> {
                    aStyler.setYAxisLogarithmic(v);
                    setOverride("yAxisLogarithmic", v);
                    fireChange();
                });
        return fb.build();
    }

    private JPanel buildGridSection(AxesChartStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox(
                "Horizontal Lines",
                aStyler.isPlotGridHorizontalLinesVisible(),
                v -> {
                    aStyler.setPlotGridHorizontalLinesVisible(v);
                    setOverride("plotGridHorizontalLinesVisible", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Vertical Lines",
                aStyler.isPlotGridVerticalLinesVisible(),
                v -> {
                    aStyler.setPlotGridVerticalLinesVisible(v);
                    setOverride("plotGridVerticalLinesVisible", v);
                    fireChange();
                });
        fb.addColorButton(
                "Grid Color",
                aStyler.getPlotGridLinesColor(),
                v -> {
                    aStyler.setPlotGridLinesColor(v);
                    setOverride("plotGridLinesColor", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Plot Border Visible",
                aStyler.isPlotBorderVisible(),
                v -> {
                    aStyler.setPlotBorderVisible(v);
                    setOverride("plotBorderVisible", v);
                    fireChange();
                });
        return fb.build();
    }

    private JPanel buildXYSection(XYStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        // Render style is not written to the styler here; it is recorded under xyRenderStyle and a
        // rebuild is requested, after which applyAxesOverride sets it as the default series render
        // style on the new chart's XYStyler.
        fb.addComboBox(
                "Render Style",
                XYSeries.XYSeriesRenderStyle.values(),
                aStyler.getDefaultSeriesRenderStyle(),
                v -> setOverrideAndRebuild("xyRenderStyle", v));
        // Zoom and cursor are XChartPanel settings rather than styler properties, so like tooltips
        // they are read back through flag and applied through applyPanelOverridesTo.
        fb.addCheckBox(
                "Zoom Enabled",
                flag("zoomEnabled", DEFAULT_ZOOM_ENABLED),
                v -> setOverrideAndRebuild("zoomEnabled", v));
        fb.addCheckBox(
                "Cursor Enabled",
                flag("cursorEnabled", DEFAULT_CURSOR_ENABLED),
                v -> setOverrideAndRebuild("cursorEnabled", v));
        return fb.build();
    }

    private JPanel buildCategorySection(CategoryStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        // As for XY charts, the category render style is only recorded under catRenderStyle and
        // reaches the rebuilt chart's CategoryStyler through applyAxesOverride.
        fb.addComboBox(
                "Render Style",
                CategorySeries.CategorySeriesRenderStyle.values(),
                aStyler.getDefaultSeriesRenderStyle(),
                v -> setOverrideAndRebuild("catRenderStyle", v));
        fb.addCheckBox(
                "Overlapped",
                aStyler.isOverlapped(),
                v -> {
                    aStyler.setOverlapped(v);
                    setOverride("overlapped", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Stacked",
                aStyler.isStacked(),
                v -> {
                    aStyler.setStacked(v);
                    setOverride("stacked", v);
                    fireChange();
                });
        fb.addCheckBox(
                "Bar Labels Visible",
                aStyler.isLabelsVisible(),
                v -> {
                    aStyler.setLabelsVisible(v);
                    setOverride("labelsVisible", v);
                    fireChange();
                });
        fb.addSpinner(
                "Label Rotation",
                aStyler.getLabelsRotation(),
                0,
                90,
                v -> {
                    aStyler.setLabelsRotation(v);
                    setOverride("labelsRotation", v);
                    fireChange();
                });
        return fb.build();
    }

    // === Callback helpers ===

    private void fireChange() {
        if (onChange != null) onChange.run();
    }

    /**
     * Callers use this only for settings that cannot be changed on the existing chart or panel.
     */
    private void fireRebuild() {
        if (onRebuild != null) onRebuild.run();
    }

    private void setOverride(String aKey, Object aValue) {
        overrides.put(aKey, aValue);
    }

    /**
     * Unlike setOverride, no styler is touched; the value takes effect only once the owner
     * rebuilds and one of the apply methods reads the map.
     */
    private void setOverrideAndRebuild(String aKey, Object aValue) {
        overrides.put(aKey, aValue);
        fireRebuild();
    }

    /**
     * Returns the stored value only when it is a Boolean; a missing key or a value of another type
     * yields aDefault, so flag("zoomEnabled", false) before any zoom edit returns false.
     */
    private boolean flag(String aKey, boolean aDefault) {
        Object v = overrides.get(aKey);
        return v instanceof Boolean b ? b : aDefault;
    }

    // === Override application (for renderer swap / rebuild persistence) ===

    /**
     * Applies panel-level style overrides to the given XChartPanel.
     *
     * @param aPanel the XChartPanel to configure
     */
    public void applyPanelOverridesTo(XChartPanel<?> aPanel) {
        // Each of the three flags is always set, falling back to false when never edited, so the
        // new panel gets an explicit value for every one.
        if (aPanel == null) return;
        aPanel.setToolTipsEnabled(flag("toolTipsEnabled", false));
        aPanel.setZoomEnabled(flag("zoomEnabled", false));
        aPanel.setCursorEnabled(flag("cursorEnabled", false));
    }

    /**
     * Applies all stored style overrides to the given chart's styler. Used when rebuilding the
     * chart (renderer swap) to retain user customizations.
     *
     * @param aChart the new chart to apply overrides to
     */
    public void applyOverridesTo(Chart<?, ?> aChart) {
        // With no recorded edit the new chart's styler is left exactly as built.
        if (aChart == null || overrides.isEmpty()) return;
        applyOverrides(aChart.getStyler());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyOverrides(Styler aStyler) {
        // Keys are handled in tiers: those common to every Styler here, then AxesChartStyler keys,
        // then XY or category keys inside applyAxesOverride. A key matching no tier for this
        // styler, such as zoomEnabled or a bar option on an XY chart, falls through and is
        // ignored.
        for (var entry : overrides.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();

            switch (key) {
                // The primitive casts unbox the Boolean or Integer stored by the controls; each
                // key's cast matches the type its control recorded.
                case "chartTitleVisible" -> aStyler.setChartTitleVisible((boolean) val);
                case "antiAlias" -> aStyler.setAntiAlias((boolean) val);
                case "markerSize" -> aStyler.setMarkerSize((int) val);
                case "plotBackgroundColor" -> aStyler.setPlotBackgroundColor((Color) val);
                case "chartBackgroundColor" -> aStyler.setChartBackgroundColor((Color) val);
                case "legendVisible" -> aStyler.setLegendVisible((boolean) val);
                case "legendPosition" -> aStyler.setLegendPosition((Styler.LegendPosition) val);
                case "legendLayout" -> aStyler.setLegendLayout((Styler.LegendLayout) val);
                case "legendBackgroundColor" -> aStyler.setLegendBackgroundColor((Color) val);
                // Anything not common to all stylers is tried only on axes stylers, so a chart
                // without axes ignores axes, grid, XY and category keys.
                default -> {
                    // Try AxesChartStyler-specific overrides
                    if (aStyler instanceof AxesChartStyler axesStyler) {
                        applyAxesOverride(axesStyler, key, val);
                    }
                }
            }
        }
    }

    /**
     * Called only from the default branch of applyOverrides, so it sees just the keys that tier
     * did not match.
     */
    private void applyAxesOverride(AxesChartStyler aStyler, String aKey, Object aVal) {
        switch (aKey) {
            case "xAxisTitleVisible" -> aStyler.setXAxisTitleVisible((boolean) aVal);
            case "yAxisTitleVisible" -> aStyler.setYAxisTitleVisible((boolean) aVal);
            case "xAxisTicksVisible" -> aStyler.setXAxisTicksVisible((boolean) aVal);
            case "yAxisTicksVisible" -> aStyler.setYAxisTicksVisible((boolean) aVal);
            case "xAxisLabelRotation" -> aStyler.setXAxisLabelRotation((int) aVal);
            case "xAxisLogarithmic" -> aStyler.setXAxisLogarithmic((boolean) aVal);
            case "yAxisLogarithmic" -> aStyler.setYAxisLogarithmic((boolean) aVal);
            case "plotGridHorizontalLinesVisible" ->
                    aStyler.setPlotGridHorizontalLinesVisible((boolean) aVal);
            case "plotGridVerticalLinesVisible" ->
                    aStyler.setPlotGridVerticalLinesVisible((boolean) aVal);
            case "plotGridLinesColor" -> aStyler.setPlotGridLinesColor((Color) aVal);
            case "plotBorderVisible" -> aStyler.setPlotBorderVisible((boolean) aVal);
            default -> {
                // XY and category keys are reached only after every axes key misses; neither
                // nested switch has a default, so an unmatched key is skipped.
                if (aStyler instanceof XYStyler xyStyler) {
                    switch (aKey) {
                        case "xyRenderStyle" ->
                                xyStyler.setDefaultSeriesRenderStyle(
                                        (XYSeries.XYSeriesRenderStyle) aVal);
                    }
                }
                if (aStyler instanceof CategoryStyler catStyler) {
                    switch (aKey) {
                        case "catRenderStyle" ->
                                catStyler.setDefaultSeriesRenderStyle(
                                        (CategorySeries.CategorySeriesRenderStyle) aVal);
                        case "overlapped" -> catStyler.setOverlapped((boolean) aVal);
                        case "stacked" -> catStyler.setStacked((boolean) aVal);
                        case "labelsVisible" -> catStyler.setLabelsVisible((boolean) aVal);
                        case "labelsRotation" -> catStyler.setLabelsRotation((int) aVal);
                    }
                }
            }
        }
    }

    // === Form builder helper ===

    /** Lightweight form builder for label+control GridBag layouts. */
    private static class FormBuilder {
        /**
         * Target panel with a two-column GridBagLayout: labels in column 0, controls in column 1,
         * and checkboxes spanning both.
         */
        private final JPanel panel;
        /**
         * Shared constraints reused for every labelled row with only gridy changed; this works
         * because GridBagLayout copies the constraints when a component is added.
         */
        private final GridBagConstraints labelGbc;
        private final GridBagConstraints fieldGbc;
        /**
         * Next free grid row; each add method places its components here and then increments it,
         * so rows appear in call order.
         */
        private int row;

        FormBuilder() {
            panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);

            labelGbc = new GridBagConstraints();
            labelGbc.anchor = GridBagConstraints.WEST;
            labelGbc.insets = new Insets(2, 0, 2, 6);
            labelGbc.gridx = 0;

            fieldGbc = new GridBagConstraints();
            fieldGbc.anchor = GridBagConstraints.WEST;
            fieldGbc.fill = GridBagConstraints.HORIZONTAL;
            // Weight 1.0 with horizontal fill lets the control column take all extra width while
            // labels keep their preferred size.
            fieldGbc.weightx = 1.0;
            fieldGbc.insets = new Insets(2, 0, 2, 0);
            fieldGbc.gridx = 1;

            row = 0;
        }

        void addCheckBox(String aLabel, boolean aValue, Consumer<Boolean> aOnChange) {
            JCheckBox cb = new JCheckBox(aLabel, aValue);
            cb.setOpaque(false);
            // ActionListener fires on user toggles, not for the initial state passed to the
            // constructor, so building the form calls no callback.
            cb.addActionListener(e -> aOnChange.accept(cb.isSelected()));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = row;
            // A checkbox carries its own text, so it spans both columns instead of having a
            // separate label cell.
            gbc.gridwidth = 2;
            gbc.insets = new Insets(1, 0, 1, 0);
            panel.add(cb, gbc);
            row++;
        }

        void addSpinner(
                String aLabel, int aValue, int aMin, int aMax, IntConsumer aOnChange) {
            JLabel label = new JLabel(aLabel);
            // SpinnerNumberModel throws when the initial value lies outside aMin..aMax, so the
            // value is clamped first; for example -5 with range 0 to 90 starts at 0.
            JSpinner spinner =
                    new JSpinner(
                            new SpinnerNumberModel(Math.clamp(aValue, aMin, aMax), aMin, aMax, 1));
            // Only the width is fixed at 70; the height stays the spinner's own preferred height.
            spinner.setPreferredSize(new Dimension(70, spinner.getPreferredSize().height));
            // Added after the model is built, so the clamped start value does not fire it; each
            // later change, including every arrow step, passes the new int on.
            spinner.addChangeListener(
                    e -> aOnChange.accept(((Number) spinner.getValue()).intValue()));

            labelGbc.gridy = row;
            fieldGbc.gridy = row;
            panel.add(label, labelGbc);
            panel.add(spinner, fieldGbc);
            row++;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        <E> void addComboBox(
                String aLabel, E[] aValues, E aSelected, Consumer<E> aOnChange) {
            JLabel label = new JLabel(aLabel);
            JComboBox<E> combo = new JComboBox<>(aValues);
            // The selection is set before the listener exists, so it does not reach aOnChange.
            combo.setSelectedItem(aSelected);
            // The unchecked cast holds because the combo holds only elements of aValues.
            combo.addActionListener(e -> aOnChange.accept((E) combo.getSelectedItem()));

            labelGbc.gridy = row;
            fieldGbc.gridy = row;
            panel.add(label, labelGbc);
            panel.add(combo, fieldGbc);
            row++;
        }

        void addColorButton(String aLabel, Color aInitial, Consumer<Color> aOnChange) {
            JLabel label = new JLabel(aLabel);
            JPanel swatch = new JPanel();
            // A null initial colour is shown as white, but nothing is written back until the user
            // picks a colour.
            swatch.setBackground(aInitial != null ? aInitial : Color.WHITE);
            swatch.setPreferredSize(new Dimension(40, 20));
            swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            swatch.setToolTipText("Click to change color");
            swatch.addMouseListener(
                    new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            // showDialog blocks until closed and returns null on cancel, in which
                            // case neither the swatch nor the callback changes.
                            Color chosen =
                                    JColorChooser.showDialog(
                                            swatch, aLabel, swatch.getBackground());
                            if (chosen != null) {
                                swatch.setBackground(chosen);
                                aOnChange.accept(chosen);
                            }
                        }
                    });

            // The FlowLayout wrapper keeps the swatch at its 40 by 20 preferred size, which
            // fieldGbc's horizontal fill would otherwise stretch across the column.
            JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            wrapper.setOpaque(false);
            wrapper.add(swatch);

            labelGbc.gridy = row;
            fieldGbc.gridy = row;
            panel.add(label, labelGbc);
            panel.add(wrapper, fieldGbc);
            row++;
        }

        /**
         * Returns the same panel each time, so rows added after build also appear in the panel
         * already returned.
         */
        JPanel build() {
            return panel;
        }
    }
}
