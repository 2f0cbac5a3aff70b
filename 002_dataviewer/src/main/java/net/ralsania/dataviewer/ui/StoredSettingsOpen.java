package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.PruneResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSupportUi;
import net.ralsania.dataviewer.ui.notification.Notification;
import net.ralsania.dataviewer.ui.notification.NotificationAction;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.stored.ApplyPlan;
import net.ralsania.dataviewer.ui.stored.ManagerIdentity;
import net.ralsania.dataviewer.ui.stored.StoreTableSettingsModel;
import net.ralsania.dataviewer.ui.stored.StoredSettingsMarkers;
import net.ralsania.dataviewer.ui.stored.StoredSettingsQuestion;
import net.ralsania.dataviewer.ui.stored.StoredSettingsResolver;
import net.ralsania.dataviewer.ui.stored.StoredSettingsUndoEdit;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry;
import net.ralsania.dataviewer.ui.tableview.PruneReport;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Open-time glue for stored table settings: resolves what is stored for the
 * freshly opened table, asks the user when the plan requires it, primes the
 * library markers, updates the table (filter / sort) and - finished on the
 * EDT - applies the columns, records the undo and notifies.
 * 
 */
public final class StoredSettingsOpen {
    private static final System.Logger LOGGER = System.getLogger(StoredSettingsOpen.class.getName());

    /** Toast title when something was applied. */
    public static final String TITLE = "Stored settings applied";

    /** Toast title when nothing was applied - neither filter / sort nor columns. */
    public static final String TITLE_NOT_APPLIED = "Stored settings not applied";

    /** Text when the view no longer lives in any window. */
    public static final String MSG_TABLE_CLOSED = "Table closed.";
    /** Text when the view lives in a window other than the main window - the undo is offered in the main window only. */
    public static final String MSG_NOT_IN_MAIN_WINDOW = "The table is in another window; move it back to the main window to undo.";

    /** Timeout of the toast. */
    public static final Duration NOTIFICATION_TIMEOUT = Duration.ofSeconds(20);

    /** Undo for the whole table - reverts filter / sort together with the columns. */
    public static final String UNDO_LABEL = "Undo for this table";
    /** Link to the management panel. */
    public static final String MANAGE_LABEL = "Manage…";
    /** The undo was already applied. */
    public static final String MSG_UNDONE_ALREADY = "Undone already.";
    /** The undo is no longer at the top of the stack. */
    public static final String MSG_LATER_CHANGES = "Later changes — use Edit ▸ Undo.";

    /**
     * The result of the whole open-time flow for one table: the (possibly
     * updated) table plus, if anything was stored, what {@link #finish}
     * needs to apply and notify.
     */
    public record Loaded(IDataTableRef ref, @Nullable Prepared prepared) {
    }

    /**
     * What the update determined and must be applied on the EDT.
     * 
     */
    public static final class Prepared {
        private final ApplyPlan plan;
        private final boolean updated;
        private final @Nullable Throwable updateFailure;

        Prepared(ApplyPlan aPlan, boolean aUpdated, @Nullable Throwable aUpdateFailure) {
            plan = aPlan;
            updated = aUpdated;
            updateFailure = aUpdateFailure;
        }

        /**
         * @return the plan to apply
         */
        public ApplyPlan plan() {
            return plan;
        }

        /**
         * @return whether {@code updateDataTable} has been called already (then
         *         filter / sort must NOT be applied again)
         */
        public boolean updated() {
            return updated;
        }
    }

    /**
     * Identity of a viewed table - {@code manager id + table URI}.
     * 
     * @param managerId stable manager identity
     * @param tableUri  manager table URI
     */
    public record TableKey(String managerId, String tableUri) {
    }

    private StoredSettingsOpen() {
    }

    /**
     * Identity of a viewed table: {@code manager id + table URI}; the URI is
     * the library member's when the view has one, else the table's.
     * 
     * @param aView the view
     * 
     * @return the key, or {@code null} when the view refers to no table or when
     *         its manager has no identity
     */
    public static @Nullable TableKey keyOf(TableView aView) {
        IDataTableRef ref = aView.getController().getTable().getModel().getTable();
        String uri = tableUriOf(aView, ref);
        // The URI is null whenever ref is null, so this tests for "no table" twice; both cases
        // give no key.
        if (ref == null || uri == null)
            return null;
        String managerId = managerIdOf(ref.getManager());
        // A manager without a cached identity gives no key, even when the URI is known.
        return managerId != null ? new TableKey(managerId, uri) : null;
    }

    /**
     * Table URI of the view: the library member's URI if there is one, else
     * the table's URI.
     *
     * @param aView the view
     * @param aRef  its table, or {@code null}
     *
     * @return the table URI, or {@code null} when there is no table
     */
    private static @Nullable String tableUriOf(TableView aView, @Nullable IDataTableRef aRef) {
        if (aRef == null)
            return null;
        return aView.getMember() != null ? aView.getMember().getUri() : aRef.getUri();
    }

    /**
     * Cached manager identity.
     * 
     * @param aManager the manager (may be {@code null})
     * 
     * @return the manager identity, or {@code null}
     */
    public static @Nullable String managerIdOf(@Nullable IDataTableManager aManager) {
        // Looks in the cache only and passes null as the fallback, so a manager not resolved yet
        // gives null here, unlike ManagerIdentity.resolve in plan.
        return ManagerIdentity.cached(aManager, null);
    }

    /**
     * Snapshot of the view's current state.
     * 
     * @param aView the view
     * 
     * @return the frozen snapshot
     */
    public static StoreTableSettingsModel.ViewState viewStateOf(TableView aView) {
        TableKey key = keyOf(aView);
        IDataTableRef ref = aView.getController().getTable().getModel().getTable();
        // without a key the manager id falls back to an empty string
        String managerId = key != null ? key.managerId() : ref != null ? Objects.requireNonNullElse(managerIdOf(ref.getManager()), "") : "";
        String tableUri = key != null ? key.tableUri() : tableUriOf(aView, ref);
        String libraryName = null;
        // The library name is looked up only when the view has a library URI and a member; if the
        // lookup fails it stays null.
        if (aView.getLibraryUri() != null) {
            ILibraryMemberRef m = aView.getMember();
            libraryName = m != null ? libraryNameOf(m) : null;
        }
        List<String> order = new ArrayList<>();
        List<String> pinned = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        DataTableMeta meta = aView.getDataTableMeta();
        // visual order: pinned columns first, then the main ones; hidden columns separately
        aView.getPinnedColumns().forEach(tc -> {
            String n = meta.getColumn(tc.getModelIndex()).getName();
            order.add(n);
            pinned.add(n);
        });
        aView.getMainColumns().forEach(tc -> order.add(meta.getColumn(tc.getModelIndex()).getName()));
        aView.getHiddenColumns().forEach(tc -> hidden.add(meta.getColumn(tc.getModelIndex()).getName()));
        StoredTableEntry.StoredColumns columns = StoredTableEntry.StoredColumns.builder().order(order).hidden(hidden).pinned(pinned).build();
        return new StoreTableSettingsModel.ViewState(managerId, tableUri, aView.getLibraryUri(), libraryName, aView.getController().getCondition(), aView.getEffectiveOrder(), columns, meta);
    }

    private static @Nullable String libraryNameOf(ILibraryMemberRef aMember) {
        try {
            IDataTableLibraryRef lib = aMember.getManager().getLibraryRef(aMember);
            return lib != null ? lib.getName() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The question asked when the plan requires it; replaceable via
     * {@link #setAsker}.
     */
    private static volatile Function<ApplyPlan, @Nullable ApplyPlan> asker = StoredSettingsOpen::askOnEdt;

    /**
     * Replaces the question (null: default dialog).
     * 
     * @param aAsker the replacement, or {@code null}
     */
    public static void setAsker(@Nullable Function<ApplyPlan, @Nullable ApplyPlan> aAsker) {
        asker = aAsker != null ? aAsker : StoredSettingsOpen::askOnEdt;
    }

    /**
     * Background part of the flow: resolve, ask, update the table.
     * 
     * <p>
     * The question, if any, runs on the EDT through {@link AWTExecutor#E}; the
     * update runs on the given executor. Any failure to resolve opens the
     * table unchanged.
     * </p>
     * 
     * @param aRef      the freshly opened table
     * @param aMember   its library member (may be {@code null})
     * @param aExecutor executor for the update
     * 
     * @return the resulting ref plus the preparation for {@link #finish}
     */
    public static CompletableFuture<Loaded> prepare(IDataTableRef aRef, @Nullable ILibraryMemberRef aMember, Executor aExecutor) {
        ApplyPlan plan;
        try {
            // Resolution errors must not stop the table from opening, so they are logged and the
            // table opens as it is.
            plan = plan(aRef, aMember);
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Stored settings not resolved: " + ex.getMessage(), ex);
            // the table opens unchanged
            return CompletableFuture.completedFuture(new Loaded(aRef, null));
        }
        if (plan == null)
            return CompletableFuture.completedFuture(new Loaded(aRef, null));
        // A plan that applies nothing is still passed on when stored parts were dropped, so that
        // finish can report it; otherwise the table opens quietly.
        if (plan.isEmpty())
            // nothing to apply; only report when something stored had to be dropped
            return CompletableFuture.completedFuture(new Loaded(aRef, plan.droppedAnything() ? new Prepared(plan, false, null) : null));
        CompletableFuture<@Nullable ApplyPlan> decided;
        if (plan.asks())
            // the dialog runs on the EDT
            decided = CompletableFuture.supplyAsync(() -> asker.apply(plan), AWTExecutor.E);
        else
            decided = CompletableFuture.completedFuture(plan);
        // A cancelled dialog reaches update as null and leaves the table unchanged.
        return decided.thenApplyAsync(p -> update(aRef, p), aExecutor);
    }

    /**
     * Resolves the stored settings for the table and matches them against it.
     * Pure query: no dialogs.
     * 
     * @param aRef    the table
     * @param aMember its library member (may be {@code null})
     * 
     * @return the plan, or {@code null} when nothing is stored for the table
     */
    static @Nullable ApplyPlan plan(IDataTableRef aRef, @Nullable ILibraryMemberRef aMember) {
        IDataTableManager manager = aRef.getManager();
        // Unlike keyOf, this uses resolve rather than the cache, which lets later cache lookups
        // for this manager succeed.
        String managerId = ManagerIdentity.resolve(manager);
        String tableUri = aMember != null ? aMember.getUri() : aRef.getUri();
        String libraryUri = null;
        String libraryName = null;
        if (aMember != null)
            try {
                IDataTableLibraryRef lib = aMember.getManager().getLibraryRef(aMember);
                if (lib != null) {
                    libraryUri = lib.getUri();
                    libraryName = lib.getName();
                    // Markers are primed only when the member's library is found; an IOException
                    // here is logged at DEBUG level and resolution goes on without library data.
                    StoredSettingsMarkers.get().prime(managerId, libraryUri);
                }
            } catch (IOException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "No library for the member: " + ex.getMessage());
            }
        List<StoredSettingsResolver.Source> sources = StoredSettingsResolver.resolve(AppConfig.get().getStoredTableSettings(), managerId, tableUri, libraryUri, libraryName);
        // No sources means nothing is stored; null stops prepare before anything is reported.
        if (sources.isEmpty())
            return null;
        DataTableMeta meta = aRef.getMetaData();
        return ApplyPlan.compute(sources, meta);
    }

    private static @Nullable ApplyPlan askOnEdt(ApplyPlan aPlan) {
        StoredSettingsQuestion q = new StoredSettingsQuestion(aPlan);
        SimpleDialog dlg = new SimpleDialog((Component) ViewerRootPane.getFirst().orElse(null), q.panel(), SimpleDialog.DialogOption.OK_CANCEL);
        dlg.setTitle("Stored Table Settings");
        dlg.pack();
        // OK returns the user's edited answer, which may differ from aPlan; anything else counts
        // as cancel.
        return dlg.askUser() == SimpleDialog.ResultOption.OK ? q.answer() : null;
    }

    /**
     * Updates the table with filter / sort. A failed update keeps the original
     * table and records the failure.
     * 
     * @param aRef  the freshly opened table
     * @param aPlan the confirmed plan ({@code null}: cancelled)
     * 
     * @return the resulting ref plus the preparation
     */
    private static Loaded update(IDataTableRef aRef, @Nullable ApplyPlan aPlan) {
        if (aPlan == null || aPlan.isEmpty())
            return new Loaded(aRef, null);
        // A plan with columns only needs no table update; updated stays false and finish applies
        // just the columns.
        if (aPlan.filter() == null && aPlan.order() == null)
            return new Loaded(aRef, new Prepared(aPlan, false, null));
        try {
            // The manager may return a new ref; that ref replaces the original in Loaded.
            IDataTableRef filtered = aRef.getManager().updateDataTable(aRef, aPlan.filter(), aPlan.order());
            return new Loaded(filtered, new Prepared(aPlan, true, null));
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Stored filter / sort not applied: " + ex.getMessage(), ex);
            // The failure is kept so that finish can show it on the EDT; columns still get
            // applied.
            return new Loaded(aRef, new Prepared(aPlan, false, ex));
        }
    }

    /**
     * EDT part: applies the columns, records the undo and notifies.
     * 
     * @param aPane     the owning window
     * @param aView     the created view
     * @param aPrepared the preparation ({@code null}: nothing stored)
     */
    public static void finish(ViewerRootPane aPane, TableView aView, @Nullable Prepared aPrepared) {
        if (aPrepared == null)
            return;
        ApplyPlan plan = aPrepared.plan;
        // Only a report of dropped parts reaches this point, so nothing is applied and there is no
        // undo.
        if (plan.isEmpty()) {
            NotificationManager.getInstance().show(notification(aPane, aView, plan, null, false));
            return;
        }
        boolean filterApplied = aPrepared.updated;
        ApplyPlan.Columns columns = plan.columns();
        boolean columnsApplied = columns != null;
        if (columns != null)
            StoredSettingsUndoEdit.applyColumns(aView, columns);
        // undo entry whenever columns or filter / sort were applied
        StoredSettingsUndoEdit edit = null;
        if (columnsApplied || filterApplied) {
            // Filter and sort go into the undo entry only when the manager really applied them, so
            // undo never reverts filter or sort it did not change.
            edit = new StoredSettingsUndoEdit(aView, filterApplied ? plan.filter() : null, filterApplied ? plan.order() : null, plan.columns());
            aView.getUndoManager().addEdit(edit);
        }
        // The state change and action refresh come after the undo entry exists, so Undo actions
        // see it.
        aView.notifyViewStateChanged();
        ActionEnabler.touch(aView);
        if (aPrepared.updateFailure != null)
            DatabaseSupportUi.showError(aPane, "Stored Filter / Sort Not Applied", aPrepared.updateFailure, aView.getDataTableMeta().getTableURI() != null ? aView.getDataTableMeta().getTableURI().toString() : null, null);
        NotificationManager.getInstance().show(notification(aPane, aView, plan, edit, filterApplied));
    }

    /**
     * Builds the toast, assuming filter / sort were applied.
     * 
     * @param aPane the owning window
     * @param aView the view
     * @param aPlan the plan
     * @param aEdit the created undo entry
     * 
     * @return the toast
     */
    static Notification notification(ViewerRootPane aPane, TableView aView, ApplyPlan aPlan, StoredSettingsUndoEdit aEdit) {
        return notification(aPane, aView, aPlan, aEdit, true);
    }

    /**
     * Builds the toast.
     * 
     * <p>
     * When an undo entry exists, the toast offers an undo link that acts only
     * while the view is still in the main window and the entry is the next
     * one to undo; otherwise its status tells why it cannot act.
     * </p>
     * 
     * @param aPane           the owning window
     * @param aView           the view
     * @param aPlan           the plan
     * @param aEdit           the created undo entry ({@code null}: nothing was
     *                        applied)
     * @param aFilterApplied  whether filter / sort were applied
     * @return the toast
     */
    static Notification notification(ViewerRootPane aPane, TableView aView, ApplyPlan aPlan, @Nullable StoredSettingsUndoEdit aEdit, boolean aFilterApplied) {
        List<NotificationAction> actions = new ArrayList<>();
        if (aEdit != null) {
            StoredSettingsUndoEdit edit = aEdit;
            // set once the undo was actually performed through this link
            boolean[] undone = new boolean[1];
            actions.add(new NotificationAction(UNDO_LABEL, () -> {
                // The link acts only in the main window and only while this entry is next to undo,
                // so it never undoes a later edit.
                if (undoHostReason(aView) == null && aView.isNextUndo(edit)) {
                    aView.undo();
                    undone[0] = true;
                }
            }, () -> {
                String host = undoHostReason(aView);
                if (host != null)
                    return host;
                if (aView.isNextUndo(edit))
                    return null;
                // If the entry can still be undone but is not next, later edits lie on top of it;
                // otherwise it counts as undone already.
                return !undone[0] && edit.canUndo() ? MSG_LATER_CHANGES : MSG_UNDONE_ALREADY;
            }, false));
        }
        actions.add(NotificationAction.always(MANAGE_LABEL, () -> SettingsViewSupport.show("filters.stored", null), true));
        // an undo entry exists only if something was actually applied
        boolean anythingApplied = aEdit != null;
        return Notification.builder().severity(NotificationSeverity.INFO).title(anythingApplied ? TITLE : TITLE_NOT_APPLIED).text(text(aPlan, aFilterApplied)).timeout(NOTIFICATION_TIMEOUT).actions(actions).build();
    }

    /**
     * Why the undo link cannot act.
     * 
     * @param aView the view reported on
     * 
     * @return the reason, or {@code null} while the view is in the main window
     */
    static @Nullable String undoHostReason(TableView aView) {
        // Only the main window's lookup counts as present; a view in another registered window is
        // told to move back.
        if (ViewerRootPane.getFor(aView).isPresent())
            return null;
        return WindowRegistry.get().findWindowHosting(aView).isPresent() ? MSG_NOT_IN_MAIN_WINDOW : MSG_TABLE_CLOSED;
    }

    /**
     * The toast text, assuming filter / sort were applied.
     * 
     * @param aPlan the plan
     * 
     * @return the text
     */
    static String text(ApplyPlan aPlan) {
        return text(aPlan, true);
    }

    /**
     * The toast text: the applied parts, followed by the parts that were not
     * applied with their reasons, unknown columns, dropped sort keys and
     * pruned filter parts.
     * 
     * @param aPlan          the plan
     * @param aFilterApplied whether filter / sort were actually applied
     * @return the text
     */
    static String text(ApplyPlan aPlan, boolean aFilterApplied) {
        List<String> applied = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        boolean nothingApplies = aPlan.isEmpty();
        for (Map.Entry<StoredTableEntry.Level, ApplyPlan.Part> p : aPlan.parts()) {
            // The part is labelled with its source's name when a source of that level exists, else
            // with the level's enum name.
            final String source = aPlan.sources().stream().filter(s1 -> s1.level() == p.getKey()).map(StoredSettingsResolver.Source::sourceName).findFirst().orElse(p.getKey().name());
            String part = switch(p.getValue()) {
            case COLUMNS -> "columns";
            case SORT -> "sort";
            case FILTER -> "filter: " + source;
            };
            // column parts count as applied unless nothing applies; filter / sort
            // parts only if the manager applied them
            boolean filterOrSort = p.getValue() != ApplyPlan.Part.COLUMNS;
            // When the plan applies nothing, every part is listed as dropped. Otherwise only
            // filter / sort parts are dropped, and only when the manager did not apply them;
            // columns count as applied.
            if (nothingApplies || filterOrSort && !aFilterApplied) {
                String reason;
                if (nothingApplies)
                    reason = " (nothing of it fits this table)";
                else
                    reason = " (the manager could not apply it)";
                dropped.add(part + reason);
            } else {
                applied.add(part);
            }
        }
        // With nothing applied the text starts empty, then gets the "Not applied" line after the
        // newline.
        StringBuilder sb = new StringBuilder(String.join("; ", applied));
        if (aPlan.columns() != null && !aPlan.columns().unknown().isEmpty())
            dropped.add("columns not in this table: " + String.join(", ", aPlan.columns().unknown()));
        if (!aPlan.droppedSortKeys().isEmpty())
            dropped.add("sort keys not in this table: " + String.join(", ", aPlan.droppedSortKeys()));
        for (Map.Entry<StoredTableEntry.Level, PruneResult> f : aPlan.filters().entrySet())
            if (!f.getValue().complete())
                dropped.add("filter parts dropped (" + f.getKey().name().toLowerCase(Locale.ROOT) + "): " + PruneReport.describe(f.getValue()));
        if (!dropped.isEmpty())
            sb.append("\nNot applied: ").append(String.join("; ", dropped));
        return sb.toString();
    }
}
