/*
 * Adds database connections to the viewer: a connect action, a sign-in gate for database library
 * links, listing and opening schemas, and a settings page for installing and removing JDBC
 * drivers. Each flow reads or connects on the pane's executor, then moves to the EDT through
 * AWTExecutor.E to show dialogs and status, and sends failures to an error dialog or notification.
 * Secrets travel as char arrays and are zeroed by whichever step finishes with them: the dialog on
 * cancel, the connect worker, or its completion handler. The Swing forms sit behind the
 * replaceable static Dialogs, which every flow reads when it runs.
 */
package net.ralsania.dataviewer.ui.database;

import java.awt.Component;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.database.DatabaseProfile;
import net.ralsania.datatable.manager.database.DatabaseSchemaInfo;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.InstalledJdbcDriver;
import net.ralsania.datatable.manager.database.JdbcDriverEntry;
import net.ralsania.dataviewer.ext.ExtensionContext;
import net.ralsania.dataviewer.ext.UriOpenGuard;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSignIn;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSupportUi;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseUris;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.settings.PageRequest;
import net.ralsania.dataviewer.ui.settings.SettingsGroupContribution;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.support.AbortableViewUiSupport;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Static entry points only; the private constructor keeps it from being instantiated.
 */
public final class DatabaseUi
{
  public static final String TITLE_CONNECT = "Connect to Database";

  public static final String TITLE_SIGN_IN = "Database Sign-in";

  /**
   * Holds the profile chosen in the connect form together with the typed secret. The array is
   * stored as passed, so whoever consumes the request must zero it.
   */
  public static final class ConnectRequest
  {
    private final DatabaseProfile profile;
    private final char[] secret;

    public ConnectRequest(DatabaseProfile aProfile, char[] aSecret)
    {
      profile = Objects.requireNonNull(aProfile);
      secret = Objects.requireNonNull(aSecret);
    }

    public DatabaseProfile profile()
    {
      return profile;
    }

    public char[] secret()
    {
      return secret;
    }
  }

  /**
   * Profile persistence used by the connect form. In the implementation built by editor(), each
   * call does its work on the pane's executor and completes on the EDT.
   */
  public interface ProfileEditor
  {
    CompletableFuture<DatabaseProfile> save(DatabaseProfile aProfile);

    CompletableFuture<Void> remove(DatabaseProfile aProfile);

    CompletableFuture<List<DatabaseProfile>> list();
  }

  /**
   * The user-facing forms. In SwingDialogs, connect and askSecret return null when the user
   * cancels, and chooseSchemas returns an empty list.
   */
  public interface Dialogs
  {
    @Nullable
    ConnectRequest connect(Component aParent, List<DatabaseProfile> aProfiles, List<String> aDialects,
                           List<InstalledJdbcDriver> aInstalled, @Nullable String aSelectId,
                           ProfileEditor aEditor);

    char @Nullable [] askSecret(Component aParent, DatabaseProfile aProfile, String aReason);

    List<DatabaseSchemaInfo> chooseSchemas(Component aParent, DatabaseProfile aProfile,
                                            List<DatabaseSchemaInfo> aSchemas);
  }

  /**
   * Volatile because setDialogs may swap it while flows running on the EDT read it.
   */
  private static volatile Dialogs dialogs = new SwingDialogs();

  private DatabaseUi()
  {
  }

  // wiring of the actions, the drivers settings group and the hooks
  public static void installInto(ExtensionContext aContext)
  {
    ViewerRootPane pane = aContext.pane();
    ViewerRootPaneController controller = aContext.controller();
    // Registered under the open-library extensions menu and gated by the DATABASE_CONNECT feature.
    // ensureNotBusy is called before connect starts.
    aContext.addAction("file.openLibrary.extensions",
                       new DatabaseAction(controller, "connectDatabase")
                           .setRunnable(() -> {
                             controller.ensureNotBusy();
                             connect(pane);
                           }),
                       Feature.DATABASE_CONNECT);
    // The driver manager opens with no dialect preselected.
    aContext.addAction("tools.extensions",
                       new DatabaseAction(controller, "manageDatabaseDrivers")
                           .setRunnable(() -> {
                             controller.ensureNotBusy();
                             manageDrivers(pane, null);
                           }),
                       Feature.DATABASE_CONNECT);
    // Contributes the drivers page to the settings view for this pane.
    aContext.addHook(SettingsGroupContribution.class, context -> List.of(new DatabaseDriversGroup(pane)));

    // Lets the viewer hold back opening a database URI until its profile is connected.
    aContext.addHook(UriOpenGuard.class, DatabaseUi::ensureConnected);
    aContext.addHook(DatabaseSignIn.class, DatabaseUi::signIn);
  }

  static Dialogs dialogs()
  {
    return dialogs;
  }

  /**
   * Passing null restores the Swing forms.
   */
  public static void setDialogs(@Nullable Dialogs aDialogs)
  {
    dialogs = aDialogs != null ? aDialogs : new SwingDialogs();
  }

  /**
   * Resolved from the pane's static connection each time it is called, not cached.
   */
  private static IDataTableManager manager()
  {
    return ViewerRootPane.getConnection().getManager();
  }

  private static void notSupported(ViewerRootPane aPane)
  {
    // Shown both as an error notification and in the status line.
    String msg = "This connection cannot connect to databases.";
    NotificationManager.getInstance().show(NotificationSeverity.ERROR, TITLE_CONNECT, msg);
    aPane.setStatusText(msg);
  }

  // profiles, installed drivers and dialects, read together
  private record Lists(List<DatabaseProfile> profiles,
                       List<InstalledJdbcDriver> installed,
                       List<String> dialects)
  {
  }

  /**
   * Reads all three lists in one worker call. An IOException from any of them fails the whole
   * read.
   */
  private static Lists lists(IDatabaseConnectSupport aSupport) throws IOException
  {
    return new Lists(aSupport.getProfiles(), aSupport.getInstalledDrivers(), aSupport.getDialects());
  }

  // the connect action
  public static void connect(ViewerRootPane aPane)
  {
    connect(aPane, null);
  }

  // same, with the given profile preselected
  private static void connect(ViewerRootPane aPane, @Nullable String aSelectId)
  {
    // With no connect support there is nothing to read, so the user gets the error at once.
    Optional<IDatabaseConnectSupport> s = DatabaseSupportUi.connectSupport();
    if (s.isEmpty())
    {
      notSupported(aPane);
      return;
    }
    IDatabaseConnectSupport support = s.get();
    aPane.setStatusText("Reading the database connections\u2026");
    // The read runs on the worker and the form on the EDT. The final exceptionallyAsync catches a
    // failure from either stage, including one thrown by showConnect itself.
    AsyncSupport.fireAndForget(
      CompletableFuture.supplyAsync(() -> DatabaseSupportUi.unchecked(() -> lists(support)),
                                    aPane.getExecutor())
                       .thenAcceptAsync(l -> showConnect(aPane, support, l, aSelectId), AWTExecutor.E)
                       .exceptionallyAsync(ex -> {
                         DatabaseSupportUi.showError(aPane, TITLE_CONNECT, ex, null, null);
                         return null;
                       }, AWTExecutor.E));
  }

  private static void showConnect(ViewerRootPane aPane, IDatabaseConnectSupport aSupport,
                                  Lists aLists, @Nullable String aSelectId)
  {
    // A null request means the form was cancelled, and the form has already zeroed the secret.
    ConnectRequest req = dialogs.connect(aPane, aLists.profiles(), aLists.dialects(), aLists.installed(),
                                         aSelectId, editor(aPane, aSupport));
    if (req == null)
    {
      aPane.setStatusText("Connect to database cancelled.");
      return;
    }
    DatabaseProfile p = req.profile();
    // The driver check comes first so no connect attempt is made without a driver.
    if (!hasDriver(p, aLists.installed()))
    {
      // the secret is wiped; the install detour comes back to the connect form
      Arrays.fill(req.secret(), '\0');
      if (DatabaseSupportUi.dialogs().confirm(aPane, "No JDBC Driver",
                                              "No JDBC driver for " + p.dialect() + " is installed. The data "
                                              + "browser ships none: install one now? You can connect " + "afterwards.",
                                              "Install\u2026"))
      {
        // After a successful install the connect form opens again with this profile preselected.
        manageDrivers(aPane, p.dialect(), () -> connect(aPane, p.id()));
      }
      return;
    }
    // Ownership of the secret passes to doConnect here. Success goes on to the schema chooser.
    // Refused credentials reopen the form on the same profile.
    doConnect(aPane, aSupport, p, req.secret(), false, () -> chooseAndOpen(aPane, aSupport, p),
              () -> connect(aPane, p.id()));
  }

  /**
   * A profile that names a driver id needs that exact installed id. Otherwise any installed driver
   * whose dialect matches, ignoring case, is enough: dialect "postgresql" with no driverId matches
   * an installed "PostgreSQL" driver. An empty installed list always gives false.
   */
  static boolean hasDriver(DatabaseProfile aProfile, List<InstalledJdbcDriver> aInstalled)
  {
    for (InstalledJdbcDriver d : aInstalled)
    {
      if (aProfile.driverId() != null ? d.id().equals(aProfile.driverId())
        : d.dialect().equalsIgnoreCase(aProfile.dialect()))
      {
        return true;
      }
    }
    return false;
  }

  // connect on a worker, abortable, then report on the EDT
  // onRefused: runs when the credentials were refused
  private static void doConnect(ViewerRootPane aPane, IDatabaseConnectSupport aSupport,
                                DatabaseProfile aProfile, char[] aSecret, boolean aDisconnectFirst,
                                Runnable aOnConnected, @Nullable Runnable aOnRefused)
  {
    // Set by the worker as soon as its task begins, so the handler can tell whether the worker's
    // finally block already zeroed the secret.
    AtomicBoolean started = new AtomicBoolean();
    AbortableViewUiSupport ui = new AbortableViewUiSupport(aPane);
    // Blocks the pane and offers an abort control while connecting.
    ui.setBlocked(true);
    ui.setAbortable(true);
    ui.setStatusText("Connecting to " + aProfile.name() + "\u2026");
    AsyncSupport.fireAndForget(AbortableViewUiSupport.submit(aPane.getExecutor(), () -> {
      started.set(true);
      try
      {
        if (aDisconnectFirst)
        {
          aSupport.disconnect(aProfile.id()); // sign-in replaces the existing session
        }
        // An empty secret, e.g. OK pressed with nothing typed, is passed as null, meaning no
        // secret.
        aSupport.connect(aProfile.id(), aSecret.length == 0 ? null : aSecret);
      }
      finally
      {
        // Zeroed whether the connect succeeds or throws.
        Arrays.fill(aSecret, '\0');
      }
      // The value itself is not used; the handler looks only at whether ex is null.
      return Boolean.TRUE;
    }, ui).handleAsync((ok, ex) -> {
      // a copy the worker never reached, wipe here: no secret outlives its connect
      if (!started.get())
      {
        Arrays.fill(aSecret, '\0');
      }
      // Unblocks and closes the progress UI before any follow-up, because aOnConnected may start
      // another flow.
      ui.setBlocked(false);
      ui.close();
      if (ex == null)
      {
        aPane.setStatusText("Connected to " + aProfile.name() + ".");
        aOnConnected.run();
      }
      else
      {
        DatabaseErrors.Mapped m = DatabaseErrors.map(ex);
        // An aborted connect only updates the status line and triggers no retry.
        if (m.kind() == DatabaseErrors.Kind.ABORTED)
        {
          aPane.setStatusText("Connecting to " + aProfile.name() + " aborted.");
        }
        else
        {
          DatabaseSupportUi.notify(aPane, "Could Not Connect", m);
          // Only a WRONG_CREDENTIALS failure loops back to ask again; other failures end at the
          // notification.
          if (aOnRefused != null && m.kind() == DatabaseErrors.Kind.WRONG_CREDENTIALS)
          {
            aOnRefused.run();
          }
        }
      }
      return null;
    }, AWTExecutor.E));
  }

  // list the schemas the database user sees and let the user choose which to open
  private static void chooseAndOpen(ViewerRootPane aPane, IDatabaseConnectSupport aSupport,
                                    DatabaseProfile aProfile)
  {
    // The schema list is read on the worker; the chooser runs on the EDT.
    aPane.setStatusText("Listing the schemas of " + aProfile.name() + "\u2026");
    AsyncSupport.fireAndForget(
      CompletableFuture.supplyAsync(() -> DatabaseSupportUi.unchecked(() -> aSupport.listSchemas(aProfile.id())),
                                    aPane.getExecutor())
                       .thenAcceptAsync(schemas -> {
                         // An empty list means the user sees no schema, so a warning is shown
                         // instead of an empty chooser.
                         if (schemas.isEmpty())
                         {
                           String msg = "The database user of " + aProfile.name() + " sees no schema.";
                           NotificationManager.getInstance()
                                              .show(NotificationSeverity.WARNING, TITLE_CONNECT, msg);
                           aPane.setStatusText(msg);
                           return;
                         }
                         List<DatabaseSchemaInfo> chosen = dialogs.chooseSchemas(aPane, aProfile, schemas);
                         // An empty choice covers both a cancelled chooser and OK with nothing
                         // selected.
                         if (chosen.isEmpty())
                         {
                           aPane.setStatusText("No schema opened.");
                           return;
                         }
                         openSchemas(aPane, chosen);
                       }, AWTExecutor.E)
                       .exceptionallyAsync(ex -> {
                         DatabaseSupportUi.showError(aPane, TITLE_CONNECT, ex, null, null);
                         return null;
                       }, AWTExecutor.E));
  }

  private static void openSchemas(ViewerRootPane aPane, List<DatabaseSchemaInfo> aSchemas)
  {
    // The manager is looked up on the calling thread before the worker starts.
    IDataTableManager m = manager();
    AsyncSupport.fireAndForget(
      CompletableFuture.supplyAsync(() -> DatabaseSupportUi.unchecked(() -> takeSchemaRefs(m, aSchemas)),
                                    aPane.getExecutor())
                       .thenAcceptAsync(libs -> {
                         // Each ref is added to the library view and to the recent files on the
                         // EDT.
                         for (IDataTableLibraryRef lib : libs)
                         {
                           aPane.getLibView().getController().addLibrary(lib, null, Map.of());
                           aPane.addRecentFile(lib.getUri(), lib.getName(), FileType.LIBRARY, null, Map.of());
                         }
                         // One schema is named in the status; any other count is given as a
                         // number, e.g. 3 gives "3 schemas opened."
                         aPane.setStatusText(libs.size() == 1
                           ? "Schema " + libs.get(0).getName() + " opened."
                           : libs.size() + " schemas opened.");
                       }, AWTExecutor.E)
                       .exceptionallyAsync(ex -> {
                         DatabaseSupportUi.showError(aPane, "Library Error", ex, null, null);
                         return null;
                       }, AWTExecutor.E));
  }

  // take the refs or take nothing
  static List<IDataTableLibraryRef> takeSchemaRefs(IDataTableManager aManager, List<DatabaseSchemaInfo> aSchemas)
    throws IOException
  {
    // Refs taken so far are tracked so they can be released if a later one fails.
    List<IDataTableLibraryRef> libs = new ArrayList<>();
    try
    {
      for (DatabaseSchemaInfo s : aSchemas)
      {
        libs.add(aManager.getLibraryRef(s.uri(), null));
      }
      return libs;
    }
    catch (IOException | RuntimeException ex)
    {
      // Releases in reverse order: if the third of three schemas fails, index 1 and then index 0
      // are released. A failed release is added as suppressed to the original exception, which is
      // then rethrown. An empty schema list returns an empty list.
      for (int i = libs.size()-1; i >= 0; i--)
      {
        try
        {
          aManager.releaseLibraryRef(libs.get(i));
        }
        catch (IOException | RuntimeException rex)
        {
          ex.addSuppressed(rex);
        }
      }
      throw ex;
    }
  }

  /**
   * Each operation runs on the pane's executor, wraps IOException as unchecked, and hands its
   * result to the EDT through onEdt.
   */
  private static ProfileEditor editor(ViewerRootPane aPane, IDatabaseConnectSupport aSupport)
  {
    return new ProfileEditor()
    {
      @Override
      public CompletableFuture<DatabaseProfile> save(DatabaseProfile aProfile)
      {
        return onEdt(CompletableFuture.supplyAsync(() -> DatabaseSupportUi.unchecked(() -> aSupport.saveProfile(aProfile)),
                                                   aPane.getExecutor()));
      }

      @Override
      public CompletableFuture<Void> remove(DatabaseProfile aProfile)
      {
        return onEdt(CompletableFuture.runAsync(() -> {
          try
          {
            aSupport.removeProfile(aProfile.id());
          }
          catch (IOException ex)
          {
            // runAsync cannot throw checked exceptions, so the IOException is wrapped here
            // directly.
            throw new UncheckedIOException(ex);
          }
        }, aPane.getExecutor()));
      }

      @Override
      public CompletableFuture<List<DatabaseProfile>> list()
      {
        return onEdt(CompletableFuture.supplyAsync(() -> DatabaseSupportUi.unchecked(aSupport::getProfiles),
                                                   aPane.getExecutor()));
      }
    };
  }

  // a worker-thread result back on the EDT, so forms are only ever touched there
  private static <T> CompletableFuture<T> onEdt(CompletableFuture<T> aFuture)
  {
    // The identity function runs on the EDT, so dependents chained without an executor normally
    // run there. A failed future skips the function and stays failed.
    return aFuture.thenApplyAsync(v -> v, AWTExecutor.E);
  }

  // the library-link gate: connected, else sign-in
  public static boolean ensureConnected(ViewerRootPane aPane, URI aUri, Runnable aOpen)
  {
    // A null id means the URI is not a database link, so the open goes ahead unchanged.
    String id = DatabaseUris.profileId(aUri.toString());
    if (id == null)
    {
      return true;
    }
    Optional<IDatabaseConnectSupport> s = DatabaseSupportUi.connectSupport();
    // With no connect support there is no way to sign in, so the open is allowed and left to fail
    // or succeed on its own.
    if (s.isEmpty() || s.get().isConnected(id))
    {
      return true;
    }
    // aOpen becomes the after-connect action. Returning false tells the caller to hold off opening
    // now.
    signIn(aPane, s.get(), id, "Opening " + aUri + " connects to the database first.", aOpen, false);
    return false;
  }

  // the sign-in flow: ask for the secret, then connect
  // aDisconnectFirst: drop the existing session before connecting
  static void signIn(ViewerRootPane aPane, IDatabaseConnectSupport aSupport, String aProfileId,
                     String aReason, Runnable aAfter, boolean aDisconnectFirst)
  {
    // Profiles are re-read each time, so a profile removed since the link was made is caught here.
    AsyncSupport.fireAndForget(
      CompletableFuture.supplyAsync(() -> DatabaseSupportUi.unchecked(aSupport::getProfiles),
                                    aPane.getExecutor())
                       .thenAcceptAsync(profiles -> {
                         // Matches on exact id; the first match wins.
                         DatabaseProfile p = profiles.stream().filter(x -> x.id().equals(aProfileId))
                                                     .findFirst().orElse(null);
                         if (p == null)
                         {
                           String msg = "The database connection \"" + aProfileId
                             + "\" is no longer remembered. Use File \u25b8 Open Library \u25b8 Connect to Database.";
                           NotificationManager.getInstance()
                                              .show(NotificationSeverity.ERROR, TITLE_SIGN_IN, msg);
                           aPane.setStatusText(msg);
                           return;
                         }
                         // A null secret means the prompt was cancelled, and the prompt has
                         // already zeroed its copy.
                         char[] secret = dialogs.askSecret(aPane, p, aReason);
                         if (secret == null)
                         {
                           aPane.setStatusText("Sign-in to " + p.name() + " cancelled.");
                           return;
                         }
                         // The retry passes false for aDisconnectFirst because the first attempt
                         // already dropped any existing session.
                         doConnect(aPane, aSupport, p, secret, aDisconnectFirst, aAfter,
                                   () -> signIn(aPane, aSupport, aProfileId, aReason, aAfter, false));
                       }, AWTExecutor.E)
                       .exceptionallyAsync(ex -> {
                         DatabaseSupportUi.showError(aPane, TITLE_SIGN_IN, ex, null, null);
                         return null;
                       }, AWTExecutor.E));
  }

  // the driver manager
  record DriverLists(List<JdbcDriverEntry> catalogue, List<InstalledJdbcDriver> installed, List<String> dialects)
  {
  }

  @FunctionalInterface
  private interface DriverTask
  {
    String run() throws IOException;
  }

  public static void manageDrivers(ViewerRootPane aPane, @Nullable String aDialect)
  {
    manageDrivers(aPane, aDialect, null);
  }

  // aAfterInstall runs once a driver is installed
  public static void manageDrivers(ViewerRootPane aPane, @Nullable String aDialect,
                                   @Nullable Runnable aAfterInstall)
  {
    // Opens the drivers settings page. The dialect and the after-install action travel in the page
    // request.
    SettingsViewSupport.show("connections.databaseDrivers", PageRequest.of(aDialect, aAfterInstall));
  }

  /**
   * The three lists are read in one worker call. The future completes on the executor, not on the
   * EDT.
   */
  static CompletableFuture<DriverLists> driverLists(ViewerRootPane aPane, IDatabaseConnectSupport aSupport)
  {
    return CompletableFuture
        .supplyAsync(() -> DatabaseSupportUi.unchecked(() -> new DriverLists(aSupport.getDriverCatalogue(),
                                                                             aSupport.getInstalledDrivers(),
                                                                             aSupport.getDialects())),
                     aPane.getExecutor());
  }

  // carries out the choice made in the driver manager
  static void perform(ViewerRootPane aPane, IDatabaseConnectSupport aSupport,
                      DriverManagerDialog.Choice aChoice, @Nullable Runnable aAfterInstall,
                      Runnable aAgain)
  {
    // the list is refreshed first, then any after-install detour runs
    Runnable again = aAgain;
    // Without an after-install action, a successful install only refreshes the list, the same as
    // any other outcome.
    Runnable afterInstall = aAfterInstall != null ? () -> {
      aAgain.run();
      aAfterInstall.run();
    } : again;
    switch (aChoice)
    {
      // A catalogue install first goes through the licence step in install.
      case DriverManagerDialog.Install i -> install(aPane, aSupport, i.entry(), afterInstall, again);
      // Installing from files runs without an abort option and reports the installed dialect,
      // version and driver class.
      case DriverManagerDialog.InstallFromFiles f -> runDriverTask(aPane, "Installing the driver from files\u2026",
        () -> {
          InstalledJdbcDriver d = aSupport.installDriverFromFiles(f.dialect(), f.jars());
          return "Installed " + d.dialect() + " driver " + d.version() + " (" + d.driverClass() + ").";
        }, afterInstall, again);
      // Removal asks for confirmation first. Declining only shows the list again.
      case DriverManagerDialog.Remove r -> {
        if (DatabaseSupportUi.dialogs().confirm(aPane, "Remove Driver",
          "Remove the " + r.driver().dialect() + " driver " + r.driver().version()
          + "? A driver used in this session stays in use until the data browser " + "restarts.",
          "Remove"))
        {
          // A removal is not an install, so success and failure both just refresh the list.
          runDriverTask(aPane, "Removing the driver\u2026", () -> {
            aSupport.removeDriver(r.driver().id());
            return "Removed the " + r.driver().dialect() + " driver " + r.driver().version()
              + ". It stays in use until the data browser restarts.";
          }, again, again);
        }
        else
        {
          again.run();
        }
      }
    }
  }

  // the catalogue install: the licence gate before the first byte
  private static void install(ViewerRootPane aPane, IDatabaseConnectSupport aSupport,
                              JdbcDriverEntry aEntry, Runnable aAfter, Runnable aAgain)
  {
    // The licence notice is fetched on the worker; acknowledgement happens on the EDT before
    // anything is downloaded.
    AsyncSupport.fireAndForget(
      CompletableFuture.supplyAsync(() -> aSupport.getDriverLicenceNotice(aEntry.id()), aPane.getExecutor())
                       .thenAcceptAsync(notice -> {
                         // declining the licence downloads nothing and brings the list back
                         if (!DriverManagerDialog.acknowledgeLicence(aPane, aEntry, notice))
                         {
                           aPane.setStatusText("Licence not accepted; nothing was downloaded.");
                           aAgain.run();
                           return;
                         }
                         AbortableViewUiSupport ui = new AbortableViewUiSupport(aPane);
                         ui.setBlocked(true);
                         ui.setAbortable(true);
                         ui.setStatusText("Downloading " + aEntry.displayName() + "\u2026");
                         // Built once and used both in the progress text and in the success
                         // message.
                         String name = aEntry.displayName() + " " + aEntry.version();
                         // The download is abortable, unlike runDriverTask.
                         AsyncSupport.fireAndForget(AbortableViewUiSupport.submit(aPane.getExecutor(),
                           () -> aSupport.installDriver(aEntry.id(), (done, total) -> {
                           // reported on the worker thread; the status label is the EDT's
                           String text = "Downloading " + name + ": "
                                + ToolTipBuilder.buildSizeString(done, false)
                                + (total > 0 ? " of " + ToolTipBuilder.buildSizeString(total, false) : "");
                           AWTExecutor.E.execute(() -> ui.setStatusText(text));
                           // Reports whether the worker thread is still uninterrupted.
                           return !Thread.currentThread().isInterrupted();
                         }), ui).handleAsync((d, ex) -> {
                           ui.setBlocked(false);
                           ui.close();
                           // A null driver with no exception gives a null message, which
                           // driverTaskDone turns into "Done."
                           driverTaskDone(aPane, d == null ? null
                             : "Installed " + name + " (SHA-256 verified).", ex, aAfter, aAgain);
                           return null;
                         }, AWTExecutor.E));
                       }, AWTExecutor.E)
                       .exceptionallyAsync(ex -> {
                         // Catches a failure of the notice fetch or of the EDT step that starts
                         // the download.
                         DatabaseSupportUi.showError(aPane, "Install Driver", ex, null, null);
                         return null;
                       }, AWTExecutor.E));
  }

  private static void runDriverTask(ViewerRootPane aPane, String aStatus, DriverTask aTask,
                                    Runnable aAfter, Runnable aAgain)
  {
    AbortableViewUiSupport ui = new AbortableViewUiSupport(aPane);
    ui.setBlocked(true);
    // Driver tasks from files and removals cannot be aborted.
    ui.setAbortable(false);
    ui.setStatusText(aStatus);
    AsyncSupport.fireAndForget(
      AbortableViewUiSupport.submit(aPane.getExecutor(), aTask::run, null).handleAsync((msg, ex) -> {
        ui.setBlocked(false);
        ui.close();
        // Runs after the UI is unblocked, so any follow-up page or dialog is not blocked.
        driverTaskDone(aPane, msg, ex, aAfter, aAgain);
        return null;
      }, AWTExecutor.E));
  }

  // on failure report it and show the list again; on success notify and run aAfter
  private static void driverTaskDone(ViewerRootPane aPane, @Nullable String aMessage,
                                     @Nullable Throwable aFailure, Runnable aAfter, Runnable aAgain)
  {
    // Every failure shows the list again; an abort only updates the status line, while other
    // failures get a notification.
    if (aFailure != null)
    {
      DatabaseErrors.Mapped m = DatabaseErrors.map(aFailure);
      if (m.kind() == DatabaseErrors.Kind.ABORTED)
      {
        aPane.setStatusText("Driver installation aborted; nothing was stored.");
      }
      else
      {
        DatabaseSupportUi.notify(aPane, "Database Driver", m);
      }
      aAgain.run();
      return;
    }
    // A success with no message is reported as "Done."
    String msg = Objects.requireNonNullElse(aMessage, "Done.");
    NotificationManager.getInstance().show(NotificationSeverity.INFO, "Database Driver", msg);
    aPane.setStatusText(msg);
    aAfter.run();
  }

  /**
   * Swing implementation of the forms. Every method is expected to be called on the EDT.
   */
  static final class SwingDialogs implements Dialogs
  {
    // connect and edit as one flow of panels, each finished by OK
    @Override
    public @Nullable ConnectRequest connect(Component aParent, List<DatabaseProfile> aProfiles,
                                            List<String> aDialects, List<InstalledJdbcDriver> aInstalled,
                                            @Nullable String aSelectId, ProfileEditor aEditor)
    {
      // A one-element array lets the callbacks refer to the panel while it is being constructed.
      // They run only later, when the user presses a button.
      DatabaseConnectPanel[] panel = new DatabaseConnectPanel[1];
      panel[0] = new DatabaseConnectPanel(aProfiles,
                                          () -> editProfile(panel[0], aDialects, aInstalled, null, aEditor),
                                          p -> editProfile(panel[0], aDialects, aInstalled, p, aEditor),
                                          p -> removeProfile(panel[0], p, aEditor));
      panel[0].setProfiles(aProfiles, aSelectId);
      SimpleDialog sd = new SimpleDialog(aParent, panel[0], SimpleDialog.DialogOption.OK_CANCEL);
      sd.setTitle(TITLE_CONNECT);
      sd.lockAsMinimumSize();
      // Focus goes to the secret field, so the preselected profile only needs its password.
      panel[0].getSecretField().requestFocusInWindow();
      SimpleDialog.ResultOption res = sd.askUser();
      // The secret is taken out on every outcome, so a cancel or a missing selection can still
      // zero it below.
      char[] secret = panel[0].takeSecret();
      DatabaseProfile p = panel[0].getSelectedProfile();
      // OK with no profile selected counts as a cancel.
      if (res == SimpleDialog.ResultOption.OK && p != null)
      {
        return new ConnectRequest(p, secret);
      }
      Arrays.fill(secret, '\0');
      return null;
    }

    private static void editProfile(DatabaseConnectPanel aPanel, List<String> aDialects,
                                    List<InstalledJdbcDriver> aInstalled, @Nullable DatabaseProfile aProfile,
                                    ProfileEditor aEditor)
    {
      // The same panel is reused on each pass, so the user's input survives a failed validation.
      DatabaseProfilePanel pp = new DatabaseProfilePanel(aDialects, aInstalled, aProfile);
      // Loops until the user cancels or submits input that passes validation. Invalid input shows
      // a warning and reopens the form.
      while (true)
      {
        SimpleDialog sd = new SimpleDialog(aPanel, pp, SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle(aProfile == null ? "New Database Connection" : "Edit Database Connection");
        sd.lockAsMinimumSize();
        if (sd.askUser() != SimpleDialog.ResultOption.OK)
        {
          return;
        }
        String problem = pp.validateInput();
        if (problem == null)
        {
          // Save, then re-list, then select the saved profile. The editor's futures complete on
          // the EDT, so the panel is normally updated there. A save or list failure is mapped to a
          // user message.
          AsyncSupport.fireAndForget(aEditor.save(pp.toProfile())
                              .thenCompose(saved -> aEditor.list()
                                                           .thenAccept(l -> aPanel.setProfiles(l, saved.id())))
                              .exceptionally(ex -> {
                                JOptionPane.showMessageDialog(aPanel,
                                                              WrappedText.label(
                                                                DatabaseErrors.map(ex).message(), 60),
                                                              "Database Connection",
                                                              JOptionPane.ERROR_MESSAGE);
                                return null;
                              }));
          return; // the connection dialog is back, the new connection offered
        }
        JOptionPane.showMessageDialog(aPanel, WrappedText.label(problem, 60), "Database Connection",
                                      JOptionPane.WARNING_MESSAGE);
      }
    }

    private static void removeProfile(DatabaseConnectPanel aPanel, DatabaseProfile aProfile, ProfileEditor aEditor)
    {
      // Anything but OK leaves the profile untouched.
      if (JOptionPane.showConfirmDialog(aPanel, "Forget the connection \"" + aProfile.name() + "\"?",
                                        "Remove Connection", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
      {
        return;
      }
      // After removal the list is reloaded with no profile preselected.
      AsyncSupport.fireAndForget(aEditor.remove(aProfile).thenCompose(v -> aEditor.list())
                          .thenAccept(l -> aPanel.setProfiles(l, null)).exceptionally(ex -> {
                            JOptionPane.showMessageDialog(aPanel,
                                                          WrappedText.label(DatabaseErrors.map(ex).message(), 60),
                                                          "Remove Connection", JOptionPane.ERROR_MESSAGE);
                            return null;
                          }));
    }

    @Override
    public char @Nullable [] askSecret(Component aParent, DatabaseProfile aProfile, String aReason)
    {
      JPasswordField field = new JPasswordField(24);
      Object[] content = {
        WrappedText.label(aReason, 60),
        "Password or token for " + aProfile.name()
        + (aProfile.user() != null ? " (user " + aProfile.user() + ")" : "") + ":",
        field,
        "Kept in memory for this session only; never saved."
      };
      int res = JOptionPane.showConfirmDialog(aParent, content, TITLE_SIGN_IN,
                                              JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // getPassword returns a copy; the field is then cleared so its own buffer does not keep the
      // secret.
      char[] secret = field.getPassword();
      field.setText("");
      // Closing or cancelling the prompt zeroes the copy and returns null. OK with nothing typed
      // returns an empty array, which doConnect passes on as no secret.
      if (res != JOptionPane.OK_OPTION)
      {
        Arrays.fill(secret, '\0');
        return null;
      }
      return secret;
    }

    @Override
    public List<DatabaseSchemaInfo> chooseSchemas(Component aParent, DatabaseProfile aProfile,
                                                   List<DatabaseSchemaInfo> aSchemas)
    {
      SchemaChooserPanel p = new SchemaChooserPanel(aProfile.name(), aSchemas);
      // A lone schema is preselected, so OK opens it directly.
      if (aSchemas.size() == 1)
      {
        p.select(aSchemas.get(0).name());
      }
      SimpleDialog sd = new SimpleDialog(aParent, p, SimpleDialog.DialogOption.OK_CANCEL);
      sd.setTitle("Open Schemas");
      sd.lockAsMinimumSize();
      // A cancel gives an empty list, which chooseAndOpen reports as no schema opened.
      return sd.askUser() == SimpleDialog.ResultOption.OK ? p.getSelected() : List.of();
    }
  }
}
