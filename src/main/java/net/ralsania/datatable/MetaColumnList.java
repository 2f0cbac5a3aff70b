package net.ralsania.datatable;

import java.util.List;

/** A list of columns looked up by name. */
public class MetaColumnList {
	/**
	 * Case-insensitive lookup returns the first match, with no preference for an exact one as
	 * DataTableMeta has.
	 */
	private final boolean caseSensitive;
	private final List<? extends DataTableColumnMeta> columns;

	public MetaColumnList(boolean aCaseSensitive, List<? extends DataTableColumnMeta> aColumns) {
		caseSensitive = aCaseSensitive;
		// The list is kept, not copied, so later changes to it show in lookups.
		columns = aColumns;
	}

	/** Position of the column named {@code aName} in this list, -1 if there is none. */
	public int indexForName(String aName) {
		for (int i = 0; i < columns.size(); i++) {
			String n = columns.get(i).getName();
			if (caseSensitive ? n.equals(aName) : n.equalsIgnoreCase(aName)) {
				return i;
			}
		}
		return -1;
	}
}
