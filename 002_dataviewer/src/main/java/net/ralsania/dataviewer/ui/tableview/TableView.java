package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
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
import net.ralsania.datatable.manager.Feature;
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
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSupportUi;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseTableKeyUi;
import net.ralsania.dataviewer.ui.libview.LibraryViewController;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.sql.EmptyPlaceholderUiTableModel;
import net.ralsania.dataviewer.ui.sql.SqlEditorPane;
import net.ralsania.dataviewer.ui.sql.TableViewSqlController;
import net.ralsania.dataviewer.ui.support.AbortableViewUiSupport;
import net.ralsania.dataviewer.ui.widgets.LabeledSplitPane;

import org.jspecify.annotations.Nullable;

/**
 * Tabular data view: shows a data table with value/header/row-number display modes, pinned and hidden columns,
 * validation findings and an undo history; optionally hosts an SQL editor pane above the table.
 */
public class TableView extends AbstractView {

	private static final long serialVersionUID = 4281650609842198386L;

	private static final System.Logger LOGGER = System.getLogger(TableView.class.getName());

	/**
	 * Compares by reference with the edit the undo manager would undo next; returns false when the
	 * stack is empty or another edit is on top.
	 */
	public boolean isNextUndo(UndoableEdit aEdit) {
		return notifyingUndoManager.isNextUndo(aEdit);
	}

	/** Notifies listeners that the view state changed. */
	public void notifyViewStateChanged() {
		// Goes through fireStateChange, so the state-change listener, if one is set, runs before
		// the view-state property event is fired.
		fireStateChange();
	}

	/** Preferred height (pixels) of the band above the table (format info, source-changed banner, paging hint). */
	int northBandHeight() {
		return north.getPreferredSize().height;
	}

	/** Preferred height (pixels) of the format-info strip. */
	int formatStripHeight() {
		return formatBand.getPreferredSize().height;
	}

	@Override
	public String viewKind() {
		return "table";
	}

	@Override
	public RegionRole preferredRole() {
		return RegionRole.EDITOR;
	}

	public enum ValueDisplayMode {
		NATIVE, FORMATTED, BOTH
	}

	public enum HeaderDisplayMode {
		NAME, LABEL, NAME_AND_LABEL
	}

	public enum RowNumberDisplayMode {
		REAL, DISPLAY, REAL_AND_DISPLAY
	}

	/**
	 * UndoManager that fires an undo-state change after every change of the undo stack.
	 */
	private final class NotifyingUndoManager extends javax.swing.undo.UndoManager {

		private static final long serialVersionUID = 1L;

		@Override
		public synchronized boolean addEdit(UndoableEdit aEdit) {
			// The undo-state event fires after the super call, so listeners that read canUndo or
			// canRedo see the stack as already changed.
			boolean res = super.addEdit(aEdit);
			fireUndoStateChanged();
			return res;
		}

		@Override
		public synchronized void undo() {
			super.undo();
			fireUndoStateChanged();
		}

		@Override
		public synchronized void redo() {
			super.redo();
			fireUndoStateChanged();
		}

		@Override
		public synchronized void discardAllEdits() {
			super.discardAllEdits();
			fireUndoStateChanged();
		}

		/** Whether {@code aEdit} is the next edit to be undone. */
		synchronized boolean isNextUndo(UndoableEdit aEdit) {
			// editToBeUndone is protected in UndoManager, so this inner subclass exposes the
			// check; the test is reference identity, not equals.
			return (editToBeUndone() == aEdit);
		}
	}

	public static final String PROPERTY_VALUE_DISPLAY_MODE = "valueDisplayMode";

	public static final String PROPERTY_HEADER_DISPLAY_MODE = "headerDisplayMode";

	public static final String PROPERTY_ROW_NUMBER_DISPLAY_MODE = "rowNumberDisplayMode";

	public static final String PROPERTY_SEPARATE_BY_GROUPS = "separateByGroups";

	public static final String PROPERTY_DISPLAY_FINDINGS = "displayFindings";

	/** Fired when the view state changed. */
	public static final String PROPERTY_VIEW_STATE = "viewState";

	/**
	 * Fired with null old and new values, which makes every firing reach listeners; property
	 * change support only suppresses events whose old and new values are non-null and equal.
	 */
	public static final String PROPERTY_UNDO_STATE = "undoState";

	public TableView(IDataTableRef aTable) throws IOException {
		this(aTable, null);
	}

	protected TableView(IDataTableRef aTable, @Nullable Object aOptions) throws IOException {
		// Field initializers run before this body, so this assignment replaces the field's default
		// of true; the IUiTable constructor never assigns the field, so it stays true there
		// whatever aInstallSql is.
		sqlSupported = FeatureGate.isSupported(aTable.getManager(), Feature.SQL);
		// aOptions is passed only to createUiTable; the SQL pane is installed exactly when the
		// manager supports the SQL feature.
		init(createUiTable(aTable, aOptions), sqlSupported);
	}

	/**
	 * Creates the view over an existing {@link IUiTable}; {@code aInstallSql} controls whether the SQL pane is
	 * installed.
	 */
	protected TableView(IUiTable aTable, boolean aInstallSql) {
		init(aTable, aInstallSql);
	}

	/**
	 * Override point called from the constructor; the base version ignores aOptions and wraps the
	 * table ref in a UiTable2.
	 */
	protected IUiTable createUiTable(IDataTableRef aTable, @Nullable Object aOptions) throws IOException {
		return new UiTable2(aTable);
	}

	protected TableViewController createController() {
		return new TableViewController(this);
	}

	private void init(IUiTable aTable, boolean aInstallSql) {
		// The controller is created first; it is later used by ViewTarget.status to set status
		// text.
		controller = createController();
		setLayout(new BorderLayout());
		table = aTable;
		// The UI table gets a back-reference to this view and shares its undo manager, so edits
		// recorded inside the table land on the same stack as the view's own edits.
		table.setTableView(this);
		table.setUndoManager(undoManager);
		// The table component starts in CENTER; installSqlPane later moves it into the lower half
		// of a split pane.
		add(table.asComponent(), BorderLayout.CENTER);
		tiesMarker.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
		// Paging hint is drawn one point smaller than the label's default font and stays hidden
		// until updateTiesMarker finds a hint.
		tiesMarker.setFont(tiesMarker.getFont().deriveFont(tiesMarker.getFont().getSize2D() - 1.0f));
		tiesMarker.setVisible(false);
		formatInfo.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
		manageDictionaries.setVisible(false);
		manageDictionaries.setFocusable(false);
		manageDictionaries.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		formatBand = new JPanel(new BorderLayout());
		formatBand.setOpaque(false);
		formatBand.add(formatInfo, BorderLayout.CENTER);
		formatBand.add(manageDictionaries, BorderLayout.EAST);
		formatBand.setVisible(false);
		// Binds the Manage Dictionaries button lazily, because the root pane that owns the action
		// is only reachable once the view is in a hierarchy.
		addHierarchyListener(attachBinder);
		// From top to bottom the north band holds the format strip (NORTH), the source-changed
		// banner (CENTER) and the paging hint (SOUTH).
		north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(formatBand, BorderLayout.NORTH);
		north.add(tiesMarker, BorderLayout.SOUTH);
		// Must run after table is set, because it adds a focus listener to the table component.
		installSourceChangedBanner();
		north.add(sourceChangedBanner, BorderLayout.CENTER);
		add(north, BorderLayout.NORTH);
		// Runs after formatBand, formatInfo and manageDictionaries are set up, since
		// updateTiesMarker reaches them through updateFormatInfo.
		followModelForTies();
		// Pins restored here record no undo edit, so a freshly opened view starts with an empty
		// undo history.
		restorePinStateFromMemory();
		if (aInstallSql) {
			installSqlPane(AppConfig.get().sqlPaneVisibleDefault.value());
			// installSqlPane has just run for the first time, so the editor pane is expected to be
			// set; the controller is for a library table, unlike emptySqlView.
			sqlController = TableViewSqlController.forLibraryTable(this,
					Objects.requireNonNull(sqlEditorPane, "installSqlPane must set the editor"));
			// The controller's onTableStateChanged becomes the single state-change listener and
			// runs on every fireStateChange.
			setStateChangeListener(sqlController::onTableStateChanged);
			sqlController.initialize();
		}
	}

	/** Pins the columns remembered for this table's URI, if any; records no undo edit. */
	private void restorePinStateFromMemory() {
		// Returns without change when the table has no readable URI, nothing is remembered for it,
		// or the metadata cannot be read yet.
		String uri = getTableUriString();
		if (uri == null) {
			return;
		}
		List<Integer> pinned = PinStateMemory.getInstance().getPinnedModelIndices(uri);
		if ((pinned == null) || pinned.isEmpty()) {
			return;
		}
		DataTableMeta meta;
		try {
			meta = table.getModel().getMetaData();
		} catch (Exception ex) {
			LOGGER.log(Level.DEBUG, "restorePinStateFromMemory: model not ready", ex);
			return;
		}
		if (meta == null) {
			return;
		}
		int colCount = meta.getColumnCount();
		List<DataTableColumnMeta> resolved = new ArrayList<>();
		for (Integer idx : pinned) {
			// Remembered indices outside the current column count are skipped; for example
			// remembered [0, 5, 9] on a 6-column table resolves only columns 0 and 5.
			if ((idx != null) && (idx.intValue() >= 0) && (idx.intValue() < colCount)) {
				try {
					resolved.add(meta.getColumn(idx.intValue()));
				} catch (Exception ex) {
					LOGGER.log(Level.TRACE, "restorePinStateFromMemory: skip column index {0}: {1}", idx, ex.getMessage());
				}
			}
		}
		if (resolved.isEmpty()) {
			return;
		}
		// Goes through the Impl path, so restoring neither adds an undo edit nor writes the pin
		// state back to PinStateMemory.
		applyPinnedColumnsImpl(resolved);
	}

	/** Like {@link #setPinnedColumns(List)}, but without undo edit and without remembering the pin state. */
	private void applyPinnedColumnsImpl(List<DataTableColumnMeta> aPinned) {
		// Pinned columns follow the order of aPinned and must be visible; every other visible
		// column stays in the main group in its current order. For example visible model indices
		// [3, 1, 4, 2] with aPinned [4, 7] give pinned [4] and main [3, 1, 2], since column 7 is
		// not visible.
		Set<Integer> pinModelIdx = new HashSet<>();
		for (DataTableColumnMeta cm : aPinned) {
			pinModelIdx.add(cm.getIndex());
		}
		List<TableColumn> visible = table.getVisibleColumns();
		Map<Integer, TableColumn> visibleByIdx = new HashMap<>();
		for (TableColumn tc : visible) {
			visibleByIdx.put(tc.getModelIndex(), tc);
		}
		List<TableColumn> newPinned = new ArrayList<>();
		for (DataTableColumnMeta cm : aPinned) {
			TableColumn tc = visibleByIdx.get(cm.getIndex());
			if (tc != null) {
				newPinned.add(tc);
			}
		}
		List<TableColumn> newMain = new ArrayList<>();
		for (TableColumn tc : visible) {
			if (!pinModelIdx.contains(tc.getModelIndex())) {
				newMain.add(tc);
			}
		}
		// Applies directly through the Impl method, so no validation of pinned space is done here
		// and no undo edit is made.
		setVisibleColumnsImpl(newPinned, newMain);
	}

	/** Creates an empty view with a pinned-open SQL pane whose results come from {@code aLibrary}. */
	public static TableView emptySqlView(IDataTableLibraryRef aLibrary) {
		// A placeholder model stands in until replaceTable swaps in an AsyncUiTableModel for the
		// first SQL result.
		UiTable2 placeholder = new UiTable2(new EmptyPlaceholderUiTableModel());
		// aInstallSql is false so init does not create the library-table SQL controller; the
		// result controller is set up below instead.
		TableView tv = new TableView(placeholder, false);
		// Shown open from the start; marking it pinned afterwards makes setSqlPaneVisible ignore
		// hide requests.
		tv.installSqlPane(true);
		tv.sqlController = TableViewSqlController.forSqlResult(tv,
				Objects.requireNonNull(tv.sqlEditorPane, "installSqlPane must set the editor"), aLibrary);
		tv.sqlPanePinned = true;
		// The listener must be set before initialize so state changes during initialization
		// already reach the controller.
		tv.setStateChangeListener(tv.sqlController::onTableStateChanged);
		tv.sqlController.initialize();
		return tv;
	}

	/** Puts an SQL editor above the table in a split pane; does nothing when already installed. */
	private void installSqlPane(boolean aVisible) {
		if (sqlEditorPane != null) {
			return;
		}
		// The table component is moved out of CENTER into the lower half of the split pane, which
		// then takes CENTER.
		remove(table.asComponent());
		sqlEditorPane = new SqlEditorPane();
		splitPane = new LabeledSplitPane(JSplitPane.VERTICAL_SPLIT, sqlEditorPane, table.asComponent(), "SQL", "Table");
		splitPane.setOneTouchExpandable(true);
		splitPane.setContinuousLayout(true);
		// A weight of 0.25 gives the SQL pane a quarter of any extra height; 0.0 keeps a collapsed
		// pane at zero when the view grows.
		splitPane.setResizeWeight(aVisible ? 0.25 : 0.0);
		// The stored divider location, or 150 pixels when none is stored; it is remembered as the
		// last location even when the pane starts collapsed.
		int divider = AppConfig.get().sqlPaneDividerLocation.getOrDefault(150);
		splitPane.setDividerLocation(aVisible ? divider : 0);
		// Setting the last divider location gives the one-touch expand control a size to return to
		// from the collapsed state.
		splitPane.setLastDividerLocation(divider);
		splitPane.addPropertyChangeListener("dividerLocation", event -> {
			// Locations up to COLLAPSED_THRESHOLD count as collapsed: dragging to 12 keeps the
			// stored value, dragging to 180 stores 180.
			int loc = splitPane.getDividerLocation();
			// a collapsed pane is not remembered
			if (loc > COLLAPSED_THRESHOLD) {
				AppConfig.get().sqlPaneDividerLocation.set(loc);
			}
		});
		add(splitPane, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public boolean isSqlPaneInstalled() {
		return sqlEditorPane != null;
	}

	/** Shows or collapses the SQL pane; ignored for pinned panes and when no pane is installed. */
	public void setSqlPaneVisible(boolean aVisible) {
		// Pinned panes (SQL result views) and views without a pane ignore the call.
		if (sqlPanePinned || (sqlEditorPane == null)) {
			return;
		}
		if (aVisible) {
			// Reopens at the stored divider location, or 200 pixels when none is stored.
			int divider = AppConfig.get().sqlPaneDividerLocation.getOrDefault(200);
			splitPane.setDividerLocation(divider);
			splitPane.setResizeWeight(0.25);
		} else {
			splitPane.setDividerLocation(0);
			splitPane.setResizeWeight(0.0);
		}
	}

	public boolean isSqlPaneVisible() {
		// A divider at or below 20 pixels counts as hidden, so a pane dragged nearly shut reports
		// false.
		return (sqlEditorPane != null) && (splitPane != null) && (splitPane.getDividerLocation() > COLLAPSED_THRESHOLD);
	}

	public boolean isSqlPaneAvailable() {
		// Reflects the manager's SQL feature as checked in the constructor; views built from an
		// IUiTable report true.
		return sqlSupported;
	}

	/**
	 * Divider location in pixels at or below which the SQL pane counts as collapsed and its
	 * location is not stored.
	 */
	private static final int COLLAPSED_THRESHOLD = 20;

	/**
	 * The three display modes start from the application config each time a view is created; later
	 * changes stay local to this view.
	 */
	private ValueDisplayMode valueDisplayMode = AppConfig.get().getValueDisplayMode();

	private HeaderDisplayMode headerDisplayMode = AppConfig.get().getHeaderDisplayMode();

	private RowNumberDisplayMode rowNumberDisplayMode = AppConfig.get().getRowNumberDisplayMode();

	private boolean separateByGroups = true;

	private boolean displayFindings = true;

	/** The unfiltered report as set via {@link #setFindings}. */
	private transient @Nullable MemberFindingReport rawFindings;

	/** The effective findings: {@link #rawFindings} restricted to the highlight filter, if one is set. Null when {@link #rawFindings} is null. */
	private transient @Nullable MemberFindingReport findings;

	/**
	 * Beans for findings that have no row, built in setFindingsInternal; each is tested against a
	 * single row to attach row-independent findings to it.
	 */
	private transient @Nullable List<FindingConditionBean> findCondBeans;

	/**
	 * Combined condition built from all visible findings; isFindingAtRow uses it for rows without
	 * direct findings.
	 */
	private transient @Nullable ICondition findingsCondition;

	/**
	 * Beans indexed by each column name they name; hasFindingsAtCell matches upper-cased (root
	 * locale) column names against these keys.
	 */
	private transient @Nullable Map<String, List<FindingConditionBean>> condBeansByColumn;

	private transient @Nullable ConditionSupport cachedCondSupport;

	/**
	 * Access-ordered map (third constructor argument true) that drops its eldest entry once it
	 * holds more than 2048 rows, so it acts as an LRU cache of hit columns keyed by real row
	 * index; setFindingsInternal clears it.
	 */
	private final transient Map<Integer, Set<String>> findCondColsByRowCache = new LinkedHashMap<Integer, Set<String>>(256, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Set<String>> aEldest) {
			return size() > 2048;
		}
	};

	/**
	 * LRU cache of at most 2048 real row indices telling whether findingsCondition applies to that
	 * row; cleared with each findings change.
	 */
	private final transient Map<Integer, Boolean> findingsCondByRowCache = new LinkedHashMap<Integer, Boolean>(256, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> aEldest) {
			return size() > 2048;
		}
	};

	/**
	 * Sorted, distinct model column indices that have findings; the sort is required by the binary
	 * search in isFindingAtColumn.
	 */
	private int @Nullable [] columnsWithFindings;

	/** Visible cells from the {@link ReportHighlightBus}; null means no filter. */
	private transient @Nullable Set<CellKey> highlightVisible;

	/** Member name the highlight filter applies to. */
	@Nullable
	private String highlightMember;

	/**
	 * A negative value means no override; applyConditionAndOrder consumes it and resets it to -1.
	 */
	private int byGroupCountOverride = -1;

	private transient IUiTable table;

	private transient @Nullable ILibraryMemberRef member;

	/**
	 * Library URI under which the highlight listener is registered on the ReportHighlightBus; null
	 * disables highlight linking.
	 */
	private @Nullable String libraryUri;

	private transient @Nullable ReportHighlightListener highlightListener;

	private transient TableViewController controller;

	private @Nullable SqlEditorPane sqlEditorPane;

	/** SQL pane controller; null when no SQL pane is installed. */
	private transient @Nullable TableViewSqlController sqlController;

	/** True for SQL result views, whose SQL pane cannot be hidden. */
	private boolean sqlPanePinned;

	/**
	 * The same object is held twice: typed as NotifyingUndoManager for isNextUndo and as
	 * UndoManager for the general undo calls.
	 */
	private final NotifyingUndoManager notifyingUndoManager = new NotifyingUndoManager();

	private final UndoManager undoManager = notifyingUndoManager;

	/**
	 * Single slot; setting a new listener replaces the old one.
	 */
	private transient @Nullable Runnable stateChangeListener;

	@Getter
	@Setter
	private transient ContextMenuPresenter contextMenuPresenter;

	public void setHighlightFilter(@Nullable Set<CellKey> aVisible, @Nullable String aMemberName) {
		// A null aVisible removes the filter; the effective findings and all derived caches are
		// rebuilt before the repaint.
		highlightVisible = aVisible;
		highlightMember = aMemberName;
		refreshFindingsView();
		if (table != null) {
			table.repaintTable();
		}
	}

	/** Re-derives the effective {@link #findings} from {@link #rawFindings} and the current highlight filter. */
	private void refreshFindingsView() {
		// The effective report is the raw one unless both a raw report and a filter are present.
		MemberFindingReport effective = rawFindings;
		if ((rawFindings != null) && (highlightVisible != null)) {
			effective = new FilteredMemberFindingReport(rawFindings, highlightMember, highlightVisible);
		}
		setFindingsInternal(effective);
	}

	/**
	 * Unlike a highlight filter change, a new report also fires a view-state change.
	 */
	public void setFindings(@Nullable MemberFindingReport aFindings) {
		rawFindings = aFindings;
		refreshFindingsView();
		fireViewStateChanged();
	}

	/** True when a report is set and it has a member. */
	public boolean hasValidationReport() {
		return (rawFindings != null) && (rawFindings.getMember() != null);
	}

	private void setFindingsInternal(@Nullable MemberFindingReport aFindings) {
		findings = aFindings;
		// All derived state is reset first, so a null report or a missing table leaves no stale
		// conditions or cached rows behind.
		findingsCondition = null;
		findCondBeans = null;
		condBeansByColumn = null;
		cachedCondSupport = null;
		findCondColsByRowCache.clear();
		findingsCondByRowCache.clear();
		if ((findings != null) && (table != null)) {
			// A failure is logged and leaves the fields not yet built at null, so the row and cell
			// queries fall back to direct findings only.
			try {
				FindingConditionBuilder fcb = new FindingConditionBuilder(table.getModel().getMetaData());
				List<ValidationFinding> visibleFindings = collectVisibleFindings(findings);
				// The combined condition covers row findings and findings without a row, while the
				// beans are built only from findings without a row; null beans are dropped.
				findingsCondition = fcb.build(visibleFindings);
				findCondBeans = findings.getNoneRowFindings().map(fcb::buildToBean).filter(Objects::nonNull).toList();
				condBeansByColumn = indexCondBeansByColumn(findCondBeans);
				cachedCondSupport = new ConditionSupport(table.getModel().getMetaData());
			} catch (Exception ex) {
				LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			}
		}
		// Computed outside the try block, so columns with findings are marked even when building
		// the conditions failed. Variables without a column are dropped: findings on AGE (index
		// 4), SEX (index 2) and an unknown name give [2, 4].
		if ((findings != null) && (table != null)) {
			DataTableMeta m = table.getModel().getMetaData();
			columnsWithFindings = findings.getVariablesWithFindings().stream().map(m::getOptionalColumn).filter(Objects::nonNull)
					.mapToInt(DataTableColumnMeta::getIndex).sorted().distinct().toArray();
		} else {
			// An empty array rather than null keeps isFindingAtColumn false without a separate
			// check.
			columnsWithFindings = new int[0];
		}
		if (table != null) {
			table.repaintTable();
		}
	}

	public boolean isFindingAtRow(long aViewRow) {
		if ((findings == null) || (table == null)) {
			return false;
		}
		// Maps the view row through sorting to the model row and then to the real row index, which
		// is the key findings use.
		int mrow = table.convertRowIndexToModel((int) aViewRow);
		int rowIdx = (int) table.getModel().getRealRowIndex(mrow);
		if (findings.containsFindingsForRow(rowIdx)) {
			return true;
		}
		// Rows without direct findings may still match a row-independent finding condition; the
		// result is cached whether true or false, but not for a row that is not loaded yet.
		if (findingsCondition != null && cachedCondSupport != null) {
			// A cached value, true or false, answers repeated paint calls for the same row without
			// evaluating the condition again.
			Boolean cached = findingsCondByRowCache.get(rowIdx);
			if (cached != null) {
				return cached;
			}
			IDataTableRow row = table.getModel().getRow(mrow);
			if (row == null) {
				return false;
			}
			boolean result = cachedCondSupport.applies(findingsCondition, row);
			findingsCondByRowCache.put(rowIdx, result);
			if (result) {
				return true;
			}
		}
		return false;
	}

	public boolean isFindingAtColumn(int aModelColumn) {
		// Binary search relies on columnsWithFindings being sorted, which setFindingsInternal
		// guarantees.
		return (columnsWithFindings != null) && (Arrays.binarySearch(columnsWithFindings, aModelColumn) >= 0);
	}

	public boolean isFindingAtColumn(String aColumn) {
		// Looks up the report directly by column name; condition-based findings are not considered
		// here.
		return (findings != null) && findings.containsFindingsForVariable(aColumn);
	}

	public Supplier<List<ValidationFinding>> findingsLookupForRow(int aModelRow) {
		// Fields are copied into locals, so the supplier keeps using the report and beans of this
		// call even if findings change before it runs.
		MemberFindingReport report = findings;
		IUiTable t = table;
		if ((report == null) || (t == null)) {
			return List::of;
		}
		int rowIdx = (int) t.getModel().getRealRowIndex(aModelRow);
		List<FindingConditionBean> beans = findCondBeans;
		ConditionSupport condSupport = cachedCondSupport;
		// The row is fetched now, not inside the supplier; a row that is not loaded makes the
		// supplier return direct findings only.
		IDataTableRow row = ((beans != null) && (condSupport != null)) ? t.getModel().getRow(aModelRow) : null;
		if ((beans == null) || (condSupport == null) || (row == null)) {
			return () -> report.getFindingsForRow(rowIdx).toList();
		}
		return () -> {
			// Direct findings for the real row come first, followed by each row-independent
			// finding whose condition applies to this row.
			List<ValidationFinding> out = new ArrayList<>(report.getFindingsForRow(rowIdx).toList());
			beans.stream().filter(condBean -> condSupport.applies(condBean.getCondition(), row)).map(FindingConditionBean::getFinding).forEach(out::add);
			return out;
		};
	}

	public Stream<ValidationFinding> getFindingsForColumn(String aColumnName) {
		MemberFindingReport report = findings;
		if (report == null) {
			return Stream.empty();
		}
		// Direct findings for the variable only; condition-based findings are not included.
		return report.getFindingsForVariable(aColumnName).stream();
	}

	public boolean hasFindingsAtCell(DataTableColumnMeta aColumn, int aModelRow) {
		if ((findings == null) || (table == null)) {
			return false;
		}
		String colName = aColumn.getName();
		int rowIdx = (int) table.getModel().getRealRowIndex(aModelRow);
		// A direct finding on the cell wins without touching conditions or caches.
		if (findings.findFindingForCell(colName, rowIdx) != null) {
			return true;
		}
		if ((condBeansByColumn == null) || condBeansByColumn.isEmpty() || (cachedCondSupport == null)) {
			return false;
		}
		Set<String> hitColumns = findCondHitColumnsForRow(aModelRow, rowIdx);
		// Column names are compared upper-cased; for example a column named age matches a bean
		// indexed under AGE when its condition applies to the row.
		return (hitColumns != null) && hitColumns.contains(colName.toUpperCase(Locale.ROOT));
	}

	/** Columns whose finding conditions apply to the row, cached per real row index; null when the row or the conditions are unavailable. */
	private @Nullable Set<String> findCondHitColumnsForRow(int aModelRow, int aRealRowIdx) {
		// A cached empty set stands for a row with no hits, so such rows are also evaluated only
		// once.
		Set<String> cached = findCondColsByRowCache.get(aRealRowIdx);
		if (cached != null) {
			return cached;
		}
		// table is used without a null check; the caller has already checked it. A row that is not
		// loaded returns null and is not cached.
		IDataTableRow row = table.getModel().getRow(aModelRow);
		if ((row == null) || (condBeansByColumn == null) || (cachedCondSupport == null)) {
			return null;
		}
		Set<String> hit = null;
		for (Map.Entry<String, List<FindingConditionBean>> entry : condBeansByColumn.entrySet()) {
			List<FindingConditionBean> beans = entry.getValue();
			int n = beans.size();
			for (int i = 0; i < n; i++) {
				if (cachedCondSupport.applies(beans.get(i).getCondition(), row)) {
					if (hit == null) {
						hit = new HashSet<>();
					}
					hit.add(entry.getKey());
					// One applying bean is enough to mark the column, so the remaining beans of
					// that column are skipped.
					break;
				}
			}
		}
		Set<String> result = (hit != null) ? hit : Collections.emptySet();
		findCondColsByRowCache.put(aRealRowIdx, result);
		return result;
	}

	/** Collects the distinct findings of the report: row findings first, then findings without a row. */
	private static List<ValidationFinding> collectVisibleFindings(MemberFindingReport aReport) {
		// Deduplication uses ValidationFinding equality; a finding reported for rows 3 and 7 is
		// added once, in the position of its first appearance.
		Set<ValidationFinding> seen = new HashSet<>();
		List<ValidationFinding> out = new ArrayList<>();
		for (long row : aReport.getRowsWithFindings()) {
			aReport.getFindingsForRow(row).forEach(f -> {
				if (seen.add(f)) {
					out.add(f);
				}
			});
		}
		aReport.getNoneRowFindings().forEach(f -> {
			if (seen.add(f)) {
				out.add(f);
			}
		});
		return out;
	}

	private static Map<String, java.util.List<FindingConditionBean>> indexCondBeansByColumn(java.util.List<FindingConditionBean> aBeans) {
		// Null or empty input yields an empty map; a bean naming several columns is indexed under
		// each of them, and the result is an unmodifiable copy.
		if ((aBeans == null) || aBeans.isEmpty()) {
			return Map.of();
		}
		Map<String, java.util.List<FindingConditionBean>> out = new HashMap<>();
		for (FindingConditionBean bean : aBeans) {
			for (String col : bean.getColumns()) {
				out.computeIfAbsent(col, s -> new java.util.ArrayList<>()).add(bean);
			}
		}
		return java.util.Map.copyOf(out);
	}

	public boolean isMergedColumn(DataTableColumnMeta aColumn) {
		// A column counts as merged when its metadata has a MERGED_FROM entry; a null column is
		// not merged.
		return (aColumn != null) && (aColumn.getMetaData("MERGED_FROM") != null);
	}

	public boolean isCategoricalFormatAt(int aViewColumn) {
		// View column order can differ from model order, so the index is converted first; a
		// negative model index yields false.
		int midx = table.convertColumnIndexToModel(aViewColumn);
		return (midx >= 0) && table.getModel().isCategoricalVariable(midx);
	}

	public @Nullable IDataTableRef getDataTable() {
		return table.getModel().getTable();
	}

	public DataTableMeta getDataTableMeta() {
		return table.getModel().getMetaData();
	}

	public void setDataTable(IDataTableRef aTable) throws IOException {
		table.getModel().setTable(aTable);
	}

	/**
	 * If the model is a placeholder, swaps in a new async model for the given table; otherwise sets the table on
	 * the current model.
	 */
	public void replaceTable(IDataTableRef aTable) throws IOException {
		var current = table.getModel();
		// Only a placeholder model is replaced; a real model keeps its identity and just reloads
		// the new table ref.
		if (current instanceof EmptyPlaceholderUiTableModel) {
			AsyncUiTableModel newModel = new AsyncUiTableModel(aTable);
			table.swapModel(newModel);
			// The new model object needs fresh column sizes and a ties listener, which
			// followModelForTies moves from the placeholder to it.
			table.autoSizeColumns(true);
			followModelForTies();
		} else {
			current.setTable(aTable);
		}
	}

	public javax.swing.Icon getViewIcon() {
		try {
			DataTableMeta meta = table.getModel().getMetaData();
			// Falls back to the generic table icon when there is no URI or the metadata cannot be
			// read.
			if (meta.getTableURI() != null) {
				String uri = meta.getTableURI().toString();
				return IconRegistry.getInstance().getIconForUri(uri);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.DEBUG, ex.getMessage(), ex);
		}
		return IconRegistry.getInstance().getIconForName("table");
	}

	public String getViewToolTipText() {
		ToolTipBuilder ttb = new ToolTipBuilder();
		DataTableMeta m = getDataTableMeta();
		ttb.append(m);
		ttb.appendOpt("Marked key", DatabaseTableKeyUi.userKeyState(m));
		MemberFindingReport tfr = getFindings();
		if (tfr != null) {
			ttb.appendLine();
			ttb.appendFindingStats(tfr);
			// Adds at most 10 row-independent findings, and only those none of whose variable
			// names is a column of this table.
			tfr.getNoneRowFindings().filter(vf -> noVariableAvailable(vf, m)).limit(10).forEach(vf -> ttb.appendLine().append(vf));
		}
		return ttb.build();
	}

	private boolean noVariableAvailable(ValidationFinding aValFinding, DataTableMeta aMeta) {
		// A finding with no variable names also returns true, as the loop never runs.
		for (String name : aValFinding.getLocation().getVariableNames()) {
			if (aMeta.getColumnIndex(name) >= 0) {
				return false;
			}
		}
		return true;
	}

	public boolean canUndo() {
		return undoManager.canUndo();
	}

	public void undo() {
		// UndoManager throws CannotUndoException when nothing can be undone, so the guard makes
		// the call a no-op instead.
		if (undoManager.canUndo()) {
			undoManager.undo();
		}
	}

	public boolean canRedo() {
		return undoManager.canRedo();
	}

	public void redo() {
		// Same guard for redo, avoiding CannotRedoException.
		if (undoManager.canRedo()) {
			undoManager.redo();
		}
	}

	public void addUndoableEdit(UndoableEdit aEdit) {
		undoManager.addEdit(aEdit);
	}

	public void setValueDisplayMode(ValueDisplayMode aMode) {
		// The old mode is captured before applying so the edit can restore it; the same pattern is
		// used by the header and row-number setters.
		ValueDisplayMode oldMode = valueDisplayMode;
		setValueDisplayModeImpl(aMode);
		undoManager.addEdit(new ValueDisplayModeUndoEdit(this, oldMode, aMode));
	}

	public void setValueDisplayModeImpl(ValueDisplayMode aMode) {
		// Returns before firing when nothing changes, so no property event or repaint happens for
		// the same mode.
		if (valueDisplayMode == aMode) {
			return;
		}
		ValueDisplayMode oldMode = valueDisplayMode;
		valueDisplayMode = aMode;
		firePropertyChange(PROPERTY_VALUE_DISPLAY_MODE, oldMode, valueDisplayMode);
		if (table != null) {
			table.repaintTable();
		}
	}

	public void setHeaderDisplayMode(HeaderDisplayMode aMode) {
		HeaderDisplayMode oldMode = headerDisplayMode;
		// Records a HeaderDisplayModeUndoEdit holding the previous and the new mode.
		setHeaderDisplayModeImpl(aMode);
		undoManager.addEdit(new HeaderDisplayModeUndoEdit(this, oldMode, aMode));
	}

	public void setHeaderDisplayModeImpl(HeaderDisplayMode aMode) {
		if (headerDisplayMode == aMode) {
			return;
		}
		HeaderDisplayMode oldMode = headerDisplayMode;
		headerDisplayMode = aMode;
		firePropertyChange(PROPERTY_HEADER_DISPLAY_MODE, oldMode, headerDisplayMode);
		if (table != null) {
			table.repaintTable();
		}
	}

	public void setRowNumberDisplayMode(RowNumberDisplayMode aMode) {
		RowNumberDisplayMode oldMode = rowNumberDisplayMode;
		// Records a RowNumberDisplayModeUndoEdit holding the previous and the new mode.
		setRowNumberDisplayModeImpl(aMode);
		undoManager.addEdit(new RowNumberDisplayModeUndoEdit(this, oldMode, aMode));
	}

	public void setRowNumberDisplayModeImpl(RowNumberDisplayMode aMode) {
		if (rowNumberDisplayMode == aMode) {
			return;
		}
		RowNumberDisplayMode oldMode = rowNumberDisplayMode;
		rowNumberDisplayMode = aMode;
		firePropertyChange(PROPERTY_ROW_NUMBER_DISPLAY_MODE, oldMode, rowNumberDisplayMode);
	}

	public void setSeparateByGroups(boolean aValue) {
		// Toggling group separation or findings display fires a property change and repaints, but
		// records no undo edit.
		if (separateByGroups == aValue) {
			return;
		}
		boolean old = separateByGroups;
		separateByGroups = aValue;
		firePropertyChange(PROPERTY_SEPARATE_BY_GROUPS, old, aValue);
		if (table != null) {
			table.repaintTable();
		}
	}

	public void setDisplayFindings(boolean aValue) {
		if (displayFindings == aValue) {
			return;
		}
		boolean old = displayFindings;
		displayFindings = aValue;
		firePropertyChange(PROPERTY_DISPLAY_FINDINGS, old, aValue);
		if (table != null) {
			table.repaintTable();
		}
	}

	public java.util.List<TableColumn> getVisibleColumns() {
		return table.getVisibleColumns();
	}

	public java.util.List<TableColumn> getPinnedColumns() {
		return table.getPinnedColumns();
	}

	public java.util.List<TableColumn> getMainColumns() {
		return table.getMainColumns();
	}

	public Stream<TableColumn> getHiddenColumns() {
		return table.getHiddenColumns();
	}

	public java.util.List<TableColumn> getAllColumns() {
		return table.getAllColumns();
	}

	public boolean isColumnHidden(DataTableColumnMeta aColumn) {
		return table.isColumnHidden(aColumn);
	}

	public @Nullable TableColumn getTableColumnFor(DataTableColumnMeta aColumn) {
		return table.getTableColumnFor(aColumn);
	}

	public void setAllColumnsVisible() {
		// All columns are requested, so every currently pinned column stays pinned and the rest
		// form the main group in getAllColumns order.
		setVisibleColumns(getAllColumns());
	}

	// Currently pinned columns that are still requested stay pinned; all other requested columns form the main
	// group in the requested order.
	public void setVisibleColumns(java.util.List<TableColumn> aColumns) {
		// For example pinned [A(0)] and a request of [C(2), A(0), B(1)] give pinned [A] and main
		// [C, B]; a pinned column missing from the request is unpinned.
		java.util.Set<Integer> requestedIdx = new HashSet<>();
		for (TableColumn tc : aColumns) {
			requestedIdx.add(tc.getModelIndex());
		}
		java.util.List<TableColumn> currentPinned = getPinnedColumns();
		java.util.List<TableColumn> newPinned = new java.util.ArrayList<>(currentPinned.size());
		java.util.Set<Integer> newPinnedIdx = new HashSet<>();
		for (TableColumn tc : currentPinned) {
			if (requestedIdx.contains(tc.getModelIndex())) {
				newPinned.add(tc);
				newPinnedIdx.add(tc.getModelIndex());
			}
		}
		java.util.List<TableColumn> mainOnly = new java.util.ArrayList<>(aColumns.size());
		for (TableColumn tc : aColumns) {
			if (!newPinnedIdx.contains(tc.getModelIndex())) {
				mainOnly.add(tc);
			}
		}
		setVisibleColumns(newPinned, mainOnly);
	}

	/** Sets the pinned and the main columns in the given orders; records an undo edit. */
	public void setVisibleColumns(java.util.List<TableColumn> aPinned, java.util.List<TableColumn> aMain) {
		// Validation runs before anything is captured or applied, so a rejected pinned layout
		// changes nothing and records no edit.
		table.validatePinnedSpaceOrThrow(aPinned);
		java.util.List<TableColumn> oldPinned = table.getPinnedColumns();
		java.util.List<TableColumn> oldMain = table.getMainColumns();
		setVisibleColumnsImpl(aPinned, aMain);
		// The edit holds both the old and new pinned and main lists so undo and redo can apply
		// either layout.
		undoManager.addEdit(new VisibleColumnsUndoableEdit(this, oldPinned, oldMain, aPinned, aMain));
	}

	/** Applies the pinned and main columns without recording an undo edit. */
	public void setVisibleColumnsImpl(java.util.List<TableColumn> aPinned, java.util.List<TableColumn> aMain) {
		table.applyVisibleColumns(aPinned, aMain);
		// fireStateChange runs the state-change listener and then fires the view-state event and
		// touches action enablement.
		fireStateChange();
	}

	/** Pins the given visible columns in the given order, the other visible columns form the main group; records an undo edit and remembers the pin state. */
	public void setPinnedColumns(java.util.List<DataTableColumnMeta> aPinned) {
		// Same resolution as applyPinnedColumnsImpl, but applied through setVisibleColumns, so it
		// is validated and undoable.
		java.util.Set<Integer> pinModelIdx = new HashSet<>();
		for (DataTableColumnMeta cm : aPinned) {
			pinModelIdx.add(cm.getIndex());
		}
		java.util.List<TableColumn> visible = table.getVisibleColumns();
		java.util.Map<Integer, TableColumn> visibleByIdx = new HashMap<>();
		for (TableColumn tc : visible) {
			visibleByIdx.put(tc.getModelIndex(), tc);
		}
		java.util.List<TableColumn> newPinned = new java.util.ArrayList<>();
		for (DataTableColumnMeta cm : aPinned) {
			TableColumn tc = visibleByIdx.get(cm.getIndex());
			if (tc != null) {
				newPinned.add(tc);
			}
		}
		java.util.List<TableColumn> newMain = new java.util.ArrayList<>();
		for (TableColumn tc : visible) {
			if (!pinModelIdx.contains(tc.getModelIndex())) {
				newMain.add(tc);
			}
		}
		setVisibleColumns(newPinned, newMain);
		// Stores the pinned columns actually applied, which can be fewer than requested when some
		// of them were not visible.
		persistPinStateForCurrentLayout();
	}

	/** Writes the current pinned columns to {@link PinStateMemory} under the table's URI. */
	public void persistPinStateForCurrentLayout() {
		String uri = getTableUriString();
		if (uri == null) {
			return;
		}
		// Stored as model indices in pinned order, the form restorePinStateFromMemory reads back.
		java.util.List<Integer> idx = getPinnedColumns().stream().map(TableColumn::getModelIndex).toList();
		PinStateMemory.getInstance().setPinnedModelIndices(uri, idx);
	}

	public void resetColumnOrder() {
		java.util.List<TableColumn> cols = table.getVisibleColumns();
		// Sorts by model index ascending; setVisibleColumns then keeps pinned columns pinned and
		// puts the rest in model order.
		cols.sort((c1, c2) -> c1.getModelIndex() - c2.getModelIndex());
		setVisibleColumns(cols);
	}

	/** URI of the backing table, or null when there is none or it cannot be read. */
	private @Nullable String getTableUriString() {
		// Any exception while reading the model or metadata is treated as no URI.
		try {
			if ((table == null) || (table.getModel() == null)) {
				return null;
			}
			DataTableMeta meta = table.getModel().getMetaData();
			if ((meta == null) || (meta.getTableURI() == null)) {
				return null;
			}
			return meta.getTableURI().toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The model's order with the by-group count override applied. */
	public @Nullable DataTableOrder getEffectiveOrder() {
		// For example a model order with two keys and by-group count 0 plus an override of 1
		// yields a copy with count 1; with no override the model's order is returned as is.
		if (table == null) {
			return null;
		}
		DataTableOrder order = table.getModel().getOrder();
		if ((byGroupCountOverride >= 0) && (order != null) && (order.getByGroupCount() != byGroupCountOverride)) {
			return order.toBuilder().byGroupCount(byGroupCountOverride).build();
		}
		return order;
	}

	public void setCondition(@Nullable ICondition aCondition) {
		var co = getEffectiveOrder(); // keeps the by-group count override
		setConditionAndOrder(aCondition, co);
	}

	public void setOrder(@Nullable DataTableOrder aOrder) {
		// When only the by-group count differs, adjust the grouping without reloading the table.
		var effective = getEffectiveOrder();
		// For example current keys [X ascending, Y descending] with count 0 and a new order with
		// the same keys and count 1 only changes the grouping, without a reload.
		if ((aOrder != null) && (effective != null) && Arrays.equals(aOrder.getOrders(), effective.getOrders()) && (aOrder.getByGroupCount() != effective.getByGroupCount())) {
			setByGroupCount(aOrder.getByGroupCount());
			return;
		}
		// The model's current condition is kept; only the order changes.
		ICondition cb = table.getModel().getCondition();
		setConditionAndOrder(cb, aOrder);
	}

	/** Changes the by-group count only; records an undo edit. */
	public void setByGroupCount(int aByGroupCount) {
		// The previous count is 0 when there is no order.
		int before = (getEffectiveOrder() != null) ? getEffectiveOrder().getByGroupCount() : 0;
		applyByGroupCount(aByGroupCount);
		undoManager.addEdit(new net.ralsania.dataviewer.ui.tableview.ByGroupCountUndoEdit(this, before, aByGroupCount));
	}

	/** Applies the by-group count without recording an undo edit. */
	public void applyByGroupCount(int aByGroupCount) {
		// The override takes effect at once through getEffectiveOrder and is consumed by the next
		// reload in applyConditionAndOrder.
		byGroupCountOverride = aByGroupCount;
		var vrp = net.ralsania.dataviewer.ui.ViewerRootPane.getFor(this).orElse(null);
		if (vrp != null) {
			var effective = getEffectiveOrder();
			// Status text is written only when hosted in a root pane and an actual order exists.
			if ((effective != null) && !Objects.equals(effective, DataTableOrder.NO_ORDER)) {
				vrp.setStatusText("Order is now: " + net.ralsania.dataviewer.ui.OrderText.of(effective) + ".");
			}
		}
		if (table != null) {
			table.repaintTable();
		}
		fireStateChange();
	}

	/** Applies condition and order; records an undo edit. */
	public void setConditionAndOrder(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		var m = table.getModel();
		// Old condition and effective order, including any override, are captured before applying,
		// so undo restores the grouping as well.
		ICondition cb = m.getCondition();
		var co = getEffectiveOrder();
		applyConditionAndOrder(aCondition, aOrder);
		undoManager.addEdit(new ConditionAndOrderUndoEdit(this, cb, aCondition, co, aOrder));
	}

	/** Reloads the table with the condition and order in the background; records no undo edit. */
	public void applyConditionAndOrder(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		// Selection is captured before the reload so it can be restored afterwards; an empty table
		// counts as all rows selected, since 0 equals 0.
		final int[] selCols = table.getSelectedColumns();
		boolean allRowsSelected = table.getSelectedRowCount() == table.getRowCount();
		// An order without keys is treated like no order at all.
		if (aOrder != null && aOrder.getOrderCount() == 0) {
			aOrder = null;
		}
		var m = table.getModel();
		final var tbl = java.util.Objects.requireNonNull(m.getTable(), "TableView model has no backing data-table ref");
		DataTableOrder order = (aOrder != null) ? aOrder : DataTableOrder.NO_ORDER;
		final ICondition condition = (aCondition != null) ? aCondition : ConditionTrue.TRUE;
		// The override is clamped to the number of order keys: an override of 3 with 2 keys gives
		// 2; with no keys it is dropped.
		if ((byGroupCountOverride >= 0) && (order.getOrderCount() > 0)) {
			int bgc = Math.min(byGroupCountOverride, order.getOrderCount());
			order = order.toBuilder().byGroupCount(bgc).build();
		}
		byGroupCountOverride = -1; // the override applies only to this reload
		// Precondition: the view must sit inside a ViewerRootPane, otherwise this throws before
		// any work is submitted.
		final ViewerRootPane vrp = ViewerRootPane.getFor(this).orElseThrow(() -> new IllegalStateException("TableView is not hosted inside a ViewerRootPane"));
		final AbortableViewUiSupport uvus = new AbortableViewUiSupport(vrp);
		final long start = System.currentTimeMillis();
		// The UI stays blocked and abortable until the completion handler runs.
		uvus.setBlocked(true);
		uvus.setAbortable(true);
		DataTableOrder order2 = order;
		// Runs on the AWT executor; a non-null table means success, otherwise ex tells why the
		// reload failed, and the handler then returns null.
		java.util.function.BiFunction<IDataTableRef, Throwable, IDataTableRef> f = (newTable, ex) -> {
			uvus.setBlocked(false);
			uvus.close();
			if (newTable != null) {
				try {
					m.setTable(newTable);
				} catch (IOException ex2) {
					// the completion handler cannot throw checked exceptions
					throw new UncheckedIOException(ex2);
				}
				pollSourceChanged();
				// Column indices from before the reload are reselected only when the reload left
				// no column selected.
				if (table.getSelectedColumnCount() == 0) {
					for (var i : selCols) {
						table.addColumnSelectionInterval(i, i);
					}
				}
				if (allRowsSelected && (table.getRowCount() > 0)) {
					table.addRowSelectionInterval(0, table.getRowCount() - 1);
				}
				long end = System.currentTimeMillis();
				var sb = new StringBuilder();
				sb.append("Display Updated in ").append(end - start).append("ms.");
				if (!Objects.equals(order2, DataTableOrder.NO_ORDER)) {
					sb.append(" Order is now: ").append(net.ralsania.dataviewer.ui.OrderText.of(order2)).append(".");
				}
				if (!Objects.equals(condition, ConditionTrue.TRUE)) {
					sb.append(" Condition: ").append(condition).append(".");
				}
				vrp.setStatusText(sb.toString());
				fireStateChange();
				return newTable;
			}
			// An abort only writes a status line; any other mapped error is logged, shown in the
			// status bar and reported in an error dialog.
			if (ex != null) {
				var mapped = DatabaseErrors.map(ex);
				if (mapped.kind() == DatabaseErrors.Kind.ABORTED) {
					vrp.setStatusText("Filter / sort aborted; the table is unchanged.");
					return null;
				}
				LOGGER.log(Level.ERROR, mapped.message(), mapped.cause());
				vrp.setStatusText(mapped.message());
				DatabaseSupportUi.showError(vrp, "Filter / Sort Failed", ex, tbl.getUri(), null);
			}
			return null;
		};
		// The manager's update runs on the root pane's executor through AbortableViewUiSupport,
		// which ties it to the abort control.
		var f2 = AbortableViewUiSupport.submit(vrp.getExecutor(), () -> tbl.getManager().updateDataTable(tbl, condition, order2), uvus);
		// The returned future is discarded; all outcomes are handled inside the handler.
		AsyncSupport.fireAndForget(f2.handleAsync(f, AWTExecutor.E));
	}

	public void markKeyColumns(java.util.List<String> aSelectedColumns) {
		var vrp = ViewerRootPane.getFor(this).orElse(null);
		var t = getDataTable();
		if ((vrp == null) || (t == null)) {
			return;
		}
		// reopenFromMember is passed as the callback, reopening the member so the view shows the
		// newly marked key.
		DatabaseTableKeyUi.markKey(vrp, t, aSelectedColumns, this::reopenFromMember);
	}

	/** Reopens the member in a new view and closes this one. */
	public void reopenFromMember() {
		var vrp = ViewerRootPane.getFor(this).orElse(null);
		// Without a member there is nothing to reopen, so only a status hint is shown.
		var m = member;
		if (vrp == null) {
			return;
		}
		if (m == null) {
			vrp.setStatusText("Open the table again to read its current state.");
			return;
		}
		vrp.addTable(m);
		// The new view is added before this one is closed; if no enclosing container exists, both
		// views stay open.
		var c = (net.ralsania.dataviewer.ui.UiViewContainer) SwingUtilities.getAncestorOfClass(net.ralsania.dataviewer.ui.UiViewContainer.class, this);
		if (c != null) {
			c.closeView(this);
		}
	}

	public void setStateChangeListener(@Nullable Runnable aListener) {
		stateChangeListener = aListener;
	}

	void fireStateChange() {
		// The listener is read once into a local; an exception from it is logged so the view-state
		// event still fires.
		var l = stateChangeListener;
		if (l != null) {
			try {
				l.run();
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
		fireViewStateChanged();
	}

	private void fireViewStateChanged() {
		firePropertyChange(PROPERTY_VIEW_STATE, null, null);
		// Touching the action enabler lets actions recompute their enabled state after a
		// view-state change.
		ActionEnabler.touch(this);
	}

	void fireUndoStateChanged() {
		firePropertyChange(PROPERTY_UNDO_STATE, null, null);
		ActionEnabler.touch(this);
	}

	void fireSelectionChanged() {
		ActionEnabler.touch(this);
	}

	public void setMember(@Nullable ILibraryMemberRef aMember) {
		// Unsubscribing first also clears any highlight filter from the previous member's library.
		unsubscribeFromHighlightBus();
		member = aMember;
		if (aMember == null) {
			libraryUri = null;
			return;
		}
		try {
			// An IOException or a null library leaves libraryUri null, and then no highlight
			// listener is registered.
			var lib = aMember.getManager().getLibraryRef(aMember);
			libraryUri = (lib != null) ? lib.getUri() : null;
		} catch (IOException ex) {
			// without the library there is no highlight linking
			LOGGER.log(Level.DEBUG, "Unable to resolve library for member: " + ex.getMessage());
			libraryUri = null;
		}
		if (libraryUri == null) {
			return;
		}
		// The listener ignores its first argument and applies the visible cells as a filter for
		// this member's name.
		highlightListener = (s, visible) -> applyHighlightFilter(visible);
		ReportHighlightBus.getInstance().register(libraryUri, highlightListener);
	}

	private void applyHighlightFilter(@Nullable Set<CellKey> aVisible) {
		String memberName = (member != null) ? member.getName() : null;
		setHighlightFilter(aVisible, memberName);
	}

	private void unsubscribeFromHighlightBus() {
		if ((highlightListener != null) && (libraryUri != null)) {
			ReportHighlightBus.getInstance().unregister(libraryUri, highlightListener);
		}
		highlightListener = null;
		// Clearing the filter rebuilds the effective findings from the raw report.
		setHighlightFilter(null, null);
	}

	@Override
	public void close() {
		// Order: stop source-change tracking, leave the highlight bus, close the model, then run
		// the base close.
		sourceChanged.close();
		unsubscribeFromHighlightBus();
		table.getModel().close();
		super.close();
	}

	@Override
	public void onClose() {
		// onClose runs this view's close before the base class's onClose.
		close();
		super.onClose();
	}

	private JSplitPane splitPane;

	private final JLabel tiesMarker = new JLabel();

	private final JPanel sourceChangedBanner = new JPanel(new java.awt.BorderLayout());

	private final JLabel sourceChangedText = new JLabel();

	private final JButton sourceChangedReload = new JButton("Reload");

	/**
	 * Options handed to SourceChangedSupport through ViewTarget when reloading from the banner.
	 */
	private transient ReloadOptions reloadOptions = ReloadOptions.NONE;

	/**
	 * Source-change support talks to this view through a ViewTarget, runs checks with
	 * runInBackground and UI updates on the AWT executor.
	 */
	private final transient SourceChangedSupport sourceChanged = new SourceChangedSupport(new ViewTarget(), this::runInBackground, AWTExecutor.E);

	private final JLabel formatInfo = new JLabel();

	private final JButton manageDictionaries = new JButton();

	private JPanel formatBand;

	private JPanel north;

	/** Binds the Manage Dictionaries button once the view gets a parent or is shown. */
	private final transient HierarchyListener attachBinder = e -> {
		// Either a new parent or a change in showing may make a root pane reachable, so both
		// trigger a binding attempt.
		if ((e.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED | HierarchyEvent.SHOWING_CHANGED)) != 0) {
			bindManageDictionaries();
		}
	};

	/** Sets the options used when reloading from the banner. */
	public void setReloadOptions(ReloadOptions aOptions) {
		reloadOptions = aOptions;
	}

	private void installSourceChangedBanner() {
		sourceChangedBanner.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 6, 2, 6));
		sourceChangedBanner.add(sourceChangedText, java.awt.BorderLayout.CENTER);
		sourceChangedReload.setFocusable(false);
		sourceChangedReload.addActionListener(event -> reloadFromDisk());
		sourceChangedBanner.add(sourceChangedReload, java.awt.BorderLayout.EAST);
		// The banner stays hidden until ViewTarget.showBanner gets non-null text.
		sourceChangedBanner.setVisible(false);
		addHierarchyListener(e -> {
			// The source is re-checked each time the view becomes shown, not when it is hidden.
			if (((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0) && isShowing()) {
				pollSourceChanged();
			}
		});
		table.asComponent().addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent aEvent) {
				// Re-check only when focus comes from outside this view.
				Component from = aEvent.getOppositeComponent();
				if ((from == null) || !javax.swing.SwingUtilities.isDescendingFrom(from, TableView.this)) {
					// A focus change inside this view, such as from the SQL editor, does not
					// trigger a check.
					pollSourceChanged();
				}
			}
		});
	}

	/** Checks asynchronously whether the backing source changed. */
	public void pollSourceChanged() {
		// The future is discarded; results come back through ViewTarget.showBanner and status.
		AsyncSupport.fireAndForget(sourceChanged.poll());
	}

	/** Reloads the table from its source asynchronously. */
	public void reloadFromDisk() {
		AsyncSupport.fireAndForget(sourceChanged.reload());
	}

	/** Override point: whether reloading from the banner is allowed. */
	protected boolean isReloadAllowed() {
		return true;
	}

	/** Text of the source-changed banner, or empty when it is hidden. */
	String sourceChangedBannerText() {
		return sourceChangedBanner.isVisible() ? sourceChangedText.getText() : "";
	}

	/** Whether the banner's reload button is enabled. */
	boolean isSourceChangedReloadEnabled() {
		return sourceChangedReload.isEnabled();
	}

	public boolean isSourceChangedBannerShown() {
		return sourceChangedBanner.isVisible();
	}

	private void runInBackground(Runnable aTask) {
		// Uses the root pane's executor when hosted, otherwise the common fork-join pool.
		ViewerRootPane.getFor(this).map(ViewerRootPane::getExecutor).orElse(java.util.concurrent.ForkJoinPool.commonPool()).execute(aTask);
	}

	private transient @Nullable IUiTableModel tiesModel;

	/**
	 * Every change event of the followed model recomputes the paging hint and the format strip.
	 */
	private final transient TableModelListener tiesFollower = event -> updateTiesMarker();

	/** Moves the ties listener to the current model and updates the marker. */
	private void followModelForTies() {
		var now = table.getModel();
		// The listener is moved only when the model object changed, so repeated calls never
		// register it twice.
		if (now != tiesModel) {
			if (tiesModel != null) {
				tiesModel.removeTableModelListener(tiesFollower);
			}
			tiesModel = now;
			now.addTableModelListener(tiesFollower);
		}
		updateTiesMarker();
	}

	private void updateTiesMarker() {
		var meta = getDataTableMeta();
		var current = getDataTable();
		// The stale-key check receives the current table URI, or null when the model has no table.
		DatabaseTableKeyUi.noteStaleKey(meta, (current == null) ? null : current.getUri());
		updateFormatInfo(meta);
		DatabaseTableKeyUi.PagingHint hint = DatabaseTableKeyUi.pagingHint(meta);
		boolean on = (hint != null);
		// Text and tooltip are set only when they differ, and revalidation happens only when
		// visibility changes, keeping frequent model events cheap.
		if (hint != null && (!hint.text().equals(tiesMarker.getText()) || !hint.tip().equals(tiesMarker.getToolTipText()))) {
			tiesMarker.setText(hint.text());
			tiesMarker.setToolTipText(hint.tip());
		}
		if (tiesMarker.isVisible() != on) {
			tiesMarker.setVisible(on);
			revalidate();
		}
	}

	/**
	 * Shows the format-info strip for the table. With dictionary formats it shows either the Manage Dictionaries
	 * button (when the table's manager supports dictionaries) or a note appended to the text.
	 */
	private void updateFormatInfo(DataTableMeta aMeta) {
		FormatInfoStrip.FormatInfo info = FormatInfoStrip.of(aMeta);
		boolean on = (info != null);
		if (info != null) {
			String text = info.text();
			boolean button = false;
			if (info.dictionary()) {
				var manager = managerOfTable();
				button = (manager != null) && FeatureGate.isSupported(manager, Feature.DICTIONARIES);
				// The button and the note are exclusive: with dictionary support the button is
				// shown, otherwise a store note, if any, is appended after a middle dot.
				String note = button ? null : FormatInfoStrip.storeNote(aMeta, ToolTipBuilder.noDictionaryFormatsNote(manager));
				if (note != null) {
					text = text + " \u00b7 " + note;
				}
			}
			if (!text.equals(formatInfo.getText()) || !info.tip().equals(formatInfo.getToolTipText())) {
				formatInfo.setText(text);
				formatInfo.setToolTipText(info.tip());
			}
			manageDictionaries.setVisible(button);
			// The button may have just become visible, so binding is retried here as well as from
			// hierarchy events.
			bindManageDictionaries();
		}
		// Hiding the strip when no format info exists and revalidating only on a visibility change
		// keeps the north band height correct.
		if (formatBand.isVisible() != on) {
			formatBand.setVisible(on);
			revalidate();
		}
	}

	/** Binds the visible Manage Dictionaries button to the root pane's action once; without a root pane the button is disabled. */
	private void bindManageDictionaries() {
		// Binding happens once; in the unhosted fallback the action stays null, so a later
		// hierarchy event can still bind it.
		if (manageDictionaries.isVisible() && (manageDictionaries.getAction() == null)) {
			ViewerRootPane.getFor(this).ifPresentOrElse(vrp -> manageDictionaries.setAction(vrp.getAction("manageDictionaries")), () -> {
				manageDictionaries.setText(MANAGE_DICTIONARIES_TEXT);
				manageDictionaries.setEnabled(false);
			});
		}
	}

	/** The data-table manager behind this view's table, or null without a model or table. */
	private @Nullable IDataTableManager managerOfTable() {
		IUiTable t = table;
		// Each link of the chain may be null, and any null yields null.
		IUiTableModel model = (t != null) ? t.getModel() : null;
		IDataTableRef ref = (model != null) ? model.getTable() : null;
		return (ref != null) ? ref.getManager() : null;
	}

	/**
	 * Button text used when no root pane provides the action.
	 */
	static final String MANAGE_DICTIONARIES_TEXT = "Manage CDISC Dictionaries \u2026";

	/** The Manage Dictionaries button of the format strip. */
	JButton getManageDictionariesButton() {
		return manageDictionaries;
	}

	/** Whether the format-info strip is shown. */
	public boolean isFormatInfoShown() {
		return formatBand.isVisible();
	}

	public @Nullable String getFormatInfoText() {
		return formatBand.isVisible() ? formatInfo.getText() : null;
	}

	/** Whether the paging hint marker is shown. */
	public boolean isTiesMarkerShown() {
		return tiesMarker.isVisible();
	}

	public @Nullable String getPagingHintText() {
		return tiesMarker.isVisible() ? tiesMarker.getText() : null;
	}

	public @Nullable String getPagingHintTip() {
		return tiesMarker.isVisible() ? tiesMarker.getToolTipText() : null;
	}

	public ValueDisplayMode getValueDisplayMode() {
		return valueDisplayMode;
	}

	public HeaderDisplayMode getHeaderDisplayMode() {
		return headerDisplayMode;
	}

	public RowNumberDisplayMode getRowNumberDisplayMode() {
		return rowNumberDisplayMode;
	}

	public boolean isSeparateByGroups() {
		return separateByGroups;
	}

	public boolean isDisplayFindings() {
		return displayFindings;
	}

	public @Nullable MemberFindingReport getFindings() {
		return findings;
	}

	public @Nullable ICondition getFindingsCondition() {
		return findingsCondition;
	}

	public IUiTable getTable() {
		return table;
	}

	public @Nullable ILibraryMemberRef getMember() {
		return member;
	}

	public @Nullable String getLibraryUri() {
		return libraryUri;
	}

	public TableViewController getController() {
		return controller;
	}

	public @Nullable SqlEditorPane getSqlEditorPane() {
		return sqlEditorPane;
	}

	/** The SQL pane controller; null when no SQL pane was installed. */
	public @Nullable TableViewSqlController getSqlController() {
		return sqlController;
	}

	public boolean isSqlPanePinned() {
		return sqlPanePinned;
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	/** Whether the table's manager supports SQL. */
	private boolean sqlSupported = true;

	/** Connects the source-change support to this view. */
	private final class ViewTarget implements SourceChangedSupport.Target {

		@Override
		public @Nullable IDataTableRef currentTable() {
			return getDataTable();
		}

		@Override
		public @Nullable ILibraryMemberRef currentMember() {
			return member;
		}

		@Override
		public void swap(IDataTableRef aTable, ILibraryMemberRef aMember, MemberFindingReport aFindings) throws IOException {
			// The table is swapped first, then the member, which resubscribes the highlight
			// listener, and then the findings are applied to the new table.
			replaceTable(aTable);
			setMember(aMember);
			setFindings(aFindings);
		}

		@Override
		public void showBanner(@Nullable String aText, boolean aReloadEnabled) {
			// Null text hides the banner; the north band is revalidated so its height follows the
			// banner.
			sourceChangedText.setText((aText != null) ? aText : "");
			sourceChangedReload.setEnabled(aReloadEnabled);
			sourceChangedBanner.setVisible(aText != null);
			north.revalidate();
		}

		@Override
		public void status(String aText) {
			// Status goes through the controller created in init.
			controller.setStatusText(aText);
		}

		@Override
		public boolean reloadAllowed() {
			return isReloadAllowed();
		}

		@Override
		public ReloadOptions reloadOptions() {
			return reloadOptions;
		}

		@Override
		public void showProblems(String aLibraryName, List<String> aProblems) {
			// Load problems are shown through the notification manager.
			LibraryViewController.showLoadProblems(aLibraryName, aProblems, NotificationManager.getInstance()::show);
		}
	}
}
