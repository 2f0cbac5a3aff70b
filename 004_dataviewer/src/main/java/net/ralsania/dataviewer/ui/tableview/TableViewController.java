/*
 * Connects a table view's menu and toolbar actions to the view and its IUiTable. Each action reads
 * the current selection, converting view column indexes to model indexes, and may ask the user
 * through a modal dialog. It then builds a sort order, filter condition, column layout or new
 * table and hands it back to the view or the root pane. Slow work (IN-value scans, statistics,
 * merges, compare, transpose, export) runs as a CompletableFuture chain on the root pane's
 * executor. Result handling, error reporting and clearing the busy or blocked state then return to
 * the event thread through AWTExecutor.E. Outcomes are reported through status text and, for
 * failures and warnings, the notification manager.
 */
package net.ralsania.dataviewer.ui.tableview;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.Dimension;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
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
import net.ralsania.datatable.condition.ConditionActionSupport;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.FilterByInSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.MergeTableNaming;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.MergeTableResolver;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractViewController;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RegexHistory;
import net.ralsania.dataviewer.ui.chart.ChartTypeDefinition;
import net.ralsania.dataviewer.ui.chart.ChartTypePickerDialog;
import net.ralsania.dataviewer.ui.chart.ChartView;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.filechooser.NioPathFilter;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.support.TableExportUiSupport;
import net.ralsania.dataviewer.ui.support.UpdateViewUiSupport;
import net.ralsania.dataviewer.ui.tableview.TableView.HeaderDisplayMode;
import net.ralsania.dataviewer.ui.tableview.TableView.RowNumberDisplayMode;
import net.ralsania.dataviewer.ui.tableview.TableView.ValueDisplayMode;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog.DialogOption;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog.ResultOption;

import org.jspecify.annotations.Nullable;

/**
 * Controller for one TableView. The view is held by the base class and reached through both the
 * view field and getView(). Most public methods forward directly to the view or its table; the
 * others follow the pattern of checking the selection, asking the user, then applying the result.
 */
public class TableViewController extends AbstractViewController<TableView> {
    private static final System.Logger log = System.getLogger(TableViewController.class.getName());
    /**
     * Fixed column names. They are the merge key columns and the preset by, key and label columns
     * used when preparing the transpose dialog.
     */
    private static final String VAR_USUBJID = "USUBJID";
    private static final String VAR_STUDYID = "STUDYID";
    private static final String VAR_PARAMCD = "PARAMCD";
    private static final String VAR_PARAM = "PARAM";
    /**
     * Three wordings of the same message; each action uses the one it has always shown in the
     * status bar.
     */
    private static final String MSG_NO_COLUMN_SELECTED_DOT = "No column selected.";
    private static final String MSG_NO_COLUMN_SELECTED_BANG = "No column selected!";
    private static final String MSG_NO_COLUMN_SELECTED = "No column selected";
    private static final String MSG_GO_TO_ROW = "Go To Row";

    public TableViewController(TableView aView) {
        super(aView);
    }

    public IUiTable getTable() {
        return view.getTable();
    }

    public void toggleSqlPane() {
        // Checks run in this order: an unavailable pane reports a status text, while a pinned pane
        // ignores the toggle without any message.
        if (!view.isSqlPaneAvailable()) {
            setStatusText("SQL editor not available for this view.");
            return;
        }
        if (view.isSqlPanePinned()) {
            return; // no-op while pinned
        }
        view.setSqlPaneVisible(!view.isSqlPaneVisible());
    }

    public IUiTableModel getTableModel() {
        return getTable().getModel();
    }

    /// Returns the backing IDataTableRef, or null if the view has none.
    public @Nullable IDataTableRef getDataTable() {
        return getTableModel().getTable();
    }

    /// Returns the backing IDataTableRef; throws if the view has none.
    private IDataTableRef requireDataTable() {
        // Used by the asynchronous actions before they set a busy or blocked state. A missing
        // table therefore throws on the calling thread, before any indicator is switched on that
        // would otherwise stay on.
        return Objects.requireNonNull(getDataTable(),
            "TableView has no backing data-table ref");
    }

    public DataTableMeta getTableMeta() {
        return getTableModel().getMetaData();
    }

    /// Name of the model column at a view column index, or null when the
    /// index is negative or has no model column.
    public @Nullable String getViewColumnName(int aViewColumn) {
        if (aViewColumn < 0) return null;
        // Both guards matter: a negative view index is rejected before conversion, and a
        // conversion that yields no model column is rejected before the metadata lookup.
        int mCol = convertColumnIndexToModel(aViewColumn);
        if (mCol < 0) return null;
        return getTableMeta().getColumn(mCol).getName();
    }

    public @Nullable DataTableColumnMeta getSelectedColumn() {
        // The user can reorder columns, so the view index is converted to a model index before the
        // column metadata is fetched. With no selected column the result is null rather than an
        // exception.
        var tbl = getTable();
        int vcol = tbl.getSelectedColumn();
        if (vcol < 0) return null;
        int mcol = tbl.convertColumnIndexToModel(vcol);
        return tbl.getModel().getColumn(mcol);
    }

    public DataTableColumnMeta[] getSelectedColumns() {
        var tbl = getTable();
        var m = getTableMeta();
        // Each selected view index is converted to its model index and resolved through the table
        // metadata. No selection gives an empty array, which the sort and statistic actions check
        // for.
        return Arrays.stream(tbl.getSelectedColumns())
            .map(tbl::convertColumnIndexToModel)
            .mapToObj(m::getColumn)
            .toArray(DataTableColumnMeta[]::new);
    }

    public Stream<DataTableColumnMeta> getByVars() {
        // By-variables come only from the effective sort order. No order, or an order whose
        // by-group count is zero, yields an empty stream.
        var m = getTableMeta();
        var order = getView().getEffectiveOrder();
        if ((order == null) || (order.getByGroupCount() == 0)) {
            return Stream.empty();
        }
        return order.getByVariables().stream().map(m::getColumn);
    }

        /**
         * Shows a dialog to let the user select By-Variables.
         *
         * @return A stream of all By-Variable columns as selected by the user,
         * or null if the user canceled the operation.
         */
    public @Nullable Stream<DataTableColumnMeta> askForByVars() {
        var table = getTable();
        var m = table.getModel();
        var allColumns = m.getColumns().toList();
        // The current by-variables are passed in as the preselection, so the dialog opens with the
        // existing grouping already ticked.
        var byColumns = getByVars().toList();
        var vsp = new ValueSelectionPanel<>(allColumns, byColumns);
        vsp.setListCellRenderer(new ColumnListCellRenderer());
        // The list is sorted by column name ignoring case, and the filter text is matched against
        // both name and label.
        vsp.setComparator(this::compareColumns);
        vsp.setValueStringMapper(
            (DataTableColumnMeta c) -> DefaultListFilter.stream(c.getName(), c.getLabel()));
        vsp.setPreferredSize(new Dimension(500, 350));
        var dlg = new SimpleDialog(view, vsp, DialogOption.OK_CANCEL);
        dlg.setTitle("Select by Variables");
        dlg.pack();
        dlg.lockAsMinimumSize();
        var res = dlg.askUser();
        if (res != ResultOption.OK) {
            return null;
        }
        // Pressing OK with nothing selected also returns null, so callers cannot tell an empty
        // choice from a cancel; runStatistic treats both as "no by column selected".
        if (vsp.getSelectedElementCount() > 0) {
            return vsp.getSelectedElements();
        }
        return null;
    }

    public void undo() {
        // The status text is set only when an undo step existed; with nothing to undo the call
        // does nothing.
        if (getView().canUndo()) {
            getView().undo();
            setStatusText("Task undone.");
        }
    }

    public void setConditionAndOrder(@Nullable ICondition aCondition,
        @Nullable DataTableOrder aOrder) {
        // Passing both in one call lets the view apply condition and order together instead of
        // through two separate updates.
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
        return this.view.getVisibleColumns();
    }

    public Stream<TableColumn> getHiddenColumns() {
        return this.view.getHiddenColumns();
    }

    public void setVisibleColumns(List<TableColumn> aColumns) {
        this.view.setVisibleColumns(aColumns);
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

    public void applyDisplayPreferences(AppConfig aConfig) {
        // Copies the five display settings from the configuration onto this view, one setter each.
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

    public ValueDisplayMode getValueDisplayMode() {
        return getView().getValueDisplayMode();
    }

    public void setValueDisplayMode(ValueDisplayMode aMode) {
        getView().setValueDisplayMode(aMode);
    }

    public HeaderDisplayMode getHeaderDisplayMode() {
        return getView().getHeaderDisplayMode();
    }

    public void setHeaderDisplayMode(HeaderDisplayMode aMode) {
        getView().setHeaderDisplayMode(aMode);
    }

    public RowNumberDisplayMode getRowNumberDisplayMode() {
        return getView().getRowNumberDisplayMode();
    }

    public void setRowNumberDisplayMode(RowNumberDisplayMode aMode) {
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

    public void setHighlightFilter(Set<CellKey> aVisible,
                                    String aMemberName) {
        this.view.setHighlightFilter(aVisible, aMemberName);
    }

    public void replaceTable(IDataTableRef aTable) throws IOException {
        getView().replaceTable(aTable);
    }

    public void setStateChangeListener(Runnable aListener) {
        getView().setStateChangeListener(aListener);
    }

    public void redo() {
        // Mirrors undo(): a status message only when a redo step was available.
        if (getView().canRedo()) {
            getView().redo();
            setStatusText("Task redone.");
        }
    }

    public void changeSortOrder() {
        // The panel gets this controller so it can read the current order. On OK, its order
        // replaces the whole view order; on cancel, the order is left unchanged.
        var pnl = new ChangeSortOrderPanel(this);
        var dlg = new SimpleDialog(view, pnl, DialogOption.OK_CANCEL);
        dlg.setTitle("Change Sort Order");
        dlg.pack();
        dlg.lockAsMinimumSize();
        var res = dlg.askUser();
        if (res != ResultOption.OK) {
            setStatusText("User aborted");
            return;
        }
        getView().setOrder(pnl.getOrder());
    }

    public void sortColumn(DataTableColumnMeta aColumn, OrderDirection aDirection,
        boolean aAddAsPrimary) {
        // Builds a one-column order entry that is always case-sensitive. With an existing order [A
        // asc, B asc], sorting C descending as primary gives [C desc, A asc, B asc], while
        // appending gives [A asc, B asc, C desc]. With no order, a new order holding only C is
        // built.
        var co = DataTableColumnOrder.builder().column(aColumn.getName())
            .direction(aDirection).caseSensitive(true).build();
        var oldOrder = getView().getEffectiveOrder();
        DataTableOrder dto;
        if (oldOrder != null) {
            if (aAddAsPrimary) {
                dto = oldOrder.toBuilder().addOrderFirst(co).build();
            } else {
                dto = oldOrder.toBuilder().addOrder(co).build();
            }
        } else {
            dto = DataTableOrder.builder().addOrder(co, true).build();
        }
        getView().setOrder(dto);
        setStatusText("Sort order is now: " + dto);
    }

    public void sortAscending() {
        // Acts only when exactly one column is selected. No selection or several columns are
        // ignored silently, as in the three sibling sort actions below.
        var cols = getSelectedColumns();
        if (cols.length == 1) {
            sortColumn(cols[0], OrderDirection.ASCENDING, true);
        }
    }

    public void appendToOrderAscending() {
        var cols = getSelectedColumns();
        if (cols.length == 1) {
            sortColumn(cols[0], OrderDirection.ASCENDING, false);
        }
    }

    public void sortDescending() {
        var cols = getSelectedColumns();
        if (cols.length == 1) {
            sortColumn(cols[0], OrderDirection.DESCENDING, true);
        }
    }

    public void appendToOrderDescending() {
        var cols = getSelectedColumns();
        if (cols.length == 1) {
            sortColumn(cols[0], OrderDirection.DESCENDING, false);
        }
    }

    public void sortClear() {
        // A null order removes all sorting from the view.
        getView().setOrder(null);
    }

    public void sortRemoveFromColumn() {
        // Uses the effective order, so nothing can be removed when the view is unsorted.
        var to = getView().getEffectiveOrder();
        if (to == null) {
            setStatusText("Table is ont sorted!");
            return;
        }
        var selCols = getSelectedColumns();
        if (CDT.isEmptyOrNull(selCols)) {
            setStatusText("Nothing selected!");
            return;
        }
        var selColNames = Arrays.stream(selCols).map(DataTableColumnMeta::getName).toList();
        var ob = to.toBuilder();
        // Finds which ordered columns are selected, comparing names ignoring case. With order
        // [AGE, SEX, ARM] and selection {sex, ARM}, the list is [SEX, ARM], and both are removed
        // from the builder, leaving [AGE].
        var selAndOrderedCols = to.getOrdersAsStream()
            .map(DataTableColumnOrder::getColumn)
            .filter(cn -> CDT.containsIgnoreCase(cn, selColNames))
            .toList();
        if (selAndOrderedCols.isEmpty()) {
            setStatusText("No selected column is contained in order!");
            return;
        }
        // Remove the matching orders one at a time, in order
        selAndOrderedCols.stream().forEachOrdered(ob::removeOrder);
        getView().setOrder(ob.build());
    }

    public void sortDefault() {
        try {
            // The proposed order comes from the table metadata. Any failure is written to the log,
            // shown as a notification and put in the status bar.
            getView().setOrder(getTableMeta().getProposedOrder());
        } catch (Exception ex) {
            log.log(ERROR, ex.getMessage(), ex);
            NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Sort Failed", ex.getMessage(), ex);
            setStatusText(ex.getMessage());
        }
    }

    public void setByGroupEnd() {
        try {
            var selectedColumn = getSelectedColumn();
            if (selectedColumn == null) {
                setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
                return;
            }
            var order = getView().getEffectiveOrder();
            if (order == null) {
                setStatusText("Column is not ordered!");
                return;
            }
            // The selected column's position in the order decides where the by-group ends. With
            // order [STUDYID, USUBJID, VISIT] and USUBJID selected, idx is 1 and byGroupCount
            // becomes 2, so STUDYID and USUBJID form the by-groups.
            int idx = order.getOrderIndexForColumn(selectedColumn.getName());
            if (idx < 0) {
                setStatusText("Column is not ordered!");
                return;
            }
            order = order.toBuilder().byGroupCount(idx + 1).build();
            getView().setOrder(order);
        } catch (Exception ex) {
            log.log(ERROR, ex.getMessage(), ex);
            NotificationManager.getInstance().show(NotificationSeverity.ERROR, "By-Group Failed", ex.getMessage(), ex);
            setStatusText(ex.getMessage());
        }
    }

    private int compareColumns(DataTableColumnMeta aO1, DataTableColumnMeta aO2) {
        // Null columns sort after every non-null column. Non-null columns are compared by name,
        // ignoring case.
        if (aO1 == null) {
            return aO2 == null ? 0 : 1;
        }
        if (aO2 == null) {
            return -1;
        }
        return aO1.getName().compareToIgnoreCase(aO2.getName());
    }

    public void showHideColumns() {
        var table = getTable();
        var m = table.getModel();
        var allColumns = m.getColumns().toList();
        var visibleColumns = new ArrayList<DataTableColumnMeta>();
        // The preselection is built by taking each visible TableColumn's model index as a position
        // in the model's column list. This depends on that list being in model-index order.
        for (var tc : table.getVisibleColumns()) {
            visibleColumns.add(allColumns.get(tc.getModelIndex()));
        }
        var vsp = new ValueSelectionPanel<>(allColumns, visibleColumns);
        vsp.setListCellRenderer(new ColumnListCellRenderer());
        vsp.setComparator(this::compareColumns);
        vsp.setValueStringMapper(
            (DataTableColumnMeta c) -> DefaultListFilter.stream(c.getName(), c.getLabel()));
        vsp.setPreferredSize(new Dimension(500, 350));
        var dlg = new SimpleDialog(view, vsp, DialogOption.OK_CANCEL);
        dlg.setTitle("Select Visible Columns");
        dlg.pack();
        // Unlike the by-variable dialog, this one is centered on the view rather than locked to
        // its packed size.
        dlg.setLocationRelativeTo(getView());
        var res = dlg.askUser();
        if (res != ResultOption.OK) {
            setStatusText("User aborted");
            return;
        }
        // Each chosen column's TableColumn is looked up and the list becomes the new visible set.
        // The status text compares its size with the model's total column count.
        var cols = vsp.getSelectedElements()
            .map(getView()::getTableColumnFor)
            .toList();
        getView().setVisibleColumns(cols);
        int totalSize = table.getModel().getColumnCount();
        setStatusText("Set " + cols.size() + " of " + totalSize + " columns visible.");
    }

    public void hideSelectedColumns() {
        var tbl = getTable();
        var cols = tbl.getVisibleColumns();
        // The visible list with the selected columns removed is written back as the new visible
        // set. An empty selection is refused before anything changes.
        var selectedColumns = tbl.getSelectedTableColumns();
        if (selectedColumns.isEmpty()) {
            setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
            return;
        }
        cols.removeAll(selectedColumns);
        getView().setVisibleColumns(cols);
        setStatusText(selectedColumns.size() + " columns hidden.");
    }

    public void hideNotSelectedColumns() {
        var tbl = getTable();
        var selectedColumns = tbl.getSelectedTableColumns();
        if (selectedColumns.isEmpty()) {
            setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
            return;
        }
        // The selection itself becomes the visible set, so every unselected column is hidden.
        getView().setVisibleColumns(selectedColumns);
        setStatusText(selectedColumns.size() + " selected columns kept visible.");
    }

    public void showAllColumns() {
        // Makes every column of the view visible and reports how many there are.
        var allCols = getView().getAllColumns();
        getView().setVisibleColumns(allCols);
        setStatusText("Set all " + allCols.size() + " columns visible.");
    }

    public void resetColumnOrder() {
        getView().resetColumnOrder();
        setStatusText("Column order has been reset.");
    }

    public void pinSelectedColumns() {
        var selected = getSelectedColumns();
        if (selected.length == 0) {
            setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
            return;
        }
        var v = getView();
        var meta = v.getDataTableMeta();
        // The pinned TableColumns are mapped back to column metadata through their model indexes,
        // keeping their current pinned order.
        var currentPinned = v.getPinnedColumns().stream()
            .map(tc -> meta.getColumn(tc.getModelIndex()))
            .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        // The HashSet drops duplicates by model index. With pinned [0, 3] and selected [3, 5],
        // adding 3 fails and adding 5 succeeds, so the new list is [0, 3, 5] and added is 1.
        var pinnedIdx = new java.util.HashSet<Integer>();
        for (var cm : currentPinned) pinnedIdx.add(cm.getIndex());
        int added = 0;
        var newPinned = new ArrayList<>(currentPinned);
        for (var cm : selected) {
            if (pinnedIdx.add(cm.getIndex())) {
                newPinned.add(cm);
                added++;
            }
        }
        if (added == 0) {
            setStatusText("Selected columns are already pinned.");
            return;
        }
        try {
            // The view can refuse the new pin set when there is not enough room. In that case a
            // warning replaces the success status, and the method returns before reporting pinned
            // columns.
            v.setPinnedColumns(newPinned);
        } catch (net.ralsania.dataviewer.ui.tableview.PinSpaceUnavailableException e) {
            // Not enough room for the pinned columns: report it as a warning
            var msg = "Not enough space to pin " + added
                + " column(s) — resize the window or unpin some first.";
            net.ralsania.dataviewer.ui.notification.NotificationManager.getInstance().show(
                net.ralsania.dataviewer.ui.notification.NotificationSeverity.WARNING, "Cannot pin columns", msg);
            setStatusText(msg);
            return;
        }
        setStatusText(added + " column(s) pinned.");
    }

    public void unpinSelectedColumns() {
        var selected = getSelectedColumns();
        if (selected.length == 0) {
            setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
            return;
        }
        var v = getView();
        var meta = v.getDataTableMeta();
        var currentPinned = v.getPinnedColumns().stream()
            .map(tc -> meta.getColumn(tc.getModelIndex()))
            .toList();
        if (currentPinned.isEmpty()) {
            setStatusText("No pinned columns.");
            return;
        }
        var selectedIdx = new java.util.HashSet<Integer>();
        for (var cm : selected) selectedIdx.add(cm.getIndex());
        // Keeps the pinned columns whose model index is not selected. With pinned [0, 3, 5] and
        // selected [3, 7], the result is [0, 5], so removed is 1, and column 7 has no effect.
        var newPinned = currentPinned.stream()
            .filter(m -> !selectedIdx.contains(m.getIndex()))
            .toList();
        int removed = currentPinned.size() - newPinned.size();
        if (removed == 0) {
            setStatusText("None of the selected columns are pinned.");
            return;
        }
        v.setPinnedColumns(newPinned);
        setStatusText(removed + " column(s) unpinned.");
    }

    public void unpinAllColumns() {
        var v = getView();
        // Clearing is skipped with a message when nothing is pinned; otherwise an empty pin list
        // is set.
        if (v.getPinnedColumns().isEmpty()) {
            setStatusText("No pinned columns.");
            return;
        }
        v.setPinnedColumns(java.util.List.of());
        setStatusText("All columns unpinned.");
    }

    /**
     * Moves the selected columns one step in the given direction, or moves
     * them all to the start/end of their band (scrollable "gathering" /
     * pinned pinning in one motion). Selection is preserved across the move,
     * at the moved columns' new positions.
     */
    public void moveSelectedColumns(net.ralsania.dataviewer.ui.tableview.ColumnMovePlanner.Op aOp) {
        var tbl = getTable();
        int[] sel = tbl.getSelectedColumns();
        if (sel.length == 0) {
            setStatusText(MSG_NO_COLUMN_SELECTED_DOT);
            return;
        }
        var v = getView();
        // The pinned columns form the first b entries of the visible list, and the rest are the
        // scrollable band. The planner works only on these positions, the selected view indexes
        // and the requested operation.
        var visible = v.getVisibleColumns();
        int n = visible.size();
        int b = v.getPinnedColumns().size();
        var plan = net.ralsania.dataviewer.ui.tableview.ColumnMovePlanner.plan(n, b, sel, aOp);
        // A no-op plan gives one of two messages. When every column is selected there is nothing
        // to move against; otherwise the selection is already at the edge.
        if (plan.isNoOp(b)) {
            setStatusText(plan.newSelected().length == n
                ? "All columns are selected — nothing to move against."
                : "Selected column(s) already at the edge.");
            return;
        }
        var newVisible = new java.util.ArrayList<javax.swing.table.TableColumn>(n);
        // Each entry of plan.order() is an index into the old visible list. Visible [A, B, C, D]
        // with order [0, 2, 1, 3] gives [A, C, B, D].
        for (int p : plan.order()) newVisible.add(visible.get(p));
        // The new list is split at the planned pinned count, so a move can carry a column across
        // the pinned boundary in either direction.
        var newPinned = new java.util.ArrayList<>(newVisible.subList(0, plan.newPinnedCount()));
        var newMain = new java.util.ArrayList<>(newVisible.subList(plan.newPinnedCount(), n));
        try {
            v.setVisibleColumns(newPinned, newMain);
        } catch (net.ralsania.dataviewer.ui.tableview.PinSpaceUnavailableException e) {
            var msg = "Not enough space to pin column(s) — resize the window or unpin some first.";
            net.ralsania.dataviewer.ui.notification.NotificationManager.getInstance().show(
                net.ralsania.dataviewer.ui.notification.NotificationSeverity.WARNING, "Cannot pin columns", msg);
            setStatusText(msg);
            return;
        }
        // The pinned count changed, so store the pin state for the current layout.
        if (plan.newPinnedCount() != b) v.persistPinStateForCurrentLayout();
        // The old view indexes no longer point at the moved columns. The selection is rebuilt from
        // the planned positions, one interval per column, because those positions need not be
        // contiguous.
        clearColumnSelection();
        for (int pos : plan.newSelected()) addColumnSelectionInterval(pos, pos);
        setStatusText(plan.gathered() ? "Grouped selected column(s)." : "Moved selected column(s).");
        requestTableFocus();
    }

    public void findColumn() {
        var table = getTable();
        var findPanel = new FindColumnPanel(getTableMeta());
        var dlg = new SimpleDialog(view, findPanel, DialogOption.OK_CANCEL);
        // Lets the panel end the dialog as though OK were pressed: the result is set to OK and the
        // dialog is hidden and disposed.
        findPanel.setConfirmAction(() -> {
            dlg.setDefaultResult(ResultOption.OK);
            dlg.setVisible(false);
            dlg.dispose();
        });
        dlg.setTitle("Select Columns");
        dlg.pack();
        dlg.setLocationRelativeTo(table.asComponent().getParent());
        var res = dlg.askUser();
        if (res != ResultOption.OK) {
            setStatusText("User aborted!");
            return;
        }
        table.requestTableFocus();
        // Every row is selected so the chosen columns show as whole-column selections. With zero
        // rows, no row is selected.
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, table.getRowCount() - 1);
        }
        // Clears the old column selection before the chosen columns are added, so the result holds
        // only what the dialog returned.
        table.getColumnSelectionModel().clearSelection();
        findPanel.getSelectedColumns().forEach(c -> {
            // The model index is turned into a view index before selecting. A hidden column gives
            // a negative index and is skipped.
            int vidx = table.convertColumnIndexToView(c.getIndex());
            if (vidx >= 0) {
                table.addColumnSelectionInterval(vidx, vidx);
            }
        });
        // Only the first selected column is scrolled into view. If none of the chosen columns is
        // visible, nothing is scrolled and no status is set.
        int vcol = table.getSelectedColumn();
        if (vcol >= 0) {
            int mcol = table.convertColumnIndexToModel(vcol);
            String colName = table.getModel().getColumn(mcol).getName();
            scrollColumnToVisible(mcol);
            setStatusText("Columns selected and scrolled " + colName + " to be visible.");
        }
    }

        /**
         * Scroll the table so it shows a given model column.
         *
         * @param aModelindex Index of a column, as index in the
         *                    {@link DataTableMeta}.
         */
    public void scrollColumnToVisible(int aModelindex) {
        var table = getTable();
        // A model column with no view index (a hidden column) leaves the scroll position
        // unchanged.
        int vcol = table.convertColumnIndexToView(aModelindex);
        if (vcol < 0) {
            return;
        }
        table.scrollColumnToCenter(vcol);
    }

        /**
         * Selects a column and scroll the table so it shows a given model
         * column.
         *
         * @param aModelindex Index of a column, as index in the
         *                    {@link DataTableMeta}.
         */
    public void selectColumnAndScrollVisible(int aModelindex) {
        var table = getTable();
        int vcol = table.convertColumnIndexToView(aModelindex);
        if (vcol < 0) {
            return;
        }
        // Selects the column first, then every row so it shows as a full-column selection, and
        // only then scrolls. scrollColumnToVisible converts the model index again on its own.
        table.setColumnSelectionInterval(vcol, vcol);
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, table.getRowCount() - 1);
        }
        scrollColumnToVisible(aModelindex);
        String colName = table.getModel().getColumn(aModelindex).getName();
        setStatusText("Columns selected and scrolled " + colName + " to be visible.");
    }

    public void goToRow() {
        var table = getTable();
        var panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        var label = new JLabel("Row number (1-based):");
        label.setAlignmentX(0.0F);
        panel.add(label);
        var textField = new JTextField(10);
        textField.setAlignmentX(0.0F);
        panel.add(textField);
        var radioRow = new JPanel();
        radioRow.setLayout(new BoxLayout(radioRow, BoxLayout.X_AXIS));
        radioRow.setAlignmentX(0.0F);
        var displayRowRadio = new JRadioButton("Display", true);
        var realRowRadio = new JRadioButton("Real");
        var bg = new ButtonGroup();
        bg.add(displayRowRadio);
        bg.add(realRowRadio);
        radioRow.add(displayRowRadio);
        radioRow.add(realRowRadio);
        panel.add(radioRow);
        // The dialog holds a numeric field and two radio buttons. "Display" counts rows as shown
        // in the view; "Real" counts rows in the underlying table.
        int result = JOptionPane.showConfirmDialog(getView(), panel, "Go To A Row",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            setStatusText("User aborted.");
            return;
        }
        try {
            int row = Integer.parseInt(textField.getText().trim());
            // Zero or a negative number ends the action without any message.
            if (row <= 0) {
                return;
            }
            int vrow;
            if (realRowRadio.isSelected()) {
                // A real row number n is passed as the 0-based index n-1 and mapped to its display
                // position. Real row 5 asks for index 4; a negative result means the filter hides
                // that row.
                long displayRow = table.getModel().getDisplayRowIndex(row - 1L);
                if (displayRow < 0L) {
                    var msg = "Real row " + row + " not found in current view.";
                    NotificationManager.getInstance().show(NotificationSeverity.WARNING,
                        MSG_GO_TO_ROW, msg);
                    setStatusText(msg);
                    return;
                }
                vrow = (int) displayRow;
            } else {
                // A display row number n is the view row n-1, so row 1 is view row 0.
                vrow = row - 1;
            }
            // Rows past the end of the view are refused with a warning, whichever numbering was
            // used.
            if (vrow >= table.getRowCount()) {
                var msg = "Row " + row + " is out of range.";
                NotificationManager.getInstance().show(NotificationSeverity.WARNING,
                    MSG_GO_TO_ROW, msg);
                setStatusText(msg);
                return;
            }
            // Scrolls before selecting so the chosen row ends up centered.
            table.scrollRowToCenter(vrow);
            table.setRowSelectionInterval(vrow, vrow);
            setStatusText("Scrolled to row " + row + ".");
        } catch (NumberFormatException e) {
            var msg = "Invalid row number.";
            NotificationManager.getInstance().show(NotificationSeverity.WARNING, MSG_GO_TO_ROW, msg);
            setStatusText(msg);
        } catch (Exception ex) {
            log.log(ERROR, ex.getMessage(), ex);
            NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Scroll Failed", ex.getMessage(), ex);
            setStatusText(ex.getMessage());
        }
    }

    /**
     * Opens the value picker for the selected column and filters the table
     * by the chosen values. The values are prepared off the EDT.
     */
    public void filterByIN() {
        var col = getSelectedColumn();
        if (col == null) {
            setStatusText(MSG_NO_COLUMN_SELECTED_BANG);
            return;
        }
        var vrp = getViewerRootPane();
        // The table and the busy flag are set up on the calling thread. The chain then builds the
        // support object on the executor, shows the dialog on the event thread, reports any
        // failure there, and finally clears the busy flag.
        var dtbl = requireDataTable();
        vrp.setBusy(true);
        AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
            try {
                return new FilterByInSupport(dtbl, col.getName());
            } catch (IOException ex) {
                // The checked IOException is wrapped so it can leave the supplier lambda; it
                // reaches handleAsyncError through exceptionallyAsync.
                throw new UncheckedIOException(ex);
            }
        }, vrp.getExecutor())
            .thenAcceptAsync(this::showFilterByInDialog, AWTExecutor.E)
            .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
            .whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
    }

    /**
     * Shows the IN-value picker for a prepared {@link FilterByInSupport}.
     * Expects to be invoked on the EDT.
     */
    private void showFilterByInDialog(FilterByInSupport aSupport) {
        // The frequency table and source row count come from the prepared support object, as do
        // the initial value selection and negation.
        var selPanel = new ValueSelectionDialogPanel(
            aSupport.getFrequencyTable(),
            aSupport.getSourceRowCount());
        selPanel.setPreSelectedValues(aSupport.getPreSelectedValues());
        selPanel.setPreSelectedNegated(aSupport.isPreSelectedNegated());
        var dlg = new SimpleDialog(view, selPanel, DialogOption.OK_CANCEL);
        // Lets the panel finish the dialog with OK directly.
        selPanel.setConfirmAction(() -> dlg.doResult(ResultOption.OK));
        dlg.setTitle("Choose Values of " + aSupport.getFrequencyColumnName());
        dlg.pack();
        dlg.setLocationRelativeTo(view);
        var res = dlg.askUser();
        if (res != ResultOption.OK) {
            setStatusText("User aborted.");
            return;
        }
        // The chosen values and negation flag are turned into a condition by the support object.
        // The result goes through setCondition, which replaces the view's condition instead of
        // composing it like addCondition.
        var cond = aSupport.buildCondition(selPanel.getSelectedValues(),
            selPanel.isNegated());
        setCondition(cond);
    }

    public @Nullable ICondition createConditionFromSelection(boolean aInvert) {
        var table = getTable();
        var m = table.getModel();
        // to model coords — must use the synchronous TableModel accessors
        int[] rows = table.getSelectedRows(true);
        int[] mcols = table.getSelectedColumns(true);
        // Either an empty row selection or an empty column selection yields no condition.
        if (CDT.isEmptyOrNull(rows) || CDT.isEmptyOrNull(mcols)) {
            return null;
        }
        // get col names
        String[] colNames = new String[mcols.length];
        for (int i = 0; i < mcols.length; i++) {
            colNames[i] = m.getColumnName(mcols[i]);
        }
        // get cell values
        IDataValue[][] cellValues = new IDataValue[rows.length][mcols.length];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < mcols.length; j++) {
                cellValues[i][j] = m.getDataValueAtSync(rows[i], mcols[j]);
            }
        }
        var cas = new ConditionActionSupport(getTableMeta());
        // The column names and the grid are turned into one condition; aInvert asks for the
        // negated form.
        return cas.createConditionFromCells(colNames, cellValues, aInvert);
    }

    public void addCondition(@Nullable ICondition aCondition) {
        // A null condition is ignored, so callers can pass results that may be absent.
        if (aCondition == null) {
            return;
        }
        var cas = new ConditionActionSupport(getTableMeta());
        // The new condition is combined by composeWithExisting, and the combined result replaces
        // the view's condition.
        setCondition(cas.composeWithExisting(aCondition));
    }

    public void setCondition(@Nullable ICondition aCondition) {
        // The status shows the condition's string form, or a cleared message for null.
        getView().setCondition(aCondition);
        if (aCondition != null) {
            setStatusText("Set condition to: " + aCondition);
        } else {
            setStatusText("Condition cleared.");
        }
    }

    public void filterBySelection(boolean aNegate) {
        var table = getTable();
        // More than ten selected rows are refused before any cell is read. Eleven rows give the
        // message; ten or fewer go on to build the condition.
        if (table.getSelectedRowCount() > 10) {
            setStatusText("Too many rows selected, 10 rows max.");
            return;
        }
        var cond = createConditionFromSelection(aNegate);
        if (cond != null) {
            addCondition(cond);
        }
    }

    public void filterByEQ() {
        filterBySelection(false);
    }

    public void filterByNE() {
        filterBySelection(true);
    }

    public void filterRemove() {
        var table = getTable();
        // Clears the condition only when one is set, so the two status messages tell which case
        // happened.
        if (table.getModel().getCondition() != null) {
            getView().setCondition(null);
            setStatusText("Filter cleared.");
        } else {
            setStatusText("No filter set.");
        }
    }

    public void filterRemoveFromColumn() {
        if (getTable().getModel().getCondition() == null) {
            setStatusText("No filter set.");
            return;
        }
        var selCols = getSelectedColumns();
        // Selected column names are collected even when the array is empty, and the remaining
        // condition from removeForColumns replaces the view's condition.
        var selColNames = Arrays.stream(selCols)
            .map(DataTableColumnMeta::getName)
            .toArray(String[]::new);
        var cas = new ConditionActionSupport(getTableMeta());
        getView().setCondition(cas.removeForColumns(selColNames));
    }

    public void filterByValue() {
        var col = getSelectedColumn();
        if (col == null) {
            setStatusText(MSG_NO_COLUMN_SELECTED_BANG);
            return;
        }
        String valStr = JOptionPane.showInputDialog(getView(), "Enter value to filter for.",
            "Enter Value", JOptionPane.PLAIN_MESSAGE);
        // Cancel returns null and ends the action silently. Text is passed unparsed, with the
        // column type, to the condition builder, and a null result adds nothing.
        if (valStr == null) {
            return;
        }
        var cas = new ConditionActionSupport(getTableMeta());
        var cond = cas.createEqCondition(col.getName(), valStr, col.getType());
        if (cond != null) {
            addCondition(cond);
        }
    }

    /**
     * Asks the user for a substring and filters the selected (string) column
     * where that substring is contained.
     */
    public void filterByContains() {
        var col = getSelectedColumn();
        if (col == null) {
            setStatusText(MSG_NO_COLUMN_SELECTED_BANG);
            return;
        }
        // Substring filtering is allowed only on STRING columns; other types are reported by name.
        if (col.getType() != DataValueType.STRING) {
            setStatusText("Can not be applied at a " + col.getType() + " column.");
            return;
        }
        String valStr = JOptionPane.showInputDialog(getView(), "Enter value to filter for.",
            "Enter Value (Contains)", JOptionPane.PLAIN_MESSAGE);
        if (valStr == null) {
            return;
        }
        var cas = new ConditionActionSupport(getTableMeta());
        var cond = cas.createContainsCondition(col.getName(), valStr, true, false);
        if (cond != null) {
            addCondition(cond);
        }
    }

    /**
     * Builds a NOT-IN condition that excludes every value of the selected column's
     * categorical format mapping. Reports when the column does not carry such a format.
     */
    public void filterByUnmappedValues() {
        var col = getSelectedColumn();
        if (col == null) {
            setStatusText(MSG_NO_COLUMN_SELECTED_BANG);
            return;
        }
        var vrp = getViewerRootPane();
        var dtbl = requireDataTable();
        final var ctype = col.getType();
        final var colName = col.getName();
        final int colIdx = col.getIndex();
        vrp.setBusy(true);
        // The format lookup and key reading run on the executor. The supplier returns null when
        // the column has no format, the format is not categorical, or it has no keys.
        AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
            try {
                IFormatRef fmt = dtbl.getManager().getFormat(dtbl, colIdx);
                if (fmt == null || !fmt.isCategorical()) {
                    return null;
                }
                IDataValue[] keys = dtbl.getManager().getFormatKeys(fmt)
                    .map(k -> DataValueSupport.getAsDataValue(k, ctype))
                    .toArray(IDataValue[]::new);
                if (keys.length == 0) {
                    return null;
                }
                return ConditionIn.builder().column(colName).negated(true).values(keys).build();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }, vrp.getExecutor())
            .thenAcceptAsync(cond -> {
                // A null result stands for all three "no mapping" cases and gives one status
                // message; otherwise the NOT IN condition is composed with the existing filter.
                if (cond == null) {
                    setStatusText("Column has no categorical format with mappings.");
                } else {
                    addCondition(cond);
                }
            }, AWTExecutor.E)
            .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
            .whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
    }

    /**
     * Asks the user for a regex pattern and filters the selected (string)
     * column where the value matches it. On success the entered pattern is
     * added to the {@link RegexHistory}.
     */
    public void filterByMatches() {
        var col = getSelectedColumn();
        if (col == null) {
            setStatusText(MSG_NO_COLUMN_SELECTED_BANG);
            return;
        }
        if (col.getType() != DataValueType.STRING) {
            setStatusText("Can not be applied at a " + col.getType() + " column.");
            return;
        }
        var cfg = AppConfig.get();
        var history = cfg.getRegexHistory();
        var panel = new RegexInputPanel(history);
        var dlg = new SimpleDialog(getView(), panel, DialogOption.OK_CANCEL);
        dlg.setTitle("Enter Pattern (Matches)");
        // OK is enabled only while the panel reports a valid pattern.
        panel.setValidityListener(dlg::setOkEnabled);
        dlg.pack();
        dlg.setLocationRelativeTo(getView());
        if (dlg.askUser() != ResultOption.OK) {
            return;
        }
        // The pattern as typed goes into the history, while the effective pattern from the panel
        // is what the condition matches with.
        String userPattern = panel.getPattern();
        String effectivePattern = panel.getEffectivePattern();
        var cas = new ConditionActionSupport(getTableMeta());
        try {
            var cond = cas.createMatchesCondition(col.getName(), effectivePattern);
            addCondition(cond);
            // The history is updated only after the condition was added. An invalid pattern
            // reaches the catch below first, so the history stays unchanged.
            cfg.setRegexHistory(history.add(userPattern));
        } catch (java.util.regex.PatternSyntaxException ex) {
            reportWarning("Invalid filter pattern", ex);
        }
    }

    public void filterByCustom() {
        var ctp = new ConditionTextPanel(this, null);
        int res = ctp.showAsDialog(getView(), "Enter Condition");
        // The panel's dialog returns 1 for confirm; any other value ends the action.
        if (res != 1) {
            return;
        }
        var cond = ctp.getCondition();
        if (cond != null) {
            addCondition(cond);
        }
    }

    public void filterEdit() {
        var cep = new ConditionEditorPanel(this);
        var dlg = new SimpleDialog(view, cep, DialogOption.OK_CANCEL);
        dlg.pack();
        dlg.setLocationRelativeTo(getView());
        var res = dlg.askUser();
        if (res != ResultOption.OK) {
            setStatusText("User canceled");
            return;
        }
        // The edited condition replaces the current one outright, with no status text on success.
        var cond = cep.getCondition();
        getView().setCondition(cond);
    }

    public void filterWithIssues() {
        var rep = getView().getFindings();
        if (rep == null) {
            setStatusText("No validation report attached!");
            return;
        }
        var cas = new ConditionActionSupport(getTableMeta());
        // The findings condition is built from the attached report together with the view's own
        // findings condition. A null result means no finding refers to a row.
        var cond = cas.createFindingsCondition(rep, getView().getFindingsCondition());
        if (cond == null) {
            setStatusText("Report does not contain any findings for rows.");
            return;
        }
        addCondition(cond);
    }

    public void createFrequency() {
        // Each of the four statistic actions selects one combination of the flags: frequency or
        // descriptive, with or without by-variables.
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

    private void runStatistic(boolean aDescriptive, boolean aWithByVars) {
        var columns = getSelectedColumns();
        if (CDT.isEmptyOrNull(columns)) {
            setStatusText(MSG_NO_COLUMN_SELECTED);
            return;
        }
        // Descriptive statistics need every selected column to be DOUBLE or LONG. The first column
        // of another type stops the action with an error notification.
        if (aDescriptive) {
            for (var col : columns) {
                var t = col.getType();
                if (!CDT.isIn(t, DataValueType.DOUBLE, DataValueType.LONG)) {
                    var msg = "Column %s is not numeric!".formatted(col.getName());
                    NotificationManager.getInstance().show(NotificationSeverity.ERROR,
                        "Not possible!", msg);
                    setStatusText(msg);
                    return;
                }
            }
        }
        // By-variables are asked for before any work starts; a cancel or an empty choice aborts
        // the action. null here means "no by-groups" to computeStatistic.
        String[] byColNames = null;
        if (aWithByVars) {
            var byVars = askForByVars();
            if (byVars == null) {
                setStatusText("No by column selected");
                return;
            }
            byColNames = byVars.map(DataTableColumnMeta::getName).toArray(String[]::new);
        }
        String[] colNames = Arrays.stream(columns).map(DataTableColumnMeta::getName)
            .toArray(String[]::new);
        // An effectively final copy so the lambda below can capture the by-column names.
        var finalByColNames = byColNames;
        var vrp = getViewerRootPane();
        var dtbl = requireDataTable();
        vrp.setBusy(true);
        // The statistic runs on the executor and its result opens as a new table on the event
        // thread. The busy flag is cleared at the end whether the work succeeded or failed.
        AsyncSupport.fireAndForget(
            CompletableFuture
                .supplyAsync(
                    () -> computeStatistic(dtbl, aDescriptive, colNames, finalByColNames),
                    vrp.getExecutor())
                .thenAcceptAsync(this::handleStatResult, AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
    }

    private MergeTableResolver createMergeResolver() {
        // The resolver is built from this table's metadata and its member, and it locates related
        // tables for merging.
        return new MergeTableResolver(getTableMeta(), getView().getMember());
    }

    private @Nullable URI getUriForMergeTable(String aMergeTableName) {
        try {
            // Any failure to resolve is logged as a warning and reported to the caller as null.
            return createMergeResolver().resolveUri(aMergeTableName);
        } catch (Exception ex) {
            log.log(WARNING, ex.getMessage(), ex);
        }
        return null;
    }

    public void mergeTable(String aMergeTableName) {
        var dataTable = requireDataTable();
        var dataTableMeta = getTableMeta();
        String tableName = dataTableMeta.getName();
        // check source table
        if (getTableMeta().getOptionalColumns(VAR_STUDYID, VAR_USUBJID).toList().size() != 2) {
            setStatusText("Not all required columns found in table. Required are: " + VAR_STUDYID +
                ", " + VAR_USUBJID + ".");
            return;
        }
        var keyTableURI = getUriForMergeTable(aMergeTableName);
        if (keyTableURI == null) {
            setStatusText("Can not find table %s.".formatted(aMergeTableName));
            return;
        }
        // The view is blocked and not abortable while the merge runs. Unblocking and closing
        // happen in the final stage, which runs after success and after a reported error.
        var uvus = new UpdateViewUiSupport(getViewerRootPane());
        var start = System.currentTimeMillis();
        uvus.setStatusText("Merging table %s to %s.".formatted(aMergeTableName, tableName));
        uvus.setBlocked(true);
        uvus.setAbortable(false);
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(
                    () -> executeMerge(dataTable, keyTableURI, null,
                        CDT.of(VAR_STUDYID, VAR_USUBJID)), getViewerRootPane().getExecutor())
                .thenAcceptAsync(supTbl -> handleMergeResult(supTbl, dataTableMeta, aMergeTableName,
                    start), AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> {
                    uvus.setBlocked(false);
                    uvus.close();
                }, AWTExecutor.E));
    }

    private Void handleAsyncError(Throwable ex) {
        // Returns null so exceptionallyAsync completes normally and the following
        // whenCompleteAsync cleanup still runs.
        reportError("Operation failed", ex);
        return null;
    }

    private void handleMergeResult(IDataTableRef aMergedTable, DataTableMeta aOriginalMeta,
        String aSourceName, long aStartTime) {
        try {
            var mergedMeta = aMergedTable.getMetaData();
            // New columns are taken to be appended after the original ones. Original 10 and merged
            // 13 give 3 new columns, so from is 10 and columns 10 to 12 are named in the status.
            int mergedColCount = mergedMeta.getColumnCount() - aOriginalMeta.getColumnCount();
            if (mergedColCount > 0) {
                // The view's model is switched to the merged table only when columns were added;
                // otherwise the original table stays in place.
                getTable().getModel().setTable(aMergedTable);
                int from = mergedMeta.getColumnCount() - mergedColCount;
                var mergedCols = IntStream.range(from, mergedMeta.getColumnCount())
                    .mapToObj(mergedMeta::getColumn)
                    .map(DataTableColumnMeta::getName).toList();
                long elapsed = System.currentTimeMillis() - aStartTime;
                setStatusText("Merged %d columns from %s in %dms: %s".formatted(
                    mergedColCount, aSourceName, elapsed, String.join(", ", mergedCols)));
            } else {
                setStatusText("No columns to be merged from %s.".formatted(aSourceName));
            }
        } catch (IOException ex) {
            // Rethrown unchecked so the chain's exceptionallyAsync stage reports it.
            throw new UncheckedIOException(ex);
        }
    }

    private void handleStatResult(IDataTableRef aDstbl) {
        try {
            var vrp = getViewerRootPane();
            // The statistic opens as its own table view. A BOTH value display is switched to
            // FORMATTED for that new view only.
            var tv = vrp.addTable(aDstbl);
            if (tv.getValueDisplayMode() == ValueDisplayMode.BOTH) {
                tv.setValueDisplayMode(ValueDisplayMode.FORMATTED);
            }
            setStatusText("Statistic Table " + tv.getDataTableMeta().getName() + " opened!");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private IDataTableRef computeStatistic(IDataTableRef aDtbl, boolean aDescriptive,
        String[] aColNames, String @Nullable [] aByColNames) {
        try {
            var dtm = aDtbl.getManager();
            // aByColNames may be null for an ungrouped statistic.
            return aDescriptive ? dtm.descriptiveTable(aDtbl, aByColNames, aColNames) :
                dtm.frequencyTable(aDtbl, aByColNames, aColNames);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private IDataTableRef executeMerge(IDataTableRef aDataTable, URI aKeyTableURI,
        @Nullable FileInfo aKeyFileInfo, String[] aByColumns) {
        try {
            var dtm = aDataTable.getManager();
            // The key table is opened through the same manager as the data table. The fixed-name
            // merges pass no file info.
            var keyTbl = dtm.getDataTableRef(aKeyTableURI, aKeyFileInfo, null);
            return dtm.mergeKeyTable(aDataTable, keyTbl, aByColumns, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private IDataTableRef executeTranspose(IDataTableRef aDtbl, String[] aByColumns,
        String aTransposeKey, @Nullable String aLabel, String aPrimaryValue,
        String @Nullable [] aSecondaryValues) {
        try {
            var dtm = aDtbl.getManager();
            return dtm.transposeDataTable(aDtbl, aByColumns, aTransposeKey, aLabel,
                aPrimaryValue, aSecondaryValues);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private Path executeExport(TableExportUiSupport es, FileInfo efi,
        Map<Property, String> exportProperties, Path f, int... aColumns) {
        try {
            var tblRef = requireDataTable();
            var l = es.getExportListener();
            // Only the given model column indexes are exported, and progress goes to the export
            // support's listener. The path is returned so the next stage can report it.
            tblRef.getManager().exportDataTable(tblRef, efi, exportProperties, f, l, aColumns);
            return f;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void mergeDM() {
        // Merges the sibling table named DM by STUDYID and USUBJID.
        mergeTable("DM");
    }

    public void mergeADSL() {
        // Merges the sibling table named ADSL by STUDYID and USUBJID.
        mergeTable("ADSL");
    }

    public void mergeSUPP() {
        var tbl = requireDataTable();
        var tblMeta = getTableMeta();
        // check source table
        var tblCols = tblMeta.getOptionalColumns(VAR_STUDYID, VAR_USUBJID, "DOMAIN").toList();
        if (tblCols.size() != 3) {
            setStatusText("Not all required columns found in table. Required are: " + VAR_STUDYID +
                ", " + VAR_USUBJID + ", DOMAIN.");
            return;
        }
        var uvus = new UpdateViewUiSupport(getViewerRootPane());
        uvus.setStatusText("Merging supplemental variables...");
        uvus.setBlocked(true);
        uvus.setAbortable(false);
        long start = System.currentTimeMillis();
        // Follows the same blocked, run, report and unblock chain as mergeTable, with "SUPP" as
        // the source name in the status.
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> executeSuppMerge(tbl),
                    getViewerRootPane().getExecutor())
                .thenAcceptAsync(result -> handleMergeResult(result, tblMeta, "SUPP", start),
                    AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> {
                    uvus.setBlocked(false);
                    uvus.close();
                }, AWTExecutor.E));
    }

    public void mergeSUPPDM() {
        var tbl = requireDataTable();
        var tblMeta = getTableMeta();
        // check source table
        var tblCols = tblMeta.getOptionalColumns(VAR_STUDYID, VAR_USUBJID).toList();
        if (tblCols.size() != 2) {
            setStatusText("Not all required columns found in table. Required are: " + VAR_STUDYID +
                ", " + VAR_USUBJID + ".");
            return;
        }
        var uvus = new UpdateViewUiSupport(getViewerRootPane());
        uvus.setStatusText("Merging SUPPDM qualifiers...");
        uvus.setBlocked(true);
        uvus.setAbortable(false);
        long start = System.currentTimeMillis();
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> executeSuppDmMerge(tbl),
                    getViewerRootPane().getExecutor())
                .thenAcceptAsync(result -> handleMergeResult(result, tblMeta, "SUPPDM", start),
                    AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> {
                    uvus.setBlocked(false);
                    uvus.close();
                }, AWTExecutor.E));
    }

    private IDataTableRef executeSuppMerge(IDataTableRef aTbl) {
        try {
            var dtm = aTbl.getManager();
            return dtm.mergeSupplementalVariables(aTbl);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private IDataTableRef executeSuppDmMerge(IDataTableRef aTbl) {
        try {
            var dtm = aTbl.getManager();
            return dtm.mergeSupplementalDmVariables(aTbl);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void mergeRELREC() {
        var tbl = requireDataTable();
        var tblMeta = getTableMeta();
        // The same three-column check as mergeSUPP runs before any work is started.
        var tblCols = tblMeta.getOptionalColumns(VAR_STUDYID, VAR_USUBJID, "DOMAIN").toList();
        if (tblCols.size() != 3) {
            setStatusText("Not all required columns found in table. Required are: " + VAR_STUDYID + ", " + VAR_USUBJID + ", DOMAIN.");
            return;
        }
        // 1) Scan RELREC for this domain (off-EDT); 2) ask for the relationships
        //    to merge (on-EDT); 3) run the merge (off-EDT, back to the EDT).
        var vrp = getViewerRootPane();
        // No busy or blocked state is set during the scan and the picker; the blocking indicator
        // starts only in runRelrecMerge.
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> listRelrecRelationships(tbl, tblMeta), vrp.getExecutor())
                .thenApplyAsync(this::askRelrecSelection, AWTExecutor.E)
                .thenAcceptAsync(spec -> runRelrecMerge(tbl, tblMeta, spec), AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
    }

    /// Reads the sibling RELREC table and lists this domain's mergeable
    /// relationships (off-EDT). An I/O failure, a missing domain or a missing
    /// table URI yields an empty scan.
    private RelrecDialogSupport.RelrecDomainScan listRelrecRelationships(
        IDataTableRef aTbl, DataTableMeta aMeta) {
        try {
            var dtm = aTbl.getManager();
            var base = dtm.getDataTable(aTbl);
            // Only the first row is read to find the domain. An empty table or a missing or
            // invalid first DOMAIN value gives an empty scan.
            if (base.getRowCount() <= 0L || base.getDataValue(0L, "DOMAIN").isMissingOrInvalid()) {
                return RelrecDialogSupport.RelrecDomainScan.empty();
            }
            String domain = base.getDataValue(0L, "DOMAIN").getValueAsString();
            var baseUri = aMeta.getTableURI();
            if (baseUri == null) {
                return RelrecDialogSupport.RelrecDomainScan.empty();
            }
            // The RELREC table is looked up next to this table's URI, so a table without a URI
            // cannot use it.
            var relrecUri = MergeTableNaming.sibling(baseUri, "RELREC");
            var relrec = dtm.getDataTable(dtm.getDataTableRef(relrecUri, null));
            return RelrecDialogSupport.scan(relrec, domain);
        } catch (IOException ex) {
            log.log(INFO, "RELREC not available for merge dialog: {0}", ex.getMessage());
            return RelrecDialogSupport.RelrecDomainScan.empty();
        }
    }

    /// Shows the relationship picker on the EDT; returns the chosen spec, or null
    /// when nothing is mergeable or the user cancels. Mixed-record relationships
    /// (skipped by {@code scan}) are reported here.
    private @org.jspecify.annotations.Nullable RelrecMergeSpec askRelrecSelection(
        RelrecDialogSupport.RelrecDomainScan aScan) {
        var items = aScan.selectable();
        // With nothing selectable, the skipped mixed relationships are still reported, and the
        // status tells "none found" apart from "none mergeable".
        if (items.isEmpty()) {
            warnRelrecMixedSkipped(aScan.mixedSkipped());
            setStatusText(aScan.mixedSkipped().isEmpty()
                ? "No RELREC relationships found for this domain."
                : "No mergeable RELREC relationships for this domain.");
            return null;
        }
        var vrp = getViewerRootPane();
        var panel = new RelrecMergePanel(items);
        var sd = new SimpleDialog(vrp, panel, DialogOption.OK_CANCEL);
        sd.setTitle("Merge RELREC Relationships");
        sd.pack();
        sd.lockAsMinimumSize();
        var res = sd.askUser();
        // OK with no relationship ticked counts as a cancel. The mixed-skip warning is shown only
        // after a confirmed pick, not on cancel.
        if (res != ResultOption.OK || !panel.hasSelection()) {
            setStatusText("Merge cancelled.");
            return null;
        }
        warnRelrecMixedSkipped(aScan.mixedSkipped());
        return panel.getSelectedSpec();
    }

    /// Shows a short "skipped because mixed" notice for the given relationships
    /// (if any). Shared by the no-selectable and pick-confirmed paths.
    private void warnRelrecMixedSkipped(List<String> aMixedSkipped) {
        if (aMixedSkipped.isEmpty()) return;
        NotificationManager.getInstance().show(NotificationSeverity.WARNING,
            "RELREC merge: relationships skipped",
            "Skipped " + String.join(", ", aMixedSkipped)
                + " — relationship mixes record- and dataset-level links.");
    }

    private void runRelrecMerge(IDataTableRef aTbl, DataTableMeta aMeta,
        @Nullable RelrecMergeSpec aSpec) {
        // A null spec from cancel or an empty scan ends the chain without a message.
        if (aSpec == null) return;
        var uvus = new UpdateViewUiSupport(getViewerRootPane());
        uvus.setStatusText("Merging RELREC relationships...");
        uvus.setBlocked(true);
        uvus.setAbortable(false);
        long start = System.currentTimeMillis();
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> executeRelrecMerge(aTbl, aSpec),
                    getViewerRootPane().getExecutor())
                .thenAcceptAsync(result -> handleMergeResult(result, aMeta, "RELREC", start),
                    AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> {
                    uvus.setBlocked(false);
                    uvus.close();
                }, AWTExecutor.E));
    }

    private IDataTableRef executeRelrecMerge(IDataTableRef aTbl, RelrecMergeSpec aSpec) {
        try {
            var dtm = aTbl.getManager();
            return dtm.mergeRelrecRelationships(aTbl, aSpec);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Pre-fills the merge panel with the default by-columns and the resolved
     * merge table, if the table has merge columns.
     *
     * @param aMergePanel The panel to initialize.
     */
    protected void initializeMergePanel(MergeTablePanel aMergePanel) {
        var resolver = createMergeResolver();
        // Tables without merge columns leave the panel's defaults untouched.
        if (!resolver.hasMergeColumns()) {
            return;
        }
        aMergePanel.setByColumns(resolver.getDefaultByColumns());
        var mergeTblName = resolver.determineMergeTableName();
        try {
            // A library reference is preferred: the member is then selected in the library.
            // Otherwise the resolved URI is selected, and a null URI leaves the table choice
            // empty.
            var lib = resolver.getLibraryRef();
            if (lib != null) {
                var keyTbl = resolver.resolveLibraryMember(mergeTblName);
                aMergePanel.selectLibraryMember(lib, keyTbl);
            } else {
                var keyTblURI = resolver.resolveUri(mergeTblName);
                if (keyTblURI != null) {
                    aMergePanel.selectUri(keyTblURI);
                }
            }
        } catch (IOException ex) {
            // This runs on the event thread inside mergeCustom, so the unchecked exception reaches
            // that caller directly.
            throw new UncheckedIOException(ex);
        }
    }

    public void mergeCustom() {
        var dataTable = requireDataTable();
        var dataTableMeta = getTableMeta();
        String tableName = dataTableMeta.getName();
        var vrp = getViewerRootPane();
        var mergePanel = new MergeTablePanel(dataTableMeta);
        // The panel is filled with the root pane's open containers and the libraries of its
        // library tree before defaults are applied.
        mergePanel.populate(vrp.getContainers().toList(),
            vrp.getLibView().getTreeModel().getLibraries());
        initializeMergePanel(mergePanel);
        var sd = new SimpleDialog(vrp, mergePanel, DialogOption.OK_CANCEL);
        sd.setTitle("Merge Table");
        sd.pack();
        sd.lockAsMinimumSize();
        var res = sd.askUser();
        if (res != ResultOption.OK) {
            setStatusText("Merge cancelled.");
            return;
        }
        var tsr = mergePanel.getTableSelectionResult();
        if (tsr == null) {
            setStatusText("No data set selected for merge.");
            return;
        }
        String[] byColumns = mergePanel.getByColumns();
        // A null or empty by-column array stops the merge before any work starts.
        if ((byColumns == null) || (byColumns.length == 0)) {
            setStatusText("No columns specified.");
            return;
        }
        var keyTableURI = tsr.getUri();
        var keyFileInfo = tsr.getFileInfo();
        String keyTableName = tsr.getDisplayName();
        var uvus = new UpdateViewUiSupport(vrp);
        long start = System.currentTimeMillis();
        uvus.setStatusText("Merging data set %s to %s.".formatted(keyTableName, tableName));
        uvus.setBlocked(true);
        uvus.setAbortable(false);
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(
                    () -> executeMerge(dataTable, keyTableURI, keyFileInfo, byColumns),
                    vrp.getExecutor())
                .thenAcceptAsync(supTbl -> {
                    handleMergeResult(supTbl, dataTableMeta, keyTableName, start);
                    vrp.addPathHistoryEntry(keyTableURI.toString(), keyTableName, keyFileInfo,
                        FileType.TABLE);
                }, AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> {
                    uvus.setBlocked(false);
                    uvus.close();
                }, AWTExecutor.E));
    }

    public void compareCustom() {
        var dataTable = requireDataTable();
        var dataTableMeta = getTableMeta();
        String tableName = dataTableMeta.getName();
        var vrp = getViewerRootPane();
        var comparePanel = new CompareTablePanel(dataTableMeta);
        comparePanel.populate(vrp.getContainers().toList(),
            vrp.getLibView().getTreeModel().getLibraries());
        var sd = new SimpleDialog(vrp, comparePanel, DialogOption.OK_CANCEL);
        sd.setTitle("Compare Data Sets");
        sd.pack();
        sd.lockAsMinimumSize();
        var res = sd.askUser();
        if (res != ResultOption.OK) {
            setStatusText("Compare cancelled.");
            return;
        }
        var tsr = comparePanel.getTableSelectionResult();
        if (tsr == null) {
            setStatusText("No data set selected for comparison.");
            return;
        }
        var compareTableURI = tsr.getUri();
        var compareFileInfo = tsr.getFileInfo();
        String compareTableName = tsr.getDisplayName();
        var cfgBuilder = net.ralsania.datatable.compare.CompareConfig.builder()
            .numericTolerance(comparePanel.getNumericTolerance());
        // Key columns are required only for key-based matching; otherwise the configuration
        // carries just the numeric tolerance.
        if (comparePanel.isKeyBasedMatching()) {
            var keyColumns = comparePanel.getKeyColumns();
            if ((keyColumns == null) || (keyColumns.length == 0)) {
                setStatusText("Key-based matching selected but no key columns specified.");
                return;
            }
            cfgBuilder.keyColumns(keyColumns);
        }
        var compareConfig = cfgBuilder.build();
        var uvus = new UpdateViewUiSupport(vrp);
        long start = System.currentTimeMillis();
        uvus.setStatusText("Comparing %s with %s...".formatted(tableName, compareTableName));
        uvus.setBlocked(true);
        uvus.setAbortable(false);
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(
                    () -> executeCompare(dataTable, compareTableURI, compareFileInfo, compareConfig),
                    vrp.getExecutor())
                .thenAcceptAsync(cmpTbl -> {
                    handleCompareResult(cmpTbl, compareTableName, start, compareConfig);
                    vrp.addPathHistoryEntry(compareTableURI.toString(), compareTableName,
                        compareFileInfo, FileType.TABLE);
                }, AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> {
                    uvus.setBlocked(false);
                    uvus.close();
                }, AWTExecutor.E));
    }

    private IDataTableRef executeCompare(IDataTableRef aDataTable, URI aCompareTableURI,
        @Nullable FileInfo aCompareFileInfo, net.ralsania.datatable.compare.CompareConfig aConfig) {
        try {
            var dtm = aDataTable.getManager();
            var cmpTblRef = dtm.getDataTableRef(aCompareTableURI, aCompareFileInfo, null);
            // Key columns and tolerance come from the configuration built in compareCustom.
            return dtm.compareTables(aDataTable, cmpTblRef, aConfig.getKeyColumns(),
                aConfig.getNumericTolerance());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void handleCompareResult(IDataTableRef aCompareTable, String aSourceName,
        long aStartTime, net.ralsania.datatable.compare.CompareConfig aConfig) {
        var vrp = getViewerRootPane();
        // The comparison result opens through the root pane together with its configuration; the
        // status gives its row and column counts.
        vrp.addCompareTable(aCompareTable, aConfig);
        long elapsed = System.currentTimeMillis() - aStartTime;
        var meta = aCompareTable.getMetaData();
        setStatusText("Compared with %s in %dms. %d rows, %d columns.".formatted(
            aSourceName, elapsed, meta.getRowCount(), meta.getColumnCount()));
    }

    private void initTransposeDialog(TransposeDialog aDialog, DataTableMeta aMeta) {
        var effectiveOrder = getView().getEffectiveOrder();
        // By-variables from the current sort order seed two of the presets; an unsorted view
        // contributes none.
        var effectiveByVars = effectiveOrder != null ? effectiveOrder.getByVariables() : java.util.List.<String>of();
        // Presets are checked in order, and the first match fills the dialog and returns. The
        // first needs all five of RDOMAIN, IDVAR, IDVARVAL, QNAM and QVAL, and keys on QNAM with
        // QVAL as value.
        if (aMeta.containsColumn("RDOMAIN") && aMeta.containsColumn("IDVAR") &&
            aMeta.containsColumn("IDVARVAL") && aMeta.containsColumn("QNAM") &&
            aMeta.containsColumn("QVAL")) {
            // The by-columns are whichever of these five fixed names exist in the table, in this
            // order.
            var byVars = Stream.of("STUDYID", "RDOMAIN", "USUBJID", "IDVAR", "IDVARVAL")
                .filter(aMeta::containsColumn)
                .toArray(String[]::new);
            aDialog.setByColumns(byVars);
            aDialog.setTransposeKeyColumn("QNAM");
            if (aMeta.containsColumn("QLABEL")) {
                aDialog.setLabelColumn("QLABEL");
            }
            aDialog.setPrimaryValueColumn("QVAL");
            aDialog.revalidate();
            aDialog.pack();
            return;
        }
        if (aMeta.containsColumn(VAR_PARAMCD)) {
            // For PARAMCD tables, the sort by-variables are used minus PARAMCD, PARAM and AVAL,
            // which fill the key, label and value roles.
            var byVars = effectiveByVars.stream()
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
        // Column names are upper-cased, and only a table with exactly one name ending in TESTCD
        // gets the third preset. With zero or several such columns the dialog keeps its own
        // defaults.
        var testCols = aMeta.getAllColumns().map(DataTableColumnMeta::getName)
            .map(String::toUpperCase)
            .filter(c -> c.endsWith("TESTCD"))
            .toList();
        if (testCols.size() == 1) {
            // The real name is fetched again and its first two characters form the prefix.
            // LBTESTCD gives LB, so the label is LBTEST and the value is LBSTRESN, each used only
            // if present.
            String colTestCD = aMeta.getColumn(testCols.get(0)).getName();
            String domain = colTestCD.substring(0, 2);
            String colTest = domain + "TEST";
            String colSTRESN = domain + "STRESN";
            var byVars = effectiveByVars.stream()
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
        var dtbl = requireDataTable();
        var m = getTableMeta();
        var dlg = new TransposeDialog(getView(), m);
        initTransposeDialog(dlg, m);
        // The transpose starts only when the dialog confirms. The dialog stays open with its
        // inputs disabled while the work runs, and closes only after success.
        dlg.setOnConfirm(() -> {
            String[] byColumns = dlg.getByColumns();
            // The key and primary value columns must be chosen; an unset one throws with the given
            // message.
            String transposeKey = Objects.requireNonNull(dlg.getTransposeKeyColumn(), "transpose key column must be selected");
            String label = dlg.getLabelColumn();
            String primaryValue = Objects.requireNonNull(dlg.getPrimaryValueColumn(), "primary value column must be selected");
            String[] secondaryValues = dlg.getSecondaryValueColumns();
            dlg.setInputEnabled(false);
            long start = System.currentTimeMillis();
            AsyncSupport.fireAndForget(
                CompletableFuture.supplyAsync(
                        () -> executeTranspose(dtbl, byColumns, transposeKey, label,
                            primaryValue, secondaryValues), getViewerRootPane().getExecutor())
                    .thenAcceptAsync(tptbl -> {
                        try {
                            dlg.setVisible(false);
                            dlg.dispose();
                            // The transposed result opens as a new table view, which receives the
                            // focus.
                            var transposedView = getViewerRootPane().addTable(tptbl);
                            transposedView.getTable().requestTableFocus();
                            setStatusText("Transposed in %dms.".formatted(
                                System.currentTimeMillis() - start));
                        } catch (IOException ex) {
                            throw new UncheckedIOException(ex);
                        }
                    }, AWTExecutor.E)
                    .exceptionallyAsync(ex -> {
                        // Errors from earlier stages arrive wrapped, so the cause is unwrapped
                        // before its message is shown in the dialog and reported.
                        var cause = ex.getCause() != null ? ex.getCause() : ex;
                        dlg.showError(cause.getMessage());
                        reportError("Transpose failed", cause);
                        return null;
                    }, AWTExecutor.E));
        });
        dlg.setVisible(true);
    }

    /// Asks for a chart type and opens a chart over the backing table,
    /// prefilled with the selected columns (if any).
    public void showChartCreationDialog() {
        try {
            var dtRef = requireDataTable();
            var type = ChartTypePickerDialog.showDialog(getView());
            // A null chart type means the picker was cancelled.
            if (type == null) return;
            var selected = getSelectedColumns();
            var cv = new ChartView(dtRef, type);
            // With no selected columns the chart opens without a preset.
            if (selected.length > 0) {
                cv.presetColumns(buildSelectionPreset(type, selected), null);
            }
            getViewerRootPane().addChartView(cv);
        } catch (Exception ex) {
            reportError("Chart creation failed", ex);
        }
    }

    /**
     * Assigns the selected columns to the chart type's column requirements in
     * order. Numeric-only requirements skip non-numeric columns.
     */
    private static List<List<String>> buildSelectionPreset(
        ChartTypeDefinition aType, DataTableColumnMeta[] aSelected) {
        // Walks the requirements in order over a shrinking pool of selected columns. Requirements
        // [x: max 1, y: numeric, max 0] with selection [NAME string, AGE long, WT double] give x =
        // [NAME] and y = [AGE, WT], since a max of 0 or less means no limit.
        var pool = new ArrayList<>(Arrays.asList(aSelected));
        var reqs = aType.getRequirements();
        var out = new ArrayList<List<String>>(reqs.size());
        for (var req : reqs) {
            var slot = new ArrayList<String>();
            int cap = req.maxColumns() <= 0 ? Integer.MAX_VALUE : req.maxColumns();
            var it = pool.iterator();
            while (it.hasNext() && slot.size() < cap) {
                var col = it.next();
                // A non-numeric column skipped by a numeric requirement stays in the pool for
                // later requirements.
                if (req.numericOnly()
                    && col.getType() != DataValueType.LONG
                    && col.getType() != DataValueType.DOUBLE) continue;
                slot.add(col.getName());
                it.remove();
            }
            out.add(slot);
            // Stops once every column is assigned, so the result can have fewer slots than the
            // chart has requirements.
            if (pool.isEmpty()) break;
        }
        return out;
    }

    public void addFindings(MemberFindingReport aFindings) {
        // A null report is ignored; otherwise it is attached and its finding count is reported.
        if (aFindings != null) {
            setFindings(aFindings);
            setStatusText("Attached %d issues.".formatted(aFindings.getFindingCount()));
        }
    }

    public void export() {
        var vrp = getViewerRootPane();
        var appCtl = getAppController();
        IConnection con = ViewerRootPane.getConnection();
        // The save dialog browses the connection's primary file system, offers the manager's
        // export formats and starts in the current directory for that file system when one is
        // known.
        FileSystem fs = con.getPrimrayFileSystem();
        var tblRef = requireDataTable();
        var manager = tblRef.getManager();
        List<FileInfo> fis = manager.getSupportedExportFormats();
        var fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
        fch.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
        fch.setMultiSelectionEnabled(false);
        fch.setConfirmOverwrite(true);
        Path curDir = appCtl.getCurrentDirectory(fs);
        if (curDir != null) fch.navigateTo(curDir);
        int res = fch.showSaveDialog(vrp);
        if (res != JFileChooser.APPROVE_OPTION) {
            log.log(INFO, "User canceled file open action.");
            setStatusText("Export canceled by user.");
            return;
        }
        Path f = fch.getSelectedPath();
        if (f == null) {
            log.log(WARNING, "No file selected!");
            setStatusText("Export canceled, no file was selected.");
            return;
        }
        log.log(INFO, "User selected file \"{0}\".", f.toAbsolutePath().toString());
        String fileName = f.getFileName().toString();
        // Prefer the filter chosen in the file dialog; fall back to a lookup
        // by the file name's extension.
        var efi = fch.getSelectedFilter() instanceof NioPathFilter npf
            ? npf.getFileInfo() : null;
        // Without a usable file-type filter, the format is looked up from the file name's
        // extension, and failing both stops the export with an error.
        if (efi == null) efi = FileInfo.findByFileName(fileName, fis);
        if (efi == null) {
            String msg = "Cannot determine export format for \"" + fileName
                + "\". Please choose a File Type explicitly.";
            log.log(WARNING, msg);
            setStatusText(msg);
            NotificationManager.getInstance().show(
                NotificationSeverity.ERROR, "Export Failed", msg, null);
            return;
        }
        Map<Property, String> exportProperties = Collections.emptyMap();
        // The properties dialog appears only when the manager lists export properties for this
        // name and format; otherwise an empty map is used.
        List<Property> props = manager.getExportProperties(fileName, efi);
        if ((props != null) && !props.isEmpty()) {
            var propPanel = new PropertyPanel(props, fs);
            var sd = new SimpleDialog(vrp, propPanel, DialogOption.OK_CANCEL);
            sd.setTitle("Export Properties");
            sd.lockAsMinimumSize();
            var propResult = sd.askUser();
            if (propResult != ResultOption.OK) {
                setStatusText("Export canceled by user.");
                return;
            }
            exportProperties = propPanel.getPropertyValues();
        }
        var properties = exportProperties;
        var exportInfo = efi;
        var es = new TableExportUiSupport(getViewerRootPane());
        // Only visible columns are exported, passed as model indexes in their current view order.
        var visibleColumns = ((TableView) getView()).getVisibleColumns().stream()
            .mapToInt(TableColumn::getModelIndex)
            .toArray();
        // The export runs on the executor, the finished path is reported on the event thread, and
        // the export support is closed whether the export succeeded or failed.
        AsyncSupport.fireAndForget(CompletableFuture
            .supplyAsync(
                () -> executeExport(es, exportInfo, properties, f, visibleColumns),
                vrp.getExecutor())
            .thenAcceptAsync(exFile -> setStatusText("Export to "
                + exFile.toAbsolutePath().toString() + " done."), AWTExecutor.E)
            .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
            .whenCompleteAsync((v, e) -> es.close(), AWTExecutor.E));
    }

    public void openAttachedFormat() {
        var table = getTable();
        int vcol = table.getSelectedColumn();
        // Two guards: no selected view column, or a view column with no model index, both give the
        // same message.
        if (vcol < 0) {
            setStatusText(MSG_NO_COLUMN_SELECTED);
            return;
        }
        int mcol = table.convertColumnIndexToModel(vcol);
        if (mcol < 0) {
            setStatusText(MSG_NO_COLUMN_SELECTED);
            return;
        }
        try {
            var tbl = requireDataTable();
            // The format is looked up by the model index of the selected column, and a column
            // without one is reported.
            var fmt = tbl.getManager().getFormat(tbl, mcol);
            if (fmt == null) {
                setStatusText("No format attched to column.");
                return;
            }
            Optional<ViewerRootPane> ovrp = ViewerRootPane.getFor(getView());
            if (ovrp.isEmpty()) {
                setStatusText("ERROR: internal error!");
                return;
            }
            // The format opens as a table in the root pane found for this view; if no root pane is
            // found, an internal-error status is shown instead.
            ovrp.get().addTable(fmt);
        } catch (Exception ex) {
            reportError("Open attached format failed", ex);
        }
    }
}
