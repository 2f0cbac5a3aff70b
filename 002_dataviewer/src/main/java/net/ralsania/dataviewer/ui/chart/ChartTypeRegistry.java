/*
 * Keeps one shared, list of chart type definitions, filled with seventeen built-in types when the
 * single instance is created. register appends and clears a sorted flag, and getTypes sorts
 * lazily, only when that flag is clear, by case-insensitive name.
 */
package net.ralsania.dataviewer.ui.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton registry of available chart types for the chart type picker dialog.
 */
public final class ChartTypeRegistry {

  private static final ChartTypeRegistry INSTANCE = new ChartTypeRegistry();

  private final List<ChartTypeDefinition> types = new ArrayList<>();
  private boolean sorted;

  private ChartTypeRegistry() {
    register(new BoxPlotChartType());
    register(new BubbleChartType());
    register(new DotPlotChartType());
    register(new ForestPlotChartType());
    register(new FrequencyBarChartType());
    register(new HeatMapChartType());
    register(new KaplanMeierChartType());
    register(new LinePlotChartType());
    register(new OHLCChartType());
    register(new PieChartType());
    register(new RadarChartType());
    register(new ScatterPlotChartType());
    register(new ShiftPlotChartType());
    register(new SpaghettiPlotChartType());
    register(new StickChartType());
    register(new SwimmerPlotChartType());
    register(new WaterfallChartType());
  }

  public static ChartTypeRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * No duplicate check is made, so registering the same definition twice lists it twice.
   */
  public void register(ChartTypeDefinition aType) {
    types.add(aType);
    sorted = false; // Mark as unsorted when new type added
  }

  /**
   * Get all registered chart types sorted alphabetically by name.
   */
  public List<ChartTypeDefinition> getTypes() {
    // Deferring the sort means many registrations cost one sort, done on the next read.
    if (!sorted) {
      types.sort(Comparator.comparing(ChartTypeDefinition::getName, String.CASE_INSENSITIVE_ORDER));
      sorted = true;
    }
    // A read-only view backed by the live list, so later registrations show through views handed
    // out earlier.
    return Collections.unmodifiableList(types);
  }
}
