package net.ralsania.dataviewer.ui.sql;

import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.Node;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jspecify.annotations.Nullable;

/**
 * Applies parser-driven edits to an SQL snippet. For the {@code WHERE} and
 * {@code ORDER BY} clauses, the text-span of the existing expression is
 * located via the AST node's first/last tokens, then the enclosing keyword is
 * located in front of it. The resulting splice either removes the clause
 * entirely (when the rendered expression is null) or replaces its body with
 * the rendered text.
 */
public class SqlClausePatcher {

    /**
     * These are the clauses that may follow WHERE. A new WHERE is inserted before the first of
     * them found at top level after FROM.
     */
    private static final String[] AFTER_WHERE =
            {"GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH", "FOR"};
    /**
     * ORDER BY is inserted before whichever of these comes first, so it stays after GROUP BY and
     * HAVING.
     */
    private static final String[] AFTER_ORDER_BY =
            {"LIMIT", "OFFSET", "FETCH", "FOR"};

    /** Edits {@code aText} so the WHERE clause matches {@code aRenderedBody}. */
    public @Nullable String patchWhere(String aText, PlainSelect aAst,
            @Nullable String aRenderedBody) {
        Expression existing = aAst.getWhere();
        if (existing != null) {
            int[] exprRange = expressionRange(aText, existing);
            if (exprRange == null) {
                // A null result means the clause could not be located in the text. The input is
                // left for the caller to handle.
                return null;
            }
            int kwStart = findKeywordBackward(aText, "WHERE", exprRange[0]);
            if (kwStart < 0) {
                return null;
            }
            // When the clause is deleted, the whitespace before the keyword goes with it, so no
            // double blank remains where the clause was.
            int delStart = expandLeftWhitespace(aText, kwStart);
            int delEnd = exprRange[1];
            if (aRenderedBody == null) {
                return deleteRange(aText, delStart, delEnd);
            }
            // When the clause is replaced, the text before the keyword is kept unchanged,
            // including its whitespace. Only the keyword and the body are rewritten.
            return aText.substring(0, kwStart)
                    + "WHERE " + aRenderedBody
                    + aText.substring(delEnd);
        }
        if (aRenderedBody == null) {
            // There is no clause to remove, so the text is returned unchanged.
            return aText;
        }
        int insertAt = findInsertionPointAfterFrom(aText, AFTER_WHERE);
        if (insertAt < 0) {
            return null;
        }
        return insertClause(aText, insertAt, "WHERE " + aRenderedBody);
    }

    /** Edits {@code aText} so the ORDER BY clause matches {@code aRenderedBody}. */
    public @Nullable String patchOrderBy(String aText, PlainSelect aAst,
            @Nullable String aRenderedBody) {
        List<OrderByElement> existing = aAst.getOrderByElements();
        if (existing != null && !existing.isEmpty()) {
            int[] exprRange = orderByExprRange(aText, existing);
            if (exprRange == null) {
                return null;
            }
            // The search is for ORDER alone. The BY between ORDER and the expression falls inside
            // the replaced span, and the replacement writes ORDER BY again.
            int orderKw = findKeywordBackward(aText, "ORDER", exprRange[0]);
            if (orderKw < 0) {
                return null;
            }
            int delStart = expandLeftWhitespace(aText, orderKw);
            int delEnd = exprRange[1];
            if (aRenderedBody == null) {
                return deleteRange(aText, delStart, delEnd);
            }
            return aText.substring(0, orderKw)
                    + "ORDER BY " + aRenderedBody
                    + aText.substring(delEnd);
        }
        if (aRenderedBody == null) {
            return aText;
        }
        int insertAt = findInsertionPointAfterFrom(aText, AFTER_ORDER_BY);
        if (insertAt < 0) {
            return null;
        }
        return insertClause(aText, insertAt, "ORDER BY " + aRenderedBody);
    }

    /**
     * Wraps the given body in {@code SELECT * FROM (body) AS q [WHERE ...] [ORDER BY ...]}.
     */
    public String wrap(String aText, @Nullable String aWhereBody,
            @Nullable String aOrderByBody) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT *\nFROM (\n");
        // Trailing whitespace, trailing comments and a top-level semicolon are dropped so the
        // closing parenthesis follows the body with a single line break.
        sb.append(aText, 0, endOfLastToken(aText));
        // The derived table is aliased q, so WHERE and ORDER BY bodies refer to its columns.
        sb.append("\n) AS q");
        if (aWhereBody != null) {
            sb.append("\nWHERE ").append(aWhereBody);
        }
        if (aOrderByBody != null) {
            sb.append("\nORDER BY ").append(aOrderByBody);
        }
        return sb.toString();
    }

    /**
     * Returns {@code [start, endExclusive)} for the expression node's source
     * range, or {@code null} if the node lacks token bookkeeping.
     */
    private static int @Nullable [] expressionRange(String aText, Expression aExpr) {
        Node node = aExpr.getASTNode();
        if (node == null) {
            return null;
        }
        Token first = node.jjtGetFirstToken();
        Token last = node.jjtGetLastToken();
        if (first == null || last == null) {
            return null;
        }
        int start = lineColToOffset(aText, first.beginLine, first.beginColumn);
        int end = lineColToOffset(aText, last.endLine, last.endColumn);
        if (start < 0 || end < 0) {
            return null;
        }
        // Token end columns are inclusive, so one is added to make the range end-exclusive. A
        // one-character token at line 1, column 5 gives start 4 and end 5.
        return new int[] {start, end + 1};
    }

    /**
     * Returns {@code [exprStart, exprEndExclusive)} for an ORDER BY list —
     * spanning from the first element expression start, through its last
     * element's expression end and any trailing {@code ASC}/{@code DESC}/
     * {@code NULLS FIRST|LAST} keywords (which aren't part of the expression
     * node). The caller still needs to search leftward for the
     * {@code ORDER BY} keywords.
     */
    private static int @Nullable [] orderByExprRange(String aText,
            List<OrderByElement> aElems) {
        // The caller guarantees the list is non-empty. The range covers the first element's
        // expression through the last one's, plus that last element's trailers.
        Expression first = aElems.get(0).getExpression();
        Expression last = aElems.get(aElems.size() - 1).getExpression();
        int[] firstRange = expressionRange(aText, first);
        int[] lastRange = expressionRange(aText, last);
        if (firstRange == null || lastRange == null) {
            return null;
        }
        int end = absorbOrderByTail(aText, lastRange[1]);
        return new int[] {firstRange[0], end};
    }

    /**
     * Walks forward from {@code aFrom} past whitespace and any of
     * {@code ASC}, {@code DESC}, {@code NULLS FIRST}/{@code NULLS LAST} —
     * the trailers that attach to an ORDER BY element but aren't included in
     * the expression node.
     */
    private static int absorbOrderByTail(String aText, int aFrom) {
        int n = aText.length();
        int i = aFrom;
        while (i < n) {
            int next = skipWhitespace(aText, i);
            // The text ends in whitespace, so everything up to the end is absorbed.
            if (next >= n) {
                return next;
            }
            String[] trailers = {"ASC", "DESC", "NULLS"};
            String matched = matchKeyword(aText, next, trailers);
            if (matched == null) {
                // The position before the skipped whitespace is returned, so whitespace after the
                // last trailer stays outside the deleted range.
                return i;
            }
            // Each pass absorbs one trailer, so sequences such as DESC NULLS LAST are consumed in
            // turn.
            i = next + matched.length();
            if (matched.equals("NULLS")) {
                int afterWs = skipWhitespace(aText, i);
                String firstLast = matchKeyword(aText, afterWs,
                        new String[] {"FIRST", "LAST"});
                // A NULLS without FIRST or LAST is still absorbed, and the scan continues after
                // it.
                if (firstLast != null) {
                    i = afterWs + firstLast.length();
                }
            }
        }
        return i;
    }

    static int lineColToOffset(String aText, int aLine, int aColumn) {
        if (aLine < 1 || aColumn < 1) {
            return -1;
        }
        int line = 1;
        int col = 1;
        int n = aText.length();
        // The target is checked before the character is consumed, so the returned offset is the
        // index of the character at that line and column.
        for (int i = 0; i < n; i++) {
            if (line == aLine && col == aColumn) {
                return i;
            }
            char c = aText.charAt(i);
            // A lone CR counts as a line break. In a CRLF pair only the LF advances the line, so
            // the pair counts once.
            if (c == '\n' || (c == '\r' && (i + 1 >= n || aText.charAt(i + 1) != '\n'))) {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        // A position just past the last character is valid and maps to the text length.
        if (line == aLine && col == aColumn) {
            return n;
        }
        return -1;
    }

    /**
     * Finds the rightmost occurrence of {@code aKeyword} (case-insensitive)
     * before {@code aBefore} at the same parenthesis depth as {@code aBefore}.
     * Returns the position of the first keyword character, or -1.
     *
     * <p>The depth is tracked by counting open parens; keywords inside
     * nested parentheses (subqueries / nested expressions) are skipped.
     */
    static int findKeywordBackward(String aText, String aKeyword, int aBefore) {
        String[] keyword = {aKeyword};
        int[] lastAt = {-1, -1, -1, -1};
        int paren = 0;
        int i = 0;
        while (i < aBefore) {
            // Quoted text and comments are skipped whole, so parentheses and keywords inside them
            // do not affect depth or matches.
            int skipped = skipQuotedOrComment(aText, i);
            if (skipped > i) {
                i = skipped;
                continue;
            }
            char c = aText.charAt(i);
            if (c == '(') {
                paren++;
                if (paren >= lastAt.length) {
                    // The per-depth array doubles when the nesting reaches its length. Entering
                    // depth 4 with length 4 grows it to 8, and the new slots are filled with -1.
                    lastAt = Arrays.copyOf(lastAt, paren * 2);
                    Arrays.fill(lastAt, paren, lastAt.length, -1);
                }
                // Each new parenthesised group starts with no hit, so a keyword from an earlier
                // sibling group at the same depth is never returned.
                lastAt[paren] = -1;
            } else if (c == ')') {
                // Depth never drops below zero, so an unmatched closing parenthesis leaves the
                // scan at top level.
                if (paren > 0) {
                    paren--;
                }
            } else if (isWordStart(aText, i)
                    && i + aKeyword.length() <= aBefore
                    && matchKeyword(aText, i, keyword) != null) {
                lastAt[paren] = i;
            }
            i++;
        }
        // Only a match at the depth where the scan stops counts. A WHERE inside a subquery that
        // closed before aBefore is ignored.
        return lastAt[paren];
    }

    /**
     * Finds the leftmost matching keyword from {@code aKeywords} at depth
     * zero starting from {@code aFrom}. Stops at a {@code ';'} at
     * depth zero.
     */
    static int findKeywordForward(String aText, int aFrom, String[] aKeywords) {
        int n = aText.length();
        int paren = 0;
        int i = aFrom;
        while (i < n) {
            int skipped = skipQuotedOrComment(aText, i);
            if (skipped > i) {
                i = skipped;
                continue;
            }
            char c = aText.charAt(i);
            if (c == '(') {
                paren++;
            } else if (c == ')') {
                if (paren > 0) {
                    paren--;
                }
            } else if (c == ';' && paren == 0) {
                // A top-level semicolon ends the statement, and nothing after it is searched.
                return -1;
            } else if (paren == 0 && isWordStart(aText, i)) {
                if (matchKeyword(aText, i, aKeywords) != null) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    static int findInsertionPointAfterFrom(String aText, String[] aBlocking) {
        // Only a top-level FROM counts. A FROM inside a parenthesised subquery is skipped.
        int from = findKeywordForward(aText, 0, new String[] {"FROM"});
        if (from < 0) {
            return -1;
        }
        // After FROM, scan forward to the next blocker — that's where the new
        // clause should be inserted (right before it, with surrounding
        // whitespace absorbed). If no blocker is found, return the end of the
        // last non-whitespace token so the clause appends cleanly.
        int afterFrom = from + "FROM".length();
        int blocker = findKeywordForward(aText, afterFrom, aBlocking);
        if (blocker >= 0) {
            // Rewinding places the clause before the whitespace that precedes the blocker.
            // insertClause then adds the separating space after it.
            return rewindWhitespace(aText, blocker);
        }
        // Without a blocker the clause goes after the last real token, ahead of any trailing
        // comment or semicolon.
        return endOfLastToken(aText);
    }

    /** Position right after the last non-whitespace character, outside
     * comments, before any trailing {@code ';'}. */
    static int endOfLastToken(String aText) {
        int n = aText.length();
        int paren = 0;
        int end = 0;
        int i = 0;
        while (i < n) {
            int skipped = skipQuotedOrComment(aText, i);
            if (skipped > i) {
                // Quoted literals count as tokens and move the end forward. Comments do not, so
                // the end stays before a trailing comment.
                if (!isCommentStart(aText, i)) {
                    end = skipped;
                }
                i = skipped;
                continue;
            }
            char c = aText.charAt(i);
            // Only a top-level semicolon ends the statement. One inside parentheses is kept.
            if (c == ';' && paren == 0) {
                break;
            }
            if (c == '(') {
                paren++;
            } else if (c == ')' && paren > 0) {
                paren--;
            }
            if (!Character.isWhitespace(c)) {
                end = i + 1;
            }
            i++;
        }
        return end;
    }

    private static String deleteRange(String aText, int aStart, int aEnd) {
        String prefix = aText.substring(0, aStart);
        String suffix = aText.substring(aEnd);
        // Without a trailing line comment, plain delete preserves the
        // original separation between tokens.
        if (!endsInLineComment(aText, aStart)) {
            return prefix + suffix;
        }
        // The deleted range sat after a line comment, so collapsing it
        // out would pull the following text into the comment. Re-insert a
        // line break to keep the comment on its own line.
        String rest = stripLeadingBlanks(suffix);
        // If the suffix is empty or already begins a new line after blanks, the comment is already
        // terminated and no break is added.
        if (rest.isEmpty() || isLineBreak(rest.charAt(0))) {
            return prefix + suffix;
        }
        // The break copied from the text keeps the original line-ending style, whether CRLF, CR or
        // LF.
        return prefix + lineBreakAt(aText, aStart) + rest;
    }

    private static String insertClause(String aText, int aAt, String aClause) {
        String prefix = aText.substring(0, aAt);
        String suffix = aText.substring(aAt);
        // Insertion right after a line comment must start on a fresh
        // line — otherwise the new clause is absorbed into the comment
        // and appears to vanish.
        String pad;
        if (endsInLineComment(aText, aAt)) {
            pad = lineBreakAt(aText, aAt);
        } else {
            // A space is added only when the prefix ends in a non-blank character, so existing
            // whitespace is reused.
            pad = needsLeadingSpace(prefix) ? " " : "";
        }
        // No space is placed before a semicolon or existing whitespace. A space is added before a
        // blocker keyword that directly follows.
        String trailPad = needsTrailingSpace(suffix) ? " " : "";
        return prefix + pad + aClause + trailPad + suffix;
    }

    /**
     * Returns {@code true} if a line comment ({@code --} or {@code //})
     * earlier in {@code aText} reaches {@code aEnd} with no line break in
     * between (and outside any quote/comment).
     */
    static boolean endsInLineComment(String aText, int aEnd) {
        int i = 0;
        while (i < aEnd) {
            int skipped = skipQuotedOrComment(aText, i);
            if (skipped == i) {
                i++;
                continue;
            }
            // The construct that straddles aEnd decides the result. Only a line comment makes it
            // true; a literal or block comment does not.
            if (skipped >= aEnd) {
                return isLineCommentStart(aText, i);
            }
            i = skipped;
        }
        return false;
    }

    /**
     * Returns the first line break in the whitespace run starting at
     * {@code aFrom}, or {@code "\n"} if there is none.
     */
    private static String lineBreakAt(String aText, int aFrom) {
        int n = aText.length();
        for (int i = aFrom; i < n; i++) {
            char c = aText.charAt(i);
            if (c == '\r') {
                return (i + 1 < n && aText.charAt(i + 1) == '\n') ? "\r\n" : "\r";
            }
            if (c == '\n') {
                return "\n";
            }
            if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return "\n";
    }

    private static boolean isLineBreak(char aChar) {
        return aChar == '\n' || aChar == '\r';
    }

    /** Drops spaces/tabs (but not line breaks) from the start of {@code aText}. */
    private static String stripLeadingBlanks(String aText) {
        int i = 0;
        while (i < aText.length() && Character.isWhitespace(aText.charAt(i))
                && !isLineBreak(aText.charAt(i))) {
            i++;
        }
        return aText.substring(i);
    }

    /** Returns the matched keyword (as given in {@code aKeywords}) or null. */
    private static @Nullable String matchKeyword(String aText, int aFrom,
            String[] aKeywords) {
        for (String kw : aKeywords) {
            if (!regionMatchesKeyword(aText, aFrom, kw)) {
                continue;
            }
            int after = aFrom + kw.length();
            // A match must end at a word boundary, so ASC does not match the start of ASCII and
            // FOR does not match FORMAT.
            if (after >= aText.length() || !isIdentChar(aText.charAt(after))) {
                return kw;
            }
        }
        return null;
    }

    private static boolean regionMatchesKeyword(String aText, int aFrom, String aKw) {
        int n = aText.length();
        if (aFrom + aKw.length() > n) {
            return false;
        }
        for (int j = 0; j < aKw.length(); j++) {
            char a = aText.charAt(aFrom + j);
            char b = aKw.charAt(j);
            // Only the text character is upper-cased, so every keyword passed in must already be
            // upper case.
            if (Character.toUpperCase(a) != b) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWordStart(String aText, int aAt) {
        if (aAt >= aText.length()) {
            return false;
        }
        char c = aText.charAt(aAt);
        if (!isIdentChar(c)) {
            return false;
        }
        return aAt == 0 || !isIdentChar(aText.charAt(aAt - 1));
    }

    private static boolean isIdentChar(char c) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '_';
    }

    static int skipQuotedOrComment(String aText, int aAt) {
        char c = aText.charAt(aAt);
        if (c == '\'' || c == '"' || c == '`') {
            return skipQuoted(aText, aAt, c);
        }
        if (isLineCommentStart(aText, aAt)) {
            return skipLineComment(aText, aAt);
        }
        if (isBlockCommentStart(aText, aAt)) {
            return skipBlockComment(aText, aAt);
        }
        return aAt;
    }

    private static boolean isCommentStart(String aText, int aAt) {
        return isLineCommentStart(aText, aAt) || isBlockCommentStart(aText, aAt);
    }

    private static boolean isLineCommentStart(String aText, int aAt) {
        if (aAt + 1 >= aText.length()) {
            return false;
        }
        char c = aText.charAt(aAt);
        return (c == '-' || c == '/') && aText.charAt(aAt + 1) == c;
    }

    private static boolean isBlockCommentStart(String aText, int aAt) {
        return aAt + 1 < aText.length()
                && aText.charAt(aAt) == '/' && aText.charAt(aAt + 1) == '*';
    }

    private static int skipQuoted(String aText, int aAt, char aQuote) {
        int n = aText.length();
        int i = aAt + 1;
        while (i < n) {
            char c = aText.charAt(i);
            if (c == aQuote) {
                // A doubled quote is an escaped quote inside the literal, as in 'it''s', and does
                // not close it. An unterminated literal runs to the end of the text.
                if (i + 1 < n && aText.charAt(i + 1) == aQuote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    private static int skipLineComment(String aText, int aAt) {
        int n = aText.length();
        int i = aAt + 2;
        while (i < n) {
            char c = aText.charAt(i);
            if (c == '\n' || c == '\r') {
                // The line break itself is not part of the comment, so the caller resumes on it.
                return i;
            }
            i++;
        }
        return n;
    }

    private static int skipBlockComment(String aText, int aAt) {
        int n = aText.length();
        int depth = 1;
        int i = aAt + 2;
        while (i + 1 < n) {
            char c = aText.charAt(i);
            char next = aText.charAt(i + 1);
            if (c == '/' && next == '*') {
                depth++;
                i += 2;
                continue;
            }
            if (c == '*' && next == '/') {
                i += 2;
                if (--depth == 0) {
                    return i;
                }
                continue;
            }
            i++;
        }
        return n;
    }

    private static int skipWhitespace(String aText, int aFrom) {
        int n = aText.length();
        int i = aFrom;
        while (i < n && Character.isWhitespace(aText.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int rewindWhitespace(String aText, int aTo) {
        int i = aTo;
        while (i > 0 && Character.isWhitespace(aText.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    private static int expandLeftWhitespace(String aText, int aFrom) {
        int i = aFrom;
        while (i > 0 && Character.isWhitespace(aText.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    private static boolean needsLeadingSpace(String aPrefix) {
        if (aPrefix.isEmpty()) {
            return false;
        }
        char last = aPrefix.charAt(aPrefix.length() - 1);
        return !Character.isWhitespace(last);
    }

    private static boolean needsTrailingSpace(String aSuffix) {
        if (aSuffix.isEmpty()) {
            return false;
        }
        char first = aSuffix.charAt(0);
        return !Character.isWhitespace(first) && first != ';';
    }
}
