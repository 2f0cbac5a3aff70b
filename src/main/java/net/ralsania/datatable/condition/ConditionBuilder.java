package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Edits a condition tree. Removing parts drops stacks and negations left empty; a stack left with one
 * condition is replaced by it. The condition becomes {@code null} when nothing is left.
 */
public class ConditionBuilder {
	private @Nullable ICondition condition;

	public ConditionBuilder(@Nullable ICondition aCondition) {
		condition = aCondition;
	}

	public @Nullable ICondition getCondition() {
		return condition;
	}

	/**
	 * Same as getCondition.
	 */
	public @Nullable ICondition build() {
		return condition;
	}

	/**
	 * Joins {@code aConditions} to the condition with {@code aOperator}. An unnegated stack of that operator
	 * takes them as further children; with {@code aFlatten} such stacks among {@code aConditions} give their
	 * children too. A missing or TRUE condition is replaced.
	 */
	public ConditionBuilder mergeConditions(ConcatOperator aOperator, boolean aFlatten, ICondition... aConditions) {
		List<ICondition> list = new ArrayList<>();
		if (ConditionSupport.isRealCondition(condition)) {
			// The existing condition is always flattened, whatever aFlatten says; e.g. AND(a, b)
			// merged by AND with c gives AND(a, b, c).
			addTo(list, aOperator, condition, true);
		}
		for (ICondition c : aConditions) {
			addTo(list, aOperator, c, aFlatten);
		}
		// A single condition is used bare rather than as a one-element stack.
		condition = list.size() == 1 ? list.get(0) : ConditionStacked.builder().operator(aOperator).setConditions(list).build();
		return this;
	}

	private static void addTo(List<ICondition> aList, ConcatOperator aOperator, ICondition aCondition, boolean aFlatten) {
		// Negated stacks and stacks of the other operator stay single children, since opening them
		// would change the meaning.
		if (aFlatten && aCondition instanceof ConditionStacked cs && !cs.isNegated() && cs.getOperator() == aOperator) {
			aList.addAll(Arrays.asList(cs.getConditions()));
		} else {
			aList.add(aCondition);
		}
	}

	/** Removes every part equal to {@code aCondition}. */
	public ConditionBuilder removeConditions(ICondition aCondition) {
		return removeIf(aCondition::equals);
	}

	/** Removes every part that reads one of the columns (ignoring case). */
	public ConditionBuilder removeConditionsForColumns(String... aColumns) {
		Set<String> cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		cols.addAll(Arrays.asList(aColumns));
		// Stacks and negations are never removed whole; their leaves are tested, so NOT(x = 1) on
		// a removed column vanishes entirely.
		return removeIf(c -> !(c instanceof ConditionStacked) && !(c instanceof ConditionNegated)
				&& c.getColumns().stream().anyMatch(cols::contains));
	}

	private ConditionBuilder removeIf(Predicate<ICondition> aRemove) {
		condition = condition == null ? null : without(condition, aRemove);
		return this;
	}

	private static @Nullable ICondition without(ICondition aCondition, Predicate<ICondition> aRemove) {
		if (aRemove.test(aCondition)) {
			return null;
		}
		if (aCondition instanceof ConditionNegated cn) {
			ICondition inner = without(cn.getCondition(), aRemove);
			// Unchanged subtrees keep their instance, so a tree without matches comes back as the
			// same object.
			return inner == null ? null : inner == cn.getCondition() ? cn : ConditionNegated.builder().condition(inner).build();
		}
		if (aCondition instanceof ConditionStacked cs) {
			List<ICondition> kept = new ArrayList<>();
			for (ICondition c : cs.getConditions()) {
				ICondition k = without(c, aRemove);
				if (k != null) {
					kept.add(k);
				}
			}
			// Lists compare element-wise by equals; untouched children come back as the same
			// objects.
			if (kept.equals(Arrays.asList(cs.getConditions()))) {
				return cs;
			}
			// An emptied stack disappears even when negated.
			if (kept.isEmpty()) {
				return null;
			}
			// A negated stack stays a stack even with one child, so the negation is not lost.
			return kept.size() == 1 && !cs.isNegated() ? kept.get(0) : cs.toBuilder().setConditions(kept).build();
		}
		return aCondition;
	}
}
