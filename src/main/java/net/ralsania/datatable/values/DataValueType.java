package net.ralsania.datatable.values;

/** Type of a cell value and of a column. */
public enum DataValueType {
	/**
	 * OTHER converts like STRING; VARIABLE holds a column name.
	 */
	BOOLEAN, COMPLEX, DOUBLE, LONG, MISSING, OTHER, STRING, VARIABLE
}
