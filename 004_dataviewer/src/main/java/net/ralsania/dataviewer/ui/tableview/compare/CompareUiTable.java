package net.ralsania.dataviewer.ui.tableview.compare;

import javax.swing.table.TableCellRenderer;

import lombok.NonNull;

import net.ralsania.dataviewer.ui.tableview.UiTable;
import net.ralsania.dataviewer.ui.tableview.UiTableRowHeader;

/**
 * {@link UiTable} subclass that plugs {@link CompareCellRenderer}, {@link CompareHeaderCellRenderer}
 * and {@link CompareRowHeader} in via the existing factory-method hooks.
 */
public class CompareUiTable extends UiTable {

  private static final long serialVersionUID = -8184756456927037903L;

  /**
   * The model parameter is typed as the merged compare model, so this table cannot be built on a
   * plain model.
   */
  public CompareUiTable(@NonNull MergedCompareTableModel aModel) {
    super(aModel);
  }

  /**
   * The superclass calls these factory hooks to get its renderers and row header, and each
   * override supplies the compare-specific one.
   */
  @Override
  protected TableCellRenderer createDefaultHeaderCellRenderer() {
    return new CompareHeaderCellRenderer();
  }

  @Override
  protected TableCellRenderer createPrimaryCellRenderer() {
    return new CompareCellRenderer();
  }

  @Override
  protected UiTableRowHeader createRowHeader() {
    return new CompareRowHeader(this);
  }
}
