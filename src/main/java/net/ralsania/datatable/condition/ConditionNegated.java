/*
 * Wraps one condition and inverts its result for each row, passing the row index and cell lookup
 * straight through; its columns are those of the wrapped condition.
 */
package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.function.Function;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** {@code NOT (condition)}. */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public final class ConditionNegated implements ICondition {
	private final ICondition condition;

	@Override
	public Collection<String> getColumns() {
		return condition.getColumns();
	}

	@Override
	public ICondition negate() {
		// Negating unwraps instead of nesting a second NOT, so NOT (NOT (c)) never builds up.
		return condition;
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		return !condition.applies(aRowIndex, aCells);
	}

	@Override
	public String toString() {
		return "NOT (" + condition + ")";
	}
}
