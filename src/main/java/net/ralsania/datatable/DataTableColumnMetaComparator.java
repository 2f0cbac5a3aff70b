package net.ralsania.datatable;

import java.io.Serializable;
import java.util.Comparator;

/** Orders columns by their position in the table, then by name. */
public class DataTableColumnMetaComparator implements Comparator<DataTableColumnMeta>, Serializable {
	/**
	 * Serializable so that sorted collections using it can be serialized.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(DataTableColumnMeta aColumn1, DataTableColumnMeta aColumn2) {
		int c = Integer.compare(aColumn1.getIndex(), aColumn2.getIndex());
		// Names differing only in case compare equal when the indexes match too.
		return c != 0 ? c : aColumn1.getName().compareToIgnoreCase(aColumn2.getName());
	}
}
