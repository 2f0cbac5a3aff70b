package net.ralsania.dataviewer.ui.chart;

/**
 * Describes a column slot required by a {@link ChartTypeDefinition}.
 * <p>
 * Each slot has a label (shown to the user), a minimum and maximum column count,
 * and optional numeric-only filtering.
 *
 * @param label the column picker label shown to the user
 * @param minColumns minimum number of columns required
 * @param maxColumns maximum number of columns, or -1 for unlimited
 * @param numericOnly if true, only numeric columns are valid for this slot
 */
public record ChartColumnRequirement(String label, int minColumns, int maxColumns, boolean numericOnly) {

	/**
	 * Creates a requirement for exactly one column of any type.
	 */
	public static ChartColumnRequirement one(String aLabel) {
		// Text and date columns are allowed because numericOnly is false.
		return new ChartColumnRequirement(aLabel, 1, 1, false);
	}

	/**
	 * Creates a requirement for exactly one numeric column.
	 */
	public static ChartColumnRequirement oneNumeric(String aLabel) {
		return new ChartColumnRequirement(aLabel, 1, 1, true);
	}

	/**
	 * Creates a requirement for one or more columns of any type.
	 */
	public static ChartColumnRequirement oneOrMore(String aLabel) {
		return new ChartColumnRequirement(aLabel, 1, -1, false);
	}

	/**
	 * Creates a requirement for one or more numeric columns.
	 */
	public static ChartColumnRequirement oneOrMoreNumeric(String aLabel) {
		return new ChartColumnRequirement(aLabel, 1, -1, true);
	}

}
