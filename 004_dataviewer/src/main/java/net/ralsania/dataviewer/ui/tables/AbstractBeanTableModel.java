/*
 * Keeps an ordered list of row objects behind a Swing table model and turns each cell request into
 * a call about that row's element. The JTable-facing getValueAt, isCellEditable and setValueAt
 * look up the element by row index and pass it to element-aware overloads that subclasses fill in;
 * only the value lookup is abstract. Column count, names and classes come from two optional arrays
 * set after construction. Each mutator changes the list first and then fires the matching table
 * event, so listeners see the new state.
 */
package net.ralsania.dataviewer.ui.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.Nullable;

public abstract class AbstractBeanTableModel<T> extends AbstractTableModel {

   private static final long   serialVersionUID = 118684309117751480L;

   /**
    * The row index used by every lookup and event is the element's position in this list.
    */
   private transient List<T>   rows;

   /**
    * Both arrays stay null until their setters run, and while both are null the table reports zero
    * columns.
    */
   private Class<?>            @Nullable [] columnClasses;
   private String              @Nullable [] columnNames;

   protected AbstractBeanTableModel() {
      this(null);
   }

   /**
    * The given collection is copied into a new list, so later changes to it don't reach the model;
    * null yields an empty model.
    */
   protected AbstractBeanTableModel(@Nullable Collection<? extends T> aElements) {
      super();
      if (aElements != null) {
         this.rows = new ArrayList<>(aElements);
      }
      else {
         this.rows = new ArrayList<>();
      }
   }
   
   @Override
   public int getColumnCount() {
      // The count is the longer of the two arrays, so their lengths may differ: with 3 classes and
      // 5 names the table has 5 columns, and columns 3 and 4 fall back to the inherited class
      // lookup.
      int count = 0;
      if (columnClasses != null) {
         count = Math.max(count, columnClasses.length);
      }
      if (columnNames != null) {
         count = Math.max(count, columnNames.length);
      }
      return count;
   }
   
   public void setColumnClasses(Class<?>... aColumnClasses) {
      this.columnClasses = aColumnClasses;
      // A structure event makes listening tables rebuild their columns, since the column set or
      // types may have changed.
      fireTableStructureChanged();
   }
   
   public void setColumnNames(String... aColumnNames) {
      this.columnNames = aColumnNames;
      fireTableStructureChanged();
   }
   
   @Override
   public Class<?> getColumnClass(int aColumnIndex) {
      // An unset array, or an index past its end, falls back to AbstractTableModel, which reports
      // Object.class.
      if (columnClasses != null && columnClasses.length > aColumnIndex) {
         return columnClasses[aColumnIndex];         
      }
      return super.getColumnClass(aColumnIndex);
   }

   @Override
   public @Nullable String getColumnName(int aColumnIndex) {
      if (columnNames != null && columnNames.length > aColumnIndex) {
         return columnNames[aColumnIndex];         
      }
      // The inherited name is a spreadsheet-style letter label such as A, B or C.
      return super.getColumnName(aColumnIndex);
   }

   @Override
   public int getRowCount() {
      return this.rows.size();
   }

   public Stream<T> getElements() {
      return this.rows.stream();
   }

   @Override
   public @Nullable Object getValueAt(int aRowIndex, int aColumnIndex) {
      // The element is resolved first, so an index outside the list throws from List.get before
      // the subclass is asked.
      return getValueAt(getElementAt(aRowIndex), aRowIndex, aColumnIndex);
   }

   public abstract @Nullable Object getValueAt(T aElement, int aRowIndex, int aColumnIndex);

   @Override
   public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
      return isCellEditable(getElementAt(aRowIndex), aRowIndex, aColumnIndex);
   }

   /**
    * Cells are read-only unless a subclass overrides this; the matching element-aware setValueAt
    * does nothing by default.
    */
   public boolean isCellEditable(T aElement, int aRowIndex, int aColumnIndex) {
      return false;
   }

   @Override
   public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
      setValueAt(aValue, getElementAt(aRowIndex), aRowIndex, aColumnIndex);
   }

   public void setValueAt(Object aValue, T aElement, int aRowIndex, int aColumnIndex) {
   }

   public T getElementAt(int aRowIndex) {
      return this.rows.get(aRowIndex);
   }

   public void clear() {
      this.rows.clear();
      // A whole-data event makes listeners reload everything, which covers any number of removed
      // rows.
      fireTableDataChanged();
   }

   public int indexOf(T aElement) {
      return this.rows.indexOf(aElement);
   }

   public void addElement(T aElement) {
      // Appending is insertion at the current size, so the two-argument overload fires the
      // inserted-row event.
      addElement(this.rows.size(), aElement);
   }

   public void addElement(int aIndex, T aElement) {
      // Valid positions run from 0 to the row count inclusive; any other index makes the list
      // throw before an event fires.
      this.rows.add(aIndex, aElement);
      fireTableRowsInserted(aIndex, aIndex);
   }

   public void setElement(int aIndex, T aElement) {
      this.rows.set(aIndex, aElement);
      fireTableRowsUpdated(aIndex, aIndex);
   }

   public boolean removeElement(T aElement) {
      // Matching uses equals, so only the first equal element is removed; a missing element
      // changes nothing and fires no event.
      int idx = this.rows.indexOf(aElement);
      if (idx < 0) {
         return false;
      }
      this.rows.remove(idx);
      fireTableRowsDeleted(idx, idx);
      return true;
   }

   public T remove(int aIndex) {
      T res = this.rows.remove(aIndex);
      fireTableRowsDeleted(aIndex, aIndex);
      return res;
   }

   public void addAll(Collection<? extends T> aElements) {
      if (aElements == null) {
         return;
      }
      // The fired range is the block appended at the end: with 2 rows and 3 added, rows 2 to 4 are
      // reported. An empty collection leaves the size unchanged and fires nothing.
      int oldSize = this.rows.size();
      this.rows.addAll(aElements);
      int newSize = this.rows.size();
      if (oldSize < newSize) {
         fireTableRowsInserted(oldSize, newSize - 1);
      }
   }

}
