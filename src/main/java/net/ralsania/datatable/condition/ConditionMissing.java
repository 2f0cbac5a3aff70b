/*
 * Condition on whether a column's cell is missing: it holds where the looked-up cell is null or
 * reports missing or invalid, and the negated flag inverts the outcome; negate and the text form
 * both work only through that flag.
 */
package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** {@code column IS MISSING}, or with {@code negated} {@code column IS NOT MISSING}. */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public final class ConditionMissing implements ICondition {
	private final String column;
	private final boolean negated;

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
		IDataValue v = aCells.apply(column);
		// A null cell, e.g. where the lookup finds no such column in the row, counts as missing,
		// so IS NOT MISSING is false for it.
		return (v == null || v.isMissingOrInvalid()) != negated;
	}

	@Override
	public String toString() {
		return ConditionParser.formatColumn(column) + (negated ? " IS NOT MISSING" : " IS MISSING");
	}
}
