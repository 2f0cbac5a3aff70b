/*
 * Condition that rejects every row whatever its cells, used as the constant FALSE; its text form
 * FALSE reads back through the parser to this same singleton, and negating it gives
 * ConditionTrue.TRUE.
 */
package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.EqualsAndHashCode;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** The condition no row meets. */
@EqualsAndHashCode
public final class ConditionFalse implements ICondition {
	/**
	 * Single shared instance; the private constructor keeps other code from making more.
	 */
	public static final ConditionFalse FALSE = new ConditionFalse();

	private ConditionFalse() {
	}

	@Override
	public Collection<String> getColumns() {
		return List.of();
	}

	@Override
	public ICondition negate() {
		return ConditionTrue.TRUE;
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		return false;
	}

	@Override
	public String toString() {
		return "FALSE";
	}
}
