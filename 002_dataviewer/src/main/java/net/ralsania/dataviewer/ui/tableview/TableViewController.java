/*
 * Turns the table view's menu commands into changes of the view's sort order, column layout,
 * pinning and filter, and starts the heavier table operations: frequency and descriptive
 * statistics, merges, compares, transposes, charts and export. Slow work runs on the root pane's
 * executor inside CompletableFuture chains. Their results, errors and UI cleanup are handled back
 * on the AWT executor. The controller reads and writes through the TableView and its IUiTable, and
 * reports to the user through the status text and NotificationManager. Its own single mutable
 * field, statisticProgress, tracks the latest statistic run.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionActionSupport;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.FilterByInSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.MergeTableResolver;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.manager.UnmappedValues;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ssl.TrustOperation;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractViewController;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RegexHistory;
import net.ralsania.dataviewer.ui.chart.ChartColumnRequirement;
import net.ralsania.dataviewer.ui.chart.ChartTypeDefinition;
import net.ralsania.dataviewer.ui.chart.ChartTypePickerDialog;
import net.ralsania.dataviewer.ui.chart.ChartView;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.filechooser.NioPathFilter;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.support.AbortableViewUiSupport;
import net.ralsania.dataviewer.ui.support.TableExportUiSupport;
import net.ralsania.dataviewer.ui.support.UpdateViewUiSupport;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog.DialogOption;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog.ResultOption;
import net.ralsania.dataviewer.ui.widgets.TableSelectionPanel;

import org.jspecify.annotations.Nullable;

/**
 * View Controller for table view, delegates actions to view or models and performs calculations
 * @see TableView 
 */
public class TableViewController extends AbstractViewController<TableView> {
    /**
     * Used for the error, warning, info and debug entries written by the sort, merge, export and
     * async paths.
     */
    private static final System.Logger LOGGER = System.getLogger(TableViewController.class.getName());

    /**
     * STUDYID and USUBJID must be present for mergeTable, mergeSUPP and mergeSUPPDM, and they are
     * the by columns of the named-table merges.
     */
    private static final String  VAR_USUBJID = "USUBJID";

    private static final String  VAR_STUDYID = "STUDYID";

    /**
     * PARAMCD and PARAM drive the second transpose preset: PARAMCD is the key and PARAM the label,
     * and both are removed from the proposed by columns.
     */
    private static final String VAR_PARAMCD = "PARAMCD";
    
    private static final String VAR_PARAM = "PARAM";
    
    /**
     * Three spellings of the no-column message exist, each shown by its own group of commands. The
     * dot form is used by the by-group, pin, unpin and move commands, the bang form by filterByIN,
     * and the plain form by the statistics and openAttachedFormat. Changing one changes only that
     * group's status text.
     */
    private static final String MSG_NO_COLUMN_SELECTED_DOT = "No column selected.";

    private static final String MSG_NO_COLUMN_SELECTED_BANG = "No column selected!";

    private static final String MSG_NO_COLUMN_SELECTED = "No column selected";
    
    /**
     * Title of the warning notifications raised by goToRow for invalid or unknown row numbers.
     */
    private static final String MSG_GO_TO_ROW = "Go To Row";

    /** Present while a frequency/descriptive computation is in flight; null otherwise. */
    @Nullable
    private StatisticProgress statisticProgress;

    /**
     * Package-visible because it is also the fallback status in filterByUnmappedValues when an
     * UnmappedFilter carries no status, and the non-dictionary message of
     * dictionaryUnmappedFilter.
     */
    static final String MSG_NO_CATEGORICAL_FORMAT = "Column has no categorical format with mappings.";
    
	/**
	 * The view is handed to the base class; the accessors below read it back through view and
	 * getView().
	 */
	public TableViewController(TableView aView) {
		super(aView);
	}
	
	public IUiTable getTable() {
		return view.getTable();
	}

	/** Toggles the free SQL pane below the table view (no-op on a table that
	 * is not SQL-filterable). A pinned pane stays shown. */
	public void toggleSqlPane() {
		// A view without SQL pane support only reports this in the status and leaves the pane
		// state untouched.
		if (!view.isSqlPaneAvailable()) {
			setStatusText("SQL editor not available for this view.");
			return;
		}
		// A pinned pane ignores the toggle and stays visible, without a status message.
		if (view.isSqlPanePinned()) {
			return;
		}
		view.setSqlPaneVisible(!view.isSqlPaneVisible());
	}

	/**
	 * getTableModel, getDataTable and getTableMeta all go through the table's current model, so
	 * after the model's table is swapped they return the new table's values.
	 */
	public IUiTableModel getTableModel() {
		return getTable().getModel();
	}
	
	/**
	 * May be null when the model holds no table; methods that start async work use
	 * requireDataTable instead.
	 */
	public @Nullable IDataTableRef getDataTable() {
		return getTableModel().getTable();
	}

	/**
	 * The backing data-table ref, asserted non-null, so a missing ref fails here with a descriptive error instead
	 * of deep inside async code.
	 */
	private IDataTableRef requireDataTable() {
		return Objects.requireNonNull(getDataTable(),
		    "TableView has no backing data-table ref"); // $NON-NLS-1$
	}

	public DataTableMeta getTableMeta() {
		return getTableModel().getMetaData();
	}
	
	/**
	 * Maps a view column to its model column name. A negative view index, or one the table cannot
	 * map to a model column, yields null instead of an exception.
	 */
	public @Nullable String getViewColumnName(int aViewColumn) {
		if (aViewColumn < 0) {
			return null;
		}
		int mCol = convertColumnIndexToModel(aViewColumn);
		if (mCol < 0) {
			return null;
		}
		return getTableMeta().getColumn(mCol).getName();
	}
	
	/**
	 * Uses the table's getSelectedColumn, so with several selected columns only that single one is
	 * returned; with none selected the result is null.
	 */
	public @Nullable DataTableColumnMeta getSelectedColumn() {
		IUiTable tbl = getTable();
		int vcol = tbl.getSelectedColumn();
		if (vcol < 0) {
			return null;
		}
		int mcol = tbl.convertColumnIndexToModel(vcol);
		return tbl.getModel().getColumn(mcol);
	}
	
	public DataTableColumnMeta[] getSelectedColumns() {
		IUiTable tbl = getTable();
		DataTableMeta m = getTableMeta();
		// Keeps the selection's view order. View indices are converted to model indices before the
		// metadata is read, so a column the user dragged elsewhere still resolves to its own
		// metadata.
		return Arrays.stream(tbl.getSelectedColumns()) // selected view columns
				     .map(tbl::convertColumnIndexToModel) // model columns
				     .mapToObj(m::getColumn) // meta data columns
				     .toArray(DataTableColumnMeta[]::new);
	}
	
	public Stream<DataTableColumnMeta> getByVars() {
		DataTableMeta m = getTableMeta();
		// The by-variables come from the effective order's by-group, not the requested one.
		DataTableOrder order = getView().getEffectiveOrder();
		// A missing order or a by-group count of zero means no by variables; the result is then an
		// empty stream, never null.
		if (order == null || order.getByGroupCount() == 0) {
			return Stream.empty();
		}
		return order.getByVariables().stream().map(m::getColumn);
	}
	
	/**
	 * Returns null both on cancel and on OK with nothing selected. runStatistic reports either
	 * case as no by column selected.
	 */
	public @Nullable Stream<DataTableColumnMeta> askForByVars() {
		IUiTable table = this.getTable();
		IUiTableModel m = table.getModel();
		
		List<DataTableColumnMeta> allColumns = m.getColumns().toList();
		List<DataTableColumnMeta> byColumns = this.getByVars().toList();
		// The dialog offers every model column with the current by variables preselected. The list
		// is sorted by compareColumns and can be filtered by name or label.
		ValueSelectionPanel<DataTableColumnMeta> vsp = new ValueSelectionPanel<>(allColumns, byColumns);
		vsp.setListCellRenderer(new ColumnListCellRenderer());
		vsp.setComparator(this::compareColumns);
		vsp.setValueStringMapper(c -> DefaultListFilter.stream(c.getName(), c.getLabel()));
		vsp.setPreferredSize(new Dimension(500,350));
		
		SimpleDialog dlg = new SimpleDialog(view, vsp, DialogOption.OK_CANCEL);
		dlg.setTitle("Select by Variables");
		dlg.pack();
		dlg.lockAsMinimumSize();
		ResultOption res = dlg.askUser();
		if (res != ResultOption.OK) {
			return null;
		}
		if (vsp.getSelectedElementCount() > 0) {
			return vsp.getSelectedElements();
		}
		return null;
	}
	
	/**
	 * Acts only when the view reports something to undo; otherwise nothing happens and no status
	 * is set.
	 */
	public void undo() {
		if (getView().canUndo()) {
			getView().undo();
			this.setStatusText("Task undone.");
		}
	}

	public void setConditionAndOrder(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		getView().setConditionAndOrder(aCondition, aOrder);
	}

	public void setOrder(@Nullable DataTableOrder aOrder) {
		getView().setOrder(aOrder);
	}

	public @Nullable ICondition getCondition() {
		return getTableModel().getCondition();
	}

	public @Nullable DataTableOrder getOrder() {
		return getTableModel().getOrder();
	}

	/**
	 * getOrder reads the model's order, while this asks the view for the effective one. The sort
	 * and by-group commands here build on the effective order.
	 */
	public @Nullable DataTableOrder getEffectiveOrder() {
		return getView().getEffectiveOrder();
	}

	public void repaintTable() {
		getTable().repaintTable();
	}

	public void requestTableFocus() {
		getTable().requestTableFocus();
	}

	public List<TableColumn> getVisibleColumns() {
		return getView().getVisibleColumns();
	}

	public Stream<TableColumn> getHiddenColumns() {
		return getView().getHiddenColumns();
	}

	public void setVisibleColumns(List<TableColumn> aColumns) {
		getView().setVisibleColumns(aColumns);
	}

	public void setAllColumnsVisible() {
		getView().setAllColumnsVisible();
	}

	public @Nullable TableColumn getTableColumnFor(DataTableColumnMeta aColumn) {
		return getView().getTableColumnFor(aColumn);
	}

	public boolean isColumnHidden(DataTableColumnMeta aColumn) {
		return getView().isColumnHidden(aColumn);
	}

	public int getViewRowCount() {
		return getTable().getRowCount();
	}

	public int getViewColumnCount() {
		return getTable().getColumnCount();
	}

	public int getSelectedRowCount() {
		return getTable().getSelectedRowCount();
	}

	public int getSelectedColumnCount() {
		return getTable().getSelectedColumnCount();
	}

	public int getSelectedRowIndex() {
		return getTable().getSelectedRow();
	}

	public int getSelectedColumnIndex() {
		return getTable().getSelectedColumn();
	}

	public void setRowSelectionInterval(int aFrom, int aTo) {
		getTable().setRowSelectionInterval(aFrom, aTo);
	}

	public void setColumnSelectionInterval(int aFrom, int aTo) {
		getTable().setColumnSelectionInterval(aFrom, aTo);
	}

	public void addColumnSelectionInterval(int aFrom, int aTo) {
		getTable().addColumnSelectionInterval(aFrom, aTo);
	}

	public void clearColumnSelection() {
		getTable().getColumnSelectionModel().clearSelection();
	}

	public ListSelectionModel getRowSelectionModel() {
		return getTable().getSelectionModel();
	}

	public ListSelectionModel getColumnSelectionModel() {
		return getTable().getColumnSelectionModel();
	}

	/**
	 * Applies the global display preferences to this view's table.
	 */
	public void applyDisplayPreferences(AppConfig aConfig) {
		setHeaderDisplayMode(aConfig.getHeaderDisplayMode());
		setRowNumberDisplayMode(aConfig.getRowNumberDisplayMode());
		setValueDisplayMode(aConfig.getValueDisplayMode());
		setSeparateByGroups(aConfig.separateByGroups.value());
		setDisplayFindings(aConfig.displayFindings.value());
	}

	public void scrollCellToVisible(int aViewRow, int aViewColumn) {
		getTable().scrollCellToVisible(aViewRow, aViewColumn);
	}

	public void scrollRowToCenter(int aViewRow) {
		getTable().scrollRowToCenter(aViewRow);
	}

	public void scrollColumnToCenter(int aViewColumn) {
		getTable().scrollColumnToCenter(aViewColumn);
	}

	public int convertColumnIndexToView(int aModelIdx) {
		return getTable().convertColumnIndexToView(aModelIdx);
	}

	public int convertColumnIndexToModel(int aViewIdx) {
		return getTable().convertColumnIndexToModel(aViewIdx);
	}

	public TableView.ValueDisplayMode getValueDisplayMode() {
		return getView().getValueDisplayMode();
	}

	public void setValueDisplayMode(TableView.ValueDisplayMode aMode) {
		getView().setValueDisplayMode(aMode);
	}

	public TableView.HeaderDisplayMode getHeaderDisplayMode() {
		return getView().getHeaderDisplayMode();
	}

	public void setHeaderDisplayMode(TableView.HeaderDisplayMode aMode) {
		getView().setHeaderDisplayMode(aMode);
	}

	public TableView.RowNumberDisplayMode getRowNumberDisplayMode() {
		return getView().getRowNumberDisplayMode();
	}

	public void setRowNumberDisplayMode(TableView.RowNumberDisplayMode aMode) {
		getView().setRowNumberDisplayMode(aMode);
	}

	public boolean isSeparateByGroups() {
		return getView().isSeparateByGroups();
	}

	public void setSeparateByGroups(boolean aValue) {
		getView().setSeparateByGroups(aValue);
	}

	public boolean isDisplayFindings() {
		return getView().isDisplayFindings();
	}

	public void setDisplayFindings(boolean aValue) {
		getView().setDisplayFindings(aValue);
	}

	public @Nullable MemberFindingReport getFindings() {
		return getView().getFindings();
	}

	public void setFindings(@Nullable MemberFindingReport aFindings) {
		getView().setFindings(aFindings);
	}

	public void setHighlightFilter(java.util.Set<CellKey> aVisible, String aMemberName) {
		getView().setHighlightFilter(aVisible, aMemberName);
	}

	public void replaceTable(IDataTableRef aTable) throws IOException {
		getView().replaceTable(aTable);
	}

	public void setStateChangeListener(Runnable aListener) {
		getView().setStateChangeListener(aListener);
	}

	public void redo() {
		if (getView().canRedo()) {
			getView().redo();
			this.setStatusText("Task redone.");
		}
	}
	
	/**
	 * The panel is built from this controller. The order it produces replaces the view's order
	 * only when the user presses OK; otherwise only the abort status is set.
	 */
	public void changeSortOrder() {
		ChangeSortOrderPanel pnl = new ChangeSortOrderPanel(this);
		SimpleDialog dlg = new SimpleDialog(view, pnl, DialogOption.OK_CANCEL);
		dlg.setTitle("Change Sort Order");
		dlg.pack();
		dlg.lockAsMinimumSize();
		ResultOption res = dlg.askUser();
		if (res != ResultOption.OK) {
			setStatusText("User aborted");
			return;
		}
		this.getView().setOrder(pnl.getOrder());
	}
	
	/**
	 * Builds a case-sensitive order entry for the column and merges it into the effective order:
	 * first when aAddAsPrimary, appended otherwise. With no existing order a fresh order holding
	 * just this entry is created, so aAddAsPrimary makes no difference there.
	 */
	public void sortColumn(DataTableColumnMeta aColumn, OrderDirection aDirection, boolean aAddAsPrimary) {
		DataTableColumnOrder co = DataTableColumnOrder.builder()
			.column(aColumn.getName())
			.direction(aDirection)
			.caseSensitive(true)
			.build();
		DataTableOrder dto;
		DataTableOrder oldOrder = this.getView().getEffectiveOrder();
		if (oldOrder != null) {
			if (aAddAsPrimary) {
				dto = oldOrder.toBuilder().addOrderFirst(co).build();
			} else {
				dto = oldOrder.toBuilder().addOrder(co).build();
			}
		} else {
			dto = DataTableOrder.builder().addOrder(co, true).build();
		}
		// Example: with an effective order on AGE, sortColumn(SEX, DESCENDING, true) yields SEX
		// descending followed by AGE, and the status shows the new order's string form.
		this.getView().setOrder(dto);
		this.setStatusText ("Sort order is now: " + dto);
	}
	
	/**
	 * The four sort and append commands act only when exactly one column is selected. Zero or
	 * several selected columns leave the order unchanged and set no status.
	 */
	public void sortAscending() {
		DataTableColumnMeta[] cols = getSelectedColumns();
		if (cols.length == 1) {
			this.sortColumn(cols[0], OrderDirection.ASCENDING, true);
		}
	}
	
	public void appendToOrderAscending() {
		DataTableColumnMeta[] cols = getSelectedColumns();
		if (cols.length == 1) {
			this.sortColumn(cols[0], OrderDirection.ASCENDING, false);
		}
	}
	
	public void sortDescending() {
		DataTableColumnMeta[] cols = getSelectedColumns();
		if (cols.length == 1) {
			this.sortColumn(cols[0], OrderDirection.DESCENDING, true);
		}
	}
	
	public void appendToOrderDescending() {
		DataTableColumnMeta[] cols = getSelectedColumns();
		if (cols.length == 1) {
			this.sortColumn(cols[0], OrderDirection.DESCENDING, false);
		}
	}
	
	/**
	 * A null order removes the sorting in the view.
	 */
	public void sortClear() {
		getView().setOrder(null);
	}
	
	public void sortRemoveFromColumn() {
		// Works on the effective order; when there is none, only the status changes.
		DataTableOrder to = this.getView().getEffectiveOrder();
		if (to == null) {
			this.setStatusText("Table is ont sorted!");
			return;
		}
		
		DataTableColumnMeta[] selCols = getSelectedColumns();
		if (CDT.isEmptyOrNull(selCols)) {
			this.setStatusText("Nothing selected!");
			return;
		}
		
		List<String> selColNames = Arrays.stream(selCols).map(DataTableColumnMeta::getName).toList();
		DataTableOrder.DataTableOrderBuilder ob = to.toBuilder();
		// Collects the order's column names that are also selected, in order position, matching
		// case-insensitively. An order entry on 'age' is therefore removed when the selected
		// column is 'AGE'.
		List<String> selAndOrderedCols = to.getOrdersAsStream() // DataTableColumnOrder(s)
		                                   .map(DataTableColumnOrder::getColumn) // column names
		                                   .filter(cn -> CDT.containsIgnoreCase(cn, selColNames)) // contained in order and selection
		                                   .toList();	
		if (selAndOrderedCols.isEmpty()) {
			this.setStatusText("No selected column is contained in order!");
			return;
		}
		
		// Each matched name is removed from a builder copied from the effective order, and the
		// rebuilt order replaces the view's order.
		selAndOrderedCols.stream()
		                 .forEachOrdered(ob::removeOrder); // remove all contained orders
	    this.getView().setOrder(ob.build());
	}
	
	/**
	 * Applies the order proposed by the table metadata. Any exception is logged, shown as an error
	 * notification and written to the status bar.
	 */
	public void sortDefault() {
		try {
			this.getView().setOrder(getTableMeta().getProposedOrder());
		} catch (Exception ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Sort Failed", ex.getMessage(), ex);
			this.setStatusText(ex.getMessage());
		}
	}
	
	/**
	 * Makes the selected column the last by variable of the effective order.
	 */
	public void setByGroupEnd() {
		try {
			IDataTableColumnMeta cm = getSelectedColumn();
			if (cm == null) {
				this.setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
				return;
			}
			DataTableOrder order = this.getView().getEffectiveOrder();
			if (order == null) {
				this.setStatusText("Column is not ordered!"); //$NON-NLS-1$
				return;
			}
			// The column must be part of the effective order; a negative index means it is not,
			// and only the status is set.
			int idx = order.getOrderIndexForColumn(cm.getName());
			if (idx < 0) {
				this.setStatusText("Column is not ordered!"); //$NON-NLS-1$
				return;
			}
			
			// idx + 1 turns the zero-based position into a count. With an order on STUDYID,
			// USUBJID and VISIT and USUBJID selected, idx is 1 and the by-group count becomes 2.
			order = order.toBuilder()
						 .byGroupCount(idx + 1)
					     .build();
			this.getView().setOrder(order);
		} catch (Exception ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "By-Group Failed", ex.getMessage(), ex);
			this.setStatusText(ex.getMessage());
		}
	}
	
	/**
	 * Null columns sort after non-null ones, and names compare ignoring case, so 'age' and 'AGE'
	 * compare as equal.
	 */
	private int compareColumns (DataTableColumnMeta aO1, DataTableColumnMeta aO2) {
		if (aO1 == null) {
			return aO2 == null ? 0 : 1;
		}
		if (aO2 == null) {
			return -1;
		}
		return aO1.getName().compareToIgnoreCase(aO2.getName());
	}

	public void showHideColumns() {
		IUiTable table = this.getTable();
		IUiTableModel m = table.getModel();
		
		List<DataTableColumnMeta> allColumns = m.getColumns().toList();
		List<DataTableColumnMeta> visibleColumns = new ArrayList<>();
		// The model index is used as the position in allColumns, so getColumns must list the
		// columns in model order for this lookup to find the right metadata.
		for (TableColumn tc : table.getVisibleColumns()) {
			visibleColumns.add(allColumns.get(tc.getModelIndex()));
		}
		ValueSelectionPanel<DataTableColumnMeta> vsp = new ValueSelectionPanel<>(allColumns, visibleColumns);
		vsp.setListCellRenderer(new ColumnListCellRenderer());
		vsp.setComparator(this::compareColumns);
		vsp.setValueStringMapper(c -> DefaultListFilter.stream(c.getName(), c.getLabel()));
		vsp.setPreferredSize(new Dimension(500,350));
		
		SimpleDialog dlg = new SimpleDialog(view, vsp, DialogOption.OK_CANCEL);
		dlg.setTitle("Select Visible Columns");
		dlg.pack();
		dlg.setLocationRelativeTo(this.getView());
		ResultOption res = dlg.askUser();
		if (res != ResultOption.OK) {
			setStatusText("User aborted");
			return;
		}
		
		// Each chosen column is turned back into its table column. The list becomes the complete
		// visible set, so every column not chosen is hidden.
		List<TableColumn> cols = vsp.getSelectedElements()
		                            .map(this.getView()::getTableColumnFor)
		                            .toList(); 
		this.getView().setVisibleColumns(cols);
		// The status compares the chosen count with the model's total, for example 'Set 5 of 12
		// columns visible.'
		int totalSize = table.getModel().getColumnCount();
		setStatusText("Set " + cols.size() + " of " + totalSize + " columns visible.");
	}
	
	/**
	 * Copying needs at least one selected row and one selected column. The selection goes to the
	 * system clipboard through RichTableTransferHandler, with aValuesOnly passed on unchanged.
	 */
	public void copy (boolean aValuesOnly) {
		IUiTable tbl = getTable();
		if (tbl.getSelectedColumnCount() == 0 || tbl.getSelectedRowCount() == 0) {
			this.setStatusText("No cells selected.");
			return;
		}
		
		RichTableTransferHandler.copy(tbl, tbl.asComponent().getToolkit().getSystemClipboard(), aValuesOnly);
	}

	public void hideSelectedColumns() {
		IUiTable tbl = getTable();
		List<TableColumn> cols = tbl.getVisibleColumns();
		List<TableColumn> selectedColumns = tbl.getSelectedTableColumns();
		if (selectedColumns.isEmpty()) {
			this.setStatusText("No column selected.");
			return;
		}
		// Removes the selected table columns from the visible list and applies the rest. For
		// example, visible A, B, C and D with B and D selected leaves A and C.
		cols.removeAll(selectedColumns);
		this.getView().setVisibleColumns(cols);
		setStatusText(selectedColumns.size() + " columns hidden.");
	}

	/**
	 * The inverse of hideSelectedColumns: the selected columns alone become the visible set.
	 */
	public void hideNotSelectedColumns() {
		IUiTable tbl = getTable();
		List<TableColumn> selectedColumns = tbl.getSelectedTableColumns();
		if (selectedColumns.isEmpty()) {
			this.setStatusText("No column selected.");
			return;
		}
		this.getView().setVisibleColumns(selectedColumns);
		setStatusText(selectedColumns.size() + " selected columns kept visible.");
	}

	/**
	 * getAllColumns includes hidden columns, so every column becomes visible.
	 */
	public void showAllColumns() {
		List<TableColumn> allCols = this.getView().getAllColumns();
		this.getView().setVisibleColumns(allCols);
		setStatusText("Set all " + allCols.size() + " columns visible.");
	}

	public void resetColumnOrder() {
		getView().resetColumnOrder();
		setStatusText("Column order has been reset.");
	}

	/**
	 * Pins the selected columns (appends them to the pinned area, left to right). All-or-nothing: if the pinned area
	 * cannot fit them all (too narrow a window) nothing is pinned and the user is notified.
	 */
	public void pinSelectedColumns() {
		DataTableColumnMeta[] selected = getSelectedColumns();
		if (selected.length == 0) {
			setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
			return;
		}
		TableView v = getView();
		DataTableMeta meta = v.getDataTableMeta();
		// Ordered metas are needed to append and to preserve the current pinned order.
		List<DataTableColumnMeta> currentPinned = v.getPinnedColumns().stream()
				.map(tc -> meta.getColumn(tc.getModelIndex())).collect(Collectors.toCollection(ArrayList::new));
		// Model indices of the already pinned columns. Set.add returning false below is what drops
		// selected columns that are already pinned.
		Set<Integer> pinnedIdx = new HashSet<>();
		for (DataTableColumnMeta cm : currentPinned) {
			pinnedIdx.add(Integer.valueOf(cm.getIndex()));
		}
		int added = 0;
		List<DataTableColumnMeta> newPinned = new ArrayList<>(currentPinned);
		for (DataTableColumnMeta cm : selected) { // selected are already left-to-right
			// Example: pinned [C] and selected [A, C] give newPinned [C, A] and added 1. New
			// columns always go after the existing pinned ones.
			if (pinnedIdx.add(Integer.valueOf(cm.getIndex()))) {
				newPinned.add(cm);
				added++;
			}
		}
		// When nothing new would be pinned, the view is not touched.
		if (added == 0) {
			setStatusText("Selected columns are already pinned.");
			return;
		}
		// setPinnedColumns throws PinSpaceUnavailableException when the pinned area cannot hold
		// the columns. The catch reports a warning and returns before the success status.
		try {
			v.setPinnedColumns(newPinned);
		} catch (PinSpaceUnavailableException e) {
			String msg = "Not enough space to pin " + added + " column(s) — resize the window or unpin some first.";
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Cannot pin columns", msg);
			setStatusText(msg);
			return;
		}
		setStatusText(added + " column(s) pinned.");
	}

	/**
	 * Unpins the selected columns (each becomes a normal column). Does not change which columns are visible — a
	 * pinned column becomes a visible normal column.
	 */
	public void unpinSelectedColumns() {
		DataTableColumnMeta[] selected = getSelectedColumns();
		if (selected.length == 0) {
			setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
			return;
		}
		TableView v = getView();
		DataTableMeta meta = v.getDataTableMeta();
		// An unmodifiable list is enough here, because the new pinned list is built as a filtered
		// copy.
		List<DataTableColumnMeta> currentPinned = v.getPinnedColumns().stream()
				.map(tc -> meta.getColumn(tc.getModelIndex())).toList();
		if (currentPinned.isEmpty()) {
			setStatusText("No pinned columns.");
			return;
		}
		Set<Integer> selectedIdx = new HashSet<>();
		for (DataTableColumnMeta cm : selected) {
			selectedIdx.add(Integer.valueOf(cm.getIndex()));
		}
		// Keeps the pinned columns whose model index is not selected, in their current pinned
		// order.
		List<DataTableColumnMeta> newPinned = currentPinned.stream()
				.filter(m -> !selectedIdx.contains(Integer.valueOf(m.getIndex()))).toList();
		// Example: pinned [A, B, C] with B and D selected leaves [A, C], so removed is 3 - 2 = 1.
		// D is not pinned and does not count.
		int removed = currentPinned.size() - newPinned.size();
		if (removed == 0) {
			setStatusText("None of the selected columns are pinned.");
			return;
		}
		v.setPinnedColumns(newPinned);
		setStatusText(removed + " column(s) unpinned.");
	}

	/** Unpins every pinned column. Does not hide any column. */
	public void unpinAllColumns() {
		// With nothing pinned only the status changes. Otherwise an empty list unpins everything
		// in one call, and every column stays visible.
		TableView v = getView();
		if (v.getPinnedColumns().isEmpty()) {
			setStatusText("No pinned columns.");
			return;
		}
		v.setPinnedColumns(java.util.List.of());
		setStatusText("All columns unpinned.");
	}

	/** Moves the selected (view) columns one place left/right, to the start or end. See {@link ColumnMovePlanner}. */
	public void moveSelectedColumns(ColumnMovePlanner.Op aOp) {
		IUiTable tbl = getTable();
		int[] sel = tbl.getSelectedColumns();
		if (sel.length == 0) {
			setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
			return;
		}
		TableView v = getView();
		List<TableColumn> visible = v.getVisibleColumns();
		// n counts every visible column and b the pinned ones. The first b positions of the
		// visible list are the pinned strip, as the split below by newPinnedCount shows.
		int n = visible.size();
		int b = v.getPinnedColumns().size();
		ColumnMovePlanner.Plan plan = ColumnMovePlanner.plan(n, b, sel, aOp);
		// A plan that changes nothing leaves the view untouched. The status tells apart the case
		// where every column is selected (newSelected covers all n positions) from a selection
		// already at the edge.
		if (plan.isNoOp(b)) {
			setStatusText(plan.newSelected().length == n
					? "All columns are selected — nothing to move against."
					: "Selected column(s) already at the edge.");
			return;
		}
		List<TableColumn> newVisible = new ArrayList<>(n);
		// plan.order() lists the old positions in their new sequence, so newVisible is the old
		// visible list rearranged.
		for (int p : plan.order()) {
			newVisible.add(visible.get(p));
		}
		// Split the new order at the recomputed pin boundary; if the pinned columns cannot fit the pinned strip,
		// setVisibleColumns throws and nothing is applied. The pin state is persisted only when the partition
		// changed.
		List<TableColumn> newPinned = new ArrayList<>(newVisible.subList(0, plan.newPinnedCount()));
		List<TableColumn> newMain = new ArrayList<>(newVisible.subList(plan.newPinnedCount(), n));
		try {
			v.setVisibleColumns(newPinned, newMain);
		} catch (PinSpaceUnavailableException e) {
			String msg = "Not enough space to pin column(s) — resize the window or unpin some first.";
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Cannot pin columns", msg);
			setStatusText(msg);
			return;
		}
		if (plan.newPinnedCount() != b) { // partition changed — persist the recomputed pin state
			v.persistPinStateForCurrentLayout();
		}
		// Re-select at the new positions.
		clearColumnSelection();
		// newSelected holds the view positions after the move. Each is added as a one-column
		// interval, so the same columns end up selected.
		for (int pos : plan.newSelected()) {
			addColumnSelectionInterval(pos, pos);
		}
		// plan.gathered() chooses the 'Grouped' status over 'Moved'; the layout applied above does
		// not depend on it.
		setStatusText(plan.gathered() ? "Grouped selected column(s)." : "Moved selected column(s).");
		requestTableFocus();
	}

	public void findColumn() {
		IUiTable table = this.getTable();
		FindColumnPanel findPanel = new FindColumnPanel(getTableMeta());
		SimpleDialog dlg  = new SimpleDialog (this.view, findPanel, DialogOption.OK_CANCEL);
		// The panel can end the dialog itself with OK. The default result is set to OK before the
		// dialog is hidden and disposed, so askUser returns OK.
		findPanel.setConfirmAction(() -> {
			dlg.setDefaultResult(ResultOption.OK);
			dlg.setVisible(false);
			dlg.dispose();
		});
		dlg.setTitle("Select Columns");
		dlg.pack();
		dlg.setLocationRelativeTo(table.asComponent().getParent());
		ResultOption res = dlg.askUser();
		if (res != ResultOption.OK) {
			this.setStatusText("User aborted!");
			return;
		}
		table.requestTableFocus();
		// Selects the found columns with every row. A negative result means none of them is shown
		// in the view, and no status is set.
		int mcol = selectWholeColumns(table, findPanel.getSelectedColumns());
		if (mcol >= 0) {
			String colName = table.getModel().getColumn(mcol).getName();
			this.scrollColumnToVisible(mcol);
			this.setStatusText("Columns selected and scrolled " + colName + " to be visible.");
		}
	}

	/**
	 * Selects the given columns as whole columns — every row plus those columns. Clears any prior column selection
	 * and selects the full row range, then adds each column's interval. Returns the model index of the table's
	 * selected column (caller scrolls it into view), or -1 if no column resolved.
	 */
	static int selectWholeColumns(IUiTable aTable, Stream<DataTableColumnMeta> aColumns) {
		// Rows are selected first. An empty table keeps its row selection, since the interval 0 to
		// -1 is skipped.
		if (aTable.getRowCount() > 0) {
			aTable.setRowSelectionInterval(0, aTable.getRowCount() - 1);
		}
		aTable.getColumnSelectionModel().clearSelection();
		// Each column's model index is converted to a view index. Columns not in the view give a
		// negative index and are dropped before selection.
		aColumns.mapToInt(c -> aTable.convertColumnIndexToView(c.getIndex())) //
        .filter(vidx -> vidx >= 0) //
        .forEach(vidx -> aTable.addColumnSelectionInterval(vidx, vidx));
		int vcol = aTable.getSelectedColumn();
		return vcol < 0 ? -1 : aTable.convertColumnIndexToModel(vcol);
	}

	/**
	 * A column that is not in the view converts to a negative index and is ignored.
	 */
	public void scrollColumnToVisible(int aModelindex) {
		IUiTable table = this.getTable();
		int vcol = table.convertColumnIndexToView(aModelindex);
		if (vcol < 0) {
			return;
		}
		table.scrollColumnToCenter(vcol);
	}

	/**
	 * Selects all the given (visible) columns, scrolling the last one into view. Returns the number of columns
	 * actually selected — columns not visible in this view are skipped.
	 */
	public int selectColumns(List<DataTableColumnMeta> aColumns) {
		IUiTable table = this.getTable();
		List<Integer> viewCols = new ArrayList<>();
		int lastModelIdx = -1;
		// View indices are collected first, so a request whose columns are all outside the view
		// returns 0 without clearing the existing selection.
		for (DataTableColumnMeta c : aColumns) {
			int vcol = table.convertColumnIndexToView(c.getIndex());
			if (vcol >= 0) {
				viewCols.add(vcol);
				// lastModelIdx tracks the last visible column in list order; that column is
				// scrolled into view at the end.
				lastModelIdx = c.getIndex();
			}
		}
		if (viewCols.isEmpty()) {
			return 0;
		}
		this.clearColumnSelection();
		for (int vcol : viewCols) {
			this.addColumnSelectionInterval(vcol, vcol);
		}
		// Select all rows only when no row is selected yet.
		if (this.getSelectedRowIndex() < 0) {
			// A UiTable2 selects all its rows itself. Other tables get an explicit 0 to rowCount-1
			// interval, and only when they have rows.
			if (table instanceof UiTable2 composite) {
				composite.selectAllRows();
			} else if (table.getRowCount() > 0) {
				this.setRowSelectionInterval(0, table.getRowCount() - 1);
			}
		}
		this.scrollColumnToVisible(lastModelIdx);
		return viewCols.size();
	}

	/**
	 * Shows the named columns (including hidden ones) and selects them, scrolling the last into view. Returns the
	 * number selected. Unlike {@link #selectColumns} this un-hides columns first.
	 */
	public int revealColumns(List<String> aNames) {
		DataTableMeta meta = getTableMeta();
		List<DataTableColumnMeta> cols = new ArrayList<>();
		for (String n : aNames) {
			// Unknown names resolve to null and are skipped, and repeated names are added only
			// once.
			DataTableColumnMeta c = meta.getOptionalColumn(n);
			if (c != null && !cols.contains(c)) {
				cols.add(c);
			}
		}
		if (cols.isEmpty()) {
			return 0;
		}
		showHiddenColumns(cols);
		return selectColumns(cols);
	}

	/** Adds any hidden requested columns back to the visible set, preserving the table's column order. */
	private void showHiddenColumns(List<DataTableColumnMeta> aColumns) {
		TableView v = getView();
		List<TableColumn> shown = new ArrayList<>();
		for (DataTableColumnMeta c : aColumns) {
			// Only currently hidden columns are collected; columns already visible stay where they
			// are.
			TableColumn tc = v.isColumnHidden(c) ? v.getTableColumnFor(c) : null;
			if (tc != null) {
				shown.add(tc);
			}
		}
		if (shown.isEmpty()) {
			return;
		}
		// Re-insert each newly shown column into the main strip at the position matching its model index (the
		// table's column order), instead of appending at the end. Pinned columns are untouched.
		List<TableColumn> main = new ArrayList<>(v.getMainColumns());
		// Each column is placed before the first main column with a larger model index. Main model
		// indices [0, 3, 5] and a shown index 4 give [0, 3, 4, 5]; a shown index 7 finds no larger
		// index and is appended.
		for (TableColumn tc : shown) {
			int pos = main.size();
			for (int i = 0; i < main.size(); i++) {
				if (main.get(i).getModelIndex() > tc.getModelIndex()) {
					pos = i;
					break;
				}
			}
			main.add(pos, tc);
		}
		// The pinned strip is passed unchanged together with the extended main strip.
		v.setVisibleColumns(v.getPinnedColumns(), main);
	}

	/**
	 * Unlike selectColumns, this replaces the column selection with one column, always selects
	 * every row, and reports the column's name in the status.
	 */
	public void selectColumnAndScrollVisible(int aModelindex) {
		IUiTable table = this.getTable();
		int vcol = table.convertColumnIndexToView(aModelindex);
		if (vcol < 0) {
			return;
		}
		table.setColumnSelectionInterval(vcol, vcol);
		if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, table.getRowCount() - 1);
		}
		this.scrollColumnToVisible(aModelindex);
		String colName = table.getModel().getColumn(aModelindex).getName();
		this.setStatusText("Columns selected and scrolled " + colName + " to be visible.");		
	}
	
	public void goToRow() {
		IUiTable table = this.getTable();
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JLabel label = new JLabel("Row number (1-based):");
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(label);

		JTextField textField = new JTextField(10);
		textField.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(textField);

		// Radio buttons for Display vs Real
		JPanel radioRow = new JPanel();
		radioRow.setLayout(new BoxLayout(radioRow, BoxLayout.X_AXIS));
		radioRow.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Display is preselected and takes the number as a position in the view. Real treats it as
		// a row number that getDisplayRowIndex maps into the current view.
		JRadioButton displayRowRadio = new JRadioButton("Display", true);
		JRadioButton realRowRadio = new JRadioButton("Real");
		ButtonGroup bg = new ButtonGroup();
		bg.add(displayRowRadio);
		bg.add(realRowRadio);

		radioRow.add(displayRowRadio);
		radioRow.add(realRowRadio);
		panel.add(radioRow);

		int result = JOptionPane.showConfirmDialog(this.getView(), panel, "Go To A Row", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION) {
			this.setStatusText("User aborted.");
			return;
		}

		long row;
		try {
			// Non-numeric input, including an empty field, ends with a warning. Long.parseLong
			// accepts a leading sign, and the check below handles the resulting negative values.
			row = Long.parseLong(textField.getText().trim());
		} catch (NumberFormatException e) {
			String msg = "Invalid row number.";
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, MSG_GO_TO_ROW, msg);
			setStatusText(msg);
			return;
		}

		// Zero and negative numbers end the command without status or notification.
		if (row <= 0) {
			return;
		}

		// Captured as locals so the background lambda reads no Swing component.
		final boolean real = realRowRadio.isSelected();
		final IUiTableModel model = table.getModel();
		setStatusText("Looking for row " + row + "\u2026");

		// The lookup runs on the root pane's executor; scrolling and all messages happen on the
		// AWT executor in handleAsync.
		AsyncSupport.fireAndForget(java.util.concurrent.CompletableFuture.<Long>supplyAsync(() -> {
				try {
					// The 1-based input becomes a 0-based index. Display row 5 gives 4 directly,
					// while Real row 5 is looked up through getDisplayRowIndex(4), where a
					// negative answer means the row is not in the view.
					long abs = real ? model.getDisplayRowIndex(row - 1) : row - 1;
					// An async model checks the row synchronously on the worker thread, and other
					// models compare against the absolute row count. Display row 5 on a 3-row
					// model therefore gives -1.
					boolean exists = abs >= 0
							&& (model instanceof AsyncUiTableModel atm ? atm.hasRowSync(abs)
									: abs < model.getAbsoluteRowCount());
					return exists ? abs : -1L;
				} catch (java.io.IOException ex) {
					// The IOException is wrapped because a Supplier cannot throw checked
					// exceptions; the handler below unwraps the CompletionException around it.
					throw new java.io.UncheckedIOException(ex);
				}
			}, this.getViewerRootPane().getExecutor())
			.handleAsync((abs, ex) -> {
				// This handler runs for both outcomes. A CompletionException is unwrapped one
				// level so the log and the notification show the underlying cause.
				if (ex != null) {
					Throwable cause = (ex instanceof java.util.concurrent.CompletionException && ex.getCause() != null)
							? ex.getCause()
							: ex;
					LOGGER.log(Level.ERROR, cause.getMessage(), cause);
					NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Scroll Failed",
							cause.getMessage(), cause);
					setStatusText(cause.getMessage());
					return null;
				}
				// A -1 result picks one of two not-found messages, depending on whether Real or
				// Display was chosen.
				if (abs < 0) {
					String msg = real ? "Real row " + row + " not found in current view." //
							: "Row " + row + " is out of range.";
					NotificationManager.getInstance().show(NotificationSeverity.WARNING, MSG_GO_TO_ROW, msg);
					setStatusText(msg);
					return null;
				}
				scrollToAbsoluteRow(table, abs);
				setStatusText("Scrolled to row " + row + ".");
				return null;
			}, AWTExecutor.E));
	}

	/**
	 * Scrolls the given absolute row into view: grows an async model up to the row, moves the window there,
	 * translates to the window row and, if it is shown, centers and selects it.
	 */
	public static void scrollToAbsoluteRow(IUiTable aTable, long aAbsolute) {
		IUiTableModel model = aTable.getModel();
		// An async model loads its rows lazily, so it is grown up to (just past) the target first.
		if (model instanceof AsyncUiTableModel atm) {
			atm.growTo(aAbsolute + 1);
		}
		// The window is moved before the translation, so toWindowRow can map the absolute row onto
		// a row of the loaded window.
		model.moveWindowTo(aAbsolute);

		int vrow = model.toWindowRow(aAbsolute);
		// A negative window row, or one past the table's row count, means the target is not shown;
		// then nothing is scrolled or selected.
		if (vrow >= 0 && vrow < aTable.getRowCount()) {
			aTable.scrollRowToCenter(vrow);
			aTable.setRowSelectionInterval(vrow, vrow);
		}
	}
	
	/** Filter rows where the selected column's value is IN an explicit user-chosen list (true IN). */
	public void filterByIN() {
		DataTableColumnMeta col = getSelectedColumn();
		if (col == null) {
			this.setStatusText(MSG_NO_COLUMN_SELECTED_BANG);
			return;
		}
		ViewerRootPane vrp = this.getViewerRootPane();
		// The data-table ref and the column are captured on the EDT. FilterByInSupport, whose
		// constructor can throw IOException, is built on the root pane's executor.
		IDataTableRef dtbl = this.requireDataTable();
		// The busy flag set here is cleared by the final whenCompleteAsync. That stage runs after
		// success, and also after an error that exceptionallyAsync has reported.
		vrp.setBusy(true);
		AsyncSupport.fireAndForget(java.util.concurrent.CompletableFuture.<FilterByInSupport>supplyAsync(() -> {
				try {
					return new FilterByInSupport(dtbl, col.getName());
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, vrp.getExecutor())
		    .thenAcceptAsync(this::showFilterByInDialog, AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
			.whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
	}

	/** Shows the "Choose Values" dialog and, on confirm, sets the resulting IN condition. EDT-only. */
	private void showFilterByInDialog(FilterByInSupport aSupport) {
		// The panel shows the support's frequency table against the source row count and starts
		// from the support's preselected values and negation flag.
		ValueSelectionDialogPanel selPanel = new ValueSelectionDialogPanel(
				aSupport.getFrequencyTable(), aSupport.getSourceRowCount());
		selPanel.setPreSelectedValues(aSupport.getPreSelectedValues());
		selPanel.setPreSelectedNegated(aSupport.isPreSelectedNegated());
		SimpleDialog dlg = new SimpleDialog(this.view, selPanel, DialogOption.OK_CANCEL);
		// The panel's confirm action presses OK (committing the chosen values) — not Cancel.
		selPanel.setConfirmAction(() -> dlg.doResult(ResultOption.OK));
		dlg.setTitle("Choose Values of " + aSupport.getFrequencyColumnName());
		dlg.pack();
		dlg.setLocationRelativeTo(this.view);
		ResultOption res = dlg.askUser();
		if (res != ResultOption.OK) {
			this.setStatusText("User aborted.");
			return;
		}
		// The support turns the chosen values and the negation into a condition. It replaces the
		// filter through setCondition and is not composed with the existing filter.
		ICondition cond = aSupport.buildCondition(selPanel.getSelectedValues(), selPanel.isNegated());
		setCondition(cond);
	}

	/**
	 * Snapshot of a filter-by-selection request: the model and its underlying data table as read when the request
	 * was made. The model identity plus the underlying {@link #table() data table} are the staleness fence — a
	 * table swap can change visible values without a single row / column selection event, so reference equality
	 * on the model alone would be too weak.
	 */
	static final class SelectionCells {
		private final IUiTableModel model;
		private final @Nullable IDataTableRef table;
		/**
		 * Absolute rows and model columns, read on the EDT. The column names travel with them, so
		 * the background step needs no model lookup for names.
		 */
		private final long[] absoluteRows;
		private final int[] modelColumns;
		private final String[] columnNames;

		SelectionCells(IUiTableModel aModel, @Nullable IDataTableRef aTable, long[] aAbsoluteRows,
				int[] aModelColumns, String[] aColumnNames) {
			model = aModel;
			table = aTable;
			// Arrays are cloned on the way in and again by every accessor, so neither the caller
			// nor a reader can change the snapshot.
			absoluteRows = aAbsoluteRows.clone();
			modelColumns = aModelColumns.clone();
			columnNames = aColumnNames.clone();
		}

		IUiTableModel model() {
			return model;
		}

		@Nullable IDataTableRef table() {
			return table;
		}

		long[] absoluteRows() {
			return absoluteRows.clone();
		}

		int[] modelColumns() {
			return modelColumns.clone();
		}

		String[] columnNames() {
			return columnNames.clone();
		}
	}

	/**
	 * EDT step of filter-by-selection: reads the current row and column selection into a snapshot. Returns
	 * {@code null} when no rows or no columns are selected.
	 */
	private @Nullable SelectionCells captureSelection() {
		IUiTable table = getTable();
		IUiTableModel m = table.getModel();
		// Rows and columns are read with getSelectedRows(true) and getSelectedColumns(true); the
		// column values are used as model indices, both for names and for cell reads.
		int[] rows = table.getSelectedRows(true);
		int[] mcols = table.getSelectedColumns(true);
		if (CDT.isEmptyOrNull(rows) || CDT.isEmptyOrNull(mcols)) {
			return null;
		}
		long[] absolute = new long[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// toAbsoluteRow fixes each selected row as an absolute index, so the background read
			// does not depend on where the model's window is later.
			absolute[i] = m.toAbsoluteRow(rows[i]);
		}
		String[] colNames = new String[mcols.length];
		for (int i = 0; i < mcols.length; i++) {
			colNames[i] = m.getColumnName(mcols[i]);
		}
		// The model's current table is stored next to the model; isStale compares both against
		// their later state.
		return new SelectionCells(m, m.getTable(), absolute, mcols, colNames);
	}

	/** Reads the selected cells via {@link IUiTableModel#getDataValueAtAbsSync}; {@code null} if any cell is unavailable. */
	static IDataValue @Nullable [][] loadCells(SelectionCells aSelection) {
		long[] rows = aSelection.absoluteRows();
		int[] cols = aSelection.modelColumns();
		// cells is indexed [row][column] in selection order. Two rows and three columns make six
		// synchronous reads.
		IDataValue[][] cells = new IDataValue[rows.length][cols.length];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < cols.length; j++) {
				IDataValue value = aSelection.model().getDataValueAtAbsSync(rows[i], cols[j]);
				// One unavailable cell abandons the whole read. applySelectionCondition reports
				// the resulting null as a closed table.
				if (value == null) {
					return null;
				}
				cells[i][j] = value;
			}
		}
		return cells;
	}

	/**
	 * Background step of filter-by-selection: a condition built from the loaded cells, inverted when
	 * {@code aInvert}, via {@link ConditionActionSupport#createConditionFromCells}.
	 */
	static @Nullable ICondition conditionFromCells(DataTableMeta aMeta, String[] aColumnNames,
			IDataValue[][] aCells, boolean aInvert) {
		return new ConditionActionSupport(aMeta).createConditionFromCells(aColumnNames, aCells, aInvert);
	}

	/**
	 * Background step of filter-by-selection: loads the cells and builds the condition on {@code aExecutor} (off
	 * the EDT). Completes with {@code null} when {@link #loadCells} could not read every cell.
	 */
	static CompletableFuture<@Nullable ICondition> selectionCondition(SelectionCells aSelection, DataTableMeta aMeta,
			boolean aInvert, Executor aExecutor) {
		// loadCells and the condition build run as one task on aExecutor, so neither touches the
		// EDT. A null cell grid skips the build and completes with null.
		return CompletableFuture.supplyAsync(() -> {
			IDataValue[][] cells = loadCells(aSelection);
			return cells == null ? null : conditionFromCells(aMeta, aSelection.columnNames(), cells, aInvert);
		}, aExecutor);
	}

	/**
	 * {@code true} once the data behind a filter-by-selection request has changed: the display model was swapped, or
	 * its table is now a different {@link IDataTableRef}.
	 */
	static boolean isStale(SelectionCells aSelection, IUiTableModel aCurrent) {
		return aCurrent != aSelection.model()
				|| aSelection.model().getTable() != aSelection.table();
	}

	/**
	 * Apply step of filter-by-selection, on the EDT: staleness check, async error reporting, and adding the derived
	 * condition. A both-null completion gets its own status instead of being silently dropped.
	 */
	private void applySelectionCondition(SelectionCells aSelection, @Nullable ICondition aCondition,
			@Nullable Throwable aFailure) {
		// Staleness is checked before the failure, so an error from a request whose table changed
		// is dropped with the stale message and not reported.
		if (isStale(aSelection, getTable().getModel())) {
			this.setStatusText("Filter by selection dropped: the table changed while its cells were read."); //$NON-NLS-1$
			return;
		}
		if (aFailure != null) {
			handleAsyncError(aFailure);
			return;
		}
		if (aCondition != null) {
			addCondition(aCondition);
		} else {
			this.setStatusText("Filter by selection canceled: the table was closed."); //$NON-NLS-1$
		}
	}

	/**
	 * A null condition is ignored. Otherwise ConditionActionSupport composes it with the existing
	 * filter, and the result replaces the filter through setCondition.
	 */
	public void addCondition(@Nullable ICondition aCondition) {
		if (aCondition == null) {
			return;
		}
		ConditionActionSupport cas = new ConditionActionSupport(getTableMeta());
		setCondition(cas.composeWithExisting(aCondition)); // compose with the existing condition
	}
	
	public void setCondition(@Nullable ICondition aCondition) {
		 // Replaces the view's condition and writes its string form, or 'Condition cleared.' for
		 // null, to the status bar.
		 this.getView().setCondition(aCondition);
		 if (aCondition != null) {
				this.setStatusText("Set condition to: " + aCondition);
		 } else {
			 this.setStatusText("Condition cleared.");
		 }
	}
	
	/**
	 * Filter by the selected cells (at most 10 rows), negated when {@code aNegate}, added to whatever filter is
	 * active. The cells are read and the condition built on the application executor; the request is dropped
	 * should the table change while it runs.
	 */
	public void filterBySelection(boolean aNegate) {
		IUiTable table = this.getTable();
		// The row count is checked before anything is captured. More than 10 selected rows are
		// refused, so at most 10 rows times the selected columns are read.
		if (table.getSelectedRowCount() > 10) {
			this.setStatusText("Too many rows selected, 10 rows max."); //$NON-NLS-1$
			return;
		}
		// With no selected rows or columns the capture is null, and the command ends without a
		// status text.
		SelectionCells selection = captureSelection();
		if (selection == null) {
			return;
		}
		DataTableMeta meta = getTableMeta();
		setStatusText("Reading the selected cells\u2026");
		// handleAsync passes both the condition and any failure to applySelectionCondition on the
		// AWT executor, which decides which case applies.
		AsyncSupport.fireAndForget(
				selectionCondition(selection, meta, aNegate, this.getViewerRootPane().getExecutor())
				.handleAsync((cond, ex) -> {
					applySelectionCondition(selection, cond, ex);
					return null;
				}, AWTExecutor.E));
	}

	// --- Filter menu commands ---------------------------------------------------------------------------------

	/** Filter by the selected cells. */
	public void filterByEQ() {
		filterBySelection(false);
	}

	/** Filter by the selected cells, negated. */
	public void filterByNE() {
		filterBySelection(true);
	}

	/** Clears the whole filter. */
	public void filterRemove() {
		IUiTable table = this.getTable();
		// Clears and reports only when a condition is set; the model is asked for the current
		// condition.
		if (table.getModel().getCondition() != null) {
			this.getView().setCondition(null);
			this.setStatusText("Filter cleared.");
		} else {
			this.setStatusText("No filter set.");
		}
	}

	/** Removes all filter parts that reference any of the selected columns. */
	public void filterRemoveFromColumn() {
		if (this.getTable().getModel().getCondition() == null) {
			this.setStatusText("No filter set.");
			return;
		}
		DataTableColumnMeta[] selCols = this.getSelectedColumns();
		if (selCols.length == 0) {
			this.setStatusText("No column selected!");
			return;
		}
		// removeForColumns builds the condition without the parts that reference these names, and
		// that result replaces the filter.
		String[] selColNames = Arrays.stream(selCols).map(DataTableColumnMeta::getName).toArray(String[]::new);
		ConditionActionSupport cas = new ConditionActionSupport(this.getTableMeta());
		this.getView().setCondition(cas.removeForColumns(selColNames));
	}

	/** Filter by a value entered by the user, for the selected column. */
	public void filterByValue() {
		DataTableColumnMeta col = this.getSelectedColumn();
		if (col == null) {
			this.setStatusText("No column selected!");
			return;
		}
		// showInputDialog returns null on cancel, which ends the command; an empty entry is passed
		// on to createEqCondition.
		String valStr = JOptionPane.showInputDialog(
				this.getView(), "Enter value to filter for.", "Enter Value", JOptionPane.PLAIN_MESSAGE);
		if (valStr == null) {
			return;
		}
		ConditionActionSupport cas = new ConditionActionSupport(this.getTableMeta());
		// createEqCondition interprets the text with the column's type. A null result adds nothing
		// and sets no status.
		ICondition cond = cas.createEqCondition(col.getName(), valStr, col.getType());
		if (cond != null) {
			this.addCondition(cond);
		}
	}

	/** Filter by the value entered by the user, this value must be contained in the clicked cell. */
	public void filterByContains() {
		DataTableColumnMeta col = this.getSelectedColumn();
		if (col == null) {
			this.setStatusText("No column selected!");
			return;
		}
		// Contains applies only to STRING columns; for other columns the status names the type.
		if (col.getType() != DataValueType.STRING) {
			this.setStatusText("Can not be applied at a " + col.getType() + " column.");
			return;
		}
		String valStr = JOptionPane.showInputDialog(
				this.getView(), "Enter value to filter for.", "Enter Value (Contains)", JOptionPane.PLAIN_MESSAGE);
		if (valStr == null) {
			return;
		}
		ConditionActionSupport cas = new ConditionActionSupport(this.getTableMeta());
		ICondition cond = cas.createContainsCondition(col.getName(), valStr, true, false);
		if (cond != null) {
			this.addCondition(cond);
		}
	}

	/**
	 * Filters the column to values no format entry maps. {@link #unmappedFilter} decides: the format's explicit
	 * keys build a NOT-IN condition; a format without local keys resolves through the server's bounded unmapped
	 * scan; anything else is declined with a reason.
	 */
	public void filterByUnmappedValues() {
		DataTableColumnMeta col = this.getSelectedColumn();
		if (col == null) {
			this.setStatusText("No column selected!");
			return;
		}
		ViewerRootPane vrp = this.getViewerRootPane();
		IDataTableRef dtbl = this.requireDataTable();
		// Type, name and index are read on the EDT, so the background task uses only these
		// captured values.
		DataValueType ctype = col.getType();
		String colName = col.getName();
		int colIdx = col.getIndex();
		vrp.setBusy(true);
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
			try {
				return unmappedFilter(dtbl, colIdx, colName, ctype);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}, vrp.getExecutor())
				.thenAcceptAsync(filter -> {
					// A null condition shows the filter's own status, falling back to
					// MSG_NO_CATEGORICAL_FORMAT for UnmappedFilter.NONE.
					if (filter.condition() == null) {
						this.setStatusText(filter.statusOr(MSG_NO_CATEGORICAL_FORMAT));
					} else {
						this.addCondition(filter.condition());
					}
				}, AWTExecutor.E)
				.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
				.whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
	}

	/** Above this many distinct unmapped values the unmapped filter declines. */
	static final int FILTER_LIMIT = 10000;

	/**
	 * Shown when the server reports the unmapped values as truncated at FILTER_LIMIT.
	 */
	static final String MSG_FILTER_TRUNCATED = "More than " + FILTER_LIMIT //
			+ " distinct unmapped values — use List Unmapped Values… instead.";

	/**
	 * Shown when the server lacks the UNMAPPED_VALUES feature but the format carries 'dictionary'
	 * meta data.
	 */
	static final String MSG_SERVER_CANNOT_FILTER_DICTIONARY = "This server cannot filter by dictionary membership.";

	/** Outcome of one unmapped-filter request: a condition, or a status explaining why there is none. */
	record UnmappedFilter(@Nullable ICondition condition, @Nullable String status) {
		/**
		 * Neither a condition nor a status; the caller then falls back to
		 * MSG_NO_CATEGORICAL_FORMAT.
		 */
		static final UnmappedFilter NONE = new UnmappedFilter(null, null);

		/** Values not among the keys (for string columns not the empty string either) and not missing. */
		static UnmappedFilter notIn(String aColumn, IDataValue[] aKeys, DataValueType aType) {
			// For STRING columns the empty string is added to the excluded keys. Keys ['A', 'B']
			// become ['A', 'B', ''], and the AND-stacked filter keeps rows whose value is none of
			// those and not missing.
			IDataValue[] values = aKeys;
			if (aType == DataValueType.STRING) {
				values = Arrays.copyOf(aKeys, aKeys.length + 1);
				values[aKeys.length] = DataValueSupport.getAsDataValue("", DataValueType.STRING);
			}
			return new UnmappedFilter(
					ConditionStacked.builder().operator(ConcatOperator.AND).setConditions(
							ConditionIn.builder().column(aColumn).negated(true).values(values).build(),
							ConditionMissing.builder().column(aColumn).negated(true).build())
							.build(),
					null);
		}

		String statusOr(String aDefault) {
			return status != null ? status : aDefault;
		}
	}

	/**
	 * The unmapped-value question decided against the column's format: format keys build the NOT-IN condition, a
	 * categorical format without keys goes through {@link #dictionaryUnmappedFilter}, everything else yields
	 * {@link UnmappedFilter#NONE}.
	 */
	static UnmappedFilter unmappedFilter(IDataTableRef aTable, int aColumn, String aColumnName, DataValueType aType) throws IOException {
		// A missing or non-categorical format ends with NONE.
		IFormatRef fmt = aTable.getManager().getFormat(aTable, aColumn);
		if (fmt == null || !fmt.isCategorical()) {
			return UnmappedFilter.NONE;
		}
		// Each format key is converted with the column's type, so the IN values compare with the
		// column's typed data values.
		IDataValue[] keys = aTable.getManager().getFormatKeys(fmt)
				.map(k -> DataValueSupport.getAsDataValue(k, aType))
				.toArray(IDataValue[]::new);
		// Locally known keys take precedence; only a categorical format with no keys reaches the
		// server scan.
		if (keys.length > 0) {
			return UnmappedFilter.notIn(aColumnName, keys, aType);
		}
		return dictionaryUnmappedFilter(aTable, fmt, aColumn, aColumnName, aType);
	}

	/** Dictionary leg: a server that cannot scan, a result past the bounded cap, and a format mapping every value
	 * each decline with a status; otherwise the unmapped values become an IN condition. */
	static UnmappedFilter dictionaryUnmappedFilter(IDataTableRef aTable, IFormatRef aFormat, int aColumn, String aColumnName,
			DataValueType aType) throws IOException {
		// Without the UNMAPPED_VALUES feature, a format carrying 'dictionary' meta data gets the
		// server message and any other format the generic no-format message.
		if (!FeatureGate.isSupported(aTable.getManager(), Feature.UNMAPPED_VALUES)) {
			return new UnmappedFilter(null, aFormat.getMetaData("dictionary") != null
					? MSG_SERVER_CANNOT_FILTER_DICTIONARY
					: MSG_NO_CATEGORICAL_FORMAT);
		}
		// The scan is capped at FILTER_LIMIT values. Truncation leaves the full set unknown, so no
		// partial filter is built.
		UnmappedValues unmapped = aTable.getManager().getUnmappedFormatValues(aTable, aColumn, FILTER_LIMIT);
		if (unmapped.truncated()) {
			return new UnmappedFilter(null, MSG_FILTER_TRUNCATED);
		}
		if (unmapped.values().isEmpty()) {
			return new UnmappedFilter(null, "Every value of " + aColumnName + " is mapped by its format.");
		}
		// Unlike notIn, this is a positive IN on the unmapped values themselves, without a
		// missing-value clause.
		IDataValue[] values = unmapped.values().stream()
				.map(v -> DataValueSupport.getAsDataValue(v, aType))
				.toArray(IDataValue[]::new);
		return new UnmappedFilter(
				ConditionIn.builder().column(aColumnName).negated(false).values(values).build(), null);
	}

	/** Lists the column's values no format entry maps (at most 1000) in a dialog. */
	public void listUnmappedValues() {
		DataTableColumnMeta col = this.getSelectedColumn();
		if (col == null) {
			this.setStatusText("No column selected!");
			return;
		}
		ViewerRootPane vrp = this.getViewerRootPane();
		IDataTableRef dtbl = this.requireDataTable();
		String colName = col.getName();
		int colIdx = col.getIndex();
		vrp.setBusy(true);
		// The scan of at most 1000 values runs off the EDT. The listing is counted in the status
		// and then shown in a dialog on the EDT.
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
			try {
				return UnmappedValuesDialog.listing(
						colName, dtbl.getManager().getUnmappedFormatValues(dtbl, colIdx, 1000));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}, vrp.getExecutor())
				.thenAcceptAsync(listing -> {
					// A truncated listing gets a '+' after the count, for example '1000+ unmapped
					// value(s) in AETERM.'
					this.setStatusText(listing.count() + (listing.truncated() ? "+" : "")
							+ " unmapped value(s) in " + colName + ".");
					UnmappedValuesDialog.show(this.getView(), listing);
				}, AWTExecutor.E)
				.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
				.whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
	}

	/** Filter by a regex pattern the user enters, applied to the selected column. */
	public void filterByMatches() {
		DataTableColumnMeta col = this.getSelectedColumn();
		if (col == null) {
			this.setStatusText("No column selected!");
			return;
		}
		if (col.getType() != DataValueType.STRING) {
			this.setStatusText("Can not be applied at a " + col.getType() + " column.");
			return;
		}
		AppConfig cfg = AppConfig.get();
		RegexHistory history = cfg.getRegexHistory();
		RegexInputPanel panel = new RegexInputPanel(history);
		SimpleDialog dlg = new SimpleDialog(this.getView(), panel, DialogOption.OK_CANCEL);
		dlg.setTitle("Enter Pattern (Matches)");
		// The panel's validity listener drives the OK button, so OK is only enabled while the
		// panel reports a valid pattern.
		panel.setValidityListener(dlg::setOkEnabled);
		dlg.pack();
		dlg.setLocationRelativeTo(this.getView());
		if (dlg.askUser() != ResultOption.OK) {
			return;
		}
		// The typed pattern goes into the history, while the effective pattern derived by the
		// panel builds the condition.
		String userPattern = panel.getPattern();
		String effectivePattern = panel.getEffectivePattern();
		ConditionActionSupport cas = new ConditionActionSupport(this.getTableMeta());
		try {
			ICondition cond = cas.createMatchesCondition(col.getName(), effectivePattern);
			this.addCondition(cond);
			// The history is saved only after the condition was built and added. A
			// PatternSyntaxException skips it and shows a warning.
			cfg.setRegexHistory(history.add(userPattern));
		} catch (PatternSyntaxException ex) {
			this.reportWarning("Invalid filter pattern", ex);
		}
	}

	/** Filter by a custom condition entered into a field — see {@link ConditionTextPanel}. */
	public void filterByCustom() {
		// Built with this controller and no initial condition. Only a showAsDialog result of 1
		// goes on; any other result ends the command.
		ConditionTextPanel ctp = new ConditionTextPanel(this, null);
		int res = ctp.showAsDialog(this.getView(), "Enter Condition");
		if (res != 1) {
			return;
		}
		ICondition cond = ctp.getCondition();
		if (cond != null) {
			this.addCondition(cond);
		}
	}

	/** Filter by an edited condition; replaces the previous. */
	public void filterEdit() {
		// The edited condition replaces the filter directly on the view, without composing and
		// without a status text; a null condition clears it.
		ConditionEditorPanel cep = new ConditionEditorPanel(this);
		SimpleDialog dlg = new SimpleDialog(this.view, cep, DialogOption.OK_CANCEL);
		dlg.pack();
		dlg.setLocationRelativeTo(this.getView());
		ResultOption res = dlg.askUser();
		if (res != ResultOption.OK) {
			this.setStatusText("User canceled");
			return;
		}
		ICondition cond = cep.getCondition();
		this.getView().setCondition(cond);
	}

	/** Filters the rows listed by the attached validation report. */
	public void filterWithIssues() {
		// The findings condition is built from the attached report and the view's findings
		// condition. A null result means the report lists no rows.
		MemberFindingReport rep = this.getView().getFindings();
		if (rep == null) {
			this.setStatusText("No validation report attached!");
			return;
		}
		ConditionActionSupport cas = new ConditionActionSupport(this.getTableMeta());
		ICondition cond = cas.createFindingsCondition(rep, this.getView().getFindingsCondition());
		if (cond == null) {
			this.setStatusText("Report does not contain any findings for rows.");
			return;
		}
		this.addCondition(cond);
	}

	/**
	 * The four statistic commands differ only in the two runStatistic flags: descriptive or
	 * frequency, and with or without by variables.
	 */
	public void createFrequency() {
		runStatistic(false, false);
	}

	public void createFrequencyBy() {
		runStatistic(false, true);
	}

	public void createDescriptive() {
		runStatistic(true, false);
	}

	public void createDescriptiveBy() {
		runStatistic(true, true);
	}

	/** {@code true} while a frequency/descriptive computation is in flight. */
	boolean isStatisticRunning() {
		// The field is read once into a local, so the null check and isRunning use the same object
		// even if a new run replaces it.
		StatisticProgress p = statisticProgress;
		return p != null && p.isRunning();
	}

	/**
	 * Shared background driver for the four frequency/descriptive variants. Validates the columns (descriptive needs
	 * numeric columns), asks for by variables if needed, then computes off the EDT with an abortable progress panel
	 * and opens the result in a new view.
	 */
	private void runStatistic(boolean aDescriptive, boolean aWithByVars) {
		DataTableColumnMeta[] columns = getSelectedColumns();
		if (CDT.isEmptyOrNull(columns)) {
			this.setStatusText(MSG_NO_COLUMN_SELECTED);
			return;
		}
		if (aDescriptive) {
			// Every selected column must be DOUBLE or LONG; the first other type stops the command
			// with an error notification and status.
			for (DataTableColumnMeta col : columns) {
				DataValueType t = col.getType();
				// A descriptive statistic needs a numeric column: double or long.
				if (!CDT.isIn(t, DataValueType.DOUBLE, DataValueType.LONG)) {
					String msg = "Column %s is not numeric!".formatted(col.getName());
					NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Not possible!", msg);
					this.setStatusText(msg);
					return;
				}
			}
		}
		final String[] byColNames;
		// The by-variable dialog runs before any progress UI is created, so cancelling it leaves
		// nothing to clean up. Without by variables byColNames stays null.
		if (aWithByVars) {
			Stream<DataTableColumnMeta> byVars = this.askForByVars();
			if (byVars == null) {
				this.setStatusText("No by column selected");
				return;
			}
			byColNames = byVars.map(DataTableColumnMeta::getName).toArray(String[]::new);
		} else {
			byColNames = null;
		}
		final String[] colNames = Arrays.stream(columns).map(DataTableColumnMeta::getName).toArray(String[]::new);
		ViewerRootPane vrp = this.getViewerRootPane();
		IDataTableRef dtbl = this.requireDataTable();
		// Blocked, abortable progress panel while the computation runs off the EDT.
		AbortableViewUiSupport ui = new AbortableViewUiSupport(vrp);
		StatisticProgress progress = new StatisticProgress(ui,
				(aDescriptive ? "Computing descriptive statistics of " : "Computing the frequency table of ")
						+ String.join(", ", colNames));
		// The field always refers to the latest run, which is the one isStatisticRunning reports
		// on.
		statisticProgress = progress;
		ui.setBlocked(true);
		ui.setAbortable(true);
		progress.start();
		CompletableFuture<IDataTableRef> result;
		try {
			// submit runs computeStatistic on the root pane's executor with the abortable panel.
			// interruptibleReads tells it whether the manager's reads can be interrupted.
			result = AbortableViewUiSupport.submit(vrp.getExecutor(),
					() -> computeStatistic(dtbl, aDescriptive, colNames, byColNames, progress),
					ui, interruptibleReads(dtbl));
		} catch (RuntimeException ex) {
			// A synchronous rejection must not strand the panel.
			progress.finish();
			ui.setBlocked(false);
			ui.close();
			handleAsyncError(ex);
			return;
		}
		// Stop the progress and free the panel on every path before handling the result or error.
		progress.watch(result);
		AsyncSupport.fireAndForget(result.handleAsync((table, ex) -> {
			progress.finish();
			ui.setBlocked(false);
			ui.close();
			// Cleanup comes first, then the outcome. A result opens in a new view, a
			// CancellationException counts as the user's abort and only sets a status, and any
			// other failure is reported.
			if (ex == null) {
				try {
					handleStatResult(table);
				} catch (RuntimeException ex2) {
					handleAsyncError(ex2);
				}
			} else if (isAbortOf(ex)) {
				this.setStatusText("Statistics aborted.");
			} else {
				handleAsyncError(ex);
			}
			return null;
		}, AWTExecutor.E));
	}

	/** Whether a computation failure is the cooperative abort surfacing — not a real error. */
	private static boolean isAbortOf(Throwable aFailure) {
		// Looks through one CompletionException layer, then tests for CancellationException.
		Throwable t = (aFailure instanceof CompletionException && aFailure.getCause() != null)
				? aFailure.getCause() : aFailure;
		return t instanceof CancellationException;
	}

	/**
	 * Whether this table's manager can interrupt its reads. Fail-safe: any probe failure answers no.
	 */
	private static boolean interruptibleReads(IDataTableRef aTable) {
		try {
			// Only a RuntimeException from the probe is caught; it is logged at DEBUG level and
			// treated as no support.
			return aTable.getManager().isSupported(Feature.INTERRUPTIBLE_READS);
		} catch (RuntimeException ex) {
			LOGGER.log(Level.DEBUG, "The manager cannot answer the interruptible-reads probe.", ex);
			return false;
		}
	}
	
	/**
	 * The resolver is built from the current metadata and view member on every call, so it follows
	 * table swaps.
	 */
	private MergeTableResolver createMergeResolver() {
		return new MergeTableResolver(
			getTableMeta(),
			getView().getMember()
		);
	}

	private @Nullable URI getUriForMergeTable(String aMergeTableName) {
		try {
			// Any exception is logged as a warning and turned into null, which mergeTable reports
			// as a table that cannot be found.
			return createMergeResolver().resolveUri(aMergeTableName);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, ex.getMessage(), ex);
			return null;
		}
	}

	// --- Merge Operations ---------------------------------------------------------------------------------

	public void mergeTable(String aMergeTableName) {
		IDataTableRef dataTable = this.requireDataTable();
		DataTableMeta dataTableMeta = getTableMeta();
		String tableName = dataTableMeta.getName();
		// getOptionalColumns yields only the columns that exist, so a count other than 2 means
		// STUDYID or USUBJID is missing.
		if (getTableMeta().getOptionalColumns(VAR_STUDYID, VAR_USUBJID).toList().size() != 2) {
			this.setStatusText("Not all required columns found in table. Required are: " + VAR_STUDYID + ", " + VAR_USUBJID + ".");
			return;
		}
		URI keyTableURI = getUriForMergeTable(aMergeTableName);
		if (keyTableURI == null) {
			this.setStatusText("Can not find table %s.".formatted(aMergeTableName));
			return;
		}
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(this.getViewerRootPane());
		// start is used for the elapsed milliseconds in the merge status.
		long start = System.currentTimeMillis();
		uvus.setStatusText("Merging table %s to %s.".formatted(aMergeTableName, tableName));
		// The update UI is blocked and not abortable. The final whenCompleteAsync unblocks and
		// closes it on success and failure alike.
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		// The merge runs on the executor with no file info and STUDYID and USUBJID as by columns;
		// result handling and error reports run on the EDT.
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> executeMerge(dataTable, keyTableURI, null, CDT.of(VAR_STUDYID, VAR_USUBJID)),
		                              this.getViewerRootPane().getExecutor())
		                            .thenAcceptAsync(supTbl -> handleMergeResult(supTbl, dataTableMeta, aMergeTableName, start), AWTExecutor.E)
		                            .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
		                            .whenCompleteAsync((v, e) -> {uvus.setBlocked(false); uvus.close(); }, AWTExecutor.E));
	}

	/** Reports a failed async result to the user. */
	private Void handleAsyncError(Throwable ex) {
		// Returns null typed as Void, so it fits exceptionallyAsync on a CompletableFuture<Void>
		// and the chain completes normally.
		reportError("Operation failed", ex); //$NON-NLS-1$
		return null;
	}

	private void handleMergeResult(IDataTableRef aMergedTable, DataTableMeta aOriginalMeta, String aSourceName, long aStartTime) {
		try {
			DataTableMeta mergedMeta = aMergedTable.getMetaData();
			// New columns are taken to be those appended at the end. 10 original and 13 merged
			// columns give 3, starting at index 10.
			int mergedColCount = mergedMeta.getColumnCount() - aOriginalMeta.getColumnCount();
			if (mergedColCount > 0) {
				// Only a positive count swaps the model's table; otherwise the view keeps the
				// original table.
				getTable().getModel().setTable(aMergedTable);
				int from = mergedMeta.getColumnCount() - mergedColCount;
				List<String> mergedCols = IntStream.range(from, mergedMeta.getColumnCount())
					.mapToObj(mergedMeta::getColumn)
					.map(DataTableColumnMeta::getName)
					.toList();
				long elapsed = System.currentTimeMillis() - aStartTime;
				this.setStatusText("Merged %d columns from %s in %dms: %s".formatted(mergedColCount, aSourceName, elapsed, String.join(", ", mergedCols)));
				warnMergeErrors(mergedMeta, from, aSourceName);
				String skipped = skippedQualifiersNotice(mergedMeta, aSourceName);
				if (skipped != null) {
					NotificationManager.getInstance().show(NotificationSeverity.WARNING,
						"Merge from " + aSourceName + ": qualifiers skipped", skipped);
				}
			} else {
				// Without new columns, any skipped qualifiers are appended to the status text
				// instead of shown as a separate notification.
				String skipped = skippedQualifiersNotice(mergedMeta, aSourceName);
				this.setStatusText("No columns to be merged from %s.".formatted(aSourceName)
					+ (skipped == null ? "" : " " + skipped));
			}
		} catch (IOException ex) {
			// An IOException from the merged metadata is rethrown unchecked. Inside
			// thenAcceptAsync it reaches exceptionallyAsync and handleAsyncError.
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Qualifiers dropped by the merge because the table already has a column of that name surface as the merge
	 * result's {@code SUPP_SKIPPED_QNAMS} meta; this turns them into a notice. Returns {@code null} when nothing
	 * was skipped.
	 */
	static @Nullable String skippedQualifiersNotice(DataTableMeta aMergedMeta, String aSourceName) {
		// Any non-null value is used through its toString; null or blank means nothing was
		// skipped.
		Object skipped = aMergedMeta.getMetaData("SUPP_SKIPPED_QNAMS");
		if (skipped == null || skipped.toString().isBlank()) {
			return null;
		}
		return "Skipped from %s because the table already carries a column of that name: %s.".formatted(aSourceName, skipped);
	}

	/** Warns about merged columns that carry a {@code MERGE_ERROR} meta-data entry. */
	private static void warnMergeErrors(DataTableMeta aMergedMeta, int aFrom, String aSourceName) {
		List<String> notes = new ArrayList<>();
		// Only the columns from aFrom on, the newly merged ones, are inspected.
		for (int c = aFrom; c < aMergedMeta.getColumnCount(); c++) {
			DataTableColumnMeta cm = aMergedMeta.getColumn(c);
			Object error = cm.getMetaData("MERGE_ERROR");
			if (error != null) {
				notes.add(cm.getName() + ": " + error);
			}
		}
		if (notes.isEmpty()) {
			return;
		}
		NotificationManager.getInstance().show(NotificationSeverity.WARNING,
			"Merge from " + aSourceName + ": " + notes.size() + " column(s) with problems",
			String.join("\n", notes));
	}

	private void handleStatResult(IDataTableRef aDstbl) {
		try {
			ViewerRootPane vrp = this.getViewerRootPane();
			TableView tv = vrp.addTable(aDstbl);
			// A result opened in BOTH display mode is switched to FORMATTED; any other mode is
			// kept.
			if (tv.getValueDisplayMode() == TableView.ValueDisplayMode.BOTH) {
				tv.setValueDisplayMode(TableView.ValueDisplayMode.FORMATTED);
			}
			this.setStatusText("Statistic Table "+ tv.getDataTableMeta().getName() + " opened!");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
	 	}
	}
	
	/**
	 * Computes a frequency or descriptive table, optionally grouped by the given by variables.
	 */
	private static IDataTableRef computeStatistic(IDataTableRef aDtbl, boolean aDescriptive, String[] aColNames,
		String @Nullable [] aByColNames, ILoadingProgressListener aListener) throws IOException {
		IDataTableManager dtm = aDtbl.getManager();
		// Only the descriptive call receives the progress listener; the frequency call is made
		// without it.
		return aDescriptive ? dtm.descriptiveTable(aDtbl, aByColNames, aListener, aColNames)
			: dtm.frequencyTable(aDtbl, aByColNames, aColNames);
	}
	
	/**
	 * Opens the given key table through the manager and merges it into the base table by the given columns.
	 */
	static IDataTableRef executeMerge(IDataTableRef aDataTable, URI aKeyTableURI, @Nullable FileInfo aKeyFileInfo, 
		                            String[] aByColumns) {
		try {
			// Trust scope for the key table's location while it is opened and merged.
			try (TrustOperation operation = TlsTrust.beginOperation(aKeyTableURI)) {
				IDataTableManager dtm = aDataTable.getManager();
				IDataTableRef keyTbl = dtm.getDataTableRef(aKeyTableURI, aKeyFileInfo, null);
				return dtm.mergeKeyTable(aDataTable, keyTbl, aByColumns, null);
			}
		} catch (IOException ex) {
			// Unchecked so the method can serve as a Supplier in supplyAsync.
			throw new UncheckedIOException(ex);
		}
	}

	/** Runs a transpose through the table's manager. */
	private IDataTableRef executeTranspose(IDataTableRef aDtbl, String[] aByColumns, String aTransposeKey,
			@Nullable String aLabel, String aPrimaryValue, String @Nullable [] aSecondaryValues) {
		try {
			IDataTableManager dtm = aDtbl.getManager();
			return dtm.transposeDataTable(aDtbl, aByColumns, aTransposeKey, aLabel, aPrimaryValue, aSecondaryValues);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	// --- Export --------------------------------------------------------------------------------------------
	
	/**
	 * Exports the current table data to a file and returns the written file.
	 * @param aProperties the export properties
	 * @param aFile the target file
	 */
	private Path executeExport(TableExportUiSupport aExportSupport, FileInfo aFileInfo, Map<Property, String> aProperties, Path aFile , int ... aColumns) {
		// Exports only the given model columns through the manager with the support's progress
		// listener. The path is returned so the completion stage can name it.
		try {
			IDataTableRef tblRef = requireDataTable();
			IExportProgressListener l = aExportSupport.getExportListener();
			tblRef.getManager().exportDataTable(tblRef, aFileInfo, aProperties, aFile, l, aColumns);
			return aFile;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	// --- Menu-triggered merge actions -----------------------------------------------------------------------

	public void mergeDM() {
		// Merges by table name through mergeTable; MergeTableResolver resolves the name against
		// the current table.
		mergeTable("DM");
	}

	public void mergeADSL() {
		mergeTable("ADSL");
	}

	public void mergeSUPP() {
		IDataTableRef tbl = requireDataTable();
		DataTableMeta tblMeta = getTableMeta();
		// The SUPP merge also needs DOMAIN, so all three columns must be present.
		List<DataTableColumnMeta> tblCols = tblMeta.getOptionalColumns(VAR_STUDYID,
				VAR_USUBJID, "DOMAIN").toList();
		if (tblCols.size() != 3) {
			setStatusText("Not all required columns found in table. Required are: STUDYID, USUBJID, DOMAIN.");
			return;
		}
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(this.getViewerRootPane());
		uvus.setStatusText("Merging supplemental variables...");
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		long start = System.currentTimeMillis();
		// Same blocked, non-abortable pattern as mergeTable, with 'SUPP' as the source name in the
		// result status.
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> executeSuppMerge(tbl), this.getViewerRootPane().getExecutor())
			.thenAcceptAsync(result -> handleMergeResult(result, tblMeta, "SUPP", start), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
			.whenCompleteAsync((v, e) -> { uvus.setBlocked(false); uvus.close(); }, AWTExecutor.E));
	}

	/**
	 * Merges the {@code SUPPDM} qualifiers into the current table. Needs the {@code STUDYID}/{@code USUBJID}
	 * columns (unlike {@link #mergeSUPP}, no {@code DOMAIN} column is required).
	 */
	public void mergeSUPPDM() {
		IDataTableRef tbl = requireDataTable();
		DataTableMeta tblMeta = getTableMeta();
		List<DataTableColumnMeta> tblCols = tblMeta
				.getOptionalColumns(VAR_STUDYID, VAR_USUBJID).toList();
		if (tblCols.size() != 2) {
			setStatusText("Not all required columns found in table. Required are: STUDYID, USUBJID.");
			return;
		}
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(this.getViewerRootPane());
		uvus.setStatusText("Merging SUPPDM qualifiers...");
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		long start = System.currentTimeMillis();
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> executeSuppDmMerge(tbl), this.getViewerRootPane().getExecutor())
			.thenAcceptAsync(result -> handleMergeResult(result, tblMeta, "SUPPDM", start), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
			.whenCompleteAsync((v, e) -> { uvus.setBlocked(false); uvus.close(); }, AWTExecutor.E));
	}

	/**
	 * Wraps the IOException like executeMerge, so the call can run as a Supplier.
	 */
	private IDataTableRef executeSuppMerge(IDataTableRef aTbl) {
		try {
			IDataTableManager dtm = aTbl.getManager();
			return dtm.mergeSupplementalVariables(aTbl);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private IDataTableRef executeSuppDmMerge(IDataTableRef aTbl) {
		try {
			IDataTableManager dtm = aTbl.getManager();
			return dtm.mergeSupplementalDmVariables(aTbl);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Merges RELREC relationships into the current table: scans the relationships off the EDT, asks the user for
	 * a selection on the EDT, then runs the merge off the EDT.
	 */
	public void mergeRELREC() {
		IDataTableRef tbl = requireDataTable();
		DataTableMeta tblMeta = getTableMeta();
		// The potentially slow RELREC open + domain scan runs off the EDT; only the dialog runs on it.
		ViewerRootPane vrp = this.getViewerRootPane();
		// Three stages: the scan runs on the executor, the dialog on the EDT, and runRelrecMerge,
		// also on the EDT, starts the merge as another async task. A null spec from a cancelled
		// dialog passes through and ends in runRelrecMerge.
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> listRelrecRelationships(tbl, tblMeta),
				vrp.getExecutor())
			.thenApplyAsync(scan -> askRelrecSelection(scan), AWTExecutor.E)
			.thenAcceptAsync(spec -> runRelrecMerge(tbl, tblMeta, spec), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	/** Scans the table's domain for RELREC relationships; an empty scan when RELREC is not available. */
	static RelrecDialogSupport.RelrecDomainScan listRelrecRelationships(
			IDataTableRef aTbl, DataTableMeta aMeta) {
		try {
			IDataTableManager dtm = aTbl.getManager();
			IDataTable base = dtm.getDataTable(aTbl);
			// The domain comes from the first row's DOMAIN value. A missing column, an empty
			// table, or a missing or invalid first value each give an empty scan.
			if (base.getColumnIndex("DOMAIN") < 0 || base.getRowCount() <= 0
					|| base.getDataValue(0L, "DOMAIN").isMissingOrInvalid()) {
				return RelrecDialogSupport.RelrecDomainScan.empty();
			}
			String domain = base.getDataValue(0L, "DOMAIN").getValueAsString();
			// Without a table URI no RELREC table can be looked up beside the base table, so the
			// scan is empty.
			URI baseUri = aMeta.getTableURI();
			if (baseUri == null) {
				return RelrecDialogSupport.RelrecDomainScan.empty();
			}
			IDataTable relrec = RelrecDialogSupport.loadRelrecBeside(dtm, baseUri);
			MergeStandard standard = RelrecDialogSupport.standardOf(aTbl);
			return RelrecDialogSupport.scan(
					relrec, domain, aMeta.getName(), standard);
		} catch (IOException ex) {
			LOGGER.log(Level.INFO, "RELREC not available for merge dialog: {0}", ex.getMessage());
			return RelrecDialogSupport.RelrecDomainScan.empty();
		}
	}

	/** Shows the RELREC selection dialog (EDT) and returns the chosen spec, or null. */
	private @Nullable RelrecMergeSpec askRelrecSelection(
			RelrecDialogSupport.RelrecDomainScan aScan) {
		// With nothing selectable, skipped mixed relationships are still warned about, and the
		// status says whether any were skipped.
		List<RelrecMergeSpec.Item> items = aScan.selectable();
		if (items.isEmpty()) {
			warnRelrecMixedSkipped(aScan.mixedSkipped());
			setStatusText(aScan.mixedSkipped().isEmpty()
				? "No RELREC relationships found for this domain." //$NON-NLS-1$
				: "No mergeable RELREC relationships for this domain."); //$NON-NLS-1$
			return null;
		}
		ViewerRootPane vrp = this.getViewerRootPane();
		RelrecMergePanel panel = new RelrecMergePanel(items);
		SimpleDialog sd = new SimpleDialog(vrp, panel, DialogOption.OK_CANCEL);
		sd.setTitle("Merge RELREC Relationships");
		sd.pack();
		sd.lockAsMinimumSize();
		ResultOption res = sd.askUser();
		// Cancel, or OK with nothing selected, returns null and skips the mixed-relationship
		// warning.
		if (res != ResultOption.OK || !panel.hasSelection()) {
			setStatusText("Merge cancelled.");
			return null;
		}
		warnRelrecMixedSkipped(aScan.mixedSkipped());
		return panel.getSelectedSpec();
	}

	/** Warns about relationships skipped because they mix record- and dataset-level links. */
	private void warnRelrecMixedSkipped(List<String> aMixedSkipped) {
		if (aMixedSkipped.isEmpty()) {
			return;
		}
		NotificationManager.getInstance().show(NotificationSeverity.WARNING,
			"RELREC merge: relationships skipped", //$NON-NLS-1$
			"Skipped " + String.join(", ", aMixedSkipped) + //$NON-NLS-1$ //$NON-NLS-2$
				" — relationship mixes record- and dataset-level links."); //$NON-NLS-1$
	}

	/** Executes the merge off the EDT, then reports the result. */
	private void runRelrecMerge(IDataTableRef aTbl, DataTableMeta aMeta,
			@Nullable RelrecMergeSpec aSpec) {
		if (aSpec == null) {
			return; // cancelled — nothing to merge
		}
		// The same blocked, non-abortable update UI as the other merges, released in
		// whenCompleteAsync.
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(this.getViewerRootPane());
		uvus.setStatusText("Merging RELREC relationships...");
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		long start = System.currentTimeMillis();
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> executeRelrecMerge(aTbl, aSpec), this.getViewerRootPane().getExecutor())
			.thenAcceptAsync(result -> handleMergeResult(result, aMeta, "RELREC", start), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
			.whenCompleteAsync((v, e) -> { uvus.setBlocked(false); uvus.close(); }, AWTExecutor.E));
	}

	private IDataTableRef executeRelrecMerge(IDataTableRef aTbl, RelrecMergeSpec aSpec) {
		try {
			IDataTableManager dtm = aTbl.getManager();
			return dtm.mergeRelrecRelationships(aTbl, aSpec);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Pre-fills a {@link MergeTablePanel} from the current table. Delegates detection
	 * to {@link MergeTableResolver}; if merge columns exist, selects them and pre-navigates
	 * to the default merge table.
	 */
	protected void initializeMergePanel(MergeTablePanel aMergePanel) {
		// When the table has no merge columns, the panel is left without presets.
		MergeTableResolver resolver = createMergeResolver();
		if (!resolver.hasMergeColumns()) {
			return;
		}
		aMergePanel.setByColumns(resolver.getDefaultByColumns());
		String mergeTblName = resolver.determineMergeTableName();
		// With a library, the merge table is chosen as a library member. Otherwise it is resolved
		// to a URI and selected only when one is found.
		try {
			IDataTableLibraryRef lib = resolver.getLibraryRef();
			if (lib != null) {
				ILibraryMemberRef keyTbl = resolver.resolveLibraryMember(mergeTblName);
				aMergePanel.selectLibraryMember(lib, keyTbl);
			} else {
				var keyTblURI = resolver.resolveUri(mergeTblName);
				if (keyTblURI != null) {
					aMergePanel.selectUri(keyTblURI);
				}
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public void mergeCustom() {
		IDataTableRef dataTable = this.requireDataTable();
		DataTableMeta dataTableMeta = getTableMeta();
		String tableName = dataTableMeta.getName();
		ViewerRootPane vrp = this.getViewerRootPane();
		MergeTablePanel mergePanel = new MergeTablePanel(dataTableMeta);
		// The panel is filled with the root pane's containers and libraries, then prefilled by
		// initializeMergePanel before the dialog opens.
		mergePanel.populate(vrp.getContainers().toList(), vrp.getLibView().getTreeModel().getLibraries());
		this.initializeMergePanel(mergePanel);
		SimpleDialog sd = new SimpleDialog(vrp, mergePanel, DialogOption.OK_CANCEL);
		sd.setTitle("Merge Table");
		sd.pack();
		sd.lockAsMinimumSize();
		ResultOption res = sd.askUser();
		if (res != ResultOption.OK) {
			this.setStatusText("Merge cancelled.");
			return;
		}
		TableSelectionPanel.Result tsr = mergePanel.getTableSelectionResult();
		// After OK, a missing table choice or an empty by-column list ends the command with a
		// status.
		if (tsr == null) {
			this.setStatusText("No data set selected for merge.");
			return;
		}
		String[] byColumns = mergePanel.getByColumns();
		if (byColumns == null || byColumns.length == 0) {
			this.setStatusText("No columns specified.");
			return;
		}
		URI keyTableURI = tsr.getUri();
		FileInfo keyFileInfo = tsr.getFileInfo();
		String keyTableName = tsr.getDisplayName();
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(vrp);
		long start = System.currentTimeMillis();
		uvus.setStatusText("Merging data set %s to %s.".formatted(keyTableName, tableName));
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> executeMerge(dataTable, keyTableURI, keyFileInfo, byColumns), vrp.getExecutor())
		                              .thenAcceptAsync(supTbl -> {
		                                  handleMergeResult(supTbl, dataTableMeta, keyTableName, start);
		                                  // The key table enters the path history only after a
		                                  // successful merge.
		                                  vrp.addPathHistoryEntry(keyTableURI.toString(), keyTableName, keyFileInfo, FileType.TABLE);
		                              }, AWTExecutor.E)
		                              .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
		                              .whenCompleteAsync((v, e) -> {uvus.setBlocked(false); uvus.close(); }, AWTExecutor.E));
	}
	
	// --- Compare Operations --------------------------------------------------------------------------------------
	
	public void compareCustom() {
		IDataTableRef dataTable = this.requireDataTable();
		DataTableMeta dataTableMeta = getTableMeta();
		String tableName = dataTableMeta.getName();
		ViewerRootPane vrp = this.getViewerRootPane();
		CompareTablePanel comparePanel = new CompareTablePanel(dataTableMeta);
		comparePanel.populate(vrp.getContainers().toList(), vrp.getLibView().getTreeModel().getLibraries());
		SimpleDialog sd = new SimpleDialog(vrp, comparePanel, DialogOption.OK_CANCEL);
		sd.setTitle("Compare Data Sets");
		sd.pack();
		sd.lockAsMinimumSize();
		ResultOption res = sd.askUser();
		if (res != ResultOption.OK) {
			this.setStatusText("Compare cancelled.");
			return;
		}
		TableSelectionPanel.Result tsr = comparePanel.getTableSelectionResult();
		if (tsr == null) {
			this.setStatusText("No data set selected for comparison.");
			return;
		}
		URI compareTableURI = tsr.getUri();
		FileInfo compareFileInfo = tsr.getFileInfo();
		String compareTableName = tsr.getDisplayName();
		CompareConfig.CompareConfigBuilder cfgBuilder = CompareConfig.builder();
		// An invalid tolerance entry aborts the whole compare.
		try {
			// numericTolerance rejects an invalid entry with IllegalArgumentException, which ends
			// the compare with a hint about valid values.
			cfgBuilder.numericTolerance(comparePanel.getNumericTolerance());
		} catch (IllegalArgumentException e) {
			this.setStatusText("Invalid numeric tolerance: leave the field empty for the default compare, " + //
			                   "or enter 0 (exact) or a positive tolerance.");
			return;
		}
		// Key columns are set only for key-based matching, where at least one is required;
		// otherwise the builder's default is used.
		if (comparePanel.isKeyBasedMatching()) {
			String[] keyColumns = comparePanel.getKeyColumns();
			if (keyColumns == null || keyColumns.length == 0) {
				this.setStatusText("Key-based matching selected but no key columns specified.");
				return;
			}
			cfgBuilder.keyColumns(keyColumns);
		}
		CompareConfig compareConfig = cfgBuilder.build();
		UpdateViewUiSupport uvus = new UpdateViewUiSupport(vrp);
		long start = System.currentTimeMillis();
		uvus.setStatusText("Comparing %s with %s...".formatted(tableName, compareTableName));
		uvus.setBlocked(true);
		uvus.setAbortable(false);
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> executeCompare(dataTable, compareTableURI, compareFileInfo, compareConfig),
		                                                  vrp.getExecutor())
		                              .thenAcceptAsync(cmpTbl -> {
		                                  handleCompareResult(cmpTbl, compareTableName, start, compareConfig);
		                                  vrp.addPathHistoryEntry(compareTableURI.toString(), compareTableName, compareFileInfo, FileType.TABLE);
		                              }, AWTExecutor.E)
		                              .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
		                              .whenCompleteAsync((v, e) -> {uvus.setBlocked(false); uvus.close(); }, AWTExecutor.E));
	}
	
	/**
	 * Opens the compare-to table via its {@link URI} and compares it against the base table, using the key columns
	 * and numeric tolerance of the given config.
	 */
	static IDataTableRef executeCompare(IDataTableRef aDataTable, URI aCompareTableURI, @Nullable FileInfo aCompareFileInfo,
	                                    CompareConfig aConfig) {
		try {
			// Trust scope for the compare table's location, as in executeMerge.
			try (TrustOperation operation = TlsTrust.beginOperation(aCompareTableURI)) {
				IDataTableManager dtm = aDataTable.getManager();
				IDataTableRef cmpTblRef = dtm.getDataTableRef(aCompareTableURI, aCompareFileInfo, null);
				// The key columns and the tolerance come from the config built in compareCustom.
				return dtm.compareTables(aDataTable, cmpTblRef, aConfig.getKeyColumns(), aConfig.getNumericTolerance());
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
	
	private void handleCompareResult(IDataTableRef aCompareTable, String aSourceName, long aStartTime, CompareConfig aConfig) {
		ViewerRootPane vrp = this.getViewerRootPane();
		// The compare result opens with its config, and the status reports time and size, for
		// example 'Compared with DM in 120ms. 50 rows, 8 columns.'
		vrp.addCompareTable(aCompareTable, aConfig);
		long elapsed = System.currentTimeMillis() - aStartTime;
		DataTableMeta meta = aCompareTable.getMetaData();
		this.setStatusText("Compared with %s in %dms. %d rows, %d columns.".formatted(aSourceName, elapsed, meta.getRowCount(), meta.getColumnCount()));
	}
	
	private void initTransposeDialog (TransposeDialog aDialog, DataTableMeta aMeta) {
		// 0. For supplemental tables
		// pivot key: QNAM, label: QLABEL, value: QVAL
		// 1. For ADaMs
		// pivot key variable: PARAMCD
		// Label variable: PARAM
		// value variable: AVAL
		// 2. For SDTMs
		// pivot key: --TESTCD
		// label: --TEST
		// values: --STRESN
		// by: the effective by variables except the columns above
		DataTableOrder effectiveOrder = this.getView().getEffectiveOrder();
		// Without an effective order, the two preset cases that use by variables propose none.
		List<String> effectiveByVars = effectiveOrder != null 
				? effectiveOrder.getByVariables() 
			    : List.of();
		// The supplemental layout is tested first. RDOMAIN, IDVAR, IDVARVAL, QNAM and QVAL must
		// all exist, and its by columns come from a fixed list filtered to the present columns,
		// not from the order.
		if (aMeta.containsColumn("RDOMAIN") && aMeta.containsColumn("IDVAR") && aMeta.containsColumn("IDVARVAL") && aMeta.containsColumn("QNAM") && aMeta.containsColumn("QVAL")) {
			String [] byVars = Stream.of("STUDYID", "RDOMAIN", "USUBJID", "IDVAR", "IDVARVAL")
			                        .filter(aMeta::containsColumn)
			                        .toArray(String[]::new);
			aDialog.setByColumns(byVars);
			aDialog.setTransposeKeyColumn("QNAM");
			if (aMeta.containsColumn("QLABEL")) {
				aDialog.setLabelColumn("QLABEL");
			}
			aDialog.setPrimaryValueColumn("QVAL");
			// revalidate and pack resize the dialog to its prefilled content; each preset case
			// returns right after.
			aDialog.revalidate();
			aDialog.pack();
			return;
		}
		if (aMeta.containsColumn(VAR_PARAMCD)) {
			// The by columns are the effective by variables minus the key, label and value
			// columns, compared ignoring case.
			String [] byVars = effectiveByVars.stream()
			                                 .filter(c -> !CDT.containsIgnoreCase(c, VAR_PARAMCD, VAR_PARAM, "AVAL"))
			                                 .toArray(String[]::new);
			aDialog.setByColumns(byVars);
			aDialog.setTransposeKeyColumn(VAR_PARAMCD);
			if (aMeta.containsColumn(VAR_PARAM)) {
				aDialog.setLabelColumn(VAR_PARAM);
			}
			if (aMeta.containsColumn("AVAL")) {
				aDialog.setPrimaryValueColumn("AVAL");
			}
			aDialog.revalidate();
			aDialog.pack();
			return;
		}
		// Names are upper-cased before the TESTCD test, so lbtestcd also matches. Exactly one such
		// column is required; with none or several the dialog stays without presets.
		List<String> testCols = aMeta.getAllColumns()
		                             .map(DataTableColumnMeta::getName)
		                             .map(String::toUpperCase)
		                             .filter(c -> c.endsWith("TESTCD"))
		                             .toList();
		if (testCols.size() == 1) { // names must match domain-TESTCD
			// The original-case name is read back, and its first two characters form the prefix:
			// LBTESTCD gives LB, LBTEST and LBSTRESN.
			String colTestCD = aMeta.getColumn(testCols.get(0)).getName();
			String domain = colTestCD.substring(0, 2);
			String colTest   = domain + "TEST";
			String colSTRESN = domain + "STRESN";
			String [] byVars = effectiveByVars.stream()
			                                 .filter(c -> !CDT.containsIgnoreCase(c, colTestCD, colTest, colSTRESN))
			                                 .toArray(String[]::new);
			aDialog.setByColumns(byVars);
			aDialog.setTransposeKeyColumn(colTestCD);
			if (aMeta.containsColumn(colTest)) {
				aDialog.setLabelColumn(colTest);
			}
			if (aMeta.containsColumn(colSTRESN)) {
				aDialog.setPrimaryValueColumn(colSTRESN);
			}
			aDialog.revalidate();
			aDialog.pack();
		}
	}

	public void transposeCustom() {
		IDataTableRef dtbl = this.requireDataTable();
		DataTableMeta m = getTableMeta();
		TransposeDialog dlg = new TransposeDialog(this.getView(), m);
		this.initTransposeDialog(dlg, m);
		// The confirm callback reads the dialog, disables its inputs and starts the transpose on
		// the executor. The dialog stays open while the transpose runs.
		dlg.setOnConfirm(() -> {
			String[] byColumns = dlg.getByColumns();
			// A missing key or primary value column throws NullPointerException with the given
			// message before any work starts.
			String transposeKey = Objects.requireNonNull(dlg.getTransposeKeyColumn(), "transpose key column must be selected");
			String label = dlg.getLabelColumn();
			String primaryValue = Objects.requireNonNull(dlg.getPrimaryValueColumn(), "primary value column must be selected");
			String[] secondaryValues = dlg.getSecondaryValueColumns();
			dlg.setInputEnabled(false);
			long start = System.currentTimeMillis();
			AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
	                    () -> executeTranspose(dtbl, byColumns, transposeKey, label, primaryValue, secondaryValues),
	                    this.getViewerRootPane().getExecutor())
	                .thenAcceptAsync(tptbl -> {
	                    try {
	                        // On success the dialog is hidden and disposed before the transposed
	                        // table opens in a new view with focus.
	                        dlg.setVisible(false);
	                        dlg.dispose();
	                        TableView transposedView = this.getViewerRootPane().addTable(tptbl);
	                        transposedView.getTable().requestTableFocus();
	                        this.setStatusText("Transposed in %dms.".formatted(System.currentTimeMillis() - start));
	                    } catch (IOException ex) {
	                        throw new UncheckedIOException(ex);
	                    }
                	}, AWTExecutor.E)
                	.exceptionallyAsync(ex -> {
                    	// One cause level is unwrapped. The message is shown in the dialog and the
                    	// failure is passed to reportError.
                    	Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    	dlg.showError(cause.getMessage());
                    	this.reportError("Transpose failed", cause); //$NON-NLS-1$
                    	return null;
                    }, AWTExecutor.E));
        });
		dlg.setVisible(true);
	}
	
	// --- Chart Operations ----------------------------------------------------------------------------------

	/**
	 * Shows dialog to select chart type and create chart.
	 */
	public void showChartCreationDialog() {
		try {
			IDataTableRef dtRef = this.requireDataTable();

			// Show chart type picker
			ChartTypeDefinition type = ChartTypePickerDialog.showDialog(getView());
			if (type == null) {
				return;
			}

			// The selected columns are preset by name into the chart's column slots.
			DataTableColumnMeta[] selected = getSelectedColumns();
			ChartView cv = new ChartView(dtRef, type);
			// With no selection, the chart opens with its slots unbound.
			if (selected.length > 0) {
				cv.presetColumns(buildSelectionPreset(type, selected), null);
			}
			getViewerRootPane().addChartView(cv);
		} catch (Exception ex) {
			reportError("Chart creation failed", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Greedy fan-out of the selection into slot bindings: each slot takes the first unclaimed compatible columns
	 * up to its cap. Extra selected columns without a slot stay unbound.
	 */
	private static List<List<String>> buildSelectionPreset(ChartTypeDefinition aType,
			DataTableColumnMeta[] aSelected) {
		List<DataTableColumnMeta> pool = new ArrayList<>(Arrays.asList(aSelected));
		List<ChartColumnRequirement> reqs = aType.getRequirements();
		List<List<String>> out = new ArrayList<>(reqs.size());
		for (ChartColumnRequirement req : reqs) {
			List<String> slot = new ArrayList<>();
			// A maxColumns of zero or less means the slot has no cap.
			int cap = req.maxColumns() <= 0 ? Integer.MAX_VALUE : req.maxColumns();
			Iterator<DataTableColumnMeta> it = pool.iterator();
			while (it.hasNext() && slot.size() < cap) {
				DataTableColumnMeta col = it.next();
				// numericOnly slots take only LONG and DOUBLE columns.
				if (req.numericOnly() && col.getType() != DataValueType.LONG
						&& col.getType() != DataValueType.DOUBLE) {
					continue; // a non-numeric column stays in the pool for later slots
				}
				slot.add(col.getName());
				it.remove();
			}
			// Example: slot 1 numeric with cap 1, slot 2 uncapped, selection NAME (string), AGE
			// (long), WT (double). Slot 1 skips NAME and takes AGE, slot 2 takes NAME and WT, and
			// the loop stops on the empty pool. Later requirements then get no list, so out can be
			// shorter than the requirements.
			out.add(slot);
			if (pool.isEmpty()) {
				break;
			}
		}
		return out;
	}
	
	public void addFindings (MemberFindingReport aFindings) {
		// A null report is ignored. The status shows the finding count, for example 'Attached 12
		// issues.'
		if (aFindings != null) {
			this.setFindings(aFindings);
			this.setStatusText("Attached %d issues.".formatted(aFindings.getFindingCount()));
		}
	}
	
	/**
	 * Exports the visible columns of the current table to a file chosen in the file chooser on the connection's
	 * primary file system, asking for export properties where the format has any.
	 */
	public void export() {
		ViewerRootPane vrp = getViewerRootPane();
		ViewerRootPaneController appCtl = this.getAppController();
		IConnection con = ViewerRootPane.getConnection();
		FileSystem fs = con.getPrimrayFileSystem();

		IDataTableRef tblRef = requireDataTable();
		IDataTableManager manager = tblRef.getManager();

		List<FileInfo> fis;
		try {
			// Discovery failures arrive as UncheckedIOException and end the export through
			// exportDiscoveryFailed.
			fis = manager.getSupportedExportFormats();
		} catch (UncheckedIOException ex) {
			this.exportDiscoveryFailed(ex);
			return;
		}

		// Create File Chooser Panel (save dialog filters to the offered export formats)
		NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
		fch.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
		fch.setMultiSelectionEnabled(false);
		fch.setConfirmOverwrite(true);
		Path curDir = appCtl.getCurrentDirectory(fs);
		if (curDir != null) {
			fch.navigateTo(curDir);
		}
		int res = fch.showSaveDialog(vrp);
		if (res != JFileChooser.APPROVE_OPTION) {
			LOGGER.log(Level.INFO, "User canceled file open action."); //$NON-NLS-1$
			this.setStatusText("Export canceled by user.");
			return;
		}
		Path f = fch.getSelectedPath();
		if (f == null) {
			LOGGER.log(Level.WARNING, "No file selected!"); //$NON-NLS-1$
			this.setStatusText("Export canceled, no file was selected.");
			return;
		}
		LOGGER.log(Level.INFO, "User selected file \"{0}\".", f.toAbsolutePath().toString());
		String fileName = f.getFileName().toString();
		// The format comes from the chosen filter when that is a NioPathFilter; otherwise the file
		// name is matched against the supported formats.
		FileInfo efi = fch.getSelectedFilter() instanceof NioPathFilter npf ? npf.getFileInfo() : null;
		if (efi == null) {
			efi = FileInfo.findByFileName(fileName, fis);
		}
		if (efi == null) {
			// Neither a selected file type nor the file extension determine the export format, so abort with a
			// clear message instead of guessing.
			String msg = "Cannot determine export format for \"" + fileName + "\". Please choose a File Type explicitly.";
			LOGGER.log(Level.WARNING, msg);
			this.setStatusText(msg);
			net.ralsania.dataviewer.ui.notification.NotificationManager.getInstance()
				.show(net.ralsania.dataviewer.ui.notification.NotificationSeverity.ERROR,
					"Export Failed", msg, null);
			return;
		}
		Map<Property, String> exportProperties = Collections.emptyMap();
		List<Property> props;
		try {
			// Properties are requested for the file name and format. A null or empty list skips
			// the property dialog and exports with an empty map.
			props = manager.getExportProperties(fileName, efi);
		} catch (UncheckedIOException ex) {
			this.exportDiscoveryFailed(ex);
			return;
		}
		if (props != null && !props.isEmpty()) { // show property panel
			PropertyPanel propPanel = new PropertyPanel(props, fs);
			SimpleDialog sd = new SimpleDialog(vrp, propPanel, DialogOption.OK_CANCEL);
			sd.setTitle("Export Properties");
			sd.lockAsMinimumSize();
			ResultOption propResult = sd.askUser();
			if (propResult != ResultOption.OK) {
				this.setStatusText("Export canceled by user.");
				return;
			}
			exportProperties = propPanel.getPropertyValues();
		}
		
		// Final copies, because exportProperties and efi are reassigned above and a lambda can
		// only capture effectively final locals.
		Map<Property, String> properties = exportProperties;
		FileInfo exportInfo = efi;
		TableExportUiSupport es = new TableExportUiSupport(this.getViewerRootPane());
		// Model indices of the visible columns in view order; hidden columns are not exported.
		int[] visibleColumns = this.getView().getVisibleColumns()
		                                                   .stream()
		                                                   .mapToInt(TableColumn::getModelIndex)
		                                                   .toArray();
		// The export runs on the executor. The done status and errors are handled on the EDT, and
		// the export support is closed in every case.
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
				() -> this.executeExport(es, exportInfo, properties, f, visibleColumns), vrp.getExecutor())
				.thenAcceptAsync((Path exFile) -> this.setStatusText("Export to " + exFile.toAbsolutePath().toString() + " done."), AWTExecutor.E)
				.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
				.whenCompleteAsync((v, e) -> es.close(), AWTExecutor.E));
	}

	private void exportDiscoveryFailed(UncheckedIOException aEx) {
		// Logs the failure, writes it to the status and shows it as an error notification.
		LOGGER.log(Level.WARNING, aEx.getMessage(), aEx);
		this.setStatusText("Export failed: " + aEx.getMessage());
		NotificationManager.getInstance().show(NotificationSeverity.ERROR,
				"Export Failed", aEx.getMessage(), aEx);
	}

	public void openAttachedFormat() {
		IUiTable table = this.getTable();
		// The selected column's model index picks the format; a negative view or model index ends
		// with the no-column status.
		int vcol = table.getSelectedColumn();
		if (vcol < 0) {
			this.setStatusText(MSG_NO_COLUMN_SELECTED);
			return;
		}
		int mcol = table.convertColumnIndexToModel(vcol);
		if (mcol < 0) {
			this.setStatusText(MSG_NO_COLUMN_SELECTED);
			return;
		}
		try {
			IDataTableRef tbl = this.requireDataTable();
			IFormatRef fmt = tbl.getManager().getFormat(tbl, mcol);
			if (fmt == null) {
				this.setStatusText("No format attched to column.");
				return;
			}
			// The root pane is looked up from the view, and the format then opens in it as a
			// table.
			Optional<ViewerRootPane> ovrp = ViewerRootPane.getFor(this.getView());
			if (ovrp.isEmpty()) {
				this.setStatusText("ERROR: internal error!");
				return;
			}
			ovrp.get().addTable(fmt);
		} catch (Exception ex) {
			this.reportError("Open attached format failed", ex); //$NON-NLS-1$
		}
	}
	
}
