package net.ralsania.dataviewer.ui.sql;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.sql.CaretPositionAnalyzer.SubPosition;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.jspecify.annotations.Nullable;

/// Schema-aware completion for the SQL editor.
///
/// The text before the caret is classified by [CaretPositionAnalyzer]; the
/// resulting [CaretPositionAnalyzer.SubPosition] selects both the identifier
/// tier (tables / columns / values / functions) and the keywords allowed there.
///
/// - **Column completions.** Columns of the tables in scope are offered with
///   HTML details (name, label, type, source table). A bare name present in
///   more than one table inserts as `alias.column` to disambiguate.
/// - **Functions.** Offered alongside columns and, outside string literals,
///   alongside values.
/// - **`*`.** Offered after `SELECT` / `SELECT DISTINCT` only.
/// - **Cache misses.** When the column / value cache misses, the popup shows a
///   "Loading…" placeholder and completion is re-issued once the load finishes.
public final class SqlCompletionProvider extends DefaultCompletionProvider {
  private static final System.Logger LOGGER = System.getLogger(SqlCompletionProvider.class.getName());

  private static final String ICON_FILTER_OTHER = "filter-other";

  private static final String ICON_FILTER_IN = "filter-in";

  private static final String KIND_TABLE = "table";

  private static final String HTML_BOLD_OPEN = "<html><b>";

  private static final String HTML_BOLD_CLOSE = "</b>";

  private static final String HTML_DASH_SEPARATOR = " — ";

  private static final String KW_LIMIT = "LIMIT";

  private static final String KW_HAVING = "HAVING";

  private static final String KW_ORDER_BY = "ORDER BY";

  private static final String KW_GROUP_BY = "GROUP BY";

  private static final String KW_WHERE = "WHERE";

  private static final String KW_FETCH = "FETCH";

  private static final String KW_UNION = "UNION";

  private static final String KW_LEFT_JOIN = "LEFT JOIN";

  private static final String KW_RIGHT_JOIN = "RIGHT JOIN";

  private static final String KW_INNER_JOIN = "INNER JOIN";

  private static final String KW_FULL_JOIN = "FULL JOIN";

  private static final String KW_CROSS_JOIN = "CROSS JOIN";

  private static final String KW_NATURAL_JOIN = "NATURAL JOIN";

  private static final String KW_NULLS_FIRST = "NULLS FIRST";

  private static final String KW_NULLS_LAST = "NULLS LAST";

  private static final String KW_UNION_ALL = "UNION ALL";

  /// Keyword input-text + summary table. Entries with an [KeywordEntry#iconName]
  /// render the icon [IconRegistry] resolves for that name in the popup.
  /// The same input text may appear more than once with different replacements
  /// (e.g. `IS` is both a standalone keyword and the start of `IS NULL` /
  /// `IS NOT NULL`).
  static final List<KeywordEntry> KEYWORDS =
      List.of(
          new KeywordEntry("SELECT", "SELECT", "select clause", "Begins a query. Followed by <code>*</code> or a column list.", null),
          new KeywordEntry("WITH", "WITH", "CTE clause", "Begins a common-table-expression declaration.", null),
          new KeywordEntry("DISTINCT", "DISTINCT", "deduplication", "Removes duplicate result rows.", null),
          new KeywordEntry("AS", "AS", "alias marker", "Introduces a column or table alias.", null),
          new KeywordEntry("FROM", "FROM", "source-table clause", "Names the table to read rows from.", null),
          new KeywordEntry("JOIN", "JOIN", "join clause", "Combines rows from two tables based on a related column.", null),
          new KeywordEntry("LEFT", "LEFT", "left-join modifier", "Marks the left input of a join as the outer-keep side.", null),
          new KeywordEntry("RIGHT", "RIGHT", "right-join modifier", "Marks the right input of a join as the outer-keep side.", null),
          new KeywordEntry("INNER", "INNER", "inner-join modifier", "Restricts to rows with matches on both sides.", null),
          new KeywordEntry("FULL", "FULL", "full-join modifier", "Keeps unmatched rows from both inputs.", null),
          new KeywordEntry("CROSS", "CROSS", "cross-join modifier", "Produces the Cartesian product of two inputs.", null),
          new KeywordEntry("NATURAL", "NATURAL", "natural-join modifier", "Joins on columns with matching names on both sides.", null),
          new KeywordEntry("OUTER", "OUTER", "outer-join modifier", "Used between LEFT/RIGHT/FULL and JOIN.", null),
          new KeywordEntry("ON", "ON", "join condition", "Introduces the join predicate.", null),
          new KeywordEntry("USING", "USING", "join columns", "Joins on columns with matching names enclosed in parens.", null),
          new KeywordEntry("WHERE", "WHERE", "row filter clause", "Restricts the rows returned by the query.", null),
          new KeywordEntry("AND", "AND", "logical conjunction", "Combines two filter expressions; both must hold.", null),
          new KeywordEntry("OR", "OR", "logical disjunction", "Combines two filter expressions; either may hold.", null),
          new KeywordEntry("NOT", "NOT", "logical negation", "Inverts the truth value of the following expression.", null),
          new KeywordEntry("EXISTS", "EXISTS", "subquery existence", "Tests whether a subquery returns any rows.", null),
          new KeywordEntry("IN", "IN", "set membership test", "Tests whether a value appears in a comma-separated list.", "filter-in"),
          new KeywordEntry("IS", "IS", "null test prefix", "Used with <code>NULL</code> or <code>NOT NULL</code> to test missing values.", "filter-other"),
          new KeywordEntry("NULL", "NULL", "missing-value literal", "Represents a missing value. Use with <code>IS NULL</code> / <code>IS NOT NULL</code>.", "filter-other"),
          new KeywordEntry("LIKE", "LIKE", "pattern match", "Matches a string against a SQL pattern (<code>%</code> any, <code>_</code> one).", "filter-cont"),
          new KeywordEntry("BETWEEN", "BETWEEN", "range test", "Tests whether a value is between two bounds, inclusive.", "filter-between"),
          new KeywordEntry("GROUP", "GROUP BY", "aggregation clause", "Groups rows that have the same value in the specified columns.", null),
          new KeywordEntry("HAVING", "HAVING", "post-aggregation filter", "Filters groups produced by <code>GROUP BY</code>.", null),
          new KeywordEntry("ORDER", "ORDER BY", "row sort clause", "Sorts result rows by one or more columns.", "view-sort"),
          new KeywordEntry("ASC", "ASC", "ascending sort", "Sort direction: smallest first. Default for <code>ORDER BY</code>.", "sorted-asc"),
          new KeywordEntry("DESC", "DESC", "descending sort", "Sort direction: largest first.", "sorted-desc"),
          new KeywordEntry("LIMIT", "LIMIT", "row-count limiter", "Caps the number of rows returned.", null),
          new KeywordEntry("OFFSET", "OFFSET", "row skip", "Skips the first <em>n</em> rows of the result.", null),
          new KeywordEntry("FETCH", "FETCH", "row-count limiter", "Caps the number of rows returned (SQL-standard form of LIMIT).", null),
          new KeywordEntry("UNION", "UNION", "set union", "Combines the rows of two queries.", null),
          new KeywordEntry("INTERSECT", "INTERSECT", "set intersection", "Keeps rows present in both queries.", null),
          new KeywordEntry("EXCEPT", "EXCEPT", "set difference", "Keeps rows in the left query absent from the right.", null),
          new KeywordEntry("ALL", "ALL", "set-op qualifier", "After UNION/INTERSECT/EXCEPT: keeps duplicate rows.", null),
          // Comparison operators (offered after an operand).
          new KeywordEntry("=", "=", "equal", "Tests value equality.", null),
          new KeywordEntry("<>", "<>", "not equal", "Tests value inequality (SQL-standard form).", null),
          new KeywordEntry("!=", "!=", "not equal", "Tests value inequality.", null),
          new KeywordEntry("<", "<", "less than", "Tests strict less-than.", null),
          new KeywordEntry(">", ">", "greater than", "Tests strict greater-than.", null),
          new KeywordEntry("<=", "<=", "less or equal", "Tests less-than-or-equal.", null),
          new KeywordEntry(">=", ">=", "greater or equal", "Tests greater-than-or-equal.", null),
          // Compound JOIN forms — single completion entries so the popup offers
          // the whole phrase in one step.
          new KeywordEntry("LEFT", "LEFT JOIN", "left outer join", "Keeps every row from the left input.", null),
          new KeywordEntry("RIGHT", "RIGHT JOIN", "right outer join", "Keeps every row from the right input.", null),
          new KeywordEntry("INNER", "INNER JOIN", "inner join", "Keeps only rows with matches on both sides.", null),
          new KeywordEntry("FULL", "FULL JOIN", "full outer join", "Keeps unmatched rows from both inputs.", null),
          new KeywordEntry("CROSS", "CROSS JOIN", "cross join", "Cartesian product of the two inputs.", null),
          new KeywordEntry("NATURAL", "NATURAL JOIN", "natural join", "Join on columns with matching names on both sides.", null),
          new KeywordEntry("OUTER", "OUTER JOIN", "outer join", "Used between LEFT/RIGHT/FULL and JOIN.", null),
          // NULL tests as whole phrases.
          new KeywordEntry("IS", "IS NULL", "null test", "Tests whether a value is the missing-value marker.", "filter-other"),
          new KeywordEntry("IS", "IS NOT NULL", "not-null test", "Tests whether a value is present (not null).", "filter-other"),
          // Negated operators, so `NOT IN`, `NOT LIKE`, `NOT BETWEEN` complete in
          // one step.
          new KeywordEntry("NOT", "NOT IN", "negated set membership", "Tests whether a value does not appear in a set.", "filter-in"),
          new KeywordEntry("NOT", "NOT LIKE", "negated pattern match", "Tests whether a value does not match a SQL pattern.", "filter-cont"),
          new KeywordEntry("NOT", "NOT BETWEEN", "negated range test", "Tests whether a value falls outside a range.", "filter-between"),
          // Null-ordering modifiers (offered after ASC / DESC / a sort column).
          new KeywordEntry("NULLS", "NULLS FIRST", "nulls-first ordering", "After ASC/DESC: sort NULL values before other rows.", null),
          new KeywordEntry("NULLS", "NULLS LAST", "nulls-last ordering", "After ASC/DESC: sort NULL values after other rows.", null),
          // `UNION ALL` as a whole phrase next to the bare keywords.
          new KeywordEntry("UNION", "UNION ALL", "union (duplicates kept)", "Combines the rows of two queries, keeping duplicates.", null));

  /// `CaretPositionAnalyzer.SubPosition` → allowed keywords. Maps back into the
  /// [KEYWORDS] table by `replacement`. `INSIDE_STRING_LITERAL` maps to an empty
  /// list — no keywords make sense there.
  ///
  /// **Class-load cross-check.** Every `replacement` reachable from any
  /// sub-position below must resolve to an entry in [#KEYWORDS]. The static
  /// initializer asserts this; a catalogue regression fails fast at class-load
  /// rather than silently dropping an entry from the popup at runtime.
  private static final Map<SubPosition, List<String>> KEYWORDS_BY_SUB = buildKeywordsBySub();

  static {
    // Replacements are gathered upper-cased so the check matches the case-insensitive lookup in
    // keywordsFor.
    var catalog = new HashSet<String>();
    for (var e : KEYWORDS) {
      catalog.add(e.replacement().toUpperCase(Locale.ROOT));
    }
    for (var entry : KEYWORDS_BY_SUB.entrySet()) {
      for (var ref : entry.getValue()) {
        if (!catalog.contains(ref.toUpperCase(Locale.ROOT))) {
          // Thrown from the static initializer, so a bad reference makes class loading fail and
          // the provider is never built.
          throw new AssertionError("KEYWORDS_BY_SUB[" + entry.getKey() + "] references missing catalog entry: " + ref);
        }
      }
    }
  }

  private static Map<SubPosition, List<String>> buildKeywordsBySub() {
    var m = new EnumMap<SubPosition, List<String>>(SubPosition.class);
    m.put(SubPosition.PROLOGUE_START, List.of("SELECT", "WITH"));
    // After UNION / INTERSECT / EXCEPT, ALL is offered next to SELECT; both are in the catalogue.
    m.put(SubPosition.AFTER_SET_OPERATOR, List.of("SELECT", "ALL"));
    m.put(SubPosition.AFTER_WITH_KEYWORD, List.of()); // CTE name (identifier-only)
    m.put(SubPosition.AFTER_CTE_NAME, List.of("AS"));
    m.put(SubPosition.AFTER_CTE_AS, List.of());
    m.put(SubPosition.AFTER_CTE_BODY, List.of("SELECT"));
    m.put(SubPosition.AFTER_SELECT_KEYWORD, List.of("DISTINCT"));
    m.put(SubPosition.AFTER_DISTINCT, List.of()); // expression identifiers required
    m.put(SubPosition.IN_SELECT_EXPR, List.of());
    m.put(SubPosition.AFTER_SELECT_EXPR, List.of("AS", "FROM"));
    m.put(SubPosition.AFTER_SELECT_AS, List.of()); // alias identifier required
    m.put(SubPosition.AFTER_FROM_KEYWORD, List.of());
    m.put(SubPosition.AFTER_FROM_TABLE_NAME, List.of(
        "AS", "JOIN", "LEFT JOIN", "RIGHT JOIN", "INNER JOIN", "FULL JOIN", "CROSS JOIN", "NATURAL JOIN",
        "WHERE", "GROUP BY", "HAVING", "ORDER BY", "LIMIT"));
    m.put(SubPosition.AFTER_FROM_TABLE_ALIAS, List.of(
        "JOIN", "LEFT JOIN", "RIGHT JOIN", "INNER JOIN", "FULL JOIN", "CROSS JOIN", "NATURAL JOIN",
        "WHERE", "GROUP BY", "HAVING", "ORDER BY", "LIMIT"));
    m.put(SubPosition.AFTER_FROM_AS, List.of()); // alias identifier required
    // Both entries are catalogue replacements: bare JOIN and the compound OUTER JOIN row.
    m.put(SubPosition.AFTER_JOIN_MODIFIER, List.of("JOIN", "OUTER JOIN"));
    m.put(SubPosition.AFTER_JOIN_KEYWORD, List.of());
    m.put(SubPosition.AFTER_JOIN_TABLE_NAME, List.of("AS", "ON", "USING", "WHERE", "GROUP BY", "HAVING", "ORDER BY", "LIMIT"));
    m.put(SubPosition.AFTER_JOIN_TABLE_ALIAS, List.of("ON", "USING", "WHERE", "GROUP BY", "HAVING", "ORDER BY", "LIMIT"));
    m.put(SubPosition.AFTER_JOIN_AS, List.of()); // alias identifier required
    m.put(SubPosition.AFTER_ON_KEYWORD, List.of("NOT"));
    m.put(SubPosition.IN_ON_EXPR_OPERAND_START, List.of());
    m.put(SubPosition.AFTER_ON_EXPR_OPERAND, List.of(
        "=", "<>", "!=", "<", ">", "<=", ">=",
        "IS", "LIKE", "IN", "BETWEEN", "AND", "OR"));
    m.put(SubPosition.AFTER_USING_KEYWORD, List.of()); // column identifier required
    m.put(SubPosition.AFTER_EXPR_CLAUSE_KEYWORD, List.of("NOT", "EXISTS"));
    m.put(SubPosition.IN_EXPR_OPERAND, List.of());
    // IS, NOT, and UNION appear both bare and as whole phrases; each resolves to its own row
    // because lookup is by replacement.
    m.put(SubPosition.AFTER_EXPR_OPERAND, List.of(
        "=", "<>", "!=", "<", ">", "<=", ">=",
        "IS", "IS NULL", "IS NOT NULL", "LIKE", "IN", "NOT", "NOT IN", "NOT LIKE", "NOT BETWEEN", "BETWEEN",
        "AND", "OR",
        "GROUP BY", "HAVING", "ORDER BY", "LIMIT",
        "UNION", "UNION ALL", "INTERSECT", "EXCEPT"));
    // Empty entries reserve the slot; the tier composers fill the list with
    // identifiers + functions, so no keywords get injected here.
    m.put(SubPosition.AFTER_BINARY_OPERATOR, List.of());
    m.put(SubPosition.AFTER_IS, List.of("NULL", "NOT"));
    m.put(SubPosition.AFTER_IS_NOT, List.of("NULL"));
    m.put(SubPosition.AFTER_OPERAND_NOT, List.of("IN", "LIKE", "BETWEEN"));
    m.put(SubPosition.AFTER_LIKE, List.of());
    m.put(SubPosition.AFTER_IN, List.of());
    m.put(SubPosition.IN_IN_LIST, List.of());
    m.put(SubPosition.AFTER_BETWEEN, List.of());
    m.put(SubPosition.AFTER_BETWEEN_LOWER, List.of("AND"));
    m.put(SubPosition.AFTER_BETWEEN_AND, List.of());
    m.put(SubPosition.AFTER_GROUP_BY_KEYWORD, List.of());
    m.put(SubPosition.AFTER_GROUP_BY_COLUMN, List.of("HAVING", "ORDER BY", "LIMIT"));
    m.put(SubPosition.AFTER_ORDER_BY_KEYWORD, List.of());
    m.put(SubPosition.AFTER_ORDER_BY_COLUMN, List.of("ASC", "DESC", "NULLS FIRST", "NULLS LAST", "LIMIT"));
    m.put(SubPosition.AFTER_ORDER_BY_DIRECTION, List.of("NULLS FIRST", "NULLS LAST", "LIMIT"));
    m.put(SubPosition.AFTER_LIMIT_KEYWORD, List.of());
    m.put(SubPosition.AFTER_LIMIT_VALUE, List.of(
        "OFFSET", "FETCH", "UNION", "UNION ALL", "INTERSECT", "EXCEPT"));
    m.put(SubPosition.AFTER_OFFSET_KEYWORD, List.of());
    m.put(SubPosition.AFTER_OFFSET_VALUE, List.of());
    // No keywords inside a string literal; only values are offered there.
    m.put(SubPosition.INSIDE_STRING_LITERAL, List.of());
    return Collections.unmodifiableMap(m);
  }


  /// A keyword row. `input` is the text the typed prefix is matched against
  /// (and the popup is sorted by), `replacement` is what gets inserted. The two
  /// differ for compound rows like `LEFT JOIN` (input `LEFT`, inserts `LEFT JOIN`).
  /// `iconName` is an icon name resolved through [IconRegistry], or `null`.
  record KeywordEntry(String input, String replacement, String shortDesc, String summary, @Nullable String iconName) {
  }


  private final List<Completion> keywordCompletions;

  private final Map<String, Completion> keywordByReplacement;

  private final List<Completion> functionCompletions;

  private final List<Completion> tableCompletions;

  private final Completion starCompletion;

  private final @Nullable SqlValueCompletionService valueService;

  private final @Nullable SqlSchemaModel schema;

  private @Nullable AutoCompletion autoCompletion;

  /// Depth of re-issue passes running after a failed value/column load. While
  /// > 0, a cold-cache miss paints an error placeholder instead of firing the
  /// load again, which keeps a failing load from re-issuing forever.
  private int loadFailureReissues;

  /// Placeholder shown when a value load failed: a single non-insertable row
  /// instead of an endless "Loading…". The throwable is logged at WARNING.
  static final String VALUES_UNAVAILABLE = "Values unavailable (see the log)";

  /// Placeholder shown when a column load failed. Single row, non-insertable,
  /// no retry.
  static final String COLUMNS_UNAVAILABLE = "Columns unavailable (see the log)";

  /// Maximum number of value rows added to a single completion popup; further
  /// rows from the service are not added.
  private static final int VALUE_DISPLAY_CAP = 500;

  public SqlCompletionProvider() {
    this(null, null);
  }

  public SqlCompletionProvider(@Nullable SqlSchemaModel aSchema) {
    this(aSchema, null);
  }

  public SqlCompletionProvider(@Nullable SqlSchemaModel aSchema, @Nullable SqlValueCompletionService aValueService) {
    keywordCompletions = buildKeywordCompletions();
    keywordByReplacement = HashMap.newHashMap(keywordCompletions.size());
    for (var c : keywordCompletions) {
      // Keyed by replacement, not by input, because several rows share one input (LEFT, IS, NOT,
      // NULLS, UNION) and would overwrite each other if keyed by input.
      keywordByReplacement.put(c.getReplacementText().toUpperCase(Locale.ROOT), c);
    }
    functionCompletions = SqlFunctionCatalog.buildAll(this);
    starCompletion = new BasicCompletion(this, "*", "all columns",
        "Wildcard meaning every column of the source table.");
    schema = aSchema;
    valueService = aValueService;
    tableCompletions = aSchema == null ? List.of() : buildTableCompletions(aSchema);
    setListCellRenderer(new IconAwareCellRenderer());
  }

  void setAutoCompletion(@Nullable AutoCompletion aAc) {
    autoCompletion = aAc;
  }

  private List<Completion> buildKeywordCompletions() {
    var out = new ArrayList<Completion>(KEYWORDS.size());
    for (var kw : KEYWORDS) {
      // getInputText returns the short input while the replacement is the full phrase, so typing
      // "LE" matches "LEFT JOIN" and the popup sorts it next to "LEFT".
      var bc = new BasicCompletion(this, kw.replacement(), kw.shortDesc(), kw.summary()) {
        @Override
        public String getInputText() {
          return kw.input();
        }
      };
      if (kw.iconName() != null) {
        bc.setIcon(IconRegistry.getInstance().getIconForName(kw.iconName()));
      }
      out.add(bc);
    }
    // An immutable copy, because the same instances are shared by every popup through
    // keywordByReplacement.
    return List.copyOf(out);
  }

  private List<Completion> buildTableCompletions(SqlSchemaModel aSchema) {
    var out = new ArrayList<Completion>();
    for (var t : aSchema.tableNames()) {
      var summary = HTML_BOLD_OPEN + SqlIdentifierCompletion.escapeHtml(t.name()) + HTML_BOLD_CLOSE
          + (t.label().isEmpty() ? "" : HTML_DASH_SEPARATOR + SqlIdentifierCompletion.escapeHtml(t.label()))
          + "</html>";
      var icon = IconRegistry.getInstance().getIconForUri(t.uri());
      out.add(new SqlIdentifierCompletion(this, t.name(), t.label(), "table", summary, icon));
    }
    return List.copyOf(out);
  }

  @Override
  protected List<Completion> getCompletionsImpl(JTextComponent aComp) {
    var prefix = getAlreadyEnteredText(aComp);
    // A null prefix is treated as empty, which matches everything in matchingPrefix instead of
    // throwing.
    if (prefix == null) {
      prefix = "";
    }
    // The analyzer sees only the text before the caret, so the classification ignores anything
    // typed after it.
    var textUpToCaret = readTextUpToCaret(aComp, aComp.getCaretPosition());
    var pos = CaretPositionAnalyzer.analyze(textUpToCaret);
    // Identifier tier (tables / columns / values / functions) plus the keywords
    // allowed at the caret position; matchingPrefix filters the combined list by
    // the typed prefix and sorts it.
    var source = new ArrayList<Completion>();
    // Identifiers come first but the order does not last: matchingPrefix sorts the combined list
    // by input text.
    source.addAll(identifierTierFor(pos));
    source.addAll(keywordsFor(pos.sub()));
    return matchingPrefix(source, prefix);
  }

  /// Identifier tier (tables / columns / values / functions) for the given caret
  /// position. Kept separate from [#keywordsFor] so the keyword tier can be
  /// sourced from the static [#KEYWORDS_BY_SUB] table, while the identifier tier
  /// is derived from the schema and the scope.
  ///
  /// **Qualified references.** When [CaretPositionAnalyzer] reports a
  /// [CaretPositionAnalyzer.ResolvedQualifier], the result is pinned to it:
  /// `q.memberName()` yields that one table's columns, `q.schemaQualifier()`
  /// alone yields that schema's tables.
  ///
  /// **Functions.** Appended to the columns in expression positions and to the
  /// values in value positions; never inside string literals.
  private List<Completion> identifierTierFor(CaretPositionAnalyzer.CaretPosition aPos) {
    var q = aPos.qualifier();
    if (q != null) {
      // A member qualifier wins over the schema qualifier; `s.t.` yields t's columns, not s's
      // tables.
      if (q.memberName() != null) {
        // `schema.member.` → columns of the member.
        return columnsForQualifier(q, aPos.scope());
      }
      if (q.schemaQualifier() != null) {
        // `schema.` → that schema's tables.
        if (schema == null) {
          return List.of();
        }
        var resolved = schema.resolveSchemaAlias(q.schemaQualifier());
        if (resolved.isEmpty()) {
          return List.of();
        }
        return buildTableCompletions(schema.tableNamesInSchema(resolved.get()));
      }
      // A qualifier with neither part falls through to the sub-position tiers.
    }
    return switch (aPos.sub()) {
      case AFTER_FROM_KEYWORD, AFTER_JOIN_KEYWORD -> tableCompletionsForCaret(aPos);

      case AFTER_SELECT_KEYWORD, AFTER_DISTINCT,
          IN_SELECT_EXPR, AFTER_SELECT_EXPR, AFTER_SELECT_AS,
          AFTER_EXPR_CLAUSE_KEYWORD, IN_EXPR_OPERAND,
          AFTER_ON_KEYWORD, IN_ON_EXPR_OPERAND_START, AFTER_ON_EXPR_OPERAND, AFTER_USING_KEYWORD,
          AFTER_GROUP_BY_KEYWORD, AFTER_GROUP_BY_COLUMN, AFTER_ORDER_BY_KEYWORD,
          AFTER_ORDER_BY_COLUMN -> columnAndFunctionTier(aPos);

      // After a NOT that follows an operand only IN / LIKE / BETWEEN make sense, so no identifiers
      // are offered there.
      case AFTER_OPERAND_NOT -> List.of();

      case AFTER_BINARY_OPERATOR, AFTER_LIKE, IN_IN_LIST, AFTER_BETWEEN, AFTER_BETWEEN_AND ->
        valueAndFunctionTier(aPos, /* aInsideStringLiteral */ false);

      case INSIDE_STRING_LITERAL ->
        valueCompletionsForCaret(aPos, /* aInsideStringLiteral */ true);

      // Sub-positions not listed, such as PROLOGUE_START or AFTER_LIMIT_VALUE, get keywords only.
      default -> List.of();
    };
  }

  /// Tables in scope plus the in-query CTE names tracked by the analyzer (they
  /// are not part of the schema model).
  private List<Completion> tableCompletionsForCaret(CaretPositionAnalyzer.CaretPosition aPos) {
    var out = new ArrayList<Completion>(tableCompletionsForScope(aPos.scope()));
    for (var cte : aPos.cteTables()) {
      // CTE names are added after the scope tables and get no icon; they are not checked against
      // schema tables, so a CTE with a table's name shows twice.
      out.add(new SqlIdentifierCompletion(this, cte, "CTE", "CTE table",
          "<html>Common-table expression declared in this query.</html>", null));
    }
    return out;
  }

  /// Columns, functions, and — inside `HAVING` / `ORDER BY` — the current
  /// query's `SELECT`-list aliases.
  private List<Completion> columnAndFunctionTier(CaretPositionAnalyzer.CaretPosition aPos) {
    var out = new ArrayList<Completion>(columnCompletionsForCaret(aPos));
    out.addAll(functionCompletions);
    // Select-list aliases are offered only in HAVING and ORDER BY; other clauses get columns and
    // functions alone.
    if (aPos.clause() == CaretPositionAnalyzer.Clause.HAVING
        || aPos.clause() == CaretPositionAnalyzer.Clause.ORDER_BY) {
      for (var alias : aPos.selectAliases()) {
        out.add(new BasicCompletion(this, alias, "select-list alias",
            "<html>Alias declared in this query's <code>SELECT</code> list.</html>"));
      }
    }
    return out;
  }

  /// Value tier + function tier, used after `AFTER_BINARY_OPERATOR`,
  /// `AFTER_LIKE`, `IN_IN_LIST`, `AFTER_BETWEEN`, and `AFTER_BETWEEN_AND`.
  /// Inside a string literal only values are returned (functions can't fire
  /// mid-string); everywhere else the function tier is appended.
  private List<Completion> valueAndFunctionTier(CaretPositionAnalyzer.CaretPosition aPos, boolean aInsideStringLiteral) {
    var out = new ArrayList<Completion>(valueCompletionsForCaret(aPos, aInsideStringLiteral));
    if (!aInsideStringLiteral) {
      out.addAll(functionCompletions);
    }
    return out;
  }

  /// Keyword completions allowed at `aSub`, in the order listed in
  /// [#KEYWORDS_BY_SUB], taken from [#keywordByReplacement].
  ///
  /// After `SELECT` / `DISTINCT` the `*` wildcard is appended (it isn't a
  /// keyword, so it isn't in the catalogue).
  private List<Completion> keywordsFor(CaretPositionAnalyzer.SubPosition aSub) {
    var inputs = KEYWORDS_BY_SUB.getOrDefault(aSub, List.of());
    var out = new ArrayList<Completion>(inputs.size() + 1);
    for (var input : inputs) {
      var c = keywordByReplacement.get(input.toUpperCase(Locale.ROOT));
      // A missing catalogue entry is skipped quietly; the static cross-check already rules this
      // out for the built-in table.
      if (c != null) {
        out.add(c);
      }
    }
    // The wildcard goes after the keywords here, but matchingPrefix re-sorts it by its input "*".
    if (aSub == CaretPositionAnalyzer.SubPosition.AFTER_SELECT_KEYWORD
        || aSub == CaretPositionAnalyzer.SubPosition.AFTER_DISTINCT) {
      out.add(starCompletion);
    }
    return out;
  }

  private List<Completion> columnCompletionsForCaret(CaretPositionAnalyzer.CaretPosition aPos) {
    return columnCompletionsForScope(aPos.scope());
  }

  /// Value-tier completions for the analyzer's recorded LHS column. Empty when
  /// there is no LHS column or no owning table can be resolved.
  private List<Completion> valueCompletionsForCaret(CaretPositionAnalyzer.CaretPosition aPos, boolean aInsideStringLiteral) {
    var lhs = aPos.lhsColumn();
    if (lhs == null) {
      return List.of();
    }
    // The scope is passed through so Mode B can resolve a bare LHS column to its owning table.
    return valueCompletions(lhs.schema(), lhs.qualifier(), lhs.name(), aInsideStringLiteral, aPos.scope());
  }

  /// Columns of the member a resolved `…member.` names. When the qualifier
  /// carries a `schemaQualifier`, the load is routed at
  /// `(schemaQualifier, memberName)`. In a single-table model only the table's
  /// own name qualifies.
  ///
  /// A cold cache triggers an async load through [#columnsForTablesWithFallback],
  /// which paints the "Loading…" placeholder and re-issues
  /// [AutoCompletion#doCompletion] once the load lands.
  private List<Completion> columnsForQualifier(CaretPositionAnalyzer.ResolvedQualifier aQual, CaretPositionAnalyzer.@Nullable Scope aScope) {
    if (schema == null) {
      return List.of();
    }
    var memberName = Objects.requireNonNull(aQual.memberName());
    // In a single-table model the schema qualifier is ignored; only the table's own name
    // qualifies, compared case-insensitively.
    if (!schema.isLibrary()) {
      // Mode A: `tableName.` / `alias.` where alias == tableName.
      if (schema.table().name().equalsIgnoreCase(memberName)) {
        // A null schema qualifier keys the cache by table name alone, the same key
        // columnCompletionsForScope uses in Mode A.
        return columnsForTablesWithFallback(List.of(new QualifiedTable(null, schema.table().name())), aScope);
      }
      return List.of();
    }
    return columnsForTablesWithFallback(
        List.of(new QualifiedTable(aQual.schemaQualifier(), memberName)), aScope);
  }

  /// Table tier for `FROM ` / `JOIN `. A bare schema qualifier narrows the list
  /// to that schema's tables; otherwise all tables plus the schema aliases are
  /// offered.
  private List<Completion> tableCompletionsForScope(CaretPositionAnalyzer.@Nullable Scope aScope) {
    if (schema == null) {
      // Without a schema this is always the empty list built in the constructor.
      return tableCompletions;
    }
    var scope = aScope != null ? aScope : CaretPositionAnalyzer.Scope.EMPTY;
    var q = scope.qualifier();
    // The narrowing applies only to a bare `schema.`; any member or alias part falls back to the
    // full table list.
    if (q != null && q.schemaQualifier() != null
        && q.memberName() == null && q.alias() == null) {
      var resolved = schema.resolveSchemaAlias(q.schemaQualifier());
      if (resolved.isEmpty()) {
        // Unresolved schema: nothing to offer.
        return List.of();
      }
      return buildTableCompletions(schema.tableNamesInSchema(resolved.get()));
    }
    var out = new ArrayList<Completion>(tableCompletions);
    // Schema aliases are offered next to tables so the user can type `alias.` and then narrow to
    // that schema.
    for (var entry : schema.schemaAliases()) {
      out.add(new SqlSchemaCompletion(this, entry.alias(), entry.rawName()));
    }
    return out;
  }

  /// Table completions for a schema-qualified pass. Same shape as
  /// [#buildTableCompletions(SqlSchemaModel)] but consumes a pre-filtered list
  /// of [SqlSchemaModel.TableEntry] entries.
  private List<Completion> buildTableCompletions(List<SqlSchemaModel.TableEntry> aTables) {
    var out = new ArrayList<Completion>();
    for (var t : aTables) {
      var summary = HTML_BOLD_OPEN + SqlIdentifierCompletion.escapeHtml(t.name()) + HTML_BOLD_CLOSE
          + (t.label().isEmpty() ? "" : HTML_DASH_SEPARATOR + SqlIdentifierCompletion.escapeHtml(t.label()))
          + "</html>";
      var icon = IconRegistry.getInstance().getIconForUri(t.uri());
      out.add(new SqlIdentifierCompletion(this, t.name(), t.label(), "table", summary, icon));
    }
    return out;
  }

  /// Column tier — the effective column set for the current scope.
  ///
  /// - **Mode A** (single-table model): the active table's columns regardless of scope.
  /// - **Mode B** (library model): with a member qualifier, that member's columns;
  ///   with a schema-only qualifier, that schema's tables; otherwise the union of
  ///   the columns of every table in scope (empty when the scope has no tables).
  /// - Without a schema, an empty list.
  ///
  /// Names present in more than one source insert as `alias.col` (or
  /// `tableName.col`); see [#composeColumnCompletions].
  private List<Completion> columnCompletionsForScope(CaretPositionAnalyzer.@Nullable Scope aScope) {
    if (schema == null) {
      return List.of();
    }
    if (!schema.isLibrary()) {
      // Mode A: single-table model; scope is ignored (only one source).
      return columnsForTablesWithFallback(List.of(new QualifiedTable(null, schema.table().name())), null);
    }
    var scope = aScope != null ? aScope : CaretPositionAnalyzer.Scope.EMPTY;
    var q = scope.qualifier();
    if (q != null && q.memberName() != null) {
      // Explicit member qualifier.
      return columnsForTablesWithFallback(
          List.of(new QualifiedTable(q.schemaQualifier(), q.memberName())), null);
    }
    // Reached only with a null member, because the branch above returns on any member qualifier;
    // the column tier then holds tables, not columns.
    if (q != null && q.schemaQualifier() != null && q.memberName() == null) {
      // Schema-only qualifier: offer every table in that schema.
      var resolved = schema.resolveSchemaAlias(q.schemaQualifier());
      if (resolved.isEmpty()) {
        return List.of();
      }
      return buildTableCompletions(schema.tableNamesInSchema(resolved.get()));
    }
    // An empty scope gives no columns and fires no loads.
    if (scope.tables().isEmpty()) {
      return List.of();
    }
    // Scope tables by qualified identity.
    var tables = scope.tables().stream()
        .map(t -> new QualifiedTable(t.schemaQualifier(), t.memberName()))
        .toList();
    return columnsForTablesWithFallback(tables, scope);
  }

  /// Schema-qualified table identity carried through the column-load and
  /// composition path; the loaded columns are keyed by this pair.
  private record QualifiedTable(@Nullable String schemaQualifier, String memberName) {
  }

  /// Returns the columns of every given table once all of them are cached.
  ///
  /// **Cold cache.** Fires the missing loads, returns the "Loading…"
  /// placeholder, and re-issues completion once all loads finish.
  ///
  /// **Load failure.** During the re-issue pass after a failed load
  /// ([#showingLoadFailure()] is `true`), a table that is still not cached
  /// yields a single non-insertable `"Columns unavailable (see the log)"` row
  /// and no further load.
  private List<Completion> columnsForTablesWithFallback(List<QualifiedTable> aTables,
      CaretPositionAnalyzer.@Nullable Scope aScope) {
    var s = Objects.requireNonNull(schema);
    var loaded = new LinkedHashMap<QualifiedTable, List<SqlSchemaModel.ColumnEntry>>();
    var coldFutures = new ArrayList<CompletableFuture<List<SqlSchemaModel.ColumnEntry>>>();
    for (var t : aTables) {
      var cached = s.cachedColumnsOf(t.schemaQualifier(), t.memberName());
      // A failed load leaves the cache cold, so firing another load here would re-issue completion
      // forever; the whole tier collapses to one error row, even if other tables are cached.
      if (cached == null && showingLoadFailure()) {
        // One cold table is enough to replace the whole list, because a partial column set would
        // change which names count as duplicates and so which ones insert qualified.
        return List.of(placeholder(COLUMNS_UNAVAILABLE));
      }
      if (cached == null) {
        coldFutures.add(s.columnsOf(t.schemaQualifier(), t.memberName()));
      } else {
        loaded.put(t, cached);
      }
    }
    // Cached tables are dropped on a cold pass and nothing is composed until every table is
    // cached, because collision counting needs all tables at once.
    if (!coldFutures.isEmpty()) {
      // allOf completes exceptionally if any single load fails, so one failing table sends the
      // re-issue down the failure path.
      AsyncSupport.fireAndForget(CompletableFuture
          .allOf(coldFutures.toArray(new CompletableFuture[0]))
          .whenComplete((v, ex) -> reissueAfterLoad(ex, "columns")));
      // The future is not awaited on the EDT; the re-issued doCompletion reads the now-warm cache
      // through cachedColumnsOf.
      return List.of(placeholder("Loading columns…"));
    }
    return composeColumnCompletions(loaded, aScope);
  }

  /// Composes the flat completion list from the per-table columns. Names found
  /// in more than one table get an `alias.` (or `tableName.`) prefix so the
  /// inserted text is unambiguous; names found once stay bare. Names are
  /// compared case-insensitively but inserted in their own case.
  private List<Completion> composeColumnCompletions(Map<QualifiedTable, List<SqlSchemaModel.ColumnEntry>> aLoaded,
      CaretPositionAnalyzer.@Nullable Scope aScope) {
    // Count case-insensitively; the inserted name keeps its original case.
    var nameOwnerCount = new HashMap<String, Integer>();
    for (var e : aLoaded.entrySet()) {
      for (var col : e.getValue()) {
        // Counted per table row, so one table listing the same name twice, in any case, also
        // counts as two owners and gets the prefix.
        nameOwnerCount.merge(col.name().toUpperCase(Locale.ROOT), 1, Integer::sum);
      }
    }
    // Alias per table from the scope; tables without a scope entry use their name.
    var aliasByTable = new HashMap<QualifiedTable, String>();
    if (aScope != null) {
      for (var t : aScope.tables()) {
        // A later scope entry for the same table overwrites an earlier one, so a self-join
        // qualifies every duplicate with the last alias.
        aliasByTable.put(new QualifiedTable(t.schemaQualifier(), t.memberName()), t.alias());
      }
    }
    var out = new ArrayList<Completion>();
    for (var e : aLoaded.entrySet()) {
      var t = e.getKey();
      // With no scope entry the table name is the prefix, e.g. `orders.id` when both orders and
      // items have id.
      var aliasOrName = aliasByTable.getOrDefault(t, t.memberName());
      for (var col : e.getValue()) {
        var owners = nameOwnerCount.getOrDefault(col.name().toUpperCase(Locale.ROOT), 0);
        // Only names with more than one owner are prefixed; a name found once inserts bare,
        // whatever the scope aliases are.
        var qualified = owners > 1;
        out.add(buildColumnCompletion(col, t.memberName(), aliasOrName, qualified));
      }
    }
    return out;
  }

  /// Builds a single column popup row. Inserted text is the bare column name
  /// when `aQualified` is `false`, or `alias.column` when it's `true`
  /// (collision case).
  private SqlIdentifierCompletion buildColumnCompletion(SqlSchemaModel.ColumnEntry aCol,
      String aTableName, String aAlias, boolean aQualified) {
    var typeStr = formatType(aCol);
    // A label over 40 characters is cut to 39 plus an ellipsis, so the short description stays
    // narrow.
    var shortDesc = aCol.label().isEmpty() ? typeStr
        : truncated(aCol.label(), 40) + " · " + typeStr;
    var summary = HTML_BOLD_OPEN + SqlIdentifierCompletion.escapeHtml(aCol.name()) + HTML_BOLD_CLOSE
        + (aCol.label().isEmpty() ? "" : HTML_DASH_SEPARATOR + SqlIdentifierCompletion.escapeHtml(aCol.label()))
        + "<br/><i>" + SqlIdentifierCompletion.escapeHtml(aTableName) + " · " + typeStr + "</i></html>";
    // Any type other than STRING, including a null type, gets the numeric column icon.
    var iconName = aCol.type() == DataValueType.STRING ? "column-char" : "column-num";
    var icon = IconRegistry.getInstance().getIconForName(iconName);
    if (aQualified) {
      // Qualified inserted text: `alias.column`.
      var bareName = aAlias + "." + aCol.name();
      return new SqlIdentifierCompletion(this, bareName, aCol.label(), shortDesc, summary, icon);
    }
    // Unqualified: insert the column name as-is.
    return new SqlIdentifierCompletion(this, aCol.name(), aCol.label(), shortDesc, summary, icon);
  }

  /// Value tier: values of the column the caret's LHS refers to.
  ///
  /// - **Mode A** (single-table model): values keyed by the column of the
  ///   active table.
  /// - **Mode B** (library model): the owning table is resolved by
  ///   [#resolveOwningMember] from the qualifier or, for a bare name, from the
  ///   scope tables that have a column of that name; values are keyed by
  ///   `(schema, table, column)`.
  ///
  /// Empty without a value service, a column name or a schema, or when no
  /// unique owner is found. Otherwise the cached entries capped at
  /// [#VALUE_DISPLAY_CAP], or a placeholder while loading.
  private List<Completion> valueCompletions(@Nullable String aColumnSchema, @Nullable String aColumnQualifier,
      @Nullable String aColumnName, boolean aInsideStringLiteral, CaretPositionAnalyzer.@Nullable Scope aScope) {
    // Any missing piece gives an empty value tier and no load, so no placeholder shows either.
    if (valueService == null || aColumnName == null || schema == null) {
      return List.of();
    }
    if (!schema.isLibrary()) {
      // Mode A: values always come from this table.
      return modeAValues(aColumnName, aInsideStringLiteral);
    }
    // Mode B: resolve the owning table by qualifier or by walking the scope.
    var owner = resolveOwningMember(aColumnSchema, aColumnQualifier, aColumnName, aScope);
    if (owner.isEmpty()) {
      // Unresolved, ambiguous, or columns still loading.
      return List.of();
    }
    return modeBValues(owner.get().schemaQualifier(), owner.get().memberName(), aColumnName, aInsideStringLiteral);
  }

  /// Mode A value lookup: the column belongs to the active table, so the
  /// service is keyed by the column name alone.
  private List<Completion> modeAValues(String aColumnName, boolean aInsideStringLiteral) {
    var resolved = resolveModeAColumn(aColumnName);
    // A column the active table lacks gives no values and fires no load.
    if (resolved == null) {
      return List.of();
    }
    var svc = Objects.requireNonNull(valueService);
    // The service is asked with the schema's own spelling of the name, not the typed case.
    var cached = svc.cachedValuesFor(resolved.name());
    if (cached != null) {
      return buildValueCompletions(cached, aInsideStringLiteral);
    }
    // During the re-issue pass after a failed load, paint the failure row
    // instead of firing the load again.
    if (showingLoadFailure()) {
      return List.of(placeholder(VALUES_UNAVAILABLE));
    }
    // The placeholder is returned at once; when the load finishes, reissueAfterLoad re-runs
    // completion, which then reads the cache.
    AsyncSupport.fireAndForget(svc.valuesFor(resolved.name())
        .whenComplete((list, ex) -> reissueAfterLoad(ex, "values")));
    return List.of(placeholder("Loading values…"));
  }

  /// Mode B value lookup: the owning member is already resolved; the service
  /// is keyed by `(schemaAlias, memberName)` plus the column name.
  private List<Completion> modeBValues(@Nullable String aSchemaAlias, String aMember, String aColumnName,
      boolean aInsideStringLiteral) {
    var svc = Objects.requireNonNull(valueService);
    var cached = svc.cachedValuesFor(aSchemaAlias, aMember, aColumnName);
    if (cached != null) {
      return buildValueCompletions(cached, aInsideStringLiteral);
    }
    if (showingLoadFailure()) {
      return List.of(placeholder(VALUES_UNAVAILABLE));
    }
    AsyncSupport.fireAndForget(svc.valuesFor(aSchemaAlias, aMember, aColumnName)
        .whenComplete((list, ex) -> reissueAfterLoad(ex, "values")));
    return List.of(placeholder("Loading values…"));
  }

  /// Looks up a column by name (case-insensitive) in the active Mode-A table;
  /// `null` when the table has no such column.
  private SqlSchemaModel.@Nullable ColumnEntry resolveModeAColumn(String aName) {
    var s = Objects.requireNonNull(schema);
    for (var c : s.table().columns()) {
      if (c.name().equalsIgnoreCase(aName)) {
        return c;
      }
    }
    return null;
  }

  /// Resolves the scope table that owns a column referenced as
  /// `aQualifier.column` (or bare `column`). Returns `Optional.empty()` when:
  ///
  /// - A qualifier was given but no scope table matches it by alias or name
  ///   (and by schema, if one was given).
  /// - No qualifier and any scope table's columns are not cached yet; their
  ///   loads are fired so a later pass can resolve.
  /// - No qualifier and zero or more than one scope table has a column of that
  ///   name.
  private Optional<CaretPositionAnalyzer.TableRef> resolveOwningMember(@Nullable String aSchema,
      @Nullable String aQualifier, String aColumnName,
      CaretPositionAnalyzer.@Nullable Scope aScope) {
    var scope = aScope != null ? aScope : CaretPositionAnalyzer.Scope.EMPTY;
    if (aQualifier != null) {
      for (var t : scope.tables()) {
        var aliasMatches = t.alias().equalsIgnoreCase(aQualifier)
            || t.memberName().equalsIgnoreCase(aQualifier);
        if (!aliasMatches) {
          continue;
        }
        if (aSchema != null) {
          // With a schema given, a scope table without a schema qualifier never matches, even when
          // its alias or name does.
          if (t.schemaQualifier() == null || !t.schemaQualifier().equalsIgnoreCase(aSchema)) {
            continue;
          }
        }
        // The first matching scope table wins; later tables with the same alias or name are not
        // checked.
        return Optional.of(t);
      }
      return Optional.empty();
    }
    // Every cold member gets its own load and its own re-issue, so with two cold tables completion
    // may be re-issued twice; each pass just reads the cache again.
    var coldCache = false;
    var matchingMembers = new ArrayList<CaretPositionAnalyzer.TableRef>();
    var s = Objects.requireNonNull(schema);
    for (var t : scope.tables()) {
      var cols = s.cachedColumnsOf(t.schemaQualifier(), t.memberName());
      if (cols == null) {
        coldCache = true;
        // While the failure flag is set the loop still marks the cache cold but does not fire
        // again, so the failure pass ends with an empty value tier instead of a new load.
        if (!showingLoadFailure()) {
          // Warm the cache asynchronously so a later pass has every member's
          // columns available, without blocking the EDT.
          AsyncSupport.fireAndForget(s.columnsOf(t.schemaQualifier(), t.memberName())
              .whenComplete((list, ex) -> reissueAfterLoad(ex, "columns")));
        }
        continue;
      }
      for (var c : cols) {
        if (c.name().equalsIgnoreCase(aColumnName)) {
          matchingMembers.add(t);
          break;
        }
      }
    }
    // Even if exactly one loaded table has the column, a table still loading might also have it,
    // so the answer is withheld rather than guessed.
    if (coldCache) {
      // The bare name can't be proven owner-unique while a member's columns
      // are not loaded; the re-issued pass resolves it.
      return Optional.empty();
    }
    // Two or more owners make a bare name ambiguous, and no values are offered; zero owners also
    // ends up empty.
    if (matchingMembers.size() == 1) {
      return Optional.of(matchingMembers.get(0));
    }
    return Optional.empty();
  }

  private List<Completion> buildValueCompletions(List<SqlValueCompletionService.ValueEntry> aEntries, boolean aInsideStringLiteral) {
    if (aEntries.isEmpty()) {
      return List.of();
    }
    // Only the first 500 entries become rows, in the order the service returned them; an empty
    // list gives no rows.
    var cap = Math.min(aEntries.size(), VALUE_DISPLAY_CAP);
    var out = new ArrayList<Completion>(cap);
    for (int i = 0; i < cap; i++) {
      var v = aEntries.get(i);
      out.add(new SqlValueCompletion(this, v.raw(), v.decoded(), v.count(), aInsideStringLiteral));
    }
    return out;
  }

  /// Non-insertable row shown while a value / column load is in flight or after
  /// it failed. The replacement and input text are empty; `toString()` returns
  /// the message the renderer paints.
  private Completion placeholder(String aMessage) {
    // An empty replacement and input text mean that choosing the row inserts nothing; with a
    // prefix typed, matchingPrefix still keeps it, since every input starts with "".
    return new BasicCompletion(this, "", "loading", null) {
      @Override
      public String getInputText() {
        return "";
      }

      @Override
      public String toString() {
        // The renderer paints toString, which is how the message shows even though the replacement
        // is empty.
        return aMessage;
      }
    };
  }

  /// True while a re-issue pass is running after a failed value/column load.
  /// The cache stays cold after a failed load, so a cold-cache miss in that
  /// pass must paint the error placeholder instead of a fresh "Loading…" —
  /// that is what stops the re-issue loop.
  private boolean showingLoadFailure() {
    return loadFailureReissues > 0;
  }

  /// Re-issues completion after a value/column load. On success this simply
  /// re-issues on the EDT. On failure the throwable is logged at WARNING and
  /// `doCompletion` is re-issued on the EDT with [#loadFailureReissues] raised,
  /// so the model paints the error placeholder. No-op until
  /// [#setAutoCompletion] has bound the popup.
  ///
  /// The counter is decremented in a `finally`, so it is restored even when
  /// `doCompletion` throws.
  private void reissueAfterLoad(@Nullable Throwable aFailure, String aWhat) {
    if (aFailure == null) {
      reissueOnEdt();
      return;
    }
    LOGGER.log(System.Logger.Level.WARNING, "SQL completion: loading the " + aWhat + " failed", aFailure);
    // The field is read once into a local so a later setAutoCompletion(null) cannot null it
    // between the check and the call.
    var ac = autoCompletion;
    if (ac == null) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      // Raised inside the EDT task, not before posting, so only this re-issued doCompletion pass
      // sees the failure flag; other completion passes that run before it still start fresh loads.
      loadFailureReissues++;
      try {
        ac.doCompletion();
      } catch (RuntimeException ignored) {
        // A misbehaving `doCompletion` must not escape onto the EDT.
      } finally {
        // Restored in finally so one failing pass cannot leave the counter above zero, which would
        // make every later cold-cache miss show the error row instead of loading.
        loadFailureReissues--;
      }
    });
  }

  /// Re-issues `doCompletion` on the EDT after a successful load. No-op when
  /// [#setAutoCompletion] hasn't bound the popup yet. Swallows any runtime
  /// exception thrown by `doCompletion`.
  private void reissueOnEdt() {
    var ac = autoCompletion;
    if (ac == null) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      try {
        ac.doCompletion();
      } catch (RuntimeException ignored) {
        // Same as in reissueAfterLoad: keep the exception off the EDT.
      }
    });
  }

  private static String formatType(SqlSchemaModel.ColumnEntry aCol) {
    // A column with no type shows as "value" instead of throwing in the switch.
    if (aCol.type() == null) {
      return "value";
    }
    return switch (aCol.type()) {
      // A length of zero or less shows just "Char"; 20 shows "Char(20)".
      case STRING -> aCol.length() > 0 ? "Char(" + aCol.length() + ")" : "Char";
      case LONG, DOUBLE -> "Num";
      case BOOLEAN -> "Bool";
      // Other types show their enum constant name as is.
      default -> aCol.type().name();
    };
  }

  private static String truncated(String aText, int aMax) {
    if (aText.length() <= aMax) {
      return aText;
    }
    // The result is exactly aMax characters: aMax - 1 from the text plus one ellipsis, e.g. 40
    // gives 39 + "…".
    return aText.substring(0, aMax - 1) + "…";
  }

  private static List<Completion> matchingPrefix(List<Completion> aSource, String aPrefix) {
    // With no prefix everything is kept and only sorted, placeholders included.
    if (aPrefix.isEmpty()) {
      var out = new ArrayList<Completion>(aSource);
      // Sorting is case-insensitive and stable, so rows with equal input text, like LEFT and LEFT
      // JOIN, keep their source order.
      out.sort(Comparator.comparing(c -> c.getInputText().toUpperCase(Locale.ROOT)));
      return out;
    }
    var upper = aPrefix.toUpperCase(Locale.ROOT);
    var out = new ArrayList<Completion>();
    for (var c : aSource) {
      var input = c.getInputText();
      // A null input text is dropped when filtering, but it would throw in the empty-prefix sort
      // above.
      if (input != null && input.toUpperCase(Locale.ROOT).startsWith(upper)) {
        out.add(c);
      }
    }
    out.sort(Comparator.comparing(c -> c.getInputText().toUpperCase(Locale.ROOT)));
    return out;
  }

  private static String readTextUpToCaret(JTextComponent aComp, int aCaret) {
    try {
      return aComp.getDocument().getText(0, aCaret);
    } catch (BadLocationException e) {
      // A caret past the document end gives empty text, which the analyzer classifies as the start
      // of a statement.
      return "";
    }
  }

  /// Cell renderer that sets each row's icon from [Completion#getIcon()] and
  /// falls back to the empty icon, so the text in every row aligns on the same x.
  private static final class IconAwareCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aHasFocus) {
      super.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aHasFocus);
      // Non-Completion values keep the default rendering from the superclass.
      if (aValue instanceof Completion c) {
        var ico = c.getIcon();
        // A row without an icon still gets the empty icon so its text starts at the same x as rows
        // that have one.
        setIcon(ico != null ? ico : IconRegistry.getInstance().getEmptyIcon());
      }
      return this;
    }
  }
}
