/*
 * Swing table model over a data table reference. Most column and metadata queries are default
 * methods that read from getMetaData() on every call. An implementation supplies the table, the
 * mapping between display and real row indices, row and formatted-cell access, and the categorical
 * check. Raw cell values are unwrapped from the formatted value.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.swing.table.TableModel;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

public interface IUiTableModel extends TableModel {

  @Nullable
  IDataTableRef getTable();

  void setTable(@NonNull IDataTableRef aTable) throws IOException;

  DataTableMeta getMetaData();

  /**
   * Condition and order are not cached here; they come from the current metadata each time they
   * are asked for.
   */
  default @Nullable ICondition getCondition() {
    return getMetaData().getCondition();
  }

  default @Nullable DataTableOrder getOrder() {
    return getMetaData().getOrder();
  }

  @Override
  default int getColumnCount() {
    return getMetaData().getColumnCount();
  }

  default DataTableColumnMeta getColumn(String aColumn) throws NoSuchElementException {
    return getMetaData().getColumn(aColumn);
  }

  default DataTableColumnMeta getColumn(int aColumn) throws IndexOutOfBoundsException {
    return getMetaData().getColumn(aColumn);
  }

  default Stream<DataTableColumnMeta> getColumns() {
    return getMetaData().getAllColumns();
  }

  /**
   * Looks the column up by its name rather than by identity, so column metadata from another table
   * with the same name resolves to this table's index.
   */
  default int getColumnIndex(DataTableColumnMeta aColumn) {
    return getMetaData().getColumnIndex(aColumn.getName());
  }

  @Override
  default String getColumnName(int aColumn) throws IndexOutOfBoundsException {
    return getColumn(aColumn).getName();
  }

  @Override
  default int getRowCount() {
    long rowCount = getMetaData().getRowCount();
    // A negative metadata count means the row count is unknown, and the model then reports a fixed
    // 1000 rows.
    if (rowCount < 0) {
      return 1000; // row count unknown
    }
    // Large counts are clamped to int, because TableModel counts rows as int; for example,
    // 3,000,000,000 rows are reported as 2,147,483,647.
    return (int) Math.min(Integer.MAX_VALUE, rowCount);
  }

  /**
   * Row mapping works in long, so indices beyond the int row count can still be converted.
   */
  long getRealRowIndex(long aDisplayRowIndex) throws IndexOutOfBoundsException;

  long getDisplayRowIndex(long aRealRowIndex) throws IOException;

  @Nullable
  IDataTableRow getRow(long aRowIndex) throws IndexOutOfBoundsException;

  @Nullable
  DataValueFormatted getFormattedValueAt(int aRowIndex, int aColumnIndex);

  default @Nullable IDataValue getDataValueAt(int aRowIndex, int aColumnIndex) {
    // A missing formatted value yields null rather than an exception.
    DataValueFormatted dvf = getFormattedValueAt(aRowIndex, aColumnIndex);
    return dvf != null ? dvf.getNativeValue() : null;
  }

  /**
   * By default this returns the same value as getDataValueAt unless an implementation overrides
   * it.
   */
  default @Nullable IDataValue getDataValueAtSync(int aRowIndex, int aColumnIndex) {
    return getDataValueAt(aRowIndex, aColumnIndex);
  }

  @Override
  @Nullable
  Object getValueAt(int aRowIndex, int aColumnIndex);

  boolean isCategoricalVariable(int aColumn);

  void close();
}
