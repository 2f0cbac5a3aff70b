/*
 * Builds table columns from an array of IColumnAccessor objects, one per column in array order,
 * each supplying the column's name, class, cell value, editability and write-back for a given row
 * element. The column count is exactly the array length. Indexes past it fall back to the base
 * class for name and class, read as null and ignore writes.
 */
package net.ralsania.dataviewer.ui.tables;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

public class GenericBeanTableModel<T> extends AbstractBeanTableModel<T> {

   private static final long serialVersionUID = 1437669056776515736L;

   private final transient IColumnAccessor<T, ?>[] columns;

   /**
    * SafeVarargs is needed because each call creates a generic array of accessors.
    */
   @SafeVarargs
   public GenericBeanTableModel(Collection<T> aElements, IColumnAccessor<T, ?>... aColumns) {
      super(aElements);
      this.columns = aColumns;
   }

   @Override
   public int getColumnCount() {
      return this.columns.length;
   }

   @Override
   public Class<?> getColumnClass(int aColumnIndex) {
      if (aColumnIndex < this.columns.length) {
         return this.columns[aColumnIndex].getColumnClass();
      }
      return super.getColumnClass(aColumnIndex);
   }

   @Override
   public @Nullable String getColumnName(int aColumnIndex) {
      if (aColumnIndex < this.columns.length) {
         return this.columns[aColumnIndex].getColumnName();
      }
      return super.getColumnName(aColumnIndex);
   }

   @Override
   public @Nullable Object getValueAt(T aElement, int aRowIndex, int aColumnIndex) {
      if (aColumnIndex < this.columns.length) {
         return this.columns[aColumnIndex].getValue(aElement);
      }
      return null;
   }

   @Override
   public boolean isCellEditable(T aElement, int aRowIndex, int aColumnIndex) {
      return this.columns[aColumnIndex].isEditable(aElement);
   }

   @Override
   public void setValueAt(Object aValue, T aElement, int aRowIndex, int aColumnIndex) {
      if (aColumnIndex < this.columns.length) {
         // Type checking of the edited value is left to the accessor.
         this.columns[aColumnIndex].setValue(aElement, aValue);
      }
   }

}
