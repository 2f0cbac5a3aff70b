/*
 * Connects agent tool calls to the Swing data viewer: every method does its UI work on the EDT
 * through runOnEdt or runOnEdtQuiet, and each lambda passes its result back in an atomic holder
 * that the calling thread reads once the EDT call returns. Open tabs are found by matching a
 * view's backing table ref first by identity and then by URI, either through locateTab, which
 * throws, or through the tabMatches stream, which returns nothing. Slow UI effects, such as a
 * table finishing opening or a filter or sort reload, are awaited by polling from the calling
 * thread, which sleeps between short EDT checks. Manager work such as compare, attaching a report
 * and the CORE check runs on the calling thread, and the UI is updated afterwards. Failures inside
 * EDT blocks are thrown as runtime exceptions, and runOnEdt turns them into ToolException.
 */
package net.ralsania.dataviewer.ai;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.table.TableColumn;

import net.ralsania.ai.tool.ToolException;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionActionSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.EdtInvocationException;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.Example;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.chart.ChartThemeOption;
import net.ralsania.dataviewer.ui.chart.ChartTypeDefinition;
import net.ralsania.dataviewer.ui.chart.ChartTypeRegistry;
import net.ralsania.dataviewer.ui.chart.ChartView;
import net.ralsania.dataviewer.ui.find.FindReplacePanel;
import net.ralsania.dataviewer.ui.find.FindRequest;
import net.ralsania.dataviewer.ui.find.FindResult;
import net.ralsania.dataviewer.ui.find.SearchDirection;
import net.ralsania.dataviewer.ui.find.SearchScope;
import net.ralsania.dataviewer.ui.find.SearchTask;
import net.ralsania.dataviewer.ui.find.TableFindProcessor;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.sql.SqlEditorPane;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

import org.jspecify.annotations.Nullable;

/**
 * Swing-backed implementation of {@link AgentUiBridge} on the application's
 * {@link ViewerRootPane}. All UI work is marshalled onto the EDT via
 * {@link AWTExecutor} so Swing state is never touched off-thread.
 */
final class AgentUiBridgeImpl implements AgentUiBridge {

    /**
     * Used only at TRACE level, for failures that are swallowed because the affected value is
     * optional: a match's column name, an unknown chart theme and report-kind sampling.
     */
    private static final System.Logger LOGGER = System.getLogger(AgentUiBridgeImpl.class.getName());

    /**
     * Every view lookup, tab change and dialog goes through this pane, and it is read inside the
     * EDT lambdas.
     */
    private final ViewerRootPane rootPane;

    /**
     * Stores the pane as given; no null check is made here.
     */
    AgentUiBridgeImpl(final ViewerRootPane aRootPane) {
        rootPane = aRootPane;
    }

    /**
     * Returns the ref of a tab already showing the member. Otherwise it asks the pane to add the
     * table and then polls until a tab for the member shows up. With a 30 000 ms deadline and 100
     * ms sleeps that is roughly 300 checks before the timeout ToolException.
     */
    @Override
    public IDataTableRef openTable(final ILibraryMemberRef aMember) throws ToolException {
        // Already-open table fast path.
        final IDataTableRef existing = findExisting(aMember);
        if (existing != null) {
            return existing;
        }
        // The loop below covers the case where the new tab is not yet findable when this EDT call
        // returns. Only the add request itself runs inside this EDT block.
        runOnEdt(() -> rootPane.addTable(aMember, null, true));
        // Poll findExisting() up to 30 s (100 ms interval). Each check runs on the EDT via
        // findExisting(); only the sleep sits on the calling thread.
        final long deadline = System.currentTimeMillis() + 30_000L; // NOSONAR
        while (System.currentTimeMillis() < deadline) { // NOSONAR
            final IDataTableRef ref = findExisting(aMember);
            if (ref != null) {
                return ref;
            }
            try {
                Thread.sleep(100L); // NOSONAR
            } catch (final InterruptedException e) { // NOSONAR
                // The interrupt flag is restored before the ToolException is thrown, so code
                // further up the calling thread can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new ToolException("Interrupted waiting for table to open."); // NOSONAR
            }
        }
        // Reached only when no check found a matching tab within the 30 s window.
        throw new ToolException( // NOSONAR
                "Timed out waiting for table " + aMember.getName() + " to open."); // NOSONAR
    }

    /**
     * Opening needs both a URI and a file type. If either is missing, the call fails before any
     * EDT work. Opening is handed to the pane's controller, and nothing waits for a resulting tab
     * or returns a ref for it.
     */
    @Override
    public void openExample(final Example aExample) throws ToolException {
        final URI uri = aExample.getAsURI();
        final FileType type = aExample.getType();
        if (uri == null || type == null) {
            throw new ToolException("Example '" + aExample.getName()
                    + "' has no resolvable URI or file type and cannot be opened."); // NOSONAR
        }
        runOnEdt(() -> rootPane.getController().openURI(uri, type, null));
    }

    /**
     * Returns true only when a TableView matching the ref was found and focused. No match is
     * reported as false rather than as a ToolException.
     */
    @Override
    public boolean focusTable(final IDataTableRef aRef) throws ToolException {
        // Out-holder for the EDT-side find result; final so lambdas can mutate contents.
        final AtomicReference<Boolean> out = new AtomicReference<>(Boolean.FALSE);
        runOnEdt(() -> {
            final TableView tv = rootPane.getAllViews()
                    .filter(TableView.class::isInstance)
                    .map(TableView.class::cast)
                    .filter(t -> tabMatches(t, aRef))
                    .findFirst()
                    .orElse(null);
            if (tv != null) {
                rootPane.focusView(tv);
                out.set(Boolean.TRUE);
            }
        });
        // TRUE.equals also gives false if the holder were ever null, so the unboxing can never
        // throw.
        return Boolean.TRUE.equals(out.get());
    }

    /**
     * Adds a tab for a ref that already holds its data. Unlike openTable, there is no lookup for
     * an existing tab first and no polling afterwards.
     */
    @Override
    public void openComputedResult(final IDataTableRef aRef) throws ToolException {
        runOnEdt(() -> {
            try {
                rootPane.addTable(aRef);
            } catch (final IOException ex) {
                // Wrap in a runtime exception so the EDT wrapper surfaces it as a ToolException.
                throw new IllegalStateException( // NOSONAR
                        "Failed to open result tab: " + ex.getMessage(), ex); // NOSONAR
            }
        });
    }

    /**
     * Opens the ref in a new tab and, when a non-blank query is given, shows that tab's SQL pane
     * with the query text set. A null or blank query leaves the SQL pane as addTable created it.
     */
    @Override
    public void openSqlResultTab(final IDataTableRef aRef, final String aSqlQuery) throws ToolException {
        runOnEdt(() -> {
            final TableView tv;
            try {
                tv = rootPane.addTable(aRef);
            } catch (final IOException ex) {
                throw new IllegalStateException( // NOSONAR
                        "Failed to open SQL result tab: " + ex.getMessage(), ex); // NOSONAR
            }
            // Blank or null text skips the pane entirely, so describeTab on this tab will later
            // report no SQL query.
            if (aSqlQuery != null && !aSqlQuery.isBlank()) {
                tv.setSqlPaneVisible(true);
                final SqlEditorPane sep = tv.getSqlEditorPane();
                if (sep != null) {
                    // setTextSilently is used here; whether it differs from plain text setting
                    // depends on SqlEditorPane.
                    sep.setTextSilently(aSqlQuery);
                }
            }
        });
    }

    /**
     * When no tab matches, the result carries no library, false for focused, no query and empty
     * column lists, instead of an error. Otherwise each field is read from the matched view within
     * the same EDT call, so they describe one consistent moment.
     */
    @Override
    public TabDescription describeTab(final IDataTableRef aRef) throws ToolException {
        final AtomicReference<TabDescription> out = new AtomicReference<>();
        runOnEdt(() -> {
            final TableView tv = rootPane.getAllViews()
                    .filter(TableView.class::isInstance)
                    .map(TableView.class::cast)
                    .filter(t -> tabMatches(t, aRef))
                    .findFirst()
                    .orElse(null);
            if (tv == null) {
                out.set(new TabDescription(null, false, null, List.of(), List.of()));
                return;
            }
            final String libraryName = lookupLibraryName(tv);
            // The hosting container is found through the window registry. A view that is not in
            // any registered window gives null here, and the tab is then reported as not focused.
            final UiViewContainer host = WindowRegistry.get()
                    .findWindowHosting(tv)
                    .map(w -> w.getRegionManager().findContainerFor(tv))
                    .orElse(null);
            // Focused means this view is the selected component of its own container, not that it
            // owns keyboard focus.
            final boolean focused = host != null && host.getSelectedComponent() == tv;
            final String sqlQuery = lookupSqlQuery(tv);
            final List<String> hiddenColumns = collectHiddenColumns(tv);
            final List<String> pinnedColumns = collectPinnedColumns(tv);
            out.set(new TabDescription(libraryName, focused, sqlQuery, hiddenColumns, pinnedColumns));
        });
        // The lambda always sets the holder on both paths, so the null check fails only if
        // runOnEdt returned without running it.
        return Objects.requireNonNull(out.get(), "describeTab produced no result");
    }

    /**
     * Returns null when the view has no library member or when the manager's library lookup throws
     * IOException. An IOException here hides the name but is not reported.
     */
    private static @Nullable String lookupLibraryName(final TableView aTv) {
        final ILibraryMemberRef mem = aTv.getMember();
        if (mem == null) {
            return null;
        }
        try {
            final IDataTableLibraryRef lib = mem.getManager().getLibraryRef(mem);
            return lib != null ? lib.getName() : null;
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Returns the editor text only when the SQL pane is installed, the editor exists and the text
     * is not blank, so an empty editor reads as no query.
     */
    private static @Nullable String lookupSqlQuery(final TableView aTv) {
        if (!aTv.isSqlPaneInstalled()) {
            return null;
        }
        final SqlEditorPane sep = aTv.getSqlEditorPane();
        if (sep == null) {
            return null;
        }
        final String text = sep.getText();
        return (text == null || text.isBlank()) ? null : text;
    }

    /**
     * Collects every model column whose index is not used by a visible view column, in model
     * order. For example, with model columns A, B, C and visible columns at model indices 2 and 0,
     * the result is [B].
     */
    private static List<String> collectHiddenColumns(final TableView aTv) {
        final DataTableMeta meta = aTv.getController().getTableMeta();
        final Set<Integer> visibleIdx = new HashSet<>();
        for (final TableColumn tc : aTv.getController().getVisibleColumns()) {
            visibleIdx.add(tc.getModelIndex());
        }
        final List<String> hidden = new ArrayList<>();
        for (int i = 0; i < meta.getColumnCount(); i++) {
            if (!visibleIdx.contains(i)) {
                hidden.add(meta.getColumn(i).getName());
            }
        }
        return hidden;
    }

    /**
     * Lists pinned column names in pin order. Model indices outside the table meta's range are
     * skipped, so a stale pin cannot cause an out-of-bounds lookup.
     */
    private static List<String> collectPinnedColumns(final TableView aTv) {
        final DataTableMeta meta = aTv.getController().getTableMeta();
        final List<String> pinned = new ArrayList<>();
        for (final TableColumn tc : aTv.getPinnedColumns()) {
            final int modelIdx = tc.getModelIndex();
            if (modelIdx >= 0 && modelIdx < meta.getColumnCount()) {
                pinned.add(meta.getColumn(modelIdx).getName());
            }
        }
        return pinned;
    }

    /**
     * Returns the ref of the first tab whose member equals aMember or whose table URI equals the
     * member's URI, or null. Because the quiet EDT runner is used, a failure during the scan also
     * gives null. openTable relies on this null both to decide whether to add a tab and to keep
     * polling.
     */
    private @Nullable IDataTableRef findExisting(final ILibraryMemberRef aMember) {
        final AtomicReference<IDataTableRef> res = new AtomicReference<>();
        runOnEdtQuiet(() -> rootPane.getAllViews()
                .filter(TableView.class::isInstance)
                .map(TableView.class::cast)
                .map(tv -> {
                    // A member match can still yield a null table ref; the nonNull filter then
                    // drops it, and the scan moves on to the next view.
                    if (Objects.equals(tv.getMember(), aMember)) {
                        return tv.getDataTable();
                    }
                    final IDataTableRef ref = tv.getDataTable();
                    if (ref != null && ref.getUri() != null && ref.getUri().equals(aMember.getUri())) {
                        return ref;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .findFirst()
                .ifPresent(res::set));
        return res.get();
    }

    /**
     * clearCondition clears all filtering by passing null to this same controller method, so a
     * null condition here has that same effect.
     */
    @Override
    public long setCondition(final IDataTableRef aRef, final @Nullable ICondition aCondition)
            throws ToolException {
        // The row count is read once the background reload has swapped in the filtered table.
        return applyAndAwait(aRef, tv -> tv.getController().setCondition(aCondition));
    }

    /**
     * How the new condition combines with an existing one is left to the controller; this method
     * only waits for the resulting reload and returns the new row count.
     */
    @Override
    public long addCondition(final IDataTableRef aRef, final ICondition aCondition) throws ToolException {
        return applyAndAwait(aRef, tv -> tv.getController().addCondition(aCondition));
    }

    /**
     * A null or blank column clears the whole filter. Otherwise only the conditions on that column
     * are removed through ConditionActionSupport. With no current condition, nothing is changed,
     * no reload starts, and the current row count is returned.
     */
    @Override
    public long clearCondition(final IDataTableRef aRef, final @Nullable String aColumn) throws ToolException {
        return applyAndAwait(aRef, tv -> {
            final TableViewController ctrl = tv.getController();
            if (aColumn == null || aColumn.isBlank()) {
                ctrl.setCondition(null);
            } else {
                final ICondition current = ctrl.getCondition();
                // Nothing is set when no filter exists, which avoids starting a reload that would
                // not change anything.
                if (current != null) {
                    final ConditionActionSupport cas = new ConditionActionSupport(ctrl.getTableMeta());
                    final ICondition updated = cas.removeForColumns(new String[]{aColumn});
                    ctrl.setCondition(updated);
                }
            }
        });
    }

    /**
     * Uses the same apply-and-wait path as the filter methods, so a sort that fails or is aborted
     * still raises a ToolException. The row count is discarded.
     */
    @Override
    public void setOrder(final IDataTableRef aRef, final @Nullable DataTableOrder aOrder) throws ToolException {
        applyAndAwait(aRef, tv -> tv.getController().setOrder(aOrder));
    }

    /**
     * Applies a filter or sort change to the tab on the EDT and, when it starts a background reload
     * (which marks the root pane busy), waits up to 60 s for the view to swap in the new table.
     * Returns the row count of the table then shown; a reload that ends with the table unchanged
     * (failed or aborted) is reported as a ToolException.
     */
    private long applyAndAwait(final IDataTableRef aRef, final Consumer<TableView> aChange) throws ToolException {
        // These holders carry values between the several EDT calls below: the target view, the
        // table ref before the change, and whether a reload is still running.
        final AtomicReference<TableView> tv = new AtomicReference<>();
        final AtomicReference<IDataTableRef> before = new AtomicReference<>();
        final AtomicBoolean reloading = new AtomicBoolean();
        // The tab lookup, the snapshot, the change and the busy check all happen in one EDT turn,
        // so a reload that the change starts is already visible through isBusy. A missing tab
        // throws here and comes back as a ToolException.
        runOnEdt(() -> {
            tv.set(locateTab(aRef));
            before.set(tv.get().getDataTable());
            aChange.accept(tv.get());
            reloading.set(rootPane.isBusy());
        });
        // This snapshot of whether a reload began is what later tells a failed reload apart from a
        // change that never needed one.
        final boolean started = reloading.get();
        final long deadline = System.currentTimeMillis() + 60_000L; // NOSONAR
        // Waiting continues while the view still shows the old table and the pane is still busy.
        // Either a swapped table or a cleared busy flag ends the loop.
        while (reloading.get()) {
            // A 60 000 ms deadline with 50 ms sleeps allows roughly 1200 re-checks before giving
            // up.
            if (System.currentTimeMillis() > deadline) {
                throw new ToolException("Timed out waiting for the filter / sort to finish.");
            }
            try {
                Thread.sleep(50L); // NOSONAR
            } catch (final InterruptedException e) { // NOSONAR
                Thread.currentThread().interrupt();
                throw new ToolException("Interrupted waiting for the filter / sort to finish.");
            }
            // The view's table and the busy flag are read together on the EDT, so the calling
            // thread never touches Swing state directly.
            runOnEdt(() -> reloading.set(tv.get().getDataTable() == before.get() && rootPane.isBusy()));
        }
        final AtomicLong rows = new AtomicLong(-1L);
        runOnEdt(() -> {
            final IDataTableRef now = Objects.requireNonNull(tv.get().getDataTable(), "located tab has no backing ref");
            // If a reload began but the same ref is still shown, the reload ended without
            // producing a new table. If no reload began, keeping the old ref is normal, and its
            // row count is returned.
            if (started && now == before.get()) {
                throw new IllegalStateException("Filter / sort failed or was aborted; the table is unchanged.");
            }
            rows.set(now.getMetaData().getRowCount());
        });
        return rows.get();
    }

    /**
     * Names are matched case-insensitively, and names that match no column are ignored. SET shows
     * the requested columns in model order, ADD appends missing requested columns after the
     * current ones, and REMOVE drops requested columns while keeping the current order. The result
     * is read back from the controller after the change.
     */
    @Override
    public List<String> setVisibleColumns(final IDataTableRef aRef, final List<String> aColumns,
            final VisibilityMode aMode) throws ToolException {
        // Out-holder so a lambda running on the EDT can mutate the cell.
        final AtomicReference<List<String>> out = new AtomicReference<>(List.of());
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            final DataTableMeta meta = ctrl.getTableMeta();
            // Lower-casing with Locale.ROOT keeps matching independent of the default locale. Null
            // entries in the request are skipped.
            final Set<String> targetNames = new HashSet<>();
            for (final String n : aColumns) {
                if (n != null) {
                    targetNames.add(n.toLowerCase(Locale.ROOT));
                }
            }
            final List<TableColumn> newList = new ArrayList<>();
            switch (aMode) {
                // The order follows the model, not the request. For example, with model [Id, Name,
                // Age] and request ["age", "ID"], the new list is [Id, Age].
                case SET -> {
                    for (int i = 0; i < meta.getColumnCount(); i++) {
                        final DataTableColumnMeta cm = meta.getColumn(i);
                        if (targetNames.contains(cm.getName().toLowerCase(Locale.ROOT))) {
                            newList.add(ctrl.getTableColumnFor(cm));
                        }
                    }
                }
                // Current visible columns keep their position. A requested column is appended only
                // if its index is not already among the visible model indices, which makes
                // repeated ADD calls idempotent.
                case ADD -> {
                    for (final TableColumn tc : ctrl.getVisibleColumns()) {
                        newList.add(tc);
                    }
                    final Set<Integer> haveIdx = new java.util.HashSet<>();
                    for (final TableColumn tc : newList) {
                        haveIdx.add(tc.getModelIndex());
                    }
                    for (int i = 0; i < meta.getColumnCount(); i++) {
                        final DataTableColumnMeta cm = meta.getColumn(i);
                        // cm.getIndex() is compared against TableColumn model indices, so the
                        // check assumes the two use the same numbering.
                        if (targetNames.contains(cm.getName().toLowerCase(Locale.ROOT))
                                && !haveIdx.contains(cm.getIndex())) {
                            newList.add(ctrl.getTableColumnFor(cm));
                        }
                    }
                }
                // A visible column survives unless its lower-cased name is in the request; an
                // empty request keeps every visible column.
                case REMOVE -> {
                    for (final TableColumn tc : ctrl.getVisibleColumns()) {
                        final DataTableColumnMeta cm = meta.getColumn(tc.getModelIndex());
                        if (!targetNames.contains(cm.getName().toLowerCase(Locale.ROOT))) {
                            newList.add(tc);
                        }
                    }
                }
            }
            // The names are read back from the controller after setting, so the result reflects
            // what the controller actually applied.
            ctrl.setVisibleColumns(newList);
            final List<String> names = new ArrayList<>();
            for (final TableColumn tc : ctrl.getVisibleColumns()) {
                names.add(meta.getColumn(tc.getModelIndex()).getName());
            }
            out.set(names);
        });
        return Objects.requireNonNull(out.get(), "setVisibleColumns produced no result");
    }

    @Override
    public void resetColumnLayout(final IDataTableRef aRef) throws ToolException {
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            ctrl.setAllColumnsVisible();
            ctrl.resetColumnOrder();
        });
    }

    /**
     * Submits the search on the EDT, then blocks the calling thread on the returned future with no
     * timeout. Interruption and cancellation become Aborted, no findings become NoMatch, and other
     * failures become a ToolException. Only the first finding is decoded into a Match.
     */
    @Override
    public FindOutcome findInTable(final IDataTableRef aRef, final FindParams aParams)
            throws ToolException {
        final AtomicReference<CompletableFuture<FindResult>> futureRef = new AtomicReference<>();
        final AtomicReference<TableView> tvRef = new AtomicReference<>();
        runOnEdt(() -> submitFindOnEdt(aRef, aParams, tvRef, futureRef));
        // This can only fail if submitFindOnEdt returned without setting the future; an exception
        // there has already been turned into a ToolException by runOnEdt.
        final CompletableFuture<FindResult> f = Objects.requireNonNull(futureRef.get(),
                "submitFindOnEdt did not set the find future");
        final FindResult res;
        try {
            res = f.get();
        } catch (final InterruptedException e) { // NOSONAR
            Thread.currentThread().interrupt();
            return new Aborted();
        } catch (final java.util.concurrent.CancellationException e) { // NOSONAR
            return new Aborted();
        } catch (final java.util.concurrent.ExecutionException ex) { // NOSONAR
            // ExecutionException usually wraps the real failure, so the cause is used for both the
            // cancellation check and the message when there is one.
            final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            // A cancellation that arrives wrapped is treated the same as a direct
            // CancellationException.
            if (cause instanceof java.util.concurrent.CancellationException) {
                return new Aborted();
            }
            throw new ToolException("Find failed: " + cause.getMessage(), cause); // NOSONAR
        }
        // A null result, null findings or an empty findings list all count as no match.
        if (res == null || res.getFindings() == null || res.getFindings().isEmpty()) { // NOSONAR
            return new NoMatch();
        }
        // First match; the reported row is 1-based.
        final AtomicReference<Match> matchRef = new AtomicReference<>();
        runOnEdt(() -> {
            // tvRef was set inside submitFindOnEdt on the same EDT; read it here through the
            // held reference rather than re-locating the tab.
            final TableView tv = Objects.requireNonNull(tvRef.get(),
                    "submitFindOnEdt did not set the target view");
            final TableFindProcessor.TableFinding finding =
                    (TableFindProcessor.TableFinding) res.getFindings().get(0);
            // The row is kept as a view index, so it refers to the visible, filtered and sorted
            // rows. A finding at view row 0 is reported as row 1.
            final int viewRow = (int) finding.getRow();
            final int viewCol = finding.getColumn();
            final TableViewController ctrl = tv.getController();
            final DataTableMeta meta = ctrl.getTableMeta();
            String colName = null;
            try {
                // The finding's column is a view index and is mapped to the model before the name
                // is looked up. A result outside the meta's range leaves the name null.
                final int modelCol = ctrl.convertColumnIndexToModel(viewCol);
                if (modelCol >= 0 && modelCol < meta.getColumnCount()) {
                    colName = meta.getColumn(modelCol).getName();
                }
            } catch (final Exception colEx) {
                // The column is optional, so emit the match without it.
                LOGGER.log(System.Logger.Level.TRACE,
                        "colName stays null — the response drops the 'column' field in that case.",
                        colEx);
            }
            matchRef.set(new Match(viewRow + 1, colName, finding.getText()));
        });
        return Objects.requireNonNull(matchRef.get(), "find match decode produced no result");
    }

    /**
     * Focuses the tab and its table, so the shared find panel works on this table, and records the
     * view for the decode step. It then writes the same parameters into the panel's features and
     * into the FindRequest it submits, so the panel shows the search the agent ran. It is called
     * only inside runOnEdt.
     */
    private void submitFindOnEdt(final IDataTableRef aRef, final FindParams aParams,
            final AtomicReference<TableView> aTvRef,
            final AtomicReference<CompletableFuture<FindResult>> aFutureRef) {
        // A missing tab throws here, before any focus or panel state changes.
        final TableView tv = locateTab(aRef);
        rootPane.focusView(tv);
        tv.getController().requestTableFocus();
        // The view is published before the search is submitted, so the decode step in findInTable
        // can use it without locating the tab again.
        aTvRef.set(tv);
        final FindReplacePanel panel = rootPane.getController().getOrCreateFindPanel();
        panel.setFeature("searchText", aParams.text());
        panel.setFeature("direction",
                aParams.forward() ? SearchDirection.FORWARD : SearchDirection.BACKWARD);
        panel.setFeature("scope", aParams.scopeSelection() ? SearchScope.SELECTION : SearchScope.ALL);
        panel.setFeature("caseSensitive", aParams.caseSensitive());
        panel.setFeature("wholeWords", aParams.wholeWords());
        panel.setFeature("regExp", aParams.regex());
        panel.setFeature("restart", aParams.wrap());
        final FindRequest req = FindRequest.builder()
                .task(SearchTask.FIND)
                .findText(aParams.text())
                .direction(aParams.forward() ? SearchDirection.FORWARD : SearchDirection.BACKWARD)
                .scope(aParams.scopeSelection() ? SearchScope.SELECTION : SearchScope.ALL)
                .caseSensitive(aParams.caseSensitive())
                .wholeWords(aParams.wholeWords())
                .regExp(aParams.regex())
                .restart(aParams.wrap())
                .build();
        aFutureRef.set(panel.submitFind(req));
    }

    /**
     * A column that is unknown or not visible is ignored silently, as is an empty table. Otherwise
     * the cell in the selected row, or in row 0, for that column is scrolled into view.
     */
    @Override
    public void scrollColumnIntoView(final IDataTableRef aRef, final String aColumn) throws ToolException {
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            final int viewIdx = findVisibleColumnIndex(ctrl, aColumn);
            if (viewIdx < 0) {
                return;
            }
            // Scroll within the selected row, or the first row when none is selected.
            int row = ctrl.getSelectedRowIndex();
            if (row < 0) {
                row = 0;
            }
            // This guard prevents scrolling to row 0 of a table with no visible rows.
            if (row < ctrl.getViewRowCount()) {
                ctrl.scrollCellToVisible(row, viewIdx);
            }
        });
    }

    /**
     * Selects exactly one visible column and throws when the column is unknown or hidden. If
     * requested and no row is selected, all visible rows are selected too. For example, with 5
     * visible rows the row selection becomes 0 to 4.
     */
    @Override
    public void selectColumn(final IDataTableRef aRef, final String aColumn,
            final boolean aSelectAllRowsIfEmpty) throws ToolException {
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            final int viewIdx = findVisibleColumnIndex(ctrl, aColumn);
            if (viewIdx < 0) {
                throw new IllegalStateException("Column '" + aColumn + "' is not visible."); // NOSONAR
            }
            ctrl.setColumnSelectionInterval(viewIdx, viewIdx);
            // Rows are added only when none are selected, so an existing row selection is kept,
            // and a table with no rows is left alone.
            if (aSelectAllRowsIfEmpty && ctrl.getSelectedRowCount() == 0
                    && ctrl.getViewRowCount() > 0) {
                ctrl.setRowSelectionInterval(0, ctrl.getViewRowCount() - 1);
            }
        });
    }

    /**
     * Takes a 1-based index into the visible rows. For example, 3 selects view row 2, while 0 or a
     * value above the row count throws with the valid range in the message. Column selection is
     * added only when asked for and only when no column is selected.
     */
    @Override
    public void focusRow(final IDataTableRef aRef, final int aVisibleRowIndex,
            final boolean aSelectAllColumnsIfEmpty) throws ToolException {
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            final int zeroBased = aVisibleRowIndex - 1;
            if (zeroBased < 0 || zeroBased >= ctrl.getViewRowCount()) {
                throw new IllegalStateException("Row index " + aVisibleRowIndex // NOSONAR
                        + " out of range. Currently visible rows: 1.." + ctrl.getViewRowCount() + "."); // NOSONAR
            }
            ctrl.setRowSelectionInterval(zeroBased, zeroBased);
            // Best-effort horizontal scroll to the first selected column; falls back to 0.
            if (ctrl.getViewColumnCount() > 0) {
                // getSelectedColumnIndex is expected to give a negative value with no selection,
                // and Math.max turns that into column 0.
                final int firstCol = Math.max(0, ctrl.getSelectedColumnIndex());
                ctrl.scrollCellToVisible(zeroBased, firstCol);
            }
            // This check runs after the scroll, so the scroll target comes from the column
            // selection as it was before this call.
            if (aSelectAllColumnsIfEmpty && ctrl.getSelectedColumnCount() == 0
                    && ctrl.getViewColumnCount() > 0) {
                ctrl.setColumnSelectionInterval(0, ctrl.getViewColumnCount() - 1);
            }
        });
    }

    /**
     * Resolves a column name to its current view index, or {@code -1} when the column is
     * filtered out / unknown.
     */
    private static int findVisibleColumnIndex(final TableViewController aCtrl, final String aColumn) {
        final DataTableMeta meta = aCtrl.getTableMeta();
        // An unknown name returns -1 before any view conversion is attempted.
        final int modelIdx = meta.getColumnIndex(aColumn);
        if (modelIdx < 0) {
            return -1;
        }
        try {
            // Any exception during the model-to-view conversion is also reported as -1, so callers
            // treat it the same as a hidden column.
            return aCtrl.convertColumnIndexToView(modelIdx);
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * Returns the names of the visible columns in their current view order, and throws through
     * runOnEdt when no tab matches.
     */
    @Override
    public List<String> getVisibleColumns(final IDataTableRef aRef) throws ToolException {
        final AtomicReference<List<String>> out = new AtomicReference<>(List.of());
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            final DataTableMeta meta = ctrl.getTableMeta();
            final List<String> names = new ArrayList<>();
            for (final TableColumn tc : ctrl.getVisibleColumns()) {
                // Each view column is mapped back to its model index to get the name, so renamed
                // headers do not affect the result.
                names.add(meta.getColumn(tc.getModelIndex()).getName());
            }
            out.set(names);
        });
        return Objects.requireNonNullElse(out.get(), List.of());
    }

    /**
     * Every non-empty name must exist, or the call throws before any pin changes. SET pins the
     * requested columns once each in request order, ADD keeps the current pins and appends new
     * ones, and REMOVE keeps the current pins minus the requested ones. For example, ADD with pins
     * [Id] and request [Name, Id] gives [Id, Name].
     */
    @Override
    public List<String> setPinnedColumns(final IDataTableRef aRef, final List<String> aColumns,
            final PinMode aMode) throws ToolException {
        final AtomicReference<List<String>> out = new AtomicReference<>(List.of());
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final DataTableMeta meta = tv.getController().getTableMeta();
            final List<DataTableColumnMeta> requested = new ArrayList<>();
            for (final String name : aColumns) {
                // Null and empty names are skipped rather than rejected, unlike unknown names.
                if (name == null || name.isEmpty()) {
                    continue;
                }
                final int idx = meta.getColumnIndex(name);
                if (idx < 0) {
                    throw new IllegalStateException("Column not found: " + name); // NOSONAR
                }
                requested.add(meta.getColumn(idx));
            }
            final List<DataTableColumnMeta> resolved = new ArrayList<>();
            switch (aMode) {
                case SET -> {
                    // The set keeps the first occurrence of each column, so [B, A, B] pins B and
                    // then A.
                    final Set<Integer> seen = new HashSet<>();
                    for (final DataTableColumnMeta cm : requested) {
                        if (seen.add(cm.getIndex())) {
                            resolved.add(cm);
                        }
                    }
                }
                case ADD -> {
                    final Set<Integer> haveIdx = new HashSet<>();
                    // Existing pins are added first, after range checks and de-duplication, so
                    // they keep their positions.
                    for (final TableColumn tc : tv.getPinnedColumns()) {
                        final int modelIdx = tc.getModelIndex();
                        if (modelIdx >= 0 && modelIdx < meta.getColumnCount()
                                && haveIdx.add(modelIdx)) {
                            resolved.add(meta.getColumn(modelIdx));
                        }
                    }
                    for (final DataTableColumnMeta cm : requested) {
                        if (haveIdx.add(cm.getIndex())) {
                            resolved.add(cm);
                        }
                    }
                }
                case REMOVE -> {
                    final Set<Integer> removeIdx = new HashSet<>();
                    for (final DataTableColumnMeta cm : requested) {
                        removeIdx.add(cm.getIndex());
                    }
                    for (final TableColumn tc : tv.getPinnedColumns()) {
                        final int modelIdx = tc.getModelIndex();
                        if (modelIdx >= 0 && modelIdx < meta.getColumnCount()
                                && !removeIdx.contains(modelIdx)) {
                            resolved.add(meta.getColumn(modelIdx));
                        }
                    }
                }
            }
            try {
                // An empty resolved list is passed on as is; whether that unpins everything is up
                // to the view.
                tv.setPinnedColumns(resolved);
            } catch (final net.ralsania.dataviewer.ui.tableview.PinSpaceUnavailableException ex) { // NOSONAR
                throw new IllegalStateException(
                        "Not enough horizontal space to pin the requested columns; "
                                + "resize the window or reduce the pin set.", ex); // NOSONAR
            }
            // The pins are read back from the view after setting, so the result shows what was
            // actually pinned.
            final List<String> names = new ArrayList<>();
            for (final TableColumn tc : tv.getPinnedColumns()) {
                final int modelIdx = tc.getModelIndex();
                if (modelIdx >= 0 && modelIdx < meta.getColumnCount()) {
                    names.add(meta.getColumn(modelIdx).getName());
                }
            }
            out.set(names);
        });
        return Objects.requireNonNullElse(out.get(), List.of());
    }

    /**
     * Returns the current pin order, skipping out-of-range model indices in the same way as
     * collectPinnedColumns.
     */
    @Override
    public List<String> getPinnedColumns(final IDataTableRef aRef) throws ToolException {
        final AtomicReference<List<String>> out = new AtomicReference<>(List.of());
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final DataTableMeta meta = tv.getController().getTableMeta();
            final List<String> names = new ArrayList<>();
            for (final TableColumn tc : tv.getPinnedColumns()) {
                final int modelIdx = tc.getModelIndex();
                if (modelIdx >= 0 && modelIdx < meta.getColumnCount()) {
                    names.add(meta.getColumn(modelIdx).getName());
                }
            }
            out.set(names);
        });
        return Objects.requireNonNullElse(out.get(), List.of());
    }

    /**
     * The chart type is resolved on the calling thread from the registry before any UI work, so an
     * unknown name fails without creating a view. The spec is applied to the new view before it is
     * added to the pane.
     */
    @Override
    public void openChartView(final IDataTableRef aRef, final ChartSpec aSpec) throws ToolException {
        // Resolve the chart type up front so we fail fast if the name doesn't match.
        final ChartTypeDefinition type = findChartType(aSpec.chartType());
        if (type == null) {
            throw new ToolException("Unknown chart type: " + aSpec.chartType()); // NOSONAR
        }
        runOnEdt(() -> {
            final ChartView view = new ChartView(aRef, type);
            applySpecToView(view, aSpec, type);
            rootPane.addChartView(view);
        });
    }

    /**
     * Returns false when no chart view is focused. Otherwise the spec is applied using the focused
     * view's own chart type, so the type cannot change this way.
     */
    @Override
    public boolean updateFocusedChartView(final ChartSpec aPartialSpec) throws ToolException {
        final AtomicReference<Boolean> out = new AtomicReference<>(Boolean.FALSE);
        runOnEdt(() -> {
            final ChartView view = rootPane.focusedChartView();
            if (view == null) {
                return;
            }
            applySpecToView(view, aPartialSpec, view.getChartType());
            out.set(Boolean.TRUE);
        });
        return Boolean.TRUE.equals(out.get());
    }

    /**
     * Returns null when no chart view is focused. The source name is null when the view has no
     * source ref, and the theme is reported by its enum constant name.
     */
    @Override
    public @Nullable ChartViewInfo focusedChartViewInfo() throws ToolException {
        final AtomicReference<ChartViewInfo> out = new AtomicReference<>();
        runOnEdt(() -> {
            final ChartView view = rootPane.focusedChartView();
            if (view == null) {
                return;
            }
            out.set(new ChartViewInfo(
                    view.getChartType().getName(),
                    view.getSourceRef() != null ? view.getSourceRef().getName() : null,
                    view.getColumnSelections(),
                    view.getByGroupColumns(),
                    view.getTheme().name()));
        });
        return out.get();
    }

    /**
     * Pulls a {@link ChartSpec} apart and writes its supplied fields into {@code aView} via
     * its preset* methods. Re-applies column selection if any of x / y / byGroup are set.
     */
    private static void applySpecToView(final ChartView aView, final ChartSpec aSpec,
                                         final ChartTypeDefinition aType) {
        // Fields are applied only when supplied, so a partial spec changes only what it names.
        if (aSpec == null) {
            return;
        }
        applySpecColumns(aView, aSpec, aType);
        // valueOf needs an exact, case-sensitive constant name. Any other theme name is logged at
        // TRACE and the view keeps its current theme.
        if (aSpec.theme() != null && !aSpec.theme().isEmpty()) {
            try {
                aView.presetTheme(ChartThemeOption.valueOf(aSpec.theme()));
            } catch (final IllegalArgumentException e) {
                LOGGER.log(System.Logger.Level.TRACE, // NOSONAR
                        "unknown theme — leave the view's current theme", e);
            }
        }
        // A null title or label leaves the view's existing value; an empty string is still
        // applied.
        if (aSpec.title() != null) {
            aView.presetTitle(aSpec.title());
        }
        if (aSpec.xLabel() != null) {
            aView.presetXLabel(aSpec.xLabel());
        }
        if (aSpec.yLabel() != null) {
            aView.presetYLabel(aSpec.yLabel());
        }
    }

    /**
     * Applies the x / y / by-group portion of a {@link ChartSpec} onto {@code aView}. Builds
     * a per-requirement list-of-lists from the spec's per-position fields and forwards to
     * {@link ChartView#presetColumns(List, List)}. No-op when none of the three are
     * supplied.
     */
    private static void applySpecColumns(final ChartView aView, final ChartSpec aSpec,
                                         final ChartTypeDefinition aType) {
        // Empty lists count as not supplied, so a spec with only empty column lists keeps the
        // view's current column choices.
        final boolean hasAnyColumns = (aSpec.xColumns() != null && !aSpec.xColumns().isEmpty())
                || (aSpec.yColumns() != null && !aSpec.yColumns().isEmpty())
                || (aSpec.byGroupColumns() != null && !aSpec.byGroupColumns().isEmpty());
        if (!hasAnyColumns) {
            return;
        }
        final List<List<String>> perRequirement = new ArrayList<>();
        // One list is built per chart requirement: requirement 0 gets the x columns, requirement 1
        // the y columns, and any others get an empty list. For example, with 3 requirements, x =
        // [DATE] and no y, the result is [[DATE], [], []].
        final int reqCount = aType.getRequirements().size();
        for (int i = 0; i < reqCount; i++) {
            final java.util.List<String> src = switch (i) {
                case 0 -> aSpec.xColumns();
                case 1 -> aSpec.yColumns();
                default -> List.<String>of();
            };
            perRequirement.add(src != null ? src : List.of());
        }
        aView.presetColumns(perRequirement,
                aSpec.byGroupColumns() != null ? aSpec.byGroupColumns() : List.of());
    }

    /**
     * The comparison is computed by the left table's manager on the calling thread, and the result
     * table is then opened as a new tab. A null key list becomes an empty key array. The returned
     * summary takes its row and column counts from the result's meta.
     */
    @Override
    public CompareResult compare(final IDataTableRef aLeft, final IDataTableRef aRight,
            final List<String> aKeyColumns, final double aNumericTolerance) throws ToolException {
        final String[] keyCols = aKeyColumns == null ? new String[0] : aKeyColumns.toArray(new String[0]);
        try {
            final IDataTableRef result = aLeft.getManager()
                    .compareTables(aLeft, aRight, keyCols, aNumericTolerance);
            runOnEdt(() -> {
                try {
                    rootPane.addTable(result);
                } catch (final IOException ioEx) {
                    // This is unchecked and not an IOException, so the catch below does not handle
                    // it; runOnEdt reports it instead.
                    throw new java.io.UncheckedIOException(ioEx);
                }
            });
            final DataTableMeta rm = result.getMetaData();
            return new CompareResult(result.getName(), rm.getRowCount(), rm.getColumnCount());
        } catch (final IOException ex) {
            throw new ToolException("Compare failed: " + ex.getMessage(), ex); // NOSONAR
        } catch (final UnsupportedOperationException ex) {
            throw new ToolException( // NOSONAR
                    "Compare not supported by this manager.", ex); // NOSONAR
        }
    }

    /**
     * Replaces the base tab's table with the merged ref in the same view, then reports which
     * columns are new by name, along with any MERGE_ERROR notes on them. For example, before [ID,
     * AGE] and after [ID, AGE, SITE] gives added [SITE]. Columns that disappear are not reported.
     */
    @Override
    public MergeResult applyMergedToBase(final IDataTableRef aBaseRef, final IDataTableRef aMergedRef)
            throws ToolException {
        final AtomicReference<MergeResult> out = new AtomicReference<>();
        runOnEdt(() -> {
            final TableView tv = locateTab(aBaseRef);
            final TableViewController ctrl = tv.getController();
            final DataTableMeta baseMeta = ctrl.getTableMeta();
            // Names are captured before the swap, because afterwards the controller's meta
            // describes the merged table.
            final Set<String> beforeCols = new HashSet<>();
            for (int i = 0; i < baseMeta.getColumnCount(); i++) {
                beforeCols.add(baseMeta.getColumn(i).getName());
            }
            // Swap the underlying table in place.
            ctrl.getTableModel().setTable(aMergedRef);
            final DataTableMeta newMeta = ctrl.getTableMeta();
            final List<String> added = new ArrayList<>();
            final List<String> errors = new ArrayList<>();
            for (int i = 0; i < newMeta.getColumnCount(); i++) {
                final String n = newMeta.getColumn(i).getName();
                if (!beforeCols.contains(n)) {
                    added.add(n);
                    // the merge flags a problematic join on the merged column's meta data
                    final Object error = newMeta.getColumn(i).getMetaData("MERGE_ERROR");
                    if (error != null) {
                        errors.add(n + ": " + error);
                    }
                }
            }
            out.set(new MergeResult(newMeta.getRowCount(), newMeta.getColumnCount(), added, errors));
        });
        return Objects.requireNonNull(out.get(), "applyMergedToBase produced no result");
    }

    /**
     * Returns true only when a matching tab was found in a registered window's container and
     * removed at a valid index. Otherwise nothing changes and false is returned.
     */
    @Override
    public boolean closeOpenTable(final IDataTableRef aRef) throws ToolException {
        final AtomicReference<Boolean> removed = new AtomicReference<>(Boolean.FALSE);
        runOnEdt(() -> {
            final TableView tv = rootPane.getAllViews()
                    .filter(TableView.class::isInstance)
                    .map(TableView.class::cast)
                    .filter(t -> tabMatches(t, aRef))
                    .findFirst()
                    .orElse(null);
            if (tv == null) {
                return;
            }
            // Remove the tab from the container hosting it.
            WindowRegistry.get().findWindowHosting(tv)
                    .map(w -> w.getRegionManager().findContainerFor(tv))
                    .ifPresent(host -> {
                        final int idx = host.getIndexOfComponent(tv);
                        if (idx >= 0) {
                            host.removeTabAt(idx);
                            removed.set(true);
                        }
                    });
        });
        return Boolean.TRUE.equals(removed.get());
    }

    /** Match by exact reference first, then by URI. */
    private static boolean tabMatches(final TableView aTv, final IDataTableRef aRef) {
        if (aTv.getDataTable() == aRef) {
            return true;
        }
        final IDataTableRef open = aTv.getDataTable();
        if (open == null) {
            return false;
        }
        final String openUri = open.getUri();
        return openUri != null && openUri.equals(aRef.getUri());
    }

    /**
     * The current effective order must exist and include the column, or the call throws. The
     * by-group count becomes that column's position plus one. For example, order [STUDY, SUBJ,
     * VISIT] with SUBJ gives a count of 2. Unlike setOrder, nothing waits for a reload here.
     */
    @Override
    public int setByGroupEnd(final IDataTableRef aRef, final String aColumn) throws ToolException {
        final AtomicReference<Integer> byGroupCount = new AtomicReference<>(-1);
        runOnEdt(() -> {
            final TableView tv = locateTab(aRef);
            final TableViewController ctrl = tv.getController();
            final DataTableOrder order = ctrl.getEffectiveOrder();
            if (order == null) {
                throw new IllegalStateException("Table has no sort order; sortTable first and include '"
                        + aColumn + "'."); // NOSONAR
            }
            final int idx = order.getOrderIndexForColumn(aColumn);
            if (idx < 0) {
                throw new IllegalStateException("Column '" + aColumn // NOSONAR
                        + "' is not part of the current sort order."); // NOSONAR
            }
            final DataTableOrder updated = order.toBuilder().byGroupCount(idx + 1).build();
            ctrl.setOrder(updated);
            byGroupCount.set(updated.getByGroupCount());
        });
        // The holder starts at -1 and is overwritten on success; a failure leaves the method
        // through runOnEdt before the holder is read.
        return Objects.requireNonNullElse(byGroupCount.get(), -1);
    }

    /**
     * Returns the ref the matching tab shows now, which may differ from the given ref after a
     * filter, sort or merge. It falls back to the given ref when the tab has no table, and throws
     * when no tab matches.
     */
    @Override
    public IDataTableRef currentTable(final IDataTableRef aTable) throws ToolException {
        final AtomicReference<IDataTableRef> out = new AtomicReference<>(aTable);
        runOnEdt(() -> out.set(Objects.requireNonNullElse(locateTab(aTable).getDataTable(), aTable)));
        return out.get();
    }

    /**
     * The table meta's own order is read on the calling thread as the default. An open matching
     * tab replaces it with the tab's effective order, which may be null.
     */
    @Override
    public @Nullable DataTableOrder effectiveOrder(final IDataTableRef aTable) throws ToolException {
        final AtomicReference<DataTableOrder> out = new AtomicReference<>(aTable.getMetaData().getOrder());
        runOnEdt(() -> rootPane.getAllViews().filter(TableView.class::isInstance).map(TableView.class::cast)
                .filter(tv -> tabMatches(tv, aTable)).findFirst().ifPresent(tv -> out.set(tv.getEffectiveOrder())));
        return out.get();
    }

    /**
     * Summarizes findings already attached to the library and refreshes its tree node. The leading
     * false is the same flag that runCoreCheckInteractive sets to true when the dialog is
     * cancelled.
     */
    @Override
    public ValidationReportResult describeAttachedReport(final IDataTableLibraryRef aLibrary) throws ToolException {
        final ValidationReportSummary summary = collectFindings(aLibrary);
        refreshLibraryTree(aLibrary);
        return new ValidationReportResult(false, aLibrary.getName(), summary.total, summary.perMember);
    }

    /**
     * Attaches the report file through the library's manager on the calling thread, then
     * summarizes the findings and refreshes the tree. An attach failure stops the call before any
     * summary is built.
     */
    @Override
    public ValidationReportResult loadValidationReport(final IDataTableLibraryRef aLibrary, final Path aFile)
            throws ToolException {
        try {
            aLibrary.getManager().attachReport(aLibrary, aFile.toUri(), null);
        } catch (final IOException ex) {
            throw new ToolException("Failed to attach report: " + ex.getMessage(), ex); // NOSONAR
        }
        final ValidationReportSummary summary = collectFindings(aLibrary);
        refreshLibraryTree(aLibrary);
        return new ValidationReportResult(false, aLibrary.getName(),
                summary.total, summary.perMember);
    }

    /**
     * Fetches the check properties, shows them in a modal OK/Cancel dialog on the EDT, and runs
     * the check on the calling thread with the chosen values. A null or empty property list means
     * the manager has no CORE support. A dialog that is not confirmed returns a cancelled result
     * with zero findings.
     */
    @Override
    public ValidationReportResult runCoreCheckInteractive(final IDataTableLibraryRef aLibrary)
            throws ToolException {
        final java.util.List<net.ralsania.datatable.io.Property> props;
        try {
            props = aLibrary.getManager().getCoreCheckProperties(aLibrary);
        } catch (final IOException ex) {
            throw new ToolException("Failed to query CORE check properties: " + ex.getMessage(), ex);
        }
        if (props == null || props.isEmpty()) {
            throw new ToolException("CDISC CORE check is not supported by this library's manager.");
        }
        // Must run on EDT — PropertyPanel and SimpleDialog construct Swing widgets.
        final AtomicReference<Map<net.ralsania.datatable.io.Property, String>> chosen = new AtomicReference<>();
        runOnEdt(() -> {
            final net.ralsania.dataviewer.connections.IConnection con =
                    net.ralsania.dataviewer.ui.ViewerRootPane.getConnection();
            final net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver resolver =
                    (aKey, currentValues) -> {
                        if ("core-check.rules".equals(aKey)) {
                            try {
                                return aLibrary.getManager().getCoreCheckRuleOptions(aLibrary, currentValues);
                            } catch (final IOException ex) {
                                throw new java.io.UncheckedIOException(ex);
                            }
                        }
                        return java.util.Collections.emptyList();
                    };
            final net.ralsania.dataviewer.ui.propertypanel.PropertyPanel panel =
                    new net.ralsania.dataviewer.ui.propertypanel.PropertyPanel(props,
                            con.getPrimrayFileSystem(), null, resolver);
            final net.ralsania.dataviewer.ui.widgets.SimpleDialog dlg =
                    new net.ralsania.dataviewer.ui.widgets.SimpleDialog(rootPane, panel,
                            net.ralsania.dataviewer.ui.widgets.SimpleDialog.DialogOption.OK_CANCEL);
            dlg.setTitle("Check Using CORE");
            dlg.lockAsMinimumSize();
            // The result is read right after askUser returns, so the choice is known before this
            // EDT call completes.
            final net.ralsania.dataviewer.ui.widgets.SimpleDialog.ResultOption res = dlg.askUser();
            if (res == net.ralsania.dataviewer.ui.widgets.SimpleDialog.ResultOption.OK) {
                chosen.set(panel.getPropertyValues());
            }
        });
        // The holder stays null for any answer other than OK, including closing the dialog.
        if (chosen.get() == null) {
            return new ValidationReportResult(true, aLibrary.getName(), 0L, java.util.List.of());
        }
        try {
            aLibrary.getManager().runCoreCheck(aLibrary, chosen.get(), null);
        } catch (final IOException ex) {
            throw new ToolException("CORE check failed: " + ex.getMessage(), ex);
        }
        final ValidationReportSummary summary = collectFindings(aLibrary);
        refreshLibraryTree(aLibrary);
        return new ValidationReportResult(false, aLibrary.getName(),
                summary.total, summary.perMember);
    }

    /**
     * Focuses and reuses an open report tab for the library when there is one, which is the true
     * in Opened. Otherwise it fetches the report table: a failure or no support gives NoReport,
     * zero rows gives EmptyReport, and any other report is opened in a new report view.
     */
    @Override
    public OpenValidationReportResult openValidationReport(final IDataTableLibraryRef aLibrary)
            throws ToolException {
        // When the library already has a report tab open, focus it instead of
        // opening a duplicate.
        final AtomicReference<net.ralsania.dataviewer.ui.tableview.@Nullable ReportTableView> existing = new AtomicReference<>();
        // focusExistingReportView may return null; the Optional maps that to a null findings view,
        // so the code falls through to fetching the report.
        runOnEdt(() -> existing.set(java.util.Optional.ofNullable(rootPane.focusExistingReportView(aLibrary))
                .map(v -> v.getFindingsView()).orElse(null)));
        final net.ralsania.dataviewer.ui.tableview.ReportTableView existingView = existing.get();
        if (existingView != null) {
            final IDataTableRef tabRef = Objects.requireNonNull(existingView.getDataTable(),
                    "open report tab has no backing ref");
            final String reportKind = sampleReportKind(aLibrary);
            return new Opened(tabRef, reportKind, true);
        }
        // No tab open yet — fetch the report table from the manager.
        final IDataTableRef reportRef;
        try {
            reportRef = aLibrary.getManager().getReportAsTable(aLibrary);
        } catch (final IOException | UnsupportedOperationException e) { // NOSONAR
            return new NoReport();
        }
        // An empty report is not opened as a tab.
        if (reportRef.getMetaData().getRowCount() == 0L) {
            return new EmptyReport(sampleReportKind(aLibrary));
        }
        final AtomicReference<IDataTableRef> openedRef = new AtomicReference<>();
        runOnEdt(() -> {
            // Two of the ReportViewParts arguments are the library and the fetched report ref; the
            // view's findings table supplies the ref that is returned.
            final net.ralsania.dataviewer.ui.tableview.ReportTableView view =
                    rootPane.addReportView(new net.ralsania.dataviewer.ui.report.ReportViewParts(
                            aLibrary, false, null, reportRef, null, null)).getFindingsView();
            openedRef.set(view.getDataTable());
        });
        // Surface the opened tab's ref as a follow-up handle.
        final IDataTableRef openedTabRef = Objects.requireNonNull(openedRef.get(),
                "added report tab has no backing ref");
        return new Opened(openedTabRef, sampleReportKind(aLibrary), false);
    }

    /**
     * Best-effort lookup of the report kind: the {@code source} of the first finding found
     * across the library's members. Returns the empty string when there is no finding to
     * inspect or the member list cannot be read.
     */
    private static String sampleReportKind(final IDataTableLibraryRef aLibrary) {
        try {
            final IDataTableManager dtm = aLibrary.getManager();
            // Members are visited in the manager's listing order, and the first finding found
            // decides the kind. Members whose findings cannot be read are skipped.
            for (final ILibraryMemberRef mem : dtm.getLibraryMembers(aLibrary).toList()) {
                final net.ralsania.datatable.report.MemberFindingReport mfr = getFindingsQuiet(dtm, mem);
                if (mfr == null) {
                    continue;
                }
                final java.util.List<net.ralsania.datatable.report.ValidationFinding> all =
                        mfr.getAllFindings();
                if (all != null && !all.isEmpty()) {
                    final String src = all.get(0).getSource();
                    return src != null ? src : "";
                }
            }
            return "";
        } catch (final IOException e) { // NOSONAR
            // Non-fatal: the kind is best-effort.
            LOGGER.log(System.Logger.Level.TRACE,
                    "fall through on report-kind sampling", e);
            return "";
        }
    }

    /** Adapts {@code getFindings} throwing an IOException into a nullable return. */
    private static net.ralsania.datatable.report.@Nullable MemberFindingReport getFindingsQuiet(
            final IDataTableManager aDtm, final ILibraryMemberRef aMem) {
        try {
            // The finding report for one member; a read failure becomes null so callers can skip
            // that member and carry on.
            return aDtm.getFindings(aMem);
        } catch (final IOException e) { // NOSONAR
            return null;
        }
    }

    /** Aggregates non-zero per-member findings into a compact summary. */
    private ValidationReportSummary collectFindings(final IDataTableLibraryRef aLib) throws ToolException {
        try {
            final IDataTableManager dtm = aLib.getManager();
            long total = 0;
            final java.util.List<String> perMember = new java.util.ArrayList<>();
            for (final ILibraryMemberRef mem : dtm.getLibraryMembers(aLib).toList()) {
                final net.ralsania.datatable.report.MemberFindingReport mfr = getFindingsQuiet(dtm, mem);
                if (mfr == null) {
                    continue;
                }
                final int n = mfr.getFindingCount();
                if (n > 0) {
                    total += n;
                    perMember.add(mem.getName() + ": " + n);
                }
            }
            return new ValidationReportSummary(total, perMember);
        } catch (final IOException ex) {
            throw new ToolException("Failed to collect findings: " + ex.getMessage(), ex);
        }
    }

    /** Total finding count plus one "member: count" line per member with findings. */
    private record ValidationReportSummary(long total, java.util.List<String> perMember) {
    }

    /** Refreshes the Library Explorer node corresponding to the given library. */
    private void refreshLibraryTree(final IDataTableLibraryRef aLib) throws ToolException {
        runOnEdt(() -> {
            final net.ralsania.dataviewer.ui.libview.LibraryTreeModel model =
                    rootPane.getLibView().getTreeModel();
            final Object root = model.getRoot();
            final net.ralsania.dataviewer.ui.libview.CachingNode node =
                    model.getChildForBean(root, aLib);
            if (node != null) {
                model.updateChildNodes(node);
            }
        });
    }

    /** Runnable that may throw checked exceptions, for {@link #runOnEdt(EdtRunnable)}. */
    @FunctionalInterface
    private interface EdtRunnable {
        /**
         * Declared to throw Exception so EDT lambdas can call methods with checked exceptions
         * without wrapping them.
         */
        void run() throws Exception;
    }

    /**
     * Resolves a {@link ChartTypeDefinition} by exact name match (case-insensitive); falls back
     * to a case-insensitive substring match so the agent can pass shorthand names.
     * Returns {@code null} when no type matches.
     */
    private static @Nullable ChartTypeDefinition findChartType(@Nullable final String aName) {
        if (aName == null) {
            return null;
        }
        final String lower = aName.toLowerCase(Locale.ROOT);
        for (final ChartTypeDefinition t : ChartTypeRegistry.getInstance().getTypes()) {
            if (t.getName().equalsIgnoreCase(aName)) {
                return t;
            }
        }
        for (final ChartTypeDefinition t : ChartTypeRegistry.getInstance().getTypes()) {
            if (t.getName().toLowerCase(Locale.ROOT).contains(lower)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Resolves an open tab for the given {@link IDataTableRef}. Match order:
     * (1) reference equality on {@link TableView#getDataTable()}, (2) URI equality so a
     * follow-up tool call that uses a value-equal but reference-different ref still finds
     * the open tab. Throws {@link IllegalStateException} when no tab matches; the EDT
     * wrapper lifts that to a {@link ToolException} for the agent surface.
     */
    private TableView locateTab(final IDataTableRef aRef) {
        // Uses the same identity-then-URI rule as tabMatches, and the first matching view in the
        // pane's view order wins when several tabs show the same table.
        return rootPane.getAllViews()
                .filter(TableView.class::isInstance)
                .map(TableView.class::cast)
                .filter(tv -> {
                    if (tv.getDataTable() == aRef) {
                        return true;
                    }
                    final IDataTableRef open = tv.getDataTable();
                    return open != null && open.getUri() != null
                            && open.getUri().equals(aRef.getUri());
                })
                .findFirst()
                .orElseThrow(() -> new IllegalStateException( // NOSONAR
                        "No open tab found for table: " + aRef.getName())); // NOSONAR
    }

    /**
     * Runs the supplied code on the EDT through {@link AWTExecutor#callAndWait}, lifting
     * any exception thrown across the EDT boundary back to {@link ToolException}
     * so the agent surface only ever sees its own checked type. Unwraps one level of
     * {@link EdtInvocationException} so the user-facing message reflects the real cause.
     */
    private void runOnEdt(final EdtRunnable aRun) throws ToolException {
        try {
            // The runnable is adapted to a value-returning call, and its null result is discarded.
            AWTExecutor.callAndWait(() -> {
                aRun.run();
                return null;
            });
        } catch (final EdtInvocationException ex) {
            // The message and cause come from the wrapped exception when there is one, so the
            // ToolException names the original failure.
            final Throwable c = ex.getCause() != null ? ex.getCause() : ex;
            throw new ToolException("UI operation failed: " + c.getMessage(), c); // NOSONAR
        }
    }

    /**
     * Variant of {@link #runOnEdt(EdtRunnable)} that does not report failures. Use only for
     * callers that tolerate a fall-through return value of {@code null}, such as
     * {@link #findExisting(ILibraryMemberRef)}.
     */
    private void runOnEdtQuiet(final Runnable aRun) {
        // Failures are not passed on; findExisting depends on its holder staying null in that
        // case.
        AWTExecutor.runAndWaitQuiet(aRun);
    }
}
