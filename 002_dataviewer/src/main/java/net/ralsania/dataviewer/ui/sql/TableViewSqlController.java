package net.ralsania.dataviewer.ui.sql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.jspecify.annotations.Nullable;

/**
 * Bidirectional bridge between {@link TableView}'s chip state and the SQL editor pane,
 * supporting two modes:
 * <ul>
 *   <li>{@link Mode#LIBRARY_TABLE} — library tables: editor is read-only when the table
 *       has non-SQL-expressible filters/sort → a {@code SELECT * FROM <base>} patch is
 *       shown. Otherwise editor is read-write and Ctrl+Enter re-applies the SQL as
 *       chip state.</li>
 *   <li>{@link Mode#SQL_RESULT} — SQL query results: editor is always read-write. UI
 *       changes wrap the base SQL into
 *       {@code SELECT * FROM (<base>) AS q WHERE … ORDER BY …}. Committing a new SQL
 *       re-executes against the library.</li>
 * </ul>
 *
 * <p>The {@code syncing} flag guards against infinite loops when the controller itself
 * sets editor text in response to a chip-state change.
 */
public final class TableViewSqlController {

    public enum Mode { LIBRARY_TABLE, SQL_RESULT }

    private final TableView view;
    private final SqlEditorPane editor;
    @Getter private final Mode mode;

    /**
     * SQL_RESULT only — the library whose {@link IDataTableManager} drives execution.
     * {@code null} in LIBRARY_TABLE mode.
     */
    private final @Nullable IDataTableLibraryRef libraryRef;

    private final SqlClauseRenderer renderer = new SqlClauseRenderer();
    private final SqlClausePatcher patcher = new SqlClausePatcher();

    /** Last successfully committed SQL text (verbatim). */
    @Getter private String committedText = "";
    /** Last successfully parsed AST for {@link #committedText}, or {@code null} if the parse failed. */
    @Getter private @Nullable PlainSelect committedAst;
    /** Whether {@link #committedAst} is structured (single FROM, no JOINs/GROUP/etc.). */
    @Getter private boolean baseStructured;
    /**
     * Table name from {@code FROM} when the committed SQL is structured and selects
     * from a single plain table.
     */
    @Getter private @Nullable String sourceTableName;
    /**
     * True iff the base's WHERE clause could be converted into a condition. When
     * {@code false} and the base has a WHERE clause, the UI filter is wrapped into
     * {@code SELECT * FROM (base) AS q WHERE …} (keeping the base's WHERE intact in
     * the inner text).
     */
    @Getter private boolean whereEditable;
    /**
     * True iff the base's ORDER BY could be converted into an order. When {@code false}
     * and the base has an ORDER BY clause, the result is wrapped similarly to the WHERE case.
     */
    @Getter private boolean orderEditable;
    /** Snapshot of {@link IUiTableModel#getCondition()} at the last commit. */
    private @Nullable ICondition baselineCondition;
    /** Snapshot of {@link TableViewController#getEffectiveOrder()} at the last commit. */
    private @Nullable DataTableOrder baselineOrder;

    /** Set by a LIBRARY_TABLE commit: the baselines are taken once its background reload has applied the new state. */
    private boolean baselinePending;

    /** Re-entry guard. {@code true} while the controller itself sets editor text or applies a commit. */
    @Getter private boolean syncing;

    /** LIBRARY_TABLE-mode factory. Editor becomes a live SQL↔chip bridge for one library table. */
    public static TableViewSqlController forLibraryTable(TableView aView, SqlEditorPane aEditor) {
        return new TableViewSqlController(aView, aEditor, Mode.LIBRARY_TABLE, /* aLibrary */ null);
    }

    /** SQL_RESULT-mode factory. UI chip changes wrap the base SQL; committing re-executes. */
    public static TableViewSqlController forSqlResult(
        TableView aView, SqlEditorPane aEditor, IDataTableLibraryRef aLibrary)
    {
        return new TableViewSqlController(aView, aEditor, Mode.SQL_RESULT, aLibrary);
    }

    private TableViewSqlController(
        TableView aView, SqlEditorPane aEditor, Mode aMode, @Nullable IDataTableLibraryRef aLibrary)
    {
        view = aView;
        editor = aEditor;
        mode = aMode;
        libraryRef = aLibrary;

        editor.setCommitListener(this::onCommit);
        editor.addDocumentListener(new SqlEditorPane.AnyChangeListener() {
            @Override
            protected void changed() {
                // Programmatic updates set syncing; without this check every refresh would flip
                // the status to EDITED.
                if (syncing) return;
                onUserEdit();
            }
        });
    }

    /**
     * Performs initial generation of the SQL text and installs auto-completion.
     */
    public void initialize() {
        if (mode == Mode.LIBRARY_TABLE) {
            DataTableMeta meta = view.getDataTableMeta();
            // The generated base is a plain structured SELECT, so later chip changes can be
            // patched into it as WHERE/ORDER BY.
            String generated = "SELECT * FROM " + SqlClauseRenderer.quoteIdentIfNeeded(meta.getName());
            adoptCommitted(generated);

            SqlSchemaModel schema = SqlSchemaModel.forLibraryTable(view);
            SqlValueCompletionService valueService = new SqlValueCompletionService(
                view.getDataTable(), () -> ViewerRootPane.getFor(view)
                    .map(ViewerRootPane::getExecutor).orElse(null));
            editor.installAutoCompletion(new SqlCompletionProvider(schema, valueService));
            refreshEditor();
            return;
        }

        // SQL_RESULT mode: start with an empty, writable editor.
        committedText = "";
        committedAst = null;
        baseStructured = false;
        sourceTableName = null;
        whereEditable = false;
        orderEditable = false;
        // Clearing the text under syncing keeps the listener from replacing the status set just
        // below.
        syncing = true;
        try {
            editor.setTextSilently("");
        } finally {
            syncing = false;
        }
        editor.setStatus(SqlEditorPane.Status.OK, "Enter SQL and press Ctrl+Enter");
        editor.setCommitEnabled(true);
        editor.setReadOnly(false);
        editor.clearBackgroundTint();
        editor.setParserNotices(Collections.emptyList());

        if (libraryRef != null) {
            IDataTableManager mgr = libraryRef.getManager();
            Supplier<Executor> execSupplier =
                () -> ViewerRootPane.getFor(view)
                    .map(ViewerRootPane::getExecutor).orElse(null);
            List<? extends IDataTableLibraryRef> siblings = mgr.getOpenLibraries().toList();
            SqlSchemaModel schema = SqlSchemaModel.forLibraries(libraryRef, siblings, mgr, execSupplier);
            SqlValueCompletionService valueService =
                new SqlValueCompletionService(libraryRef, siblings, mgr, execSupplier);
            editor.installAutoCompletion(new SqlCompletionProvider(schema, valueService));
        } else {
            editor.installAutoCompletion(new SqlCompletionProvider());
        }
    }

    /**
     * Called after a chip-set mutation. No-op while {@link #syncing} is set by this
     * controller itself.
     */
    public void onTableStateChanged() {
        // Chip changes made by this controller's own commit are followed by an explicit
        // refreshEditor, so the re-entrant notification is dropped.
        if (syncing) return;
        if (baselinePending) {
            baselinePending = false;
            adoptCommitted(committedText);
        }
        refreshEditor();
    }

    /* ===================================================================================
     * Internal flows
     * =================================================================================== */

    private void onUserEdit() {
        editor.setStatus(SqlEditorPane.Status.EDITED, "Press Ctrl+Enter to commit");
        editor.setCommitEnabled(true);
        editor.clearBackgroundTint();
        editor.setParserNotices(Collections.emptyList());
    }

    private void onCommit() {
        String sql = editor.getText().trim();
        if (sql.isEmpty()) {
            editor.setStatus(SqlEditorPane.Status.PARSE_ERROR, "SQL is empty");
            return;
        }
        if (mode == Mode.LIBRARY_TABLE) {
            commitLibraryTable(sql);
        } else {
            commitSqlResult(sql);
        }
    }

    /**
     * LIBRARY_TABLE commit: parses, requires SELECT *, converts to
     * {@link ICondition}+{@link DataTableOrder}, applies to the chip state.
     */
    private void commitLibraryTable(String aSql) {
        DataTableMeta meta = view.getDataTableMeta();
        String tableName = meta.getName();
        List<String> knownCols = meta.getAllColumns().map(DataTableColumnMeta::getName).toList();

        SqlToConditionVisitor v = new SqlToConditionVisitor(tableName, knownCols);
        SqlToConditionVisitor.Result result;
        try {
            result = v.convert(aSql);
        } catch (SqlToConditionVisitor.ConversionFailure ex) {
            editor.setStatus(SqlEditorPane.Status.NOT_CONVERTIBLE, ex.getMessage());
            return;
        } catch (Exception ex) {
            editor.setStatus(SqlEditorPane.Status.PARSE_ERROR, ex.getMessage());
            return;
        }

        if (!result.isSelectAll()) {
            editor.setStatus(SqlEditorPane.Status.NOT_CONVERTIBLE,
                "In this mode SELECT must be * — use the column hide/show actions to manage column visibility.");
            return;
        }

        // A missing WHERE or ORDER BY becomes the explicit "no filter" or "no order" value, so a
        // commit without them clears any existing chips.
        ICondition cond = result.getCondition() == null ? ConditionTrue.TRUE : result.getCondition();
        DataTableOrder order = result.getOrder() == null ? DataTableOrder.NO_ORDER : result.getOrder();

        // Keep the current group count if the new ORDER BY starts with the same grouped columns.
        order = preserveByGroupIfApplicable(order);

        // setConditionAndOrder fires chip-change callbacks; syncing stops them from refreshing
        // against the old committed text before adoptCommitted runs.
        syncing = true;
        try {
            view.getController().setConditionAndOrder(cond, order);
        } finally {
            syncing = false;
        }
        // The table reloads in the background, so the baseline snapshots are taken again when the
        // reload reports the new condition and order; the refresh then shows the user's SQL verbatim.
        adoptCommitted(aSql);
        baselinePending = true;
        refreshEditor();
    }

    /**
     * If the currently-applied order has a non-zero {@code byGroupCount} AND the
     * {@code newOrder}'s leading columns match that prefix (column + direction), carry
     * the {@code byGroupCount} over. Otherwise return {@code newOrder} unchanged.
     */
    private DataTableOrder preserveByGroupIfApplicable(DataTableOrder aNewOrder) {
        DataTableOrder current = view.getController().getEffectiveOrder();
        if (current == null) return aNewOrder;
        int byGroup = current.getByGroupCount();
        if (byGroup <= 0) return aNewOrder;
        DataTableColumnOrder[] newOrders = aNewOrder.getOrders();
        // The grouped prefix can only carry over if the new order has at least byGroup columns;
        // for example, with byGroup = 2 and a new order on a single column, the grouping is
        // dropped.
        if (newOrders.length < byGroup) return aNewOrder;
        DataTableColumnOrder[] currentOrders = current.getOrders();
        for (int i = 0; i < byGroup; i++) {
            DataTableColumnOrder a = currentOrders[i];
            DataTableColumnOrder b = newOrders[i];
            if (!a.getColumn().equals(b.getColumn())) return aNewOrder;
            if (a.getDirection() != b.getDirection()) return aNewOrder;
        }
        // Only byGroupCount is copied; the columns and directions come from the new order.
        return aNewOrder.toBuilder().byGroupCount(byGroup).build();
    }

    /**
     * SQL_RESULT commit: re-execute via the library, swap the table into the existing
     * {@link TableView}, and update {@link #committedText} / {@link #committedAst}.
     */
    private void commitSqlResult(String aSql) {
        if (libraryRef == null) {
            editor.setStatus(SqlEditorPane.Status.EXECUTION_ERROR, "No library bound");
            return;
        }
        ViewerRootPane vrp = ViewerRootPane.getFor(view).orElse(null);
        if (vrp == null) {
            editor.setStatus(SqlEditorPane.Status.EXECUTION_ERROR, "No root pane");
            return;
        }

        // Parse before executing; the result is adopted once the query succeeds.
        ParsedBase preParsed = tryParseBase(aSql);

        // Commit stays disabled until one of the completion stages re-enables it, which prevents
        // overlapping executions.
        editor.setCommitEnabled(false);
        editor.setStatus(SqlEditorPane.Status.OK, "Executing…");
        editor.setParserNotices(Collections.emptyList());

        IDataTableManager mgr = libraryRef.getManager();
        AsyncSupport.fireAndForget(
            CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return mgr.executeSql(libraryRef, aSql);
                    } catch (IOException ex) {
                        // supplyAsync cannot throw checked exceptions; the wrapper is unwrapped
                        // through getCause in exceptionallyAsync.
                        throw new UncheckedIOException(ex);
                    }
                }, vrp.getExecutor())
                .thenAcceptAsync(ref -> {
                    try {
                        // replaceTable triggers table-state callbacks; they are suppressed until
                        // the new base is adopted below.
                        syncing = true;
                        try {
                            view.getController().replaceTable(ref);
                        } finally {
                            syncing = false;
                        }
                        adoptCommittedFrom(aSql, preParsed);
                        refreshEditor();
                        editor.setStatus(SqlEditorPane.Status.OK,
                            "%d rows".formatted(ref.getMetaData().getRowCount()));
                        editor.setCommitEnabled(true);
                    } catch (Exception ex) {
                        editor.setStatus(SqlEditorPane.Status.EXECUTION_ERROR, ex.getMessage());
                        editor.setCommitEnabled(true);
                        NotificationManager.reportError("SQL execution failed", ex);
                    }
                }, AWTExecutor.E)
                .exceptionallyAsync(ex -> {
                    // Failures from the supplier stage arrive wrapped in a CompletionException, so
                    // the cause carries the useful message; the class name is used when the
                    // message is null.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String msg = cause.getMessage() != null ? cause.getMessage()
                        : cause.getClass().getSimpleName();
                    editor.setStatus(SqlEditorPane.Status.EXECUTION_ERROR, msg);
                    editor.setCommitEnabled(true);
                    NotificationManager.reportError("SQL execution failed", cause);
                    return null;
                }, AWTExecutor.E));
    }

    /**
     * Updates {@link #committedText}, {@link #committedAst}, {@link #baseStructured},
     * {@link #sourceTableName}, {@link #whereEditable}, {@link #orderEditable} from a
     * successfully-parseable SQL. If parsing fails the editable flags become {@code false}.
     */
    private void adoptCommitted(String aSql) {
        ParsedBase parsed = tryParseBase(aSql);
        adoptCommittedFrom(aSql, parsed);
    }

    private void adoptCommittedFrom(String aSql, @Nullable ParsedBase aParsed) {
        committedText = aSql;
        if (aParsed != null) {
            committedAst = aParsed.ast;
            baseStructured = aParsed.structured;
            sourceTableName = aParsed.tableName;
            whereEditable = aParsed.whereEditable;
            orderEditable = aParsed.orderEditable;
        } else {
            committedAst = null;
            baseStructured = false;
            sourceTableName = null;
            whereEditable = false;
            orderEditable = false;
        }
        TableViewController ctrl = view.getController();
        IUiTableModel model = ctrl.getTableModel();
        if (model != null) {
            baselineCondition = model.getCondition();
            baselineOrder = ctrl.getEffectiveOrder();
        } else {
            baselineCondition = null;
            baselineOrder = null;
        }
    }

    /* ===================================================================================
     * Refresh — UI-state → editor text
     * =================================================================================== */

    private void refreshEditor() {
        // Defensive only: committedText is initialised to "" and always assigned a non-null
        // string.
        if (committedText == null) return;
        TableViewController ctrl = view.getController();
        IUiTableModel model = ctrl.getTableModel();
        if (model == null) return;

        ICondition cond = model.getCondition();
        DataTableOrder order = ctrl.getEffectiveOrder();
        boolean condTrivial = cond == null || cond instanceof ConditionTrue;
        boolean orderTrivial = !DataTableOrder.isRealOrder(order);

        SqlClauseRenderer.RenderResult whereRender = renderer.renderWhereBody(cond);
        SqlClauseRenderer.RenderResult orderRender = renderer.renderOrderByBody(order);
        boolean overlayHasNonSql = !whereRender.isFullyExpressible() || !orderRender.isFullyExpressible();

        // LIBRARY_TABLE: an overlay that can't be expressed as SQL makes the editor
        // read-only and shows a warning.
        if (mode == Mode.LIBRARY_TABLE && overlayHasNonSql) {
            // LIBRARY_TABLE with a non-expressible overlay: the text is shown for reference but
            // locked, because committing it would drop the UI-only filter or sort.
            String text = buildPatchOrWrap(cond, order, whereRender, orderRender, condTrivial, orderTrivial);
            applyEditorText(text);
            editor.setReadOnly(true);
            editor.setCommitEnabled(false);
            editor.applyWarningTint();
            editor.setParserNotices(Collections.emptyList());
            // overlayHasNonSql means at least one render is not fully expressible; this assumes
            // such a render carries at least one notice, otherwise get(0) throws.
            String firstNotice = !whereRender.getNotices().isEmpty()
                ? whereRender.getNotices().get(0)
                : orderRender.getNotices().get(0);
            editor.setStatus(SqlEditorPane.Status.NOT_EXPRESSIBLE, firstNotice);
            return;
        }

        // SQL_RESULT: an overlay that can't be rendered into SQL stays UI-only. Keep the
        // committed SQL in the editor and warn the user.
        if (mode == Mode.SQL_RESULT && overlayHasNonSql) {
            // SQL_RESULT keeps the committed SQL editable here because a commit re-executes the
            // query rather than rewriting chip state, so the UI-only overlay is simply not carried
            // into the text.
            applyEditorText(committedText);
            editor.setReadOnly(false);
            editor.setCommitEnabled(true);
            editor.applyWarningTint();
            editor.setParserNotices(Collections.emptyList());
            String firstNotice = !whereRender.getNotices().isEmpty()
                ? whereRender.getNotices().get(0)
                : orderRender.getNotices().get(0);
            editor.setStatus(SqlEditorPane.Status.OK,
                "Filter applied UI-only — " + firstNotice);
            return;
        }

        String text = buildPatchOrWrap(cond, order, whereRender, orderRender, condTrivial, orderTrivial);
        // Wrapped form is detected from the produced text rather than tracked separately, so the
        // tint and notices match whatever buildPatchOrWrap returned.
        boolean wrapped = isWrappedForm(text);

        applyEditorText(text);
        editor.setReadOnly(false);
        editor.setCommitEnabled(true);

        if (wrapped) {
            editor.applyWarningTint();
            editor.setParserNotices(buildWrapNotices(text));
            editor.setStatus(SqlEditorPane.Status.OK,
                "Wrapped — base SQL not editable, UI overlay applied to wrapper");
        } else {
            editor.clearBackgroundTint();
            editor.setParserNotices(Collections.emptyList());
            editor.setStatus(SqlEditorPane.Status.OK, null);
        }
    }

    /**
     * Combines {@link #committedText} with the UI overlay:
     *
     * <ul>
     *   <li>If nothing in the UI changed since the last commit/fetch, the editor shows
     *       {@link #committedText} verbatim (no re-prettification of the user's SQL).</li>
     *   <li>In {@link Mode#SQL_RESULT}, the base SQL is never patched in place — the UI
     *       overlay is always wrapped as {@code SELECT * FROM (base) AS q WHERE … ORDER BY …}.</li>
     *   <li>In {@link Mode#LIBRARY_TABLE}, a structured SELECT keeps its WHERE/ORDER BY
     *       patchable; the existing base-WHERE logic gates direct patching.</li>
     * </ul>
     */
    private String buildPatchOrWrap(
        @Nullable ICondition aCond,
        @Nullable DataTableOrder aOrder,
        SqlClauseRenderer.RenderResult aWhereRender,
        SqlClauseRenderer.RenderResult aOrderRender,
        boolean aCondTrivial,
        boolean aOrderTrivial)
    {
        // When the UI condition and order still equal the snapshots taken at the last commit, the
        // committed text is returned verbatim, so user formatting survives; any change after that
        // rebuilds the text through patching or wrapping.
        if (Objects.equals(aCond, baselineCondition) && Objects.equals(aOrder, baselineOrder)) {
            return committedText;
        }
        if (mode == Mode.SQL_RESULT) {
            return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
        }
        if (baseStructured && committedAst != null) {
            // A patch is needed either to add a non-trivial clause or to remove one the base
            // already has; for example, clearing all filters on "SELECT * FROM t WHERE a = 1" must
            // strip that WHERE.
            boolean needsWherePatch = !aCondTrivial || committedAst.getWhere() != null;
            boolean needsOrderPatch = !aOrderTrivial
                || (committedAst.getOrderByElements() != null && !committedAst.getOrderByElements().isEmpty());

            // LIBRARY_TABLE: gate direct patching on the base's existing structure.
            if (needsWherePatch && committedAst.getWhere() != null && !whereEditable) {
                return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
            }
            // Same rule for ORDER BY: an unconvertible base order is kept inside the wrapper
            // instead of being overwritten.
            if (needsOrderPatch && committedAst.getOrderByElements() != null
                && !committedAst.getOrderByElements().isEmpty() && !orderEditable)
            {
                return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
            }

            String text = committedText;
            if (needsWherePatch) {
                String patched = patcher.patchWhere(text, committedAst, aWhereRender.getText());
                // A null from the patcher means the clause could not be placed in the text;
                // wrapping is the fallback so the editor still shows valid SQL.
                if (patched == null) {
                    return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
                }
                text = patched;
            }
            if (needsOrderPatch) {
                // Patching WHERE changes the text offsets, so the ORDER BY patch needs an AST
                // parsed from the patched text; only when WHERE was untouched can the committed
                // AST be reused.
                PlainSelect freshAst = needsWherePatch
                    ? quietParse(text)
                    : committedAst;
                if (freshAst == null) {
                    return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
                }
                String patched = patcher.patchOrderBy(text, freshAst, aOrderRender.getText());
                if (patched == null) {
                    return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
                }
                text = patched;
            }
            return text;
        }
        return patcher.wrap(committedText, aWhereRender.getText(), aOrderRender.getText());
    }

    /** Cheap detector for the fixed wrapper layout {@link SqlClausePatcher#wrap} emits. */
    private boolean isWrappedForm(String aText) {
        // Relies on the exact newline layout that wrap emits; a user-typed subquery with different
        // spacing is not treated as wrapped.
        return aText.startsWith("SELECT *\nFROM (\n") && aText.contains("\n) AS q");
    }

    /** Inner-base-region notice for the wrapped form — drawn as a squiggle on the inner SQL. */
    private List<SqlEditorPane.NoticeRange> buildWrapNotices(String aText) {
        int innerStart = aText.indexOf("FROM (\n");
        if (innerStart < 0) return Collections.emptyList();
        // Example: for "SELECT *\nFROM (\nX\n) AS q", innerStart lands on X and the range length
        // is the length of X, so only the base SQL is squiggled.
        innerStart += "FROM (\n".length();
        int innerEnd = aText.indexOf("\n) AS q", innerStart);
        if (innerEnd < 0) return Collections.emptyList();
        return List.of(
            new SqlEditorPane.NoticeRange(
                innerStart,
                innerEnd - innerStart,
                "Base SQL is not editable in place — UI changes apply to the outer wrapper.",
                ParserNotice.Level.WARNING));
    }

    private void applyEditorText(String aText) {
        if (aText == null) return;
        // Skipping identical text avoids a document event and keeps the caret where it is when
        // nothing changed.
        if (aText.equals(editor.getText())) return;
        // The document listener checks syncing, so programmatic text changes do not mark the
        // editor as EDITED.
        syncing = true;
        try {
            editor.setTextSilently(aText);
        } finally {
            syncing = false;
        }
    }

    /* ===================================================================================
     * Parsing helpers
     * =================================================================================== */

    /** Result of a successful parse of the base SQL (before the LIBRARY_TABLE SELECT-* gate). */
    private record ParsedBase(
        PlainSelect ast,
        boolean structured,
        @Nullable String tableName,
        @Nullable ICondition condition,
        @Nullable DataTableOrder order,
        boolean whereEditable,
        boolean orderEditable)
    {}

    private @Nullable ParsedBase tryParseBase(String aSql) {
        Statement st;
        try {
            st = CCJSqlParserUtil.parse(aSql);
        } catch (Exception e) {
            return null;
        }
        // Anything other than a plain SELECT, such as a UNION, yields null, which leaves the
        // editable flags false and forces wrapping.
        if (!(st instanceof Select sel)
            || !(sel instanceof PlainSelect ps))
        {
            return null;
        }
        boolean structured = isStructured(ps);
        String tableName = null;
        if (structured) {
            FromItem from = ps.getFromItem();
            if (from instanceof Table tbl) {
                tableName = stripQuotes(tbl.getName());
            }
        }
        // No table name or column list: only checks whether WHERE / ORDER BY convert.
        SqlToConditionVisitor visitor = new SqlToConditionVisitor(null, null);
        ICondition cond;
        boolean whereOk;
        try {
            // A null WHERE presumably converts without error; whereOk then stays true, and the
            // caller only consults it when the base has a WHERE.
            cond = visitor.convertWhereExpression(ps.getWhere());
            whereOk = true;
        } catch (Exception e) {
            cond = null;
            whereOk = false;
        }
        DataTableOrder order;
        boolean orderOk;
        try {
            order = visitor.convertOrderByElements(ps.getOrderByElements());
            orderOk = true;
        } catch (Exception e) {
            order = null;
            orderOk = false;
        }
        return new ParsedBase(ps, structured, tableName, cond, order, whereOk, orderOk);
    }

    /** Like {@link #tryParseBase} but doesn't trigger conversion — used after patching the WHERE clause. */
    private @Nullable PlainSelect quietParse(String aSql) {
        try {
            Statement st = CCJSqlParserUtil.parse(aSql);
            if (!(st instanceof Select sel)
                || !(sel instanceof PlainSelect ps)) return null;
            return ps;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isStructured(PlainSelect aPs) {
        if (aPs.getJoins() != null && !aPs.getJoins().isEmpty()) return false;
        if (aPs.getGroupBy() != null || aPs.getHaving() != null || aPs.getDistinct() != null) return false;
        if (aPs.getLimit() != null || aPs.getOffset() != null || aPs.getFetch() != null) return false;
        FromItem from = aPs.getFromItem();
        // An aliased table is treated as unstructured, because patched clauses may refer to either
        // name.
        return from instanceof Table tbl && tbl.getAlias() == null;
    }

    private static @Nullable String stripQuotes(@Nullable String aIdent) {
        // Strings shorter than 2 cannot carry both delimiters and are returned unchanged.
        if (aIdent == null || aIdent.length() < 2) return aIdent;
        char first = aIdent.charAt(0);
        char last = aIdent.charAt(aIdent.length() - 1);
        if ((first == '"' && last == '"')
            || (first == '`' && last == '`')
            || (first == '[' && last == ']'))
        {
            // Removes the outer delimiters and collapses doubled double quotes, for example "a""b"
            // becomes a"b; doubled backticks are left as they are.
            return aIdent.substring(1, aIdent.length() - 1).replace("\"\"", "\"");
        }
        return aIdent;
    }

    @SuppressWarnings("unused")
    private static <T> ArrayList<T> mutable(List<T> aList) { return new ArrayList<>(aList); }
}
