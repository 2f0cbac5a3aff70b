/*
 * Compares one column's cell in each row with a fixed value or with another column's cell; the
 * operator chooses between ordering comparisons and text tests. Negation swaps the operator for
 * its complement, e.g. a < 3 becomes a >= 3, instead of wrapping the condition. The text form
 * joins the formatted column, the operator's spelling and the formatted value.
 */
package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * {@code column operator value}. The value may be a {@link DataValueVariable} naming another column.
 * Comparisons order values as {@link DataValueSupport#compare(IDataValue, IDataValue, boolean)} does, so a
 * missing value is lower than any other; text operators (CONTAINS, MATCHES) never hold for a missing value.
 * MATCHES holds where the regular expression matches part of the value's text.
 */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public final class ConditionSimple implements ICondition {
	private final String column;
	private final ConditionOperator operator;
	private final IDataValue value;

	@Override
	public Collection<String> getColumns() {
		// A comparison of a column with itself, e.g. a = a, lists it once; the set keeps the
		// compared column first.
		if (value instanceof DataValueVariable v) {
			Set<String> cols = new LinkedHashSet<>();
			cols.add(column);
			cols.add(v.getValue());
			return cols;
		}
		return List.of(column);
	}

	@Override
	public ICondition negate() {
		return toBuilder().operator(operator.complement()).build();
	}

	@Override
	public boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells) {
		IDataValue cell = aCells.apply(column);
		// A variable is resolved anew in each row, so both sides come from the same row.
		IDataValue v = value instanceof DataValueVariable var ? aCells.apply(var.getValue()) : value;
		return switch (operator) {
			// The single-value IN and NOT_IN operators compare like EQ and NE.
			case EQ, IN -> DataValueSupport.compare(cell, v, true) == 0;
			case NE, NOT_IN -> DataValueSupport.compare(cell, v, true) != 0;
			case LT -> DataValueSupport.compare(cell, v, true) < 0;
			case LE -> DataValueSupport.compare(cell, v, true) <= 0;
			case GT -> DataValueSupport.compare(cell, v, true) > 0;
			case GE -> DataValueSupport.compare(cell, v, true) >= 0;
			case CONTAINS -> text(cell) != null && text(v) != null && text(cell).contains(text(v));
			// A missing cell or value makes CONTAINS false and so NOT_CONTAINS true.
			case NOT_CONTAINS -> !(text(cell) != null && text(v) != null && text(cell).contains(text(v)));
			case CONTAINS_IC -> containsIgnoreCase(cell, v);
			case NOT_CONTAINS_IC -> !containsIgnoreCase(cell, v);
			case MATCHES -> matches(cell, v);
			case NOT_MATCHES -> !matches(cell, v);
		};
	}

	private static @Nullable String text(@Nullable IDataValue aValue) {
		return aValue == null || aValue.isMissingOrInvalid() ? null : aValue.getValueAsString();
	}

	private static boolean containsIgnoreCase(@Nullable IDataValue aCell, @Nullable IDataValue aValue) {
		String c = text(aCell);
		String v = text(aValue);
		// Both texts are lower-cased with the root locale, so the result does not depend on the
		// default locale.
		return c != null && v != null && c.toLowerCase(Locale.ROOT).contains(v.toLowerCase(Locale.ROOT));
	}

	private static boolean matches(@Nullable IDataValue aCell, @Nullable IDataValue aValue) {
		String c = text(aCell);
		String v = text(aValue);
		// find looks for the pattern anywhere in the text, so pattern b matches abc; the pattern
		// is compiled on each call.
		return c != null && v != null && Pattern.compile(v).matcher(c).find();
	}

	@Override
	public String toString() {
		return ConditionParser.formatColumn(column) + " " + operator.text + " " + ConditionParser.formatValue(value);
	}

	public static class ConditionSimpleBuilder {
		/** Sets a text value. */
		public ConditionSimpleBuilder valueString(String aValue) {
			return value(new DataValueString(aValue));
		}
	}
}
