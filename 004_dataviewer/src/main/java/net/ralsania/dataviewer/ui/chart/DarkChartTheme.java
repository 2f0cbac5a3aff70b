package net.ralsania.dataviewer.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;

import org.knowm.xchart.style.lines.XChartSeriesLines;
import org.knowm.xchart.style.markers.Marker;
import org.knowm.xchart.style.markers.XChartSeriesMarkers;
import org.knowm.xchart.style.theme.AbstractBaseTheme;

/**
 * A dark colour theme for X-Chart charts. Background ~#1e1e1e, plot ~#282828, font
 * ~#d2d2d2, bright series colours visible on dark backgrounds.
 */
public class DarkChartTheme extends AbstractBaseTheme {

	// Near-black background of the outer chart area
	private static final Color BG_DARK = new Color(30, 30, 30);
	// Dark grey plot background (slightly lighter to show contrast)
	private static final Color BG_PLOT = new Color(40, 40, 40);
	// Light grey font used for axis labels, title, etc.
	private static final Color FG_LIGHT = new Color(210, 210, 210);
	// Very subtle grid lines (barely visible)
	private static final Color GRID_COLOR = new Color(65, 65, 65);
	// Mid-grey for plot/axis borders
	private static final Color BORDER_COLOR = new Color(80, 80, 80);
	// Legend background
	private static final Color LEGEND_BG = new Color(45, 45, 45);

	// High-visibility series palette: vibrant blues, reds, greens, ambers, purples
	private static final Color[] SERIES_COLORS = { new Color(70, 170, 255), // blue
			new Color(255, 100, 80), // salmon-red
			new Color(80, 220, 120), // green
			new Color(255, 190, 50), // amber
			new Color(180, 120, 255), // purple
			new Color(255, 140, 180), // pink
			new Color(0, 210, 210), // cyan
			new Color(255, 165, 0), // orange
			new Color(140, 200, 60), // olive-green
			new Color(200, 200, 200) // light-grey
	};

	/**
	 * The outer background matches the title box colours below, so the hidden title area blends
	 * with the chart.
	 */
	@Override
	public Color getChartBackgroundColor() {
		return BG_DARK;
	}

	@Override
	public Color getChartFontColor() {
		return FG_LIGHT;
	}

	/**
	 * The same array instance is returned on every call, so a caller that writes into it changes
	 * the palette for all charts using this theme.
	 */
	@Override
	public Color[] getSeriesColors() {
		return SERIES_COLORS;
	}

	@Override
	public Marker[] getSeriesMarkers() {
		// Delegate to the X-Chart default marker set
		return new XChartSeriesMarkers().getSeriesMarkers();
	}

	@Override
	public BasicStroke[] getSeriesLines() {
		return new XChartSeriesLines().getSeriesLines();
	}

	// ---- Chart title box ----

	@Override
	public boolean isChartTitleBoxVisible() {
		// No title box.
		return false;
	}

	@Override
	public Color getChartTitleBoxBackgroundColor() {
		return BG_DARK;
	}

	@Override
	public Color getChartTitleBoxBorderColor() {
		return BG_DARK;
	}

	// ---- Legend ----

	@Override
	public Color getLegendBackgroundColor() {
		return LEGEND_BG;
	}

	@Override
	public Color getLegendBorderColor() {
		return BORDER_COLOR;
	}

	// ---- Axis labels and ticks ----

	@Override
	public Color getAxisTickMarksColor() {
		return BORDER_COLOR;
	}

	@Override
	public Color getAxisTickLabelsColor() {
		return FG_LIGHT;
	}

	// ---- Plot area ----

	@Override
	public Color getPlotBackgroundColor() {
		return BG_PLOT;
	}

	@Override
	public Color getPlotBorderColor() {
		return BORDER_COLOR;
	}

	@Override
	public Color getPlotGridLinesColor() {
		return GRID_COLOR;
	}

	@Override
	public boolean isPlotTicksMarksVisible() {
		// Tick marks inside the plot area are hidden.
		return false;
	}

	// Data cursor (mouse-hover tooltip)
	@Override
	public Color getCursorColor() {
		return FG_LIGHT;
	}

	@Override
	public Color getCursorFontColor() {
		// The cursor tooltip inverts the scheme: dark text on a light background.
		return BG_DARK;
	}

	@Override
	public Color getCursorBackgroundColor() {
		return FG_LIGHT;
	}

	// Error bars
	@Override
	public Color getErrorBarsColor() {
		return FG_LIGHT;
	}

	// Annotations
	@Override
	public Color getAnnotationTextPanelFontColor() {
		return FG_LIGHT;
	}

	@Override
	public Color getAnnotationTextPanelBackgroundColor() {
		return LEGEND_BG;
	}

	@Override
	public Color getAnnotationTextPanelBorderColor() {
		return BORDER_COLOR;
	}

	@Override
	public Color getAnnotationTextFontColor() {
		return FG_LIGHT;
	}

	@Override
	public Color getAnnotationLineColor() {
		return BORDER_COLOR;
	}

	// Auto-contrast label colours
	@Override
	public Color getLabelsFontColorAutomaticDark() {
		// The automatic label colours pick light text for dark fills and dark text for light
		// fills, reusing the theme's foreground and background.
		return BG_DARK;
	}

	@Override
	public Color getLabelsFontColorAutomaticLight() {
		return FG_LIGHT;
	}
}
