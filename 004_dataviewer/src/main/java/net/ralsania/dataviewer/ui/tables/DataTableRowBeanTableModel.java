/*
 * Shows the rows of an IDataTable, taking column labels from the table's metadata and cell values
 * from each row, either raw or formatted according to a switchable flag. The column count is read
 * from the first row, so the model reports no columns while it is empty. For that reason,
 * inserting into an empty model and clearing a filled one fire a structure change after the usual
 * row events, so a JTable rebuilds its columns.
 */
package net.ralsania.dataviewer.ui.tables;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

public class DataTableRowBeanTableModel extends AbstractBeanTableModel<IDataTableRow> {

   private static final long serialVersionUID = 791984700214136793L;

   /**
    * The table is kept only for its metadata, which supplies column labels; rows live in the
    * inherited element list.
    */
   @SuppressWarnings("serial")
   private final transient IDataTable       table;
   
   /**
    * Chooses formatted over raw cell values; the generated setter fires no table event.
    */
   @Setter
   @Getter
   private boolean                          useFormatted          = false;

	public DataTableRowBeanTableModel(IDataTable aTable) {
      // Loads every row the table streams at construction time into the model's own list.
      this(aTable, aTable.getRows().toList());
   }

   public DataTableRowBeanTableModel(IDataTable aTable, Collection<? extends IDataTableRow> aElements) {
		super(aElements);
		this.table = aTable;
	}

   @Override
   public @Nullable String getColumnName(int aColumnIndex) {
      return this.table.getMetaData().getColumn(aColumnIndex).getLabel();
   }
   
   @Override
   public Class<?> getColumnClass(int aColumnIndex) {
      // Every column reports IDataValue as its class, whatever it holds.
      return IDataValue.class;
   }
   
   @Override
   public int getColumnCount() {
      if (getRowCount() > 0) {
         // The first row's width stands for all rows.
         return getElementAt(0).getColumnCount();
      }
      return 0;
   }
   
   @Override
   public Object getValueAt(IDataTableRow aElement, int aRowIndex, int aColumnIndex) {
      if (this.useFormatted) {
         return aElement.getFormattedDataValue(aColumnIndex);
      }
      return aElement.getDataValue(aColumnIndex);
   }

	@Override
	public void addElement(int aIndex, IDataTableRow aElement) {
		// After an insertion the model is never empty, so the structure event fires only when the
		// model was empty before: the column count moves from 0 to the first row's width.
		boolean wasEmpty = (getRowCount() == 0);
		super.addElement(aIndex, aElement);
		boolean isEmpty = (getRowCount() == 0);
		if (wasEmpty != isEmpty) { //force update
			fireTableStructureChanged();
		}
	}

	@Override
	public void clear() {
		// Here the structure event fires only when rows existed before, since the column count
		// then drops to 0.
		boolean wasEmpty = (getRowCount() == 0);
		super.clear();
		boolean isEmpty = (getRowCount() == 0);
		if (wasEmpty != isEmpty) { //force update
			fireTableStructureChanged();
		}
	}


}
