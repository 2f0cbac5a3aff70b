package net.ralsania.datatable.order;

/** Direction of a sort order. */
public enum OrderDirection {
	/**
	 * DataTableColumnOrder defaults to ASCENDING, and the comparator reverses only DESCENDING.
	 */
	ASCENDING, DESCENDING
}
