/*
 * Condition on the position of a row rather than its cells: it holds where the row index is in the
 * list, or, with the flag set, where it is not, and it names no columns.
 */
package net.ralsania.datatable.condition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Holds for the rows at the given indexes of the table (0-based); text form {@code @ROW IN (0, 7)}. */
@Getter
@EqualsAndHashCode
public final class ConditionRowIn implements ICondition {
	private final long[] rows;
	private final boolean negated;

	@JsonCreator
	public ConditionRowIn(@JsonProperty("rows") long[] aRows, @JsonProperty("negated") boolean aNegated) {
		// The array is copied and sorted so that later changes by the caller have no effect,
		// binary search works, and equality does not depend on the order given; duplicates are
		// kept and are still found.
		rows = aRows.clone();
		Arrays.sort(rows);
		negated = aNegated;
	}

	@Override
	public Collection<String> getColumns() {
		return List.of();
	}

	@Override
	public ICondition negate() {
		return new ConditionRowIn(rows, !negated);
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		return (Arrays.binarySearch(rows, aRowIndex) >= 0) != negated;
	}

	@Override
	public String toString() {
		return (negated ? "@ROW NOT IN (" : "@ROW IN (")
				+ Arrays.stream(rows).mapToObj(Long::toString).collect(Collectors.joining(", ")) + ")";
	}
}
