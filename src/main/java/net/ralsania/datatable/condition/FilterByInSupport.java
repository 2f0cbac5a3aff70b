package net.ralsania.datatable.condition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Filter by a chosen list of values of one column: the column's frequency table under a base condition,
 * the values to start with, and the resulting condition.
 */
public class FilterByInSupport {
	@Getter
	private final String frequencyColumnName;
	private final @Nullable ICondition baseCondition;
	@Getter
	private final IDataTable frequencyTable;
	/** Rows of the table under the base condition. */
	@Getter
	private final long sourceRowCount;
	@Getter
	private final List<IDataValue> preSelectedValues;
	@Getter
	private final boolean preSelectedNegated;

	/**
	 * For the table's current condition: its parts on {@code aColumn} are replaced, and an IN or (not) equal
	 * test on the column in it gives the values to start with.
	 */
	public FilterByInSupport(IDataTableRef aTable, String aColumn) throws IOException {
		// The current condition is read three times. Its parts on aColumn are dropped from the
		// base, so the frequency table lists every value the rest of the filter lets through, not
		// only the ones already chosen.
		this(aTable, aColumn, new ConditionBuilder(aTable.getMetaData().getCondition()).removeConditionsForColumns(aColumn).build(),
				leafValues(aTable.getMetaData().getCondition(), aColumn), leafNegated(aTable.getMetaData().getCondition(), aColumn));
	}

	public FilterByInSupport(IDataTableRef aTable, String aColumn, @Nullable ICondition aBaseCondition,
			List<IDataValue> aPreSelectedValues, boolean aPreSelectedNegated) throws IOException {
		frequencyColumnName = aColumn;
		// A condition that isRealCondition rejects is kept as null. The base table is then built
		// with NO_CONDITION, and buildCondition falls back to the leaf alone.
		baseCondition = ConditionSupport.isRealCondition(aBaseCondition) ? aBaseCondition : null;
		preSelectedValues = List.copyOf(aPreSelectedValues);
		preSelectedNegated = aPreSelectedNegated;
		IDataTableManager dtm = aTable.getManager();
		// Row count and frequencies both come from this filtered table, not from aTable's own
		// current filter.
		IDataTableRef base = dtm.updateDataTable(aTable, baseCondition != null ? baseCondition : IDataTableManager.NO_CONDITION, null);
		sourceRowCount = base.getMetaData().getRowCount();
		frequencyTable = dtm.getDataTable(dtm.frequencyTable(base, null, new String[] { aColumn }));
	}

	/**
	 * The base condition AND the column IN (or with {@code aNegated} NOT IN) the values; a missing value among
	 * them is tested with IS (NOT) MISSING.
	 */
	public ICondition buildCondition(IDataValue[] aValues, boolean aNegated) {
		List<IDataValue> values = new ArrayList<>();
		boolean missing = false;
		for (IDataValue v : aValues) {
			// A formatted value is compared by its native value, not by its display text.
			IDataValue n = v instanceof DataValueFormatted f ? f.getNativeValue() : v;
			// Missing or invalid values stay out of the IN list and are tested with IS MISSING
			// instead.
			if (n.isMissingOrInvalid()) {
				missing = true;
			} else {
				values.add(n);
			}
		}
		ICondition leaf = ConditionIn.builder().column(frequencyColumnName).values(values.toArray(new IDataValue[0])).build();
		if (missing) {
			ICondition mis = ConditionMissing.builder().column(frequencyColumnName).build();
			// For values {1, missing} this gives COL IN (1) OR COL IS MISSING. For {missing} alone
			// it gives just COL IS MISSING.
			leaf = values.isEmpty() ? mis : ConditionStacked.builder().operator(ConcatOperator.OR).setConditions(leaf, mis).build();
		}
		if (aNegated) {
			// Negation covers the whole leaf, the missing test included, so a negated selection
			// holding a missing value also leaves out missing rows.
			leaf = leaf.negate();
		}
		ICondition c = new ConditionBuilder(baseCondition).mergeConditions(ConcatOperator.AND, true, leaf).getCondition();
		// If the merge yields no condition, the leaf stands alone.
		return c != null ? c : leaf;
	}

	private static @Nullable ICondition leaf(@Nullable ICondition aCondition, String aColumn) {
		// Only a top-level, non-negated AND group is searched part by part. An OR or NOT group
		// counts as one part, never matches, and so pre-selects nothing.
		List<ICondition> parts = aCondition instanceof ConditionStacked cs && !cs.isNegated() && cs.getOperator() == ConcatOperator.AND
				? Arrays.asList(cs.getConditions())
				: aCondition == null ? List.of() : List.of(aCondition);
		for (ICondition c : parts) {
			// The first match wins, and the column name is compared case-insensitively. EQ and NE
			// count as one-value lists, and NE counts as negated.
			if ((c instanceof ConditionIn ci && ci.getColumn().equalsIgnoreCase(aColumn))
					|| (c instanceof ConditionSimple s && s.getColumn().equalsIgnoreCase(aColumn)
							&& (s.getOperator() == ConditionOperator.EQ || s.getOperator() == ConditionOperator.NE))) {
				return c;
			}
		}
		return null;
	}

	private static List<IDataValue> leafValues(@Nullable ICondition aCondition, String aColumn) {
		ICondition l = leaf(aCondition, aColumn);
		if (l instanceof ConditionIn ci) {
			return List.of(ci.getValues());
		}
		// With no leaf on the column, nothing is pre-selected.
		return l instanceof ConditionSimple s ? List.of(s.getValue()) : List.of();
	}

	private static boolean leafNegated(@Nullable ICondition aCondition, String aColumn) {
		ICondition l = leaf(aCondition, aColumn);
		return l instanceof ConditionIn ci ? ci.isNegated() : l instanceof ConditionSimple s && s.getOperator() == ConditionOperator.NE;
	}
}
