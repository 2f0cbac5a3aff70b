package net.ralsania.dataviewer.ui.sql;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jspecify.annotations.Nullable;

/**
 * Rewrites a full SELECT-or-SELECT-like SQL text by adding, replacing, or removing a
 * {@code WHERE}/{@code ORDER BY} clause, using the position information JSQLParser attaches to
 * its AST nodes. The result is the same source with the existing clause spliced
 * (only the {@code WHERE …} or {@code ORDER BY …} substring is touched) or with a new clause
 * inserted in the canonical SQL position (after {@code FROM}, before {@code GROUP BY} / {@code
 * ORDER BY} / {@code LIMIT} / etc.).
 *
 * <p><b>Only top-level clauses come from the AST.</b> Comments, string literals, blank lines,
 * formatting and user-text inside subqueries / CTEs / unions are preserved verbatim — clauses
 * the AST doesn't claim as its own are never reparsed or rebuilt.</p>
 *
 * <p><b>When no clean position can be found, the patcher aborts</b> and returns {@code null}.</p>
 *
 * <p>Pure Java, no Swing dependencies.</p>
 */
public class SqlClausePatcher {

	private static final String[] AFTER_WHERE = { "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH", "FOR" };
	private static final String[] AFTER_ORDER_BY = { "LIMIT", "OFFSET", "FETCH", "FOR" };

	/**
	 * Patch the {@code WHERE} clause of {@code aText}.
	 *
	 * @param aText         the input SQL (parsed from {@code aAst}).
	 * @param aAst          {@code aText} already parsed; supplies the existing {@code WHERE}
	 *                      expression and its position.
	 * @param aRenderedBody body of the new {@code WHERE} clause <em>without</em> the
	 *                      keyword; {@code null} to remove the existing clause entirely
	 *                      (including any whitespace preceding the keyword).
	 * @return the rewritten SQL, or {@code null} if the input has no clean position to
	 *         insert / replace at.
	 */
	@Nullable
	public String patchWhere(final String aText, final PlainSelect aAst, @Nullable final String aRenderedBody) {
		final Expression existing = aAst.getWhere();
		if (existing != null) {
			final int[] exprRange = expressionRange(aText, existing);
			if (exprRange == null) {
				return null;
			}
			// The backward search starts at the expression start, so the first WHERE found is the
			// nearest one before it, not one inside an earlier subquery.
			final int kwStart = findKeywordBackward(aText, "WHERE", exprRange[0]);
			if (kwStart < 0) {
				return null;
			}
			final int delStart = expandLeftWhitespace(aText, kwStart);
			final int delEnd = exprRange[1];
			if (aRenderedBody == null) {
				// Removal also drops the whitespace before WHERE, so "SELECT * FROM t WHERE a=1
				// ORDER BY b" becomes "SELECT * FROM t ORDER BY b".
				return aText.substring(0, delStart) + aText.substring(delEnd);
			}
			// Replacement keeps the text before the keyword and its leading whitespace and writes
			// the keyword in upper case; only the span from the keyword to the expression end is
			// rewritten.
			return aText.substring(0, kwStart) + "WHERE " + aRenderedBody + aText.substring(delEnd);
		}
		if (aRenderedBody == null) {
			return aText;
		}
		final int insertAt = findInsertionPointAfterFrom(aText, AFTER_WHERE);
		if (insertAt < 0) {
			return null;
		}
		final String prefix = aText.substring(0, insertAt);
		final String suffix = aText.substring(insertAt);
		final String pad = needsLeadingSpace(prefix) ? " " : "";
		final String trailPad = needsTrailingSpace(suffix) ? " " : "";
		return prefix + pad + "WHERE " + aRenderedBody + trailPad + suffix;
	}

	/**
	 * Patch the {@code ORDER BY} clause of {@code aText}.
	 *
	 * @param aText         the input SQL (parsed from {@code aAst}).
	 * @param aAst          {@code aText} already parsed.
	 * @param aRenderedBody body of the new {@code ORDER BY} clause without the keywords
	 *                      ({@code ORDER BY}); {@code null} to remove the existing clause
	 *                      (including the {@code ORDER BY} keywords and any whitespace preceding
	 *                      them).
	 * @return the rewritten SQL, or {@code null} if patching isn't possible.
	 */
	@Nullable
	public String patchOrderBy(final String aText, final PlainSelect aAst, @Nullable final String aRenderedBody) {
		final List<OrderByElement> existing = aAst.getOrderByElements();
		if (existing != null && !existing.isEmpty()) {
			final int[] exprRange = orderByExprRange(aText, existing);
			if (exprRange == null) {
				return null;
			}
			final int orderKw = findKeywordBackward(aText, "ORDER", exprRange[0]);
			if (orderKw < 0) {
				return null;
			}
			final int delStart = expandLeftWhitespace(aText, orderKw);
			final int delEnd = exprRange[1];
			if (aRenderedBody == null) {
				return aText.substring(0, delStart) + aText.substring(delEnd);
			}
			return aText.substring(0, orderKw) + "ORDER BY " + aRenderedBody + aText.substring(delEnd);
		}
		if (aRenderedBody == null) {
			return aText;
		}
		final int insertAt = findInsertionPointAfterFrom(aText, AFTER_ORDER_BY);
		if (insertAt < 0) {
			return null;
		}
		final String prefix = aText.substring(0, insertAt);
		final String suffix = aText.substring(insertAt);
		final String pad = needsLeadingSpace(prefix) ? " " : "";
		final String trailPad = needsTrailingSpace(suffix) ? " " : "";
		return prefix + pad + "ORDER BY " + aRenderedBody + trailPad + suffix;
	}

	/**
	 * Wrap {@code aText} as a subquery and apply a {@code WHERE} and/or {@code ORDER BY} clause
	 * onto the wrapping outer query.
	 *
	 * <p>Output shape:</p>
	 * <pre>
	 * SELECT *
	 * FROM (
	 * aText
	 * ) AS q
	 * WHERE aWhereBody
	 * ORDER BY aOrderByBody
	 * </pre>
	 *
	 * @param aText         the user's original SQL (treated as an opaque subquery — only
	 *                      trailing whitespace and semicolons are stripped).
	 * @param aWhereBody    body of an outer {@code WHERE} clause, or {@code null} to omit.
	 * @param aOrderByBody  body of an outer {@code ORDER BY} clause, or {@code null} to omit.
	 *                      At least one of the two should be non-null for the result to be
	 *                      useful, but the method doesn't validate that.
	 * @return the wrapped SQL.
	 */
	public String wrap(final String aText, @Nullable final String aWhereBody, @Nullable final String aOrderByBody) {
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT *\nFROM (\n");
		// Trailing whitespace is stripped so a trailing line comment still ends before the closing
		// parenthesis on its own line.
		String body = aText.stripTrailing();
		while (body.endsWith(";")) {
			body = body.substring(0, body.length() - 1).stripTrailing();
		}
		sb.append(body);
		sb.append("\n) AS q");
		if (aWhereBody != null) {
			sb.append("\nWHERE ").append(aWhereBody);
		}
		if (aOrderByBody != null) {
			sb.append("\nORDER BY ").append(aOrderByBody);
		}
		return sb.toString();
	}

	/* ===== position helpers ===== */

	/**
	 * Compute the half-open char range {@code [start, end)} that the AST attributes to
	 * {@code aExpr}, derived from the first and last tokens of the expression's AST node.
	 * Returns {@code null} if positions aren't available or can't be mapped onto {@code aText}.
	 */
	private static int @Nullable [] expressionRange(final String aText, final Expression aExpr) {
		final SimpleNode node = aExpr.getASTNode();
		if (node == null) {
			return null;
		}
		final Token first = node.jjtGetFirstToken();
		final Token last = node.jjtGetLastToken();
		if (first == null || last == null) {
			return null;
		}
		final int start = lineColToOffset(aText, first.beginLine, first.beginColumn);
		final int end = lineColToOffset(aText, last.endLine, last.endColumn);
		if (start < 0 || end < 0) {
			return null;
		}
		// JSQLParser end columns are inclusive, so one is added to get a half-open end; a last
		// token ending at offset 9 gives end 10.
		return new int[] { start, end + 1 };
	}

	/**
	 * Compute the char range for an {@code ORDER BY} list as the join of the first and last
	 * element positions, including any trailing {@code ASC}/{@code DESC}/{@code NULLS FIRST|LAST}
	 * modifiers (which live on each {@link OrderByElement} but aren't reflected in the expression's
	 * own AST).
	 */
	private static int @Nullable [] orderByExprRange(final String aText, final List<OrderByElement> aElems) {
		final Expression first = aElems.get(0).getExpression();
		final Expression last = aElems.get(aElems.size() - 1).getExpression();
		final int[] firstRange = expressionRange(aText, first);
		final int[] lastRange = expressionRange(aText, last);
		if (firstRange == null || lastRange == null) {
			return null;
		}
		// Walk forward from the last expression's end through ASC/DESC/NULLS [FIRST|LAST]
		// modifiers so dropping the clause also removes trailing modifiers.
		final int end = absorbOrderByTail(aText, lastRange[1]);
		return new int[] { firstRange[0], end };
	}

	/**
	 * From {@code aFrom} (just past an {@code ORDER BY} expression's end), advance through any
	 * contiguous {@code ASC}/{@code DESC}/{@code NULLS FIRST|LAST} modifiers (case-insensitive,
	 * with optional whitespace between tokens). Stops at the first non-modifier token.
	 */
	private static int absorbOrderByTail(final String aText, final int aFrom) {
		int i = aFrom;
		final int n = aText.length();
		while (i < n) {
			final int next = skipWhitespace(aText, i);
			// Whitespace running to the end is absorbed, so removing the clause also drops
			// trailing whitespace.
			if (next >= n) {
				return next;
			}
			final String[] trailers = { "ASC", "DESC", "NULLS" };
			final String matched = matchKeyword(aText, next, trailers);
			if (matched == null) {
				// Returning i rather than next leaves the whitespace before the following token in
				// place.
				return i;
			}
			i = next + matched.length();
			// NULLS FIRST / NULLS LAST — also consume the FIRST/LAST.
			if (matched.equals("NULLS")) {
				final int afterWs = skipWhitespace(aText, i);
				// A NULLS not followed by FIRST or LAST is still consumed on its own.
				final String firstLast = matchKeyword(aText, afterWs, new String[] { "FIRST", "LAST" });
				if (firstLast != null) {
					i = afterWs + firstLast.length();
				}
			}
		}
		return i;
	}

	/**
	 * Convert JSQLParser's 1-based (line, column) position to a 0-based char offset of the
	 * character at that position. Returns {@code -1} on a position not found in {@code aText}.
	 */
	static int lineColToOffset(final String aText, final int aLine, final int aColumn) {
		if (aLine < 1 || aColumn < 1) {
			return -1;
		}
		int line = 1;
		int col = 1;
		final int n = aText.length();
		for (int i = 0; i < n; i++) {
			// Columns count characters, and a tab counts as one column here; a newline starts a
			// new line at column 1.
			if (line == aLine && col == aColumn) {
				return i;
			}
			final char c = aText.charAt(i);
			if (c == '\n') {
				line++;
				col = 1;
			} else {
				col++;
			}
		}
		// Position pointing one past the final char — return that offset.
		if (line == aLine && col == aColumn) {
			return n;
		}
		return -1;
	}

	/** Walk backward from {@code aBefore} until the keyword {@code aKeyword} is found (case-insensitive). */
	static int findKeywordBackward(final String aText, final String aKeyword, final int aBefore) {
		final int kwLen = aKeyword.length();
		// Starts kwLen before aBefore so the keyword fits fully before the expression; e.g.
		// aBefore 20 and "WHERE" start scanning at 15.
		for (int i = aBefore - kwLen; i >= 0; i--) {
			if (regionMatchesKeyword(aText, i, aKeyword) && isWordBoundaryLeft(aText, i)
					&& isWordBoundaryRight(aText, i + kwLen, aBefore)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Walk forward from {@code aFrom} to find the next top-level occurrence of any of
	 * {@code aKeywords} (case-insensitive). Skips text inside string literals, comments, and
	 * parentheses so subquery contents don't leak matches.
	 */
	static int findKeywordForward(final String aText, final int aFrom, final String[] aKeywords) {
		int i = aFrom;
		final int n = aText.length();
		int paren = 0;
		while (i < n) {
			final char c = aText.charAt(i);
			if (c == '\'') {
				i = skipString(aText, i, '\'');
				continue;
			}
			if (c == '"') {
				i = skipString(aText, i, '"');
				continue;
			}
			if (c == '-' && i + 1 < n && aText.charAt(i + 1) == '-') {
				i = skipLineComment(aText, i);
				continue;
			}
			if (c == '/' && i + 1 < n && aText.charAt(i + 1) == '*') {
				i = skipBlockComment(aText, i);
				continue;
			}
			if (c == '(') {
				paren++;
				i++;
				continue;
			}
			if (c == ')') {
				// An unbalanced closing parenthesis never drives the depth below zero, so later
				// top-level keywords are still found.
				if (paren > 0) {
					paren--;
				}
				i++;
				continue;
			}
			// Keywords count only at depth zero, so a FROM or ORDER inside a subquery or function
			// call is skipped.
			if (paren == 0 && isWordStart(aText, i)) {
				final String matched = matchKeyword(aText, i, aKeywords);
				if (matched != null) {
					final int afterKw = i + matched.length();
					// Rejects a keyword that is only a prefix of an identifier, e.g. "FROMAGE"
					// never counts as FROM.
					if (afterKw >= n || !isIdentChar(aText.charAt(afterKw))) {
						return i;
					}
				}
			}
			i++;
		}
		return -1;
	}

	/**
	 * Find the canonical insertion point for a new top-level clause: after the top-level
	 * {@code FROM} and before the first of {@code aBlocking}, or at the end of the text (before
	 * trailing whitespace and semicolons) if none follows. Whitespace before a blocker is rewound
	 * to just after the previous content. Returns {@code -1} if there is no top-level {@code FROM}.
	 */
	static int findInsertionPointAfterFrom(final String aText, final String[] aBlocking) {
		// The first top-level FROM is taken; text with no top-level FROM yields -1 and the patch
		// methods return null.
		final int from = findKeywordForward(aText, 0, new String[] { "FROM" });
		if (from < 0) {
			return -1;
		}
		// Four is the length of "FROM"; the blocker search starts right after the keyword.
		final int afterFrom = from + 4;
		final int blocker = findKeywordForward(aText, afterFrom, aBlocking);
		if (blocker >= 0) {
			// Rewinding puts the new clause right after the previous content, and the blocker
			// keeps its own leading whitespace through the trailing pad.
			return rewindLineComments(aText, afterFrom, rewindWhitespace(aText, blocker));
		}
		int end = aText.length();
		// Trim trailing whitespace / trailing semicolon.
		while (end > 0) {
			final char c = aText.charAt(end - 1);
			// Trailing semicolons and whitespace stay after the inserted clause, so "SELECT * FROM
			// t;" gets the clause before ";".
			if (Character.isWhitespace(c) || c == ';') {
				end--;
			} else {
				final int beforeComment = rewindLineComments(aText, afterFrom, end);
				if (beforeComment == end) {
					break;
				}
				end = beforeComment;
			}
		}
		return end;
	}

	/** Move {@code aTo} back before any line comments that run up to it, scanning from {@code aFrom}. */
	private static int rewindLineComments(final String aText, final int aFrom, final int aTo) {
		final int n = aText.length();
		int end = aTo;
		int i = aFrom;
		while (i < end) {
			final char c = aText.charAt(i);
			if (c == '\'' || c == '"') {
				i = skipString(aText, i, c);
			} else if (c == '/' && i + 1 < n && aText.charAt(i + 1) == '*') {
				i = skipBlockComment(aText, i);
			} else if (c == '-' && i + 1 < n && aText.charAt(i + 1) == '-') {
				final int commentEnd = skipLineComment(aText, i);
				if (commentEnd >= end) {
					end = rewindWhitespace(aText, i);
					i = aFrom;
				} else {
					i = commentEnd;
				}
			} else {
				i++;
			}
		}
		return end;
	}

	private static @Nullable String matchKeyword(final String aText, final int aFrom, final String[] aKeywords) {
		for (final String kw : aKeywords) {
			if (regionMatchesKeyword(aText, aFrom, kw)) {
				final int after = aFrom + kw.length();
				if (after >= aText.length() || !isIdentChar(aText.charAt(after))) {
					return kw;
				}
			}
		}
		return null;
	}

	private static boolean regionMatchesKeyword(final String aText, final int aFrom, final String aKw) {
		final int n = aText.length();
		if (aFrom + aKw.length() > n) {
			return false;
		}
		for (int j = 0; j < aKw.length(); j++) {
			final char a = aText.charAt(aFrom + j);
			final char b = aKw.charAt(j);
			// Only the text character is upper-cased, so keywords passed in must already be upper
			// case.
			if (Character.toUpperCase(a) != b) {
				return false;
			}
		}
		return true;
	}

	private static boolean isWordBoundaryLeft(final String aText, final int aAt) {
		if (aAt == 0) {
			return true;
		}
		return !isIdentChar(aText.charAt(aAt - 1));
	}

	private static boolean isWordBoundaryRight(final String aText, final int aAt, final int aMax) {
		if (aAt >= aMax || aAt >= aText.length()) {
			return true;
		}
		return !isIdentChar(aText.charAt(aAt));
	}

	private static boolean isWordStart(final String aText, final int aAt) {
		if (aAt >= aText.length()) {
			return false;
		}
		final char c = aText.charAt(aAt);
		if (!isIdentChar(c)) {
			return false;
		}
		return aAt == 0 || !isIdentChar(aText.charAt(aAt - 1));
	}

	private static boolean isIdentChar(final char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
	}

	private static int skipString(final String aText, final int aAt, final char aQuote) {
		int i = aAt + 1;
		final int n = aText.length();
		while (i < n) {
			final char c = aText.charAt(i);
			if (c == aQuote) {
				// A doubled quote is an escaped quote inside the literal and does not end it.
				if (i + 1 < n && aText.charAt(i + 1) == aQuote) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		// An unterminated literal or comment runs to the end of the text, so nothing after it is
		// matched.
		return n;
	}

	private static int skipLineComment(final String aText, final int aAt) {
		int i = aAt + 2;
		final int n = aText.length();
		while (i < n && aText.charAt(i) != '\n') {
			i++;
		}
		return i;
	}

	private static int skipBlockComment(final String aText, final int aAt) {
		final int n = aText.length();
		int i = aAt + 2;
		while (i + 1 < n) {
			if (aText.charAt(i) == '*' && aText.charAt(i + 1) == '/') {
				return i + 2;
			}
			i++;
		}
		return n;
	}

	private static int skipWhitespace(final String aText, final int aFrom) {
		int i = aFrom;
		final int n = aText.length();
		while (i < n && Character.isWhitespace(aText.charAt(i))) {
			i++;
		}
		return i;
	}

	private static int rewindWhitespace(final String aText, final int aTo) {
		int i = aTo;
		while (i > 0 && Character.isWhitespace(aText.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	/** Expand a deletion range leftward over any whitespace so removal leaves no dangling whitespace. */
	private static int expandLeftWhitespace(final String aText, final int aFrom) {
		int i = aFrom;
		while (i > 0 && Character.isWhitespace(aText.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	private static boolean needsLeadingSpace(final String aPrefix) {
		if (aPrefix.isEmpty()) {
			return false;
		}
		final char last = aPrefix.charAt(aPrefix.length() - 1);
		return !Character.isWhitespace(last);
	}

	private static boolean needsTrailingSpace(final String aSuffix) {
		if (aSuffix.isEmpty()) {
			return false;
		}
		final char first = aSuffix.charAt(0);
		// No space is added before a semicolon, so the clause ends directly against it.
		return !Character.isWhitespace(first) && first != ';';
	}
}
