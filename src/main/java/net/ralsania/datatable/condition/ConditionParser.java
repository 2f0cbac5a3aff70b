/*
 * Turns the text form of conditions into condition objects: it splits the text into tokens, then
 * descends recursively, with parseOr calling parseAnd, which calls parseUnary, which recurses for
 * NOT and parentheses. The token list, read position and last error are fields reset by each parse
 * call, so parse and getError are synchronized and one parser serves one call at a time. Errors
 * travel up as IllegalArgumentException to parse, which keeps the message and answers null. The
 * static formatColumn and formatValue supply the spelling used by the condition classes' toString
 * so that it reads back here.
 */
package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads the text form of conditions ({@link ICondition#toString()}):
 * <pre>
 * expr    := and (OR and)*          and := unary (AND unary)*       unary := NOT unary | primary
 * primary := ( expr ) | TRUE | FALSE | @ROW [NOT] IN (n, ...) | column IS [NOT] MISSING
 *          | column [NOT] IN (value, ...) | column op value
 * op      := = | == | != | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;= | CONTAINS | NOT_CONTAINS | CONTAINS_IC
 *          | NOT_CONTAINS_IC | MATCHES | NOT_MATCHES | IN | NOT_IN
 * value   := "text" | number | true | false | . (missing) | column (another column's value)
 * column  := name | `any name`
 * </pre>
 * Keywords ignore case. With a table given, columns must exist there and take its spelling, and numbers
 * take the type of a numeric column. Blank text is {@link ConditionTrue#TRUE}.
 */
public class ConditionParser {
	/**
	 * Each match skips leading blanks and takes one token: a quoted string with backslash escapes,
	 * a backtick name with doubled backticks, a number, a word that may start with @, or
	 * punctuation; two-character operators are tried before single ones so '<=' is not read as '<'
	 * and '='.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\")|(`(?:[^`]|``)*`)|(-?\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?)|(@?[A-Za-z_][A-Za-z0-9_]*)"
					+ "|(==|!=|<>|<=|>=|[=<>(),.]))");
	/**
	 * Words that cannot be bare column names; formatColumn puts such names in backticks.
	 */
	private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "IN", "IS", "MISSING", "TRUE", "FALSE",
			"NOT_IN", "CONTAINS", "NOT_CONTAINS", "CONTAINS_IC", "NOT_CONTAINS_IC", "MATCHES", "NOT_MATCHES");

	private final @Nullable DataTableMeta meta;
	private List<String> tokens = List.of();
	private int pos;
	private @Nullable String error;

	public ConditionParser(@Nullable DataTableMeta aMeta) {
		meta = aMeta;
	}

	/** @return the condition, {@code null} where the text is no condition or names an unknown column (see {@link #getError()}) */
	public synchronized @Nullable ICondition parse(String aText) {
		error = null;
		try {
			tokens = tokenize(aText);
			pos = 0;
			if (tokens.isEmpty()) {
				return ConditionTrue.TRUE;
			}
			ICondition c = parseOr();
			// Tokens left after a whole expression, e.g. the b in 'a = 1 b', are an error rather
			// than ignored.
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "'");
			}
			return c;
		} catch (IllegalArgumentException e) {
			error = e.getMessage();
			return null;
		}
	}

	/** Why the last {@link #parse(String)} answered {@code null}; {@code null} after a successful one. */
	public synchronized @Nullable String getError() {
		return error;
	}

	private static List<String> tokenize(String aText) {
		List<String> res = new ArrayList<>();
		Matcher m = TOKEN.matcher(aText);
		int at = 0;
		// find(at) searches onward from at, so a match starting later would mean skipped text;
		// requiring start == at turns any unreadable character into an error. A blank remainder
		// ends the loop because it holds no token. Example: 'a>=1' gives a, >=, 1.
		while (at < aText.length()) {
			if (aText.substring(at).isBlank()) {
				break;
			}
			if (!m.find(at) || m.start() != at) {
				throw new IllegalArgumentException("Unexpected text at " + at + ": " + aText.substring(at).strip());
			}
			res.add(m.group().strip());
			at = m.end();
		}
		return res;
	}

	private ICondition parseOr() {
		return stack(ConcatOperator.OR, parseAnd());
	}

	private ICondition parseAnd() {
		return stack(ConcatOperator.AND, parseUnary());
	}

	/**
	 * Collects operands joined by aOp: OR operands are AND chains and AND operands are unary
	 * terms, so AND binds tighter, e.g. 'a = 1 OR b = 2 AND c = 3' gives OR(a = 1, AND(b = 2, c =
	 * 3)). A lone operand is returned as it is, without a one-element stack.
	 */
	private ICondition stack(ConcatOperator aOp, ICondition aFirst) {
		List<ICondition> list = new ArrayList<>(List.of(aFirst));
		while (accept(aOp.name())) {
			list.add(aOp == ConcatOperator.OR ? parseAnd() : parseUnary());
		}
		return list.size() == 1 ? aFirst : ConditionStacked.builder().operator(aOp).setConditions(list).build();
	}

	private ICondition parseUnary() {
		if (accept("NOT")) {
			ICondition c = parseUnary();
			// A NOT before a plain multi-part stack flips the stack's flag rather than wrapping
			// it, so the text NOT (a AND b), which a negated stack prints, reads back to an equal
			// stack.
			return c instanceof ConditionStacked cs && !cs.isNegated() && cs.getConditionCount() > 1
					? cs.negate()
					: ConditionNegated.builder().condition(c).build();
		}
		if (accept("(")) {
			ICondition c = parseOr();
			expect(")");
			return c;
		}
		if (accept("TRUE")) {
			return ConditionTrue.TRUE;
		}
		if (accept("FALSE")) {
			return ConditionFalse.FALSE;
		}
		if (accept("@ROW")) {
			boolean neg = accept("NOT");
			expect("IN");
			List<Long> rows = new ArrayList<>();
			for (String t : list()) {
				// A non-numeric row index throws NumberFormatException, a subclass of
				// IllegalArgumentException, so parse reports it as an error too.
				rows.add(Long.parseLong(t));
			}
			return new ConditionRowIn(rows.stream().mapToLong(Long::longValue).toArray(), neg);
		}
		String column = column(next());
		if (accept("IS")) {
			boolean neg = accept("NOT");
			expect("MISSING");
			return ConditionMissing.builder().column(column).negated(neg).build();
		}
		boolean neg = accept("NOT");
		// Without NOT, IN is the list form only when '(' follows; 'x IN y' falls through to the
		// single-value IN operator. After NOT only IN may follow.
		if (neg || (peekIs("IN") && "(".equals(peek(1)))) {
			expect("IN");
			List<IDataValue> values = new ArrayList<>();
			for (String t : list()) {
				values.add(value(t, column));
			}
			return ConditionIn.builder().column(column).negated(neg).values(values.toArray(new IDataValue[0])).build();
		}
		ConditionOperator op = operator(next());
		return ConditionSimple.builder().column(column).operator(op).value(value(next(), column)).build();
	}

	/** Tokens of a parenthesized, comma separated list. */
	private List<String> list() {
		expect("(");
		List<String> res = new ArrayList<>();
		if (!accept(")")) {
			do {
				res.add(next());
			} while (accept(","));
			expect(")");
		}
		return res;
	}

	private static ConditionOperator operator(String aToken) {
		switch (aToken) {
			case "=", "==" -> {
				return ConditionOperator.EQ;
			}
			case "!=", "<>" -> {
				return ConditionOperator.NE;
			}
			default -> {
				// Other spellings match the enum text ignoring case, e.g. 'contains' gives
				// CONTAINS.
				for (ConditionOperator op : ConditionOperator.values()) {
					if (op.text.equalsIgnoreCase(aToken)) {
						return op;
					}
				}
				throw new IllegalArgumentException("Unknown operator '" + aToken + "'");
			}
		}
	}

	private IDataValue value(String aToken, String aColumn) {
		char c = aToken.charAt(0);
		if (c == '"') {
			return new DataValueString(aToken.substring(1, aToken.length() - 1).replaceAll("\\\\(.)", "$1"));
		}
		// Integral numbers become longs unless the column is known as DOUBLE; other numbers become
		// doubles, except on a STRING column, where the token stays text. Example: 2 on a DOUBLE
		// column gives 2.0.
		if (c == '-' || Character.isDigit(c)) {
			DataTableColumnMeta col = meta == null ? null : meta.getOptionalColumn(aColumn);
			boolean integral = aToken.matches("-?\\d+");
			if (integral && (col == null || col.getType() != DataValueType.DOUBLE)) {
				return new DataValueLong(Long.parseLong(aToken));
			}
			if (col != null && col.getType() == DataValueType.STRING) {
				return new DataValueString(aToken);
			}
			return new DataValueDouble(Double.parseDouble(aToken));
		}
		if (".".equals(aToken)) {
			return new DataValueMissing(MissingValue.MIS);
		}
		if ("TRUE".equalsIgnoreCase(aToken) || "FALSE".equalsIgnoreCase(aToken)) {
			return new DataValueBoolean(Boolean.parseBoolean(aToken));
		}
		// Any other token names a column whose value is compared row by row, so it is checked like
		// a column.
		return new DataValueVariable(column(aToken));
	}

	private String column(String aToken) {
		String name;
		if (aToken.startsWith("`")) {
			name = aToken.substring(1, aToken.length() - 1).replace("``", "`");
		} else if (Character.isLetter(aToken.charAt(0)) || aToken.charAt(0) == '_') {
			// A bare keyword such as OR cannot be a column; it has to be written in backticks.
			if (KEYWORDS.contains(aToken.toUpperCase(Locale.ROOT))) {
				throw new IllegalArgumentException("Column expected, found '" + aToken + "'");
			}
			name = aToken;
		} else {
			throw new IllegalArgumentException("Column expected, found '" + aToken + "'");
		}
		if (meta == null) {
			return name;
		}
		DataTableColumnMeta col = meta.getOptionalColumn(name);
		if (col == null) {
			throw new IllegalArgumentException("Unknown column '" + name + "'");
		}
		// With a table, the name must exist there and is returned as the table spells it.
		return col.getName();
	}

	private @Nullable String peek(int aAhead) {
		return pos + aAhead < tokens.size() ? tokens.get(pos + aAhead) : null;
	}

	private boolean peekIs(String aKeyword) {
		return aKeyword.equalsIgnoreCase(peek(0));
	}

	private boolean accept(String aKeyword) {
		if (peekIs(aKeyword)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String aKeyword) {
		if (!accept(aKeyword)) {
			throw new IllegalArgumentException("'" + aKeyword + "' expected" + (pos < tokens.size() ? ", found '" + tokens.get(pos) + "'" : ""));
		}
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Unexpected end of condition");
		}
		return tokens.get(pos++);
	}

	/** Column name as written in the text form: bare where it is a plain name, else in backticks. */
	static String formatColumn(String aName) {
		// Example: 'price' stays bare, while 'my col' and 'OR' get backticks so they read back as
		// column names.
		return aName.matches("[A-Za-z_][A-Za-z0-9_]*") && !KEYWORDS.contains(aName.toUpperCase(Locale.ROOT))
				? aName
				: "`" + aName.replace("`", "``") + "`";
	}

	/** Value as written in the text form. */
	static String formatValue(@Nullable IDataValue aValue) {
		if (aValue instanceof DataValueFormatted f) {
			return formatValue(f.getNativeValue());
		}
		if (aValue == null || aValue.isMissingOrInvalid()) {
			return ".";
		}
		if (aValue instanceof DataValueVariable v) {
			return formatColumn(v.getValue());
		}
		if (aValue instanceof DataValueLong || aValue instanceof DataValueBoolean) {
			return aValue.getValueAsString();
		}
		if (aValue instanceof DataValueDouble d) {
			// Double.toString writes e.g. 2.0 for two, so the text reads back as a double rather
			// than a long.
			return Double.toString(d.getValue());
		}
		// Backslashes and quotes are escaped, matching the unescaping in value.
		return "\"" + aValue.getValueAsString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
