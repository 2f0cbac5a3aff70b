package net.ralsania.dataviewer.ui.databricks;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.Action;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.provider.databricks.AbstractOAuthTokenSource;
import net.ralsania.datatable.provider.databricks.DatabricksLibrarySupplier;
import net.ralsania.datatable.provider.databricks.DatabricksProviderSupplier;
import net.ralsania.datatable.provider.databricks.DatabricksSession;
import net.ralsania.datatable.provider.databricks.DatabricksSessions;
import net.ralsania.datatable.provider.databricks.DatabricksUri;
import net.ralsania.datatable.provider.databricks.DeltaSnapshotInfo;
import net.ralsania.datatable.provider.databricks.OAuthLoginOptions;
import net.ralsania.datatable.provider.databricks.TableInfo;
import net.ralsania.datatable.provider.databricks.TokenSource;
import net.ralsania.dataviewer.ext.ExtensionContext;
import net.ralsania.dataviewer.ext.LibraryOpenHook;
import net.ralsania.dataviewer.ext.OpenErrorHandler;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.libview.LibraryViewController;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.settings.SettingsGroupContribution;
import net.ralsania.dataviewer.ui.support.SystemBrowser;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Wires the Databricks entry points into the viewer chrome &ndash; the "open catalog" action, the
 * workspaces settings group, the URI routing used by refresh and the Libraries browser, and the
 * shared error handling of the flows' failed operations.
 *
 * <p>
 * The action starts hidden and is enabled only once the {@link DatabricksCapability#isSupported
 * capability probe} succeeds on the shared data thread.
 * </p>
 *
 * <p>
 * The Databricks flows share one manner of failed operations: failures are mapped through
 * {@link DatabricksErrorMapper} by {@link #handleErrorThen handleErrorThen}; an expired sign-in
 * routes to the connect flow (a sign-in dialog carrying a preset workspace), everything else
 * becomes a notification.
 * </p>
 *
 * <p>
 * Connect and sign-in live here: {@link #connect} asks for the workspace and auth method (OAuth
 * browser round-trip, personal access token, simulator) and hands back a live session; every
 * successful sign-in is recorded in the {@link AppConfig workspace memory} that prefills later
 * connects.
 * </p>
 */
public final class DatabricksUi {

    private static final System.Logger LOGGER = System.getLogger(
        DatabricksUi.class.getName());

    /**
     * True while a sign-in dialog is up from the error-handling path, so a burst of failures does
     * not stack several dialogs.
     */
    private static final AtomicBoolean SIGN_IN_OPEN = new AtomicBoolean();

    /** The title of the connect dialog. */
    private static final String TITLE_CONNECT = "Connect to Databricks";

    private DatabricksUi() {
    }

    /**
     * Wires the Databricks entry points into the viewer chrome through the extension context: the
     * "open catalog" action enabled behind the capability probe, the workspaces settings group,
     * the open-error handler and the URI routing hooks the core calls back into.
     */
    public static void installInto(ExtensionContext aContext) {
        ViewerRootPane pane = aContext.pane();
        ViewerRootPaneController controller = aContext.controller();
        SimpleAction catalog = new DatabricksAction(controller, "openDatabricksCatalog").setRunnable(() -> {
            // ensureNotBusy runs before any dialog, so the catalog is not opened while the
            // controller reports another operation in progress.
            controller.ensureNotBusy();
            openCatalog(pane);
        });
        aContext.addAction("file.openLibrary.extensions", catalog);

        // Hidden until the capability probe succeeds.
        installCapabilityProbe(pane, catalog);

        // The workspaces settings group, the shared error handling for opening members, and the
        // routing of Databricks library and member URIs.
        aContext.addHook(SettingsGroupContribution.class, (context) ->
            List.of(new DatabricksWorkspacesGroup()));
        // This hook ignores the title and detail arguments: a mapped failure uses the mapper's own
        // title and message. An unmapped failure returns false and the core shows its own error.
        aContext.addHook(OpenErrorHandler.class, (handlerPane, title, ex, detail, retry,
                onFinal) -> handleError(handlerPane, ex, retry, onFinal));
        aContext.addHook(LibraryOpenHook.class, new LibraryOpenHook() {

            @Override
            public boolean openMemberWithOptions(ViewerRootPane aHookPane, ILibraryMemberRef aMember) {
                // Only Databricks member URIs are claimed. Returning false leaves every other
                // member to the core's default open.
                if (isDatabricks(aMember.getUri())) {
                    DatabricksUi.openMemberWithOptions(aHookPane, URI.create(aMember.getUri()));
                    return true;
                }
                return false;
            }

            @Override
            public void checkSupportedLibrary(IDataTableManager aManager, URI aUri,
                    @Nullable FileInfo aFileInfo) throws IOException {
                // The supported-library check runs only when file info is present; without it a
                // Databricks URI passes unchecked.
                if ((aFileInfo != null) && isDatabricks(aUri.toString())) {
                    String refusal = LibraryViewController.unsupportedLibraryMessage(
                        aManager.isSupportedAsLibrary(aUri, aFileInfo), aUri);
                    if (refusal != null) {
                        throw new IOException(refusal);
                    }
                }
            }

            @Override
            public @Nullable FileInfo libraryFileInfo(String aUri) {
                return isDatabricks(aUri) ? DatabricksLibrarySupplier.FI_LIBRARY : null;
            }

            @Override
            public boolean offersRefresh(IDataTableLibraryRef aLibrary) {
                return isDatabricks(aLibrary.getUri());
            }
        });
    }

    /**
     * Enables {@code aAction} exactly when {@link DatabricksCapability#isSupported
     * DatabricksCapability} reports support for the connection's manager. Starts disabled (hidden)
     * and is driven from the shared data thread: a probe failure is logged at WARNING and leaves
     * the entry point hidden.
     *
     * @param aPane
     *            the main pane (data thread)
     * @param aAction
     *            the Databricks entry point to enable or hide
     * @see    FeatureGate#setSupported(javax.swing.Action, boolean) FeatureGate.setSupported
     */
    public static void installCapabilityProbe(ViewerRootPane aPane, Action aAction) {
        // The action is disabled synchronously before the probe is submitted, so it is hidden even
        // if the probe never completes.
        FeatureGate.setSupported(aAction, false);
        // The probe runs on the data thread because it queries the connection's manager. The
        // result is applied on the EDT because FeatureGate changes Swing action state.
        AsyncSupport.fireAndForget(CompletableFuture
                .supplyAsync(() -> DatabricksCapability.isSupported(
                    ViewerRootPane.getConnection().getManager()), aPane.getExecutor())
            .thenAcceptAsync(on -> FeatureGate.setSupported(aAction, on), AWTExecutor.E)
            .exceptionally((ex) -> {
                LOGGER.log(System.Logger.Level.WARNING,
                    "The Databricks capability probe failed; the entry stays hidden.",
                    ex);
                return null;
            }));
    }

    /**
     * The "Open Databricks catalog" action: the connect flow (workspace + auth method), straight
     * into the catalog browser on success. (The "Sign in&hellip;" flows enter {@link #connect}
     * with a workspace preset instead.)
     */
    public static void openCatalog(ViewerRootPane aPane) {
        connect(aPane, null, true, c -> browse(aPane, c), () -> { });
    }

    /**
     * The connect flow: ask for the host/auth method (prefilled from the workspace memory), run
     * the sign-in behind a blocker with Abort, then hand the result back, whatever the auth method
     * (OAuth browser round-trip, personal access token, simulator).
     *
     * <p>
     * {@code aOnConnected} receives the {@link DatabricksSession session} with a fresh {@link
     * DatabricksSignIn.Connected#catalogs() catalog listing} on the EDT; a cancelled dialog (and a
     * refused sign-in) call {@code aOnEnd} instead.
     * </p>
     *
     * @param aPane
     *            the main pane (parent of the dialogs, the status line, the data thread)
     * @param aWorkspace
     *            the workspace to prefill, or {@code null} for a plain connect
     * @param aOfferReuse
     *            offer the re-use of an existing sign-in; the sign-in routed from a failed
     *            operation does not offer it
     * @param aOnConnected
     *            receives the session and its fresh catalog listing on the EDT
     * @param aOnEnd
     *            runs when the connect ends WITHOUT a session (cancelled dialog or refused
     *            sign-in)
     */
    static void connect(ViewerRootPane aPane, @Nullable String aWorkspace, boolean aOfferReuse,
            Consumer<DatabricksSignIn.Connected> aOnConnected, Runnable aOnEnd) {
        List<DatabricksConnectSettings> remembered = rememberedWorkspaces();
        DatabricksConnectPanel panel = new DatabricksConnectPanel(
            remembered, presetFor(aWorkspace, remembered), aOfferReuse);
        ValidatingDialog sd = new ValidatingDialog(aPane, panel);
        sd.setTitle(aWorkspace == null ? TITLE_CONNECT : "Sign in to " + aWorkspace);
        sd.pack();
        sd.lockAsMinimumSize();
        sd.setLocationRelativeTo(aPane);
        // Any result other than OK, including a closed window, counts as a cancel and ends the
        // flow through aOnEnd.
        if (sd.askUser() != SimpleDialog.ResultOption.OK) {
            aPane.setStatusText("Databricks sign-in cancelled.");
            aOnEnd.run();
            return;
        }

        // Re-use a still signed-in session of the workspace instead of a fresh sign-in when asked to.
        DatabricksConnectSettings settings = panel.readSettings();
        // The reuse check runs before tokenSource is built, so a reused session never triggers a
        // browser launch or consumes the typed token.
        if (panel.isReuseExistingSignIn()) {
            Optional<DatabricksSession> existing = liveSession(settings.authority());
            if (existing.isPresent()) {
                reuse(aPane, existing.get(), aOnConnected, aOnEnd);
                return;
            }
        }

        TokenSource ts;
        try {
            // takeToken is called once here, after the reuse branch, so the entered token is taken
            // only when a fresh sign-in actually happens.
            ts = DatabricksSignIn.tokenSource(settings, panel.takeToken(), browserLauncher());
        } catch (IllegalArgumentException iae) {
            NotificationManager.getInstance().show(
                NotificationSeverity.ERROR, TITLE_CONNECT, iae.getMessage());
            aOnEnd.run();
            return;
        }
        signIn(aPane, settings, ts, aOnConnected, aOnEnd);
    }

    /**
     * Lists the catalogs on the workspace's {@link #liveSession remembered session} instead of a
     * fresh sign-in round-trip, failures flowing through the shared {@link #connectFailed}.
     */
    private static void reuse(ViewerRootPane aPane, DatabricksSession aSession,
            Consumer<DatabricksSignIn.Connected> aOnConnected, Runnable aOnEnd) {
        AbortableUiSupport ui = new AbortableUiSupport(aPane);
        ui.setBlocked(true);
        ui.setAbortable(true);
        ui.setStatusText("Listing the catalogs of " + aSession.getAuthority() + "\u2026");
        AsyncSupport.fireAndForget(submitAbortable(aPane.getExecutor(),
            () -> aSession.getCatalogClient().listCatalogs(), ui::setOnAbort)
        .whenCompleteAsync((List catalogs, @Nullable Throwable ex) -> {
            // Blocker down and dialog closed come first on every outcome, so the UI is released
            // before any notification or follow-up dialog appears.
            ui.setBlocked(false);
            ui.close();
            if (ex == null) {
                aOnConnected.accept(new DatabricksSignIn.Connected(aSession, catalogs));
                return;
            }
            // A pane-backed FlowUi means an expired session here leads to a fresh sign-in whose
            // session is delivered to aOnConnected directly, with no reuse offered.
            connectFailed(uiOf(aPane), ex, aOnConnected, aOnEnd,
                "Listing the catalogs cancelled.", "Listing the Databricks catalogs failed");
        }, AWTExecutor.E));
    }

    /**
     * Performs the {@link DatabricksSignIn#connect full} connect behind a blocker with Abort and
     * records the workspace on success; failures go through the shared {@link #connectFailed}.
     */
    private static void signIn(ViewerRootPane aPane, DatabricksConnectSettings aSettings,
            TokenSource aTokenSource, Consumer<DatabricksSignIn.Connected> aOnConnected, Runnable aOnEnd) {
        SignInUiSupport ui = new SignInUiSupport(aPane);
        ui.setBlocked(true);
        ui.setAbortable(true);
        // Only a personal access token connects without user interaction; every other method waits
        // on a browser round-trip, so the status text tells the user where to act.
        ui.setStatusText(aSettings.method() == DatabricksAuthMethod.PAT
            ? "Connecting to " + aSettings.authority() + "\u2026"
            : "<html>Complete the sign-in in your browser.<br>Abort cancels it.</html>");
        CompletableFuture<DatabricksSignIn.Connected> result = submitAbortable(aPane.getExecutor(),
                () -> DatabricksSignIn.connect(aSettings, aTokenSource), ui::setOnAbort);
        AsyncSupport.fireAndForget(result.whenCompleteAsync((c, ex) -> {
            ui.setBlocked(false);
            ui.close();
            if (ex == null) {
                // The workspace is remembered only after a successful connect, so refused or
                // aborted sign-ins never enter the connect dialog's choices.
                AppConfig.get().recordDatabricksWorkspace(aSettings.authority(), aSettings.toConfigValues());
                aPane.setStatusText("Signed in to Databricks workspace " + aSettings.authority());
                aOnConnected.accept(c);
                return;
            }
            connectFailed(uiOf(aPane), ex, aOnConnected, aOnEnd,
                "Databricks sign-in cancelled.", "Databricks sign-in failed");
        }, AWTExecutor.E));
    }

    /**
     * The connect flows' shared failure handling: an abort only ends the flow with a status line;
     * a mapped Databricks failure gets the shared treatment of {@link #handleErrorThen}; anything
     * else is logged, notified and ends the flow by running {@code aOnEnd}.
     */
    static void connectFailed(FlowUi aUi, Throwable aEx, Consumer<DatabricksSignIn.Connected> aOnConnected,
            Runnable aOnEnd, String aCancelled, String aFailed) {
        // The abort check comes before the mapper, so an abort is never reported as a Databricks
        // failure or as an expired sign-in.
        if (isCancellation(aEx)) {
            aUi.status(aCancelled);
            aOnEnd.run();
            return;
        }
        // Passing true marks the failure as coming from this flow's own sign-in; an expired
        // sign-in then reopens the dialog even while the latch is held elsewhere. A reopened
        // dialog ends through aOnConnected or aOnEnd, so the flow still finishes.
        if (!handleErrorThen(aUi, aEx, aOnConnected, aOnEnd, true)) {
            Throwable cause = unwrap(aEx);
            LOGGER.log(System.Logger.Level.WARNING, aFailed, cause);
            aUi.notify(NotificationSeverity.ERROR, aFailed, messageOf(cause), cause);
            aUi.status(aFailed + ".");
            aOnEnd.run();
        }
    }

    /**
     * Runs {@code aCall} on {@code aExecutor} and surfaces the outcome through a future; {@code
     * aSetOnAbort} receives a callback that cancels the call AND completes the future exceptionally
     * (recognised as a cancellation) so the caller's abort unwinds immediately.
     */
    static <T> CompletableFuture<T> submitAbortable(ExecutorService aExecutor,
            IoCall<T> aCall, Consumer<Runnable> aSetOnAbort) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Future<?> task = aExecutor.submit(() -> {
            try {
                // Every path through this task completes the future exactly once; a second
                // completion from the abort callback is ignored by CompletableFuture.
                result.complete(aCall.call());
            } catch (IOException | RuntimeException ex) {
                result.completeExceptionally(ex);
            } catch (Throwable t) {
                // The future must be completed whatever the error, or the caller's cleanup
                // (blocker down, dialog closed) would never run.
                LOGGER.log(System.Logger.Level.ERROR, "A Databricks call failed with an error", t);
                result.completeExceptionally(t);
            }
        });
        // Completing the future first lets the caller's blocker come down at once, even if the
        // worker thread ignores the interrupt from cancel(true). If the call completes later, that
        // complete is a no-op on the already-completed future.
        aSetOnAbort.accept(() -> {
            result.completeExceptionally(new AbortedException());
            task.cancel(true);
        });
        return result;
    }

    /**
     * The re-use candidate for {@code aAuthority}: its remembered session whose OAuth token source
     * ({@link AbstractOAuthTokenSource}) is still signed in &ndash; other token sources always
     * qualify.
     */
    static Optional<DatabricksSession> liveSession(String aAuthority) {
        return DatabricksSessions.find(aAuthority).filter((s) -> {
            TokenSource token = s.getTokenSource();
            // Only OAuth sources can lose their sign-in. A token or simulator source is taken as
            // live and reused as it is; a later failure goes through the sign-in handling.
            return !(token instanceof AbstractOAuthTokenSource o) || o.isSignedIn();
        });
    }

    /** True if the failure is an abort anywhere in the chain - a quiet cancellation, no error noise. */
    static boolean isCancellation(Throwable aEx) {
        // The whole cause chain is walked because the AbortedException usually arrives wrapped in
        // a CompletionException by the whenComplete continuations.
        for (Throwable t : DatabricksErrorMapper.chainOf(aEx)) {
            if (t instanceof AbortedException) {
                return true;
            }
        }
        return false;
    }

    /** An I/O call abortable around its blocking point (see {@link #submitAbortable}). */
    @FunctionalInterface
    interface IoCall<T> {

        /** Performs the (blocking) call; a failure is thrown. */
        T call() throws IOException;
    }

    /**
     * Completes an aborted {@link #submitAbortable} future so that {@link #isCancellation(Throwable)}
     * recognises the abort.
     */
    static final class AbortedException extends CancellationException {

        private static final long serialVersionUID = 1L;

        AbortedException() {
            super("Aborted.");
        }
    }

    /** What the Databricks flows need from the caller's UI - status line, notification, sign-in. */
    interface FlowUi {

        /** Sets the status line. */
        void status(String aText);

        /** Shows a notification. */
        void notify(NotificationSeverity aSeverity, String aTitle, String aMessage, @Nullable Throwable aCause);

        /** True if a sign-in dialog can be opened from here. */
        boolean canSignIn();

        /**
         * Opens the sign-in dialog prefilled with {@code aWorkspace}; {@code aOnConnected}
         * receives a session on the EDT, {@code aOnEnd} a cancelled (or refused) dialog.
         */
        void openSignIn(@Nullable String aWorkspace, Consumer<DatabricksSignIn.Connected> aOnConnected, Runnable aOnEnd);
    }

    /** A pane-backed {@link FlowUi}; a null {@code aPane} has no status line and no sign-in. */
    private static FlowUi uiOf(@Nullable ViewerRootPane aPane) {
        return new FlowUi() {

            @Override
            public void status(String aText) {
                if (aPane != null) {
                    aPane.setStatusText(aText);
                }
            }

            @Override
            public void notify(NotificationSeverity aSeverity, String aTitle, String aMessage,
                    @Nullable Throwable aCause) {
                NotificationManager.getInstance().show(aSeverity, aTitle, aMessage, aCause);
            }

            @Override
            public boolean canSignIn() {
                return aPane != null;
            }

            @Override
            public void openSignIn(@Nullable String aWorkspace, Consumer<DatabricksSignIn.Connected> aOnConnected,
                    Runnable aOnEnd) {
                connect(Objects.requireNonNull(aPane, "pane"), aWorkspace, false, aOnConnected, aOnEnd);
            }
        };
    }

    /**
     * The browser launcher the sign-ins open with: hands the URL to the system browser, or shows
     * the address when no browser could be opened (see {@link SystemBrowser#browseOrShow
     * SystemBrowser}).
     */
    private static OAuthLoginOptions.BrowserLauncher browserLauncher() {
        return (url) -> SystemBrowser.browseOrShow(
            url, "Open the sign-in page",
            "No browser could be opened. Open this address in your browser to sign in");
    }

    /** Shows the catalog browser of the connected workspace and opens the picked schema. */
    private static void browse(ViewerRootPane aPane, DatabricksSignIn.Connected aConnected) {
        DatabricksSession session = aConnected.session();
        CatalogBrowserPanel panel = new CatalogBrowserPanel(
            CatalogSource.of(session.getCatalogClient()), aPane.getExecutor(),
            session.getAuthority(), aConnected.catalogs());
        SimpleDialog sd = new SimpleDialog(aPane, panel, SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle("Open a Databricks schema as a library");
        sd.setOkEnabled(false);
        panel.addSelectionListener(() -> sd.setOkEnabled(panel.getSelectedSchema().isPresent()));
        sd.pack();
        sd.lockAsMinimumSize();
        sd.setLocationRelativeTo(aPane);
        if (sd.askUser() != SimpleDialog.ResultOption.OK) {
            aPane.setStatusText("No Databricks schema opened.");
            return;
        }
        panel.getSelectedSchema().ifPresent(s -> openSchema(aPane, session.getAuthority(), s));
    }

    /** The library URI a picked {@link CatalogTreeModel.SchemaEntry} is opened under. */
    static URI libraryUri(String aAuthority, CatalogTreeModel.SchemaEntry aSchema) {
        return DatabricksUri
            .library(aAuthority, aSchema.catalog(), aSchema.name())
            .toUri();
    }

    /** The library properties of an opened schema &ndash; the library name. */
    static Map<String, String> libraryProperties(CatalogTreeModel.SchemaEntry aSchema) {
        return Map.of("Library Name", aSchema.name());
    }

    /** Opens the picked schema as a library, carrying the {@link #libraryProperties}. */
    private static void openSchema(ViewerRootPane aPane, String aAuthority, CatalogTreeModel.SchemaEntry aSchema) {
        aPane.getLibView().getController().openLibrary(
            libraryUri(aAuthority, aSchema), DatabricksLibrarySupplier.FI_LIBRARY, libraryProperties(aSchema));
    }

    /**
     * The shared handling of a failed Databricks operation (see {@link #handleErrorThen}); after
     * a prompted sign-in {@code aRetry}, if given, repeats the operation.
     *
     * @return true if the failure was a Databricks one and was handled
     */
    public static boolean handleError(@Nullable ViewerRootPane aPane, Throwable aError, @Nullable Runnable aRetry) {
        // The retry ignores the fresh session and simply reruns the operation, which looks the
        // session up again on its own.
        return handleErrorThen(aPane, aError, aRetry == null ? null : (c) -> aRetry.run());
    }

    /** {@link #handleError(ViewerRootPane, Throwable, Runnable)} with a caller waiting for the outcome. */
    public static boolean handleError(@Nullable ViewerRootPane aPane, Throwable aError, @Nullable Runnable aRetry,
            @Nullable Runnable aOnFinal) {
        return handleErrorThen(uiOf(aPane), aError, aRetry == null ? null : (c) -> aRetry.run(), aOnFinal);
    }

    /**
     * The shared manner of failed Databricks operations. Returns false for every failure that
     * {@link DatabricksErrorMapper} does not map - the caller shows its own manner.
     *
     * <p>
     * {@link DatabricksErrorMapper.Kind#SIGN_IN An expired sign-in} opens the sign-in dialog,
     * prefilled with the failing workspace, unless one is already open or none can be opened.
     * {@code aOnSignedIn} receives the fresh {@link DatabricksSignIn.Connected connect} on the EDT
     * to re-execute the operation; without it a notification asks the user to repeat the action.
     * Every other mapped failure is notified.
     * </p>
     *
     * @param aPane
     *            the main pane (status line, parent of the sign-in dialog); null is tolerated and
     *            opens no sign-in
     * @param aError
     *            the raw failure
     * @param aOnSignedIn
     *            re-executes the operation after the prompted sign-in, or null for "sign in, then
     *            retry by hand"
     * @return true if the failure was a Databricks one and was handled
     */
    static boolean handleErrorThen(@Nullable ViewerRootPane aPane, Throwable aError,
            @Nullable Consumer<DatabricksSignIn.Connected> aOnSignedIn) {
        return handleErrorThen(uiOf(aPane), aError, aOnSignedIn);
    }

    /** {@link #handleErrorThen(ViewerRootPane, Throwable, Consumer)} for a caller-supplied UI. */
    static boolean handleErrorThen(FlowUi aUi, Throwable aError,
            @Nullable Consumer<DatabricksSignIn.Connected> aOnSignedIn) {
        return handleErrorThen(aUi, aError, aOnSignedIn, null);
    }

    /**
     * {@link #handleErrorThen(FlowUi, Throwable, Consumer)} for a caller WAITING for the outcome:
     * {@code aOnFinal} runs after the notification, after a cancelled or refused sign-in, or after
     * a sign-in without {@code aOnSignedIn}.
     */
    static boolean handleErrorThen(FlowUi aUi, Throwable aError,
            @Nullable Consumer<DatabricksSignIn.Connected> aOnSignedIn, @Nullable Runnable aOnFinal) {
        return handleErrorThen(aUi, aError, aOnSignedIn, aOnFinal, false);
    }

    /** {@code aContinuing}: the failure comes from a connect flow's own sign-in. */
    private static boolean handleErrorThen(FlowUi aUi, Throwable aError,
            @Nullable Consumer<DatabricksSignIn.Connected> aOnSignedIn, @Nullable Runnable aOnFinal,
            boolean aContinuing) {
        Optional<DatabricksErrorMapper.MappedError> mapped = DatabricksErrorMapper.map(aError);
        if (mapped.isEmpty()) {
            return false;
        }
        DatabricksErrorMapper.MappedError m = mapped.get();
        LOGGER.log(System.Logger.Level.WARNING, m.title() + ": " + m.message(), aError);
        boolean signIn = m.kind() == DatabricksErrorMapper.Kind.SIGN_IN && aUi.canSignIn();
        // compareAndSet makes exactly one caller the owner of the sign-in dialog; every concurrent
        // failure that loses the race sees latched false and falls through to a plain
        // notification, unless it comes from a connect flow.
        boolean latched = signIn && SIGN_IN_OPEN.compareAndSet(false, true);
        // A connect flow's own sign-in failure reopens the sign-in even when another dialog holds
        // the latch, because the flow must end either in a session or in aOnEnd. Skipping it would
        // leave the connect without an outcome.
        if (!latched && !(signIn && aContinuing)) {
            // Not a sign-in failure, no pane to sign in on, or a sign-in dialog already open
            // outside a connect flow - a notification is all that is left to say.
            aUi.notify(NotificationSeverity.ERROR, m.title(), m.message(), unwrap(aError));
            aUi.status(m.title());
            runFinal(aOnFinal);
            return true;
        }
        // Only the caller that took the latch releases it, on either outcome of the sign-in.
        Runnable release = latched ? (() -> SIGN_IN_OPEN.set(false)) : () -> { };
        aUi.status(m.title());
        // Both callbacks release before running anything else. A retry that fails again can then
        // take the latch afresh instead of being turned into a notification.
        aUi.openSignIn(m.workspace(), c -> {
            release.run();
            if (aOnSignedIn != null) {
                aOnSignedIn.accept(c);
            } else {
                aUi.notify(NotificationSeverity.INFO, "Signed in to Databricks",
                    "Signed in. Repeat the action.", null);
                runFinal(aOnFinal);
            }
        }, () -> {
            release.run();
            runFinal(aOnFinal);
        });
        return true;
    }

    /** Runs the waiter's {@code aOnFinal}, logging (and surviving) a failure in it. */
    private static void runFinal(@Nullable Runnable aOnFinal) {
        if (aOnFinal == null) {
            return;
        }
        try {
            aOnFinal.run();
        } catch (RuntimeException re) {
            LOGGER.log(System.Logger.Level.WARNING, "A caller waiting for the outcome failed", re);
        }
    }

    /**
     * Opens a member URI through the {@link DatabricksOpenOptionsPanel open options} of that
     * table: the {@link #describe} step runs on the shared data thread behind a blocker with a
     * status and Abort, then the options dialog is shown and the chosen options become the URI of
     * the opened table.
     *
     * <p>
     * An unparsable URI becomes a notification; {@link #handleError Databricks failures} get the
     * shared treatment, with a retry of this open after a prompted sign-in; other failures are
     * notified.
     * </p>
     */
    public static void openMemberWithOptions(ViewerRootPane aPane, URI aMemberUri) {
        DatabricksUri ref;
        try {
            ref = DatabricksUri.parse(aMemberUri);
        } catch (IllegalArgumentException iae) {
            NotificationManager.getInstance().show(
                NotificationSeverity.ERROR, "Open failed", iae.getMessage());
            return;
        }
        // The retry reruns the whole open, from parse and describe through to the options dialog,
        // once the prompted sign-in succeeds.
        Runnable retry = () -> openMemberWithOptions(aPane, aMemberUri);
        AbortableUiSupport ui = new AbortableUiSupport(aPane);
        ui.setBlocked(true);
        ui.setAbortable(true);
        ui.setStatusText("Reading the snapshot of " + ref.fullName() + "\u2026");
        AsyncSupport.fireAndForget(submitAbortable(aPane.getExecutor(), () -> describe(ref), ui::setOnAbort)
        .whenCompleteAsync((Described d, @Nullable Throwable ex) -> {
            ui.setBlocked(false);
            ui.close();
            if (ex != null) {
                if (isCancellation(ex)) {
                    aPane.setStatusText("Open cancelled.");
                    return;
                }
                // The retry is offered only for mapped failures. Other failures, such as a
                // non-openable table, are shown as "Open failed" with the cause's message.
                if (!handleError(aPane, ex, retry)) {
                    Throwable cause = unwrap(ex);
                    NotificationManager.getInstance().show(
                        NotificationSeverity.ERROR, "Open failed", messageOf(cause), cause);
                }
                return;
            }
            showOptions(aPane, ref, d);
        }, AWTExecutor.E));
    }

    /**
     * The describe step's product.
     *
     * @param table
     *            the described table
     * @param latest
     *            the snapshot information of its current state
     */
    record Described(TableInfo table, DeltaSnapshotInfo latest) {
    }

    /**
     * The describe step, on the data thread: resolves the session, loads the table from the
     * catalog, checks it is openable and reads its current snapshot information.
     *
     * @throws IOException
     *             no session, a failed describe or a non-openable table
     */
    private static Described describe(DatabricksUri aRef) throws IOException {
        DatabricksSession session = DatabricksSessions.require(aRef.toUri());
        String tableName = aRef.table();
        TableInfo table = session.getCatalogClient().getTable(
            aRef.catalog(), aRef.schema(), tableName == null ? "" : tableName);
        String reason = table.notOpenableReason();
        if (reason != null) {
            throw new IOException(reason);
        }
        // A null second argument asks for the snapshot of the table's current state, the one shown
        // as "latest" in the options dialog.
        return new Described(table, session.getTableReader().snapshotInfo(table, null));
    }

    /**
     * The options dialog prefilled from the URI and the describe step; OK applies the options to
     * the URI and opens the table, Cancel opens nothing.
     */
    private static void showOptions(ViewerRootPane aPane, DatabricksUri aRef, Described aD) {
        DatabricksOpenOptionsPanel panel = new DatabricksOpenOptionsPanel(
            aD.table().fullName(), aD.latest(), aRef.version(), aRef.limit(), aRef.columns());
        SimpleDialog sd = new SimpleDialog(aPane, panel, SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle("Open Databricks table");
        sd.pack();
        sd.lockAsMinimumSize();
        sd.setLocationRelativeTo(aPane);
        if (sd.askUser() != SimpleDialog.ResultOption.OK) {
            aPane.setStatusText("Open cancelled.");
            return;
        }
        URI uri;
        try {
            // applyTo can reject the chosen options with IllegalArgumentException. The dialog is
            // already closed at that point, so the error appears as a notification.
            uri = panel.readOptions().applyTo(aRef, panel.getAllColumns()).toUri();
        } catch (IllegalArgumentException iae) {
            NotificationManager.getInstance().show(
                NotificationSeverity.ERROR, "Open failed", iae.getMessage());
            return;
        }
        aPane.addTable(uri, DatabricksProviderSupplier.FI_TABLE, Map.of());
    }

    /**
     * True if {@code aUri} names a Databricks object &ndash; library or table. Tolerates
     * malformed URIs (false).
     */
    public static boolean isDatabricks(@Nullable String aUri) {
        if (aUri == null) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException for malformed syntax; that is mapped to
            // false, so callers can pass arbitrary stored strings.
            return DatabricksUri.isDatabricks(URI.create(aUri));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The remembered workspaces &ndash; the connect dialog's choices. Unparsable stored entries
     * are ignored.
     */
    static List<DatabricksConnectSettings> rememberedWorkspaces() {
        List<DatabricksConnectSettings> res = new ArrayList<>();
        for (Map<String, String> v : AppConfig.get().getDatabricksWorkspaces()) {
            DatabricksConnectSettings.fromConfigValues(v).ifPresent(res::add);
        }
        return res;
    }

    /**
     * The connect preset: the named workspace's remembered settings, otherwise an OAuth entry for
     * the host, or the simulator for a loopback host when the simulator is requested. {@code
     * aWorkspace} null (or an unparsable one) is no preset.
     */
    static @Nullable DatabricksConnectSettings presetFor(@Nullable String aWorkspace,
            List<DatabricksConnectSettings> aRemembered) {
        if (aWorkspace == null) {
            return null;
        }
        for (DatabricksConnectSettings s : aRemembered) {
            // The match is exact on authority, so a differently written host (case, port) falls
            // through to a fresh preset.
            if (s.authority().equals(aWorkspace)) {
                return s;
            }
        }
        try {
            boolean loopback = aWorkspace.startsWith("127.") || aWorkspace.startsWith("localhost");
            if (loopback && DatabricksConnectSettings.simulatorRequested()) {
                return DatabricksConnectSettings.parse(
                    "http://" + aWorkspace, DatabricksAuthMethod.SIMULATOR,
                    "http://localhost:18080/realms/ralsania", "http://localhost:18333");
            }
            return DatabricksConnectSettings.parse(
                "https://" + aWorkspace, DatabricksAuthMethod.OAUTH, null, null);
        } catch (IllegalArgumentException e) {
            // A host that cannot be parsed gives no preset, and the dialog then opens without
            // prefilled settings.
            return null;
        }
    }

    /** Peels the {@link CompletionException} wrapping of {@code CompletableFuture} continuations. */
    private static Throwable unwrap(Throwable aEx) {
        Throwable t = aEx;
        // The cause check stops at a CompletionException without a cause, so that exception itself
        // is returned instead of null.
        while ((t instanceof CompletionException) && (t.getCause() != null)) {
            t = t.getCause();
        }
        return t;
    }

    /** The exception's message, or its simple class name for a message-less one. */
    private static String messageOf(Throwable aEx) {
        return (aEx.getMessage() != null) ? aEx.getMessage() : aEx.getClass().getSimpleName();
    }

    /**
     * The connect dialog: a bad settings entry (an unparsable host, PAT without a token) shows an
     * error and keeps the dialog open.
     */
    static final class ValidatingDialog extends SimpleDialog {

        private static final long serialVersionUID = 1L;

        private final DatabricksConnectPanel panel;

        ValidatingDialog(@Nullable Component aParent, DatabricksConnectPanel aPanel) {
            super(aParent, aPanel, DialogOption.OK_CANCEL);
            panel = aPanel;
        }

        @Override
        protected void doOk() {
            String problem = validate(panel);
            if (problem != null) {
                panel.showError(problem);
                // pack is called again because the error text can enlarge the panel; the dialog
                // stays open since super.doOk is not reached.
                pack();
                return; // keep the dialog open
            }
            super.doOk();
        }

        /** The first problem with the chosen sign-in, or null - settings parseability first. */
        static @Nullable String validate(DatabricksConnectPanel aPanel) {
            try {
                aPanel.readSettings();
            } catch (IllegalArgumentException iae) {
                return iae.getMessage();
            }
            // A PAT sign-in needs a token only when the user is not reusing a remembered session,
            // which brings its own credentials.
            if ((aPanel.getMethod() == DatabricksAuthMethod.PAT)
                    && !aPanel.isReuseExistingSignIn()
                    && !aPanel.hasToken()) {
                return "Enter a personal access token.";
            }
            return null;
        }
    }

}
