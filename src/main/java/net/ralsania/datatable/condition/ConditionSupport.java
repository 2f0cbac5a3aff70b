package net.ralsania.datatable.condition;

import java.util.HashMap;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Evaluates conditions on the rows of one table. */
public class ConditionSupport {
	private final DataTableMeta meta;
	private final Map<String, Integer> indexCache = new HashMap<>();

	public ConditionSupport(DataTableMeta aMeta) {
		meta = aMeta;
	}

	/** Whether {@code aCondition} filters anything, i.e. is neither null, TRUE nor an empty stack. */
	public static boolean isRealCondition(@Nullable ICondition aCondition) {
		// A negated empty stack counts as real, because it excludes every row.
		return aCondition != null && !(aCondition instanceof ConditionTrue)
				&& !(aCondition instanceof ConditionStacked cs && cs.getConditionCount() == 0 && !cs.isNegated());
	}

	/** Whether the row (of unknown index) meets {@code aCondition}; a row selection never holds. */
	public boolean applies(ICondition aCondition, IDataTableRow aRow) {
		// -1 stands for an unknown index.
		return applies(aCondition, aRow, -1);
	}

	/** Whether the row at {@code aRowIndex} of the table meets {@code aCondition}. */
	public boolean applies(ICondition aCondition, IDataTableRow aRow, long aRowIndex) {
		return aCondition.applies(aRowIndex, name -> cell(aRow, name));
	}

	private @Nullable IDataValue cell(IDataTableRow aRow, String aColumn) {
		int idx;
		// HashMap is not thread-safe, hence the lock. Each name is looked up once, including names
		// the table lacks.
		synchronized (indexCache) {
			idx = indexCache.computeIfAbsent(aColumn, meta::getColumnIndex);
		}
		// An unknown column or an index past the row's end reads as null, which the conditions
		// treat as missing.
		return idx < 0 || idx >= aRow.getColumnCount() ? null : aRow.getDataValue(idx);
	}
}
