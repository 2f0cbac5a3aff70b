package net.ralsania.dataviewer.ui.dbsupport;

import java.awt.Component;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.UserTableKey;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Small UI helpers the database support dialogs share: rethrowing IO
 * failures unchecked, turning a failure into a reconnect or reload offer
 * ({@code handleError(...)}), acknowledging a missing snapshot once per
 * source, and showing mapped {@link DatabaseErrors} to the user.
 */
public final class DatabaseSupportUi {

    private static final System.Logger LOGGER =
            System.getLogger(DatabaseSupportUi.class.getName());

    /** The dialogs every database support flow raises, in one replaceable seam. */
    public interface Dialogs {

        /**
         * The key-column chooser. {@code aMarking} (may be null) renders
         * the current key's mark on the resolving columns. Returns the
         * tick set, or null on cancel.
         */
        @Nullable List<String> chooseKeyColumns(Component aParent, String aTable, List<String> aColumns,
                List<String> aPreselected, @Nullable UserTableKey aMarking);

        /** A confirmation with the given affirmative label; true for it. */
        boolean confirm(Component aParent, String aTitle, String aMessage, String aYes);
    }

    /** The dialogs the flows raise; replaceable through {@link #setDialogs(Dialogs)}. */
    private static volatile Dialogs sDialogs = new SwingDialogs();

    /** Swing-rendered dialogs. */
    static final class SwingDialogs implements Dialogs {

        @Override
        public @Nullable List<String> chooseKeyColumns(Component aParent, String aTable, List<String> aColumns,
                List<String> aPreselected, @Nullable UserTableKey aMarking) {
            KeyColumnsPanel p = new KeyColumnsPanel(aTable, aColumns, aPreselected, aMarking);
            SimpleDialog sd = new SimpleDialog(aParent, p, SimpleDialog.DialogOption.OK_CANCEL);
            sd.setTitle("Mark Columns as Key");
            sd.lockAsMinimumSize();
            // Any result other than OK, including closing the window, yields null, which callers
            // read as a cancel.
            return sd.askUser() == SimpleDialog.ResultOption.OK ? p.getSelected() : null;
        }

        @Override
        public boolean confirm(Component aParent, String aTitle, String aMessage, String aYes) {
            Object[] options = {aYes, "Cancel"};
            // The two custom labels take the places of the standard buttons, so index 0, the
            // affirmative label, compares as YES_OPTION. Closing the dialog returns CLOSED_OPTION
            // and counts as declined.
            return JOptionPane.showOptionDialog(aParent, WrappedText.label(aMessage, 60), aTitle,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0])
                    == JOptionPane.YES_OPTION;
        }
    }

    private DatabaseSupportUi() {
        // static helpers
    }

    public static Dialogs dialogs() {
        return sDialogs;
    }

    /**
     * Install the dialogs the flows use; null restores the swing
     * rendering.
     */
    public static void setDialogs(@Nullable Dialogs aDialogs) {
        // Passing null reinstalls a fresh Swing implementation, so the field never holds null and
        // dialogs() never returns null.
        sDialogs = aDialogs != null ? aDialogs : new SwingDialogs();
    }

    /**
     * The SPI of the current session, if it has one. A manager that
     * cannot answer the probe at all yields the same empty, logged at
     * debug so the probe itself leaves a trace.
     */
    public static Optional<IDatabaseConnectSupport> connectSupport() {
        try {
            IDataTableManager m = ViewerRootPane.getConnection().getManager();
            return m.isSupported(Feature.DATABASE_CONNECT) ? m.getDatabaseConnectSupport() : Optional.empty();
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.DEBUG, "The manager cannot answer the database probe.", ex);
            return Optional.empty();
        }
    }

    /**
     * Run {@code aCall} and rethrow its {@link IOException} as an
     * {@link UncheckedIOException}.
     */
    public static <T> T unchecked(IoCall<T> aCall) {
        try {
            return aCall.call();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** An IO call that may throw {@link IOException}. */
    @FunctionalInterface
    public interface IoCall<T> {
        T call() throws IOException;
    }

    /**
     * Handle a database failure: dead connections and rejected passwords
     * get the reconnect offer, expired snapshots the reload offer, aborted
     * loads read plainly, everything else the notification card. Returns
     * true when the failure was handled; false when the session has no
     * database support or the error is not a database one, which the
     * caller keeps. {@code aTitle} null derives the title from the
     * mapping.
     */
    public static boolean handleError(ViewerRootPane aPane, Throwable aFailure, @Nullable String aUri,
            @Nullable Runnable aRetry) {
        return handleError(aPane, null, aFailure, aUri, aRetry);
    }

    public static boolean handleError(ViewerRootPane aPane, @Nullable String aTitle, Throwable aFailure,
            @Nullable String aUri, @Nullable Runnable aRetry) {
        Optional<IDatabaseConnectSupport> s = connectSupport();
        // Without database support no kind is mapped, so every failure goes back to the caller
        // unhandled.
        if (s.isEmpty()) {
            return false;
        }

        DatabaseErrors.Mapped m = DatabaseErrors.map(aFailure);
        return switch (m.kind()) {
            // Returning false leaves the failure to the caller; showError then shows it on the
            // card under the caller's title.
            case OTHER -> false;
            case ABORTED -> {
                aPane.setStatusText("Aborted.");
                yield true;
            }
            // Both kinds end here even without a sign-in hook or profile id; offerReconnect then
            // falls back to the card and still reports the failure as handled.
            case CONNECTION_LOST, WRONG_CREDENTIALS -> offerReconnect(aPane, s.get(), m, aUri, aRetry);
            case SNAPSHOT_EXPIRED -> offerReload(aPane, m, aRetry);
            // Every mapped kind not listed above ends here; an explicit title from the caller wins
            // over the kind's own title.
            default -> {
                notify(aPane, aTitle != null ? aTitle : m.kind().title(), m);
                yield true;
            }
        };
    }

    private static boolean offerReconnect(ViewerRootPane aPane, IDatabaseConnectSupport aSupport,
                                          DatabaseErrors.Mapped aMapped, @Nullable String aUri, @Nullable Runnable aRetry) {

        String id = DatabaseUris.profileId(aUri);
        LOGGER.log(System.Logger.Level.WARNING, aMapped.message(), aMapped.cause());
        aPane.setStatusText(aMapped.message());
        var signIns = aPane.getExtensions().hooks(DatabaseSignIn.class);
        // Without a profile id there is nothing to sign in to, and without a registered hook
        // nobody can do it, so the plain card is the only option.
        if (id == null || signIns.isEmpty()) {
            notify(aPane, aMapped.kind().title(), aMapped);
        } else if (sDialogs.confirm(aPane, aMapped.kind().title(), aMapped.message() + "\n\nSign in again and retry?",
                "Reconnect…")) {
            // Only the first registered sign-in hook is used. A null retry becomes a no-op so the
            // hook always gets something it can run.
            signIns.get(0).signIn(aPane, aSupport, id, aMapped.message(),
                    aRetry != null ? aRetry : () -> {}, true);
        }
        return true;
    }

    private static boolean offerReload(ViewerRootPane aPane, DatabaseErrors.Mapped aMapped, @Nullable Runnable aRetry) {
        aPane.setStatusText(aMapped.message());
        // Without a retry a reload cannot be offered, so the failure is reported as a card
        // instead.
        if (aRetry == null) {
            notify(aPane, aMapped.kind().title(), aMapped);
        } else if (sDialogs.confirm(aPane, aMapped.kind().title(), aMapped.message(), "Reload")) {
            aRetry.run();
        }
        return true;
    }

    /**
     * {@link #handleError(ViewerRootPane, String, Throwable, String, Runnable)},
     * falling back to the notification card when the failure was not
     * handled there.
     */
    public static void showError(ViewerRootPane aPane, String aTitle, Throwable aFailure, @Nullable String aUri,
                                 @Nullable Runnable aRetry) {
        if (handleError(aPane, aTitle, aFailure, aUri, aRetry)) {
            return;
        }
        notify(aPane, aTitle, DatabaseErrors.map(aFailure));
    }

    public static void notify(ViewerRootPane aPane, String aTitle, DatabaseErrors.Mapped aMapped) {
        // Every path that shows a card also logs at ERROR and updates the status bar, so those
        // three always stay together.
        LOGGER.log(System.Logger.Level.ERROR, aMapped.message(), aMapped.cause());
        aPane.setStatusText(aMapped.message());
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, aTitle, aMapped.message(), aMapped.cause());
    }

    /**
     * Acknowledge a skipped snapshot: the status bar speaks always, the
     * notification card only the first time per source.
     */
    public static void noteSnapshot(ViewerRootPane aPane, DataTableMeta aMeta, @Nullable String aUri) {
        // The mark must be a String starting with "none"; anything else, including a missing key,
        // means a snapshot was taken and nothing is shown. A value of "none: reason" appends the
        // text after the six-character prefix in parentheses, so "none: read-only" adds "
        // (read-only)".
        Object snap = aMeta.getMetaData("jdbc.snapshot");
        if (!(snap instanceof String s) || !s.startsWith("none")) {
            return;
        }

        // A URI with no profile id falls back to the key "", so all such sources share one entry
        // and only the first of them raises the card.
        String id = Objects.requireNonNullElse(DatabaseUris.profileId(aUri), "");
        String note = aMeta.getName() + " was opened without a snapshot: every page reads the "
                + "table's current state, so rows changed in the database meanwhile can move between pages."
                + (s.startsWith("none: ") ? " (" + s.substring(6) + ")" : "");
        aPane.setStatusText(note);
        // The set's add is atomic and returns false for a key already present, so two concurrent
        // calls for the same source still raise only one card.
        if (SNAPSHOT_NOTED.add(id)) {
            NotificationManager.getInstance().show(NotificationSeverity.INFO, "No Snapshot", note);
        }
    }

    /** Sources already acknowledged; per-JVM, not persisted. */
    private static final Set<String> SNAPSHOT_NOTED = ConcurrentHashMap.newKeySet();

}
