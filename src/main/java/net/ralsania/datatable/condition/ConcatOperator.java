package net.ralsania.datatable.condition;

/** How the conditions of a {@link ConditionStacked} combine. */
public enum ConcatOperator {
	/**
	 * AND needs every condition to hold, OR at least one.
	 */
	AND, OR
}
