package net.ralsania.datatable.order;

import java.util.Comparator;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.DataValueSupport;

/**
 * Orders rows by column values as {@link DataValueSupport#compare(net.ralsania.datatable.values.IDataValue,
 * net.ralsania.datatable.values.IDataValue, boolean)} does: a missing value is lower than any other, so it comes
 * first in ascending and last in descending order.
 */
public class DataTableRowComparator implements Comparator<IDataTableRow> {
	private final int[] columns;
	private final boolean[] descending;
	private final boolean[] caseSensitive;

	/** Ascending, case sensitive by the one column. */
	public DataTableRowComparator(DataTableColumnMeta aColumn) {
		columns = new int[] { aColumn.getIndex() };
		// A fresh array is all false, so the order is ascending.
		descending = new boolean[1];
		caseSensitive = new boolean[] { true };
	}

	/**
	 * By the rules of {@code aOrder}, whose columns are looked up in {@code aMeta}.
	 *
	 * @throws IllegalArgumentException where a column of the order is not in the table
	 */
	public DataTableRowComparator(DataTableOrder aOrder, DataTableMeta aMeta) {
		int n = aOrder.getOrderCount();
		columns = new int[n];
		descending = new boolean[n];
		caseSensitive = new boolean[n];
		for (int i = 0; i < n; i++) {
			DataTableColumnOrder o = aOrder.getOrder(i);
			columns[i] = aMeta.getColumnIndex(o.getColumn());
			// A negative index means the name is unknown. Failing here keeps compare from ever
			// reading column -1.
			if (columns[i] < 0) {
				throw new IllegalArgumentException("No column " + o.getColumn());
			}
			descending[i] = o.getDirection() == OrderDirection.DESCENDING;
			caseSensitive[i] = o.isCaseSensitive();
		}
	}

	@Override
	public int compare(IDataTableRow aRow1, IDataTableRow aRow2) {
		for (int i = 0; i < columns.length; i++) {
			// A later rule only breaks ties left by the earlier ones.
			int c = DataValueSupport.compare(aRow1.getDataValue(columns[i]), aRow2.getDataValue(columns[i]), caseSensitive[i]);
			if (c != 0) {
				// Negating the result puts missing values last in descending order.
				return descending[i] ? -c : c;
			}
		}
		return 0;
	}
}
