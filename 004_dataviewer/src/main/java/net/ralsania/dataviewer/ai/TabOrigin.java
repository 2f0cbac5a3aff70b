package net.ralsania.dataviewer.ai;

/** How a table came to be open. */
public enum TabOrigin {
	/** the table is a member of an open library. */
	LIBRARY,
	/** the table is derived from other data. */
	DERIVED,
	/** the table has no library behind it. */
	OPAQUE
}
