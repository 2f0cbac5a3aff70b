package net.ralsania.dataviewer.ui.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;

import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionFalse;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.IDataValue;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.parser.TokenMgrException;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jspecify.annotations.Nullable;

/**
 * Walks a JSqlParser {@link Expression} and emits the corresponding
 * {@link ICondition}. Throws {@link ConversionFailure} with a user-friendly
 * message for any syntax we cannot represent in the {@code ICondition} tree
 * (joins, sub‑queries, functions, …).
 */
public class SqlToConditionVisitor {
	private final @Nullable String expectedTable;
	/**
	 * Case-insensitive set: contains() matches any spelling, and iteration yields each name in the
	 * first spelling it was added with.
	 */
	private final @Nullable Set<String> knownColumnsUpper;

	/**
	 * Result of a successful conversion: the visible column set (query covers
	 * these; columns shown in that order), the full-grid flag (wildcard
	 * {@code SELECT *}), the WHERE condition plus the parsed ORDER BY clause.
	 * Table is implied by {@code expectedTable}, DISTINCT/JOIN/GROUP BY and
	 * LIMIT/OFFSET are rejected by the visitor.
	 */
	@Getter
	public static final class Result {
		private final List<String> visibleColumns;
		private final boolean selectAll;
		private final ICondition condition;
		private final DataTableOrder order;

		public Result(List<String> aVisibleColumns, boolean aSelectAll, ICondition aCondition, DataTableOrder aOrder) {
			this.visibleColumns = aVisibleColumns;
			this.selectAll = aSelectAll;
			this.condition = aCondition;
			this.order = aOrder;
		}
	}

	public static final class ConversionFailure extends Exception {
		private static final long serialVersionUID = 1L;

		public ConversionFailure(String aMessage) {
			super(aMessage);
		}

		public ConversionFailure(String aMessage, Throwable aCause) {
			super(aMessage, aCause);
		}
	}

	/**
	 * @param aExpectedTable  table name the SELECT must reference, case-insensitive
	 *                        (the active table); {@code null} = no table guard
	 * @param aKnownColumns   column names (logical) for column-name resolution;
	 *                        {@code null} = no validation
	 */
	public SqlToConditionVisitor(@Nullable String aExpectedTable, @Nullable List<String> aKnownColumns) {
		this.expectedTable = aExpectedTable;
		if (aKnownColumns != null) {
			// CASE_INSENSITIVE_ORDER makes names differing only in case collapse to one entry, so
			// for duplicates like "Id" and "ID" only the first listed survives as the canonical
			// form.
			this.knownColumnsUpper = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			this.knownColumnsUpper.addAll(aKnownColumns);
		} else {
			this.knownColumnsUpper = null;
		}
	}

	/**
	 * Parses the SQL string and returns the equivalent {@link Result}. The SQL
	 * syntax must be a single {@code SELECT} statement against the table seeding
	 * the editor (matched case-insensitively). Other constraints: no JOINs, no
	 * aggregates, no sub-selects, no LIMIT/OFFSET, no DISTINCT, no projections
	 * of expressions, no column aliases.
	 */
	public Result convert(String aSql) throws ConversionFailure {
		Statements statements;
		try {
			// Any parser failure, including unchecked ones, becomes a ConversionFailure so callers
			// handle a single exception type.
			statements = CCJSqlParserUtil.parseStatements(aSql);
		} catch (Exception ex) {
			throw new ConversionFailure("Could not parse SQL: " + parseErrorDetail(ex), ex);
		}
		// parseStatements can return an empty list for blank or comment-only input, which would
		// otherwise fail on get(0).
		if (statements.isEmpty()) {
			throw new ConversionFailure("Could not parse SQL: no statement.");
		}
		if (statements.size() > 1) {
			throw new ConversionFailure("Only a single SELECT statement is supported.");
		}
		Statement st = statements.get(0);
		if (st instanceof Select select) {
			// Set operations such as UNION and parenthesised selects are Select but not
			// PlainSelect, so they land on the rejection below.
			if (select instanceof PlainSelect ps) {
				return convertPlainSelect(ps);
			}
			throw new ConversionFailure("Only simple SELECT statements are supported.");
		}
		throw new ConversionFailure("Only SELECT statements are supported.");
	}

	// Cap for the cause-chain walk — guards against a cyclic or pathologically
	// deep chain.
	private static final int MAX_CAUSE_DEPTH = 32;
	private static final int MAX_TOKEN_CHARS = 60;
	private static final int MAX_DETAIL_CHARS = 200;

	/**
	 * Headline detail for a parse/tokenization failure. Walks the cause chain to
	 * the innermost {@link ParseException} or {@link TokenMgrException} and
	 * formats it the way ParseException builds its own message, with the
	 * offending token clipped so a long token cannot flood the message. Line
	 * breaks are replaced with spaces so the detail stays on one line, and the
	 * whole detail is clipped to {@code MAX_DETAIL_CHARS} code points.
	 */
	static String parseErrorDetail(Throwable aEx) {
		return oneCappedLine(rawParseErrorDetail(aEx), MAX_DETAIL_CHARS);
	}

	private static String rawParseErrorDetail(Throwable aEx) {
		// Prefer the innermost ParseException/TokenMgrException over the
		// outermost message; a ParseException with a current token is reported
		// by that token's position. Depth-bounded so a cyclic cause chain can't spin.
		Throwable innermost = null;
		int depth = 0;
		// Keeps the last match, which is the deepest one on the chain; after MAX_CAUSE_DEPTH links
		// the walk stops and uses whatever it has found.
		for (Throwable t = aEx; t != null && depth < MAX_CAUSE_DEPTH; t = t.getCause(), depth++) {
			if (t instanceof ParseException || t instanceof TokenMgrException) {
				innermost = t;
			}
		}
		// Without a following token there is no position to report, so the fallback below uses the
		// exception's own message.
		if (innermost instanceof ParseException pe && pe.currentToken != null && pe.currentToken.next != null) {
			Token next = pe.currentToken.next;
			return "Encountered " + describeToken(next)
					+ " at line " + next.beginLine + ", column " + next.beginColumn + ".";
		}
		Throwable source = innermost != null ? innermost : aEx;
		String message = source.getMessage();
		// A null or blank message falls back to toString(), which at least names the exception
		// class.
		if (message == null || message.isBlank()) {
			return source.toString();
		}
		// Only the first non-blank line is kept, because parser messages can append long
		// multi-line lists of expected tokens.
		return message.lines()
				.filter(l -> !l.isBlank())
				.findFirst()
				.orElse(message)
				.strip();
	}

	// Describe the rejected token, clipped to MAX_TOKEN_CHARS code points with
	// line breaks replaced so a pasted blob of any size stays one line.
	private static String describeToken(Token aToken) {
		String image = aToken.image;
		// Kind 0 is the end-of-file token in JavaCC-generated parsers, so a missing closing part
		// reads as "end of input".
		if (aToken.kind == 0 || image == null || image.isEmpty()) {
			return "end of input";
		}
		return "\"" + oneCappedLine(image, MAX_TOKEN_CHARS) + "\"";
	}

	// Replace each line break with a space (so the returned text never spans
	// lines) and clip to at most aMax code points, marking a clip with an ellipsis.
	private static String oneCappedLine(String aText, int aMax) {
		String line = aText.replaceAll("\\R", " ");
		// Counts code points, not chars, so a surrogate pair is never split; e.g. with aMax 60, a
		// 61-code-point line keeps 60 and gains "…".
		if (line.codePointCount(0, line.length()) <= aMax) {
			return line;
		}
		return line.substring(0, line.offsetByCodePoints(0, aMax)) + "…";
	}

	/**
	 * Convert a single WHERE {@link Expression} using the same column-name
	 * resolution as {@link #convert} (identifier-quote stripping and the
	 * known-column whitelist), but without the {@code SELECT}/table guards.
	 * {@code null} yields {@link ConditionTrue#TRUE}.
	 */
	public ICondition convertWhereExpression(@Nullable Expression aExpr) throws ConversionFailure {
		if (aExpr == null) {
			return ConditionTrue.TRUE;
		}
		return convertWhere(aExpr);
	}

	/**
	 * Like {@link #convertWhereExpression} but for ORDER BY: maps the elements to a
	 * {@link DataTableOrder}, resolving each column with the same quote-stripping
	 * and known-column whitelist so unknown columns are rejected consistently.
	 * {@code null} or an empty list yields {@link DataTableOrder#NO_ORDER}.
	 */
	public DataTableOrder convertOrderByElements(@Nullable List<OrderByElement> aElems) throws ConversionFailure {
		if (aElems == null || aElems.isEmpty()) {
			return DataTableOrder.NO_ORDER;
		}
		return convertOrderBy(aElems);
	}

	private Result convertPlainSelect(PlainSelect aPs) throws ConversionFailure {
		// Each clause below is checked before the FROM item, so the first unsupported feature in
		// this order is the one reported.
		if (aPs.getJoins() != null && !aPs.getJoins().isEmpty()) {
			throw new ConversionFailure("JOINs are not supported.");
		}
		if (aPs.getGroupBy() != null) {
			throw new ConversionFailure("GROUP BY is not supported.");
		}
		if (aPs.getHaving() != null) {
			throw new ConversionFailure("HAVING is not supported.");
		}
		if (aPs.getLimit() != null || aPs.getOffset() != null || aPs.getFetch() != null) {
			throw new ConversionFailure("LIMIT/OFFSET/FETCH are not supported.");
		}
		if (aPs.getDistinct() != null) {
			throw new ConversionFailure("DISTINCT is not supported.");
		}

		FromItem from = aPs.getFromItem();
		if (!(from instanceof Table tbl)) {
			throw new ConversionFailure("FROM must be a single table reference.");
		}
		if (tbl.getAlias() != null) {
			throw new ConversionFailure("FROM table alias is not supported.");
		}
		// The table name is compared after quote stripping, so "Orders", `orders` and [ORDERS] all
		// match an expected table of "orders".
		String tableName = stripQuotes(tbl.getName());
		if (expectedTable != null && !expectedTable.equalsIgnoreCase(tableName)) {
			throw new ConversionFailure("Table must be \"" + expectedTable + "\", was \"" + tableName + "\".");
		}

		// SELECT list: plain columns (or *), no column aliases. SELECT * clears
		// the list and marks the query as full-grid.
		List<String> visibleCols = new ArrayList<>();
		boolean selectAll = false;
		List<SelectItem<?>> items = aPs.getSelectItems();
		if (items == null || items.isEmpty()) {
			throw new ConversionFailure("SELECT list is empty.");
		}
		for (SelectItem<?> si : items) {
			if (si.getAlias() != null) {
				throw new ConversionFailure("Column aliases are not supported.");
			}
			Expression e = si.getExpression();
			// A * drops any columns listed before it and sets selectAll; a column after it is
			// rejected, so "a, *" is accepted but "*, a" fails.
			if (e instanceof AllColumns) {
				selectAll = true;
				visibleCols.clear();
				continue;
			}
			if (selectAll) {
				throw new ConversionFailure("Mixing * and explicit columns is not supported.");
			}
			if (e instanceof Column col) {
				String name = resolveColumnName(col);
				visibleCols.add(name);
				continue;
			}
			throw new ConversionFailure("Only plain column references are allowed in SELECT, got: " + e);
		}

		ICondition condition = ConditionTrue.TRUE;
		if (aPs.getWhere() != null) {
			condition = convertWhere(aPs.getWhere());
		}

		DataTableOrder order = DataTableOrder.NO_ORDER;
		if (aPs.getOrderByElements() != null && !aPs.getOrderByElements().isEmpty()) {
			order = convertOrderBy(aPs.getOrderByElements());
		}

		return new Result(visibleCols, selectAll, condition, order);
	}

	private DataTableOrder convertOrderBy(List<OrderByElement> aElems) throws ConversionFailure {
		DataTableColumnOrder[] arr = new DataTableColumnOrder[aElems.size()];
		for (int i = 0; i < aElems.size(); i++) {
			OrderByElement obe = aElems.get(i);
			Expression e = obe.getExpression();
			if (!(e instanceof Column col)) {
				throw new ConversionFailure("Only plain column references are allowed in ORDER BY, got: " + e);
			}
			String name = resolveColumnName(col);
			// Direction is descending only when DESC is written; no keyword means ascending.
			OrderDirection dir = (obe.isAscDescPresent() && !obe.isAsc())
					? OrderDirection.DESCENDING
					: OrderDirection.ASCENDING;
			arr[i] = DataTableColumnOrder.builder()
					.column(name)
					.direction(dir)
					.caseSensitive(true)
					.build();
		}
		return DataTableOrder.builder()
				.orders(arr)
				.byGroupCount(0)
				.build();
	}

	private ICondition convertWhere(Expression aExpr) throws ConversionFailure {
		// Strip outer parentheses: (a = 1) AND (b = 2)
		if (aExpr instanceof ParenthesedExpressionList<?> pel && pel.size() == 1) {
			return convertWhere(pel.get(0));
		}

		if (aExpr instanceof AndExpression and) {
			ICondition left = convertWhere(and.getLeftExpression());
			ICondition right = convertWhere(and.getRightExpression());
			// Nested ANDs are merged, so "a=1 AND b=2 AND c=3" becomes one stacked AND of three
			// conditions, not a binary tree.
			return ConditionStacked.builder()
					.conditions(flatten(ConcatOperator.AND, left, right))
					.operator(ConcatOperator.AND)
					.build();
		}
		if (aExpr instanceof OrExpression or) {
			ICondition left = convertWhere(or.getLeftExpression());
			ICondition right = convertWhere(or.getRightExpression());
			return ConditionStacked.builder()
					.conditions(flatten(ConcatOperator.OR, left, right))
					.operator(ConcatOperator.OR)
					.build();
		}
		if (aExpr instanceof NotExpression not) {
			ICondition child = convertWhere(not.getExpression());
			return ConditionNegated.builder()
					.condition(child)
					.build();
		}
		if (aExpr instanceof IsNullExpression isn) {
			String col = requireColumnName(isn.getLeftExpression());
			return ConditionMissing.builder()
					.column(col)
					.negated(isn.isNot())
					.build();
		}
		if (aExpr instanceof InExpression in) {
			String col = requireColumnName(in.getLeftExpression());
			List<IDataValue> vals = new ArrayList<>();
			Expression rightExpr = in.getRightExpression();
			if (rightExpr instanceof ExpressionList<?> el) {
				// Non-Expression items are skipped; an empty list builds an IN with zero values.
				for (Object o : el) {
					if (o instanceof Expression exp) {
						// Each IN item goes through literalToValue, so a column or sub-select
						// inside the list fails the whole conversion.
						vals.add(literalToValue(exp));
					}
				}
				return ConditionIn.builder()
						.column(col)
						.negated(in.isNot())
						.values(vals.toArray(new IDataValue[0]))
						.build();
			}
			throw new ConversionFailure("IN requires a parenthesized list of literals.");
		}
		if (aExpr instanceof EqualsTo eq) {
			return simple(eq.getLeftExpression(), ConditionOperator.EQ, eq.getRightExpression());
		}
		if (aExpr instanceof NotEqualsTo ne) {
			return simple(ne.getLeftExpression(), ConditionOperator.NE, ne.getRightExpression());
		}
		if (aExpr instanceof GreaterThan gt) {
			return simple(gt.getLeftExpression(), ConditionOperator.GT, gt.getRightExpression());
		}
		if (aExpr instanceof GreaterThanEquals ge) {
			return simple(ge.getLeftExpression(), ConditionOperator.GE, ge.getRightExpression());
		}
		if (aExpr instanceof MinorThan lt) {
			return simple(lt.getLeftExpression(), ConditionOperator.LT, lt.getRightExpression());
		}
		if (aExpr instanceof MinorThanEquals le) {
			return simple(le.getLeftExpression(), ConditionOperator.LE, le.getRightExpression());
		}
		// Bare literal 1 ⇒ TRUE shortcut
		if (aExpr instanceof LongValue lv && lv.getValue() == 1L) {
			return ConditionTrue.TRUE;
		}

		throw new ConversionFailure("Unsupported WHERE expression: " + aExpr);
	}

	private ICondition[] flatten(ConcatOperator aOp, ICondition aLeft, ICondition aRight) {
		List<ICondition> list = new ArrayList<>();
		flattenInto(list, aOp, aLeft);
		flattenInto(list, aOp, aRight);
		return list.toArray(new ICondition[0]);
	}

	private void flattenInto(List<ICondition> aList, ConcatOperator aOp, ICondition aCond) {
		if (aCond instanceof ConditionStacked stacked) {
			// Only an unnegated stack with the same operator is inlined; a negated stack or one
			// using the other operator stays one child, so the logic is kept.
			if (stacked.getOperator() == aOp && !stacked.isNegated()) {
				Collections.addAll(aList, stacked.getConditions());
				return;
			}
		}
		aList.add(aCond);
	}

	private ICondition simple(Expression aLeft, ConditionOperator aOp, Expression aRight) throws ConversionFailure {
		// Pattern: column op literal OR literal op column
		if (aLeft instanceof Column col) {
			String colName = resolveColumnName(col);
			return buildSimple(colName, aOp, aRight);
		}
		// A literal on the left swaps the operator, e.g. "5 < x" becomes "x > 5".
		if (aRight instanceof Column col) {
			String colName = resolveColumnName(col);
			return buildSimple(colName, flipOperator(aOp), aLeft);
		}
		// integer = integer — fold to a constant condition
		if (aLeft instanceof LongValue ll && aRight instanceof LongValue lr) {
			if (aOp == ConditionOperator.EQ) {
				return (ll.getValue() == lr.getValue()) ? ConditionTrue.TRUE : (ICondition) ConditionFalse.FALSE;
			}
		}
		throw new ConversionFailure("Comparison must reference a column on at least one side.");
	}

	private ICondition buildSimple(String aColumn, ConditionOperator aOp, Expression aValueExpr)
			throws ConversionFailure {
		// Reject a NULL literal (IS NULL / IS NOT NULL are handled separately)
		if (aValueExpr instanceof NullValue) {
			throw new ConversionFailure("Use IS NULL / IS NOT NULL instead of comparing to NULL.");
		}
		IDataValue val = literalToValue(aValueExpr);
		return ConditionSimple.builder()
				.column(aColumn)
				.operator(aOp)
				.value(val)
				.build();
	}

	private static ConditionOperator flipOperator(ConditionOperator aOp) {
		return switch (aOp) {
			case LT -> ConditionOperator.GT;
			case LE -> ConditionOperator.GE;
			case GT -> ConditionOperator.LT;
			case GE -> ConditionOperator.LE;
			default -> aOp; // EQ and NE are symmetric
		};
	}

	private IDataValue literalToValue(Expression aExpr) throws ConversionFailure {
		// Sub-parens around a literal: (5.5)
		if (aExpr instanceof ParenthesedExpressionList<?> pel && pel.size() == 1) {
			return literalToValue(pel.get(0));
		}
		// Signed expression − unwrap once.
		if (aExpr instanceof SignedExpression se) {
			IDataValue inner = literalToValue(se.getExpression());
			// Only a minus changes the value; a plus sign, or a sign on a string or boolean,
			// returns the inner value unchanged.
			if (se.getSign() == '-') {
				if (inner instanceof DataValueLong dl) {
					// Negating Long.MIN_VALUE wraps back to itself under Java long arithmetic.
					return DataValueLong.builder().value(-dl.getLong()).build();
				}
				if (inner instanceof DataValueDouble dd) {
					return DataValueDouble.builder().value(-dd.getValue()).build();
				}
			}
			return inner;
		}
		if (aExpr instanceof LongValue lv) {
			return DataValueLong.builder().value(lv.getValue()).build();
		}
		if (aExpr instanceof DoubleValue dv) {
			return DataValueDouble.builder().value(dv.getValue()).build();
		}
		if (aExpr instanceof StringValue sv) {
			// getNotExcapedValue() returns the unescaped string.
			return DataValueString.builder().value(sv.getNotExcapedValue()).build();
		}
		if (aExpr instanceof BooleanValue bv) {
			return DataValueBoolean.builder().value(bv.getValue()).build();
		}
		if (aExpr instanceof Column col) {
			// Bare identifier on the right-hand side — treat TRUE/FALSE keywords leniently.
			String t = col.getColumnName();
			// TRUE and FALSE may reach here as identifiers rather than BooleanValue, so they are
			// matched by name, quoted or not.
			if (t != null) {
				String stripped = stripQuotes(t);
				if ("TRUE".equalsIgnoreCase(stripped)) {
					return DataValueBoolean.builder().value(true).build();
				}
				if ("FALSE".equalsIgnoreCase(stripped)) {
					return DataValueBoolean.builder().value(false).build();
				}
			}
			throw new ConversionFailure("Only literal values are supported here, found column: " + col);
		}
		throw new ConversionFailure("Unsupported literal: " + aExpr);
	}

	private String requireColumnName(Expression aExpr) throws ConversionFailure {
		if (aExpr instanceof Column col) {
			return resolveColumnName(col);
		}
		throw new ConversionFailure("Expected a column reference, got: " + aExpr);
	}

	private String resolveColumnName(Column aCol) throws ConversionFailure {
		String raw = aCol.getColumnName();
		String name = stripQuotes(raw);
		if (name == null) {
			throw new ConversionFailure("Column reference has no name");
		}
		// Any case of a known name is accepted, and the spelling stored in the known set is
		// returned, e.g. "userid" resolves to "UserId".
		if (knownColumnsUpper != null && !knownColumnsUpper.contains(name)) {
			throw new ConversionFailure("Unknown column: " + name);
		}
		// Return the canonical-case form if known.
		if (knownColumnsUpper != null) {
			for (String known : knownColumnsUpper) {
				if (known.equalsIgnoreCase(name)) {
					return known;
				}
			}
		}
		return name;
	}

	/** Strip ANSI/MySQL/MSSQL identifier quotes; no-op otherwise. */
	private static @Nullable String stripQuotes(@Nullable String aIdent) {
		if (aIdent == null) {
			return null;
		}
		// A single character, or a string whose first and last characters are not a matching pair,
		// is returned as is.
		if (aIdent.length() >= 2) {
			char first = aIdent.charAt(0);
			char last = aIdent.charAt(aIdent.length() - 1);
			if ((first == '"' && last == '"') ||
					(first == '`' && last == '`') ||
					(first == '[' && last == ']')) {
				// Doubled double quotes are collapsed for every quote style, not only "…"; e.g.
				// "a""b" gives a"b.
				return aIdent.substring(1, aIdent.length() - 1).replace("\"\"", "\"");
			}
		}
		return aIdent;
	}
}
