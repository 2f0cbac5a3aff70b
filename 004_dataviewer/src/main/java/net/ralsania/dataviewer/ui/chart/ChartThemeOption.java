/*
 * Lists the chart theme choices offered in the UI. Each choice holds a display label, returned by
 * toString, and either an XChart built-in theme or null to mark a custom one.
 */
package net.ralsania.dataviewer.ui.chart;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.theme.GGPlot2Theme;
import org.knowm.xchart.style.theme.MatlabTheme;
import org.knowm.xchart.style.theme.Theme;
import org.knowm.xchart.style.theme.XChartTheme;

/**
 * Enum of available chart theme options for the UI.
 */
public enum ChartThemeOption {
    XCHART("XChart", Styler.ChartTheme.XChart),
    GGPLOT2("GGPlot2", Styler.ChartTheme.GGPlot2),
    MATLAB("Matlab", Styler.ChartTheme.Matlab),
    /**
     * DARK has no built-in counterpart; its null theme is what isCustomTheme checks.
     */
    DARK("Dark", null);

    private final String displayName;
    private final Styler.@Nullable ChartTheme builtinTheme;

    ChartThemeOption(String aDisplayName, Styler.@Nullable ChartTheme aBuiltinTheme) {
        displayName = aDisplayName;
        builtinTheme = aBuiltinTheme;
    }

    public Styler.ChartTheme getBuilderTheme() {
        // A custom theme falls back to the XChart built-in here; its own look comes from
        // createTheme.
        return builtinTheme != null ? builtinTheme : Styler.ChartTheme.XChart;
    }

    public Theme createTheme() {
        // Creates a new Theme instance on each call, and covers every constant.
        return switch (this) {
            case XCHART -> new XChartTheme();
            case GGPLOT2 -> new GGPlot2Theme();
            case MATLAB -> new MatlabTheme();
            case DARK -> new DarkChartTheme();
        };
    }

    public boolean isCustomTheme() {
        return builtinTheme == null;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
