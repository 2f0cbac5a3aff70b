package net.ralsania.dataviewer.ui.actions;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Stock {@link Applicability} rules and the user-visible reasons shown when an action is not available.
 *
 * <p>Attach a rule to an action with {@link SimpleAction#applicableWhen(Applicability)}.
 *
 * <ul>
 *   <li>{@link #when(Predicate, String)} and {@link #core(Function)} — any condition over {@link ActionContext}.</li>
 *   <li>{@link #table()} / {@link #data()} — a table is selected, optionally also with data.</li>
 *   <li>{@link #library()}, {@link #member()} — a library or a data set is selected.</li>
 * </ul>
 *
 * <p>Every reason starts with {@code "Not available:"}. The {@code MSG_*} constants are public so callers can reuse
 * the exact text.
 */
public final class Rules {

  // ---- Shared reason texts --------------------------------------------------

  /** Reason used when no table is selected. */
  public static final String MSG_NO_TABLE = "Not available: no table is selected. Select a table first.";
  /** Reason used when a table is selected but has no data. */
  public static final String MSG_NO_DATA = "Not available: the selected table has no data. Select a table with data.";
  /** Reason used when there is no edit to undo. */
  public static final String MSG_NOTHING_TO_UNDO = "Not available: there is nothing to undo.";
  /** Reason used when there is no undone edit to redo. */
  public static final String MSG_NOTHING_TO_REDO = "Not available: there is nothing to redo.";
  /** Reason used when no column is selected. */
  public static final String MSG_SELECT_COLUMN = "Not available: no column is selected. Select at least one column.";
  /** Reason used when exactly one selected column is required. */
  public static final String MSG_SELECT_ONE_COLUMN = "Not available: this needs exactly one selected column.";
  /** Reason used when exactly one selected text column is required. */
  public static final String MSG_SELECT_ONE_TEXT_COLUMN = "Not available: this needs exactly one selected text column.";
  /** Reason used when a selected column is not numeric. */
  public static final String MSG_SELECT_NUMERIC_COLUMNS = "Not available: a selected column is not numeric. Select numeric columns only.";
  /** Reason used when no unpinned column is selected. */
  public static final String MSG_SELECT_UNPINNED_COLUMN = "Not available: no unpinned column is selected. Select at least one column that is not pinned.";
  /** Reason used when no pinned column is selected. */
  public static final String MSG_SELECT_PINNED_COLUMN = "Not available: no pinned column is selected. Select at least one pinned column.";
  /** Reason used when no column is pinned. */
  public static final String MSG_NO_PINNED_COLUMNS = "Not available: no column is pinned. Pin a column first.";
  /** Reason used when no column is hidden. */
  public static final String MSG_NO_HIDDEN_COLUMNS = "Not available: no column is hidden. Hide a column first.";
  /** Reason used when no cell is selected. */
  public static final String MSG_SELECT_CELLS = "Not available: no cell is selected. Select cells first.";
  /** Reason used when the selection spans more than 10 rows. */
  public static final String MSG_SELECT_CELLS_IN_AT_MOST_TEN_ROWS = "Not available: the selection spans more than 10 rows. Select cells in at most 10 rows.";
  /** Reason used when the table has no filter. */
  public static final String MSG_NO_FILTER_SET = "Not available: the table has no filter. Set a filter first.";
  /** Reason used when no selected column is used by a filter. */
  public static final String MSG_SELECT_FILTERED_COLUMN = "Not available: no selected column is used by a filter. Set a filter and select a column it uses.";
  /** Reason used when the table has no sort order. */
  public static final String MSG_NO_SORT_SET = "Not available: the table has no sort order. Set a sort order first.";
  /** Reason used when no selected column is part of the sort order. */
  public static final String MSG_SELECT_SORTED_COLUMN = "Not available: no selected column is part of a sort order. Set a sort order and select a column of it.";
  /** Reason used when exactly one selected column of the sort order is required. */
  public static final String MSG_SELECT_ONE_SORTED_COLUMN = "Not available: this needs exactly one selected column of the sort order.";

  /** Reason used when the table proposes no default sort order. */
  public static final String MSG_NO_PROPOSED_ORDER = "Not available: this table proposes no default sort order.";
  /** Reason used when no validation report covers the selected table. */
  public static final String MSG_NO_VALIDATION_REPORT = "Not available: no validation report covers this table. Attach one first.";
  /** Reason used when a table has no rows. */
  public static final String MSG_NO_ROWS = "Not available: this table has no rows.";
  /** Reason used when the selected column has no unmapped format values. */
  public static final String MSG_NO_UNMAPPED_VALUES = "Not available: this needs exactly one selected column with unmapped format values.";
  /** Reason used when exactly one selected column with a format is required. */
  public static final String MSG_SELECT_COLUMN_WITH_FORMAT = "Not available: this needs exactly one selected column that has a format.";
  /** Reason used when the table is not open in the editor. */
  public static final String MSG_NOT_EDITOR = "Not available: the table is not open in the editor. Open it in the editor first.";
  /** Reason used when no row is selected. */
  public static final String MSG_SELECT_ROW = "Not available: no row is selected. Select at least one row.";
  /** Reason used when the table lacks STUDYID or USUBJID. */
  public static final String MSG_NEEDS_STUDYID_USUBJID = "Not available: the selected table lacks the columns STUDYID and USUBJID.";
  /** Reason used when the table lacks STUDYID, USUBJID or DOMAIN. */
  public static final String MSG_NEEDS_STUDYID_USUBJID_DOMAIN = "Not available: the selected table lacks the columns STUDYID, USUBJID and DOMAIN.";
  /** Reason used when the table lacks STUDYID, DOMAIN or a subject identifier. */
  public static final String MSG_NEEDS_RELREC_PRIMARY_KEYS = "Not available: the selected table lacks STUDYID, DOMAIN or a subject identifier (USUBJID, APID, POOLID or SPDEVID).";
  /** Reason used when the table offers no SQL pane, or its pane is pinned open. */
  public static final String MSG_NO_SQL_PANE = "Not available: the selected table offers no SQL pane, or its pane is pinned open.";

  // ---- Library selection reason texts ---------------------------------------

  /** Reason used when no library is selected. */
  public static final String MSG_SELECT_LIBRARY = "Not available: no library is selected. Select a library first.";
  /** Reason used when no data set is selected. */
  public static final String MSG_SELECT_MEMBER = "Not available: no data set is selected. Select a data set first.";
  /** Reason used when no library is open. */
  public static final String MSG_NO_LIBRARY_OPEN = "Not available: no library is open. Open a library first.";
  /** Reason used when the selected library cannot be refreshed. */
  public static final String MSG_NO_REFRESH = "Not available: the selected library cannot be refreshed.";

  // ---- Layout reason texts --------------------------------------------------

  /** Reason used when the selected tab cannot be closed. */
  public static final String MSG_NO_CLOSABLE_TAB = "Not available: the selected tab cannot be closed.";
  /** Reason used when the region shows only one table. */
  public static final String MSG_ONE_TAB = "Not available: this region shows only one table. Open a second table in it first.";
  /** Reason used when a region cannot be split in the requested direction. */
  public static final String MSG_CANNOT_SPLIT = "Not available: this region cannot be split in that direction.";
  /** Reason used when a region cannot be closed. */
  public static final String MSG_CANNOT_CLOSE_REGION = "Not available: this region cannot be closed.";
  /** Reason used when there is only one region to maximize. */
  public static final String MSG_CANNOT_MAXIMIZE = "Not available: there is only one region. Open a second region first.";

  /** Reason returned by {@link #evaluate} when a rule itself failed. */
  public static final String MSG_RULE_FAILED = "Not available: its check failed (see the log).";

  /**
   * Declared before WARNED_RULES, but that set is only read inside evaluate, after class
   * initialization is done.
   */
  private static final System.Logger LOGGER = System.getLogger(Rules.class.getName());

  private Rules() {}

  /**
   * Evaluates an {@link Applicability} rule, mapping any failure of the rule itself to {@link #MSG_RULE_FAILED}.
   *
   * <p>A rule's first failure is logged at {@link System.Logger.Level#WARNING}, later failures of the same rule at
   * {@link System.Logger.Level#DEBUG}.
   *
   * @param aRule the rule to evaluate
   * @param aFacts the facts to evaluate the rule against
   * @return {@code null} when applicable, otherwise the reason ({@link #MSG_RULE_FAILED} when the rule itself failed)
   */
  public static @Nullable String evaluate(Applicability aRule, ActionFacts aFacts) {
    try {
      // Only RuntimeException and LinkageError are caught; other Errors still reach the caller,
      // and GenericControllerAction logs and notifies them.
      return aRule.reasonDisabled(aFacts);
    } catch (RuntimeException | LinkageError ex) {
      // Set.add is true only the first time, so a rule that keeps failing gives one WARNING and
      // then only DEBUG lines. The backing WeakHashMap is not synchronized, so evaluate is meant
      // for a single thread such as the event thread.
      var level = WARNED_RULES.add(aRule) ? System.Logger.Level.WARNING : System.Logger.Level.DEBUG;
      LOGGER.log(level, "An action's applicability rule failed: " + ex, ex);
      // The caller shows this text like any other reason, so a broken rule disables its action
      // instead of letting it run.
      return MSG_RULE_FAILED;
    }
  }

  /** The rules whose first failure has already been logged, held weakly so they can be collected. */
  private static final Set<Applicability> WARNED_RULES = Collections.newSetFromMap(new WeakHashMap<>());

  // ---- Core -----------------------------------------------------------------

  /**
   * Requires a selected table and that the predicate holds.
   *
   * @param aApplies predicate over the current context
   * @param aReason shown when the predicate fails
   * @return a rule; never {@code null}
   */
  public static Applicability table(Predicate<ActionContext> aApplies, String aReason) {
    // The cast to ActionContext throws ClassCastException for other facts; evaluate turns that
    // into MSG_RULE_FAILED.
    return facts -> {
      var ctx = (ActionContext) facts;
      // The table check comes before the predicate, so the predicate may assume a selected table.
      if (!ctx.hasTable()) {
        return MSG_NO_TABLE;
      }
      return aApplies.test(ctx) ? null : aReason;
    };
  }

  /**
   * Requires a selected table.
   *
   * @return a rule; never {@code null}
   */
  public static Applicability table() {
    // The predicate always holds, so MSG_NO_TABLE is the only reason this rule can give.
    return table(ctx -> true, MSG_NO_TABLE);
  }

  /**
   * Requires a selected table with data and that the predicate holds.
   *
   * @param aApplies predicate over the current context
   * @param aReason shown when the predicate fails
   * @return a rule; never {@code null}
   */
  public static Applicability data(Predicate<ActionContext> aApplies, String aReason) {
    return facts -> {
      var ctx = (ActionContext) facts;
      if (!ctx.hasTable()) {
        return MSG_NO_TABLE;
      }
      // Checked after hasTable, so a missing table always gives MSG_NO_TABLE, never MSG_NO_DATA.
      if (!ctx.hasData()) {
        return MSG_NO_DATA;
      }
      return aApplies.test(ctx) ? null : aReason;
    };
  }

  /**
   * Requires a selected table with data.
   *
   * @return a rule; never {@code null}
   */
  public static Applicability data() {
    // The passed reason is never returned because the predicate always holds; it only fills the
    // parameter.
    return data(ctx -> true, MSG_NO_DATA);
  }

  /**
   * Wraps an arbitrary reason function.
   *
   * @param aReason computes the reason from the current context; {@code null} means applicable
   * @return a rule; never {@code null}
   */
  public static Applicability core(Function<ActionContext, @Nullable String> aReason) {
    // No table check; the function must handle an empty selection itself.
    return facts -> aReason.apply((ActionContext) facts);
  }

  /**
   * Evaluates an arbitrary condition over the current {@link ActionContext} and gives a fixed reason when it fails.
   *
   * @param aApplies predicate over the context; {@code true} means applicable
   * @param aReason shown when the predicate fails
   * @return a rule; never {@code null}
   */
  public static Applicability when(Predicate<ActionContext> aApplies, String aReason) {
    // Unlike table and data, nothing is checked before the predicate, so the predicate has to cope
    // with a context that has no table.
    return facts -> aApplies.test((ActionContext) facts) ? null : aReason;
  }

  // ---- Library selection ----------------------------------------------------

  /**
   * Requires a selected library.
   *
   * @return a rule; never {@code null}
   */
  public static Applicability library() {
    // Needs no selected table; only the library selection counts.
    return when(ctx -> ctx.selectedLibrary() != null, MSG_SELECT_LIBRARY);
  }

  /**
   * Requires a selected data set.
   *
   * @return a rule; never {@code null}
   */
  public static Applicability member() {
    return when(ctx -> ctx.selectedMember() != null, MSG_SELECT_MEMBER);
  }

}
