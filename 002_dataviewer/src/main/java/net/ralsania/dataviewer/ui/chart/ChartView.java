package net.ralsania.dataviewer.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serial;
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

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;
import net.ralsania.dataviewer.ui.largeread.LargeReadGuard;
import net.ralsania.dataviewer.ui.widgets.ColumnInputField;

import org.jspecify.annotations.Nullable;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.internal.chartpart.AxesChart;
import org.knowm.xchart.internal.chartpart.Chart;

/**
 * Panel for configuring and displaying a chart. Uses {@link ColumnInputField}
 * for column selection widgets. Provides an optional By group column
 * selection, theme and style panels. Renders the chart as an XChartPanel.
 */
public final class ChartView extends AbstractView {

	private static final System.Logger	LOGGER				= System.getLogger(ChartView.class.getName());

	@Serial
	private static final long		serialVersionUID	= 88911984088253810L;

	@Getter
	private transient IDataTableRef						sourceRef;
	@Getter
	private final transient DataTableMeta							sourceMeta;

	@Getter
	private final transient ChartTypeDefinition						chartType;

	private final transient List<ColumnInputField>						columnFields		= new ArrayList<>();
	private @Nullable ColumnInputField										byGroupField;
	private final JPanel											chartPreviewContainer;
	private final JComboBox<ChartThemeOption>						themeCombo;
	private final ChartStylePanel									stylePanel;
	private final JTextField										errorField;

	@Getter
	private transient @Nullable Chart<?, ?>										chart;

	/** Monotonic counter — only the most recently started render may update the UI. */
	private final AtomicLong										chartGeneration		= new AtomicLong();

	/**
	 * Optional label presets. {@code null} or empty means "render with the
	 * chart's own title / axis labels".
	 */
	private @Nullable String														presetTitle;
	private @Nullable String														presetXLabel;
	private @Nullable String														presetYLabel;

	/**
	 * Creates a chart view for the given table and chart type.
	 */
	public ChartView(final IDataTableRef aSourceRef, final ChartTypeDefinition aChartType) {
		super();

		this.sourceRef = aSourceRef;
		this.sourceMeta = aSourceRef.getMetaData();
		this.chartType = aChartType;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));

		// Top panel: column selection fields
		final JPanel fieldsPanel = new JPanel(new GridBagLayout());
		fieldsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));

		final GridBagConstraints labelGbc = new GridBagConstraints();
		labelGbc.anchor = GridBagConstraints.WEST;
		labelGbc.insets = new Insets(3, 0, 3, 8);
		labelGbc.gridx = 0;

		final GridBagConstraints fieldGbc = new GridBagConstraints();
		fieldGbc.fill = GridBagConstraints.HORIZONTAL;
		fieldGbc.weightx = 1.0;
		fieldGbc.insets = new Insets(3, 0, 3, 0);
		fieldGbc.gridx = 1;

		// Create field rows based on chart type requirements
		final List<ChartColumnRequirement> requirements = chartType.getRequirements();
		for (int i = 0; i < requirements.size(); i++) {
			final ChartColumnRequirement req = requirements.get(i);
			final JLabel label = new JLabel(req.label() + ":");
			label.setFont(label.getFont().deriveFont(Font.BOLD));

			final ColumnInputField field = new ColumnInputField();
			field.setAvailableColumns(getFilteredColumns(req));
			// A maxColumns of 1 limits the widget to one column. Any other value allows several,
			// and rebuildChart enforces the actual bounds.
			field.setSingleColumn(req.maxColumns() == 1);
			// The widgets are set up in constructor order. columnFields.get(i) must stay aligned
			// with getRequirements().get(i), because rebuildChart and presetColumns both index by
			// that position.
			field.setUniqueColumns(true);
			field.addPropertyChangeListener("columnNames", e -> onColumnFieldChanged());

			labelGbc.gridy = i;
			fieldGbc.gridy = i;
			fieldsPanel.add(label, labelGbc);
			fieldsPanel.add(field, fieldGbc);

			columnFields.add(field);
		}

		// By Group column selection
		if (chartType.supportsByGroup()) {
			// The By Group row goes directly under the requirement rows, which use rows 0 to
			// size-1.
			final int row = requirements.size();
			final JLabel byLabel = new JLabel("By Group:");
			byLabel.setFont(byLabel.getFont().deriveFont(Font.BOLD));

			byGroupField = new ColumnInputField();
			byGroupField.setAvailableColumns(getAllColumns());
			byGroupField.setSingleColumn(false);
			byGroupField.setUniqueColumns(true);
			byGroupField.addPropertyChangeListener("columnNames", e -> onColumnFieldChanged());

			labelGbc.gridy = row;
			fieldGbc.gridy = row;
			fieldsPanel.add(byLabel, labelGbc);
			fieldsPanel.add(byGroupField, fieldGbc);
		}

		// Theme selection
		{
			// The fields panel holds exactly one label and one field per row. Half its component
			// count is therefore the next free row, whether or not the By Group row was added.
			final int row = fieldsPanel.getComponentCount() / 2;
			final JLabel themeLabel = new JLabel("Theme:");
			themeLabel.setFont(themeLabel.getFont().deriveFont(Font.BOLD));

			this.themeCombo = new JComboBox<>(ChartThemeOption.values());
			this.themeCombo.setSelectedItem(ChartThemeOption.XCHART);
			this.themeCombo.addActionListener(e -> onColumnFieldChanged());

			labelGbc.gridy = row;
			fieldGbc.gridy = row;
			fieldsPanel.add(themeLabel, labelGbc);
			fieldsPanel.add(this.themeCombo, fieldGbc);
		}

		// Chart preview area
		this.chartPreviewContainer = new JPanel(new BorderLayout());
		this.chartPreviewContainer.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor"), 1));

		// Style panel (right side)
		this.stylePanel = new ChartStylePanel(this::repaintChart, this::rebuildChart);

		// Error field
		this.errorField = new JTextField();
		this.errorField.setEditable(false);
		this.errorField.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		this.errorField.setFont(UIManager.getFont("Label.font"));
		this.errorField.setForeground(new Color(200, 50, 50));
		this.errorField.setBackground(UIManager.getColor("Panel.background"));
		this.errorField.setOpaque(true);

		add(fieldsPanel, BorderLayout.NORTH);
		add(this.chartPreviewContainer, BorderLayout.CENTER);
		add(this.stylePanel, BorderLayout.EAST);
		add(this.errorField, BorderLayout.SOUTH);

		// Initial empty state
		clearChartPreview();
	}

	/** Returns columns filtered by requirement type. */
	private List<DataTableColumnMeta> getFilteredColumns(final ChartColumnRequirement aReq) {
		final List<DataTableColumnMeta> result = new ArrayList<>();
		for (int i = 0; i < this.sourceMeta.getColumnCount(); i++) {
			final DataTableColumnMeta col = this.sourceMeta.getColumn(i);
			if (aReq.numericOnly()) {
				final DataValueType t = col.getType();
				// Only DOUBLE and LONG columns count as numeric. Any other type is left out of
				// numeric-only requirements.
				if (t != DataValueType.DOUBLE && t != DataValueType.LONG) {
					continue;
				}
			}
			result.add(col);
		}
		return result;
	}

	/** Returns all columns from the source table. */
	private List<DataTableColumnMeta> getAllColumns() {
		final List<DataTableColumnMeta> result = new ArrayList<>();
		for (int i = 0; i < this.sourceMeta.getColumnCount(); i++) {
			result.add(this.sourceMeta.getColumn(i));
		}
		return result;
	}

	private void onColumnFieldChanged() {
		// The rebuild is deferred to a later EDT turn rather than run inside the property-change
		// or action event. A rebuild also runs when the theme combo fires.
		SwingUtilities.invokeLater(this::rebuildChart);
	}

	private void rebuildChart() {
		// Every rebuild supersedes earlier renders in flight, even one that fails validation.
		this.chartGeneration.incrementAndGet();
		// Collect selected columns per requirement
		final List<ChartColumnRequirement> requirements = this.chartType.getRequirements();
		final List<List<DataTableColumnMeta>> allSelections = new ArrayList<>();

		for (int i = 0; i < requirements.size(); i++) {
			final ChartColumnRequirement req = requirements.get(i);
			final ColumnInputField field = this.columnFields.get(i);
			final List<String> names = field.getColumnNames();

			// Validation stops at the first failing requirement. It shows one error, clears the
			// preview and starts no render. Any render still in flight is already stale.
			if (names.size() < req.minColumns()) {
				showError(req.label() + ": select at least " + req.minColumns() + " column(s).");
				clearChartPreview();
				return;
			}
			// A maxColumns of 0 or less means no upper limit.
			if (req.maxColumns() > 0 && names.size() > req.maxColumns()) {
				showError(req.label() + ": select at most " + req.maxColumns() + " column(s).");
				clearChartPreview();
				return;
			}

			// Resolve column names to metadata
			final List<DataTableColumnMeta> resolved = new ArrayList<>();
			for (final String name : names) {
				final int colIdx = this.sourceMeta.getColumnIndex(name);
				// A negative index means the name is not a column of sourceMeta. This can happen
				// when a name was set through presetColumns.
				if (colIdx < 0) {
					showError("Unknown column: " + name);
					clearChartPreview();
					return;
				}
				resolved.add(this.sourceMeta.getColumn(colIdx));
			}
			allSelections.add(resolved);
		}

		// Collect by-group columns
		final List<DataTableColumnMeta> byGroupColumns = new ArrayList<>();
		if (this.byGroupField != null) {
			for (final String name : this.byGroupField.getColumnNames()) {
				final int colIdx = this.sourceMeta.getColumnIndex(name);
				if (colIdx < 0) {
					showError("Unknown by-group column: " + name);
					clearChartPreview();
					return;
				}
				byGroupColumns.add(this.sourceMeta.getColumn(colIdx));
			}
		}

		// Get theme
		ChartThemeOption themeOption = (ChartThemeOption) this.themeCombo.getSelectedItem();
		// A combo with no selection falls back to the XCHART theme, the same default as getTheme.
		if (themeOption == null) {
			themeOption = ChartThemeOption.XCHART;
		}

		// These are immutable snapshots of the EDT-side selections. The worker thread reads them
		// while the user may already be editing the widgets again.
		final List<List<DataTableColumnMeta>> capturedSelections = List.copyOf(allSelections);
		final List<DataTableColumnMeta> capturedByGroup = List.copyOf(byGroupColumns);
		final ChartThemeOption capturedTheme = themeOption;
		// The counter is incremented before any async work is scheduled. This render is now the
		// newest, and every earlier render in flight becomes stale.
		final long gen = this.chartGeneration.incrementAndGet();

		showChartLoading();

		// The ref is captured before the async work starts. A later change to sourceRef, for
		// example from the large-read confirmation, therefore does not affect a render that is
		// already running.
		final IDataTableRef readFrom = this.sourceRef;
		AsyncSupport.fireAndForget(
				// Chart creation, including the page read, happens off the EDT.
				CompletableFuture.supplyAsync(() -> {
					try {
						return this.chartType.createChart(readFrom, capturedSelections, capturedByGroup, capturedTheme);
					} catch (final Exception ex) {
						// The exception is wrapped because a supplier cannot throw a checked
						// exception such as IOException. The original stays as the cause, and that
						// cause is what DatabaseErrors.map and LargeReadGuard receive.
						throw new IllegalStateException("Failed to create chart", ex);
					}
				})
						.thenAcceptAsync(newChart -> {
							// Runs on the EDT after the chart is built. If another rebuild started
							// meanwhile, the counter has moved past gen and this result is
							// dropped, so an older, slower render can never overwrite a newer
							// chart.
							if (this.chartGeneration.get() != gen) {
								return; // A newer render superseded this one.
							}
							this.chart = newChart;
							showChartPreview(newChart);
							clearError();
						}, AWTExecutor.E)
						.exceptionallyAsync(ex -> {
							// The same generation check applies to failures. A superseded render
							// must not clear the preview or show an error over a newer chart.
							if (this.chartGeneration.get() != gen) {
								return null;
							}
							clearChartPreview();
							this.chart = null;
							// When the guard takes the failure, it may later hand back a ref that
							// is confirmed for a full read. Storing it in sourceRef before calling
							// rebuildChart makes this and every later rebuild read through that
							// ref.
							if (LargeReadGuard.handle(this, "Drawing the chart", readFrom, ex, confirmed -> {
								this.sourceRef = confirmed;
								rebuildChart();
							})) {
								showError("Not drawn: the chart would read all rows of a large table. Filter the table first, "
										+ "or confirm reading all rows.");
								return null;
							}
							final DatabaseErrors.Mapped mapped = DatabaseErrors.map(ex);
							LOGGER.log(System.Logger.Level.WARNING, "Chart creation failed", mapped.cause());
							showError(mapped.message());
							return null;
						}, AWTExecutor.E));
	}

	/** Shows a "Loading chart..." placeholder while the chart is built off the EDT. */
	private void showChartLoading() {
		this.chartPreviewContainer.removeAll();
		final JLabel loading = new JLabel("Loading chart...", SwingConstants.CENTER);
		loading.setForeground(UIManager.getColor("Label.disabledForeground"));
		this.chartPreviewContainer.add(loading, BorderLayout.CENTER);
		this.chartPreviewContainer.revalidate();
		this.chartPreviewContainer.repaint();
	}

	/** Builds and displays the XChartPanel from the given chart. */
	private void showChartPreview(final Chart<?, ?> aChart) {
		// Apply the label presets before handing the chart to the panel
		applyLabelPresetsTo(aChart);

		// Apply current style settings from the panel
		this.stylePanel.applyOverridesTo(aChart);

		this.chartPreviewContainer.removeAll();

		final XChartPanel<Chart<?, ?>> xChartPanel = new XChartPanel<Chart<?, ?>>((Chart<?, ?>) aChart) {
			@Serial
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(final Graphics g) {
				// A paint failure is logged and shown as text instead of being thrown. The error
				// is posted with invokeLater so the text field is not changed in the middle of a
				// paint.
				try {
					super.paintComponent(g);
				} catch (final Exception ex) {
					LOGGER.log(System.Logger.Level.DEBUG, "Chart paint error", ex);
					SwingUtilities.invokeLater(() -> showError(ex.getMessage()));
				}
			}
		};

		// Apply panel-level overrides
		this.stylePanel.applyPanelOverridesTo(xChartPanel);

		this.chartPreviewContainer.add(xChartPanel, BorderLayout.CENTER);

		this.chartPreviewContainer.revalidate();
		this.chartPreviewContainer.repaint();

		// Hand the current chart to the style panel
		this.stylePanel.setChart(aChart);
	}

	/** Clears the chart preview and shows a placeholder. */
	private void clearChartPreview() {
		this.chartPreviewContainer.removeAll();
		final JLabel placeholder = new JLabel("Configure columns above to see the chart", SwingConstants.CENTER);
		placeholder.setForeground(UIManager.getColor("Label.disabledForeground"));
		this.chartPreviewContainer.add(placeholder, BorderLayout.CENTER);
		this.chartPreviewContainer.revalidate();
		this.chartPreviewContainer.repaint();
		// Dropping the chart reference here keeps getChart and the style panel from pointing at a
		// chart that is no longer displayed.
		this.chart = null;
		this.stylePanel.setChart(null);
	}

	/** Repaints the current chart after style changes — no rebuild needed. */
	private void repaintChart() {
		// Clear any previous errors when styles change
		clearError();
		// Keep the chart visible and re-render with updated styles
		this.chartPreviewContainer.revalidate();
		this.chartPreviewContainer.repaint();
	}

	private void showError(final @Nullable String aText) {
		this.errorField.setText(aText != null ? aText : "");
		// The caret moves to the start so a long message shows its beginning rather than its end.
		this.errorField.setCaretPosition(0);
	}

	private void clearError() {
		this.errorField.setText("");
	}

	/**
	 * Pre-selects the column names of every requirement widget. Extra entries
	 * beyond the widget count are ignored. Also sets the by-group selection if
	 * provided.
	 */
	public void presetColumns(final @Nullable List<List<String>> aPerRequirement, final @Nullable List<String> aByGroupColumns) {
		if (aPerRequirement != null) {
			// Entries past the number of widgets are ignored. A null inner list leaves that widget
			// unchanged.
			final int n = Math.min(aPerRequirement.size(), this.columnFields.size());
			for (int i = 0; i < n; i++) {
				final List<String> names = aPerRequirement.get(i);
				if (names != null) {
					this.columnFields.get(i).setColumnNames(names);
				}
			}
		}
		if (aByGroupColumns != null && this.byGroupField != null) {
			this.byGroupField.setColumnNames(aByGroupColumns);
		}
	}

	/** Pre-selects the chart theme. */
	public void presetTheme(final ChartThemeOption aTheme) {
		if (aTheme != null) {
			this.themeCombo.setSelectedItem(aTheme);
		}
	}

	/** Preset chart title. Applied to the current chart and to every rebuilt one. */
	public void presetTitle(final String aTitle) {
		this.presetTitle = aTitle;
		// With no chart shown, the preset is only stored and is applied when showChartPreview runs
		// for the next built chart.
		if (this.chart != null) {
			applyLabelPresetsTo(this.chart);
			this.chartPreviewContainer.repaint();
		}
	}

	/** Preset X axis label. Applied to the current chart and to every rebuilt one. */
	public void presetXLabel(final String aLabel) {
		this.presetXLabel = aLabel;
		if (this.chart != null) {
			applyLabelPresetsTo(this.chart);
			this.chartPreviewContainer.repaint();
		}
	}

	/** Preset Y axis label. Applied to the current chart and to every rebuilt one. */
	public void presetYLabel(final String aLabel) {
		this.presetYLabel = aLabel;
		if (this.chart != null) {
			applyLabelPresetsTo(this.chart);
			this.chartPreviewContainer.repaint();
		}
	}

	/**
	 * Writes the configured title / X label / Y label onto {@code aChart} when
	 * a (non-empty) value is set. Safe no-op for blank values.
	 */
	private void applyLabelPresetsTo(final Chart<?, ?> aChart) {
		if (aChart == null) {
			return;
		}

		// A null or empty preset leaves the chart's own title in place. There is no way to set an
		// empty title.
		if (this.presetTitle != null && !this.presetTitle.isEmpty()) {
			aChart.setTitle(this.presetTitle);
		}

		// Axis titles exist only on axes charts. Other chart kinds take just the title preset.
		if (aChart instanceof AxesChart<?, ?> axesChart) {
			if (this.presetXLabel != null && !this.presetXLabel.isEmpty()) {
				axesChart.setXAxisTitle(this.presetXLabel);
			}
			if (this.presetYLabel != null && !this.presetYLabel.isEmpty()) {
				axesChart.setYAxisTitle(this.presetYLabel);
			}
		}
	}

	public ChartThemeOption getTheme() {
		final ChartThemeOption t = (ChartThemeOption) this.themeCombo.getSelectedItem();
		return t != null ? t : ChartThemeOption.XCHART;
	}

	/** Current selections of every requirement widget, one entry each. */
	public List<List<String>> getColumnSelections() {
		final List<List<String>> out = new ArrayList<>();
		for (final ColumnInputField f : this.columnFields) {
			// Each inner list is a copy, so callers cannot change a widget's list through the
			// result.
			out.add(new ArrayList<>(f.getColumnNames()));
		}
		return out;
	}

	/** Current selections of the By-group widget. Empty when not supported. */
	public List<String> getByGroupColumns() {
		if (this.byGroupField == null) {
			return List.of();
		}
		return new ArrayList<>(this.byGroupField.getColumnNames());
	}
}
