/*
 * Condition holding where a column's cell compares equal to at least one value of a list, or, with
 * the flag set, where it equals none. Each row supplies the cell through the given lookup
 * function. Negating only flips the flag and keeps the same value list.
 */
package net.ralsania.datatable.condition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** {@code column IN (values)}, or with {@code negated} {@code column NOT IN (values)}. */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public final class ConditionIn implements ICondition {
	private final String column;
	private final boolean negated;
	/**
	 * An empty list means IN never holds and NOT IN always holds.
	 */
	@Builder.Default
	private final IDataValue[] values = new IDataValue[0];

	@Override
	public Collection<String> getColumns() {
		return List.of(column);
	}

	@Override
	public ICondition negate() {
		return toBuilder().negated(!negated).build();
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		IDataValue cell = aCells.apply(column);
		// Example: with values (1, 2) and a cell of 2, in is true, so the result is true, or false
		// when negated is set.
		boolean in = Arrays.stream(values).anyMatch(v -> DataValueSupport.compare(cell, v, true) == 0);
		return in != negated;
	}

	@Override
	public String toString() {
		return ConditionParser.formatColumn(column) + (negated ? " NOT IN (" : " IN (")
				+ Arrays.stream(values).map(ConditionParser::formatValue).collect(Collectors.joining(", ")) + ")";
	}
}
