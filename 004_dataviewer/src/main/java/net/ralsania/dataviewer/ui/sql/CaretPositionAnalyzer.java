package net.ralsania.dataviewer.ui.sql;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Token/state-scanner over the document text up to the caret. Classifies the caret's
 * structural position so downstream feature handlers can pick the appropriate contextual action.
 *
 * <p>The analyzer is intentionally narrow: it identifies the innermost containing clause plus a
 * finer-grained {@link SubPosition}, the table scope encountered so far in the FROM clause,
 * any CTE names already declared, and the dotted tail (alias/table/schema) preceding the caret.
 */
public final class CaretPositionAnalyzer {
    /** SQL clause the caret sits inside. */
    public enum Clause {
        PROLOGUE, WITH, SELECT, FROM, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT_OFFSET
    }

    /** Finer-grained sub-position inside a clause. */
    public enum SubPosition {
        /** Empty/whitespace prologue, before any recognized keyword. */
        PROLOGUE_START,
        /** Just after the WITH keyword, before the first CTE name. */
        AFTER_WITH_KEYWORD,
        /** Just after a CTE name accepted by the lexer; next expected token is AS or '('. */
        AFTER_CTE_NAME,
        /** Inside the optional comma-separated CTE column list—between '(' and matching ')'. */
        IN_CTE_COLUMN_LIST,
        /** Just after the CTE column list's closing ')'; next expected token is AS. */
        AFTER_CTE_COLUMN_LIST,
        /** Just after AS inside a CTE; next expected token is the inner SELECT '('. */
        AFTER_CTE_AS,
        /** Just after a CTE body's closing ')'; next expected token is ',' or main SELECT. */
        AFTER_CTE_BODY,
        /** Just after the SELECT keyword. */
        AFTER_SELECT_KEYWORD,
        /** Just after SELECT DISTINCT. */
        AFTER_DISTINCT,
        /** Caret inside a select-list item that is being typed. */
        IN_SELECT_EXPR,
        /** Just after a select-list expression operand. Next is ',', FROM, AS, or end. */
        AFTER_SELECT_EXPR,
        /** Just after AS in the SELECT list. Next is the alias identifier. */
        AFTER_SELECT_AS,
        /** Just after the FROM keyword. */
        AFTER_FROM_KEYWORD,
        /** Just after a table name was accepted in a FROM/JOIN context. */
        AFTER_FROM_TABLE_NAME,
        /** Just after AS in a FROM/JOIN context. */
        AFTER_FROM_AS,
        /** Just after a table alias in a FROM/JOIN context. */
        AFTER_FROM_TABLE_ALIAS,
        /** Just after LEFT/RIGHT/INNER/OUTER/CROSS/FULL/NATURAL join modifier. */
        AFTER_JOIN_MODIFIER,
        /** Just after the JOIN keyword. */
        AFTER_JOIN_KEYWORD,
        /** Just after a joined table's name. */
        AFTER_JOIN_TABLE_NAME,
        /** Just after AS inside a joined table reference. */
        AFTER_JOIN_AS,
        /** Just after a joined table's alias. */
        AFTER_JOIN_TABLE_ALIAS,
        /** Just after the ON keyword. */
        AFTER_ON_KEYWORD,
        /** Caret inside an ON-expression operand that is being typed. */
        IN_ON_EXPR_OPERAND_START,
        /** Just after an operand inside an ON expression. */
        AFTER_ON_EXPR_OPERAND,
        /** Just after the USING keyword in a join. */
        AFTER_USING_KEYWORD,
        /** Just after WHERE, HAVING, AND or OR; next leaf is an operand. */
        AFTER_EXPR_CLAUSE_KEYWORD,
        /** Caret inside an operand that is being typed right after an expression-clause keyword. */
        IN_EXPR_OPERAND,
        /** Just after a completed operand inside an expression. */
        AFTER_EXPR_OPERAND,
        /** Just after a binary operator inside an expression. */
        AFTER_BINARY_OPERATOR,
        /** Just after IS in an expression. */
        AFTER_IS,
        /** Just after IS NOT in an expression. */
        AFTER_IS_NOT,
        /** Just after the NOT in an operand-NOT pattern (e.g. ``x NOT IN (...)``). */
        AFTER_OPERAND_NOT,
        /** Just after LIKE in an expression. */
        AFTER_LIKE,
        /** Just after IN in an expression. */
        AFTER_IN,
        /** Inside the IN list parens. */
        IN_IN_LIST,
        /** Just after BETWEEN. */
        AFTER_BETWEEN,
        /** Just after BETWEEN's lower operand. */
        AFTER_BETWEEN_LOWER,
        /** Just after BETWEEN's AND. */
        AFTER_BETWEEN_AND,
        /** Just after GROUP BY keyword. */
        AFTER_GROUP_BY_KEYWORD,
        /** Just after a GROUP BY column name. */
        AFTER_GROUP_BY_COLUMN,
        /** Just after ORDER BY keyword. */
        AFTER_ORDER_BY_KEYWORD,
        /** Just after an ORDER BY column name. */
        AFTER_ORDER_BY_COLUMN,
        /** Just after ASC/DESC. */
        AFTER_ORDER_BY_DIRECTION,
        /** Just after LIMIT keyword. */
        AFTER_LIMIT_KEYWORD,
        /** Just after a LIMIT value. */
        AFTER_LIMIT_VALUE,
        /** Just after OFFSET keyword. */
        AFTER_OFFSET_KEYWORD,
        /** Just after an OFFSET value. */
        AFTER_OFFSET_VALUE,
        /** Caret is inside a string literal. */
        INSIDE_STRING_LITERAL,
        /**
         * Just after a set-operator keyword (``UNION``, ``INTERSECT``, ``EXCEPT``) or its
         * optional ``ALL`` modifier. Resets the scanner to a fresh prologue; the next
         * recognized keyword (``SELECT``, ``WITH``) starts a new query.
         */
        AFTER_SET_OPERATOR
    }

    /** A single table reference visible from the caret (post-FROM-clause scope). */
    public record TableRef(@Nullable String schemaQualifier, String memberName, String alias) {
        /** Convenience constructor for callers without a schema qualifier. */
        public TableRef(String aMemberName, String aAlias) {
            this(null, aMemberName, aAlias);
        }
    }

    /**
     * The dotted qualifier tail materialized at the caret. Populated when the
     * caret is preceded by up to two dotted segments:
     * <ul>
     *   <li>``alias.`` / ``table.`` — matched against the FROM/JOIN scope; otherwise the
     *       segment is treated as a schema.</li>
     *   <li>``schema.alias.`` / ``schema.table.`` — resolved against the scope; the member
     *       name stays null when no scoped table matches.</li>
     * </ul>
     */
    public record ResolvedQualifier(
            @Nullable String schemaQualifier,
            @Nullable String alias,
            @Nullable String memberName) {
        /** Convenience constructor for callers without a schema qualifier. */
        public ResolvedQualifier(String aAlias, String aMemberName) {
            this(null, aAlias, aMemberName);
        }
    }

    /** Aggregate scope: tables visible from the caret. */
    public record Scope(List<TableRef> tables, @Nullable ResolvedQualifier qualifier) {
        public static final Scope EMPTY = new Scope(List.of(), null);
    }

    /** A bare or qualified column reference at the caret's left-hand side. */
    public record ColumnRef(@Nullable String qualifier, String name) {}

    /**
     * A column reference captured by the lexer-driven binary-operator site. Carries an
     * optional schema qualifier so three-part identifiers (``schema.alias.col``) survive into
     * the popup's resolution layer.
     */
    public record LhsColumnRef(@Nullable String schema, @Nullable String qualifier, String name) {
        /** Convenience constructor for bare columns. */
        public LhsColumnRef(String aName) {
            this(null, null, aName);
        }

        /** Convenience constructor for table-qualified columns. */
        public LhsColumnRef(String aQualifier, String aName) {
            this(null, aQualifier, aName);
        }

        /** Bridge from the legacy string-scanner ``ColumnRef`` to the lexer-driven variant. */
        public static @Nullable LhsColumnRef fromLegacy(@Nullable ColumnRef aLegacy) {
            if (aLegacy == null) {
                return null;
            }
            return new LhsColumnRef(null, aLegacy.qualifier(), aLegacy.name());
        }
    }

    /**
     * Result of caret analysis. Carries the dominant clause, the sub-position, the visible
     * table scope, any CTE names declared in the WITH clause, any alias names introduced by the
     * select list, the effective ``ResolvedQualifier`` for the dotted tail at the caret, the
     * LHS column for binary-operator completions, and the string-literal flag.
     */
    public record CaretPosition(
            Clause clause,
            SubPosition sub,
            @Nullable LhsColumnRef lhsColumn,
            @Nullable ResolvedQualifier qualifier,
            @Nullable Scope scope,
            List<String> selectAliases,
            List<String> cteTables,
            boolean insideStringLiteral,
            String typedPrefix) {
        /** Convenience accessor for the tables of the scope. */
        public List<TableRef> tables() {
            return scope == null ? List.of() : scope.tables();
        }
    }

    /**
     * Returned for null or empty input. All collections are empty, and the scope is the shared
     * EMPTY instance rather than null.
     */
    private static final CaretPosition DEFAULT =
            new CaretPosition(Clause.PROLOGUE, SubPosition.PROLOGUE_START, null, null, Scope.EMPTY, List.of(), List.of(), false, "");

    private static final String KW_SELECT = "SELECT";

    /**
     * Matched against the upper-cased word. Inside FROM these words set AFTER_JOIN_MODIFIER and
     * are never recorded as table names.
     */
    private static final Set<String> JOIN_MODIFIER_KW =
            Set.of("LEFT", "RIGHT", "INNER", "OUTER", "CROSS", "FULL", "NATURAL");

    private CaretPositionAnalyzer() {}

    /**
     * Analyze a document prefix ending at the caret. Callers concatenate the editor's text from
     * offset 0 up to the caret offset; the analyzer never looks past the caret.
     */
    public static CaretPosition analyze(String aTextUpToCaret) {
        // Null and empty input both map to the shared prologue default, whose lists are immutable.
        if (aTextUpToCaret == null || aTextUpToCaret.isEmpty()) {
            return DEFAULT;
        }
        // Detect an unterminated string literal (standard-SQL '...' with '' escape) and
        // short-circuit with the INSIDE_STRING_LITERAL position so callers can decide
        // whether to dispatch string-position handlers or leave the document alone.
        int openQuote = openStringLiteralAt(aTextUpToCaret);
        if (openQuote >= 0) {
            return insideStringPosition(aTextUpToCaret, openQuote);
        }

        // Detect an unterminated double-quoted (delimited) identifier; the typed prefix is
        // then the text inside the quotes.
        int openDelim = openDelimitedIdentAt(aTextUpToCaret);
        if (openDelim >= 0) {
            return insideDelimitedIdentPosition(aTextUpToCaret, openDelim);
        }

        // Typed prefix: the trailing run of identifier characters (letters, digits, '_').
        int prefixStart = aTextUpToCaret.length();
        // Walks back over letters, digits and '_'. For "WHERE na" prefixStart lands on 'n' and
        // typedPrefix is "na".
        while (prefixStart > 0 && isIdentChar(aTextUpToCaret.charAt(prefixStart - 1))) {
            prefixStart--;
        }
        String typedPrefix = aTextUpToCaret.substring(prefixStart);

        DottedTail tail = extractDottedTail(aTextUpToCaret, prefixStart);
        StateWalker walker = new StateWalker();
        // The walk stops at the start of the dotted chain, so neither the qualifier nor the typed
        // prefix changes the walker state.
        walker.walk(aTextUpToCaret, 0, tail.startOfChain);
        // The identifier being typed at the caret is not walked; when one is present, the
        // boundary advance moves keyword-adjacent sub-positions into their in-operand form.
        // With an empty prefix the just-walked keyword drives the position.
        boolean caretRightAfterToken = !typedPrefix.isEmpty();
        walker.applyCaretBoundary(caretRightAfterToken);
        ResolvedQualifier resolved = resolveDottedTail(tail, walker.tables());
        // The lists are copied, so the result does not share the walker's mutable lists.
        Scope scope = (walker.tables().isEmpty() && resolved == null) ? Scope.EMPTY
                : new Scope(List.copyOf(walker.tables()), resolved);
        return new CaretPosition(
                walker.clause(), walker.subPosition(),
                walker.lhsColumn(), resolved, scope,
                List.copyOf(walker.selectAliases()),
                List.copyOf(walker.cteTables()),
                /*insideStringLiteral=*/false,
                typedPrefix);
    }

    /**
     * Build the {@link CaretPosition} for an open ``"`` at index {@code aOpenQuote}.
     *
     * <p>Walks the body up to the open quote through {@link StateWalker} so clause / sub-position
     * transitions reflect the surrounding expression. The {@link CaretPosition#typedPrefix}
     * carries the identifier body typed inside the open quote.
     */
    private static CaretPosition insideDelimitedIdentPosition(String aText, int aOpenQuote) {
        StateWalker walker = new StateWalker();
        // The walk ends at the open quote, so the partial identifier itself never reaches the
        // state machine.
        walker.walk(aText, 0, aOpenQuote);
        String typedPrefix = aText.substring(aOpenQuote + 1);
        // Example: text ending in "\"my\"\"co" gives the prefix "my\"co".
        if (typedPrefix.indexOf("\"\"") >= 0) {
            // Unwrap doubled quotes so the prefix doesn't carry escaped pairs into the
            // filter text.
            typedPrefix = typedPrefix.replace("\"\"", "\"");
        }
        // Unlike analyze, this also tests the CTE list. The scope it builds only ever carries
        // walker tables, though.
        Scope scope = (walker.tables().isEmpty() && walker.cteTables().isEmpty())
                ? Scope.EMPTY : new Scope(List.copyOf(walker.tables()), null);
        return new CaretPosition(
                walker.clause(),
                walker.subPosition(),
                walker.lhsColumn(),
                /*qualifier=*/null,
                scope,
                List.copyOf(walker.selectAliases()),
                List.copyOf(walker.cteTables()),
                /*insideStringLiteral=*/false,
                typedPrefix);
    }

    /**
     * Build the {@link CaretPosition} returned for a caret positioned inside an open string
     * literal at index {@code aOpenQuote}. The state-walker advances over the body before
     * the literal so the surrounding clause reflects the expression that opened the literal;
     * the sub-position is always INSIDE_STRING_LITERAL.
     */
    private static CaretPosition insideStringPosition(String aText, int aOpenQuote) {
        StateWalker walker = new StateWalker();
        // The literal body is not walked, so the clause reflects the tokens before the quote.
        walker.walk(aText, 0, aOpenQuote);
        // Recover the column reference left of the literal by forward-scanning the body
        // up to the open quote.
        LhsColumnRef lhs = LhsColumnRef.fromLegacy(columnLhsForwardScanRef(aText, aOpenQuote));
        // The qualifier is always null here. Dotted tails are not extracted inside a literal.
        Scope scope = walker.tables().isEmpty() ? Scope.EMPTY : new Scope(List.copyOf(walker.tables()), null);
        return new CaretPosition(
                walker.clause(),
                SubPosition.INSIDE_STRING_LITERAL,
                lhs,
                /*qualifier=*/null,
                scope,
                List.copyOf(walker.selectAliases()),
                List.copyOf(walker.cteTables()),
                /*insideStringLiteral=*/true,
                /*typedPrefix=*/"");
    }

    // The dotted-tail extractor below walks backward from the typed prefix across at most
    // two dotted qualifier segments (``alias.`` or ``schema.table.``).

    /** The dotted qualifier segments before the typed prefix, plus where the chain starts. */
    private record DottedTail(
            @Nullable String firstSegment,
            @Nullable String secondSegment,
            int startOfChain) {
        static DottedTail empty(int aStartOfChain) {
            return new DottedTail(null, null, aStartOfChain);
        }

        boolean hasFirst() {
            return firstSegment != null;
        }

        boolean hasSecond() {
            return secondSegment != null;
        }
    }

    /**
     * Walk backward from {@code aPrefixStart} (where the typed prefix begins) across up to two
     * dot-terminated identifier segments. The leftmost segment becomes ``firstSegment``, the
     * one after it ``secondSegment``; ``startOfChain`` is the offset the state-walker should
     * stop at (the start of the leftmost segment).
     */
    private static DottedTail extractDottedTail(String aText, int aPrefixStart) {
        // A dot right before the typed prefix means the caret follows a qualifier. For example, in
        // "SELECT u.na" the prefix is "na", the first segment is "u", and the chain starts at the
        // offset of "u".
        if (aPrefixStart != 0 && aText.charAt(aPrefixStart - 1) == '.') {
            int firstDot = aPrefixStart - 1;
            int firstStart = firstDot;
            while (firstStart > 0 && isIdentChar(aText.charAt(firstStart - 1))) {
                firstStart--;
            }
            // Covers text like "( .na" or a leading ".", where no identifier characters come
            // before the dot. The walker then stops at the dot and the tail stays unresolved.
            if (firstStart >= firstDot) {
                // identifier is empty (e.g. trailing dot only); use the dot offset itself
                // as the chain-stop so the walker doesn't read past the bare "."
                return new DottedTail(null, null, firstDot);
            }
            String firstSeg = aText.substring(firstStart, firstDot);
            // Check for an optional second segment in dotted chain.
            if (firstStart > 1 && aText.charAt(firstStart - 1) == '.') {
                int secondDot = firstStart - 1;
                int secondStart = secondDot;
                while (secondStart > 0 && isIdentChar(aText.charAt(secondStart - 1))) {
                    secondStart--;
                }
                // If only a dot precedes the first segment (as in "..t."), the tail keeps the
                // single segment and does not read further left.
                if (secondStart < secondDot) {
                    String secondSeg = aText.substring(secondStart, secondDot);
                    // The arguments are in leftmost-first order. The chain start is moved back so
                    // the walker skips both segments.
                    return new DottedTail(secondSeg, firstSeg, secondStart);
                }
            }
            return new DottedTail(firstSeg, null, firstStart);
        }
        // No dot before the prefix, so the walker runs up to the prefix itself.
        return DottedTail.empty(aPrefixStart);
    }

    /**
     * Resolve the dotted tail against the current FROM scope. A single segment is matched
     * against table aliases and names and falls back to a schema when nothing matches; two
     * segments are read as schema plus alias or table.
     */
    private static @Nullable ResolvedQualifier resolveDottedTail(DottedTail aTail, List<TableRef> aTables) {
        // A null result means the caret has no qualifier. analyze then returns Scope.EMPTY when
        // the table list is also empty.
        if (!aTail.hasFirst()) {
            return null;
        }
        if (aTail.hasSecond()) {
            // Two segments: try schema.alias then schema.table lookups.
            for (TableRef t : aTables) {
                if (t.schemaQualifier() != null
                        && t.schemaQualifier().equalsIgnoreCase(aTail.firstSegment())
                        && (t.memberName().equalsIgnoreCase(aTail.secondSegment())
                        || t.alias().equalsIgnoreCase(aTail.secondSegment()))) {
                    return new ResolvedQualifier(aTail.firstSegment(), aTail.secondSegment(), t.memberName());
                }
            }
            // No scope match; leave memberName null to defer.
            return new ResolvedQualifier(aTail.firstSegment(), aTail.secondSegment(), null);
        }
        // Single segment.
        for (TableRef t : aTables) {
            if (t.alias().equalsIgnoreCase(aTail.firstSegment())
                    || t.memberName().equalsIgnoreCase(aTail.firstSegment())) {
                // The schema comes from the matched table, not from the text, so "u." on "FROM
                // s.users u" yields schema "s".
                return new ResolvedQualifier(t.schemaQualifier(), aTail.firstSegment(), t.memberName());
            }
        }
        // An unmatched single segment is read as a schema, for example "public." with nothing in
        // scope.
        return new ResolvedQualifier(/*schema=*/aTail.firstSegment(), /*alias=*/null, /*memberName=*/null);
    }

    /** Forward state machine — handles clause/sub-position transitions and table-scope tracking. */
    private static final class StateWalker {
        private static boolean isIdentStart(char aCh) {
            return Character.isLetter(aCh) || aCh == '_' ;
        }

        private Clause clause = Clause.PROLOGUE;
        private SubPosition sub = SubPosition.PROLOGUE_START;
        private final List<TableRef> tables = new ArrayList<>();
        private final List<String> selectAliases = new ArrayList<>();
        private final List<String> cteTables = new ArrayList<>();
        /** Current parenthesis nesting depth. Increments on every '(' and decrements on every ')'. */
        private int parenDepth;
        /** Column-reference signal for binary-operator and IN-position completions. */
        private @Nullable LhsColumnRef lhsColumn;
        /** Last operand identifier observed in the current expression. */
        private @Nullable LhsColumnRef pendingOperand;
        /** Last join modifier (LEFT/RIGHT/INNER/OUTER/CROSS/FULL/NATURAL) seen since last JOIN. */
        private @Nullable String pendingJoinModifier;
        /** Schema qualifier of the last accepted table reference. */
        private @Nullable String pendingTableSchema;
        /** Last accepted table reference, for optional alias binding. */
        private @Nullable TableRef pendingTable;
        /** Set true when a FROM or JOIN keyword introduces a new table reference. */
        private boolean expectingTable;
        /** Set true when JOIN is seen; the next table reference moves to AFTER_JOIN_TABLE_NAME. */
        private boolean expectingJoinTarget;
        /** Set true when the scanner advances past any whitespace before reading the next leaf. */
        private boolean trailingWhitespace;

        /**
         * Captured state for the active sub-query frame (innermost first). Pushed when the
         * scanner reads a sub-query open paren, popped when the matching ``)`` arrives.
         *
         * <p>The {@code parenDepthInside} field is the absolute parentheses-nesting depth
         * AFTER the sub-query open paren; clause keywords are only honored while
         * ``parenDepth`` equals the frame's ``parenDepthInside``.
         */
        private record Snapshot(
                Clause clause,
                SubPosition sub,
                int parenDepthInside,
                @Nullable LhsColumnRef lhsColumn,
                @Nullable LhsColumnRef pendingOperand,
                List<TableRef> tables,
                List<String> selectAliases,
                int cteTablesSize,
                @Nullable String pendingJoinModifier,
                @Nullable TableRef pendingTable,
                @Nullable String pendingTableSchema,
                boolean expectingTable,
                boolean expectingJoinTarget,
                boolean trailingWhitespace) {}

        private final Deque<Snapshot> frames = new ArrayDeque<>();

        /**
         * Push the current state and re-enter sub-query mode. The caller has
         * <em>just consumed</em> the open paren of a sub-query — the scanner's
         * ``parenDepth`` recorded after the open-paren advance is the depth the
         * sub-query's own clauses live at.
         */
        private void pushSubqueryFrame() {
            // Tables and aliases are copied, because the live lists are cleared for the sub-query
            // and restored on pop. Only the CTE count is stored, since CTE names from the outer
            // level must stay in the live list.
            frames.push(new Snapshot(
                    clause, sub, parenDepth,
                    lhsColumn, pendingOperand,
                    List.copyOf(tables), List.copyOf(selectAliases),
                    cteTables.size(),
                    pendingJoinModifier, pendingTable, pendingTableSchema,
                    expectingTable, expectingJoinTarget, trailingWhitespace));
            // trailingWhitespace is saved but not reset here. The next token overwrites it anyway.
            clause = Clause.PROLOGUE;
            sub = SubPosition.PROLOGUE_START;
            tables.clear();
            selectAliases.clear();
            lhsColumn = null;
            pendingOperand = null;
            pendingJoinModifier = null;
            pendingTable = null;
            pendingTableSchema = null;
            expectingTable = false;
            expectingJoinTarget = false;
        }

        /**
         * Return {@code true} when the scanner is at the same parenthesis depth as the
         * active sub-query frame's body (or at depth 0 without a frame) — meaning the next
         * recognised keyword belongs to the current query level.
         */
        private boolean atFrameClauseLevel() {
            // With no frame the top level is depth 0. Inside a sub-query it is the depth just
            // after its '('. For "IN (SELECT", that is depth 1.
            return parenDepth == (frames.isEmpty() ? 0 : frames.peek().parenDepthInside());
        }

        /**
         * Restore the enclosing state saved at push, drop CTE names added inside the
         * sub-query, and advance the restored sub-position past the completed sub-query.
         * A FROM/JOIN derived table is published as an opaque ``<subquery>`` entry.
         */
        private void popSubqueryFrame() {
            // Frames are pushed and popped in LIFO order. The caller checks the depth match first,
            // so pop is only reached with a non-empty deque.
            Snapshot s = frames.pop();
            clause = s.clause();
            sub = s.sub();
            lhsColumn = s.lhsColumn();
            pendingOperand = s.pendingOperand();
            tables.clear();
            tables.addAll(s.tables());
            selectAliases.clear();
            selectAliases.addAll(s.selectAliases());
            // Only RESET the cteTables size (drop CTEs the inner frame added). Never grow.
            while (cteTables.size() > s.cteTablesSize()) {
                cteTables.remove(cteTables.size() - 1);
            }
            pendingJoinModifier = s.pendingJoinModifier();
            pendingTable = s.pendingTable();
            pendingTableSchema = s.pendingTableSchema();
            expectingTable = s.expectingTable();
            expectingJoinTarget = s.expectingJoinTarget();
            trailingWhitespace = s.trailingWhitespace();

            // The outer sub must reflect that a sub-query (IN-list, WHERE EXISTS, CTE body,
            // or FROM/JOIN derived table) just completed.
            if (sub == SubPosition.AFTER_IN
                    || sub == SubPosition.AFTER_BINARY_OPERATOR) {
                sub = SubPosition.AFTER_EXPR_OPERAND;
            } else if (sub == SubPosition.AFTER_EXPR_CLAUSE_KEYWORD) {
                sub = SubPosition.AFTER_EXPR_OPERAND;
            } else if (sub == SubPosition.AFTER_CTE_AS) {
                sub = SubPosition.AFTER_CTE_BODY;
            } else if (sub == SubPosition.AFTER_FROM_KEYWORD
                    || sub == SubPosition.AFTER_JOIN_KEYWORD) {
                // Derived table: register a placeholder TableRef with
                // memberName=alias="<subquery>", which does not collide with any real table.
                boolean afterJoin = sub == SubPosition.AFTER_JOIN_KEYWORD;
                // The placeholder uses the same string for name and alias. A later alias such as
                // ") d" then replaces the alias through applyAlias.
                pendingTable = new TableRef(null, "<subquery>", "<subquery>");
                tables.add(pendingTable);
                expectingTable = false;
                expectingJoinTarget = false;
                sub = afterJoin
                        ? SubPosition.AFTER_JOIN_TABLE_NAME
                        : SubPosition.AFTER_FROM_TABLE_NAME;
            }
        }

        Clause clause() { return clause; }
        SubPosition subPosition() { return sub; }
        List<TableRef> tables() { return tables; }
        List<String> selectAliases() { return selectAliases; }
        List<String> cteTables() { return cteTables; }
        @Nullable LhsColumnRef lhsColumn() { return lhsColumn; }

        /** Walk the text in {@code [aFrom, aTo)} body, applying lexer leaf events to the state machine. */
        void walk(String aText, int aFrom, int aTo) {
            int i = aFrom;
            while (i < aTo) {
                char c = aText.charAt(i);
                // ── Whitespace skip ──
                if (Character.isWhitespace(c)) {
                    // Set on any whitespace and cleared by every other token, so it is true only
                    // right after whitespace.
                    trailingWhitespace = true;
                    i++;
                    continue;
                }
                // ── Single-quoted string ──
                if (c == '\'') {
                    // skipQuoted may return the full text length for an unterminated quote, which
                    // can be past aTo. The loop condition still ends the walk.
                    int end = skipQuoted(aText, i);
                    onStringLiteral();
                    i = end;
                    trailingWhitespace = false;
                    continue;
                }
                // ── Double-quoted delimited identifier ──
                if (c == '"') {
                    int end = skipQuoted(aText, i);
                    // The content has doubled quotes unwrapped and is dispatched as a one-part
                    // identifier. An empty upper-case form keeps a quoted word such as "\"FROM\""
                    // out of keyword matching.
                    String content = unwrapDelimited(aText, i, end);
                    onIdentifier(content, "");
                    i = end;
                    trailingWhitespace = false;
                    continue;
                }
                // ── Identifier (possibly dotted, possibly multi-part schema.table.col) ──
                if (isIdentStart(c)) {
                    int start = i;
                    // Stops at aTo, so an identifier cut by the walk boundary is read only up to
                    // that boundary.
                    while (i < aTo && isIdentChar(aText.charAt(i))) {
                        i++;
                    }
                    String first = aText.substring(start, i);
                    String second = null;
                    String third = null;
                    // Greedy extend dotted chain up to three parts (schema.table.col).
                    if (i + 1 < aTo && aText.charAt(i) == '.' && isIdentStart(aText.charAt(i + 1))) {
                        i++; // consume '.'
                        int s2 = i;
                        while (i < aTo && isIdentChar(aText.charAt(i))) {
                            i++;
                        }
                        second = aText.substring(s2, i);
                        // Extend one more part for schema.alias.col / schema.table.col_x.
                        if (i + 1 < aTo && aText.charAt(i) == '.' && isIdentStart(aText.charAt(i + 1))) {
                            i++; // consume '.'
                            int s3 = i;
                            while (i < aTo && isIdentChar(aText.charAt(i))) {
                                i++;
                            }
                            third = aText.substring(s3, i);
                        }
                    }
                    onQualifiedIdentifier(first, second, third);
                    trailingWhitespace = false;
                    continue;
                }
                // ── Numeric literal ──
                if (Character.isDigit(c)) {
                    // Dots are consumed too, so "1.5" and "1.2.3" each count as one literal.
                    while (i < aTo && (Character.isDigit(aText.charAt(i)) || aText.charAt(i) == '.')) {
                        i++;
                    }
                    onNumericLiteral();
                    trailingWhitespace = false;
                    continue;
                }
                // ── Parenthesis ──
                if (c == '(') {
                    // Bump depth first; the frame records the depth inside the paren.
                    parenDepth++;
                    // The look-ahead runs to the full text length rather than aTo, so a "SELECT"
                    // typed after the paren counts even when the walk itself stops earlier.
                    if (looksLikeSubqueryOpener(aText, i + 1, aText.length())) {
                        pushSubqueryFrame();
                    } else {
                        // Non-sub-query paren: in-list (IN_IN_LIST), CTE column list, etc.
                        onOpenParen();
                    }
                    i++;
                    trailingWhitespace = false;
                    continue;
                }
                if (c == ')') {
                    // The pre-decrement depth is compared with the frame's inside depth. At depth
                    // 1 inside "(SELECT ...", the ')' at depth 1 closes the frame.
                    int beforeDepth = parenDepth;
                    // The depth never goes below zero, so extra ')' characters cannot push later
                    // clause keywords out of the top level.
                    if (parenDepth > 0) {
                        parenDepth--;
                    }
                    if (!frames.isEmpty() && frames.peek().parenDepthInside() == beforeDepth) {
                        // The closing paren matches the active frame's body depth, this IS the
                        // sub-query-body close paren. Pop and do NOT emit onCloseParen.
                        popSubqueryFrame();
                    } else {
                        onCloseParen();
                    }
                    i++;
                    trailingWhitespace = false;
                    continue;
                }
                if (c == ',') {
                    onComma();
                    i++;
                    trailingWhitespace = false;
                    continue;
                }
                // Reached for a trailing dot or a dot that is not followed by an identifier start.
                if (c == '.') {
                    // Bare dot (chain-anchor or .N literal); skip without side effects.
                    i++;
                    trailingWhitespace = false;
                    continue;
                }
                // Statement terminator: a literal ';' closes the previous SQL statement.
                // Reset the clause state so the next statement doesn't inherit the previous
                // statement's tables, select aliases or pending fields.
                if (c == ';') {
                    resetToPrologue();
                    i++;
                    trailingWhitespace = false;
                    continue;
                }
                // ── Operator ──
                int opEnd = scanOperator(aText, i, aTo);
                if (opEnd > i) {
                    onOperator();
                    i = opEnd;
                    trailingWhitespace = false;
                    continue;
                }
                // ── Other punctuation (e.g. ':', '::') — skip ──
                i++;
                trailingWhitespace = false;
            }
        }

        /**
         * Dispatch entry for qualified identifiers (1-3 dotted parts).
         * <ul>
         *   <li>A single part goes to {@link #onIdentifier}.</li>
         *   <li>In FROM/JOIN table position ({@code expectingTable}) the first two parts are
         *       taken as schema and table.</li>
         *   <li>Otherwise the chain is a column reference (alias.col, table.col, or
         *       schema.alias.col).</li>
         * </ul>
         */
        private void onQualifiedIdentifier(String aFirst, @Nullable String aSecond, @Nullable String aThird) {
            String upper = aFirst.toUpperCase(Locale.ROOT);
            // Both null means one part. scanOperator chains never yield a second part of null with
            // a non-null third part.
            if (aSecond == null && aThird == null) {
                // Single-part identifier: keyword or plain identifier.
                onIdentifier(aFirst, upper);
                return;
            }
            // Only in a table position does a dotted name become schema.table. A third part, as in
            // "a.b.c" after FROM, is dropped.
            if (clause == Clause.FROM && expectingTable) {
                // FROM / JOIN name position with a dotted name: schema.table.
                onQualifiedTableRef(aFirst, Objects.requireNonNull(aSecond));
                return;
            }
            // Two- or three-part identifier in any other position is a column reference
            // (alias.col, table.col, schema.alias.col, or schema.table.col); the trailing
            // part is the column name.
            String schema = (aThird != null) ? aFirst : null;
            String qualifier = (aThird != null) ? aSecond : aFirst;
            String name = Objects.requireNonNull((aThird != null) ? aThird : aSecond);
            onQualifiedColumnRef(schema, qualifier, name);
        }

        /** Record a possibly schema-qualified table reference in FROM/JOIN position. */
        private void onQualifiedTableRef(@Nullable String aSchema, String aMember) {
            pendingTable = new TableRef(aSchema, aMember, aMember);
            pendingTableSchema = aSchema;
            tables.add(pendingTable);
            expectingTable = false;
            sub = expectingJoinTarget ? SubPosition.AFTER_JOIN_TABLE_NAME : SubPosition.AFTER_FROM_TABLE_NAME;
            expectingJoinTarget = false;
        }

        /**
         * Record a qualified column reference carrying a (schema, qualifier, name) triple.
         * Sets pendingOperand and lhsColumn.
         */
        private void onQualifiedColumnRef(@Nullable String aSchema, @Nullable String aQualifier, String aName) {
            LhsColumnRef ref = new LhsColumnRef(aSchema, aQualifier, aName);
            pendingOperand = ref;
            lhsColumn = ref;
            // In expression clauses the column ref completes an operand.
            if (clause == Clause.WHERE || clause == Clause.HAVING || clause == Clause.FROM) {
                // IN_IN_LIST keeps its position. After BETWEEN it becomes the lower bound. After
                // BETWEEN ... AND, and everywhere else, it becomes a completed operand.
                sub = (sub == SubPosition.IN_IN_LIST) ? sub :
                      (sub == SubPosition.AFTER_BETWEEN) ? SubPosition.AFTER_BETWEEN_LOWER :
                      (sub == SubPosition.AFTER_BETWEEN_AND) ? SubPosition.AFTER_EXPR_OPERAND :
                      SubPosition.AFTER_EXPR_OPERAND;
            } else if (clause == Clause.SELECT
                    && (sub == SubPosition.AFTER_SELECT_KEYWORD || sub == SubPosition.AFTER_DISTINCT)) {
                sub = SubPosition.AFTER_SELECT_EXPR;
            }
        }

        /** Dispatch the leaf identifier. */
        private void onIdentifier(String aWord, String aUpper) {
            // Set-operator detection: ``UNION/INTERSECT/EXCEPT`` resets the scanner to a
            // fresh prologue, signaling that the next SELECT/WITH starts a new query. The
            // optional ``ALL`` modifier is absorbed. Only honored at the frame's clause
            // level — set-operators nested inside deeper parens must not reset.
            if (atFrameClauseLevel()) {
                if (aUpper.equals("UNION") || aUpper.equals("INTERSECT") || aUpper.equals("EXCEPT")) {
                    resetToPrologue();
                    sub = SubPosition.AFTER_SET_OPERATOR;
                    return;
                }
                // Only ALL directly after the set operator is absorbed. Elsewhere ALL falls
                // through to clause dispatch.
                if (aUpper.equals("ALL") && (sub == SubPosition.AFTER_SET_OPERATOR)) {
                    // Keep AFTER_SET_OPERATOR; the next recognised keyword arms the new query.
                    return;
                }
            }
            // Keyword transitions take priority over clause-body dispatch.
            //
            // Clause-boundary keywords (SELECT/FROM/WHERE/etc) dispatch ONLY at the frame's
            // clause level, so a keyword inside a non-sub-query paren does NOT reset the
            // scope; it falls through to clause-body dispatch.
            if (atFrameClauseLevel()) {
                // WITH counts only in the prologue. A WITH later in the statement is passed to
                // clause-body dispatch.
                if (aUpper.equals("WITH") && clause == Clause.PROLOGUE) {
                    clause = Clause.WITH;
                    sub = SubPosition.AFTER_WITH_KEYWORD;
                    return;
                }
                // SELECT resets only the pending operand. Tables and LHS column from earlier
                // clauses stay until a reset or frame boundary.
                if (aUpper.equals("SELECT")) {
                    clause = Clause.SELECT;
                    sub = SubPosition.AFTER_SELECT_KEYWORD;
                    resetExpressionState();
                    return;
                }
                // The table list is not cleared here. A second FROM at the same level adds to the
                // existing tables.
                if (aUpper.equals("FROM")) {
                    clause = Clause.FROM;
                    sub = SubPosition.AFTER_FROM_KEYWORD;
                    expectingTable = true;
                    return;
                }
                if (aUpper.equals("WHERE")) {
                    clause = Clause.WHERE;
                    sub = SubPosition.AFTER_EXPR_CLAUSE_KEYWORD;
                    resetExpressionState();
                    return;
                }
                // The following BY is swallowed by onIdentifierInGroupBy only while the position
                // is still AFTER_GROUP_BY_KEYWORD.
                if (aUpper.equals("GROUP")) {
                    // GROUP transitions immediately; the following BY is absorbed.
                    clause = Clause.GROUP_BY;
                    sub = SubPosition.AFTER_GROUP_BY_KEYWORD;
                    return;
                }
                if (aUpper.equals("HAVING")) {
                    clause = Clause.HAVING;
                    sub = SubPosition.AFTER_EXPR_CLAUSE_KEYWORD;
                    resetExpressionState();
                    return;
                }
                if (aUpper.equals("ORDER")) {
                    clause = Clause.ORDER_BY;
                    sub = SubPosition.AFTER_ORDER_BY_KEYWORD;
                    return;
                }
                if (aUpper.equals("LIMIT")) {
                    clause = Clause.LIMIT_OFFSET;
                    sub = SubPosition.AFTER_LIMIT_KEYWORD;
                    return;
                }
                if (aUpper.equals("OFFSET")) {
                    clause = Clause.LIMIT_OFFSET;
                    sub = SubPosition.AFTER_OFFSET_KEYWORD;
                    return;
                }
                // FETCH FIRST <N> ROWS ONLY is the ISO equivalent of LIMIT N.
                if (aUpper.equals("FETCH")) {
                    clause = Clause.LIMIT_OFFSET;
                    sub = SubPosition.AFTER_LIMIT_KEYWORD;
                    return;
                }
            }

            // Within-clause identifier dispatch driven by current clause and sub.
            switch (clause) {
                case WITH -> onIdentifierInWith(aWord, aUpper);
                case SELECT -> onIdentifierInSelect(aWord, aUpper);
                case FROM -> onIdentifierInFrom(aWord, aUpper);
                case WHERE, HAVING -> onIdentifierInExpr(aWord, aUpper);
                case GROUP_BY -> onIdentifierInGroupBy(aWord, aUpper);
                case ORDER_BY -> onIdentifierInOrderBy(aWord, aUpper);
                case LIMIT_OFFSET -> onIdentifierInLimit(aWord, aUpper);
                default -> { /* PROLOGUE: absorb */ }
            }
        }

        private void onIdentifierInWith(String aWord, String aUpper) {
            // AS is accepted after the name or after the column list, so "WITH c AS" and "WITH
            // c(x) AS" both reach AFTER_CTE_AS.
            if ("AS".equals(aUpper) && (sub == SubPosition.AFTER_CTE_NAME || sub == SubPosition.AFTER_CTE_COLUMN_LIST)) {
                sub = SubPosition.AFTER_CTE_AS;
                return;
            }
            // Only the first identifier after WITH, or after a ',' between CTEs, is recorded as a
            // name. Keywords such as RECURSIVE would be recorded too.
            if (sub == SubPosition.AFTER_WITH_KEYWORD) {
                cteTables.add(aWord);
                sub = SubPosition.AFTER_CTE_NAME;
            }
        }

        private void onIdentifierInSelect(String aWord, String aUpper) {
            if ("DISTINCT".equals(aUpper) && sub == SubPosition.AFTER_SELECT_KEYWORD) {
                sub = SubPosition.AFTER_DISTINCT;
                return;
            }
            if ("AS".equals(aUpper) && sub == SubPosition.AFTER_SELECT_EXPR) {
                sub = SubPosition.AFTER_SELECT_AS;
                return;
            }
            switch (sub) {
                // The first item sets the pending operand but not lhsColumn, so SELECT items never
                // drive operator completions.
                case AFTER_SELECT_KEYWORD, AFTER_DISTINCT -> {
                    sub = SubPosition.AFTER_SELECT_EXPR;
                    pendingOperand = new LhsColumnRef(null, null, aWord);
                }
                // Every further bare word after an expression is recorded as an alias, without
                // changing the position.
                case AFTER_SELECT_EXPR -> {
                    // Implicit alias (`expr alias`) or just the next column-alias in a list.
                    selectAliases.add(aWord);
                }
                case AFTER_SELECT_AS -> {
                    selectAliases.add(aWord);
                    sub = SubPosition.AFTER_SELECT_EXPR;
                }
                default -> { /* other sub-positions: ignore */ }
            }
        }

        private void onIdentifierInFrom(String aWord, String aUpper) {
            // Modifiers and JOIN/ON/USING are matched before the table slot, so "FROM left" is
            // read as a modifier and not as a table.
            if (JOIN_MODIFIER_KW.contains(aUpper)) {
                pendingJoinModifier = aUpper;
                sub = SubPosition.AFTER_JOIN_MODIFIER;
                return;
            }
            if ("JOIN".equals(aUpper)) {
                pendingJoinModifier = null;
                expectingTable = true;
                expectingJoinTarget = true;
                sub = SubPosition.AFTER_JOIN_KEYWORD;
                return;
            }
            if ("ON".equals(aUpper)) {
                sub = SubPosition.AFTER_ON_KEYWORD;
                resetExpressionState();
                return;
            }
            if ("USING".equals(aUpper)) {
                sub = SubPosition.AFTER_USING_KEYWORD;
                return;
            }
            // The table name is the only entry that consumes expectingTable. JOIN sets it again
            // together with expectingJoinTarget.
            if (expectingTable) {
                // A bare table name without schema qualifier.
                pendingTable = new TableRef(null, aWord, aWord);
                pendingTableSchema = null;
                tables.add(pendingTable);
                expectingTable = false;
                sub = expectingJoinTarget ? SubPosition.AFTER_JOIN_TABLE_NAME : SubPosition.AFTER_FROM_TABLE_NAME;
                expectingJoinTarget = false;
                return;
            }
            // AS after a table name splits on whether the last table came from a JOIN. Any other
            // position falls back to AFTER_FROM_AS.
            if ("AS".equals(aUpper)) {
                sub = (sub == SubPosition.AFTER_JOIN_TABLE_NAME) ? SubPosition.AFTER_JOIN_AS : SubPosition.AFTER_FROM_AS;
                return;
            }
            if (sub == SubPosition.AFTER_FROM_AS || sub == SubPosition.AFTER_JOIN_AS) {
                applyAlias(aWord);
                sub = (sub == SubPosition.AFTER_FROM_AS)
                        ? SubPosition.AFTER_FROM_TABLE_ALIAS
                        : SubPosition.AFTER_JOIN_TABLE_ALIAS;
                return;
            }
            // "FROM users u" arrives here with "u". A third bare word after the alias is not
            // handled by these branches.
            if (sub == SubPosition.AFTER_FROM_TABLE_NAME || sub == SubPosition.AFTER_JOIN_TABLE_NAME) {
                // Implicit alias like `FROM users u`.
                applyAlias(aWord);
                sub = (sub == SubPosition.AFTER_FROM_TABLE_NAME)
                        ? SubPosition.AFTER_FROM_TABLE_ALIAS
                        : SubPosition.AFTER_JOIN_TABLE_ALIAS;
                return;
            }
            // First identifier after ON: a column reference.
            if (sub == SubPosition.AFTER_ON_KEYWORD) {
                sub = SubPosition.AFTER_ON_EXPR_OPERAND;
                pendingOperand = new LhsColumnRef(null, null, aWord);
                lhsColumn = pendingOperand;
                return;
            }
            // A column reference inside an expression-clause position.
            if (isExpressionSub(sub)) {
                onIdentifierInExpr(aWord, aUpper);
            }
        }

        /**
         * Logical group of expression-position sub states — sub states within
         * WHERE/HAVING/FROM-ON where identifiers are handled as expression tokens.
         */
        private static boolean isExpressionSub(SubPosition aSub) {
            return switch (aSub) {
                case IN_ON_EXPR_OPERAND_START, AFTER_ON_EXPR_OPERAND, AFTER_EXPR_CLAUSE_KEYWORD,
                        IN_EXPR_OPERAND, AFTER_EXPR_OPERAND, AFTER_BINARY_OPERATOR,
                        AFTER_IS, AFTER_IS_NOT, AFTER_OPERAND_NOT,
                        AFTER_LIKE, AFTER_IN,
                        IN_IN_LIST, AFTER_BETWEEN, AFTER_BETWEEN_LOWER, AFTER_BETWEEN_AND -> true;
                default -> false;
            };
        }

        /**
         * Records are immutable, so the last entry is replaced. With no pending table, for example
         * right after a reset, the alias is dropped.
         */
        private void applyAlias(String aAlias) {
            if (pendingTable != null && !tables.isEmpty()) {
                TableRef last = tables.remove(tables.size() - 1);
                TableRef replaced = new TableRef(last.schemaQualifier(), last.memberName(), aAlias);
                tables.add(replaced);
                pendingTable = replaced;
            }
        }

        private void onIdentifierInExpr(String aWord, String aUpper) {
            switch (aUpper) {
                case "AND", "OR" -> {
                    // BETWEEN <lo> AND <hi>: the AND right after the lower operand belongs to
                    // BETWEEN; any other AND/OR starts a new boolean term.
                    if ("AND".equals(aUpper) && sub == SubPosition.AFTER_BETWEEN_LOWER) {
                        sub = SubPosition.AFTER_BETWEEN_AND;
                        return;
                    }
                    // A new boolean term clears both operand fields, so the LHS column from "a =
                    // 1" does not carry into "AND b".
                    sub = SubPosition.AFTER_EXPR_CLAUSE_KEYWORD;
                    pendingOperand = null;
                    lhsColumn = null;
                }
                case "NOT" -> {
                    // NOT after an operand, as in "x NOT IN", differs from IS NOT. A NOT in any
                    // other position leaves the position unchanged.
                    if (sub == SubPosition.AFTER_EXPR_OPERAND || sub == SubPosition.AFTER_ON_EXPR_OPERAND) {
                        sub = SubPosition.AFTER_OPERAND_NOT;
                    } else if (sub == SubPosition.AFTER_IS) {
                        sub = SubPosition.AFTER_IS_NOT;
                    }
                }
                // IS sets AFTER_IS in any position, even with no operand before it.
                case "IS" -> sub = SubPosition.AFTER_IS;
                case "NULL" -> {
                    if (sub == SubPosition.AFTER_IS || sub == SubPosition.AFTER_IS_NOT) {
                        sub = SubPosition.AFTER_EXPR_OPERAND;
                    } else {
                        // Treat bare NULL as a literal operand.
                        sub = SubPosition.AFTER_EXPR_OPERAND;
                    }
                }
                case "LIKE" -> sub = SubPosition.AFTER_LIKE;
                case "IN" -> sub = SubPosition.AFTER_IN;
                case "BETWEEN" -> sub = SubPosition.AFTER_BETWEEN;
                default -> {
                    // Identifier following a BETWEEN: this is the lower operand.
                    if (sub == SubPosition.AFTER_BETWEEN) {
                        sub = SubPosition.AFTER_BETWEEN_LOWER;
                        pendingOperand = new LhsColumnRef(null, null, aWord);
                        return;
                    }
                    // Identifier following BETWEEN-AND: the upper operand completes the
                    // BETWEEN predicate.
                    if (sub == SubPosition.AFTER_BETWEEN_AND) {
                        sub = SubPosition.AFTER_EXPR_OPERAND;
                        pendingOperand = new LhsColumnRef(null, null, aWord);
                        return;
                    }
                    // Identifier inside an IN list: inside-list elements are constants,
                    // not column references.
                    if (sub == SubPosition.IN_IN_LIST) {
                        return;
                    }
                    // Identifier immediately following IN — most commonly a function-call
                    // marker; suppress LHS publication.
                    if (sub == SubPosition.AFTER_IN) {
                        return;
                    }
                    // Inside FROM the operand keeps the ON form, so the caret boundary can turn it
                    // into IN_ON_EXPR_OPERAND_START.
                    sub = (clause == Clause.FROM) ? SubPosition.AFTER_ON_EXPR_OPERAND : SubPosition.AFTER_EXPR_OPERAND;
                    pendingOperand = new LhsColumnRef(null, null, aWord);
                    lhsColumn = pendingOperand;
                }
            }
        }

        private void onIdentifierInGroupBy(String aWord, String aUpper) {
            if (sub == SubPosition.AFTER_GROUP_BY_KEYWORD && "BY".equals(aUpper)) {
                return;
            }
            // Every word except the first BY counts as a column, including words like ASC inside
            // GROUP BY.
            sub = SubPosition.AFTER_GROUP_BY_COLUMN;
        }

        private void onIdentifierInOrderBy(String aWord, String aUpper) {
            if (sub == SubPosition.AFTER_ORDER_BY_KEYWORD && "BY".equals(aUpper)) {
                return;
            }
            // The direction is matched case-insensitively on the upper-cased word. A ',' then
            // returns to AFTER_ORDER_BY_KEYWORD for the next column.
            if ("ASC".equals(aUpper) || "DESC".equals(aUpper)) {
                sub = SubPosition.AFTER_ORDER_BY_DIRECTION;
                return;
            }
            sub = SubPosition.AFTER_ORDER_BY_COLUMN;
        }

        private void onIdentifierInLimit(String aWord, String aUpper) {
            // Identifiers in LIMIT/OFFSET are ignored and don't update state.
        }

        private void onOperator() {
            switch (clause) {
                // In the select list an operator restarts the item, so "a + " behaves like a fresh
                // SELECT position.
                case SELECT -> sub = SubPosition.AFTER_SELECT_KEYWORD;
                case FROM, WHERE, HAVING -> sub = SubPosition.AFTER_BINARY_OPERATOR;
                default -> { /* operators elsewhere don't update state */ }
            }
        }

        private void onComma() {
            // Commas are clause-level separators ONLY at the frame's clause level. A comma
            // inside a deeper paren (e.g. an IN list) stays inside the paren's semantics.
            if (!atFrameClauseLevel()) {
                // After an operand, the comma starts the next list element.
                if (sub == SubPosition.AFTER_EXPR_OPERAND) {
                    sub = SubPosition.IN_IN_LIST;
                }
                return;
            }
            switch (clause) {
                case WITH -> {
                    // A ',' counts only after a full CTE body. Commas inside a column list are at
                    // a deeper paren level and never reach here.
                    if (sub == SubPosition.AFTER_CTE_BODY) {
                        sub = SubPosition.AFTER_WITH_KEYWORD;
                    }
                }
                case SELECT -> sub = SubPosition.AFTER_SELECT_KEYWORD;
                // "FROM a, b" sets the table slot again, so "b" becomes a second table.
                case FROM -> {
                    expectingTable = true;
                    sub = SubPosition.AFTER_FROM_KEYWORD;
                }
                case GROUP_BY -> sub = SubPosition.AFTER_GROUP_BY_KEYWORD;
                case ORDER_BY -> sub = SubPosition.AFTER_ORDER_BY_KEYWORD;
                default -> { /* ignore in other clauses */ }
            }
        }

        private void onOpenParen() {
            // Only parens after IN or after a CTE name change state. Function-call parens leave
            // the position as it was.
            if (sub == SubPosition.AFTER_IN) {
                sub = SubPosition.IN_IN_LIST;
            } else if (clause == Clause.WITH && sub == SubPosition.AFTER_CTE_NAME) {
                sub = SubPosition.IN_CTE_COLUMN_LIST;
            }
        }

        private void onCloseParen() {
            // This closes a non-sub-query paren. A value list such as "IN (1, 2)" completes an
            // operand here.
            if (sub == SubPosition.IN_IN_LIST) {
                sub = SubPosition.AFTER_EXPR_OPERAND;
            } else if (sub == SubPosition.IN_CTE_COLUMN_LIST) {
                sub = SubPosition.AFTER_CTE_COLUMN_LIST;
            }
        }

        private void onStringLiteral() {
            // After a string literal, mark operand. After `=` or LIKE, advance to operand.
            switch (sub) {
                // A literal after '=' or LIKE completes the operand. A literal right after WHERE
                // leaves the position unchanged.
                case AFTER_BINARY_OPERATOR, AFTER_LIKE -> sub = SubPosition.AFTER_EXPR_OPERAND;
                case AFTER_BETWEEN -> sub = SubPosition.AFTER_BETWEEN_LOWER;
                case AFTER_BETWEEN_AND -> sub = SubPosition.AFTER_EXPR_OPERAND;
                default -> { /* no-op */ }
            }
        }

        private void onNumericLiteral() {
            switch (sub) {
                case AFTER_BINARY_OPERATOR -> sub = SubPosition.AFTER_EXPR_OPERAND;
                case AFTER_BETWEEN -> sub = SubPosition.AFTER_BETWEEN_LOWER;
                case AFTER_BETWEEN_AND -> sub = SubPosition.AFTER_EXPR_OPERAND;
                // LIMIT and OFFSET accept only numeric values to move forward, so a bind marker
                // like "?" leaves the keyword position.
                case AFTER_LIMIT_KEYWORD -> sub = SubPosition.AFTER_LIMIT_VALUE;
                case AFTER_OFFSET_KEYWORD -> sub = SubPosition.AFTER_OFFSET_VALUE;
                default -> { /* no-op */ }
            }
        }

        /**
         * lhsColumn is left as it is, so an LHS from earlier in the statement remains visible
         * after SELECT or ON.
         */
        private void resetExpressionState() {
            pendingOperand = null;
        }

        /**
         * Reset the scanner to a fresh prologue state. Called on a set-operator keyword
         * (``UNION``/``INTERSECT``/``EXCEPT``) at clause level and on a ``;`` statement
         * terminator.
         */
        private void resetToPrologue() {
            // cteTables is not cleared, so CTE names survive a UNION or a ';' at the same level.
            clause = Clause.PROLOGUE;
            sub = SubPosition.PROLOGUE_START;
            tables.clear();
            selectAliases.clear();
            resetExpressionState();
            expectingTable = false;
            expectingJoinTarget = false;
            pendingJoinModifier = null;
            pendingTable = null;
            pendingTableSchema = null;
            lhsColumn = null;
        }

        /**
         * Apply the caret-boundary advance: when the caret sits directly after a typed
         * identifier that was not walked, move the SELECT-list, ON and WHERE/HAVING
         * keyword-adjacent sub-positions to their in-operand counterparts. With no typed
         * prefix the sub-position stays untouched.
         */
        void applyCaretBoundary(boolean aCaretRightAfterToken) {
            // This runs only for a non-empty typed prefix. The walk has already stopped before
            // that prefix.
            if (!aCaretRightAfterToken) {
                return;
            }
            switch (sub) {
                case AFTER_SELECT_KEYWORD, AFTER_DISTINCT,
                     AFTER_SELECT_EXPR, AFTER_SELECT_AS ->
                        sub = SubPosition.IN_SELECT_EXPR;
                case AFTER_ON_KEYWORD, AFTER_ON_EXPR_OPERAND ->
                        sub = SubPosition.IN_ON_EXPR_OPERAND_START;
                case AFTER_EXPR_CLAUSE_KEYWORD ->
                        sub = SubPosition.IN_EXPR_OPERAND;
                // Positions such as AFTER_BINARY_OPERATOR keep their walker value even with a
                // prefix typed.
                default -> { /* keep walker sub — no boundary advance applies */ }
            }
        }

        /**
         * Returns {@code true} when the text at {@code [aFrom, aDocEnd)} starts with the
         * {@code SELECT} keyword (possibly preceded by whitespace), or when the rest of the
         * text is a strict, letters-only prefix of {@code SELECT} (the user is still typing
         * the keyword, e.g. ``FROM (se``). Case-insensitive.
         */
        private static boolean looksLikeSubqueryOpener(String aText, int aFrom, int aDocEnd) {
            // aFrom is just past the '('. For "FROM ( select" the whitespace is skipped first.
            int i = aFrom;
            // Skip leading whitespace.
            while (i < aDocEnd && Character.isWhitespace(aText.charAt(i))) {
                i++;
            }
            // Full-keyword match: a complete ``SELECT`` followed by delimiter or end of text.
            if (i + KW_SELECT.length() <= aDocEnd
                    && aText.regionMatches(true, i, KW_SELECT, 0, KW_SELECT.length())
                    && (i + KW_SELECT.length() == aDocEnd || !isIdentChar(aText.charAt(i + KW_SELECT.length())))) {
                return true;
            }
            // Partial-prefix match: a non-empty run of letters reaching the end of the text
            // that is a strict prefix of ``SELECT``.
            int start = i;
            while (i < aDocEnd && Character.isLetter(aText.charAt(i))) {
                i++;
            }
            // The run of letters has to reach the end of the text, so "(se" matches but "(se x"
            // and "(sel1" do not. "SELECT" itself is excluded by the strict-length check.
            if (i == aDocEnd && i > start) {
                String word = aText.substring(start, i).toUpperCase(Locale.ROOT);
                return word.length() < KW_SELECT.length() && KW_SELECT.startsWith(word);
            }
            return false;
        }

        /**
         * Scan an operator starting at {@code aFrom}. Returns the index AFTER the
         * recognized operator, or {@code aFrom} if the character is not a known operator start.
         * Recognized multi-char forms: {@code <>}, {@code <=}, {@code >=}, {@code !=}.
         * Single-char operators: {@code = < > + - * / %}.
         */
        private static int scanOperator(String aText, int aFrom, int aTo) {
            char c = aText.charAt(aFrom);
            return switch (c) {
                case '<' -> {
                    // "<>" and "<=" are two characters long. A lone '<' at the walk boundary is
                    // one character long.
                    if (aFrom + 1 < aTo && (aText.charAt(aFrom + 1) == '=' || aText.charAt(aFrom + 1) == '>')) {
                        yield aFrom + 2;
                    }
                    yield aFrom + 1;
                }
                case '>' -> {
                    if (aFrom + 1 < aTo && aText.charAt(aFrom + 1) == '=') {
                        yield aFrom + 2;
                    }
                    yield aFrom + 1;
                }
                case '!' -> {
                    if (aFrom + 1 < aTo && aText.charAt(aFrom + 1) == '=') {
                        yield aFrom + 2;
                    }
                    // Returning aFrom signals "not an operator", and the caller then skips the '!'
                    // as punctuation.
                    yield aFrom;
                }
                case '=' -> aFrom + 1;
                case '+', '-', '*', '/', '%' -> aFrom + 1;
                default -> aFrom;
            };
        }

        /** Skip past a single-quoted string or double-quoted identifier body. */
        private static int skipQuoted(String aText, int aFrom) {
            char quote = aText.charAt(aFrom);
            int i = aFrom + 1;
            int n = aText.length();
            while (i < n) {
                char c = aText.charAt(i);
                // A doubled quote stays inside the body. Example: "'it''s'" ends after the last
                // quote.
                if (c == quote) {
                    // ANSI-SQL escape: doubled quote means literal quote within the body.
                    if (i + 1 < n && aText.charAt(i + 1) == quote) {
                        i += 2;
                        continue;
                    }
                    return i + 1;
                }
                i++;
            }
            // An unterminated quote consumes to the end of the text, not to the walk limit.
            return n;
        }

        private static String unwrapDelimited(String aText, int aStart, int aEnd) {
            // ``aStart`` is the open-quote position; ``aEnd`` is the position one past the
            // close-quote (or ``aText.length()`` when the body is unterminated).
            int contentStart = aStart + 1;
            int contentEnd = aEnd;
            // The closing quote is stripped only when it is present. For an unterminated body the
            // last character is kept.
            if (contentEnd > contentStart && aText.charAt(contentEnd - 1) == '"') {
                contentEnd--;
            }
            // Replace doubled-quote escapes with a single quote so the consumer can match
            // identifiers like ``"my""col"`` against the column name ``my"col``.
            String raw = aText.substring(contentStart, contentEnd);
            return (raw.indexOf("\"\"") < 0) ? raw : raw.replace("\"\"", "\"");
        }
    }

    /**
     * Scan {@code aText} for an unterminated delimited identifier. Returns the position of the
     * unmatched open quote, or -1 if all delimited identifiers are balanced. Doubled ``""``
     * inside an open identifier is treated as an escaped literal quote and does not toggle the
     * in-identifier state.
     */
    static int openDelimitedIdentAt(String aText) {
        int openAt = -1;
        int i = 0;
        int n = aText.length();
        // Skip while inside a single-quoted string literal so ``"`` inside a literal does
        // not toggle the delim-ident state. Doubled ``''`` inside the literal stays as a
        // literal quote.
        boolean inString = false;
        while (i < n) {
            char c = aText.charAt(i);
            // Inside a single-quoted literal, '"' is ignored. An escaped "''" pair is skipped so
            // that it does not close the literal.
            if (inString) {
                if (c == '\'') {
                    if (i + 1 < n && aText.charAt(i + 1) == '\'') { i += 2; continue; }
                    inString = false;
                }
                i++;
                continue;
            }
            if (c == '\'') { inString = true; i++; continue; }
            if (c == '"') {
                // Once an identifier is open, a second '"' either escapes (a pair) or closes it.
                // The next '"' can then open a new one.
                if (openAt < 0) {
                    openAt = i;
                } else if (i + 1 < n && aText.charAt(i + 1) == '"') {
                    // Escaped ``""`` inside an open identifier: stay open, advance past pair.
                    i += 2;
                    continue;
                } else {
                    openAt = -1;
                }
            }
            i++;
        }
        return openAt;
    }

    /**
     * Scan {@code aText} for an unterminated single-quoted string literal. Returns the
     * position of the unmatched open quote, or -1 if all literals are balanced.
     * Doubled {@code ''} is treated as an escaped quote and does not toggle state.
     */
    static int openStringLiteralAt(String aText) {
        int openAt = -1;
        int i = 0;
        int n = aText.length();
        while (i < n) {
            char c = aText.charAt(i);
            // Only single quotes are tracked here. Apostrophes inside a double-quoted identifier
            // count as literal quotes.
            if (c == '\'') {
                if (openAt < 0) {
                    openAt = i;
                } else if (i + 1 < n && aText.charAt(i + 1) == '\'') {
                    // Escaped ``''`` inside an open string: stay open but skip past pair.
                    i += 2;
                    continue;
                } else {
                    openAt = -1;
                }
            }
            i++;
        }
        return openAt;
    }

    /**
     * Walk forward through {@code aText} until ``aLimit`` (exclusive) and return the last
     * non-reserved identifier, with its dotted qualifier if it was written as ``qualifier.name``.
     * Used when the caret sits inside an active string literal; quoted sections before the
     * limit are skipped.
     */
    static @Nullable ColumnRef columnLhsForwardScanRef(String aText, int aLimit) {
        String lastIdent = null;
        String prevIdent = null;
        boolean lastDotted = false;
        boolean prevWasDot = false;
        boolean inString = false;
        char stringQuote = 0;
        int i = 0;
        while (i < aLimit) {
            char c = aText.charAt(i);
            if (inString) {
                if (c == stringQuote) {
                    // The look-ahead for a doubled quote uses the full text length, so a pair that
                    // straddles aLimit still counts as an escape.
                    if (i + 1 < aText.length() && aText.charAt(i + 1) == stringQuote) {
                        i += 2;
                        continue;
                    }
                    inString = false;
                }
                i++;
                continue;
            }
            // Double-quoted identifiers are skipped like literals, so a quoted column left of the
            // literal is never returned.
            if (c == '\'' || c == '"') {
                inString = true;
                stringQuote = c;
                i++;
                prevWasDot = false;
                continue;
            }
            if (isIdentChar(c)) {
                int start = i;
                while (i < aLimit && isIdentChar(aText.charAt(i))) {
                    i++;
                }
                String word = aText.substring(start, i);
                // Reserved words are ignored entirely. They do not reset prevWasDot or replace the
                // previous identifier.
                if (FORWARD_SCAN_RESERVED.contains(word.toUpperCase(Locale.ROOT))) {
                    // Reserved keywords are not column names and are skipped; the check is
                    // case-insensitive.
                } else if (prevWasDot && lastIdent != null) {
                    prevIdent = lastIdent;
                    lastIdent = word;
                    lastDotted = true;
                } else {
                    // A word without a preceding dot clears the earlier qualifier.
                    prevIdent = null;
                    lastIdent = word;
                    lastDotted = false;
                }
                prevWasDot = false;
                continue;
            }
            if (c == '.') {
                prevWasDot = true;
                i++;
                continue;
            }
            // Operators and other punctuation break a dotted chain, but whitespace does not, so
            // "t. col" still counts as qualified.
            if (!Character.isWhitespace(c)) {
                prevWasDot = false;
            }
            i++;
        }
        if (lastIdent == null) {
            return null;
        }
        return new ColumnRef(lastDotted ? prevIdent : null, lastIdent);
    }

    /**
     * Reserved keywords skipped by the forward-scan tail extraction; they are not column
     * references.
     */
    private static final Set<String> FORWARD_SCAN_RESERVED = Set.of(
            KW_SELECT, "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL",
            "LIKE", "BETWEEN", "ORDER", "BY", "ASC", "DESC",
            "JOIN"
    );

    /**
     * Unicode letters and digits count, and '$' does not. Both the prefix scan and the walker use
     * this same rule.
     */
    private static boolean isIdentChar(char aCh) {
        return Character.isLetterOrDigit(aCh) || aCh == '_';
    }
}
