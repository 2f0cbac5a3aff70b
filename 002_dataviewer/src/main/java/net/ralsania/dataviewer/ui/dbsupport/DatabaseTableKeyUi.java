package net.ralsania.dataviewer.ui.dbsupport;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.UserKeyCheck;
import net.ralsania.datatable.manager.database.UserTableKey;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.support.AbortableViewUiSupport;

import org.jspecify.annotations.Nullable;

/**
 * Utilities for marking the columns that identify a row of a database table as its key, and
 * for the paging cues that follow from the table's key and sort.
 * <p>
 * Marking is offered when the table's manager supports user table keys. The chosen columns are
 * checked for uniqueness first; columns that are not verified unique can still be marked, and
 * paging then stays exact but slower, because the whole row decides between rows with equal key
 * values.
 */
public final class DatabaseTableKeyUi {
    /**
     * The logger.
     */
    private static final System.Logger LOGGER = System.getLogger(DatabaseTableKeyUi.class.getName());

    /**
     * The dialog title, reused for the check's confirmation and for errors from reading or storing
     * the marking.
     */
    public static final String TITLE = "Mark Columns as Key";

    /**
     * The ellipsis tells the menu item opens a dialog before acting.
     */
    public static final String MENU_TEXT = TITLE + "\u2026";

    /**
     * The cue for an unsorted table without a key, whose rows may repeat or be missed while
     * scrolling.
     */
    public static final String HINT_UNSORTED = "Order not guaranteed while scrolling \u2014 use a filter or sort, or mark a key, to find rows.";

    /**
     * The tooltip of {@link #HINT_UNSORTED}.
     */
    public static final String HINT_UNSORTED_TIP =
            "<html>The table has no key and the view is not sorted, so the rows come in the"
            + " database's own order,<br>which may change between page reads: while scrolling,"
            + " a row may repeat or be missed.<br>To find rows, use a filter or a sort, or"
            + " name the columns that identify a row<br>with Columns \u25b8 Mark Columns as Key\u2026</html>";

    /**
     * The cue for a sorted table without a key, whose rows with equal sort values may repeat or
     * be missed while scrolling.
     */
    public static final String HINT_SORTED_TIES =
            "Rows with equal sort values may repeat or be missed while scrolling.";

    /**
     * The tooltip of {@link #HINT_SORTED_TIES}.
     */
    public static final String HINT_SORTED_TIES_TIP =
            "<html>The table has no key, so its pages are ordered by the sort columns only:<br>rows"
            + " with equal sort values come in the database's own order, which may change between"
            + " page reads.<br>Sort by more columns, or name the columns that identify a row<br>with "
            + "Columns \u25b8 Mark Columns as Key\u2026, for exact pages.</html>";

    /**
     * The cue for a sorted large table whose marked columns miss the sort, so the page
     * boundaries may repeat or miss rows, and the start of the tooltip telling which columns
     * extend it.
     */
    public static final String HINT_SORTED_TIES_KEYED =
            "Rows with equal sort values may repeat or be missed \u2014 add the key columns to the sort.";

    /**
     * Only the start of the keyed tooltip; pagingHint appends "column" or "columns", the escaped
     * missing key names and the closing HTML, so this text must stay open-ended and keep "Add the
     * key" last.
     */
    private static final String SORTED_TIES_KEYED_TIP =
            "<html>The table is large, so its sorted pages are ordered by the sort columns only:<br>"
            + "rows with equal sort values come in the database's own order, which may change"
            + " between page reads.<br>Add the key";

    /**
     * The tooltip of {@link #HINT_SORTED_TIES} on a large table.
     */
    public static final String HINT_SORTED_TIES_LARGE_TIP =
            "<html>The table is large, so its sorted pages are ordered by the sort columns only:<br>"
            + "rows with equal sort values come in the database's own order, which may change"
            + " between page reads,<br>so while scrolling such a row may repeat or be missed.<br>"
            + "To narrow the rows, use a filter.</html>";

    /**
     * A paging cue: its short text and its HTML tooltip.
     *
     * @param text The cue.
     * @param tip  The tooltip.
     */
    public record PagingHint(String text, String tip) {
    }

    /**
     * The unsorted-table cue.
     */
    private static final PagingHint UNSORTED = new PagingHint(HINT_UNSORTED, HINT_UNSORTED_TIP);

    /**
     * The sorted-with-ties cue.
     */
    private static final PagingHint SORTED_TIES = new PagingHint(HINT_SORTED_TIES, HINT_SORTED_TIES_TIP);

    /**
     * The large-table sorted-with-ties cue.
     */
    private static final PagingHint SORTED_TIES_LARGE =
            new PagingHint(HINT_SORTED_TIES, HINT_SORTED_TIES_LARGE_TIP);

    /**
     * The notification title of the background index probe, shown only after a verified marking is
     * stored.
     */
    public static final String INDEX_WARNING_TITLE = "Key Without an Index";

    /**
     * The background pool running the index probe: a single daemon thread running one probe
     * at a time, reaped when idle.
     */
    private static final java.util.concurrent.ThreadPoolExecutor PROBE_EXECUTOR = newProbeExecutor();

    /**
     * The executor running the probe; the shared pool by default, replaceable in tests.
     */
    private static volatile java.util.concurrent.Executor probeExecutor = PROBE_EXECUTOR;

    /**
     * The notification title of a stale marking; it is shown once per table in a session, tracked
     * in STALE_NOTED.
     */
    public static final String STALE_TITLE = "Key Marking Ignored";

    /**
     * The offer to mark columns the check did not find unique.
     */
    public static final String MARK_ANYWAY = "Mark as Key";

    /**
     * Why marking columns the check did not find unique is offered anyway — what it costs on paging.
     */
    private static final String MARK_ANYWAY_NOTE =
            "You can mark them anyway: paging stays exact, but it is slower, because the whole row"
            + " decides between rows with equal key values.";

    /**
     * How paging uses a user key the check verified unique.
     */
    static final String VERIFIED_EFFECT = "pages by the key alone";

    /**
     * How paging uses a user key the check did not verify unique: the whole row still decides
     * between rows with equal key values.
     */
    static final String UNVERIFIED_EFFECT = "the whole row decides ties, slower";

    /**
     * The tables (by URI, or by name without one) whose stale user-key marking already was noted.
     */
    private static final java.util.Set<String> STALE_NOTED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * No instantiation.
     */
    private DatabaseTableKeyUi() {
        // Never reached by callers; the class holds only static members.
        super();
    }

    /**
     * The connect support offering the mark for {@code aTable}, if it is a database table view
     * whose manager supports user table keys; otherwise empty.
     *
     * @param aTable The table of the viewer, may be {@code null}.
     * @return The connect support, or empty when the marking is not offered.
     */
    static Optional<IDatabaseConnectSupport> support(@Nullable IDataTableRef aTable) {
        // Marking needs a URI naming both a table and a profile; anything else is no database
        // table view, so the action stays hidden.
        if (aTable == null || DatabaseUris.table(aTable.getUri()) == null
                || DatabaseUris.profileId(aTable.getUri()) == null) {
            return Optional.empty();
        }
        try {
            // Both the manager lookup and the feature probe may throw, and any such failure hides
            // the action rather than breaking the menu.
            IDataTableManager manager = aTable.getManager();
            return manager.isSupported(Feature.USER_TABLE_KEY)
                    ? manager.getDatabaseConnectSupport()
                    : Optional.empty();
        } catch (RuntimeException ex) { // NOSONAR - the action is gated on it; a failed probe hides it
            LOGGER.log(System.Logger.Level.DEBUG, "The manager cannot answer the user-table-key probe.", ex);
            return Optional.empty();
        }
    }

    /**
     * Whether marking key columns for {@code aTable} is offered.
     *
     * @param aTable The table of the viewer, may be {@code null}.
     * @return {@code true} for a supported database table view.
     */
    public static boolean isAvailable(@Nullable IDataTableRef aTable) {
        return support(aTable).isPresent();
    }

    /**
     * The cue telling that rows may repeat or be missed while scrolling, following the paging
     * hint the adapter reported for the table.
     *
     * @param aMeta The meta of the opened table, may be {@code null}.
     * @return The cue and its tooltip, or {@code null} when no cue applies.
     */
    public static @Nullable PagingHint pagingHint(@Nullable DataTableMeta aMeta) {
        if (aMeta == null) {
            return null;
        }
        // The adapter reports the hint as metadata; only the string values compared below mean
        // anything, and any other value falls through to the tiesUnordered flag.
        Object hint = aMeta.getMetaData("jdbc.pagingHint");
        // Read once, before the branches, because both sorted cues depend on whether a key is
        // marked.
        List<String> key = keyColumns(aMeta);
        if ("sorted-ties-keyed".equals(hint)) {
            // A large sorted table whose marking misses the sort: name the key columns the
            // sort lacks, so the cue has something to act on.
            List<String> missing = missingFromSort(key, aMeta.getOrder());
            // When every key column is already in the sort there is nothing to name, so the
            // generic large-table cue is shown instead of an empty column list.
            return missing.isEmpty()
                    ? SORTED_TIES_LARGE
                    : new PagingHint(HINT_SORTED_TIES_KEYED, SORTED_TIES_KEYED_TIP
                    + (missing.size() == 1 ? " column " : " columns ")
                    + UIHelper.escapeHtml(String.join(", ", missing), false)
                    + " to the sort for exact pages.</html>");
        }
        if ("sorted-ties".equals(hint)) {
            // With a marked key, ties on the sort columns mean the table is large, so the
            // large-table tip is shown; without one the tip suggests marking a key.
            return key.isEmpty() ? SORTED_TIES : SORTED_TIES_LARGE;
        }
        // tiesUnordered alone is enough to show the unsorted cue, even when the hint itself is
        // absent or unknown.
        if ("unsorted".equals(hint)
                || Boolean.TRUE.equals(aMeta.getMetaData("jdbc.tiesUnordered"))) {
            return UNSORTED;
        }
        return null;
    }

    /**
     * The {@code aKey} columns the sort does not name, compared case-insensitively.
     *
     * @param aKey   The marked key columns.
     * @param aOrder The order of the opened view, may be {@code null}.
     * @return The key columns the sort lacks; all of them when the view has no orders.
     */
    private static List<String> missingFromSort(List<String> aKey, @Nullable DataTableOrder aOrder) {
        // Without any order every key column is missing; the list is returned as is, not copied.
        if (aOrder == null || aOrder.getOrderCount() == 0) {
            return aKey;
        }
        // Lower-cased with the root locale on both sides, so for example "ID" in the sort matches
        // a key column "id" in any default locale.
        java.util.Set<String> sorted = aOrder.getOrdersAsStream()
                .map(o -> o.getColumn().toLowerCase(java.util.Locale.ROOT))
                .collect(java.util.stream.Collectors.toSet());
        return aKey.stream()
                .filter(k -> !sorted.contains(k.toLowerCase(java.util.Locale.ROOT)))
                .toList();
    }

    /**
     * The user-table-key columns the adapter reported for the table, if any.
     *
     * @param aMeta The meta of the opened table.
     * @return The marked column names, empty when none are reported.
     */
    private static List<String> keyColumns(DataTableMeta aMeta) {
        Object key = aMeta.getMetaData("jdbc.keyColumns");
        if (key instanceof Collection<?> columns) {
            // Nulls are dropped and other elements become their string form, so a collection of
            // [null, "a", 7] yields ["a", "7"].
            return columns.stream().filter(Objects::nonNull).map(String::valueOf).toList();
        }
        // A single non-blank string counts as a one-column key; blank strings and any other type
        // mean no key.
        return key instanceof String single && !single.isBlank() ? List.of(single) : List.of();
    }

    /**
     * How paging the table by its marked key behaves — verified unique, or not, in which case
     * the whole row decides ties. Absent {@code jdbc.userKeyVerified} means no marking.
     *
     * @param aMeta The meta of the opened table, may be {@code null}.
     * @return The state as a sentence part, or {@code null} when the table carries no marking.
     */
    public static @Nullable String userKeyState(@Nullable DataTableMeta aMeta) {
        Object verified = aMeta == null ? null : aMeta.getMetaData("jdbc.userKeyVerified");
        // Only a Boolean counts; a missing or differently typed value means the table has no
        // marking.
        if (!(verified instanceof Boolean ok)) {
            return null;
        }
        return ok
                ? "verified unique \u2014 " + VERIFIED_EFFECT
                : "not verified \u2014 " + UNVERIFIED_EFFECT;
    }

    /**
     * Describes a stored marking: its columns and whether, and when, they were verified unique.
     *
     * @param aMarking The table's stored marking.
     * @return The described state.
     */
    static String markingState(UserTableKey aMarking) {
        String columns = "Current key: " + String.join(", ", aMarking.columns()) + " \u2014 ";
        if (!aMarking.isVerifiedUnique()) {
            return columns + "not verified, " + UNVERIFIED_EFFECT
                    + ". Press OK on the same columns to check them again.";
        }
        // The check time may be absent; the "on …" part is then left out rather than shown empty.
        java.time.Instant at = aMarking.checkedAt();
        return columns + "verified unique"
                + (at == null ? "" : " on " + ToolTipBuilder.formatDateTime(at.toEpochMilli(), false))
                + ", " + VERIFIED_EFFECT + ".";
    }

    /**
     * Marks the key columns for {@code aTable}: choose columns in a picker over all columns —
     * preselecting the stored marking, or else {@code aSelectedColumns} — check them and store
     * the marking; the table is then reopened through {@code aAfterMarked}.
     *
     * @param aPane            The view pane.
     * @param aTable           The table of the viewer.
     * @param aSelectedColumns The columns preselected in the picker when none are marked.
     * @param aAfterMarked     The reopen of the marked table.
     */
    public static void markKey(
            ViewerRootPane aPane,
            IDataTableRef aTable,
            List<String> aSelectedColumns,
            Runnable aAfterMarked) {
        Optional<IDatabaseConnectSupport> s = support(aTable);
        // A null URI becomes an empty string so that the parsing calls below return null instead
        // of being handed null.
        String uri = Objects.requireNonNullElse(aTable.getUri(), "");
        String profile = DatabaseUris.profileId(uri);
        String schema = DatabaseUris.schema(uri);
        String table = DatabaseUris.table(uri);
        // support() already checks profile and table, but the schema is checked only here, so all
        // three must be tested before the TableId is built.
        if (s.isEmpty() || profile == null || schema == null || table == null) {
            aPane.setStatusText("The key columns of " + aTable.getName() + " cannot be marked.");
            return;
        }
        IDatabaseConnectSupport support = s.get();
        // All column names are offered in the picker, not only the selected ones, so a key may
        // cover columns outside the selection.
        List<String> columns = Arrays.stream(aTable.getMetaData().getColumns())
                .map(DataTableColumnMeta::getName)
                .toList();
        // Read the marking off the UI thread and preselect it, so pressing OK on the same
        // unverified columns checks them again.
        aPane.setStatusText("Reading the key columns of " + table + "\u2026");
        // The stored marking is read on the pane's executor; the picker and everything after it
        // run on the AWT thread through AWTExecutor.E.
        AsyncSupport.fireAndForget(CompletableFuture
                .supplyAsync(() -> DatabaseSupportUi.unchecked(
                        () -> support.getUserTableKeyMarking(profile, schema, table)), aPane.getExecutor())
                .thenAcceptAsync(marking -> {
                    List<String> current = marking.map(UserTableKey::columns).orElse(List.of());
                    // A null result from the picker means cancel; an empty list means forget the
                    // marking.
                    List<String> chosen = DatabaseSupportUi.dialogs().chooseKeyColumns(
                            aPane, table, columns,
                            current.isEmpty() ? aSelectedColumns : current, marking.orElse(null));
                    if (chosen == null) {
                        aPane.setStatusText("Marking key columns cancelled.");
                        return;
                    }
                    // An unchanged, already verified marking is not stored again. An unverified
                    // one falls through, so pressing OK re-runs the check. With no marking,
                    // orElse(true) makes an empty choice a no-op.
                    if (chosen.equals(current) && marking.map(UserTableKey::isVerifiedUnique).orElse(true)) {
                        aPane.setStatusText("The key columns of " + table + " are unchanged.");
                        return;
                    }
                    TableId id = new TableId(profile, schema, table);
                    // Clearing is only removing the recorded marking, so it runs directly; any
                    // other save checks first whether the columns really identify a row.
                    if (chosen.isEmpty()) {
                        store(aPane, support, uri, id, chosen, null, aAfterMarked);
                    } else {
                        // Interruptible reads are asked for again here, because whether an abort
                        // can stop the running statement depends on the manager.
                        checkThenStore(aPane, support, interruptibleReads(aTable), uri, id, chosen, aAfterMarked);
                    }
                }, AWTExecutor.E)
                .exceptionallyAsync(ex -> {
                    // Failures from the read or from the picker code end in one error dialog on
                    // the AWT thread.
                    DatabaseSupportUi.showError(aPane, TITLE, ex, uri, null);
                    return null;
                }, AWTExecutor.E));
    }

    /**
     * A database table addressed by connection profile, schema and table name.
     *
     * @param profile The connection profile id; never {@code null}.
     * @param schema  The schema; never {@code null}.
     * @param table   The table name; never {@code null}.
     */
    private record TableId(String profile, String schema, String table) {
    }

    /**
     * Whether the table's manager runs reads in an interruptible way, so the check can stop the
     * statement when aborted.
     *
     * @param aTable The table of the viewer.
     * @return {@code true} when the manager supports interruptible reads.
     */
    private static boolean interruptibleReads(IDataTableRef aTable) {
        // The probe may throw; the check then runs without interrupting its read on abort.
        try {
            return aTable.getManager().isSupported(Feature.INTERRUPTIBLE_READS);
        } catch (RuntimeException ex) { // NOSONAR - a missing capability merely hides the stop
            LOGGER.log(System.Logger.Level.DEBUG, "The manager cannot answer the interruptible-reads probe.", ex);
            return false;
        }
    }

    /**
     * Checks whether {@code aChosen} really identify all rows of the table before recording
     * them; when they do not, or the check fails, the user is asked whether to mark them anyway.
     *
     * @param aPane      The view pane.
     * @param aSupport   The connect support.
     * @param aInterrupt Whether aborting the check interrupts its read.
     * @param aUri       The table as a viewer URI.
     * @param aId        The table to mark.
     * @param aChosen    The columns to record as key.
     * @param aProceed   The reopen of the marked table.
     */
    private static void checkThenStore(
            ViewerRootPane aPane,
            IDatabaseConnectSupport aSupport,
            boolean aInterrupt,
            String aUri,
            TableId aId,
            List<String> aChosen,
            Runnable aProceed) {
        AbortableViewUiSupport ui = new AbortableViewUiSupport(aPane);
        ui.setStatusText("Checking whether " + String.join(", ", aChosen)
                + " identify every row of " + aId.table() + "\u2026");
        // The pane is blocked while the check runs and must be unblocked and closed in every
        // outcome, which is why the cleanup is the first thing handleAsync does.
        ui.setBlocked(true);
        ui.setAbortable(true);
        // The check runs on the pane's executor and is tied to the abortable UI, so aborting
        // completes the future exceptionally.
        CompletableFuture<UserKeyCheck> check = AbortableViewUiSupport.submit(aPane.getExecutor(),
                () -> aSupport.checkUserTableKey(aId.profile(), aId.schema(), aId.table(), aChosen),
                ui, aInterrupt);
        // handleAsync, not thenAcceptAsync, so failure and abort also reach the confirmation and
        // can still be marked.
        AsyncSupport.fireAndForget(check.handleAsync((result, ex) -> {
            ui.setBlocked(false);
            ui.close();
            // Only success carries a result.
            UserKeyCheck completed = ex == null ? result : null; // NOSONAR
            String warning = ex == null
                    ? keyCheckWarning(aId.table(), aChosen, result)
                    : keyCheckFailure(aId.table(), aChosen, ex);
            // A unique result, or one the adapter could not give, stores without asking; otherwise
            // the user must confirm with MARK_ANYWAY.
            if (warning != null && !DatabaseSupportUi.dialogs()
                    .confirm(aPane, TITLE, warning, MARK_ANYWAY)) {
                aPane.setStatusText("Marking key columns cancelled.");
                return null;
            }
            store(aPane, aSupport, aUri, aId, aChosen, completed, aProceed);
            return null;
        }, AWTExecutor.E));
    }

    /**
     * A warning when the check found the columns not unique, or {@code null} when they identify
     * all rows or the adapter could not answer.
     *
     * @param aTable   The table name, for the text.
     * @param aColumns The columns to record as key.
     * @param aCheck   The check outcome, or {@code null} when the adapter could not answer.
     * @return The warning, or {@code null} to store the marking without asking.
     */
    static @Nullable String keyCheckWarning(
            String aTable,
            List<String> aColumns,
            @Nullable UserKeyCheck aCheck) {
        // A null check counts like success here: the marking is stored without a warning, and
        // without a result it stays unverified.
        if (aCheck == null || aCheck.isUnique()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.join(", ", aColumns)).append(aColumns.size() == 1 ? " does" : " do")
                .append(" not identify every row of ").append(aTable).append(':');
        if (aCheck.duplicateKeys() > 0) {
            // When duplicateKeys reaches a positive limit the check stopped counting, so the
            // number is a lower bound: with limit 100 and 100 duplicates the text reads "at least
            // 100".
            boolean capped = aCheck.limit() > 0 && aCheck.duplicateKeys() >= aCheck.limit();
            sb.append(capped ? " at least " : " ").append(aCheck.duplicateKeys())
                    .append(aCheck.duplicateKeys() == 1 ? " key value occurs" : " key values occur")
                    .append(" in more than one row");
            if (aCheck.rowsWithMissingKey() > 0) {
                // The semicolon separates the two findings only when both are present.
                sb.append(';');
            }
        }
        if (aCheck.rowsWithMissingKey() > 0) {
            sb.append(' ').append(aCheck.rowsWithMissingKey())
                    .append(aCheck.rowsWithMissingKey() == 1 ? " row has" : " rows have")
                    .append(" no value in a key column");
        }
        // If the check is not unique but reports no counts, the sentence ends right after the
        // colon and still carries the note.
        sb.append(". ").append(MARK_ANYWAY_NOTE);
        return sb.toString();
    }

    /**
     * The warning when the check itself failed or was aborted; it names the cause and still
     * offers the marking.
     *
     * @param aTable   The table name, for the text.
     * @param aColumns The columns to record as key.
     * @param aFailure The check failure; completion and execution wrappers are unwrapped.
     * @return The warning.
     */
    static String keyCheckFailure(String aTable, List<String> aColumns, Throwable aFailure) {
        // Unwrap the future's wrappers to reach the adapter's exception.
        Throwable t = aFailure;
        // The loop goes through nested CompletionException or ExecutionException wrappers and
        // stops at one that has no cause, so t is never null.
        while ((t instanceof java.util.concurrent.CompletionException
                || t instanceof java.util.concurrent.ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        DatabaseErrors.Mapped mapped = DatabaseErrors.map(t);
        String what = "Whether " + String.join(", ", aColumns) + " identify every row of " + aTable;
        // An abort is the user's own choice, so it is not logged and names no cause.
        if (mapped.kind() == DatabaseErrors.Kind.ABORTED) {
            return what + " was not checked: the check was aborted. " + MARK_ANYWAY_NOTE;
        }
        LOGGER.log(System.Logger.Level.WARNING, "The key check of " + aTable + " failed.", mapped.cause());
        return what + " could not be checked: " + mapped.message() + " " + MARK_ANYWAY_NOTE;
    }

    /**
     * Shows a notification that the table's marked key columns were ignored because they no
     * longer fit the table. Once per table per session.
     *
     * @param aMeta The meta of the opened table.
     * @param aUri  The table's URI, marking it as noted.
     * @return {@code true} when a notice was shown.
     */
    public static boolean noteStaleKey(@Nullable DataTableMeta aMeta, @Nullable String aUri) {
        if (aMeta == null) {
            return false;
        }
        Object stale = aMeta.getMetaData("jdbc.staleUserKey");
        // A URI-less table falls back to its name as the dedup key. add() returns false once a
        // table has been noted, which makes the notice once per session for each key.
        if (stale == null || !STALE_NOTED.add(Objects.requireNonNullElse(aUri, aMeta.getName()))) {
            return false;
        }
        // A non-blank string from the adapter is shown as the message; any other non-null value
        // gets the generic text.
        String message = stale instanceof String text && !text.isBlank()
                ? text
                : "The key columns marked for " + aMeta.getName()
                + " no longer fit the table, so it is read without them. Mark its key columns again.";
        NotificationManager.getInstance().show(NotificationSeverity.WARNING, STALE_TITLE, message);
        return true;
    }

    /**
     * Warns in the background when the just-marked columns have no index. The probe runs on the
     * probe executor; a failed probe is only logged.
     *
     * @param aSupport The connect support.
     * @param aId      The table carrying the marking.
     * @param aColumns The columns marked as key.
     */
    private static void warnWithoutIndex(IDatabaseConnectSupport aSupport, TableId aId, List<String> aColumns) {
        try {
            // The probe runs on probeExecutor so a slow index lookup neither holds the pane's
            // executor nor the AWT thread.
            AsyncSupport.fireAndForget(CompletableFuture
                    .supplyAsync(() -> indexWarning(aSupport, aId, aColumns), probeExecutor)
                    .thenAcceptAsync(w -> w.ifPresent(m -> NotificationManager.getInstance()
                            .show(NotificationSeverity.WARNING, INDEX_WARNING_TITLE, m)), AWTExecutor.E)
                    .exceptionally(ex -> {
                        LOGGER.log(System.Logger.Level.WARNING,
                                "The index warning of " + aId.table() + " was not shown.", ex);
                        return null;
                    }));
        } catch (java.util.concurrent.RejectedExecutionException ex) { // NOSONAR - the warning is optional
            LOGGER.log(System.Logger.Level.WARNING, "The index probe of " + aId.table() + " was not run.", ex);
        }
    }

    /**
     * Creates the probe pool: one daemon thread, which times out when idle.
     *
     * @return The pool.
     */
    private static java.util.concurrent.ThreadPoolExecutor newProbeExecutor() {
        // The queue has no bound, so probes are never rejected while the pool runs; with one
        // thread they run strictly one after another.
        java.util.concurrent.ThreadPoolExecutor executor = new java.util.concurrent.ThreadPoolExecutor(1, 1,
                30L, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<>(), aR -> {
            Thread thread = new Thread(aR, "Key Index Probe");
            // A daemon thread, so a pending probe never keeps the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // The only core thread ends after 30 idle seconds, so no thread stays idle between
        // markings.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Replaces the executor of the index probe — tests run it on their own thread; the pool
     * is restored by passing {@code null}.
     *
     * @param aExecutor The executor, or {@code null} for the shared pool.
     */
    static void setProbeExecutor(java.util.concurrent.@Nullable Executor aExecutor) {
        // The field is volatile, so a replacement is seen by the next probe from any thread.
        probeExecutor = aExecutor != null ? aExecutor : PROBE_EXECUTOR;
    }

    /**
     * The warning text when the columns just keyed have no index.
     *
     * @param aSupport The connect support.
     * @param aId      The table carrying the marking.
     * @param aColumns The columns marked as key.
     * @return The warning, or empty when there is none or the probe failed.
     */
    private static Optional<String> indexWarning(IDatabaseConnectSupport aSupport, TableId aId,
                                                 List<String> aColumns) {
        try {
            // A blank warning counts as no warning.
            return aSupport.userTableKeyIndexWarning(aId.profile(), aId.schema(), aId.table(), aColumns)
                    .filter(m -> !m.isBlank());
        } catch (java.io.InterruptedIOException ex) { // NOSONAR - restore the flag
            Thread.currentThread().interrupt();
            LOGGER.log(System.Logger.Level.WARNING, "The index probe of " + aId.table() + " was interrupted.", ex);
        } catch (java.io.IOException | RuntimeException ex) { // NOSONAR - no warning, but logged
            LOGGER.log(System.Logger.Level.WARNING, "The index probe of " + aId.table() + " failed.", ex);
        }
        return Optional.empty();
    }

    /**
     * Stores the marking, reopens the table, and, for verified columns, warns when they have
     * no index.
     *
     * @param aPane        The view pane.
     * @param aSupport     The connect support.
     * @param aUri         The table as a viewer URI.
     * @param aId          The table to mark.
     * @param aChosen      The columns to record as key; empty to forget the marking.
     * @param aCheck       The uniqueness check, or {@code null} when none completed.
     * @param aAfterMarked The reopen of the marked table.
     */
    private static void store(
            ViewerRootPane aPane,
            IDatabaseConnectSupport aSupport,
            String aUri,
            TableId aId,
            List<String> aChosen,
            @Nullable UserKeyCheck aCheck,
            Runnable aAfterMarked) {
        String table = aId.table();
        aPane.setStatusText("Marking the key columns of " + table + "\u2026");
        // The marking is written off the UI thread; its failure surfaces as a dialog, and
        // only a stored marking reopens the table.
        AsyncSupport.fireAndForget(CompletableFuture
                .supplyAsync(() -> DatabaseSupportUi.unchecked(() -> {
                    aSupport.setUserTableKey(aId.profile(), aId.schema(), table, aChosen, aCheck);
                    return Boolean.TRUE;
                }), aPane.getExecutor())
                .thenRunAsync(() -> {
                    // Only a completed check reporting unique counts as verified; a missing result
                    // or an aborted or failed check is stored as not verified.
                    boolean verified = aCheck != null && aCheck.isUnique();
                    String state = verified ? "verified unique" : "not verified";
                    aPane.setStatusText(aChosen.isEmpty()
                            ? "The key columns of " + table + " are forgotten; reopening it."
                            : "Key of " + table + ": " + String.join(", ", aChosen)
                            + " (" + state + "); reopening it.");
                    // The reopen runs before the index probe, so the table shows again before any
                    // warning.
                    aAfterMarked.run();
                    // The index warning is only for verified, non-empty keys; a forgotten or
                    // unverified marking gets no probe.
                    if (verified && !aChosen.isEmpty()) {
                        warnWithoutIndex(aSupport, aId, aChosen);
                    }
                }, AWTExecutor.E)
                .exceptionallyAsync(ex -> {
                    DatabaseSupportUi.showError(aPane, TITLE, ex, aUri, null);
                    return null;
                }, AWTExecutor.E));
    }
}
