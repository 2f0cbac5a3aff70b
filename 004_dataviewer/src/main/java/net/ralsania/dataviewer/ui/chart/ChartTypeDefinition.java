package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Interface that all chart type definitions must implement.
 * Provides metadata about the chart type and knows how to construct it.
 */
public interface ChartTypeDefinition {

    /**
     * Human-readable chart type name for display in UI.
     */
    String getName();

    /**
     * Optional icon resource name. Returns null by default.
     */
    default @Nullable String getIconName() {
        // Implementations without an icon need not override this.
        return null;
    }

    /**
     * Brief description of what this chart type shows.
     */
    String getDescription();

    /**
     * Column requirements describing what columns are needed to build the chart.
     */
    List<ChartColumnRequirement> getRequirements();

    /**
     * Whether this chart type supports generating one sub-chart per group.
     */
    default boolean supportsByGroup() {
        // Defaults to true, so types that cannot be split into sub-charts per group must override
        // it to return false.
        return true;
    }

    /**
     * Build a chart from the given table data.
     *
     * @param aTableRef    reference to the source table
     * @param aColumnGroups the list of column groups to include
     * @param aAxisColumns the axis columns
     * @param aTheme       the chart theme to apply
     */
    Chart<?, ?> createChart(IDataTableRef aTableRef, List<List<DataTableColumnMeta>> aColumnGroups,
                            List<DataTableColumnMeta> aAxisColumns, ChartThemeOption aTheme) throws IOException;
}
