/*
 * Counts how often each value, or each combination of values, occurs in the chosen columns and
 * draws the counts as bars. createChart takes the single-series path when no by-group columns are
 * given, and the grouped path otherwise. Both paths ask the table manager for a frequency table
 * and find its category and count columns by name. Each bar label joins the category column values
 * with " / ". The grouped path makes two passes: first it collects categories, groups and counts
 * in first-seen order, then it adds one series per group, filling missing counts with zero so
 * every series shares the same x labels.
 */
package net.ralsania.dataviewer.ui.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.IDataValue;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Frequency bar chart.
 * <p>
 * Counts occurrences of values for one or more columns and displays them
 * as a bar chart. A &quot;By&quot; column adds a grouping dimension.
 */
public class FrequencyBarChartType implements ChartTypeDefinition {

    /**
     * MSG_COUNT is also the column name looked up in the frequency table, so it must match the
     * name of that table's count column.
     */
    private static final String MSG_FREQUENCY_BAR_CHART = "Frequency Bar Chart";
    private static final String MSG_COUNT = "Count";

    @Override
    public String getName() {
        return MSG_FREQUENCY_BAR_CHART;
    }

    @Override
    public String getDescription() {
        return "Counts occurrences of values in one or more columns and displays "
                + "as bars. Use 'By Group' to add a color dimension (one bar "
                + "color per group value).";
    }

    @Override
    public String getIconName() {
        return "chart-frequency-bar-chart";
    }

    @Override
    public List<ChartColumnRequirement> getRequirements() {
        return List.of(ChartColumnRequirement.oneOrMore("Category Columns"));
    }

    @Override
    public Chart<?, ?> createChart(IDataTableRef aDataTable,
            List<List<DataTableColumnMeta>> aSelectedColumns,
            List<DataTableColumnMeta> aByGroupColumns, ChartThemeOption aTheme) throws IOException {
        // Only the first requirement exists, and all of its selected columns act as category
        // columns together.
        List<DataTableColumnMeta> categoryColumns = aSelectedColumns.get(0);

        // A null or empty by-group list falls through to the simple chart.
        if (aByGroupColumns != null && !aByGroupColumns.isEmpty()) {
            return createGroupedBarChart(aDataTable, categoryColumns, aByGroupColumns,
                    aTheme);
        }

        return createSimpleBarChart(aDataTable, categoryColumns, aTheme);
    }

    private Chart<?, ?> createSimpleBarChart(IDataTableRef aDataTable,
            List<DataTableColumnMeta> aCategoryColumns, ChartThemeOption aTheme) throws IOException {
        IDataTableManager dtm = aDataTable.getManager();
        // The frequency table is requested by column names, not by indices.
        String[] colNames = aCategoryColumns.stream().map(DataTableColumnMeta::getName)
                .toArray(String[]::new);
        IDataTableRef freq = dtm.frequencyTable(aDataTable, null, colNames);
        DataTableMeta freqMeta = freq.getMetaData();
        final CategoryChart chart = new CategoryChartBuilder().theme(aTheme.getBuilderTheme())
                .width(800).height(600).title(MSG_FREQUENCY_BAR_CHART).xAxisTitle("Groups")
                .yAxisTitle(MSG_COUNT).build();
        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }
        chart.getStyler().setPlotGridLinesVisible(false);

        // Fetch page content
        final int[] fqCols = aCategoryColumns.stream().map(DataTableColumnMeta::getName)
                .map(freqMeta::getColumn).mapToInt(DataTableColumnMeta::getIndex).toArray();
        // Positions in the frequency table differ from the source table, so the category and count
        // columns are looked up by name.
        final int cntColIdx = freqMeta.getColumnIndex(MSG_COUNT);
        final IDataTable page = freq.getManager().getDataTable(freq);
        // Each frequency row becomes one bar, labelled from its category values in row order.
        final List<String> xData = LongStream.range(0, page.getRowCount())
                .mapToObj(r -> buildLabel(page, r, fqCols)).toList();
        // The counts are read as numbers in the same row order as the labels.
        final List<Number> yData = LongStream.range(0, page.getRowCount())
                .mapToObj(r -> page.getDataValue(r, cntColIdx)).map(IDataValue::getValueAsNumber)
                .filter(Objects::nonNull).toList();
        chart.addSeries(MSG_COUNT, xData, yData);
        return chart;
    }

    private Chart<?, ?> createGroupedBarChart(IDataTableRef aDataTable,
            List<DataTableColumnMeta> aCategoryColumns, List<DataTableColumnMeta> aByGroupColumns,
            ChartThemeOption aTheme) throws IOException {
        IDataTableManager dtm = aDataTable.getManager();
        // Frequency table with category and group columns
        String[] allColNames = Stream.concat(
                aCategoryColumns.stream().map(DataTableColumnMeta::getName),
                aByGroupColumns.stream().map(DataTableColumnMeta::getName)).toArray(String[]::new);
        // Category columns come first and by-group columns follow, so each frequency row counts
        // one category-and-group combination.
        IDataTableRef freq = dtm.frequencyTable(aDataTable, null, allColNames);
        DataTableMeta freqMeta = freq.getMetaData();
        IDataTable page = freq.getManager().getDataTable(freq);

        // Indices are resolved by name in the frequency table, as in the simple path.
        int[] catColIndices = aCategoryColumns.stream().map(DataTableColumnMeta::getName)
                .map(freqMeta::getColumn).mapToInt(DataTableColumnMeta::getIndex).toArray();
        int[] byColIndices = aByGroupColumns.stream().map(DataTableColumnMeta::getName)
                .map(freqMeta::getColumn).mapToInt(DataTableColumnMeta::getIndex).toArray();
        int cntColIdx = freqMeta.getColumnIndex(MSG_COUNT);

        // First pass: collect all category labels, group labels, and count data
        Set<String> categoryLabels = new LinkedHashSet<>();
        Set<String> groupLabels = new LinkedHashSet<>();
        // groupLabel → (categoryLabel → count)
        Map<String, Map<String, Number>> groupData = new LinkedHashMap<>();

        // The linked collections keep the first-seen order of categories and groups. That order
        // becomes the bar order and the series order.
        for (long r = 0; r < page.getRowCount(); ++r) {
            String catLabel = buildLabel(page, r, catColIndices);
            String grpLabel = buildLabel(page, r, byColIndices);
            Number count = page.getDataValue(r, cntColIdx).getValueAsNumber();

            categoryLabels.add(catLabel);
            groupLabels.add(grpLabel);
            // A null count is stored as 0. If two rows produce the same group and category labels,
            // the later put replaces the earlier count.
            groupData.computeIfAbsent(grpLabel, _ -> new LinkedHashMap<>()).put(catLabel,
                    count != null ? count : 0);
        }

        CategoryChart chart = new CategoryChartBuilder().theme(aTheme.getBuilderTheme()).width(800)
                .height(600).title(MSG_FREQUENCY_BAR_CHART).xAxisTitle("Groups")
                .yAxisTitle(MSG_COUNT).build();
        if (aTheme.isCustomTheme()) {
            chart.getStyler().setTheme(aTheme.createTheme());
        }
        chart.getStyler().setPlotGridLinesVisible(false);

        // Second pass: create one series per group with consistent x-values (categories)
        List<String> xLabels = new ArrayList<>(categoryLabels);
        // Every series gets one value for each category in xLabels, using 0 where the combination
        // never occurred. For example, if group A has categories x and y but group B has only y,
        // B's data is [0, count of y].
        for (String grpLabel : groupLabels) {
            Map<String, Number> countsForGroup = groupData.getOrDefault(grpLabel, Map.of());
            List<Number> yData = new ArrayList<>();
            for (String catLabel : xLabels) {
                yData.add(countsForGroup.getOrDefault(catLabel, 0));
            }
            // The series name is the joined group label.
            chart.addSeries(grpLabel, xLabels, yData);
        }

        return chart;
    }

    /**
     * Builds a label by concatenating the values of the specified columns in the given row.
     *
     * @param aPage      the data page containing the values.
     * @param aRow       the row index to process.
     * @param aColIndices the column indices to include in the label.
     */
    private static String buildLabel(IDataTable aPage, long aRow, int[] aColIndices) {
        // One column gives its value's text, with a null value becoming "". Several columns are
        // joined with " / ", so "M" and "18-30" become "M / 18-30". In the joined form a null
        // value is written as the text null.
        if (aColIndices.length == 1) {
            // Single column - return its value as a string
            return Objects.toString(aPage.getDataValue(aRow, aColIndices[0]), "");
        }
        // Multiple columns - join values with " / "
        String[] parts = Arrays.stream(aColIndices).mapToObj(c -> aPage.getDataValue(aRow, c))
                .map(Objects::toString).toArray(String[]::new);
        return String.join(" / ", parts);
    }
}
