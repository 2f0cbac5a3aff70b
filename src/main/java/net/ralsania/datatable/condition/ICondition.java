package net.ralsania.datatable.condition;

import java.util.Collection;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A row filter: a tree of conditions on column values. Its {@link #toString()} is the text form that
 * {@link ConditionParser} reads back, e.g. {@code AGE >= 18 AND (SEX = "F" OR ARM IN ("A", "B"))}.
 * Jackson reads and writes a condition's fields, typed by the simple class name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({ @Type(ConditionSimple.class), @Type(ConditionIn.class), @Type(ConditionMissing.class), @Type(ConditionNegated.class),
		@Type(ConditionStacked.class), @Type(ConditionRowIn.class), @Type(ConditionTrue.class), @Type(ConditionFalse.class) })
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface ICondition {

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
