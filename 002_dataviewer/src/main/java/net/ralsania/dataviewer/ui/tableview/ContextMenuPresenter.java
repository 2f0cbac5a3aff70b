package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleFilterAction;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseTableKeyUi;
import net.ralsania.dataviewer.ui.editor.ColumnMetaEditDialog;
import net.ralsania.dataviewer.ui.editor.DataEditorView;
import net.ralsania.dataviewer.ui.editor.EditableAsyncUiTableModel;
import net.ralsania.dataviewer.ui.menus.MemorizedFilterMenu;
import net.ralsania.dataviewer.ui.menus.RemoveFilterMenu;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;
import net.ralsania.dataviewer.ui.widgets.RalsaniaPopupMenu;

import org.jspecify.annotations.Nullable;

/**
 * Builds and shows the cell and header context menus of a data table.
 *
 * Operates against the {@link IUiTable} abstraction; the menu actions are
 * looked up from the table's owning {@link ViewerRootPane}.
 */
public class ContextMenuPresenter
{
  private static final String ERR_NOT_IN_VIEWER_ROOT_PANE = "Table component is not hosted inside a ViewerRootPane";

  /**
   * The field is volatile because setCopyClipboard may be called from a thread other than the
   * event thread that reads it when a copy runs.
   */
  private static volatile Supplier<Clipboard> copyClipboard = ContextMenuPresenter::systemClipboard;

  /**
   * Optional hook called with the table and the cell context menu right before
   * it is displayed, so callers can append menu items. Null retains the default
   * menu only.
   */
  @lombok.Setter
  private @Nullable BiConsumer<IUiTable, JPopupMenu> tableMenuExtension;

  /**
   * Builds and shows the cell context menu anchored on {@code aAnchor} at point
   * {@code aAt} (same coordinate space as {@link JPopupMenu#show}).
   *
   * @param aTable      table context (model, selection, etc.)
   * @param aAnchor     component the popup anchors to (cell anchor)
   * @param aAt         click point in {@code aAnchor}'s coordinates
   * @param aViewCol    clicked view column, or {@code -1}
   * @param aViewRow    selected view row, or {@code -1}
   */
  public void showCellContextMenu(IUiTable aTable, Component aAnchor, Point aAt, int aViewCol, int aViewRow,
      @Nullable DataTableColumnMeta aColumn)
  {
    RalsaniaPopupMenu cm = popupFor(aTable);
    // a click outside the current selection selects the clicked cell first
    if (aViewCol >= 0 && aViewRow >= 0 && (!aTable.isColumnSelected(aViewCol) || !aTable.isRowSelected(aViewRow)))
    {
      aTable.setColumnSelectionInterval(aViewCol, aViewCol);
      aTable.setRowSelectionInterval(aViewRow, aViewRow);
    }
    // The copy items are added only when a viewer root pane is found. Without one the cell menu
    // still opens, but the filter and other builders below throw IllegalStateException.
    ViewerRootPane.getForOrFirst(aTable.asComponent()).ifPresent(vrp ->
    {
      cm.add(createCopyItem(aTable, vrp.getAction("copySelection"), false));
      cm.add(createCopyItem(aTable, vrp.getAction("copyValuesOnly"), true));
      cm.addSeparator();
    });
    cm.add(createFilterMenu(aTable, null, aViewCol, aColumn));
    cm.add(createSortMenu(aTable, null, aColumn));
    cm.addSeparator();
    cm.add(createColumnsMenu(aTable, null, aColumn));
    cm.addSeparator();
    cm.add(createToolsMenu(aTable, null, aColumn));
    addSelectInLibraries(aTable, cm);
    if (tableMenuExtension != null)
    {
      // The extension runs after all default items have been added, so anything it appends comes
      // last, just before the menu is shown.
      tableMenuExtension.accept(aTable, cm);
    }
    cm.show(aAnchor, aAt.x, aAt.y);
  }

  /**
   * Returns a fresh {@link RalsaniaPopupMenu} bound to the table's owning viewer root pane
   * and the table's view, with its focus-restore callback already wired.
   */
  static RalsaniaPopupMenu popupFor(IUiTable aTable)
  {
    TableView tv = viewOf(aTable);
    if (tv != null)
    {
      WindowRegistry.get().setFocusTarget(tv);
    }
    // focus the table now; the same refocus is also run when the popup closes
    aTable.requestTableFocus();
    RalsaniaPopupMenu popup = new RalsaniaPopupMenu(
      ViewerRootPane.getForOrFirst(aTable.asComponent()).orElse(null), tv);
    // Closing the popup returns focus to the table, so keyboard shortcuts keep acting on it.
    popup.refocusOnClose(aTable::requestTableFocus);
    return popup;
  }

  /**
   * The {@link TableView} that owns {@code aTable}, or {@code null} when the table is not
   * hosted inside one.
   */
  private static @Nullable TableView viewOf(IUiTable aTable)
  {
    // This is null when the table is not hosted in a TableView. Callers pass the null on or skip
    // the view-bound features.
    return (TableView) SwingUtilities.getAncestorOfClass(TableView.class, aTable.asComponent());
  }

  /**
   * Builds a copy menu item from a global copy action: text, icon, accelerator,
   * description and component name are taken from the action. A click copies the
   * current selection, as plain values when {@code aPlain} is set, and the item is
   * bound to the action for the table's view.
   */
  static JMenuItem createCopyItem(IUiTable aTable, Action aGlobal, boolean aPlain)
  {
    // String.valueOf turns a missing name into the text "null" rather than failing. The same holds
    // for the component name below.
    JMenuItem item = new JMenuItem(String.valueOf(aGlobal.getValue(Action.NAME)));
    if (aGlobal.getValue(Action.SMALL_ICON) instanceof Icon ico)
    {
      item.setIcon(ico);
    }
    if (aGlobal.getValue(Action.ACCELERATOR_KEY) instanceof KeyStroke ks)
    {
      item.setAccelerator(ks);
    }
    if (aGlobal.getValue(Action.SHORT_DESCRIPTION) instanceof String tip)
    {
      item.setToolTipText(tip);
    }
    item.setName(String.valueOf(aGlobal.getValue(Action.ACTION_COMMAND_KEY)));
    // The clipboard supplier is read at click time, not when the item is built. A supplier swapped
    // later through setCopyClipboard therefore still applies to menus that are already open.
    item.addActionListener(event -> copy(aTable, aPlain, copyClipboard));
    // Binding to the view ties the item to the global action for this specific view.
    ViewerRootPane.getForOrFirst(aTable.asComponent())
        .ifPresent(vrp -> vrp.bindToView(item, aGlobal, viewOf(aTable)));
    return item;
  }

  /**
   * Replaces the clipboard supplier the copy items write to
   * ({@code null} restores the system clipboard).
   */
  static void setCopyClipboard(@Nullable Supplier<Clipboard> aClipboard)
  {
    copyClipboard = aClipboard != null ? aClipboard : ContextMenuPresenter::systemClipboard;
  }

  private static Clipboard systemClipboard()
  {
    return Toolkit.getDefaultToolkit().getSystemClipboard();
  }

  /**
   * Copies the current cell selection to {@code aClipboard}, as plain values when
   * {@code aPlain} is set. With nothing selected it leaves the clipboard unchanged
   * and reports via the status line instead.
   */
  static void copy(IUiTable aTable, boolean aPlain, Supplier<Clipboard> aClipboard)
  {
    // An empty selection in either dimension means there are no cells to copy. The clipboard is
    // left as it was.
    if (aTable.getSelectedColumnCount() == 0 || aTable.getSelectedRowCount() == 0)
    {
      ViewerRootPane.getForOrFirst(aTable.asComponent()).ifPresent(vrp -> vrp.setStatusText("No cells selected."));
      return;
    }
    RichTableTransferHandler.copy(aTable, aClipboard.get(), aPlain);
  }

  /**
   * Build and show the header context menu at the given location.
   *
   * @param aTable      the table context (model, selection, etc.)
   * @param aHeader     the header the popup is anchored to (for {@code show})
   * @param aAt         click location in the header's coordinate system
   * @param aViewCol    view column under the click (or -1)
   * @param aColumn     resolved column meta under the click (or null)
   */
  public void showHeaderContextMenu(IUiTable aTable, UITableHeader aHeader, Point aAt, int aViewCol,
      @Nullable DataTableColumnMeta aColumn)
  {
    RalsaniaPopupMenu cm = popupFor(aTable);
    // right-clicking a header outside the current column selection selects that column first
    if (aViewCol >= 0 && !aTable.isColumnSelected(aViewCol))
    {
      aTable.setColumnSelectionInterval(aViewCol, aViewCol);
    }
    // A header click acts on whole columns, so every row is selected. With zero rows this is
    // skipped, because setRowSelectionInterval(0, -1) would be an invalid range.
    if (aTable.getRowCount() > 0)
    {
      aTable.setRowSelectionInterval(0, aTable.getRowCount() - 1);
    }
    cm.add(createDisplayMenu(aTable, aHeader, aColumn));
    cm.add(createFilterMenu(aTable, aHeader, aViewCol, aColumn));
    cm.add(createSortMenu(aTable, aHeader, aColumn));
    cm.addSeparator();
    cm.add(createColumnsMenu(aTable, null, aColumn));
    cm.addSeparator();
    cm.add(createToolsMenu(aTable, null, aColumn));
    // Schema-manipulation actions: only shown when the viewer renders an EditableAsyncUiTableModel
    // inside a DataEditorView.
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    // Column schema edits need both an editable model and a DataEditorView ancestor. Otherwise no
    // schema items are added.
    if (aTable.getModel() instanceof EditableAsyncUiTableModel)
    {
      DataEditorView dev = findDataEditorView(aTable.asComponent());
      if (dev != null)
      {
        cm.addSeparator();
        cm.add(vrp.getAction("addColumn"));
        if (aColumn != null)
        {
          JMenuItem editMeta = new JMenuItem("Edit column…");
          // The model index is captured now, so the dialog edits the column that was clicked even
          // if columns are reordered before the click.
          int mcol = aColumn.getIndex();
          DataEditorView capturedDev = dev;
          editMeta.addActionListener(e -> ColumnMetaEditDialog.show(capturedDev, mcol));
          cm.add(editMeta);
        }
      }
    }
    addSelectInLibraries(aTable, cm);
    cm.show(aHeader, aAt.x, aAt.y);
  }

  /**
   * Appends the "Select in Libraries" item to the given popup menu, passing the owning
   * {@link TableView} (possibly null) to the {@link ViewerRootPane}. If no viewer root pane
   * is found the item is omitted.
   */
  private static void addSelectInLibraries(IUiTable aTable, JPopupMenu aMenu)
  {
    ViewerRootPane.getForOrFirst(aTable.asComponent()).ifPresent(vrp ->
    {
      // The view may be null here. It is handed on as is to createSelectInLibrariesItem.
      TableView tv = (TableView) SwingUtilities.getAncestorOfClass(TableView.class, aTable.asComponent());
      aMenu.addSeparator();
      aMenu.add(vrp.createSelectInLibrariesItem(tv));
    });
  }

  /**
   * Walks the ancestor chain looking for the host {@link DataEditorView}. Returns null if the
   * table is rendered outside that container.
   */
  private static @Nullable DataEditorView findDataEditorView(Component aFrom)
  {
    for (Component c = aFrom; c != null; c = c.getParent())
    {
      if (c instanceof DataEditorView dev)
      {
        return dev;
      }
    }
    return null;
  }

  protected boolean isCategorical(IUiTable aTable, int aColumnIndex)
  {
    DataValueType t = aTable.getModel().getColumn(aColumnIndex).getType();
    // A column counts as categorical unless it is numeric (DOUBLE, LONG, COMPLEX). A numeric
    // column the model marks as categorical also counts. Only non-categorical columns get the
    // range comparisons in the filter menu.
    return ((t != DataValueType.DOUBLE) && (t != DataValueType.LONG) && (t != DataValueType.COMPLEX))
        || aTable.getModel().isCategoricalVariable(aColumnIndex);
  }

  protected JMenu createFilterMenu(IUiTable aTable, @Nullable UITableHeader aHeader, int aViewColumn,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    TableViewController ctrl = controllerFor(aTable);
    JMenu filterMenu = createRalsaniaMenu("filter");
    IUiTableModel m = aTable.getModel();
    int[] rows = aTable.getSelectedRows();
    int[] cols = aTable.getSelectedColumns();

    filterMenu.add(vrp.getAction("filterIN"));
    filterMenu.add(vrp.getAction("filterEQ"));
    filterMenu.add(vrp.getAction("filterNE"));
    filterMenu.addSeparator();
    // Comparison filters need one cell. Its formatted value is the bound, and LT/LE/GE/GT are
    // offered only for non-categorical columns. EQ/NE already come from the global actions above.
    if (rows.length == 1 && cols.length == 1)
    {
      // The selection is in view indices while the model is read by model index. The indices
      // differ once columns are moved or hidden.
      int mcol = aTable.convertColumnIndexToModel(cols[0]);
      DataTableColumnMeta col = m.getColumn(mcol);
      IDataValue dv = m.getFormattedValueAt(rows[0], mcol);
      // A missing value (null) or a table outside any TableView (no controller) suppresses the
      // comparison items.
      if (dv != null && ctrl != null && !isCategorical(aTable, mcol))
      {
        filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.LT));
        filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.LE));
        filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.GE));
        filterMenu.add(new SimpleFilterAction(ctrl, col, dv, ConditionOperator.GT));
        filterMenu.addSeparator();
      }
    }
    else if (rows.length == 1 && cols.length == 2 && aColumn != null)
    {
      int leadColIdx = aTable.convertColumnIndexToView(aColumn.getIndex());
      // Of the two selected view columns, the one that is not the clicked column becomes the
      // comparison target. When the clicked column is not among the two selected columns, cols[1]
      // is taken as the other column.
      int otherColIdx = cols[0] == leadColIdx ? cols[1] : cols[0];
      leadColIdx = aTable.convertColumnIndexToModel(leadColIdx);
      otherColIdx = aTable.convertColumnIndexToModel(otherColIdx);
      DataTableColumnMeta leadCol = aTable.getModel().getColumn(leadColIdx);
      DataTableColumnMeta otherCol = aTable.getModel().getColumn(otherColIdx);
      // The comparison value is a variable that names the other column, not a literal. The offered
      // filters therefore compare two columns of the same row, for example LEAD < OTHER.
      DataValueVariable val = DataValueVariable.builder().value(otherCol.getName()).build();
      // This reads the raw data value, not the formatted one. The type check below needs the
      // underlying LONG or DOUBLE type, whatever the display format is.
      IDataValue dv = m.getDataValueAt(rows[0], leadColIdx);
      // Column-to-column comparisons are offered only when the clicked cell's value is LONG or
      // DOUBLE.
      if (dv != null && ctrl != null && (dv.getType() == DataValueType.LONG || dv.getType() == DataValueType.DOUBLE))
      {
        filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.LT));
        filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.LE));
        filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.EQ));
        filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.NE));
        filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.GE));
        filterMenu.add(new SimpleFilterAction(ctrl, leadCol, val, ConditionOperator.GT));
        filterMenu.addSeparator();
      }
    }
    filterMenu.add(vrp.getAction("filterValue"));
    filterMenu.add(vrp.getAction("filterContains"));
    filterMenu.add(vrp.getAction("filterMatches"));
    filterMenu.addSeparator();
    filterMenu.add(vrp.getAction("filterEdit"));
    filterMenu.add(vrp.getAction("filterCustom"));
    filterMenu.addSeparator();
    filterMenu.add(vrp.getAction("filterUnmapped"));
    filterMenu.add(vrp.getAction("listUnmappedValues"));
    filterMenu.add(vrp.getAction("filterRemoveFromColumn"));
    // The remove-filter submenu is offered only while the model has an active condition.
    if (ctrl != null && aTable.getModel().getCondition() != null)
    {
      filterMenu.add(new RemoveFilterMenu(vrp, ctrl));
    }
    if (ctrl != null)
    {
      filterMenu.add(new MemorizedFilterMenu(vrp, ctrl));
    }
    filterMenu.addSeparator();
    filterMenu.add(vrp.getAction("storeTableSettings"));
    return filterMenu;
  }

  /**
   * Resolve the {@link TableViewController} that owns the given table, or {@code null} if the table
   * isn't hosted inside a {@link TableView}. Used by the filter-menu builder to decide whether
   * controller-coupled actions (e.g. {@link SimpleFilterAction}, {@link RemoveFilterMenu}) can be
   * wired.
   */
  private @Nullable TableViewController controllerFor(IUiTable aTable)
  {
    // A null table yields no controller rather than an exception.
    if (aTable == null)
    {
      return null;
    }
    TableView tv = (TableView) SwingUtilities.getAncestorOfClass(TableView.class, aTable.asComponent());
    return tv != null ? tv.getController() : null;
  }

  protected JMenu createSortMenu(IUiTable aTable, @Nullable UITableHeader aHeader,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    RalsaniaMenu sortMenu = createRalsaniaMenu("sort");
    sortMenu.add(vrp.getAction("changeSortOrder"));
    sortMenu.add(vrp.getAction("sortAscending"));
    sortMenu.add(vrp.getAction("sortDescending"));
    sortMenu.addSeparator("SEP_APPEND");
    sortMenu.add(vrp.getAction("sortAppendAscending"));
    sortMenu.add(vrp.getAction("sortAppendDescending"));
    sortMenu.addSeparator("SEP_SORT_REVERT");
    sortMenu.add(vrp.getAction("setByGroupEnd"));
    sortMenu.add(vrp.getAction("sortRemoveFromColumn"));
    sortMenu.add(vrp.getAction("sortDefault"));
    sortMenu.add(vrp.getAction("sortClear"));
    return sortMenu;
  }

  protected boolean isSelectedColumnFiltered(IUiTable aTable)
  {
    if (aTable.getSelectedColumnCount() == 0)
    {
      return false;
    }
    IUiTableModel m = aTable.getModel();
    ICondition cond = m.getCondition();
    if (cond == null)
    {
      return false;
    }
    // Selected view columns are turned into model column names and then intersected with the
    // columns the active condition refers to. The copy into a new list is needed because toList()
    // returns an unmodifiable list.
    List<String> selColNames = Arrays.stream(aTable.getSelectedColumns()).map(aTable::convertColumnIndexToModel).mapToObj(m::getColumn)
        .map(DataTableColumnMeta::getName).toList();
    selColNames = new ArrayList<>(selColNames);
    // For example, selected names [A, B] and condition columns [B, C] leave [B], so the result is
    // true.
    selColNames.retainAll(cond.getColumns());
    return !selColNames.isEmpty();
  }

  protected boolean isSelectedColumnOrdered(IUiTable aTable)
  {
    if (aTable.getSelectedColumnCount() == 0)
    {
      return false;
    }
    IUiTableModel m = aTable.getModel();
    DataTableOrder o = m.getOrder();
    if (o == null || o.getOrderCount() == 0)
    {
      return false;
    }
    List<String> selColNames = Arrays.stream(aTable.getSelectedColumns()).map(aTable::convertColumnIndexToModel).mapToObj(m::getColumn)
        .map(DataTableColumnMeta::getName).filter(n -> o.getOrderForColumn(n) != null).toList();
    return !selColNames.isEmpty();
  }

  protected JMenu createToolsMenu(IUiTable aTable, @Nullable UITableHeader aHeader,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    RalsaniaMenu toolsMenu = createRalsaniaMenu("tools");
    toolsMenu.add(createStatisticsMenu(aTable, aHeader, aColumn));
    toolsMenu.add(vrp.getAction("createChart"));
    toolsMenu.addSeparator("SEP_MERGE");
    toolsMenu.add(createMergeMenu(aTable, aHeader, aColumn));
    toolsMenu.add(vrp.getAction("transposeCustom"));
    toolsMenu.addSeparator("SEP_COMPARE");
    toolsMenu.add(vrp.getAction("compareCustom"));
    return toolsMenu;
  }

  protected JMenu createMergeMenu(IUiTable aTable, @Nullable UITableHeader aHeader,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    RalsaniaMenu mergeMenu = createRalsaniaMenu("merge");
    mergeMenu.add(vrp.getAction("mergeCustom"));
    mergeMenu.add(vrp.getAction("mergeSUPP"));
    mergeMenu.add(vrp.getAction("mergeSUPPDM"));
    mergeMenu.add(vrp.getAction("mergeRELREC"));
    mergeMenu.add(vrp.getAction("mergeADSL"));
    mergeMenu.add(vrp.getAction("mergeDM"));
    return mergeMenu;
  }

  protected JMenu createStatisticsMenu(IUiTable aTable, @Nullable UITableHeader aHeader,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    RalsaniaMenu statMenu = createRalsaniaMenu("statistics");
    statMenu.add(vrp.getAction("createFrequency"));
    statMenu.add(vrp.getAction("createFrequencyBy"));
    statMenu.addSeparator();
    statMenu.add(vrp.getAction("createDescriptive"));
    statMenu.add(vrp.getAction("createDescriptiveBy"));
    return statMenu;
  }

  protected JMenu createDisplayMenu(IUiTable aTable, @Nullable UITableHeader aHeader,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    JMenu m = new RalsaniaMenu("Table Display");
    // Each group makes its three radio items mutually exclusive within one display aspect: header
    // text, row numbers or values.
    ButtonGroup bg1 = new ButtonGroup();
    m.add(createRBME(vrp, "headerDisplayNames", bg1));
    m.add(createRBME(vrp, "headerDisplayLabels", bg1));
    m.add(createRBME(vrp, "headerDisplayBoth", bg1));
    m.addSeparator();
    ButtonGroup bg3 = new ButtonGroup();
    m.add(createRBME(vrp, "rowNumberDisplayReal", bg3));
    m.add(createRBME(vrp, "rowNumberDisplayNumbers", bg3));
    m.add(createRBME(vrp, "rowNumberDisplayBoth", bg3));
    m.addSeparator();
    ButtonGroup bg2 = new ButtonGroup();
    m.add(createRBME(vrp, "valueDisplayNative", bg2));
    m.add(createRBME(vrp, "valueDisplayFormatted", bg2));
    m.add(createRBME(vrp, "valueDisplayBoth", bg2));
    return m;
  }

  private JRadioButtonMenuItem createRBME(ViewerRootPane vrp, String aAction, ButtonGroup aBtnGroup)
  {
    JRadioButtonMenuItem res = new JRadioButtonMenuItem(vrp.getAction(aAction));
    aBtnGroup.add(res);
    return res;
  }

  protected JMenu createColumnsMenu(IUiTable aTable, @Nullable UITableHeader aHeader,
      @Nullable DataTableColumnMeta aColumn)
  {
    ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTable.asComponent())
        .orElseThrow(() -> new IllegalStateException(ERR_NOT_IN_VIEWER_ROOT_PANE));
    RalsaniaMenu m = createRalsaniaMenu("columns");
    m.add(vrp.getAction("findColumn"));
    m.addSeparator();
    m.add(vrp.getAction("showHideColumns"));
    m.add(vrp.getAction("hideSelectedColumns"));
    m.add(vrp.getAction("hideNotSelectedColumns"));
    m.add(vrp.getAction("showAllColumns"));
    m.addSeparator();
    m.add(vrp.getAction("pinSelectedColumns"));
    m.add(vrp.getAction("unpinSelectedColumns"));
    m.add(vrp.getAction("unpinAllColumns"));
    m.addSeparator();
    m.add(vrp.getAction("moveColumnLeft"));
    m.add(vrp.getAction("moveColumnRight"));
    m.add(vrp.getAction("moveColumnFirst"));
    m.add(vrp.getAction("moveColumnLast"));
    m.addSeparator();
    m.add(vrp.getAction("resetColumnOrder"));
    m.addSeparator();
    m.add(vrp.getAction("openAttachedFormat"));
    // Marking the selected columns as key is offered only when the table sits in a TableView
    // and its data table supports keys.
    TableView tv = (TableView) SwingUtilities.getAncestorOfClass(TableView.class, aTable.asComponent());
    if (tv != null && DatabaseTableKeyUi.isAvailable(aTable.getModel().getTable()))
    {
      IUiTableModel model = aTable.getModel();
      // The selected names are captured when the menu is built, so the action marks those columns
      // even if the selection changes before the click.
      java.util.List<String> selected = Arrays.stream(aTable.getSelectedColumns())
          .map(aTable::convertColumnIndexToModel)
          .mapToObj(model::getColumn)
          .map(DataTableColumnMeta::getName)
          .toList();
      JMenuItem markKey = new JMenuItem("Mark Columns as Key…");
      markKey.addActionListener(e -> tv.markKeyColumns(selected));
      m.addSeparator();
      m.add(markKey);
    }
    return m;
  }

  /**
   * Creates a {@code RalsaniaMenu} configured from the {@code contextMenu} UI strings
   * for the given key.
   *
   * @param aItemKey key of the menu in the {@code contextMenu} UI strings
   * @return a new {@code RalsaniaMenu} with the text and (if present) icon applied
   */
  protected RalsaniaMenu createRalsaniaMenu(String aItemKey)
  {
    String text = UIHelper.getUIString("contextMenu", aItemKey, "text");
    RalsaniaMenu res = new RalsaniaMenu(text);
    String iconName = UIHelper.getUIString("contextMenu", aItemKey, "icon");
    // The icon is optional and set only when the UI strings define an icon name for the key.
    if (iconName != null)
    {
      res.setIcon(IconRegistry.getInstance().getIconForName(iconName));
    }
    return res;
  }
}
