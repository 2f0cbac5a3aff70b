/*
 * Stands for no filter at all: one shared instance that reads no columns, accepts every row
 * whatever its cells hold, and negates to the shared FALSE condition.
 */
package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.EqualsAndHashCode;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** The condition every row meets, i.e. no filter. */
@EqualsAndHashCode
public final class ConditionTrue implements ICondition {
	public static final ConditionTrue TRUE = new ConditionTrue();

	private ConditionTrue() {
	}

	@Override
	public Collection<String> getColumns() {
		return List.of();
	}

	@Override
	public ICondition negate() {
		return ConditionFalse.FALSE;
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		// Neither argument is read, so even a row index of -1 passes.
		return true;
	}

	@Override
	public String toString() {
		return "TRUE";
	}
}
