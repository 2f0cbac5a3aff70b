package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Fits a condition made for one table (e.g. a memorized or stored filter) to another table: parts on
 * columns the table lacks, text values that do not read as numbers of a numeric column, and row selections
 * are left out; column names take the table's spelling. Leaving out a part of an AND or OR keeps the rest;
 * a NOT group that loses a part is left out as a whole.
 */
public final class ConditionPruner {
	private final DataTableMeta meta;

	private ConditionPruner(DataTableMeta aMeta) {
		meta = aMeta;
	}

	public static ConditionPruner forTable(DataTableMeta aMeta) {
		return new ConditionPruner(aMeta);
	}

	/**
	 * kept is null when nothing survives. dropped lists every part left out, outermost groups
	 * replacing their inner entries.
	 */
	public PruneResult prune(ICondition aCondition) {
		List<PruneResult.Dropped> dropped = new ArrayList<>();
		ICondition kept = prune(aCondition, dropped);
		return new PruneResult(kept, List.copyOf(dropped));
	}

	private @Nullable ICondition prune(ICondition aCond, List<PruneResult.Dropped> aDropped) {
		// Row indexes are never carried over to another table, whatever their values.
		if (aCond instanceof ConditionRowIn) {
			aDropped.add(new PruneResult.Dropped(aCond, PruneResult.Reason.ROW_SELECTION, List.of(), false, List.of()));
			return null;
		}
		// Groups go first. Their getColumns() covers all children, so the column check below would
		// drop a whole AND or OR for one missing column.
		if (aCond instanceof ConditionStacked || aCond instanceof ConditionNegated) {
			return pruneGroup(aCond, aDropped);
		}
		// For a column-to-column comparison, both columns must exist.
		List<String> missing = aCond.getColumns().stream().filter(c -> !meta.containsColumn(c)).toList();
		if (!missing.isEmpty()) {
			aDropped.add(new PruneResult.Dropped(aCond, PruneResult.Reason.MISSING_COLUMN, missing, false, List.of()));
			return null;
		}
		if (aCond instanceof ConditionSimple cs) {
			DataTableColumnMeta col = meta.getColumn(cs.getColumn());
			IDataValue v = fit(cs.getValue(), col.getType());
			if (v == null) {
				aDropped.add(new PruneResult.Dropped(aCond, PruneResult.Reason.TYPE_MISMATCH, List.of(col.getName()), false, List.of()));
				return null;
			}
			// A column reference in the value also takes the table's spelling. getColumn is safe
			// because the check above passed.
			IDataValue value = v instanceof DataValueVariable dv ? new DataValueVariable(meta.getColumn(dv.getValue()).getName()) : v;
			return cs.toBuilder().column(col.getName()).value(value).build();
		}
		if (aCond instanceof ConditionIn ci) {
			DataTableColumnMeta col = meta.getColumn(ci.getColumn());
			List<IDataValue> values = new ArrayList<>();
			List<IDataValue> lost = new ArrayList<>();
			for (IDataValue v : ci.getValues()) {
				IDataValue f = fit(v, col.getType());
				if (f == null) {
					lost.add(v);
				} else {
					values.add(f);
				}
			}
			// Some values lost: the rest are kept and the entry is marked partial. All lost: the
			// whole condition is dropped. An IN that was already empty stays.
			if (!lost.isEmpty()) {
				aDropped.add(new PruneResult.Dropped(aCond, PruneResult.Reason.TYPE_MISMATCH, List.of(col.getName()), !values.isEmpty(), lost));
				if (values.isEmpty()) {
					return null;
				}
			}
			return ci.toBuilder().column(col.getName()).values(values.toArray(new IDataValue[0])).build();
		}
		if (aCond instanceof ConditionMissing cm) {
			return cm.toBuilder().column(meta.getColumn(cm.getColumn()).getName()).build();
		}
		return aCond;
	}

	private @Nullable ICondition pruneGroup(ICondition aCond, List<PruneResult.Dropped> aDropped) {
		// Only stacks and NOTs reach here, so the cast cannot fail.
		boolean negated = aCond instanceof ConditionNegated || ((ConditionStacked) aCond).isNegated();
		List<PruneResult.Dropped> inner = new ArrayList<>();
		ICondition kept;
		if (aCond instanceof ConditionNegated cn) {
			ICondition k = prune(cn.getCondition(), inner);
			kept = k == null ? null : ConditionNegated.builder().condition(k).build();
		} else {
			ConditionStacked cs = (ConditionStacked) aCond;
			List<ICondition> children = new ArrayList<>();
			for (ICondition c : cs.getConditions()) {
				ICondition k = prune(c, inner);
				if (k != null) {
					children.add(k);
				}
			}
			// A stack whose children were all dropped goes away. An originally empty stack is kept
			// as it is.
			kept = children.isEmpty() && cs.getConditionCount() > 0 ? null : cs.toBuilder().setConditions(children).build();
		}
		// Dropping part of a negated group changes its meaning the other way. NOT (a AND b)
		// without b becomes NOT a, which holds for fewer rows. So the whole group goes as one
		// GROUP entry with its inner columns.
		if (negated && !inner.isEmpty()) {
			List<String> cols = inner.stream().flatMap(d -> d.columns().stream()).distinct().toList();
			aDropped.add(new PruneResult.Dropped(aCond, PruneResult.Reason.GROUP, cols, false, List.of()));
			return null;
		}
		aDropped.addAll(inner);
		return kept;
	}

	/** The value as it compares on a column of the type; {@code null} for text that is no number of a numeric column. */
	private static @Nullable IDataValue fit(IDataValue aValue, DataValueType aType) {
		// Text on a LONG or DOUBLE column is converted so it compares as a number, for example
		// "42" as a long. Other values pass unchanged.
		if (aValue instanceof DataValueString s && (aType == DataValueType.LONG || aType == DataValueType.DOUBLE)) {
			try {
				return DataValueSupport.getAsDataValue(s.getValue(), aType);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return aValue;
	}
}
