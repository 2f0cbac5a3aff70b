/*
 * Joins child conditions by AND or OR, with a flag that inverts the joined result. Code builds
 * instances through the builder, which starts as a non-negated AND, collects children in a list
 * and copies them into an array on build; the private constructor serves Jackson. toBuilder copies
 * all three settings so a changed copy can be made. Evaluation goes through the children in order
 * and stops early, and the text form brackets nested stacks so the parser groups them the same
 * way.
 */
package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Conditions joined by AND or OR, optionally negated. An empty stack holds for every row. */
@Getter
@EqualsAndHashCode
public final class ConditionStacked implements ICondition {
	private final ConcatOperator operator;
	private final boolean negated;
	private final ICondition[] conditions;

	@JsonCreator
	private ConditionStacked(@JsonProperty("operator") ConcatOperator aOperator, @JsonProperty("negated") boolean aNegated,
			@JsonProperty("conditions") ICondition[] aConditions) {
		operator = aOperator;
		negated = aNegated;
		conditions = aConditions;
	}

	public static ConditionStackedBuilder builder() {
		return new ConditionStackedBuilder();
	}

	public ConditionStackedBuilder toBuilder() {
		return builder().operator(operator).negated(negated).conditions(conditions);
	}

	public int getConditionCount() {
		return conditions.length;
	}

	public Stream<ICondition> getConditionsAsStream() {
		return Arrays.stream(conditions);
	}

	@Override
	public Collection<String> getColumns() {
		// Union of the children's columns in first-seen order, each listed once.
		Set<String> cols = new LinkedHashSet<>();
		for (ICondition c : conditions) {
			cols.addAll(c.getColumns());
		}
		return cols;
	}

	@Override
	public ICondition negate() {
		return toBuilder().negated(!negated).build();
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		// An empty stack holds before negation, so a negated empty stack rejects every row.
		// Example: an AND of a and b, where a is false, stops after a and yields false.
		boolean res = conditions.length == 0 || (operator == ConcatOperator.AND
				? getConditionsAsStream().allMatch(c -> c.applies(aRowIndex, aCells))
				: getConditionsAsStream().anyMatch(c -> c.applies(aRowIndex, aCells)));
		return res != negated;
	}

	/** Children that are stacks themselves are set in parentheses; a negated stack reads {@code NOT (...)}. */
	@Override
	public String toString() {
		// An empty stack prints TRUE, which parses back to ConditionTrue.TRUE rather than to a
		// stack; single-child and negated child stacks need no extra parentheses because they
		// print alone or as NOT (...).
		String body = conditions.length == 0 ? "TRUE"
				: getConditionsAsStream().map(c -> c instanceof ConditionStacked cs && !cs.negated && cs.conditions.length > 1
						? "(" + c + ")" : c.toString()).collect(Collectors.joining(" " + operator + " "));
		return negated ? "NOT (" + body + ")" : body;
	}

	public static final class ConditionStackedBuilder {
		private ConcatOperator operator = ConcatOperator.AND;
		private boolean negated;
		private final List<ICondition> conditions = new ArrayList<>();

		private ConditionStackedBuilder() {
		}

		public ConditionStackedBuilder operator(ConcatOperator aOperator) {
			operator = aOperator;
			return this;
		}

		public ConditionStackedBuilder negated(boolean aNegated) {
			negated = aNegated;
			return this;
		}

		/**
		 * Like setConditions, this replaces any children set before rather than adding to them.
		 */
		public ConditionStackedBuilder conditions(ICondition... aConditions) {
			return setConditions(Arrays.asList(aConditions));
		}

		public ConditionStackedBuilder setConditions(ICondition... aConditions) {
			return setConditions(Arrays.asList(aConditions));
		}

		public ConditionStackedBuilder setConditions(Collection<? extends ICondition> aConditions) {
			conditions.clear();
			conditions.addAll(aConditions);
			return this;
		}

		public ConditionStackedBuilder addConditions(ICondition... aConditions) {
			conditions.addAll(Arrays.asList(aConditions));
			return this;
		}

		public ConditionStacked build() {
			// Copying the list into a fresh array keeps the built stack from seeing later changes
			// to this builder.
			return new ConditionStacked(operator, negated, conditions.toArray(new ICondition[0]));
		}
	}
}
