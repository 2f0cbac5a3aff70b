package net.ralsania.dataviewer.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.widgets.ColumnInputField;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * View that renders an interactive xchart for a specific chart type. The top panel allows the
 * user to configure which columns are used for each required data role (X, Y, labels, etc.). The
 * remaining space shows a live chart preview.
 *
 * <p>When the user changes column selections, the chart is rebuilt in the background and shown on
 * the EDT.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ChartView extends AbstractView {

  private static final System.Logger LOGGER = System.getLogger(ChartView.class.getName());

  private static final long serialVersionUID = 88911984088253810L;

  @Getter final transient IDataTableRef sourceRef;
  @Getter final transient DataTableMeta sourceMeta;
  @Getter final transient ChartTypeDefinition chartType;

  /** One ColumnInputField per column requirement of this chart type. */
  final transient List<ColumnInputField> columnFields = new ArrayList<>();

  /** Optional by-group field, shown only when the chart type supports grouping. */
  @Nullable ColumnInputField byGroupField;

  /** Container that holds the xchart wrapper. */
  final JPanel chartPreviewContainer;

  /** Theme selector combo box. */
  final JComboBox<ChartThemeOption> themeCombo;

  /** Style panel on the right side. */
  final ChartStylePanel stylePanel;
  
  /** Error display area – shows exception messages in case of chart issues */
  final JTextField errorField;

  /** Current chart instance. */
  @Getter transient @Nullable Chart<?, ?> chart;

  /** Monotonic counter; only the generation matching {@code chartGeneration.get()} may update the UI. */
  final AtomicLong chartGeneration = new AtomicLong();

  /** User-specified title, persists across chart rebuilds. */
  @Nullable String presetTitle;
  /** User-specified X axis label, persists across chart rebuilds. */
  @Nullable String presetXLabel;
  /** User-specified Y axis label, persists across chart rebuilds. */
  @Nullable String presetYLabel;

  // -------------------------------------------------------------------------
  //  Constructor
  // -------------------------------------------------------------------------

  /**
   * Creates a new ChartView.
   *
   * @param aSourceRef source data table reference
   * @param aChartType chart type definition
   */
  public ChartView(IDataTableRef aSourceRef, ChartTypeDefinition aChartType) {
    sourceRef = aSourceRef;
    sourceMeta = aSourceRef.getMetaData();
    chartType = aChartType;

    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));

    // --- column requirement fields in a fields panel ---
    JPanel fieldsPanel = new JPanel(new GridBagLayout());
    fieldsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));

    GridBagConstraints labelGbc = new GridBagConstraints();
    labelGbc.anchor = GridBagConstraints.WEST;
    labelGbc.insets = new Insets(3, 0, 3, 8);
    labelGbc.gridx = 0;

    GridBagConstraints fieldGbc = new GridBagConstraints();
    fieldGbc.fill = GridBagConstraints.HORIZONTAL;
    fieldGbc.weightx = 1.0;
    fieldGbc.insets = new Insets(3, 0, 3, 0);
    fieldGbc.gridx = 1;

    List<ChartColumnRequirement> requirements = chartType.getRequirements();
    for (int i = 0; i < requirements.size(); i++) {
      ChartColumnRequirement req = requirements.get(i);
      JLabel label = new JLabel(req.label() + ":");
      label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));

      ColumnInputField field = new ColumnInputField();
      field.setAvailableColumns(getFilteredColumns(req));
      // Only a maximum of exactly one makes the field single-choice; zero or less means unlimited.
      field.setSingleColumn(req.maxColumns() == 1);
      field.setUniqueColumns(true);
      field.addPropertyChangeListener("columnNames", evt -> onColumnFieldChanged());

      labelGbc.gridy = i;
      fieldGbc.gridy = i;
      fieldsPanel.add(label, labelGbc);
      fieldsPanel.add(field, fieldGbc);
      columnFields.add(field);
    }

    // --- by-group field (shown only when the chart type supports it) ---
    if (chartType.supportsByGroup()) {
      // The by-group row goes directly below the last requirement row.
      int row = requirements.size();
      JLabel byLabel = new JLabel("By Group:");
      byLabel.setFont(byLabel.getFont().deriveFont(java.awt.Font.BOLD));

      byGroupField = new ColumnInputField();
      byGroupField.setAvailableColumns(getAllColumns());
      byGroupField.setSingleColumn(false);
      byGroupField.setUniqueColumns(true);
      byGroupField.addPropertyChangeListener("columnNames", evt -> onColumnFieldChanged());

      labelGbc.gridy = row;
      fieldGbc.gridy = row;
      fieldsPanel.add(byLabel, labelGbc);
      fieldsPanel.add(byGroupField, fieldGbc);
    }

    // --- theme selector ---
    int row = fieldsPanel.getComponentCount() / 2;
    JLabel themeLabel = new JLabel("Theme:");
    themeLabel.setFont(themeLabel.getFont().deriveFont(java.awt.Font.BOLD));

    themeCombo = new JComboBox<>(ChartThemeOption.values());
    themeCombo.setSelectedItem(ChartThemeOption.XCHART);
    themeCombo.addActionListener(e -> onColumnFieldChanged());

    labelGbc.gridy = row;
    fieldGbc.gridy = row;
    fieldsPanel.add(themeLabel, labelGbc);
    fieldsPanel.add(themeCombo, fieldGbc);

    // --- chart preview container ---
    chartPreviewContainer = new JPanel(new BorderLayout());
    chartPreviewContainer.setBorder(
        BorderFactory.createLineBorder(
            UIManager.getColor("Component.borderColor"), 1));

    // --- style panel (right side) with callback to refresh the chart display ---
    stylePanel = new ChartStylePanel(this::repaintChart, this::rebuildChart);
    
    errorField = new JTextField();
	errorField.setEditable(false);
	errorField.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
	errorField.setFont(UIManager.getFont("Label.font"));
	errorField.setForeground(new Color(200, 50, 50));
	errorField.setBackground(UIManager.getColor("Panel.background"));
	errorField.setOpaque(true);

    // --- assemble ---
    add(fieldsPanel, BorderLayout.NORTH);
    add(chartPreviewContainer, BorderLayout.CENTER);
    add(stylePanel, BorderLayout.EAST);
    add(errorField, BorderLayout.SOUTH);

    // Show empty state
    clearChartPreview();
  }

  // -------------------------------------------------------------------------
  //  Column field helpers
  // -------------------------------------------------------------------------

  /**
   * Returns the subset of source columns satisfying the requirement's type filter.
   */
  private List<DataTableColumnMeta> getFilteredColumns(ChartColumnRequirement aReq) {
    List<DataTableColumnMeta> result = new ArrayList<>();
    for (int i = 0; i < sourceMeta.getColumnCount(); i++) {
      DataTableColumnMeta col = sourceMeta.getColumn(i);
      if (!aReq.numericOnly()) {
        result.add(col);
      } else {
        DataValueType t = col.getType();
        // Only DOUBLE and LONG columns count as numeric; all other types are left out for
        // numeric-only requirements.
        if (t == DataValueType.DOUBLE || t == DataValueType.LONG) {
          result.add(col);
        }
      }
    }
    return result;
  }

  /** Returns all source table columns. */
  private List<DataTableColumnMeta> getAllColumns() {
    List<DataTableColumnMeta> result = new ArrayList<>();
    for (int i = 0; i < sourceMeta.getColumnCount(); i++) {
      result.add(sourceMeta.getColumn(i));
    }
    return result;
  }

  // -------------------------------------------------------------------------
  //  Chart rebuild on column change
  // -------------------------------------------------------------------------

  /** Called on any column field or theme change. Defers actual work to the EDT queue. */
  private void onColumnFieldChanged() {
    // Deferring to the EDT queue means several listener events fired in one burst each schedule a
    // rebuild; the generation counter keeps only the last one visible.
    SwingUtilities.invokeLater(this::rebuildChart);
  }

  /** Rebuilds the chart from current column selections and re-renders it. */
  private void rebuildChart() {
    // Any rebuild, including one that stops early below, supersedes builds still in flight.
    chartGeneration.incrementAndGet();
    // Gather selected columns per requirement
    List<ChartColumnRequirement> requirements = chartType.getRequirements();
    List<List<DataTableColumnMeta>> allSelections = new ArrayList<>();

    for (int i = 0; i < requirements.size(); i++) {
      ChartColumnRequirement req = requirements.get(i);
      ColumnInputField field = columnFields.get(i);
      List<String> names = field.getColumnNames();

      // A field with fewer names than the minimum stops the rebuild before any background work is
      // started.
      if (names.size() < req.minColumns()) {
        showError(req.label() + ": select at least " + req.minColumns() + " column(s).");
        clearChartPreview();
        return;
      }
      // A maxColumns of zero or less means no upper limit.
      if (req.maxColumns() > 0 && names.size() > req.maxColumns()) {
        showError(req.label() + ": select at most " + req.maxColumns() + " column(s).");
        clearChartPreview();
        return;
      }

      List<DataTableColumnMeta> resolved = new ArrayList<>();
      for (String name : names) {
        int colIdx = sourceMeta.getColumnIndex(name);
        // A negative index means the name no longer matches a column of the source metadata, for
        // example text typed by the user.
        if (colIdx < 0) {
          showError("Unknown column: " + name);
          clearChartPreview();
          return;
        }
        resolved.add(sourceMeta.getColumn(colIdx));
      }
      allSelections.add(resolved);
    }

    // Resolve by-group columns
    List<DataTableColumnMeta> byGroupColumns = new ArrayList<>();
    if (byGroupField != null) {
      for (String name : byGroupField.getColumnNames()) {
        int colIdx = sourceMeta.getColumnIndex(name);
        if (colIdx < 0) {
          showError("Unknown by-group column: " + name);
          clearChartPreview();
          return;
        }
        byGroupColumns.add(sourceMeta.getColumn(colIdx));
      }
    }

    // The selected item can be null when the combo has no selection; the XCHART theme is used
    // then, as in getTheme.
    ChartThemeOption themeOption = (ChartThemeOption) themeCombo.getSelectedItem();
    if (themeOption == null) {
      themeOption = ChartThemeOption.XCHART;
    }
    // The selections are copied before the background task starts, so later edits to the local
    // lists cannot change what the worker reads.
    final List<List<DataTableColumnMeta>> capturedSelections = List.copyOf(allSelections);
    final List<DataTableColumnMeta> capturedByGroup = List.copyOf(byGroupColumns);
    final ChartThemeOption capturedTheme = themeOption;

    // Each rebuild takes a new generation number, so a slower, older background build that
    // finishes after a newer one is started finds a mismatch and is dropped instead of overwriting
    // the newer chart or error.
    long gen = chartGeneration.incrementAndGet();
    showChartLoading();

    AsyncSupport.fireAndForget(
      CompletableFuture.supplyAsync(() -> {
        try {
          // Runs on the common fork-join pool, off the EDT; it must only read the captured values
          // and never touch Swing components.
          return chartType.createChart(sourceRef, capturedSelections, capturedByGroup, capturedTheme);
        } catch (Exception e) {
          throw new IllegalStateException("Failed to create chart", e);
        }
      }).thenAcceptAsync(newChart -> {
        // Stale result: a later rebuild has started since this one, so its chart must not replace
        // the current preview or clear a newer error.
        if (chartGeneration.get() != gen) {
          return;
        }
        chart = newChart;
        showChartPreview(newChart);
        clearError();
      }, AWTExecutor.E)
      .exceptionallyAsync(ex -> {
        // Stale failure: reporting it would overwrite the state of a newer rebuild, so it is
        // swallowed.
        if (chartGeneration.get() != gen) {
          return null;
        }
        // Exceptions from the supplier reach this stage wrapped, usually in a CompletionException
        // around the IllegalStateException from the supplier, so the immediate cause is logged and
        // shown rather than the wrapper.
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        LOGGER.log(System.Logger.Level.WARNING, "Chart creation failed", cause);
        showError(cause.getMessage());
        clearChartPreview();
        chart = null;
        return null;
      }, AWTExecutor.E)
    );
  }

  /** Shows a loading indicator while the chart is computed off the EDT. */
  private void showChartLoading() {
    chartPreviewContainer.removeAll();
    JLabel loading = new JLabel("Loading chart...", SwingConstants.CENTER);
    loading.setForeground(UIManager.getColor("Label.disabledForeground"));
    chartPreviewContainer.add(loading, BorderLayout.CENTER);
    chartPreviewContainer.revalidate();
    chartPreviewContainer.repaint();
  }

  /** Shows the completed chart in the preview container. */
  private void showChartPreview(Chart<?, ?> aChart) {
    // Label presets are applied first and the style overrides second, so the style panel's values
    // take effect last on the same chart.
    applyLabelPresetsTo(aChart);
    stylePanel.applyOverridesTo(aChart);
    chartPreviewContainer.removeAll();
    // The paint override keeps an exception thrown while xchart draws from escaping into Swing's
    // paint loop; the message is shown in the error field on a later EDT turn instead of during
    // painting.
    XChartPanel panel = new XChartPanel<Chart<?, ?>>(aChart) {
    	private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			try {
				super.paintComponent(g);
			}
			catch (Exception ex) {
				ChartView.LOGGER.log(System.Logger.Level.DEBUG, "Chart paint error", ex);
				// Posted with invokeLater so the error field is not changed in the middle of a
				// paint pass.
				SwingUtilities.invokeLater(() -> showError(ex.getMessage()));
			}
		}
    	
    };
    chartPreviewContainer.add(panel, BorderLayout.CENTER);
    chartPreviewContainer.revalidate();
    chartPreviewContainer.repaint();
    // The style panel gets the new chart only after it is in the container, so its callbacks
    // repaint the chart that is actually displayed.
    stylePanel.setChart(aChart);
  }

  /** Shows a placeholder when no valid chart is available. */
  private void clearChartPreview() {
    chartPreviewContainer.removeAll();
    JLabel placeholder =
        new JLabel("Configure columns above to see the chart", SwingConstants.CENTER);
    placeholder.setForeground(UIManager.getColor("Label.disabledForeground"));
    chartPreviewContainer.add(placeholder, BorderLayout.CENTER);
    chartPreviewContainer.revalidate();
    chartPreviewContainer.repaint();
    // Dropping the reference means the preset setters do not modify a chart that is no longer
    // shown.
    chart = null;
    stylePanel.setChart(null);
  }

  /**
   * Clears the error and repaints the existing chart preview in-place (used by the style panel
   * after a style change).
   */
  private void repaintChart() {
    clearError();
    chartPreviewContainer.revalidate();
    chartPreviewContainer.repaint();
  }

  /** Displays an error message in the error field. */
  private void showError(@Nullable String aText) {
		errorField.setText(aText != null ? aText : "");
		// Moving the caret to the start shows the beginning of a long message in the single-line
		// field rather than its end.
		errorField.setCaretPosition(0);
	}
  
  /** Clears the current content of the error display area. */
  private void clearError() {
	  errorField.setText("");
  }

  /**
   * Pre-selects columns for the given field indices. Call before {@link #rebuildChart()} to
   * restore a previously saved configuration.
   *
   * @param aPerRequirement column names per requirement (by index)
   * @param aByGroupColumns column names for the by-group field; may be {@code null}
   */
  public void presetColumns(
      @Nullable List<List<String>> aPerRequirement,
      @Nullable List<String> aByGroupColumns) {
    if (aPerRequirement != null) {
      // Extra entries beyond the number of requirement fields are ignored, and a null entry leaves
      // that field unchanged.
      int n = Math.min(aPerRequirement.size(), columnFields.size());
      for (int i = 0; i < n; i++) {
        List<String> names = aPerRequirement.get(i);
        if (names != null) {
          columnFields.get(i).setColumnNames(names);
        }
      }
    }
    // By-group names are dropped silently when this chart type has no by-group field.
    if (aByGroupColumns != null && byGroupField != null) {
      byGroupField.setColumnNames(aByGroupColumns);
    }
  }

  /** Pre-selects the theme. */
  public void presetTheme(ChartThemeOption aTheme) {
    // A null theme is ignored and keeps the current selection.
    if (aTheme != null) {
      themeCombo.setSelectedItem(aTheme);
    }
  }

  /** Sets and immediately applies a custom chart title. */
  public void presetTitle(String aTitle) {
    presetTitle = aTitle;
    // With no chart shown, the value is only stored and gets applied in showChartPreview on the
    // next successful rebuild.
    if (chart != null) {
      applyLabelPresetsTo(chart);
      chartPreviewContainer.repaint();
    }
  }

  /** Sets and immediately applies a custom X axis label. */
  public void presetXLabel(String aLabel) {
    presetXLabel = aLabel;
    if (chart != null) {
      applyLabelPresetsTo(chart);
      chartPreviewContainer.repaint();
    }
  }

  /** Sets and immediately applies a custom Y axis label. */
  public void presetYLabel(String aLabel) {
    presetYLabel = aLabel;
    if (chart != null) {
      applyLabelPresetsTo(chart);
      chartPreviewContainer.repaint();
    }
  }

  /** Applies the stored title/axis label presets to the given chart. */
  private void applyLabelPresetsTo(Chart<?, ?> aChart) {
    if (aChart == null) {
      return;
    }
    // A null or empty preset keeps whatever title the chart type produced rather than blanking it.
    if (presetTitle != null && !presetTitle.isEmpty()) {
      aChart.setTitle(presetTitle);
    }
    if (presetXLabel != null && !presetXLabel.isEmpty()) {
      aChart.setXAxisTitle(presetXLabel);
    }
    if (presetYLabel != null && !presetYLabel.isEmpty()) {
      aChart.setYAxisTitle(presetYLabel);
    }
  }

  // -------------------------------------------------------------------------
  //  Getters
  // -------------------------------------------------------------------------

  /**
   * Returns the currently selected theme.
   */
  public ChartThemeOption getTheme() {
    ChartThemeOption t = (ChartThemeOption) themeCombo.getSelectedItem();
    return t != null ? t : ChartThemeOption.XCHART;
  }

  /**
   * Returns the column names currently entered in each requirement field.
   */
  public List<List<String>> getColumnSelections() {
    List<List<String>> out = new ArrayList<>();
    for (ColumnInputField f : columnFields) {
      // Copies are returned so callers cannot alter the lists held by the fields.
      out.add(new ArrayList<>(f.getColumnNames()));
    }
    return out;
  }

  /**
   * Returns the column names in the by-group field, or an empty list if not supported / empty.
   */
  public List<String> getByGroupColumns() {
    if (byGroupField == null) {
      return List.of();
    }
    return new ArrayList<>(byGroupField.getColumnNames());
  }
}
