package net.ralsania.dataviewer.ui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.desktop.QuitResponse;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import net.ralsania.config.AdminConfigException;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.dataviewer.ext.UiExtensions;
import net.ralsania.dataviewer.jul.RotatingFileHandler;
import net.ralsania.dataviewer.license.LicenseGate;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.instance.InstanceListener;
import net.ralsania.dataviewer.ui.libview.LibraryView;
import net.ralsania.dataviewer.ui.notification.AnchorMode;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.osopen.DriveMaps;
import net.ralsania.dataviewer.ui.region.PrimaryViewerWindow;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.region.persist.LayoutSerializer;
import net.ralsania.dataviewer.ui.region.persist.ScreenKey;
import net.ralsania.dataviewer.ui.region.persist.ScreenKeyedLayouts;
import net.ralsania.dataviewer.ui.region.persist.WindowLayouts;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.splash.SplashAnimator;
import net.ralsania.dataviewer.ui.splash.StartupProgress;
import net.ralsania.license.LicenseService;

import org.jspecify.annotations.Nullable;

/**
 * Entry point of the Ralsania Data Browser. Prepares the configuration, builds and shows the main
 * frame on the EDT, then opens the paths handed in by the OS.
 */
public class ViewerMain {

  private static final System.Logger log = System.getLogger(ViewerMain.class.getName());

  public static String generateVersion() {
    String vers = "0.1";
    try {
      ResourceBundle rb = ResourceBundle.getBundle("version");
      vers = rb.getString("version");
      boolean isSnapshot = vers.endsWith("-SNAPSHOT");
      if (isSnapshot) {
        // "-SNAPSHOT" is 9 characters, so this keeps only the base version. For example,
        // "1.2.0-SNAPSHOT" becomes "1.2.0".
        vers = vers.substring(0, vers.length() - 9); // remove "-SNAPSHOT"
        isSnapshot = true;
      }
      // A version ending in ".0" takes the git commit count as its last part. With a count of 57,
      // "1.2.0" becomes "1.2.57". A snapshot then becomes "1.2.57-SNAPSHOT", and with a short hash
      // it becomes "1.2.57-SNAPSHOT (abc1234)".
      if (vers.endsWith(".0")) {
        vers = vers.substring(0, vers.length() - 1) + rb.getString("gitCommitCount");
      }
      if (isSnapshot) {
        vers = "%s-SNAPSHOT".formatted(vers);
      }
      // A blank hash adds no build suffix, so the title carries no empty "()".
      String build = rb.getString("gitCommitHashShort");
      if (!build.isBlank()) {
        vers = "%s (%s)".formatted(vers, build);
      }
    } catch (Exception ex) {
      log.log(Level.ERROR, ex.getMessage(), ex);
    }
    return vers;
  }

  public static String generateFrameTitle() {
    return "Ralsania Clinical Data Browser - " + generateVersion();
  }

  /** Window/taskbar icon image, painted from the registry's application icon. */
  static BufferedImage loadFrameImage() {
    Icon ico = IconRegistry.getInstance().getIconForName("icon1", 64);
    BufferedImage image = new BufferedImage(ico.getIconWidth(), ico.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = image.createGraphics();
    ico.paintIcon(null, g2d, 0, 0);
    g2d.dispose();
    return image;
  }

  private static final Object APPLICATION_DIRECTORY_LOCK = new Object();
  private static @Nullable File applicationDirectory = null;

  /** System property through which the launcher names the application directory. */
  static final String APP_DIR_PROPERTY = "ralsania.app.dir";

  /** Discards the cached directory so the next lookup re-derives it; test-only. */
  static void resetApplicationDirectoryForTest() {
    synchronized (APPLICATION_DIRECTORY_LOCK) {
      applicationDirectory = null;
    }
  }

  /**
   * Where the application was started: taken from the launcher ({@code ralsania.app.dir}) when it is
   * there and names a directory, otherwise derived from the jar ({@code <app>/lib/x.jar} to
   * {@code <app>}), falling back to the working directory.
   */
  public static File getApplicationDirectory() {
    // The lookup runs once under the lock, and every later caller gets the cached File. It is
    // recomputed only after resetApplicationDirectoryForTest.
    synchronized (APPLICATION_DIRECTORY_LOCK) {
      if (applicationDirectory == null) {
        applicationDirectory = loadApplicationDirectory();
        if (applicationDirectory != null) {
          log.log(Level.INFO, "Application directory is: \"{0}\".", applicationDirectory.getAbsolutePath());
        } else {
          log.log(Level.WARNING, "Can't determine application directory!");
        }
      }
      return applicationDirectory;
    }
  }

  @SuppressWarnings("JvmTaintAnalysis")
  private static File loadApplicationDirectory() {
    // The launcher's property wins. It is used only when it names an existing directory, so a
    // stale value falls through to the jar-based lookup.
    File configured = directoryFromProperty(System.getProperty(APP_DIR_PROPERTY));
    if (configured != null) {
      return configured;
    }
    Class<?> cls = ViewerMain.class;
    URL classResource = cls.getResource(cls.getSimpleName() + ".class");
    if (classResource != null) {
      String str = classResource.toString();
      int idx = str.indexOf('!');
      // This applies only when the class was loaded from a local jar ("jar:file:/…!/…"). An
      // exploded class directory or another URL scheme skips to the working-directory fallback.
      if (str.startsWith("jar:file:/") && idx > 0) {
        // This drops the leading "jar:" and everything from '!'. For example,
        // "jar:file:/opt/app/lib/x.jar!/net/…" becomes "file:/opt/app/lib/x.jar".
        str = str.substring(4, idx);
        try {
          File f = new File(new URI(str));
          // The two parent steps go from the jar to lib and then to the application directory. A
          // jar too close to the root yields null, and the resulting exception is caught below.
          f = f.getParentFile().getParentFile();
          if (f.isDirectory()) {
            return f;
          }
        } catch (Exception ex) {
          log.log(Level.ERROR, ex.getMessage(), ex);
        }
      }
    }
    // The final fallback is the working directory, so this method never returns null.
    return new File(".").getAbsoluteFile();
  }

  /** The launcher's {@code ralsania.app.dir} value when it names a directory, else null. */
  static @Nullable File directoryFromProperty(@Nullable String value) {
    // A blank property counts as absent, just like an unset one.
    if (value == null || value.isBlank()) {
      return null;
    }
    File f = new File(value);
    return f.isDirectory() ? f : null;
  }

  /**
   * Builds the root pane, frame, library view, and OS integrations. Runs on the EDT ({@link
   * AWTExecutor#E}). Returns the {@link ViewerRootPane} so {@link #main} can wire the open-from-OS
   * sink into its controller. {@code progress} advances the splash as each milestone is reached.
   */
  private static ViewerRootPane startInAWT(StartupProgress progress) {
    try {
      return startInAWTImpl(progress);
    } catch (Throwable ex) {
      log.log(Level.ERROR, ex.getMessage(), ex);
      throw ex;
    }
  }

  private static ViewerRootPane startInAWTImpl(StartupProgress progress) {
    // The license is evaluated before any window exists. evaluateOrExit may end the process, so
    // nothing after it runs for an unlicensed start.
    progress.step("Checking license …", 0.30);
    AppConfig cfgEarly = AppConfig.get();
    // The override path must be set before evaluateOrExit, or the gate would check the default
    // license location.
    LicenseService.get().setOverridePath(cfgEarly.licensePathOverride.get().orElse(null));
    LicenseGate.evaluateOrExit(null);
    return buildMainWindow(progress);
  }

  /** Builds and shows the main window; the start reaches it only through the licence gate above. */
  static ViewerRootPane buildMainWindow(StartupProgress progress) {
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    ttm.setInitialDelay(800);
    ttm.setDismissDelay(60000);

    progress.step("Creating main window …", 0.38);
    // Views must be registered before the layout is restored below, since applyAll can only
    // rebuild views the registry knows.
    ViewRegistry.get().register("library", LibraryView::new);
    UiExtensions.registerViews();

    SettingsViewSupport.install();

    // Hook the platform's native Preferences handler if available.
    registerPlatformPreferencesHandler();

    JFrame frm =
        new JFrame(generateFrameTitle()) {
          @Override
          protected JRootPane createRootPane() {
            // The frame creates its root pane through this override, so the cast of getRootPane
            // below always holds.
            return new ViewerRootPane();
          }
        };
    NotificationManager.getInstance().setAnchorFrame(frm);
    NotificationManager.getInstance().setAnchorMode(AnchorMode.FRAME);
    // TLS trust prompts are parented to the main window.
    TlsTrust.useDialog(() -> frm);
    BufferedImage img = loadFrameImage();
    frm.setIconImage(img);
    ViewerRootPane vrp = (ViewerRootPane) frm.getRootPane();
    frm.setPreferredSize(new Dimension(1000, 700));

    AppConfig cfg = AppConfig.get();
    Rectangle frec = cfg.frameBounds.get().orElse(null);
    if (frec != null) {
      frm.setSize(frec.getSize());
      Rectangle screenBounds = DisplayHelper.getPrimaryScreenBounds();
      // Saved bounds are placed only when they overlap the primary screen. Otherwise, for example
      // after a monitor is removed, the window could open where nobody sees it.
      if (screenBounds != null && screenBounds.intersects(frec)) {
        frm.setLocation(frec.getLocation());
      } else {
        // Saved frame bounds are off-screen → let the platform place the window.
        frm.setLocationByPlatform(true);
      }
      int state = cfg.frameState.value();
      // An iconified state is never restored, so the application does not start minimized.
      // saveStateAndDispose already stores iconified as normal.
      if (state != Frame.ICONIFIED) {
        frm.setExtendedState(state);
      }
    } else {
      frm.pack();
      // Without remembered bounds, let the platform place the window.
      frm.setLocationByPlatform(true);
    }

    progress.step("Registering windows …", 0.60);
    // The primary window must be registered before the layout is applied, because applyAll works
    // on the WindowRegistry contents.
    PrimaryViewerWindow primaryWin =
        new PrimaryViewerWindow(frm, vrp.getRegionManager().getSplitPane(), vrp.getRegionManager());
    WindowRegistry.get().registerPrimary(primaryWin);
    RegionManager.installGlobalFocusTracker();

    progress.step("Restoring window layout …", 0.66);
    String screen = screenKey(frm);
    // Layouts are stored per screen key. A monitor with no saved entry, or an empty entry, keeps
    // the default layout.
    ScreenKeyedLayouts skl = cfg.windowLayouts.get().orElse(null);
    WindowLayouts parsed = skl != null ? skl.forScreen(screen) : null;
    if (parsed != null && parsed.getWindows() != null && !parsed.getWindows().isEmpty()) {
      LayoutSerializer.applyAll(WindowRegistry.get(), parsed);
    }

    progress.step("Starting extensions …", 0.80);
    UiExtensions.onApplicationStarted(vrp, progress);

    frm.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent aE) {
            Dimension size = frm.getSize();
            vrp.setStatusText("Frame is resized to " + size.width + " x " + size.height + " pixels.");
          }
        });

    // Route the OS close button through the confirm + persist flow.
    frm.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frm.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent aE) {
            requestExit(frm, vrp);
          }
        });

    // Route the platform's quit request through the same confirm flow.
    registerPlatformQuitHandler(frm, vrp);

    // The splash is finished before the frame becomes visible, so the two never overlap.
    progress.finish();
    frm.setVisible(true);
    log.log(Level.INFO, MAIN_WINDOW_SHOWN);
    // From here on, a failed start-up stage only reports the failure and no longer exits the
    // process. See onStartupFailed.
    mainWindowShown = true;

    if (StartupDiagnostics.enabled()) {
      StartupDiagnostics.log(vrp);
    }

    // The main window is shown — subsequent launches may forward their paths to this instance.
    InstanceListener.current().ifPresent(InstanceListener::setAccepting);

    new MouseZoomListener(vrp.getController()).register();

    // The EULA dialog is modal and blocks the EDT here until it is answered. A result of 0 ends
    // the process without saving anything. Any other result is stored, and the dialog is not shown
    // on the next start.
    if (cfg.eulaAccepted.value() != 1) {
      JDialog dlg = new JDialog(frm);
      dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      LicensePanel lp = new LicensePanel();
      dlg.setContentPane(lp);
      dlg.setModal(true);
      dlg.setPreferredSize(new Dimension(800, 600));
      dlg.pack();
      dlg.setLocationByPlatform(true);
      dlg.setVisible(true);
      if (lp.getResult() == 0) {
        System.exit(0);
      }
      cfg.eulaAccepted.set(lp.getResult());
    }

    // Enable SCP for the main frame shortly after it is shown.
    Timer timer =
        new Timer(
            100,
            e -> {
              new net.ralsania.dataviewer.ui.scp.SCPService().enableForFrame(frm);
              ((Timer) e.getSource()).stop();
            });
    timer.setRepeats(false);
    timer.start();

    return vrp;
  }

  /** Screen key of the monitor {@code aFrame} is on. */
  private static String screenKey(JFrame aFrame) {
    return ScreenKey.forFrame(aFrame);
  }

  /** System property in which the launcher names the user configuration it applied. */
  static final String USER_CONFIG_APPLIED_PROPERTY = "bootstrap.user.config.applied";

  /** System property in which the launcher names the places it looked for a user configuration. */
  static final String USER_CONFIG_CANDIDATES_PROPERTY = "bootstrap.user.config.candidates";

  /**
   * Boot-banner line naming the user configuration that was applied, or that none was and where
   * it was looked for. A null candidate list means this JVM was not started through the launcher.
   */
  static String userSettingsLine(@Nullable String applied, @Nullable String candidates) {
    // An applied configuration always wins. The remaining lines tell apart "not launched through
    // the launcher" (null), "no location resolvable" (blank) and "looked but found nothing".
    if (applied != null && !applied.isBlank()) {
      return "User settings: " + applied;
    }
    if (candidates == null) {
      return "User settings: none (not started through the launcher)";
    }
    if (candidates.isBlank()) {
      return "User settings: none (no user settings location could be resolved)";
    }
    return "User settings: none (looked for: " + candidates + ")";
  }

  /** Properties file in the application directory that is no longer read. */
  static final String RETIRED_PROPERTIES_FILE = "databrowser.properties";

  private static final String RETIRED_PROPERTIES_GUIDANCE =
      "To keep a setting, add it under [properties] in your user databrowser.conf"
          + " (its location is in the \"User settings\" line of this log), in that file's syntax:"
          + " ${APPDIR} becomes ${bootstrap.dir}, an environment variable X becomes ${env:X},"
          + " and key = ${sys:key:-value} keeps a -D on the command line winning. A ${...} that"
          + " the file cannot resolve stops the launcher before the application starts."
          + " Leave out user.language, user.country, user.region and file.encoding (set in"
          + " databrowser.jvmargs) and l4j.exedir (read by nothing).";

  /**
   * Warns that a {@code databrowser.properties} in the application directory is no longer read,
   * naming its keys and how to carry them over. Returns whether it warned.
   */
  static boolean warnIfRetiredPropertiesFile(File appDir) {
    File retired = new File(appDir, RETIRED_PROPERTIES_FILE);
    // A directory or a missing file gives no warning and returns false.
    if (!retired.isFile()) {
      return false;
    }
    log.log(
        Level.WARNING,
        "\"{0}\" is no longer read, so its entries {1} have no effect. {2}",
        retired.getAbsolutePath(),
        retiredKeys(retired),
        RETIRED_PROPERTIES_GUIDANCE);
    return true;
  }

  /** The file's keys ordered and deduplicated; an unreadable or non-properties file says why. */
  static String retiredKeys(File file) {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(file.toPath())) {
      props.load(in);
    } catch (IOException | IllegalArgumentException ex) {
      return "(unreadable: " + ex.getMessage() + ")";
    }
    // A TreeSet sorts and deduplicates the keys. For example, keys b, a and b list as "[a, b]".
    return new TreeSet<>(props.stringPropertyNames()).toString();
  }

  /**
   * Uses the persisted dictionary store when no explicit one is configured and it can be created,
   * else the default store derived from the application directory (see
   * {@link DictionaryStoreLocator#defaultStore}).
   */
  static void applyDictionaryStoreDefault(@Nullable String aPersistedStore) {
    // An explicitly configured store always wins, and then nothing here changes it.
    if (DictionaryStoreLocator.configuredStore() != null) {
      return;
    }
    Path persisted = parseStore(aPersistedStore, "dictionary store");
    // If the remembered store cannot be created, the default derived from the application
    // directory is tried instead.
    if (persisted != null && tryConfigure(persisted)) {
      return;
    }
    File appDir = getApplicationDirectory();
    tryConfigure(DictionaryStoreLocator.defaultStore(appDir != null ? appDir.toPath() : null));
  }

  /** Configures a store and reports whether it could be created. */
  private static boolean tryConfigure(Path aStore) {
    // The path is made absolute before it is published, so a relative value does not depend on the
    // working directory of later readers.
    Path store = aStore.toAbsolutePath();
    try {
      DictionaryStoreLocator.createPrivateDirectories(store);
    } catch (IOException ex) {
      log.log(Level.WARNING,
          "Could not create the dictionary store at " + store + ": " + ex.getMessage(), ex);
      return false;
    }
    // The property is set only after the directories exist, so readers of corej.dictionariesDir
    // never see a store that could not be created.
    System.setProperty("corej.dictionariesDir", store.toString());
    return true;
  }

  /**
   * Points the metadata cache at the persisted store when no explicit one is configured and that
   * file exists, else at the default store when that exists. A missing remembered store falls back
   * with a warning.
   */
  static void applyMetadataStoreDefault(@Nullable String aPersistedStore) {
    if (MetadataCacheLocator.configuredStore() != null) {
      return;
    }
    Path persisted = parseStore(aPersistedStore, "metadata store");
    if (persisted != null) {
      // The remembered store is used only if it is an existing regular file. Otherwise a warning
      // is logged and the default is tried.
      if (Files.isRegularFile(persisted)) {
        System.setProperty("cdisc.metadata.store", persisted.toAbsolutePath().toString());
        return;
      }
      log.log(Level.WARNING,
          "The remembered metadata store " + persisted + " does not exist; falling back to the"
          + " application default. Re-seed via Tools ▸ Update Metadata Cache… or restore the file.");
    }
    Path fallback = MetadataCacheLocator.defaultStore();
    // When the default store is also missing, no property is set and the metadata cache keeps its
    // own behaviour.
    if (Files.isRegularFile(fallback)) {
      System.setProperty("cdisc.metadata.store", fallback.toString());
    }
  }

  /** A remembered path string; null when blank, or null with a warning when it is not a path. */
  private static @Nullable Path parseStore(@Nullable String aText, String aWhat) {
    if (aText == null || aText.isBlank()) {
      return null;
    }
    try {
      // The text is trimmed, so surrounding whitespace in the saved value does not make the path
      // unusable.
      return Path.of(aText.trim());
    } catch (java.nio.file.InvalidPathException ex) {
      log.log(Level.WARNING,
          "Ignoring unusable remembered " + aWhat + " \"" + aText + "\": " + ex.getMessage());
      return null;
    }
  }

  /**
   * The work before the main window is built: stores, look and feel, icons and TLS trust, each
   * step advancing the splash.
   */
  static void prepareStartup(StartupProgress progress) {
    progress.step("Reading configuration …", 0.05);
    // The stores are resolved before any later step reads the dictionariesDir or
    // cdisc.metadata.store properties.
    applyDictionaryStoreDefault(AppConfig.get().dictionariesDir.get().orElse(null));
    applyMetadataStoreDefault(AppConfig.get().metadataStoreFile.get().orElse(null));

    EdtCheckRepaintManager.installIfEnabled();

    progress.step("Loading look and feel …", 0.14);
    // The variant is migrated before the look and feel is loaded, so the loader sees the migrated
    // value.
    AppConfig.get().migrateLafVariant();
    LookAndFeelService.getInstance().loadStandardLookAndFeel();

    progress.step("Loading icons …", 0.22);
    // Let actions resolve icon names through the icon registry.
    SimpleAction.setIconProvider(IconRegistry.getInstance()::getIconForName);

    progress.step("Configuring network security …", 0.27);
    // Install the trust manager before any network I/O.
    TlsTrust.install(AppConfig.userDirectory().resolve("trusted-certificates.json"));
  }

  /**
   * The command-line arguments that name an existing file or directory, resolved against the
   * launch directory. Arguments starting with {@code --} are flags; an argument that cannot be
   * resolved is skipped.
   */
  static List<Path> pathArguments(String[] aArgs, Path aUserDir) {
    List<Path> paths = new ArrayList<>();
    for (String arg : aArgs) {
      // Flags are skipped. A single-dash argument is still treated as a path.
      if (arg.startsWith("--")) {
        continue;
      }
      final Path p;
      try {
        // An InvalidPathException is a RuntimeException, so an argument that is not a valid path
        // is dropped instead of failing startup. An absolute argument ignores aUserDir.
        p = aUserDir.resolve(arg).toAbsolutePath().normalize();
      } catch (RuntimeException ex) {
        continue;
      }
      // Arguments naming nothing that exists are silently left out.
      if (Files.isRegularFile(p) || Files.isDirectory(p)) {
        paths.add(p);
      }
    }
    return paths;
  }

  /** Delivers paths handed in by the OS, via the command line or the Desktop open-file handler. */
  private static void openFromOs(ViewerRootPane aVrp, List<Path> aPaths) {
    // An empty list makes no call to the controller.
    if (!aPaths.isEmpty()) {
      aVrp.getController().openFromOs(aPaths, null);
    }
  }

  /** The active window's frame, else the primary window's. */
  static @Nullable Frame activeFrame() {
    WindowRegistry reg = WindowRegistry.get();
    return reg.getActiveWindow()
        .map(w -> w.getFrame())
        .orElseGet(() -> reg.getPrimary() != null ? reg.getPrimary().getFrame() : null);
  }

  /**
   * Runs every step, guarding each, and returns how many threw. Each failure is logged with its
   * stack.
   */
  static int runEachGuarded(List<Runnable> aSteps) {
    int failed = 0;
    for (Runnable step : aSteps) {
      try {
        step.run();
      } catch (RuntimeException ex) {
        failed++;
        log.log(Level.ERROR, "An exit step failed: " + ex.getMessage(), ex);
      }
    }
    return failed;
  }

  /** The result of asking whether to close. */
  public enum ExitChoice {
    EXIT,
    CANCEL
  }

  /** Asks, on the parent frame, whether the application may close; only {@code EXIT} proceeds. */
  @FunctionalInterface
  public interface ExitPrompt {
    ExitChoice ask(JFrame aParent);
  }

  /** The question asked before the application is closed. */
  public static ExitPrompt defaultExitPrompt() {
    return frame -> {
      int res =
          JOptionPane.showConfirmDialog(
              frame, "Are you sure, you want to exit?", "Confirm Application Close", JOptionPane.YES_NO_CANCEL_OPTION);
      // Cancel, No and closing the dialog all count as CANCEL, so only Yes closes the application.
      return res == JOptionPane.YES_OPTION ? ExitChoice.EXIT : ExitChoice.CANCEL;
    };
  }

  /** The prompt asked before exiting; replaceable so tests show no dialog. */
  private static volatile ExitPrompt exitPrompt = defaultExitPrompt();

  /** Replaces the prompt. Production never calls this; the tests do. */
  public static void setExitPrompt(@Nullable ExitPrompt aPrompt) {
    // Passing null restores the default dialog prompt.
    exitPrompt = aPrompt != null ? aPrompt : defaultExitPrompt();
  }

  /**
   * The exit code for a start refused because the administrator's configuration cannot be used.
   * It is distinct from {@link #EXIT_START_FAILED}.
   */
  static final int EXIT_ADMIN_CONFIG = 2;

  /** The exit code for a start that failed before the main window was shown. */
  static final int EXIT_START_FAILED = 1;

  /** The log line that ends the startup sequence. */
  public static final String MAIN_WINDOW_SHOWN = "Main window shown.";

  /** Set on the EDT once the main window is shown; read when a start-up stage fails. */
  private static volatile boolean mainWindowShown;

  /**
   * Asks and, on {@code EXIT}, saves the state and disposes the windows. Returns whether the exit
   * proceeds.
   */
  static boolean requestExit(JFrame aFrame, ViewerRootPane aPane) {
    return requestExit(
        exitPrompt,
        aFrame,
        () -> InstanceListener.current().ifPresent(InstanceListener::setClosing),
        () -> saveStateAndDispose(aFrame, aPane),
        List.of(
            WindowRegistry.get()::disposeAllSecondaries,
            aFrame::dispose,
            ExitWatchdog::start));
  }

  /**
   * The exit sequence with its steps passed in, so a test can drive it without a main frame. When
   * saving throws, the forced steps still run, each guarded.
   */
  static boolean requestExit(
      ExitPrompt aPrompt,
      JFrame aFrame,
      Runnable aMarkClosing,
      Runnable aSaveAndDispose,
      List<Runnable> aForcedSteps) {
    // Any answer other than EXIT returns before anything is marked, saved or disposed.
    if (aPrompt.ask(aFrame) != ExitChoice.EXIT) {
      return false;
    }
    // The instance is marked closing before saving, so a second launch during shutdown is not
    // forwarded to this closing instance.
    aMarkClosing.run();
    try {
      // A successful save already disposes the windows and starts the watchdog itself. The forced
      // steps run only when it throws.
      aSaveAndDispose.run();
    } catch (RuntimeException ex) {
      log.log(Level.ERROR, "Saving the state on exit failed: " + ex.getMessage(), ex);
      // The exit was confirmed; still dispose the windows and start the watchdog.
      runEachGuarded(aForcedSteps);
    }
    return true;
  }

  /**
   * Registers a handler for the platform's native Preferences item that opens the settings.
   * Skipped when headless or unsupported.
   */
  private static void registerPlatformPreferencesHandler() {
    if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
      return;
    }
    Desktop desktop = Desktop.getDesktop();
    if (!desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
      return;
    }
    desktop.setPreferencesHandler(event -> SettingsViewSupport.show(null, null));
  }

  /**
   * Transfers the OS quit request into {@link #requestExit} on the EDT and answers the
   * {@link QuitResponse} there. Skipped when headless or unsupported.
   */
  private static void registerPlatformQuitHandler(JFrame aFrame, ViewerRootPane aPane) {
    if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
      return;
    }
    Desktop desktop = Desktop.getDesktop();
    if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
      return;
    }
    // The platform may call the quit handler off the EDT. The prompt and saving therefore run on
    // the EDT, and the response is answered there exactly once.
    desktop.setQuitHandler((event, response) -> SwingUtilities.invokeLater(() -> {
      if (requestExit(aFrame, aPane)) {
        response.performQuit();
      } else {
        response.cancelQuit();
      }
    }));
  }

  /** Saves settings, window layout and the recent-files list, then disposes the main frame. */
  private static void saveStateAndDispose(JFrame frm, ViewerRootPane vrp) {
    AppConfig acfg = AppConfig.get();

    // Read the normal bounds: leave a maximized or iconified state, take the bounds, then
    // restore the state.
    int state = frm.getExtendedState();
    int orgState = state;
    // Bounds read while the frame is maximized would be the maximized bounds. Switching to NORMAL
    // first yields the restore size.
    if (state != Frame.NORMAL) {
      frm.setExtendedState(Frame.NORMAL);
    }
    if (state == Frame.ICONIFIED) {
      state = Frame.NORMAL; // An iconified frame is remembered as normal.
    }
    Rectangle bounds = frm.getBounds();
    // The original state is restored after the bounds are read, so the frame looks unchanged until
    // it is disposed.
    frm.setExtendedState(orgState);
    acfg.frameBounds.set(bounds);
    acfg.frameState.set(state);

    // recent-files
    acfg.recentFiles.set(vrp.getRecentFiles());
    acfg.pathHistory.set(vrp.getPathHistory());

    // Region/view layout — capture all windows (primary + secondaries), replace only
    // this monitor's entry of the map so the layouts of other screens are kept.
    WindowLayouts all = LayoutSerializer.captureAll(WindowRegistry.get());
    String saveKey = screenKey(frm);
    ScreenKeyedLayouts existing = acfg.windowLayouts.get().orElse(null);
    // The map is copied so the stored value is not mutated in place. Only this screen's entry is
    // replaced, and the layouts of other monitors survive.
    Map<String, WindowLayouts> map =
        existing != null && existing.getByScreen() != null
            ? new LinkedHashMap<>(existing.getByScreen())
            : new LinkedHashMap<>();
    map.put(saveKey, all);
    acfg.windowLayouts.set(ScreenKeyedLayouts.builder().byScreen(map).build());

    // The configuration is saved before the windows are disposed and the watchdog starts, so the
    // watchdog cannot end the process before the state is written.
    acfg.save();
    WindowRegistry.get().disposeAllSecondaries();
    frm.dispose();
    ExitWatchdog.start();
  }

  /**
   * Registers a handler for files the platform asks the application to open, passing their
   * absolute paths to {@code aListener}. Skipped when headless or unsupported.
   */
  private static void registerPlatformOpenHandler(InstanceListener aListener) {
    if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
      return;
    }
    Desktop desktop = Desktop.getDesktop();
    if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
      return;
    }
    desktop.setOpenFileHandler(
        e -> {
      List<Path> paths = new ArrayList<>();
      for (File f : e.getFiles()) {
        // Paths are made absolute here because the listener receives them without the launch
        // directory.
        paths.add(f.toPath().toAbsolutePath());
      }
      aListener.openFromPlatform(paths);
    });
  }

  /** The dialog text for a refused start, including the configuration error's message. */
  static String adminConfigRefusal(AdminConfigException aEx) {
    return "The Ralsania Data Browser cannot start: the administrator's configuration cannot be used.\n\n"
        + aEx.getMessage()
        + "\n\nAsk your administrator to correct the file. Refused are, among others: invalid JSON,"
        + " content after the JSON value, a key repeated inside one object (a JSON tool such as jq"
        + " does not report it), an invalid $policy, and a locked setting with a value of the wrong"
        + " type (see ADMIN.md).";
  }

  /** Refuses to start: logs the reason, tells the user, exits with {@link #EXIT_ADMIN_CONFIG}. */
  private static void refuseStart(AdminConfigException aEx) {
    String text = adminConfigRefusal(aEx);
    log.log(Level.ERROR, "{0}", text);
    // A headless start still logs the refusal and exits, without showing a dialog.
    if (!GraphicsEnvironment.isHeadless()) {
      JOptionPane.showMessageDialog(null, text, "Ralsania Data Browser", JOptionPane.ERROR_MESSAGE);
    }
    // This exit code is distinct from EXIT_START_FAILED, so a launcher can tell a refused
    // configuration from a crash.
    System.exit(EXIT_ADMIN_CONFIG);
  }

  /**
   * @param args files or directories to open at startup
   */
  public static void main(String[] args) {
    UncaughtExceptionReporter.install();

    // The instance listener starts first, so a second launch can hand its arguments to an already
    // running instance before any heavy initialisation.
    InstanceListener listener =
        InstanceListener.start(args, InstanceListener.defaultDeps(AppConfig::userDirectory, ViewerMain::activeFrame));
    registerPlatformOpenHandler(listener);

    // Warm up the drive mappings early.
    DriveMaps.application().warmUp();

    // Install the rotating log file handler before the configuration is initialized.
    RotatingFileHandler.installIfConfigured();

    // Fail fast on an administrator configuration that cannot be used.
    try {
      // AdminConfigException is handled before the splash opens, so a refused start shows no
      // splash.
      AppConfig.initialize();
      UiExtensions.applyDeclarations(AppConfig.get());
    } catch (AdminConfigException ex) {
      refuseStart(ex);
      return;
    }

    StartupProgress progress = SplashAnimator.startIfShown();

    // Log which user configuration was applied.
    log.log(
        Level.INFO,
        "{0}",
        userSettingsLine(
            System.getProperty(USER_CONFIG_APPLIED_PROPERTY),
            System.getProperty(USER_CONFIG_CANDIDATES_PROPERTY)));

    log.log(Level.INFO, "Single instance: {0}", listener.outcome());

    // The warning needs the application directory, which is resolved and cached here if it was not
    // yet.
    warnIfRetiredPropertiesFile(getApplicationDirectory());

    try {
      prepareStartup(progress);
    } catch (RuntimeException | Error ex) {
      // Close the splash before the failure propagates.
      progress.abort();
      throw ex;
    }

    // startInAWT runs on the EDT through AWTExecutor.E, since it builds Swing components.
    CompletableFuture<ViewerRootPane> future = CompletableFuture.supplyAsync(() -> startInAWT(progress), AWTExecutor.E);
    AsyncSupport.fireAndForget(
        future
            .thenAcceptAsync(
                vrp -> {
                  try {
                    // The sink is set before the command-line paths are opened, both on the EDT,
                    // so forwarded paths and initial paths go through the same route.
                    listener.setOpenSink(paths -> openFromOs(vrp, paths));
                    openFromOs(vrp, pathArguments(args, Path.of(System.getProperty("user.dir", "."))));
                  } catch (Exception ex) {
                    log.log(Level.ERROR, ex.getMessage(), ex);
                  }
                },
                AWTExecutor.E)
            .whenComplete(
                (v, ex) -> {
                  // This covers failures from startInAWT and from the stage above it. Those inside
                  // the try block are already logged and do not reach this point.
                  if (ex != null) {
                    onStartupFailed(ex, progress);
                  }
                }));
  }

  /** How the application leaves the process; replaced by tests, which must not exit. */
  private static volatile java.util.function.IntConsumer exitHook = System::exit;
  /** Where the start failure reaches a human; replaced by tests, which must not show dialogs. */
  private static volatile Consumer<String> startFailureReporter = ViewerMain::showStartFailure;

  /** Replaces the exit seam. Production never calls this; the tests do. */
  static void setExitHook(java.util.function.@Nullable IntConsumer aHook) {
    // Passing null restores System.exit.
    exitHook = aHook != null ? aHook : System::exit;
  }

  /** Marks the main window shown without showing one; production does this in the queued AWT task. */
  static void setMainWindowShownForTest(boolean aShown) {
    mainWindowShown = aShown;
  }

  /** Replaces the seam that reaches the human; production never calls this, the tests do. */
  static void setStartFailureReporter(@Nullable Consumer<String> aReporter) {
    // Passing null restores the dialog reporter.
    startFailureReporter = aReporter != null ? aReporter : ViewerMain::showStartFailure;
  }

  /** The words in the dialog for a start that could not complete. */
  static String startFailureText(Throwable aFailure) {
    // Dependent stages wrap the failure in a CompletionException; its cause tells what failed.
    Throwable cause =
        aFailure instanceof java.util.concurrent.CompletionException && aFailure.getCause() != null
            ? aFailure.getCause()
            : aFailure;
    // The cause's toString includes its class name, so even a failure without a message says what
    // was thrown.
    return "The Ralsania Data Browser could not start.\n\n"
        + cause
        + "\n\nThe log file names the cause. The application exits now.";
  }

  /**
   * Handles a failed start. Before the main window is shown it closes the splash, logs and reports
   * the failure and exits with {@link #EXIT_START_FAILED}; once the window is shown it only logs
   * the failure and shows a notification.
   */
  static void onStartupFailed(Throwable aFailure, StartupProgress aProgress) {
    // This flag is written on the EDT and read here, possibly from another thread. That is why it
    // is volatile.
    if (mainWindowShown) {
      log.log(Level.ERROR, "A start-up step failed after the main window was shown: " + aFailure.getMessage(), aFailure);
      net.ralsania.dataviewer.ui.notification.NotificationManager.reportError("A start-up step failed", aFailure);
      return;
    }
    // The exit path: the splash is of no use anymore.
    aProgress.abort();
    log.log(Level.ERROR, "Application startup failed: " + aFailure.getMessage(), aFailure);
    try {
      startFailureReporter.accept(startFailureText(aFailure));
    } catch (RuntimeException ex) {
      // A failing report must not prevent the exit.
      log.log(Level.ERROR, "The start failure could not be shown.", ex);
    }
    // The exit goes through the hook, so tests can run this path without ending the JVM.
    exitHook.accept(EXIT_START_FAILED);
  }

  /** Shows the start failure in a dialog on the EDT; does nothing when headless. */
  private static void showStartFailure(String aText) {
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    Runnable show =
        () -> JOptionPane.showMessageDialog(null, aText, "Ralsania Data Browser", JOptionPane.ERROR_MESSAGE);
    // On the EDT the dialog is shown directly, because invokeAndWait would throw when called from
    // the EDT.
    if (SwingUtilities.isEventDispatchThread()) {
      show.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(show);
    } catch (InterruptedException ex) {
      // The interrupt flag is restored, and the caller continues to exit without the dialog.
      Thread.currentThread().interrupt();
    } catch (java.lang.reflect.InvocationTargetException ex) {
      log.log(Level.ERROR, "The start failure dialog failed.", ex);
    }
  }
}
