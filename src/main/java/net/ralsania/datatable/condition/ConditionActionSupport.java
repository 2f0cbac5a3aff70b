package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueHelper;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Builds the conditions of the filter actions of a table; the table's current condition is the base. */
public class ConditionActionSupport {
	private final DataTableMeta meta;

	public ConditionActionSupport(DataTableMeta aMeta) {
		meta = aMeta;
	}

	/** The table's condition AND {@code aCondition}. */
	public ICondition composeWithExisting(ICondition aCondition) {
		// Flattening merges AND stacks into one flat AND; a null or TRUE table condition is simply
		// replaced.
		ICondition c = new ConditionBuilder(meta.getCondition()).mergeConditions(ConcatOperator.AND, true, aCondition).getCondition();
		return c != null ? c : aCondition;
	}

	/** The table's condition without its parts on the columns; {@code null} when nothing is left. */
	public @Nullable ICondition removeForColumns(String[] aColumns) {
		return new ConditionBuilder(meta.getCondition()).removeConditionsForColumns(aColumns).build();
	}

	/**
	 * Rows equal to one of the selected rows in the selected columns: {@code aCells[row][column]}. One column
	 * gives an IN list, several columns an OR of one AND per distinct row; missing cells test for missing.
	 * {@code aInvert} gives the rows that match none. {@code null} without cells.
	 */
	public @Nullable ICondition createConditionFromCells(String[] aColumns, IDataValue[][] aCells, boolean aInvert) {
		List<IDataValue[]> rows = new ArrayList<>();
		for (IDataValue[] row : aCells) {
			// Formatted cells are unwrapped so the condition tests stored values, not display
			// text.
			IDataValue[] r = Arrays.stream(row).map(ConditionActionSupport::nativeValue).toArray(IDataValue[]::new);
			// Duplicate rows are dropped, so each alternative appears once; each check scans all
			// kept rows, quadratic in the selection.
			if (rows.stream().noneMatch(o -> sameRow(o, r))) {
				rows.add(r);
			}
		}
		// Nothing selected gives no condition, not one that matches nothing.
		if (rows.isEmpty() || aColumns.length == 0) {
			return null;
		}
		List<ICondition> alternatives = new ArrayList<>();
		if (aColumns.length == 1) {
			List<IDataValue> values = new ArrayList<>();
			for (IDataValue[] r : rows) {
				// Missing values cannot go in an IN list, so each becomes its own missing test.
				if (r[0].isMissingOrInvalid()) {
					alternatives.add(ConditionMissing.builder().column(aColumns[0]).build());
				} else {
					values.add(r[0]);
				}
			}
			if (values.size() == 1) {
				// Values go first: e.g. 3, missing, 5 gives OR(IN(3, 5), missing).
				alternatives.add(0, equal(aColumns[0], values.get(0)));
			} else if (!values.isEmpty()) {
				alternatives.add(0, ConditionIn.builder().column(aColumns[0]).values(values.toArray(new IDataValue[0])).build());
			}
		} else {
			for (IDataValue[] r : rows) {
				List<ICondition> parts = new ArrayList<>();
				for (int j = 0; j < aColumns.length; j++) {
					// Each row needs at least aColumns.length cells, else
					// ArrayIndexOutOfBoundsException; a missing cell becomes a missing test
					// through equal().
					parts.add(equal(aColumns[j], r[j]));
				}
				alternatives.add(ConditionStacked.builder().operator(ConcatOperator.AND).setConditions(parts).build());
			}
		}
		// A single alternative is used bare, not wrapped in a one-element OR.
		ICondition c = alternatives.size() == 1 ? alternatives.get(0)
				: ConditionStacked.builder().operator(ConcatOperator.OR).setConditions(alternatives).build();
		return aInvert ? c.negate() : c;
	}

	/** {@code aColumn} contains {@code aText}; {@code null} for empty text. */
	public @Nullable ICondition createContainsCondition(String aColumn, String aText, boolean aCaseSensitive, boolean aNegated) {
		// Empty text gives no condition rather than a contains test.
		if (aText.isEmpty()) {
			return null;
		}
		ConditionOperator op = aCaseSensitive
				? (aNegated ? ConditionOperator.NOT_CONTAINS : ConditionOperator.CONTAINS)
				: (aNegated ? ConditionOperator.NOT_CONTAINS_IC : ConditionOperator.CONTAINS_IC);
		return ConditionSimple.builder().column(aColumn).operator(op).valueString(aText).build();
	}

	/** {@code aColumn} equals the text read as {@code aType}; empty text tests for missing; {@code null} where it does not parse. */
	public @Nullable ICondition createEqCondition(String aColumn, String aText, DataValueType aType) {
		try {
			// A parse failure yields null instead of an exception.
			return equal(aColumn, DataValueSupport.getAsDataValue(aText, aType));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * {@code aColumn} has a part that the regular expression matches.
	 *
	 * @throws java.util.regex.PatternSyntaxException for an invalid expression
	 */
	public ICondition createMatchesCondition(String aColumn, String aPattern) {
		// Compiled only to throw on a bad expression now rather than when rows are filtered; the
		// condition keeps the expression as text.
		Pattern.compile(aPattern);
		return ConditionSimple.builder().column(aColumn).operator(ConditionOperator.MATCHES).value(new DataValueString(aPattern)).build();
	}

	/** Rows with findings of the report, or meeting the condition of the other findings; {@code null} if there are none. */
	public @Nullable ICondition createFindingsCondition(MemberFindingReport aReport, @Nullable ICondition aFindingsCondition) {
		long[] rows = aReport.getRowsWithFindings();
		List<ICondition> parts = new ArrayList<>();
		if (rows.length > 0) {
			// Rows with findings are selected by row number.
			parts.add(new ConditionRowIn(rows, false));
		}
		// A null or TRUE findings condition adds nothing.
		if (ConditionSupport.isRealCondition(aFindingsCondition)) {
			parts.add(aFindingsCondition);
		}
		if (parts.isEmpty()) {
			return null;
		}
		// Either part alone is used bare; both are joined with OR.
		return parts.size() == 1 ? parts.get(0) : ConditionStacked.builder().operator(ConcatOperator.OR).setConditions(parts).build();
	}

	private static ICondition equal(String aColumn, IDataValue aValue) {
		// Missing or invalid values become a missing test rather than an EQ.
		return aValue.isMissingOrInvalid()
				? ConditionMissing.builder().column(aColumn).build()
				: ConditionSimple.builder().column(aColumn).operator(ConditionOperator.EQ).value(aValue).build();
	}

	private static IDataValue nativeValue(IDataValue aValue) {
		return aValue instanceof DataValueFormatted f ? f.getNativeValue() : aValue;
	}

	/**
	 * Assumes both rows are equally long; cells compare with DataValueHelper.valuesEqual.
	 */
	private static boolean sameRow(IDataValue[] aRow1, IDataValue[] aRow2) {
		for (int i = 0; i < aRow1.length; i++) {
			if (!DataValueHelper.valuesEqual(aRow1[i], aRow2[i])) {
				return false;
			}
		}
		return true;
	}
}
