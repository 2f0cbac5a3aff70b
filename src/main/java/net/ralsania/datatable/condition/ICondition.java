package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A row filter: a tree of conditions on column values. Its {@link #toString()} is the text form that
 * {@link ConditionParser} reads back, e.g. {@code AGE >= 18 AND (SEX = "F" OR ARM IN ("A", "B"))}.
 * Jackson writes a condition as that text and reads it back with {@link #fromText(String)}.
 */
public interface ICondition {

	@JsonValue
	@Override
	String toString();

	/** The condition of a text form, {@code null} where the text is none. */
	@JsonCreator
	static @Nullable ICondition fromText(String aText) {
		return new ConditionParser(null).parse(aText);
	}

	/** Names of the columns the condition reads, in order of first use. */
	Collection<String> getColumns();

	/** The condition that holds exactly where this one does not. */
	ICondition negate();

	/**
	 * Whether the row meets this condition.
	 *
	 * @param aRowIndex index of the row in its table (for {@link ConditionRowIn}), -1 if unknown
	 * @param aCells    the row's value by column name; {@code null} for a column the row does not have,
	 *                  which counts as missing
	 */
	boolean applies(long aRowIndex, Function<String, @Nullable IDataValue> aCells);
}
