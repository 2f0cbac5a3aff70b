/*
 * Lets the user edit a table's sort order. The order is a list of sort columns, each with a
 * direction and a case-sensitivity flag, plus a count of leading columns that form by-groups. The
 * constructor seeds an inner table model from the controller's effective order, lays out the table
 * with a column of icon buttons, and binds single-key shortcuts on the table to the same actions.
 * Each edit replaces the model's order with a newly built one, so the model always holds the
 * current state, and getOrder reads it once the panel's dialog is done.
 */
package net.ralsania.dataviewer.ui.tableview;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

public final class ChangeSortOrderPanel extends JPanel {

  private static final long serialVersionUID = 5323787807281135261L;

  private static final String ACTION_MOVE_DOWN = "Move Down";

  /**
   * Supplies the starting order and the table metadata used when adding columns and resetting.
   */
  private final transient TableViewController controller;

  private final JTable sortOrderTable;

  private final SortOrderTableModel model;

  public ChangeSortOrderPanel(TableViewController aController) {
    controller = aController;

    DataTableOrder order = controller.getEffectiveOrder();

    // With no effective order, an empty order with zero by-groups keeps the model's row count at 0
    // instead of working from a null order.
    if (order == null) {
      order = DataTableOrder.builder()
          .setOrders(new DataTableColumnOrder[0])
          .byGroupCount(0)
          .build();
    }

    model = new SortOrderTableModel(order);
    sortOrderTable = new JTable(model);
    // Auto-resize is off so the fixed widths set below for the flag columns hold, and the table
    // scrolls horizontally when it is narrower than its columns.
    sortOrderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // The columns are a margin, the growing table column, a gap, the button column and a margin.
    // The rows are a top gap, the table's first row, then button rows 4, 6, 8, 10 and 12 with gaps
    // between them, and a growing row 13 that takes spare height so the buttons stay packed at the
    // top.
    FormLayout layout = new FormLayout(
        "4dlu, fill:min:grow, 2dlu, pref, 2dlu",
        "8dlu, fill:min:grow, 2dlu," +
        "pref, 2dlu," + "pref, 2dlu," + "pref, 2dlu," +
        "pref, 2dlu," + "pref, fill:min:grow, 2dlu");

    FormBuilder fb = FormBuilder.create();
    fb.layout(layout);
    fb.panel(this);

    JScrollPane scp = new JScrollPane(sortOrderTable);
    scp.setPreferredSize(new Dimension(400, 300));

    // Accelerators use no modifier, so plain keys like plus, minus, A or Delete trigger the
    // actions. They are bound only on the table's focused input map, so they act only while the
    // table has focus.
    Action actionMoveUp = new SimpleAction()
        .setActionCommandKey("moveUp")
        .setIconName("move-selected-up")
        .setName("Move Up")
        .setAcceleratorKey(KeyEvent.VK_PLUS, 0)
        .setToolTip("Move Selected Rows Up")
        .setRunnable(this::moveSelectedUp);

    Action actionMoveDown = new SimpleAction()
        .setActionCommandKey("moveDown")
        .setIconName("move-selected-down")
        .setName(ACTION_MOVE_DOWN)
        .setAcceleratorKey(KeyEvent.VK_MINUS, 0)
        .setToolTip("Move Selected Rows Down")
        .setRunnable(this::moveSelectedDown);

    Action actionAdd = new SimpleAction()
        .setActionCommandKey("add")
        .setIconName("add")
        .setName("Add")
        .setAcceleratorKey(KeyEvent.VK_A, 0)
        .setToolTip("Add a new variable to be sorted by")
        .setRunnable(this::addColumnToList);

    Action actionRemove = new SimpleAction()
        .setActionCommandKey("remove")
        .setIconName("remove")
        .setName(ACTION_MOVE_DOWN)
        .setAcceleratorKey(KeyEvent.VK_DELETE, 0)
        .setToolTip("Remove the selected variables")
        .setRunnable(this::removeSelected);

    Action actionResetOrder = new SimpleAction()
        .setActionCommandKey("resetOrder")
        .setIconName("reset-order")
        .setName(ACTION_MOVE_DOWN)
        .setAcceleratorKey(KeyEvent.VK_R, 0)
        .setToolTip("Reset the sort order to default.")
        .setRunnable(this::resetOrder);

    // The three toggle actions get no button and no icon. They are reached through their key
    // bindings or by clicking the checkbox cells directly.
    Action actionToggleDir = new SimpleAction()
        .setActionCommandKey("toggleDirection")
        .setName("Toggle Sorting Direction")
        .setAcceleratorKey(KeyEvent.VK_D, 0)
        .setToolTip("Toggle the sorting direction.")
        .setRunnable(this::toggleDirection);

    Action actionToggleCaseSen = new SimpleAction()
        .setActionCommandKey("toggleCaseSensitive")
        .setName("Toggle Case Sensitivity")
        .setAcceleratorKey(KeyEvent.VK_C, 0)
        .setToolTip("Toggle the case sensitivity.")
        .setRunnable(this::toggleCaseSensitive);

    Action actionToggleByGrp = new SimpleAction()
        .setActionCommandKey("toggleByGroup")
        .setName("Toggle By Group")
        .setAcceleratorKey(KeyEvent.VK_B, 0)
        .setToolTip("Toggle the By Group Flag.")
        .setRunnable(this::toggleByGroup);

    registerActions(actionMoveUp, actionMoveDown, actionAdd,
        actionRemove, actionResetOrder);

    registerActions(actionToggleDir, actionToggleCaseSen, actionToggleByGrp);

    // The scroll pane spans rows 2 to 13 of column 2, beside the five buttons in column 4.
    fb.add(scp).xywh(2, 2, 1, 12)
        .add(createButton(actionMoveUp)).xy(4, 4)
        .add(createButton(actionMoveDown)).xy(4, 6)
        .add(createButton(actionAdd)).xy(4, 8)
        .add(createButton(actionRemove)).xy(4, 10)
        .add(createButton(actionResetOrder)).xy(4, 12);

    TableColumnModel tcm = sortOrderTable.getColumnModel();
    // Widths come from the header font so each flag column fits its header title, and the padding
    // spaces in the measured strings leave a margin. The column-name column keeps its default
    // width. The preferred size is six widest characters plus the three flag widths, by 14 text
    // rows; for example, with a charWidth of 10 and flag widths of 70, 100 and 60, the panel asks
    // for 290 pixels of width.
    Font f = UIManager.getFont("TableHeader.font");
    FontMetrics fm = getFontMetrics(f);

    int rowHeight = fm.getHeight();
    int charWidth = fm.getMaxAdvance();
    int w0 = fm.stringWidth("  ");
    int w1 = fm.stringWidth(" Ascending ");
    int w2 = fm.stringWidth(" Case Sensitive ");
    int w3 = fm.stringWidth(" By Group ");

    setColumnWidth(tcm.getColumn(0), w0, w0);
    setColumnWidth(tcm.getColumn(2), w1, w1);
    setColumnWidth(tcm.getColumn(3), w2, w2);
    setColumnWidth(tcm.getColumn(4), w3, w3);

    setPreferredSize(new Dimension(6 * charWidth + w1 + w2 + w3, 14 * rowHeight));
  }

  /**
   * Builds an icon-only button: the text from the action is cleared, and the action's small icon,
   * when it is an Icon, is set explicitly, while the tooltip still comes from the action.
   */
  private JButton createButton(Action aAction) {
    JButton res = new JButton(aAction);
    res.setText(null);

    Object icoVal = aAction.getValue(Action.SMALL_ICON);

    if (icoVal instanceof Icon) {
      res.setIcon((Icon) icoVal);
    }

    return res;
  }

  /**
   * Maps each accelerator to its command key in the table's input map, and that key to the action
   * in the action map. An action lacking either value is skipped and gets no shortcut.
   */
  private void registerActions(Action... aActions) {
    InputMap im = sortOrderTable.getInputMap();
    ActionMap am = sortOrderTable.getActionMap();

    for (Action a : aActions) {
      Object key = a.getValue(Action.ACTION_COMMAND_KEY);
      KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);

      if ((key != null) && (ks != null)) {
        im.put(ks, key);
        am.put(key, a);
      }
    }
  }

  public DataTableOrder getOrder() {
    return model.getOrder();
  }

  /**
   * Minimum and maximum are both aMax, so the user cannot drag the column wider or narrower. As
   * called here, with the preferred width equal to aMax, the width is fixed.
   */
  private void setColumnWidth(TableColumn aCol, int aPref, int aMax) {
    aCol.setPreferredWidth(aPref);
    aCol.setWidth(aPref);
    aCol.setMinWidth(aMax);
    aCol.setMaxWidth(aMax);
  }

  /**
   * Flips the Boolean cell of the selected row through the model's setValueAt, so the model's own
   * rules apply; for column 4 that means adjusting the by-group count. Nothing happens with no
   * selection or a non-Boolean value.
   */
  private void toggleBooleanColumn(int aColumn) {
    int vrow = sortOrderTable.getSelectedRow();

    if (vrow < 0) {
      return;
    }

    int mrow = sortOrderTable.convertRowIndexToModel(vrow);
    Object val = model.getValueAt(mrow, aColumn);

    if (val instanceof Boolean) {
      Boolean b = (Boolean) val;
      model.setValueAt(!b, mrow, aColumn);
    }
  }

  private void toggleDirection() {
    toggleBooleanColumn(2);
  }

  private void toggleCaseSensitive() {
    toggleBooleanColumn(3);
  }

  private void toggleByGroup() {
    toggleBooleanColumn(4);
  }

  /**
   * Swaps the selected entry with the one above it and reselects it at its new index, because
   * setOrder resets the table's selection. For example, with row 2 selected, entries 1 and 2 swap
   * and row 1 becomes selected. The by-group count is left as it was, so the by-group flag stays
   * with the row positions, not with the moved columns.
   */
  private void moveSelectedUp() {
    int idx = sortOrderTable.getSelectedRow();

    if (idx <= 0) {
      // No selection or first element -> abort
      return;
    }

    DataTableOrder o = model.getOrder();
    DataTableColumnOrder[] cOrders = o.getOrders();

    DataTableColumnOrder other = cOrders[idx - 1];
    cOrders[idx - 1] = cOrders[idx];
    cOrders[idx] = other;

    o = o.toBuilder().setOrders(cOrders).build();
    model.setOrder(o);
    sortOrderTable.setRowSelectionInterval(idx - 1, idx - 1);
  }

  /**
   * Mirrors moveSelectedUp. The guard rejects a missing selection and the last row, since the last
   * row has no successor to swap with.
   */
  private void moveSelectedDown() {
    int idx = sortOrderTable.getSelectedRow();

    if ((idx < 0) || (idx >= (sortOrderTable.getRowCount() - 1))) {
      // No selection or last element -> abort
      return;
    }

    DataTableOrder o = model.getOrder();
    DataTableColumnOrder[] cOrders = o.getOrders();

    DataTableColumnOrder other = cOrders[idx + 1];
    cOrders[idx + 1] = cOrders[idx];
    cOrders[idx] = other;

    o = o.toBuilder().setOrders(cOrders).build();
    model.setOrder(o);
    sortOrderTable.setRowSelectionInterval(idx + 1, idx + 1);
  }

  /**
   * Offers only the table columns not already in the order, in a filterable list that matches on
   * name or label, ignoring null labels. On OK, each selected column is appended as ascending; on
   * Cancel, the order is unchanged.
   */
  private void addColumnToList() {
    List<String> availCols = Arrays.stream(model.getOrder().getOrders())
        .map(DataTableColumnOrder::getColumn)
        .toList();

    List<DataTableColumnMeta> colsForList = controller.getTableMeta().getAllColumns()
        .filter(c -> !availCols.contains(c.getName()))
        .toList();

    FilteredListPanel<DataTableColumnMeta> flp = new FilteredListPanel<>();
    flp.addElements(colsForList);
    flp.setRenderer(new ColumnListCellRenderer());
    flp.setValueStringMapper(c -> DefaultListFilter.stream(c.getName(), c.getLabel())
        .filter(Objects::nonNull));

    SimpleDialog sd = new SimpleDialog(this, flp, SimpleDialog.DialogOption.OK_CANCEL);
    sd.setTitle("Select a column");
    sd.pack();
    sd.lockAsMinimumSize();
    SimpleDialog.ResultOption res = sd.askUser();

    if (res == SimpleDialog.ResultOption.OK) {
      DataTableOrder.DataTableOrderBuilder ob = model.getOrder().toBuilder();

      flp.getSelectedElements()
          .map(c -> new DataTableColumnOrder(c.getName(), OrderDirection.ASCENDING, true))
          .forEach(ob::addOrder);

      model.setOrder(ob.build());
    }
  }

  /**
   * Maps each selected row to its column name and removes by name, so earlier removals cannot
   * shift which entries later indices refer to.
   */
  private void removeSelected() {
    int[] idxs = sortOrderTable.getSelectedRows();

    if (idxs.length == 0) {
      // No selection -> abort
      return;
    }

    DataTableOrder o = model.getOrder();
    DataTableOrder.DataTableOrderBuilder ob = o.toBuilder();

    Arrays.stream(idxs)
        .mapToObj(o::getOrder)
        .map(DataTableColumnOrder::getColumn)
        .forEach(ob::removeOrder);

    model.setOrder(ob.build());
  }

  /**
   * Falls back to NO_ORDER when the table metadata proposes no order.
   */
  private void resetOrder() {
    DataTableOrder dto = controller.getTableMeta().getProposedOrder();

    if (dto == null) {
      dto = DataTableOrder.NO_ORDER;
    }

    model.setOrder(dto);
  }

  /**
   * Shows one row per sort column in five columns: a blank leading cell, the column name, and the
   * ascending, case-sensitive and by-group flags.
   */
  private static class SortOrderTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 7461750944063443667L;

    private final transient List<String> names = Arrays.asList("", "Column", "Ascending", "Case Sensitive", "By Group");
    private final transient List<Class<?>> colClasses = Arrays.asList(
        String.class,
        String.class,
        Boolean.class,
        Boolean.class,
        Boolean.class
    );

    /**
     * Replaced rather than mutated on every edit; the panel reads it through the generated getter.
     */
    @Getter
    private transient DataTableOrder order;

    SortOrderTableModel(DataTableOrder aOrder) {
      order = aOrder;
    }

    @Override
    public int getRowCount() {
      return order.getOrderCount();
    }

    @Override
    public int getColumnCount() {
      return 5;
    }

    @Override
    public String getColumnName(int aColumn) {
      return names.get(aColumn);
    }

    @Override
    public Class<?> getColumnClass(int aColumnIndex) {
      return colClasses.get(aColumnIndex);
    }

    @Override
    public @Nullable Object getValueAt(int aRowIndex, int aColumnIndex) {
      DataTableColumnOrder row = order.getOrder(aRowIndex);
      Object o;

      switch (aColumnIndex) {
        case 0:
          o = "";
          break;
        case 1:
          o = row.getColumn();
          break;
        case 2:
          o = row.getDirection() == OrderDirection.ASCENDING;
          break;
        case 3:
          o = row.isCaseSensitive();
          break;
        case 4:
          // A row counts as by-group when its index is below the by-group count, so the checked
          // flags always form a prefix. For example, with a count of 2, rows 0 and 1 show true and
          // row 2 shows false.
          o = order.getByGroupCount() > aRowIndex;
          break;
        default:
          o = null;
          // Should never be reached
          break;
      }
      return o;
    }

    @Override
    public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
      // Every column except the blank first one is editable, including the column name as free
      // text.
      return aColumnIndex > 0;
    }

    @Override
    public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
      DataTableColumnOrder row = order.getOrder(aRowIndex);

      if (aColumnIndex == 1) {
        row = row.toBuilder().column(aValue.toString()).build();
        order = order.toBuilder().setOrder(aRowIndex, row).build();
        fireTableCellUpdated(aRowIndex, aColumnIndex);
      } else if (aColumnIndex == 2) {
        OrderDirection dir = Boolean.TRUE.equals(aValue)
            ? OrderDirection.ASCENDING
            : OrderDirection.DESCENDING;

        row = row.toBuilder().direction(dir).build();
        order = order.toBuilder().setOrder(aRowIndex, row).build();
        fireTableCellUpdated(aRowIndex, aColumnIndex);
      } else if (aColumnIndex == 3) {
        boolean caseSensitive = Boolean.TRUE.equals(aValue);
        row = row.toBuilder().caseSensitive(caseSensitive).build();
        order = order.toBuilder().setOrder(aRowIndex, row).build();
        fireTableCellUpdated(aRowIndex, aColumnIndex);
      } else if (aColumnIndex == 4) {
        // Clicking a checked row sets the count to that row's index, which unchecks it and every
        // row after it. Clicking an unchecked row sets the count to the index plus one, which
        // checks it and every row before it. For example, with a count of 2, row 0 gives 0 and row
        // 3 gives 4. All rows are refreshed because several flags can change at once.
        int curVal = order.getByGroupCount();
        int newVal;

        if (curVal > aRowIndex) {
          newVal = aRowIndex;
        } else {
          newVal = aRowIndex + 1;
        }

        order = order.toBuilder().byGroupCount(newVal).build();
        fireTableRowsUpdated(0, getRowCount() - 1);
      }
    }

    /**
     * A full data-changed event updates the row count and every cell, and it also makes the table
     * drop its selection.
     */
    void setOrder(DataTableOrder aOrder) {
      order = aOrder;
      fireTableDataChanged();
    }
  }

}
