package net.ralsania.dataviewer.ext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;

import net.ralsania.config.AdminConfigException;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.splash.StartupProgress;

import org.jspecify.annotations.Nullable;

/// Discovers the [UiExtension] providers, installs each one into the pane's [ExtensionRegistry] and registers the views
/// they contribute with [ViewRegistry].
///
/// A provider that fails to load, to report its availability or to install is logged and recorded, and the other
/// extensions keep loading.
public final class UiExtensions {

  private static final System.Logger LOGGER = System.getLogger(UiExtensions.class.getName());

  /// A found provider whose extension could not be loaded still needs a key to report it under.
  public record Discovered(@Nullable UiExtension extension, Availability availability, String providerName) {

    /// The extension's id, or the provider's name when the provider would not load.
    /// @return the id
    public String id() {
      return this.extension != null ? this.extension.id() : this.providerName;
    }

    /// The extension's name, or the provider's name when the provider would not load.
    /// @return the name
    public String name() {
      return this.extension != null ? this.extension.name() : this.providerName;
    }

    /// The extension's version, or `""` when the provider would not load.
    /// @return the version
    public String version() {
      return this.extension != null ? this.extension.version() : "";
    }

  }

  private static final Object LOCK = new Object();

  private static @Nullable List<Discovered> discovered;

  private static @Nullable String productVersion;

  private static boolean viewsRegistered;

  private UiExtensions() {
  }

  /// The ui extensions found on the application's classpath, each with its availability checked, discovered once and cached
  /// for the application's lifetime. Discovery and the availability check run when this is first asked for.
  /// @return the discovered extensions
  public static List<Discovered> discovered() {
    synchronized (LOCK) {
      // Discovery runs under the lock, so concurrent first callers see one list and providers are
      // instantiated only once.
      List<Discovered> d = UiExtensions.discovered;
      if (d == null) {
        d = UiExtensions.discover(UiExtension.class.getClassLoader());
        UiExtensions.discovered = d;
      }
      return d;
    }
  }

  /// A broken provider must not take down the others, and it must be reported rather than left to surface as a vague error
  /// under an unknown name.
  static List<Discovered> discover(@Nullable ClassLoader aLoader) {
    List<Discovered> res = new ArrayList<>();
    Iterator<ServiceLoader.Provider<UiExtension>> it = ServiceLoader.load(UiExtension.class, aLoader).stream().iterator();
    /* A stuck loader repeats the same failure forever, so stop once a failure occurs with no progress */
    String lastFailure = null;
    // The cap of 1000 iterations bounds discovery even if the stuck-loader check never fires, for
    // example when failures alternate between two messages.
    for (int i = 0; i < 1_000; i++) {
      String name = "?";
      try {
        if (!it.hasNext()) {
          break;
        }
        ServiceLoader.Provider<UiExtension> p = it.next();
        // The name is set before get() so a failure in the constructor or factory is reported
        // under the provider's class name rather than "?".
        name = p.type().getName();
        UiExtension e = p.get();
        Availability a = UiExtensions.availabilityOf(e);
        // The extension's own id becomes the provider name, so a later record of this entry never
        // falls back to the service file's text.
        res.add(new Discovered(e, a, e.id()));
        lastFailure = null;
      }
      catch (ServiceConfigurationError | LinkageError | RuntimeException ex) {
        String reason = UiExtensions.describe(ex);
        // A failure counts as stuck only when no provider type was reached and the summary equals
        // the previous one, so two distinct providers failing the same way are both reported.
        boolean stuck = "?".equals(name) && reason.equals(lastFailure);
        // A failure after the type was known clears the memory, because the iterator evidently
        // advanced past that provider.
        lastFailure = "?".equals(name) ? reason : null;
        /* When the failure came before the provider's type was known, its name is taken from the loader's message */
        if ("?".equals(name)) {
          name = UiExtensions.providerNamedIn(ex.getMessage());
        }
        /* Reporting it would claim the same provider failed again and again */
        if (stuck) {
          UiExtensions.LOGGER.log(System.Logger.Level.INFO, "The extension service file is unusable past {0}.", name);
          break;
        }
        UiExtensions.LOGGER.log(System.Logger.Level.INFO, "The extension provider {0} could not be loaded: {1}", name, reason);
        res.add(new Discovered(null, Availability.unavailable(reason), name));
      }
    }
    // Unloadable providers and those whose order() throws sort last with Integer.MAX_VALUE; ties
    // are broken by id so the result is stable across runs.
    res.sort(Comparator.comparingInt((Discovered d) -> UiExtensions.orderOf(d)).thenComparing(Discovered::id));
    // The copy is unmodifiable, so the cached list handed out by discovered() cannot be altered by
    // callers.
    return List.copyOf(res);
  }

  /// Summarizes a failure and up to four of its causes on one line.
  private static String describe(Throwable aFailure) {
    StringBuilder sb = new StringBuilder();
    Throwable t = aFailure;
    // The loop stops after five throwables, which also ends a cause chain that loops back on
    // itself.
    for (int i = 0; t != null && i < 5; i++, t = t.getCause()) {
      if (i > 0) {
        sb.append("; caused by ");
      }
      sb.append(t.getClass().getSimpleName());
      if (t.getMessage() != null) {
        sb.append(": ").append(t.getMessage());
      }
    }
    return sb.toString();
  }

  private static final Pattern PROVIDER_IN_MESSAGE = Pattern
      .compile("Provider (\\S+) (?:not found|could not be instantiated)");

  private static String providerNamedIn(@Nullable String aMessage) {
    if (aMessage == null) {
      // "?" here matches the placeholder used in discover, so a provider without a message keeps
      // counting toward the stuck check.
      return "?";
    }
    Matcher m = UiExtensions.PROVIDER_IN_MESSAGE.matcher(aMessage);
    // When the loader's message does not name a provider, the whole message stands in as the name,
    // so the report still carries something readable.
    return m.find() ? m.group(1) : aMessage;
  }

  /// A provider whose order cannot be read is logged and treated as last.
  private static int orderOf(Discovered aDiscovered) {
    UiExtension e = aDiscovered.extension();
    if (e == null) {
      return Integer.MAX_VALUE;
    }
    try {
      return e.order();
    }
    catch (RuntimeException | LinkageError ex) {
      UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension {0} failed to give its order.", aDiscovered.providerName(), ex);
      return Integer.MAX_VALUE;
    }
  }

  private static Availability availabilityOf(UiExtension aExtension) {
    try {
      return aExtension.availability();
    }
    catch (RuntimeException | LinkageError ex) {
      /* A probe that throws cannot say the prerequisite is present, so the extension is reported unavailable */
      UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension {0} failed its availability check.", aExtension.id(), ex);
      return Availability.unavailable("The availability check failed: " + ex);
    }
  }

  /// Discovers, availability-checks and installs every extension into `aPane`, logging the outcome of each.
  ///
  /// The on/off switches are read from `AppConfig`, which must already be initialized.
  /// @param aPane the root pane to install into
  /// @param aContext the context handed to each extension
  public static void installInto(ViewerRootPane aPane, ExtensionContext aContext) {
    List<Discovered> found = UiExtensions.discovered();
    AppConfig cfg = AppConfig.get();
    // The migration runs before the switches are read, so the disabled set below sees keys in
    // their current form.
    cfg.migrateExtensionsDisabled(UiExtensions.configKeysById(found));
    UiExtensions.install(found, UiExtensions.disabledIds(found, cfg), aPane.getExtensions(), aContext);
  }

  /// The state of the extension with `aId`: absent, not available, switched off or on.
  /// @param aId the extension id
  /// @return its state
  public static ExtensionContext.State stateOf(String aId) {
    List<Discovered> found = UiExtensions.discovered();
    return UiExtensions.stateOf(aId, found, UiExtensions.disabledIds(found, AppConfig.get()));
  }

  static ExtensionContext.State stateOf(String aId, List<Discovered> aDiscovered, Set<String> aDisabled) {
    Discovered found = null;
    for (Discovered d : aDiscovered) {
      if (aId.equals(d.id())) {
        found = d;
        break;
      }
    }
    if (found == null) {
      return ExtensionContext.State.ABSENT;
    }
    UiExtension e = found.extension();
    // The key check mirrors install, so an extension with a malformed key reports NOT_AVAILABLE
    // rather than ENABLED even though it loaded.
    if (e != null && found.availability().present() && UiExtensions.keyProblem(e) == null) {
      // A duplicate config key is not considered here, so such an extension reads ENABLED or
      // DISABLED although install records it FAILED.
      return aDisabled.contains(aId) ? ExtensionContext.State.DISABLED : ExtensionContext.State.ENABLED;
    }
    return ExtensionContext.State.NOT_AVAILABLE;
  }

  /// The view kinds declared by every discovered extension, whether or not it is installed.
  /// @return the declared view kinds, sorted
  public static Set<String> declaredViewKinds() {
    return UiExtensions.declaredViewKinds(UiExtensions.discovered());
  }

  static Set<String> declaredViewKinds(List<Discovered> aDiscovered) {
    Set<String> res = new TreeSet<>();
    for (Discovered d : aDiscovered) {
      UiExtension e = d.extension();
      if (e == null) {
        continue;
      }
      try {
        // Unlike registration, declared kinds include unavailable, switched-off and duplicate-key
        // extensions, so the registry knows every kind that could exist.
        res.addAll(e.viewKinds());
      }
      catch (RuntimeException | LinkageError ex) {
        UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension {0} failed to declare its views.", d.id(), ex);
      }
    }
    return res;
  }

  /// Registers the views of every installable extension with [ViewRegistry], once per application run.
  public static void registerViews() {
    synchronized (LOCK) {
      if (UiExtensions.viewsRegistered) {
        return;
      }
      // The flag is set inside the lock but the registration runs outside it, so a second caller
      // returns at once even while the first is still registering.
      UiExtensions.viewsRegistered = true;
    }
    UiExtensions.registerViewsNow();
  }

  /**
   * Lets tests run registration again in the same JVM; the registry itself keeps whatever was
   * registered before.
   */
  static void resetViewRegistrationForTest() {
    synchronized (LOCK) {
      UiExtensions.viewsRegistered = false;
    }
  }

  private static void registerViewsNow() {
    List<Discovered> found = UiExtensions.discovered();
    ViewRegistry registry = ViewRegistry.get();
    /* A kind that is already registered keeps its first factory */
    UiExtensions.registerViews(found, UiExtensions.disabledIds(found, AppConfig.get()), (kind, factory) -> {
      // With extensions in sorted order, the lowest-ordered extension wins a shared kind, and a
      // kind registered elsewhere beforehand is never replaced.
      if (!registry.isRegistered(kind)) {
        registry.register(kind, factory);
      }
    });
    // Kinds are declared after registration, including those of extensions that registered nothing
    // this run.
    registry.declareKinds(UiExtensions.declaredViewKinds(found));
  }

  static void registerViews(List<Discovered> aDiscovered, Set<String> aDisabled, ViewRegistrar aRegistrar) {
    Map<String, String> duplicates = UiExtensions.duplicateKeyHolders(aDiscovered);
    for (Discovered d : aDiscovered) {
      UiExtension e = d.extension();
      // The same rules as install decide which extensions contribute views, so a view never
      // appears for an extension that was not installed.
      if (e == null || !UiExtensions.installable(d, aDisabled, duplicates)) {
        continue;
      }
      try {
        e.registerViews(aRegistrar);
      }
      catch (RuntimeException | LinkageError ex) {
        UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension " + d.id() + " failed to register its views.", ex);
      }
    }
  }

  private static boolean installable(Discovered aDiscovered, Set<String> aDisabled, Map<String, String> aDuplicateKeyHolders) {
    UiExtension e = aDiscovered.extension();
    return e != null && aDiscovered.availability().present() && UiExtensions.keyProblem(e) == null
        && !aDuplicateKeyHolders.containsKey(e.id()) && !aDisabled.contains(e.id());
  }

  /// The product version, read once from `version.properties`. A blank value, or a placeholder the build did not fill in,
  /// gives the development value.
  /// @return the version, or its development value
  public static String productVersion() {
    synchronized (LOCK) {
      String v = UiExtensions.productVersion;
      if (v == null) {
        v = UiExtensions.readProductVersion();
        UiExtensions.productVersion = v;
      }
      return v;
    }
  }

  private static String readProductVersion() {
    try (InputStream in = UiExtensions.class.getResourceAsStream("/version.properties")) {
      if (in != null) {
        Properties p = new Properties();
        p.load(in);
        String v = p.getProperty("version", "");
        /* An unfiltered build leaves the literal behind, which would read as a version number */
        if (!v.isBlank() && !v.startsWith("${")) {
          return v;
        }
      }
    }
    catch (IOException ex) {
      UiExtensions.LOGGER.log(System.Logger.Level.DEBUG, "version.properties is unreadable", ex);
    }
    return "development";
  }

  /// The keys the switches are stored under, indexed by the owning extension's id. An extension whose [UiExtension.configKey]
  /// does not match [#KEY_GRAMMAR] is left out, exactly as in [#install].
  /// @param aDiscovered the discovered extensions
  /// @return the config key keyed by id, in discovery order
  static Map<String, String> configKeysById(List<Discovered> aDiscovered) {
    Map<String, String> res = new LinkedHashMap<>();
    for (Discovered d : aDiscovered) {
      UiExtension e = d.extension();
      /* A key that is not a valid property name stops the discovered extension being installed, logged once in `install` */
      if (e != null && UiExtensions.keyProblem(e) == null) {
        res.put(e.id(), e.configKey());
      }
    }
    return res;
  }

  /// Grammar a config key must satisfy to become a configuration property name.
  public static final Pattern KEY_GRAMMAR = Pattern.compile("[A-Za-z0-9_]+");

  /// The config keys declared by the discovered ui extensions, keyed by id.
  /// @return the config key keyed by id, in discovery order
  public static Map<String, String> configKeysById() {
    return UiExtensions.configKeysById(UiExtensions.discovered());
  }

  /// The reason for rejecting an extension's config key, which becomes a config property name and is therefore held to
  /// [#KEY_GRAMMAR].
  /// @param aExtension the discovered ui extension
  /// @return the rejection reason, or `null` when the key is well formed
  static @Nullable String keyProblem(UiExtension aExtension) {
    String key;
    try {
      key = aExtension.configKey();
    }
    catch (RuntimeException | LinkageError ex) {
      // A LinkageError from configKey() is reported like any other failure of the call.
      return "its configKey() failed: " + ex;
    }
    if (key == null || !UiExtensions.KEY_GRAMMAR.matcher(key).matches()) {
      // A null key shows as "null" in the message.
      return "its config key \"" + key + "\" does not match " + UiExtensions.KEY_GRAMMAR.pattern();
    }
    return null;
  }

  /// The ids whose extensions should not be installed: those whose on/off switch reads off in `aCfg`.
  /// @param aDiscovered the discovered extensions
  /// @param aCfg the application configuration holding the switches
  /// @return the ids of the switched-off extensions
  static Set<String> disabledIds(List<Discovered> aDiscovered, AppConfig aCfg) {
    Set<String> res = new java.util.TreeSet<>();
    for (Map.Entry<String, String> e : UiExtensions.configKeysById(aDiscovered).entrySet()) {
      // Only extensions with a well-formed key can be switched off; others never appear in the
      // disabled set.
      if (!aCfg.isExtensionEnabled(e.getValue())) {
        res.add(e.getKey());
      }
    }
    return res;
  }

  /// Installs every discovered extension into `aRegistry` and records the outcome of each. An extension whose key is
  /// malformed or already taken by another extension is not installed and is recorded `FAILED`.
  static void install(List<Discovered> aDiscovered, Set<String> aDisabled, ExtensionRegistry aRegistry, ExtensionContext aContext) {
    Map<String, String> duplicates = UiExtensions.duplicateKeyHolders(aDiscovered);
    for (Discovered d : aDiscovered) {
      UiExtension e = d.extension();
      // A provider that would not load is also recorded UNAVAILABLE, under its provider name, but
      // only loaded extensions are logged here since discover already logged the load failure.
      if (e == null || !d.availability().present()) {
        if (e != null) {
          UiExtensions.LOGGER.log(System.Logger.Level.INFO, "The extension {0} is not available: {1}", e.id(), d.availability()
              .reason());
        }
        aRegistry.record(new ExtensionState(d.id(), d.name(), d.version(), ExtensionState.Status.UNAVAILABLE, d.availability()
            .reason()), Set.of());
        continue;
      }
      String keyProblem = UiExtensions.keyProblem(e);
      // The first holder of a key in discovery order keeps it; every later extension with the same
      // key is refused with the holder named.
      if (keyProblem == null && duplicates.containsKey(e.id())) {
        keyProblem = "its config key \"" + e.configKey() + "\" is taken by the extension " + duplicates.get(e.id());
      }
      if (keyProblem != null) {
        UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension {0} is not installed: {1}", e.id(), keyProblem);
        aRegistry.record(new ExtensionState(e.id(), e.name(), e.version(), ExtensionState.Status.FAILED, "Not installed: " + keyProblem),
            Set.of());
        continue;
      }
      // Switched-off is checked after key problems, so a malformed or duplicate key is reported
      // FAILED even when the switch is off.
      if (aDisabled.contains(e.id())) {
        UiExtensions.LOGGER.log(System.Logger.Level.INFO, "The extension {0} is switched off.", e.id());
        aRegistry.record(new ExtensionState(e.id(), e.name(), e.version(), ExtensionState.Status.DISABLED,
            "Switched off in Edit \u25B8 Settings \u25B8 Extensions"), Set.of());
        continue;
      }
      try {
        StagingContext staged = new StagingContext(aContext);
        e.install(staged);
        // Commit runs only after install returns normally; if a staged contribution throws during
        // commit, earlier ones stay applied and the extension is recorded FAILED.
        staged.commit();
        aRegistry.record(
            new ExtensionState(e.id(), e.name(), e.version(), ExtensionState.Status.INSTALLED, ""),
            e.uriSchemes());
        UiExtensions.LOGGER.log(System.Logger.Level.INFO, "Extension {0} {1} installed.", e.id(), e.version());
      }
      catch (RuntimeException | LinkageError ex) {
        /* The contributions staged by a failing install are never committed */
        UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension " + d.id() + " failed to install.", ex);
        aRegistry.record(new ExtensionState(d.id(), d.name(), d.version(), ExtensionState.Status.FAILED, "Failed to install: " + ex),
            Set.of());
      }
    }
    // The summary covers every discovered provider, since each path above records exactly one
    // state.
    aRegistry.logSummary();
  }

  /// Maps each available extension whose config key is already held by an earlier one to the id of that holder.
  static Map<String, String> duplicateKeyHolders(List<Discovered> aDiscovered) {
    Map<String, String> keyHolders = new HashMap<>();
    Map<String, String> res = new HashMap<>();
    for (Discovered d : aDiscovered) {
      UiExtension e = d.extension();
      // Unavailable and malformed-key extensions never claim a key, so they cannot block a later
      // extension that uses the same key.
      if (e == null || !d.availability().present() || UiExtensions.keyProblem(e) != null) {
        continue;
      }
      // A HashMap is safe for the holder lookup because the input list is already sorted, making
      // "earlier" mean earlier in discovery order.
      String holder = keyHolders.putIfAbsent(e.configKey(), e.id());
      if (holder != null) {
        res.put(e.id(), holder);
      }
    }
    return res;
  }

  /// Collects each discovered extension's config paths and not-lockable paths, lets it declare its settings, and applies
  /// the declarations together with the extensions' config keys to `aConfig`.
  /// @param aConfig the configuration to declare against
  /// @throws AdminConfigException when the configuration rejects the declarations
  public static void applyDeclarations(AppConfig aConfig) throws AdminConfigException {
    List<Discovered> found = UiExtensions.discovered();
    Set<String> paths = new java.util.TreeSet<>();
    Set<String> notLockable = new java.util.TreeSet<>();
    for (Discovered d : found) {
      UiExtension e = d.extension();
      if (e == null) {
        continue;
      }
      try {
        // All three calls share one try, so a failure in configPaths() also skips that extension's
        // declareConfig, while paths already added stay.
        paths.addAll(e.configPaths());
        notLockable.addAll(e.notLockablePaths());
        e.declareConfig(aConfig);
      }
      catch (RuntimeException | LinkageError ex) {
        /* One that fails stops nobody else's settings from loading */
        UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension {0} failed to declare its settings.", d.id(), ex);
      }
    }
    /* The keys of optional extensions are declared even when those extensions are absent */
    aConfig.applyExtensionDeclarations(UiExtensions.withOptionalKeys(UiExtensions.configKeysById(found)), paths, notLockable);
  }

  /// The config keys of extensions that may or may not be shipped, by id.
  static final Map<String, String> OPTIONAL_EXTENSION_KEYS = Map.of("ralsania-databrowser-ai", "ai");

  /// Adds each optional key that no discovered extension already uses, so it is never declared twice.
  /// @param aKeysById the config keys of the discovered extensions, by id
  /// @return the discovered keys plus the missing optional ones
  static Map<String, String> withOptionalKeys(Map<String, String> aKeysById) {
    Map<String, String> res = new LinkedHashMap<>(aKeysById);
    for (Map.Entry<String, String> e : UiExtensions.OPTIONAL_EXTENSION_KEYS.entrySet()) {
      // The check is by key value, so an optional key already used by a discovered extension under
      // another id is not added again.
      if (!res.containsValue(e.getValue())) {
        // putIfAbsent keeps a discovered extension's entry when it has the optional id but a
        // different key.
        res.putIfAbsent(e.getKey(), e.getValue());
      }
    }
    return res;
  }

  /// Hands each installed extension its start hook once the application has opened. An extension that is not installed is
  /// skipped.
  /// @param aPane the root pane the extensions are installed into
  /// @param aProgress the progress reporter the extensions fill in
  public static void onApplicationStarted(ViewerRootPane aPane, StartupProgress aProgress) {
    ExtensionRegistry reg = aPane.getExtensions();
    for (Discovered d : UiExtensions.discovered()) {
      UiExtension e = d.extension();
      // Only extensions the registry reports installed get the hook; the order follows the
      // discovery sort.
      if (e == null || !reg.isInstalled(d.id())) {
        continue;
      }
      try {
        e.onApplicationStarted(aPane, aProgress);
      }
      catch (RuntimeException | LinkageError ex) {
        UiExtensions.LOGGER.log(System.Logger.Level.WARNING, "The extension " + d.id() + " failed to start.", ex);
      }
    }
  }

  /// Holds back an extension's actions and hooks until its install returns, then replays them into the target context.
  private static final class StagingContext implements ExtensionContext {

    private final ExtensionContext target;

    /// Nothing reaches the target until the install returns, so a failing one contributes nothing.
    private final List<Runnable> staged = new ArrayList<>();

    StagingContext(ExtensionContext aTarget) {
      this.target = aTarget;
    }

    @Override
    public ViewerRootPane pane() {
      return this.target.pane();
    }

    @Override
    public ViewerRootPaneController controller() {
      return this.target.controller();
    }

    @Override
    public Action addAction(String aSlot, Action aAction, Feature... aFeatures) {
      this.staged.add(() -> this.target.addAction(aSlot, aAction, aFeatures));
      // The action is returned at once even though the target has not seen it yet, so the
      // extension can keep and configure it during install.
      return aAction;
    }

    @Override
    public <H> void addHook(Class<H> aType, H aHook) {
      this.staged.add(() -> this.target.addHook(aType, aHook));
    }

    @Override
    public State extensionState(String aId) {
      // State queries pass straight through, since they contribute nothing that would need
      // undoing.
      return this.target.extensionState(aId);
    }

    void commit() {
      for (Runnable r : this.staged) {
        r.run();
      }
    }

  }
}
