package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.report.FindingConditionBean;
import net.ralsania.datatable.report.FindingConditionBuilder;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.sql.EmptyPlaceholderUiTableModel;
import net.ralsania.dataviewer.ui.sql.SqlEditorPane;
import net.ralsania.dataviewer.ui.sql.TableViewSqlController;
import net.ralsania.dataviewer.ui.support.UpdateViewUiSupport;
import net.ralsania.dataviewer.ui.widgets.LabeledSplitPane;

import org.jspecify.annotations.Nullable;

/**
 * Spreadsheet-like view of a data table. Wraps an {@link IUiTable} (the 2D
 * table widget) and a {@link TableViewController}.
 * <p>
 * Holds the view-display state (value, header and row-number display modes,
 * group separators, findings) and repaints the table on every change.
 * Condition and order changes are applied to the underlying data table.
 */
public class TableView extends AbstractView {
	
	private static final long serialVersionUID = 4281650609842198386L;

	private static final System.Logger LOGGER = System.getLogger(TableView.class.getName());

	/**
	 * Property fired when the value-display mode changes.
	 */
	public static final String PROPERTY_VALUE_DISPLAY_MODE = "valueDisplayMode";

	/**
	 * Property fired when the header-display mode changes.
	 */
	public static final String PROPERTY_HEADER_DISPLAY_MODE = "headerDisplayMode";

	/**
	 * Property fired when the row-number display mode changes.
	 */
	public static final String PROPERTY_ROW_NUMBER_DISPLAY_MODE = "rowNumberDisplayMode";

	/**
	 * Property fired when the separate-by-groups flag changes.
	 */
	public static final String PROPERTY_SEPARATE_BY_GROUPS = "separateByGroups";

	/**
	 * Property fired when the display-findings flag changes.
	 */
	public static final String PROPERTY_DISPLAY_FINDINGS = "displayFindings";

	/**
	 * Divider location at or below which the SQL editor pane counts as collapsed.
	 */
	private static final int COLLAPSED_THRESHOLD = 20;
	@Getter
	private ValueDisplayMode valueDisplayMode = AppConfig.get().getValueDisplayMode();
	@Getter
	private HeaderDisplayMode headerDisplayMode = AppConfig.get().getHeaderDisplayMode();
	@Getter
	private RowNumberDisplayMode rowNumberDisplayMode = AppConfig.get().getRowNumberDisplayMode();
	@Getter
	private boolean separateByGroups = true;
	@Getter
	private boolean displayFindings = true;
	/** Findings as set by {@link #setFindings}, before the highlight filter is applied. */
	private transient @Nullable MemberFindingReport rawFindings;
	/** Findings currently displayed, i.e. {@link #rawFindings} after the highlight filter. */
	@Getter
	private transient @Nullable MemberFindingReport findings;
	/**
	 * Condition derived from {@link #findings} via {@link net.ralsania.datatable.report.FindingConditionBuilder}.
	 * Rebuilt whenever the displayed findings change; rows it applies to are
	 * reported as having findings.
	 */
	@Getter
	private transient @Nullable ICondition findingsCondition;
	/** {@link net.ralsania.datatable.report.FindingConditionBean}s built from the report's non-row findings. */
	private transient @Nullable List<net.ralsania.datatable.report.FindingConditionBean> findCondBeans;
	/** Bean cache indexed by column name - lets {@link #hasFindingsAtCell} check only the columns that have bean coverage. */
	private transient @Nullable java.util.Map<String, List<net.ralsania.datatable.report.FindingConditionBean>> condBeansByColumn;
	/** {@link ConditionSupport} used to evaluate the finding conditions; built alongside them. */
	private transient @Nullable ConditionSupport cachedCondSupport;
	/** Per-row cache of the columns hit by a condition bean. Bounded LRU keeps memory predictable. */
	private final transient java.util.Map<Integer, java.util.Set<String>> findCondColsByRowCache = new java.util.LinkedHashMap<Integer, java.util.Set<String>>(256, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(final java.util.Map.Entry<Integer, java.util.Set<String>> aEldest) {
			// The cache is in access order and evicts its least recently used entry above 2048
			// rows, so scrolling a large table keeps memory bounded.
			return size() > 2048;
		}
	};
	/**
	 * Per-row cache of "does {@link #findingsCondition} apply to this row".
	 * {@link #isFindingAtRow(long)} consults it only after the report itself
	 * had no finding for the row.
	 */
	private final transient java.util.Map<Integer, Boolean> findingsCondByRowCache = new java.util.LinkedHashMap<Integer, Boolean>(256, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(final java.util.Map.Entry<Integer, Boolean> aEldest) {
			// This uses the same 2048-entry LRU bound as findCondColsByRowCache.
			return size() > 2048;
		}
	};
	private int @Nullable [] columnsWithFindings;
	/**
	 * Cells currently highlighted by the report highlight bus. Null when
	 * highlighting is disabled - then no filter is applied to the findings.
	 */
	private transient @Nullable java.util.Set<CellKey> highlightVisible;
	/** Member name used to filter {@link #rawFindings} against {@link #highlightVisible}. */
	private @Nullable String highlightMember;
	/**
	 * By-group count override set by {@link #applyByGroupCount(int)}; folded into
	 * the order by {@link #getEffectiveOrder()} and {@link #applyConditionAndOrder},
	 * which resets it to {@link #NO_BG_OVERRIDE}.
	 */
	private static final int NO_BG_OVERRIDE = -1;
	private int byGroupCountOverride = NO_BG_OVERRIDE;
	@Getter
	private transient IUiTable table;
	@Getter
	private transient @Nullable ILibraryMemberRef member;
	/** URI of the member's library; key for the highlight bus subscription. */
	private @Nullable String libraryUri;
	private transient @Nullable ReportHighlightListener highlightListener;
	@Getter
	private transient TableViewController controller;
	@Getter
	private @Nullable SqlEditorPane sqlEditorPane;
	@Getter
	private transient @Nullable TableViewSqlController sqlController;
	/**
	 * When {@code true}, {@link #setSqlPaneVisible(boolean) setSqlPaneVisible}
	 * is a no-op - the editor stays on screen. Set true by
	 * {@link #emptySqlView(IDataTableLibraryRef)} so the SQL-query landing view
	 * cannot be hidden.
	 */
	@Getter
	private boolean sqlPanePinned;
	@Getter
	private final UndoManager undoManager = new UndoManager();
	@Setter
	private transient @Nullable Runnable stateChangeListener;
	@Getter
	@Setter
	private transient ContextMenuPresenter contextMenuPresenter;

	private JSplitPane splitPane;
	
	@Override
	public String viewKind() {
		return "table";
	}

	@Override
	public RegionRole preferredRole() {
		// A TableView is the primary content of a tab region by default.
		return RegionRole.EDITOR;
	}


	/**
	 * Create a TableView for the given data table reference.
	 */
	public TableView(IDataTableRef aTable) throws IOException {
		this(aTable, null);
	}

	/**
	 * Create a TableView for the given data table reference, with options.
	 */
	protected TableView(IDataTableRef aTable, @Nullable Object aOptions) throws IOException {
		this.init(createUiTable(aTable, aOptions), true);
	}

	/**
	 * Create a TableView around an already-built {@link IUiTable}. Used by
	 * {@link #emptySqlView(IDataTableLibraryRef)} to host the SQL-query landing view
	 * over a placeholder table.
	 *
	 * @param aTable accepted UI table model
	 * @param aInstallSql whether to install the SQL pane structure immediately; the caller can
	 *                    show or hide it later via {@link #setSqlPaneVisible(boolean)}
	 */
	protected TableView(IUiTable aTable, boolean aInstallSql) {
		this.init(aTable, aInstallSql);
	}

	/**
	 * Factory method for the data table display component.
	 * Subclasses may override this to provide an alternative {@link IUiTable} implementation.
	 */
	protected IUiTable createUiTable(IDataTableRef aTable, @Nullable Object aOptions) throws IOException {
		return new UiTable2(aTable);
	}

	/**
	 * Factory method for the controller. Subclasses may override this to provide alternative behavior.
	 */
	protected TableViewController createController() {
		return new TableViewController(this);
	}

	private void init(IUiTable aTable, boolean aInstallSql) {
		// The controller is created first, so createController overrides see a view whose table is
		// not assigned yet.
		this.controller = createController();
		this.setLayout(new BorderLayout());

		// Initialize table component
		this.table = aTable;
		this.table.setTableView(this);
		this.table.setUndoManager(this.undoManager);
		this.add(this.table.asComponent(), BorderLayout.CENTER);
		// Restore pin state if this table's URI has been remembered. If the
		// metadata is not available the pin simply does not restore.
		this.restorePinStateFromMemory();

		if (aInstallSql) {
			// A library member view installs the SQL pane WITHOUT showing it;
			// it can be revealed later via setSqlPaneVisible.
			this.installSqlPane(false);
			// The SQL controller needs the editor created by installSqlPane, so installation must
			// come first.
			this.sqlController = TableViewSqlController.forLibraryTable(
					this, Objects.requireNonNull(this.sqlEditorPane, "installSqlPane must set the editor"));

			// Republish the editor-display state after every table mutation.
			this.setStateChangeListener(this.sqlController::onTableStateChanged);

			// Kick off group/variable/tag initialization.
			this.sqlController.initialize();
		}
	}

	/**
	 * Resolves remembered pin column indices to {@link TableColumn} entries in
	 * the freshly-installed table and applies them via
	 * {@link #applyPinnedColumnsImpl(List)} (no undo edit). Missing /
	 * out-of-range indices are silently ignored - the saved state is best-effort.
	 */
	private void restorePinStateFromMemory() {
		String uri = this.getTableUriString();
		if (uri == null)
			return;
		java.util.List<Integer> pinned = PinStateMemory.getInstance()
				.getPinnedModelIndices(uri);
		if (pinned == null || pinned.isEmpty())
			return;
		DataTableMeta meta;
		try {
			meta = this.table.getModel().getMetaData();
		}
		catch (Exception ex) {
			// Model not ready; skip the pin restore, the user can pin
			// manually once the model populates.
			LOGGER.log(System.Logger.Level.DEBUG, "restorePinStateFromMemory: model not ready", ex);
			return;
		}
		if (meta == null)
			return;
		int colCount = meta.getColumnCount();
		java.util.List<DataTableColumnMeta> resolved = new java.util.ArrayList<>();
		for (Integer idx : pinned) {
			// Remembered indices outside the current column count are skipped, for example index 7
			// on a five-column table. The rest still apply.
			if (idx == null || idx < 0 || idx >= colCount)
				continue;
			try {
				resolved.add(meta.getColumn(idx));
			}
			catch (Exception ex) {
				LOGGER.log(System.Logger.Level.TRACE, "restorePinStateFromMemory: skip column index {0}: {1}",
						idx, ex.getMessage());
			}
		}
		if (resolved.isEmpty())
			return;
		// The resolved pins go through the Impl path, so restoring saved state puts nothing on the
		// undo stack.
		this.applyPinnedColumnsImpl(resolved);
	}

	/**
	 * Move the table's pinned slice to the given column list without an undo
	 * edit. Used by {@link #restorePinStateFromMemory()}; the remaining visible
	 * columns keep their order.
	 */
	private void applyPinnedColumnsImpl(java.util.List<DataTableColumnMeta> aPinned) {
		java.util.Set<Integer> pinModelIdx = new java.util.HashSet<>();
		for (DataTableColumnMeta cm : aPinned)
			pinModelIdx.add(cm.getIndex());
		java.util.List<TableColumn> visible = this.table.getVisibleColumns();
		// Map model index -> TableColumn so we resolve pin entries by index.
		java.util.Map<Integer, TableColumn> visibleByIdx = new java.util.HashMap<>();
		for (TableColumn tc : visible)
			visibleByIdx.put(tc.getModelIndex(), tc);
		java.util.List<TableColumn> newPinned = new java.util.ArrayList<>();
		for (DataTableColumnMeta cm : aPinned) {
			// Pinned columns that are not currently visible are dropped. Every listed index still
			// leaves the main slice, whether or not it is visible.
			TableColumn tc = visibleByIdx.get(cm.getIndex());
			if (tc != null)
				newPinned.add(tc);
		}
		java.util.List<TableColumn> newMain = new java.util.ArrayList<>();
		for (TableColumn tc : visible) {
			if (!pinModelIdx.contains(tc.getModelIndex()))
				newMain.add(tc);
		}
		this.setVisibleColumnsImpl(newPinned, newMain);
	}
	/**
	 * Build an empty {@link TableView} bound to the supplied library and with the
	 * SQL pane pinned open, over a placeholder table.
	 */
	public static TableView emptySqlView(IDataTableLibraryRef aLibrary) {
		UiTable2 placeholder = new UiTable2(new EmptyPlaceholderUiTableModel());
		// false avoids installing a library-table SQL controller; the pane is then installed
		// visible, and a SQL-result controller bound to the library is attached.
		TableView tv = new TableView(placeholder, false);
		tv.installSqlPane(true);
		tv.sqlController = TableViewSqlController.forSqlResult(
				tv, Objects.requireNonNull(tv.sqlEditorPane, "installSqlPane must set the editor"), aLibrary);
		// The pin is set after the pane is installed visible, so every later setSqlPaneVisible
		// call leaves it open.
		tv.sqlPanePinned = true;
		// Republish state changes for empty SQL views too.
		tv.setStateChangeListener(tv.sqlController::onTableStateChanged);

		// Kick off group/variable/tag initialization.
		tv.sqlController.initialize();
		return tv;
	}

	/**
	 * Add the SQL editor pane to the view. Idempotent: a second call is a
	 * no-op (the existing editor stays intact). When {@code aVisible} is
	 * {@code false} the pane is installed collapsed (divider at 0) with no
	 * resize weight.
	 */
	private void installSqlPane(boolean aVisible) {
		if (this.sqlEditorPane != null)
			return;
		// Detach the table component so JSplitPane can re-parent it into the bottom half.
		this.remove(this.table.asComponent());
		this.sqlEditorPane = new SqlEditorPane();
		// LabeledSplitPane labels the two sides "SQL" / "Table".
		this.splitPane = new LabeledSplitPane(JSplitPane.VERTICAL_SPLIT, this.sqlEditorPane, this.table.asComponent(), "SQL", "Table");
		this.splitPane.setOneTouchExpandable(true);
		this.splitPane.setContinuousLayout(true);
		// SQL pane gets 25% of resizes when shown; keep the editor shut on
		// install when aVisible is false.
		this.splitPane.setResizeWeight(aVisible ? 0.25 : 0.0);
		int divider = AppConfig.get().sqlPaneDividerLocation.getOrDefault(150);
		// A hidden install puts the divider at 0. It records the configured location as the last
		// location, so one-touch expand reopens the pane at the remembered size.
		this.splitPane.setDividerLocation(aVisible ? divider : 0);
		this.splitPane.setLastDividerLocation(divider);
		this.splitPane.addPropertyChangeListener(
				JSplitPane.DIVIDER_LOCATION_PROPERTY, (event) -> {
					int loc = this.splitPane.getDividerLocation();
					// Locations of 20 or less are collapse states, which matches
					// COLLAPSED_THRESHOLD. They are not saved, so reopening never restores a shut
					// pane.
					if (loc > COLLAPSED_THRESHOLD) { // only store sensible locations (not completely collapsed to 0)
						AppConfig.get().sqlPaneDividerLocation.set(loc);
					}
				});
		this.add(this.splitPane, BorderLayout.CENTER);
		this.revalidate();
		this.repaint();
	}

	public boolean isSqlPaneInstalled() {
		return this.sqlEditorPane != null;
	}

	/**
	 * Show or hide the SQL editor pane. Safe to call before installation: when
	 * no editor exists, the call is a no-op. Pinned views (see
	 * {@link #emptySqlView(IDataTableLibraryRef)}) also ignore the call.
	 */
	public void setSqlPaneVisible(boolean aVisible) {
		if (this.sqlPanePinned || this.sqlEditorPane == null)
			return;
		if (aVisible) {
			// The fallback here is 200, while installSqlPane uses 150. The two only differ when no
			// location was ever saved.
			int divider = AppConfig.get().sqlPaneDividerLocation.getOrDefault(200);
			this.splitPane.setDividerLocation(divider);
			// SQL pane takes 25% of resizes while shown
			this.splitPane.setResizeWeight(0.25);
		}
		else {
			this.splitPane.setDividerLocation(0);
			// No resize share while hidden
			this.splitPane.setResizeWeight(0.0);
		}
	}

	public boolean isSqlPaneVisible() {
		// The pane counts as visible only above the collapse threshold, so a divider dragged to 20
		// or less reads as hidden.
		return this.sqlEditorPane != null && this.splitPane != null && this.splitPane.getDividerLocation() > COLLAPSED_THRESHOLD;
	}

	public boolean isSqlPaneAvailable() {
		return true;
	}

	// --- Findings ---

	/**
	 * Restrict the displayed findings to the given highlighted cells of the
	 * given member; {@code null} shows all findings.
	 */
	public void setHighlightFilter(@Nullable java.util.Set<CellKey> aVisible, @Nullable String aMemberName) {
		this.highlightVisible = aVisible;
		this.highlightMember = aMemberName;
		this.refreshFindingsView();
		if (this.table != null) {
			this.table.repaintTable();
		}
	}

	private void refreshFindingsView() {
		MemberFindingReport effective = this.rawFindings;
		// Highlighting wraps the raw report in a filter, and the raw report is kept. Clearing the
		// filter (null) therefore restores every finding without needing setFindings again.
		if (this.rawFindings != null && this.highlightVisible != null) {
			effective = new FilteredMemberFindingReport(this.rawFindings, this.highlightMember, this.highlightVisible);
		}
		this.setFindingsInternal(effective);
	}

	public void setFindings(@Nullable MemberFindingReport aFindings) {
		this.rawFindings = aFindings;
		this.refreshFindingsView();
	}

	/**
	 * Replace the displayed findings and rebuild the derived conditions,
	 * bean indexes and column list; clears the per-row caches.
	 */
	private void setFindingsInternal(@Nullable MemberFindingReport aFindings) {
		// All derived state is reset before it is rebuilt, so a failed build leaves no condition
		// or beans from the previous report. Row and cell checks then fall back to the report
		// alone.
		this.findings = aFindings;
		this.findingsCondition = null;
		this.findCondBeans = null;
		this.condBeansByColumn = null;
		this.cachedCondSupport = null;
		this.findCondColsByRowCache.clear();
		this.findingsCondByRowCache.clear();
		if (this.findings != null && this.table != null) {
			try {
				FindingConditionBuilder fcb = new FindingConditionBuilder(this.table.getModel().getMetaData());
				List<ValidationFinding> visibleFindings = collectVisibleFindings(this.findings);
				this.findingsCondition = fcb.build(visibleFindings);
				// Beans come from the non-row findings of the displayed report. Findings for which
				// the builder returns no bean are dropped.
				this.findCondBeans = this.findings.getNoneRowFindings().map(fcb::buildToBean).filter(Objects::nonNull).toList();
				this.condBeansByColumn = indexCondBeansByColumn(this.findCondBeans);
				this.cachedCondSupport = new ConditionSupport(this.table.getModel().getMetaData());
			}
			catch (Exception ex) {
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			}
		}
		if (this.findings != null && this.table != null) {
			DataTableMeta m = this.table.getModel().getMetaData();
			// The column indices are sorted and distinct because isFindingAtColumn looks them up
			// with Arrays.binarySearch. Variables that are not columns of this table are skipped.
			this.columnsWithFindings = this.findings.getVariablesWithFindings().stream().map(m::getOptionalColumn)
					.filter(Objects::nonNull).mapToInt(DataTableColumnMeta::getIndex).sorted().distinct().toArray();
		}
		else {
			// An empty array, rather than null, keeps isFindingAtColumn false without building
			// anything.
			this.columnsWithFindings = new int[0];
		}
		if (this.table != null) {
			this.table.repaintTable();
		}
	}

	public boolean isFindingAtRow(long aViewRow) {
		if (this.findings == null || this.table == null)
			return false;
		// The view row is mapped to the model row and then to the real row index. The finding
		// report and both per-row caches are keyed by the real index, not the display position.
		int mrow = this.table.convertRowIndexToModel((int) aViewRow);
		int rowIdx = (int) this.table.getModel().getRealRowIndex(mrow);
		if (this.findings.containsFindingsForRow(rowIdx))
			return true;
		if (this.findingsCondition != null && this.cachedCondSupport != null) {
			// A cached result is used only after the report's own row findings missed. Both false
			// and true results are cached, so a negative condition evaluation is not repeated on
			// every repaint.
			Boolean cached = this.findingsCondByRowCache.get(rowIdx);
			if (cached != null)
				return cached;
			IDataTableRow row = this.table.getModel().getRow(mrow);
			// If a row is not loaded yet (null), it counts as having no condition finding. That
			// result is not cached, so the row is evaluated again once it is loaded.
			if (row == null)
				return false;
			boolean result = this.cachedCondSupport.applies(this.findingsCondition, row);
			this.findingsCondByRowCache.put(rowIdx, result);
			if (result)
				return true;
		}
		return false;
	}

	public boolean isFindingAtColumn(int aModelColumn) {
		if (this.columnsWithFindings == null)
			return false;
		return Arrays.binarySearch(this.columnsWithFindings, aModelColumn) >= 0;
	}

	public boolean isFindingAtColumn(String aColumn) {
		if (this.findings == null)
			return false;
		return this.findings.containsFindingsForVariable(aColumn);
	}

	/**
	 * Findings of the given view row, plus the non-row findings whose
	 * condition applies to the row.
	 */
	public Stream<ValidationFinding> getFindingsForRow(long aRow) {
		if (this.findings == null || this.table == null)
			return Stream.empty();
		int mrow = this.table.convertRowIndexToModel((int) aRow);
		int rowIdx = (int) this.table.getModel().getRealRowIndex(mrow);
		if (this.findCondBeans != null && this.cachedCondSupport != null) {
			IDataTableRow row = this.table.getModel().getRow(mrow);
			if (row == null)
				return this.findings.getFindingsForRow(rowIdx);
			// Every bean is evaluated against the row here with no cache. The concat happens only
			// when at least one bean applies.
			List<ValidationFinding> relatedFindings = this.findCondBeans.stream()
					.filter(condBean -> this.cachedCondSupport.applies(condBean.getCondition(), row))
					.map(FindingConditionBean::getFinding).toList();
			if (!relatedFindings.isEmpty())
				return Stream.concat(this.findings.getFindingsForRow(rowIdx), relatedFindings.stream());
		}
		return this.findings.getFindingsForRow(rowIdx);
	}

	public Stream<ValidationFinding> getFindingsForColumn(String aColumnName) {
		if (this.findings == null)
			return Stream.empty();
		return this.findings.getFindingsForVariable(aColumnName).stream();
	}

	public Stream<ValidationFinding> getFindingsForColumn(long aViewColumn) {
		if (this.findings == null || this.table == null)
			return Stream.empty();
		int mcol = this.table.convertColumnIndexToModel((int) aViewColumn);
		// The view column is mapped to the model column, and findings are then looked up by column
		// name.
		String colName = this.table.getModel().getMetaData().getColumn(mcol).getName();
		return this.getFindingsForColumn(colName);
	}

	public boolean hasFindingsAtCell(DataTableColumnMeta aColumn, int aModelRow) {
		if (this.findings == null || this.table == null)
			return false;
		String colName = aColumn.getName();
		int rowIdx = (int) this.table.getModel().getRealRowIndex(aModelRow);
		if (this.findings.findFindingForCell(colName, rowIdx) != null)
			return true;
		if (this.condBeansByColumn != null && !this.condBeansByColumn.isEmpty() && this.cachedCondSupport != null) {
			Set<String> hitColumns = this.findCondHitColumnsForRow(aModelRow, rowIdx);
			// Bean column keys are compared in upper case with Locale.ROOT, so the column name is
			// upper-cased the same way. This assumes FindingConditionBean.getColumns yields
			// upper-case names.
			if (hitColumns != null && hitColumns.contains(colName.toUpperCase(Locale.ROOT)))
				return true;
		}
		return false;
	}

	/**
	 * Columns of the given row hit by at least one condition bean; cached per
	 * real row index. {@code null} when the row or the beans are not available.
	 */
	private @Nullable Set<String> findCondHitColumnsForRow(int aModelRow, int aRealRowIdx) {
		// The cache is keyed by the real row index but the row is fetched by the model row. Both
		// caches are cleared in setFindingsInternal, so their entries never outlive the beans they
		// were computed from.
		Set<String> cached = this.findCondColsByRowCache.get(aRealRowIdx);
		if (cached != null)
			return cached;
		IDataTableRow row = this.table.getModel().getRow(aModelRow);
		// A null result is not cached, so an unloaded row is evaluated again once it becomes
		// available.
		if (row == null || this.condBeansByColumn == null || this.cachedCondSupport == null)
			return null;
		Set<String> hit = null;
		for (Map.Entry<String, List<FindingConditionBean>> entry : this.condBeansByColumn.entrySet()) {
			List<FindingConditionBean> beans = entry.getValue();
			int n = beans.size();
			for (int i = 0; i < n; i++) {
				if (this.cachedCondSupport.applies(beans.get(i).getCondition(), row)) {
					if (hit == null)
						hit = new HashSet<>();
					hit.add(entry.getKey());
					// One matching bean is enough to mark a column, so the remaining beans of that
					// column are skipped.
					break;
				}
			}
		}
		// A shared empty set is cached for rows with no hit, which avoids allocating a set per
		// clean row.
		Set<String> result = hit != null ? hit : Collections.emptySet();
		this.findCondColsByRowCache.put(aRealRowIdx, result);
		return result;
	}

	/**
	 * All distinct findings of the report: row findings first, then non-row findings.
	 */
	private static List<ValidationFinding> collectVisibleFindings(MemberFindingReport aReport) {
		// Findings that appear under several rows, or also as non-row findings, are passed to the
		// condition builder only once. Their first-seen order is kept.
		Set<ValidationFinding> seen = new HashSet<>();
		List<ValidationFinding> out = new ArrayList<>();
		for (long row : aReport.getRowsWithFindings()) {
			aReport.getFindingsForRow(row).forEach(f -> {
				if (seen.add(f))
					out.add(f);
			});
		}
		aReport.getNoneRowFindings().forEach(f -> {
			if (seen.add(f))
				out.add(f);
		});
		return out;
	}

	private static Map<String, List<FindingConditionBean>> indexCondBeansByColumn(List<FindingConditionBean> aBeans) {
		if (aBeans == null || aBeans.isEmpty())
			return Map.of();
		Map<String, List<FindingConditionBean>> out = new HashMap<>();
		for (FindingConditionBean bean : aBeans) {
			for (String col : bean.getColumns()) {
				out.computeIfAbsent(col, s -> new ArrayList<>()).add(bean);
			}
		}
		// The index is immutable and is only ever replaced as a whole by setFindingsInternal.
		return Map.copyOf(out);
	}

	// --- Data table ---

	public boolean isMergedColumn(DataTableColumnMeta aColumn) {
		// A column counts as merged when it carries "MERGED_FROM" metadata of any value. A null
		// column counts as not merged.
		return aColumn != null && aColumn.getMetaData("MERGED_FROM") != null;
	}

	public boolean isCategoricalFormatAt(int aViewColumn) {
		int midx = this.table.convertColumnIndexToModel(aViewColumn);
		// A negative model index, which means no such view column, counts as not categorical.
		return midx >= 0 && this.table.getModel().isCategoricalVariable(midx);
	}

	public @Nullable IDataTableRef getDataTable() {
		return this.table.getModel().getTable();
	}

	public DataTableMeta getDataTableMeta() {
		return this.table.getModel().getMetaData();
	}

	public void setDataTable(IDataTableRef aTable) throws IOException {
		this.table.getModel().setTable(aTable);
	}

	/**
	 * Show the given table. A placeholder model is swapped for a real
	 * {@link AsyncUiTableModel}; otherwise the current model is re-pointed.
	 */
	public void replaceTable(IDataTableRef aTable) throws IOException {
		IUiTableModel current = this.table.getModel();
		// Only the placeholder model is replaced. An existing model is re-pointed, which keeps its
		// column layout and listeners.
		if (current instanceof EmptyPlaceholderUiTableModel) {
			AsyncUiTableModel newModel = new AsyncUiTableModel(aTable);
			this.table.swapModel(newModel);
			this.table.autoSizeColumns(true);
		}
		else {
			current.setTable(aTable);
		}
	}

	public Icon getViewIcon() {
		try {
			DataTableMeta meta = this.table.getModel().getMetaData();
			if (meta.getTableURI() != null) {
				String uri = meta.getTableURI().toString();
				return IconRegistry.getInstance().getIconForUri(uri);
			}
		}
		catch (Exception ex) {
			LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
		}
		return IconRegistry.getInstance().getIconForName("table");
	}

	public String getViewToolTipText() {
		ToolTipBuilder ttb = new ToolTipBuilder();
		DataTableMeta m = this.getDataTableMeta();
		ttb.append(m);
		MemberFindingReport tfr = this.getFindings();
		if (tfr != null) {
			ttb.appendLine();
			ttb.appendFindingStats(tfr);
			// Non-row findings whose variables are not in this table are listed here
			tfr.getNoneRowFindings().filter(vf -> this.noVariableAvailable(vf, m)).limit(10L)
					.forEach(vf -> ttb.appendLine().append(vf));
		}
		return ttb.build();
	}

	private boolean noVariableAvailable(ValidationFinding aValFinding, DataTableMeta aMeta) {
		// A finding with no variable names counts as having no variable available.
		for (String name : aValFinding.getLocation().getVariableNames()) {
			if (aMeta.getColumnIndex(name) >= 0)
				return false;
		}
		return true;
	}

	// --- Undo / redo ---

	public boolean canUndo() {
		return this.undoManager.canUndo();
	}

	public void undo() {
		if (this.undoManager.canUndo()) {
			this.undoManager.undo();
		}
	}

	public boolean canRedo() {
		return this.undoManager.canRedo();
	}

	public void redo() {
		if (this.undoManager.canRedo()) {
			this.undoManager.redo();
		}
	}

	public void addUndoableEdit(UndoableEdit aEdit) {
		this.undoManager.addEdit(aEdit);
	}

	// --- Member binding ---

	/**
	 * Bind this view to a library member and subscribe to the report highlight
	 * bus for the member's library. Any previous subscription is dropped first.
	 */
	public void setMember(@Nullable ILibraryMemberRef aMember) {
		// The old subscription is dropped while libraryUri still holds the old key, because
		// unregister needs the same URI the listener was registered under.
		this.unsubscribeFromHighlightBus();
		this.member = aMember;
		if (aMember == null) {
			this.libraryUri = null;
			return;
		}
		try {
			IDataTableLibraryRef lib = aMember.getManager().getLibraryRef(aMember);
			this.libraryUri = lib != null ? lib.getUri() : null;
		} catch (IOException ex) {
			LOGGER.log(System.Logger.Level.DEBUG, "Unable to resolve library for member: " + ex.getMessage());
			this.libraryUri = null;
		}
		// Without a library URI no listener is registered, so highlight updates never reach this
		// view.
		if (this.libraryUri == null) {
			return;
		}
		this.highlightListener = (s, visible) -> this.applyHighlightFilter(visible);
		ReportHighlightBus.getInstance().register(this.libraryUri, this.highlightListener);
	}

	/**
	 * Apply the set of {@link CellKey}s the highlight bus just delivered as
	 * highlight filter for the current member.
	 */
	private void applyHighlightFilter(@Nullable java.util.Set<CellKey> aVisible) {
		String memberName = this.member != null ? this.member.getName() : null;
		this.setHighlightFilter(aVisible, memberName);
	}

	/**
	 * Detach this view's bus listener and drop the highlight filter. Called
	 * from {@link #setMember(ILibraryMemberRef)} when the view rebinds and
	 * from {@link #close()} - without it a closed {@code TableView} would keep
	 * receiving highlight updates.
	 */
	private void unsubscribeFromHighlightBus() {
		if (this.highlightListener != null && this.libraryUri != null) {
			ReportHighlightBus.getInstance().unregister(this.libraryUri, this.highlightListener);
		}
		this.highlightListener = null;
		// Clearing the filter here also calls refreshFindingsView, so after unsubscribing the raw
		// findings are shown unfiltered.
		this.setHighlightFilter(null, null);
	}

	@Override
	public void close() {
		// The unsubscribe happens before the model closes, so a late bus event cannot repaint over
		// a closed model.
		this.unsubscribeFromHighlightBus();
		this.table.getModel().close();
		super.close();
	}

	// --- Value display mode ---

	public void setValueDisplayMode(ValueDisplayMode aMode) {
		ValueDisplayMode oldMode = this.valueDisplayMode;
		this.setValueDisplayModeImpl(aMode);
		// The Impl call returns early for an unchanged mode, but an edit is still recorded. That
		// edit's undo and redo apply the same mode.
		this.undoManager.addEdit(new ValueDisplayModeUndoEdit(this, oldMode, aMode));
	}

	public void setValueDisplayModeImpl(ValueDisplayMode aMode) {
		if (this.valueDisplayMode == aMode)
			return;
		ValueDisplayMode oldMode = this.valueDisplayMode;
		this.valueDisplayMode = aMode;
		this.firePropertyChange(PROPERTY_VALUE_DISPLAY_MODE, oldMode, this.valueDisplayMode);
		if (this.table != null) {
			this.table.repaintTable();
		}
	}

	// --- Header display mode ---

	public void setHeaderDisplayMode(HeaderDisplayMode aMode) {
		HeaderDisplayMode oldMode = this.headerDisplayMode;
		this.setHeaderDisplayModeImpl(aMode);
		this.undoManager.addEdit(new HeaderDisplayModeUndoEdit(this, oldMode, aMode));
	}

	public void setHeaderDisplayModeImpl(HeaderDisplayMode aMode) {
		if (this.headerDisplayMode == aMode)
			return;
		HeaderDisplayMode oldMode = this.headerDisplayMode;
		this.headerDisplayMode = aMode;
		this.firePropertyChange(PROPERTY_HEADER_DISPLAY_MODE, oldMode, this.headerDisplayMode);
		if (this.table != null) {
			this.table.repaintTable();
		}
	}

	// --- Row number display mode ---

	public void setRowNumberDisplayMode(RowNumberDisplayMode aMode) {
		RowNumberDisplayMode oldMode = this.rowNumberDisplayMode;
		this.setRowNumberDisplayModeImpl(aMode);
		this.undoManager.addEdit(new RowNumberDisplayModeUndoEdit(this, oldMode, aMode));
	}

	public void setRowNumberDisplayModeImpl(RowNumberDisplayMode aMode) {
		if (this.rowNumberDisplayMode == aMode)
			return;
		RowNumberDisplayMode oldMode = this.rowNumberDisplayMode;
		this.rowNumberDisplayMode = aMode;
		// Unlike the other modes, no repaint happens here. Any repaint is left to the
		// property-change listeners.
		this.firePropertyChange(PROPERTY_ROW_NUMBER_DISPLAY_MODE, oldMode, this.rowNumberDisplayMode);
	}

	// --- Separate by groups ---

	/**
	 * Toggle whether group-boundary separators are drawn. Idempotent. Direct
	 * UI toggle, no undo edit.
	 */
	public void setSeparateByGroups(boolean aValue) {
		if (this.separateByGroups == aValue)
			return;
		boolean old = this.separateByGroups;
		this.separateByGroups = aValue;
		this.firePropertyChange(PROPERTY_SEPARATE_BY_GROUPS, old, aValue);
		if (this.table != null) {
			this.table.repaintTable();
		}
	}

	// --- Display findings ---

	/**
	 * Toggle whether finding markers are drawn. Idempotent. Direct UI toggle,
	 * no undo edit. Findings themselves are unaffected - only the
	 * visualization is gated.
	 */
	public void setDisplayFindings(boolean aValue) {
		if (this.displayFindings == aValue)
			return;
		boolean old = this.displayFindings;
		this.displayFindings = aValue;
		this.firePropertyChange(PROPERTY_DISPLAY_FINDINGS, old, aValue);
		if (this.table != null) {
			this.table.repaintTable();
		}
	}

	// --- Column visibility (delegated to the UI table) ---

	public java.util.List<TableColumn> getVisibleColumns() { return this.table.getVisibleColumns(); }

	public java.util.List<TableColumn> getPinnedColumns() { return this.table.getPinnedColumns(); }

	public java.util.List<TableColumn> getMainColumns() { return this.table.getMainColumns(); }

	public java.util.stream.Stream<TableColumn> getHiddenColumns() { return this.table.getHiddenColumns(); }

	public java.util.List<TableColumn> getAllColumns() { return this.table.getAllColumns(); }

	public boolean isColumnHidden(DataTableColumnMeta aColumn) { return this.table.isColumnHidden(aColumn); }

	public @Nullable TableColumn getTableColumnFor(DataTableColumnMeta aColumn) { return this.table.getTableColumnFor(aColumn); }

	/**
	 * Make every column visible.
	 */
	public void setAllColumnsVisible() { this.setVisibleColumns(this.getAllColumns()); }

	/**
	 * @see IUiTable#applyVisibleColumns(List, List)
	 */
	public void setVisibleColumns(java.util.List<TableColumn> aColumns) {
		// Convert visible-set into a pinned-by-subset / main-by-remainder
		// split, preserving the existing pin flag per column. Columns whose
		// previous pin state still survives stay in the pinned slice.
		java.util.Set<Integer> requestedIdx = new java.util.HashSet<>();
		for (TableColumn tc : aColumns) {
			requestedIdx.add(tc.getModelIndex());
		}
		java.util.List<TableColumn> currentPinned = this.getPinnedColumns();
		java.util.List<TableColumn> newPinned = new java.util.ArrayList<>(currentPinned.size());
		java.util.Set<Integer> newPinnedIdx = new java.util.HashSet<>();
		for (TableColumn tc : currentPinned) {
			if (requestedIdx.contains(tc.getModelIndex())) {
				newPinned.add(tc);
				newPinnedIdx.add(tc.getModelIndex());
			}
		}
		java.util.List<TableColumn> mainOnly = new java.util.ArrayList<>(aColumns.size());
		for (TableColumn tc : aColumns) {
			if (!newPinnedIdx.contains(tc.getModelIndex()))
				mainOnly.add(tc);
		}
		this.setVisibleColumns(newPinned, mainOnly);
	}

	/**
	 * Apply a new (pinned, main) layout after validating the pinned space,
	 * recording an undo edit.
	 */
	public void setVisibleColumns(java.util.List<TableColumn> aPinned, java.util.List<TableColumn> aMain) {
		// Validation runs before the layout changes, so a rejected pinned set leaves both the
		// table and the undo stack unchanged.
		this.table.validatePinnedSpaceOrThrow(aPinned);
		// The old slices are captured before the change so the undo edit can restore them exactly.
		java.util.List<TableColumn> oldPinned = this.table.getPinnedColumns();
		java.util.List<TableColumn> oldMain = this.table.getMainColumns();
		this.setVisibleColumnsImpl(aPinned, aMain);
		this.undoManager.addEdit(new VisibleColumnsUndoableEdit(this, oldPinned, oldMain, aPinned, aMain));
	}

	/**
	 * Raw layout swap - no validation, no edit. Used by the undoable edit's
	 * undo()/redo() and by callers that already have a (pinned, main) split.
	 */
	public void setVisibleColumnsImpl(java.util.List<TableColumn> aPinned, java.util.List<TableColumn> aMain) {
		this.table.applyVisibleColumns(aPinned, aMain);
		this.fireStateChange();
	}

	/**
	 * Move the given columns into the pinned area. The mutation is undoable;
	 * the remembered pin state is updated afterwards.
	 */
	public void setPinnedColumns(java.util.List<DataTableColumnMeta> aPinned) {
		// Translate DataTableColumnMeta pins into the underlying TableColumn
		// instances; preserve their relative order in the pinned slice.
		java.util.Set<Integer> pinModelIdx = new java.util.HashSet<>();
		for (DataTableColumnMeta cm : aPinned)
			pinModelIdx.add(cm.getIndex());
		java.util.List<TableColumn> visible = this.table.getVisibleColumns();
		// Map model index -> TableColumn so we resolve pin entries by index.
		java.util.Map<Integer, TableColumn> visibleByIdx = new java.util.HashMap<>();
		for (TableColumn tc : visible) {
			visibleByIdx.put(tc.getModelIndex(), tc);
		}
		java.util.List<TableColumn> newPinned = new java.util.ArrayList<>();
		for (DataTableColumnMeta cm : aPinned) {
			TableColumn tc = visibleByIdx.get(cm.getIndex());
			if (tc != null)
				newPinned.add(tc);
		}
		java.util.List<TableColumn> newMain = new java.util.ArrayList<>();
		for (TableColumn tc : visible) {
			if (!pinModelIdx.contains(tc.getModelIndex()))
				newMain.add(tc);
		}
		this.setVisibleColumns(newPinned, newMain);
		// The pin memory is written after the layout change, so it stores the pins that were
		// actually applied, and only visible columns can be pinned. Undo does not rewrite the
		// memory.
		this.persistPinStateForCurrentLayout();
	}

	/**
	 * Write the current pin composition for {@link #getTableUriString()} to
	 * the PinStateMemory store. No-op when the table has no URI.
	 */
	public void persistPinStateForCurrentLayout() {
		String uri = this.getTableUriString();
		if (uri == null)
			return;
		java.util.List<Integer> idx = this.getPinnedColumns().stream()
				.map(TableColumn::getModelIndex)
				.toList();
		PinStateMemory.getInstance().setPinnedModelIndices(uri, idx);
	}

	/**
	 * Reset the displayed column order to the underlying model order.
	 */
	public void resetColumnOrder() {
		java.util.List<TableColumn> cols = this.table.getVisibleColumns();
		// Sorting by model index lists columns in model order. Pinned columns keep their pin but
		// are sorted among themselves.
		cols.sort((c1, c2) -> c1.getModelIndex() - c2.getModelIndex());
		this.setVisibleColumns(cols);
	}

	/**
	 * Resolve the table URI used as a key for the pin memory. Returns
	 * {@code null} when the model, its metadata or the URI is not available.
	 */
	private @Nullable String getTableUriString() {
		try {
			if (this.table == null || this.table.getModel() == null)
				return null;
			DataTableMeta meta = this.table.getModel().getMetaData();
			if (meta == null || meta.getTableURI() == null)
				return null;
			return meta.getTableURI().toString();
		}
		catch (Exception ex) {
			return null;
		}
	}
	// --- Display state ---

	/**
	 * The model's order with a pending by-group count override applied.
	 */
	public @Nullable DataTableOrder getEffectiveOrder() {
		if (this.table == null)
			return null;
		DataTableOrder order = this.table.getModel().getOrder();
		// A negative override means "none" (NO_BG_OVERRIDE). A real override replaces the model's
		// by-group count only when it differs, and the model order itself is left unchanged.
		if (this.byGroupCountOverride >= 0 && order != null && order.getByGroupCount() != this.byGroupCountOverride) {
			return order.toBuilder().byGroupCount(this.byGroupCountOverride).build();
		}
		return order;
	}

	/**
	 * Set the filter condition, keeping the effective order. Delegates to
	 * {@link #setConditionAndOrder(ICondition, DataTableOrder)}.
	 */
	public void setCondition(@Nullable ICondition aCondition) {
		DataTableOrder co = this.getEffectiveOrder();
		this.setConditionAndOrder(aCondition, co);
	}

	/**
	 * Set the order, keeping the current condition. If only the by-group count
	 * differs from the effective order, just that count is changed.
	 */
	public void setOrder(@Nullable DataTableOrder aOrder) {
		DataTableOrder effective = this.getEffectiveOrder();
		// If the sort columns are equal and only the by-group count differs, the change becomes a
		// cheap override plus repaint instead of a full data-table update.
		if (aOrder != null && effective != null && Arrays.equals(aOrder.getOrders(), effective.getOrders()) && aOrder.getByGroupCount() != effective.getByGroupCount()) {
			this.setByGroupCount(aOrder.getByGroupCount());
			return;
		}
		ICondition cb = this.table.getModel().getCondition();
		this.setConditionAndOrder(cb, aOrder);
	}

	public void setByGroupCount(int aByGroupCount) {
		// The count before the change is taken from the effective order, so undo restores a
		// pending override rather than the model value. It falls back to 0 when there is no order.
		int before = this.getEffectiveOrder() != null ? this.getEffectiveOrder().getByGroupCount() : 0;
		this.applyByGroupCount(aByGroupCount);
		this.undoManager.addEdit(new ByGroupCountUndoEdit(this, before, aByGroupCount));
	}

	public void applyByGroupCount(int aByGroupCount) {
		this.byGroupCountOverride = aByGroupCount;
		// With no root pane the override still applies. Only the status message is skipped.
		ViewerRootPane vrp = ViewerRootPane.getFor(this).orElse(null);
		if (vrp != null) {
			DataTableOrder effective = this.getEffectiveOrder();
			// The status text is left unchanged when there is no order.
			if (effective != null && !Objects.equals(effective, DataTableOrder.NO_ORDER)) {
				vrp.setStatusText("Order is now: " + effective + ".");
			}
		}
		if (this.table != null) {
			this.table.repaintTable();
		}
		this.fireStateChange();
	}

	public void setConditionAndOrder(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		IUiTableModel m = this.table.getModel();
		ICondition cb = m.getCondition();
		DataTableOrder co = this.getEffectiveOrder();
		this.applyConditionAndOrder(aCondition, aOrder);
		this.undoManager.addEdit(new ConditionAndOrderUndoEdit(this, cb, aCondition, co, aOrder));
	}

	public void applyConditionAndOrder(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		// Remember the currently selected columns and rows to restore selection afterwards.
		int[] selCols = this.table.getSelectedColumns();
		// Only "all rows selected" survives the update. Individual row indices are not restored,
		// since they may point to different rows after filtering or sorting.
		boolean allRowsSelected = this.table.getSelectedRowCount() == this.table.getRowCount();
		// A DataTableOrder with no actual sort columns is a no-op - normalize it to
		// "no order".
		if (aOrder != null && aOrder.getOrderCount() == 0) {
			aOrder = null;
		}
		// Update the table data in a background thread so the UI stays
		// responsive while the condition/order is evaluated.
		IUiTableModel m = this.table.getModel();
		IDataTableRef tbl = Objects.requireNonNull(m.getTable(), "TableView model has no backing data-table ref");
		DataTableOrder effectiveOrder = aOrder != null ? aOrder : DataTableOrder.NO_ORDER;
		ICondition condition = aCondition != null ? aCondition : ConditionTrue.TRUE;
		// The override is clamped to the number of sort columns, so an override of 5 on a
		// two-column order yields a by-group count of 2. Without sort columns the override is
		// dropped, because a NO_ORDER has nothing to group by.
		if (this.byGroupCountOverride >= 0 && effectiveOrder.getOrderCount() > 0) {
			int bgc = Math.min(this.byGroupCountOverride, effectiveOrder.getOrderCount());
			effectiveOrder = effectiveOrder.toBuilder().byGroupCount(bgc).build();
		}
		// The override is cleared before the asynchronous update starts, so the undo edit recorded
		// by setConditionAndOrder and any later getEffectiveOrder call see the model order rather
		// than a stale override.
		this.byGroupCountOverride = TableView.NO_BG_OVERRIDE;
		// A TableView with no ViewerRootPane ancestor cannot apply a condition or order, because
		// the blocking overlay and the executor come from the root pane.
		ViewerRootPane vrp = ViewerRootPane.getFor(this).orElseThrow(() -> new IllegalStateException("TableView is not hosted inside a ViewerRootPane"));
		// Block the view while the update runs.
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(vrp);
		long start = System.currentTimeMillis();
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		DataTableOrder order = effectiveOrder;
		Supplier<IDataTableRef> sup = () -> {
			try {
				IDataTableManager dtm = tbl.getManager();
				return dtm.updateDataTable(tbl, condition, order);
			}
			catch (IOException ex) {
				// Supplier lambda does not declare throws.
				throw new UncheckedIOException(ex);
			}
		};
		// This runs for both success and failure. The view is unblocked first so that a failing
		// setTable still releases the blocking overlay.
		BiFunction<IDataTableRef, Throwable, IDataTableRef> handler = (newTable, ex) -> {
			uvus.setBlocked(false);
			uvus.close();
			if (newTable != null) {
				try {
					m.setTable(newTable);
				}
				catch (IOException ex2) {
					// BiFunction lambda does not declare throws.
					throw new UncheckedIOException(ex2);
				}
				// Column selection is restored only when the new model left no columns selected.
				// The captured indices are view indices and assume the column layout did not
				// change.
				if (this.table.getSelectedColumnCount() == 0) {
					for (int i = 0; i < selCols.length; i++)
						this.table.addColumnSelectionInterval(selCols[i], selCols[i]);
				}
				// A zero-row result skips the restore, because addRowSelectionInterval(0, -1)
				// would be invalid.
				if (allRowsSelected && this.table.getRowCount() > 0) {
					this.table.addRowSelectionInterval(0, this.table.getRowCount() - 1);
				}
				long end = System.currentTimeMillis();
				StringBuilder sb = new StringBuilder();
				sb.append("Display Updated in ").append(end - start).append("ms.");
				if (!Objects.equals(order, DataTableOrder.NO_ORDER)) {
					sb.append(" Order is now: ").append(order).append(".");
				}
				if (!Objects.equals(condition, ConditionTrue.TRUE)) {
					sb.append(" Condition: ").append(condition).append(".");
				}
				vrp.setStatusText(sb.toString());
				this.fireStateChange();
				return newTable;
			}
			else if (ex != null) { 
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
				vrp.setStatusText(ex.getMessage());
			}
			return null;
		};
		// The data-table update runs on the root pane's executor. The handler then runs on the AWT
		// executor, so all Swing and model mutation happens on the event dispatch thread.
		CompletableFuture<IDataTableRef> f = CompletableFuture.supplyAsync(sup, vrp.getExecutor());
		AsyncSupport.fireAndForget(f.handleAsync(handler, AWTExecutor.E));
	}

	/**
	 * Notify the optional state-change listener (fired after data/condition/view
	 * changes). No-op when no listener is attached.
	 */
	void fireStateChange() {
		Runnable l = this.stateChangeListener;
		if (l != null) {
			// A failing listener is logged and not rethrown, so an error in the SQL controller
			// cannot abort the table mutation that fired it.
			try {
				l.run();
			}
			catch (Exception ex) {
				LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
			}
		}
	}

	public static enum ValueDisplayMode {
		NATIVE, FORMATTED, BOTH
	}

	public static enum HeaderDisplayMode {
		NAME, LABEL, NAME_AND_LABEL
	}

	public static enum RowNumberDisplayMode {
		REAL, DISPLAY, REAL_AND_DISPLAY
	}

}
