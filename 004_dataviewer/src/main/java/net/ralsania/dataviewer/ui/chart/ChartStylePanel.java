/*
 * Builds a scrollable form of styling controls from a chart's styler, and records each edit as a
 * keyed override so the same settings can be replayed onto another chart. setChart clears the form
 * and rebuilds its sections, picking the axes, grid, XY or category sections by the styler's
 * runtime type. Most controls write straight to the live styler, store the value in the overrides
 * map and run onChange. A few only store the value and run onRebuild. applyOverridesTo later walks
 * the map and routes each key through a chain of switches chosen by styler type, while FormBuilder
 * lays out rows in a two-column grid.
 */
package net.ralsania.dataviewer.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.CategoryStyler;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.XYStyler;

/**
 * Panel with organized sections for editing XChart styler properties.
 * Contains groups: General, Legend, Axes, Grid, Type-Specific.
 */
public class ChartStylePanel extends JPanel {

    private static final long serialVersionUID = -7996072354262191274L;

    /**
     * onChange runs after an edit has already been applied to the live styler. onRebuild runs for
     * settings that are only stored, so the caller must build a new chart and pass it to
     * applyOverridesTo for them to take effect.
     */
    private final transient Runnable onChange;
    private final transient Runnable onRebuild;
    private final JPanel sectionsPanel;
    /**
     * Keys are the string names passed to setOverride and matched in the applyOverrides switches,
     * so both places must use the same spelling. LinkedHashMap keeps the first-insertion order; a
     * repeated key replaces its value but keeps its place. Nothing here clears the map, so values
     * survive later setChart calls.
     */
    private final transient Map<String, Object> overrides = new LinkedHashMap<>();

    public ChartStylePanel(Runnable aOnChange, Runnable aOnRebuild) {
        onChange = aOnChange;
        onRebuild = aOnRebuild;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        sectionsPanel = new JPanel();
        sectionsPanel.setLayout(new BoxLayout(sectionsPanel, BoxLayout.Y_AXIS));

        JScrollPane scroll = new JScrollPane(sectionsPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Only vertical scrolling is offered; the section list grows downward as sections are
        // added.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Sets a preferred width of 240 px; the height of 0 leaves the vertical size to the
        // enclosing layout.
        scroll.setPreferredSize(new Dimension(240, 0));
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Build all style sections for the given chart's styler.
     */
    public void setChart(@Nullable Chart<?, ?> aChart) {
        // Clears the previous sections first so repeated calls do not stack controls. Controls
        // bound to an earlier styler are dropped with them, but stored overrides are kept.
        sectionsPanel.removeAll();

        if (aChart == null) {
            // Revalidate and repaint are needed after removeAll, or the old controls stay visible.
            revalidate();
            repaint();
            return;
        }

        // Every control built below is bound to this styler instance, and its listener mutates it
        // directly.
        Styler styler = aChart.getStyler();

        // General section - always present
        addSection("General", buildGeneralSection(styler));

        // Legend section - always present
        addSection("Legend", buildLegendSection(styler));

        // Axes section - only AxesChartStyler
        if (styler instanceof AxesChartStyler axesStyler) {
            // Axes and grid controls call AxesChartStyler methods, so they are added only when the
            // styler has that type.
            addSection("Axes", buildAxesSection(axesStyler));
            addSection("Grid", buildGridSection(axesStyler));
        }

        // Type-specific section
        if (styler instanceof XYStyler xyStyler) {
            // XY and category are tested with else-if, so at most one type-specific section is
            // added.
            addSection("XY Options", buildXYSection(xyStyler));
        } else if (styler instanceof CategoryStyler catStyler) {
            addSection("Bar Options", buildCategorySection(catStyler));
        }

        // Glue to push everything to top
        sectionsPanel.add(Box.createVerticalGlue());

        // Re-lays out the panel after components were added outside the normal layout pass.
        revalidate();
        repaint();
    }

    /**
     * Wraps one form in a section that has a bold title and a separator line along its bottom
     * edge, then appends it to the vertical list.
     */
    private void addSection(String aTitle, JPanel aContent) {
        JPanel section = new JPanel(new BorderLayout());
        section.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(6, 4, 6, 4)));

        JLabel title = new JLabel(aTitle);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        section.add(title, BorderLayout.NORTH);
        section.add(aContent, BorderLayout.CENTER);

        // Caps the maximum height at the preferred height so BoxLayout does not stretch sections
        // vertically, letting the trailing glue take the spare space. The width stays unbounded so
        // each section fills the panel width.
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, section.getPreferredSize().height));
        sectionsPanel.add(section);
    }

    // --- Section builders ---

    private JPanel buildGeneralSection(Styler aStyler) {
        // Each handler here sets the styler, records the override and fires onChange, so the open
        // chart updates at once.
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox("Chart Title Visible", aStyler.isChartTitleVisible(), v -> {
            aStyler.setChartTitleVisible(v);
            setOverride("chartTitleVisible", v);
            fireChange();
        });
        // Tooltips are not set on the current styler. The value is only stored and a rebuild is
        // requested, so it reaches a chart through applyOverridesTo.
        fb.addCheckBox("Tooltips Enabled", aStyler.isToolTipsEnabled(), v -> setOverrideAndRebuild("toolTipsEnabled", v));
        fb.addCheckBox("Anti-Alias", aStyler.getAntiAlias(), v -> {
            aStyler.setAntiAlias(v);
            setOverride("antiAlias", v);
            fireChange();
        });
        // The current marker size must lie within 1 to 50, because the spinner model rejects an
        // initial value outside its bounds.
        fb.addSpinner("Marker Size", aStyler.getMarkerSize(), 1, 50, v -> {
            aStyler.setMarkerSize(v);
            setOverride("markerSize", v);
            fireChange();
        });
        // The styler's colour may be null; the swatch then shows white until a colour is chosen.
        fb.addColorButton("Plot Background", aStyler.getPlotBackgroundColor(), v -> {
            aStyler.setPlotBackgroundColor(v);
            setOverride("plotBackgroundColor", v);
            fireChange();
        });
        fb.addColorButton("Chart Background", aStyler.getChartBackgroundColor(), v -> {
            aStyler.setChartBackgroundColor(v);
            setOverride("chartBackgroundColor", v);
            fireChange();
        });
        return fb.build();
    }

    private JPanel buildLegendSection(Styler aStyler) {
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox("Visible", aStyler.isLegendVisible(), v -> {
            aStyler.setLegendVisible(v);
            setOverride("legendVisible", v);
            fireChange();
        });
        // Offers every LegendPosition constant, with the styler's current position preselected.
        fb.addComboBox("Position", Styler.LegendPosition.values(), aStyler.getLegendPosition(), v -> {
            aStyler.setLegendPosition(v);
            setOverride("legendPosition", v);
            fireChange();
        });
        fb.addComboBox("Layout", Styler.LegendLayout.values(), aStyler.getLegendLayout(), v -> {
            aStyler.setLegendLayout(v);
            setOverride("legendLayout", v);
            fireChange();
        });
        fb.addColorButton("Background", aStyler.getLegendBackgroundColor(), v -> {
            aStyler.setLegendBackgroundColor(v);
            setOverride("legendBackgroundColor", v);
            fireChange();
        });
        return fb.build();
    }

    private JPanel buildAxesSection(AxesChartStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox("X Axis Title Visible", aStyler.isXAxisTitleVisible(), v -> {
            aStyler.setXAxisTitleVisible(v);
            setOverride("xAxisTitleVisible", v);
            fireChange();
        });
        fb.addCheckBox("Y Axis Title Visible", aStyler.isYAxisTitleVisible(), v -> {
            aStyler.setYAxisTitleVisible(v);
            setOverride("yAxisTitleVisible", v);
            fireChange();
        });
        fb.addCheckBox("X Tick Labels Visible", aStyler.isXAxisTicksVisible(), v -> {
            aStyler.setXAxisTicksVisible(v);
            setOverride("xAxisTicksVisible", v);
            fireChange();
        });
        fb.addCheckBox("Y Tick Labels Visible", aStyler.isYAxisTicksVisible(), v -> {
            aStyler.setYAxisTicksVisible(v);
            setOverride("yAxisTicksVisible", v);
            fireChange();
        });
        // Rotation is limited to 0 to 90, so a styler already holding a value outside that range
        // cannot seed the spinner.
        fb.addSpinner("X Label Rotation", aStyler.getXAxisLabelRotation(), 0, 90, v -> {
            aStyler.setXAxisLabelRotation(v);
            setOverride("xAxisLabelRotation", v);
            fireChange();
        });
        fb.addCheckBox("X Logarithmic", aStyler.isXAxisLogarithmic(), v -> {
            aStyler.setXAxisLogarithmic(v);
            setOverride("xAxisLogarithmic", v);
            fireChange();
        });
        fb.addCheckBox("Y Logarithmic", aStyler.isYAxisLogarithmic(), v -> {
            aStyler.setYAxisLogarithmic(v);
            setOverride("yAxisLogarithmic", v);
            fireChange();
        });
        return fb.build();
    }

    private JPanel buildGridSection(AxesChartStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        fb.addCheckBox("Horizontal Lines", aStyler.isPlotGridHorizontalLinesVisible(), v -> {
            aStyler.setPlotGridHorizontalLinesVisible(v);
            setOverride("plotGridHorizontalLinesVisible", v);
            fireChange();
        });
        fb.addCheckBox("Vertical Lines", aStyler.isPlotGridVerticalLinesVisible(), v -> {
            aStyler.setPlotGridVerticalLinesVisible(v);
            setOverride("plotGridVerticalLinesVisible", v);
            fireChange();
        });
        fb.addColorButton("Grid Color", aStyler.getPlotGridLinesColor(), v -> {
            aStyler.setPlotGridLinesColor(v);
            setOverride("plotGridLinesColor", v);
            fireChange();
        });
        fb.addCheckBox("Plot Border Visible", aStyler.isPlotBorderVisible(), v -> {
            aStyler.setPlotBorderVisible(v);
            setOverride("plotBorderVisible", v);
            fireChange();
        });
        return fb.build();
    }

    private JPanel buildXYSection(XYStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        // Render style is not set on the styler here; it is only stored, and a rebuild is
        // requested to apply it.
        fb.addComboBox("Render Style", XYSeries.XYSeriesRenderStyle.values(), aStyler.getDefaultSeriesRenderStyle(),
                v -> setOverrideAndRebuild("xyRenderStyle", v));
        // Zoom and cursor take the same stored-then-rebuild path as render style.
        fb.addCheckBox("Zoom Enabled", aStyler.isZoomEnabled(), v -> setOverrideAndRebuild("zoomEnabled", v));
        fb.addCheckBox("Cursor Enabled", aStyler.isCursorEnabled(), v -> setOverrideAndRebuild("cursorEnabled", v));
        return fb.build();
    }

    private JPanel buildCategorySection(CategoryStyler aStyler) {
        FormBuilder fb = new FormBuilder();
        // The category render style is also only stored and applied after a rebuild, unlike the
        // other bar options below.
        fb.addComboBox("Render Style", CategorySeries.CategorySeriesRenderStyle.values(),
                aStyler.getDefaultSeriesRenderStyle(), v -> setOverrideAndRebuild("catRenderStyle", v));
        fb.addCheckBox("Overlapped", aStyler.isOverlapped(), v -> {
            aStyler.setOverlapped(v);
            setOverride("overlapped", v);
            fireChange();
        });
        fb.addCheckBox("Stacked", aStyler.isStacked(), v -> {
            aStyler.setStacked(v);
            setOverride("stacked", v);
            fireChange();
        });
        fb.addCheckBox("Bar Labels Visible", aStyler.isLabelsVisible(), v -> {
            aStyler.setLabelsVisible(v);
            setOverride("labelsVisible", v);
            fireChange();
        });
        fb.addSpinner("Label Rotation", aStyler.getLabelsRotation(), 0, 90, v -> {
            aStyler.setLabelsRotation(v);
            setOverride("labelsRotation", v);
            fireChange();
        });
        return fb.build();
    }

    // --- Change dispatch ---

    private void fireChange() {
        // Both callbacks are null-checked, so the panel works when either one is absent.
        if (onChange != null) {
            onChange.run();
        }
    }

    private void fireRebuild() {
        if (onRebuild != null) {
            onRebuild.run();
        }
    }

    /**
     * A later edit of the same key overwrites the earlier value, so only the last choice is
     * replayed.
     */
    private void setOverride(String aKey, Object aValue) {
        overrides.put(aKey, aValue);
    }

    /**
     * Stores the value before requesting the rebuild, so a caller that runs applyOverridesTo from
     * onRebuild already sees it.
     */
    private void setOverrideAndRebuild(String aKey, Object aValue) {
        overrides.put(aKey, aValue);
        fireRebuild();
    }

    /**
     * Apply all stored overrides to the given chart's styler.
     */
    public void applyOverridesTo(Chart<?, ?> aChart) {
        // A null chart or an empty map makes this a no-op.
        if (aChart == null || overrides.isEmpty()) {
            return;
        }
        Styler styler = aChart.getStyler();
        applyOverrides(styler);
    }

    /**
     * Entries are applied in map order, and the casts succeed because each key is stored only by a
     * lambda that gives it the matching type. A new setting therefore needs both a setOverride
     * call and a case here. For example, "zoomEnabled" matches no general or legend case, falls to
     * default, and if the styler is an AxesChartStyler it misses the axes cases and is set by
     * applyXYOverride. "stacked" on an XY styler takes the same path, but the XY default ignores
     * it.
     */
    private void applyOverrides(Styler aStyler) {
        for (Map.Entry<String, Object> entry : overrides.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            switch (key) {
                // General
                case "chartTitleVisible" -> aStyler.setChartTitleVisible((Boolean) val);
                case "toolTipsEnabled" -> aStyler.setToolTipsEnabled((Boolean) val);
                case "antiAlias" -> aStyler.setAntiAlias((Boolean) val);
                // The spinner's int was boxed to Integer when stored, so this cast matches.
                case "markerSize" -> aStyler.setMarkerSize((Integer) val);
                case "plotBackgroundColor" -> aStyler.setPlotBackgroundColor((Color) val);
                case "chartBackgroundColor" -> aStyler.setChartBackgroundColor((Color) val);
                // Legend
                case "legendVisible" -> aStyler.setLegendVisible((Boolean) val);
                case "legendPosition" -> aStyler.setLegendPosition((Styler.LegendPosition) val);
                case "legendLayout" -> aStyler.setLegendLayout((Styler.LegendLayout) val);
                case "legendBackgroundColor" -> aStyler.setLegendBackgroundColor((Color) val);
                // Axes, grid and type-specific
                default -> {
                    // Stylers that are not AxesChartStyler skip every remaining key, so axis, grid
                    // and type-specific overrides are silently dropped for them.
                    if (aStyler instanceof AxesChartStyler) {
                        applyAxesOverride((AxesChartStyler) aStyler, key, val);
                    }
                }
            }
        }
    }

    /**
     * Handles the axis and grid keys; anything else is passed down to the XY or category handlers.
     */
    private void applyAxesOverride(AxesChartStyler aStyler, String aKey, Object aVal) {
        switch (aKey) {
            case "xAxisTitleVisible" -> aStyler.setXAxisTitleVisible((Boolean) aVal);
            case "yAxisTitleVisible" -> aStyler.setYAxisTitleVisible((Boolean) aVal);
            case "xAxisTicksVisible" -> aStyler.setXAxisTicksVisible((Boolean) aVal);
            case "yAxisTicksVisible" -> aStyler.setYAxisTicksVisible((Boolean) aVal);
            case "xAxisLabelRotation" -> aStyler.setXAxisLabelRotation((Integer) aVal);
            case "xAxisLogarithmic" -> aStyler.setXAxisLogarithmic((Boolean) aVal);
            case "yAxisLogarithmic" -> aStyler.setYAxisLogarithmic((Boolean) aVal);
            case "plotGridHorizontalLinesVisible" -> aStyler.setPlotGridHorizontalLinesVisible((Boolean) aVal);
            case "plotGridVerticalLinesVisible" -> aStyler.setPlotGridVerticalLinesVisible((Boolean) aVal);
            case "plotGridLinesColor" -> aStyler.setPlotGridLinesColor((Color) aVal);
            case "plotBorderVisible" -> aStyler.setPlotBorderVisible((Boolean) aVal);
            default -> {
                // These are two independent checks, so a styler of both types would be offered the
                // key by both handlers.
                if (aStyler instanceof XYStyler) {
                    applyXYOverride((XYStyler) aStyler, aKey, aVal);
                }
                if (aStyler instanceof CategoryStyler) {
                    applyCategoryOverride((CategoryStyler) aStyler, aKey, aVal);
                }
            }
        }
    }

    /**
     * Keys that reach here but are not XY settings fall through to the empty default and are
     * ignored.
     */
    private void applyXYOverride(XYStyler aStyler, String aKey, Object aVal) {
        switch (aKey) {
            case "xyRenderStyle" -> aStyler.setDefaultSeriesRenderStyle((XYSeries.XYSeriesRenderStyle) aVal);
            case "zoomEnabled" -> aStyler.setZoomEnabled((Boolean) aVal);
            case "cursorEnabled" -> aStyler.setCursorEnabled((Boolean) aVal);
            default -> { /* not an XY override */ }
        }
    }

    /**
     * Non-category keys are ignored by the empty default.
     */
    private void applyCategoryOverride(CategoryStyler aStyler, String aKey, Object aVal) {
        switch (aKey) {
            case "catRenderStyle" -> aStyler.setDefaultSeriesRenderStyle((CategorySeries.CategorySeriesRenderStyle) aVal);
            case "overlapped" -> aStyler.setOverlapped((Boolean) aVal);
            case "stacked" -> aStyler.setStacked((Boolean) aVal);
            case "labelsVisible" -> aStyler.setLabelsVisible((Boolean) aVal);
            case "labelsRotation" -> aStyler.setLabelsRotation((Integer) aVal);
            default -> { /* not a category override */ }
        }
    }

    /**
     * Compact form builder for style sections.
     */
    private static class FormBuilder {
        /**
         * Lays out one row per control. Labels go in column 0 and fields in column 1, while check
         * boxes span both columns.
         */
        private final JPanel panel;
        /**
         * These two constraint objects are reused for every row, with only gridy changed. This
         * works because GridBagLayout copies the constraints when a component is added.
         */
        private final GridBagConstraints labelGbc;
        private final GridBagConstraints fieldGbc;
        /**
         * Index of the next free grid row; each add method uses it and then increments it.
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
            // All spare horizontal width goes to the field column, so labels keep their natural
            // width.
            fieldGbc.weightx = 1.0;
            fieldGbc.insets = new Insets(2, 0, 2, 0);
            fieldGbc.gridx = 1;

            row = 0;
        }

        void addCheckBox(String aLabel, boolean aValue, java.util.function.Consumer<Boolean> aOnChange) {
            javax.swing.JCheckBox cb = new javax.swing.JCheckBox(aLabel, aValue);
            cb.setOpaque(false);
            // Passes the box's new selected state to the callback on each user toggle.
            cb.addActionListener(event -> aOnChange.accept(cb.isSelected()));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = row;
            // The check box carries its own text, so it spans both columns instead of using a
            // separate label.
            gbc.gridwidth = 2;
            gbc.insets = new Insets(1, 0, 1, 0);
            panel.add(cb, gbc);
            row++;
        }

        void addSpinner(String aLabel, int aValue, int aMin, int aMax, java.util.function.IntConsumer aOnChange) {
            JLabel label = new JLabel(aLabel);
            // Step is 1; the constructor needs aMin <= aValue <= aMax.
            SpinnerNumberModel model = new SpinnerNumberModel(aValue, aMin, aMax, 1);
            JSpinner spinner = new JSpinner(model);
            // Fixes the spinner width at 70 px and keeps its default height.
            spinner.setPreferredSize(new Dimension(70, spinner.getPreferredSize().height));
            // Fires on every committed value change, and unboxes the model's Integer value to int.
            spinner.addChangeListener(event -> aOnChange.accept((int) spinner.getValue()));

            labelGbc.gridy = row;
            fieldGbc.gridy = row;
            panel.add(label, labelGbc);
            panel.add(spinner, fieldGbc);
            row++;
        }

        <E> void addComboBox(String aLabel, E[] aValues, E aSelected, java.util.function.Consumer<E> aOnChange) {
            JLabel label = new JLabel(aLabel);
            JComboBox<E> combo = new JComboBox<>(aValues);
            // The initial selection is set before the listener is attached, so it does not trigger
            // the callback.
            combo.setSelectedItem(aSelected);
            combo.addActionListener(event -> {
                @SuppressWarnings("unchecked")
                E selected = (E) combo.getSelectedItem();
                aOnChange.accept(selected);
            });

            labelGbc.gridy = row;
            fieldGbc.gridy = row;
            panel.add(label, labelGbc);
            panel.add(combo, fieldGbc);
            row++;
        }

        void addColorButton(String aLabel, Color aInitial, java.util.function.Consumer<Color> aOnChange) {
            JLabel label = new JLabel(aLabel);
            // Color swatch panel; a click opens JColorChooser
            JPanel swatch = new JPanel();
            // A null colour is shown as white, and the chooser then opens on white.
            swatch.setBackground(aInitial != null ? aInitial : Color.WHITE);
            swatch.setPreferredSize(new Dimension(40, 20));
            swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            swatch.setToolTipText("Click to change color");
            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // showDialog returns null when cancelled; in that case the swatch and the
                    // styler are left unchanged.
                    Color chosen = JColorChooser.showDialog(swatch, aLabel, swatch.getBackground());
                    if (chosen != null) {
                        swatch.setBackground(chosen);
                        aOnChange.accept(chosen);
                    }
                }
            });

            // The FlowLayout wrapper keeps the swatch at its 40x20 preferred size. Without it, the
            // horizontal fill in fieldGbc would stretch it across the column.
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
         * Returns the same panel the rows were added to, so the builder should not be used after
         * this call.
         */
        JPanel build() {
            return panel;
        }
    }
}
