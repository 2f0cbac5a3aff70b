package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerMain;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.dictionary.DictionaryManagerForm;
import net.ralsania.dataviewer.ui.dictionary.DictionaryStoreSelection;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.PageRequest;
import net.ralsania.dataviewer.ui.settings.SettingsAction;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.SettingsView;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.settings.StoreLocationStore;
import net.ralsania.dataviewer.ui.settings.ValueField;

import org.jspecify.annotations.Nullable;

/**
 * <b>CDISC Dictionaries</b>. The dictionary store location as a field, with a
 * {@link DictionaryManagerForm} embedded in the page once the dictionary types and the store's
 * installed versions have been read in the background. The install action places its button on
 * the page through {@link Page#placeAction(SettingsAction, JButton)}. A page request can name the
 * store a check used; when it differs from the saved one, the page offers to use it.
 *
 * @see DictionaryManagerForm
 * @see DictionaryStoreSelection
 */
public final class DictionariesGroup extends AbstractSettingsGroup {

  /** The group's identifier. */
  public static final String ID = "validation.dictionaries";

  /** The id of the install action. */
  public static final String ACTION_INSTALL = "dictionaries.install";

  private final Supplier<@Nullable String> unavailable;
  private final Backend backend;

  private @Nullable Page page;

  /**
   * Creates the group over an unavailability reason and the dictionary backend behind the page.
   *
   * @param aUnavailable supplies the reason the dictionaries cannot be managed, or {@code null}
   *     when they can
   * @param aBackend the dictionary backend
   */
  public DictionariesGroup(Supplier<@Nullable String> aUnavailable, Backend aBackend) {
    super(ID, "validation", "CDISC Dictionaries", 2);
    unavailable = aUnavailable;
    backend = aBackend;
  }

  /**
   * The group over the pane's controller and the connection's data table manager.
   *
   * @param aPane the viewer's root pane
   * @return the group
   */
  public static DictionariesGroup installed(ViewerRootPane aPane) {
    ViewerRootPaneController controller = aPane.getController();
    // The unavailability reason is asked of the controller each time, so it follows the current
    // state rather than the state at creation.
    return new DictionariesGroup(controller::dictionariesUnavailableReason, new Backend() {
      /** The manager of the current connection, looked up at each use. */
      private IDataTableManager manager() {
        // Looked up at each call so a changed connection is used rather than the one present when
        // the group was built.
        return ViewerRootPane.getConnection().getManager();
      }

      @Override
      public List<DictionaryType> types() {
        return manager().getDictionaryTypes();
      }

      @Override
      public Map<String, String> selectedVersions(Path aStore) {
        return manager().getDictionarySelectedVersions(aStore);
      }

      @Override
      public CompletableFuture<Map<String, List<DictionaryInstallation>>> installations(Path aStore) {
        // The manager is fixed before going off-thread so the background read uses the connection
        // current at the call.
        IDataTableManager m = manager();
        return CompletableFuture.supplyAsync(
            () -> ViewerRootPaneController.dictionaryInstallations(m, m.getDictionaryTypes(), aStore),
            aPane.getExecutor());
      }

      @Override
      public void install(Path aStore, DictionaryManagerForm aForm, @Nullable Runnable aAfterInstall) {
        Options options = aForm.getOptions();
        controller.installDictionaries(manager(), aForm.types(), aStore, options,
            aForm.requests(options.skipInstalled()), aForm.reinstallTypes(), aAfterInstall);
      }
    });
  }

  /**
   * The store the engine reads as text: the configured one when the environment or a property names
   * one, else the default resolved against the application directory when there is one.
   *
   * @return the location text
   */
  public static String defaultStoreText() {
    Path configured = DictionaryStoreLocator.configuredStore();
    if (configured != null) {
      return configured.toString();
    }
    File appDir = ViewerMain.getApplicationDirectory();
    return DictionaryStoreLocator.defaultStore(appDir != null ? appDir.toPath() : null).toString();
  }

  @Override
  public List<SettingsField<?>> fields(SettingsContext aContext) {
    // A non-blank COREJ_DICTIONARIES_DIR is reported as the source of the location.
    AppConfig cfg = aContext.config();
    StoreLocationStore store = new StoreLocationStore(cfg.dictionariesDir, DictionaryStoreSelection::parse,
        DictionaryStoreSelection::applyStore,
        () -> Optional.ofNullable(System.getenv("COREJ_DICTIONARIES_DIR")).filter(v -> !v.isBlank())
            .map(s -> "Set by environment variable COREJ_DICTIONARIES_DIR"),
        DictionariesGroup::defaultStoreText);
    return List.of(
        new ValueField<>("coreCheck.dictionariesDir", "Store directory", FieldKind.LOCATION, store, aContext.edt()));
  }

  @Override
  public List<SettingsAction> actions() {
    return List.of(new SettingsAction(ACTION_INSTALL, "Install…",
        "Installs the ticked dictionaries into the store.", () -> {
          String u = unavailable.get();
          if (u != null)
            return u;
          // The page is read once into a local so the check and the call see the same page.
          Page p = page;
          return p != null ? p.installUnavailableReason() : "The page is not built.";
        }, this::runInstall));
  }

  private void runInstall() {
    Page p = page;
    if (p != null)
      p.runInstall();
  }

  @SuppressWarnings("unchecked")
  @Override
  public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
    // Drop the previous page before building the new one.
    page = null;
    page = new Page((ValueField<String>) (ValueField<?>) aFields.get(0), aContext, backend, unavailable);
    return page;
  }

  /**
   * The dictionary operations behind the page.
   */
  public interface Backend {

    /** The known dictionary types. */
    List<DictionaryType> types();

    /** The selected versions in the store, per type key. */
    Map<String, String> selectedVersions(Path aStore);

    /** The installations in the store, per type key. */
    CompletableFuture<Map<String, List<DictionaryInstallation>>> installations(Path aStore);

    /**
     * Installs the form's ticked dictionaries into the store.
     *
     * @param aStore the store
     * @param aForm the embedded form (read for the options, the reinstall types, the requests)
     * @param aAfterInstall the callback run after the install, or {@code null}
     */
    void install(Path aStore, DictionaryManagerForm aForm, @Nullable Runnable aAfterInstall);
  }

  /** The page: the location row, the offer row and the embedded form, built after a background load. */
  static final class Page implements SettingsPage {

    private final PageForm layout = new PageForm();
    private final ValueField<String> location;
    private final Backend backend;

    private final JPanel formHolder = new JPanel(new BorderLayout());
    private final JLabel loading = new JLabel("Reading the dictionary store…");
    private final JPanel offer;
    private final JLabel offerText = new JLabel();
    private final JPanel actionSlot = new JPanel(new BorderLayout());

    /** The embedded form, or {@code null} until the background load completes. */
    private @Nullable DictionaryManagerForm form;
    /** The callback to run after a successful install, or {@code null}. */
    private @Nullable Runnable afterSuccess;

    Page(ValueField<String> aLocation, SettingsContext aContext, Backend aBackend,
        Supplier<@Nullable String> aUnavailable) {
      location = aLocation;
      backend = aBackend;

      // The location field as the top row, the offer row under the field column, then the
      // loading label / the embedded form, the placed action button at the end.
      JTextField field = new JTextField(40);
      FieldBinder.bind(field, aLocation);
      String unavailable = aUnavailable.get();
      if (unavailable != null)
        layout.note(unavailable);
      layout.row(new FieldRow(aLocation, field, null));
      JButton use = new JButton("Use this store");
      use.setName("dictionaries.useOffered");
      offer = PageForm.inline(offerText, use);
      offer.setVisible(false);
      use.addActionListener(event -> {
        // The offered path is kept on the panel as a client property by accept; the button only
        // edits the field, and the saved location changes on Save.
        Object t = offer.getClientProperty("target");
        if (t != null)
          aLocation.edit(t.toString());
        offer.setVisible(false);
      });
      layout.addInFieldColumn(offer);
      formHolder.add(loading, BorderLayout.NORTH);
      layout.add(formHolder);
      actionSlot.setOpaque(false);
      layout.add(actionSlot);

      // When the dictionaries cannot be managed, the background load never starts and the label
      // shows the reason instead.
      if (unavailable == null)
        load(aContext);
      else
        loading.setText(unavailable);

      // Rebinds the form to the saved location whenever the field changes.
      aLocation.addListener(field1 -> followLocation());
    }

    /** Reads the types and store state off the EDT, then builds the form on the AWT thread. */
    private void load(SettingsContext aContext) {
      // A location that does not parse gives a null store; the load then reads no selected
      // versions and the form gets a null store.
      Path store = DictionaryStoreSelection.parse(location.saved());
      Executor worker = aContext.pane() != null ? aContext.pane().getExecutor() : ForkJoinPool.commonPool();
      AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
        List<DictionaryType> types = backend.types();
        // With no store, the installed versions are an empty map instead of a read from the
        // backend.
        Map<String, String> installed = store == null ? Map.of() : backend.selectedVersions(store);
        return new State(types, installed);
      }, worker).whenCompleteAsync((state, ex) -> {
        formHolder.removeAll();
        if (ex == null && state != null) {
          DictionaryManagerForm f = new DictionaryManagerForm(state.types(), state.installed(),
              store != null ? store : Path.of(defaultStoreText()), FileSystems.getDefault(),
              backend::selectedVersions);
          f.setInstallations(Map.of(), backend::installations);
          f.setReadinessListener(Page::actionsChanged);
          form = f;
          formHolder.add(f, BorderLayout.CENTER);
          f.setStore(store);
        } else {
          loading.setText("Could not read the dictionary store: "
              + (ex != null ? ex.getMessage() : "no answer"));
          formHolder.add(loading, BorderLayout.NORTH);
        }
        formHolder.revalidate();
        formHolder.repaint();
        // Install readiness depends on the form existing, so the view's actions are refreshed once
        // it is built or has failed.
        actionsChanged();
      }, AWTExecutor.E));
    }

    /** The snapshot of the background load. */
    private record State(List<DictionaryType> types, Map<String, String> installed) {}

    /** Rebinds the form to the field's saved location. */
    private void followLocation() {
      DictionaryManagerForm f = form;
      if (f != null)
        f.setStore(DictionaryStoreSelection.parse(location.saved()));
    }

    @Nullable String installUnavailableReason() {
      DictionaryManagerForm f = form;
      if (f == null)
        return "Reading the dictionary store…";
      return f.installUnavailableReason();
    }

    /** Runs the ticked install against the saved location; a real install then runs the held callback once. */
    void runInstall() {
      DictionaryManagerForm f = form;
      // The install goes to the saved location, not the one being edited; an unparsable location
      // or a form still loading does nothing.
      Path store = DictionaryStoreSelection.parse(location.saved());
      if (f == null || store == null)
        return;
      Options options = f.getOptions();
      // The dry-run flag is taken before the install starts, so a later change of options does not
      // decide whether the callback runs.
      boolean dry = options.dryRun();
      backend.install(store, f, () -> {
        f.refreshInstalledColumn();
        Runnable after = afterSuccess;
        // The held callback runs at most once, and only after a real install; a dry run only
        // refreshes the installed column.
        if (after != null && !dry) {
          afterSuccess = null;
          after.run();
        }
      });
    }

    private static void actionsChanged() {
      SettingsView view = SettingsViewSupport.current();
      if (view != null)
        view.updateActions();
    }

    @Override
    public boolean placeAction(SettingsAction aAction, JButton aButton) {
      if (!ACTION_INSTALL.equals(aAction.id()))
        return false;
      // Only the install action is placed on the page; false hands any other action back to the
      // default placement.
      actionSlot.add(aButton, BorderLayout.WEST);
      return true;
    }

    @Override
    public void accept(PageRequest aRequest) {
      afterSuccess = aRequest.afterSuccess();
      Object target = aRequest.target();
      // The target can be a Path or text; anything else, or text that does not parse, makes no
      // offer.
      Path judged = target instanceof Path p ? p
          : target instanceof String s ? DictionaryStoreSelection.parse(s) : null;
      Path saved = DictionaryStoreSelection.parse(location.saved());
      // Paths are compared absolute and normalized, so "./store" and the same directory written in
      // full count as equal and make no offer.
      if (judged != null
          && (saved == null || !judged.toAbsolutePath().normalize().equals(saved.toAbsolutePath().normalize()))) {
        offerText.setText("The check used store " + judged + ".");
        offer.putClientProperty("target", judged.toAbsolutePath().toString());
        offer.setVisible(true);
      } else
        offer.setVisible(false);
    }

    @Override
    public void afterSave(Set<SettingsField<?>> aWritten) {
      followLocation();
    }

    @Override
    public void left() {
      // Leaving the page drops the held callback, so an install run on a later visit does not fire
      // a request already abandoned.
      afterSuccess = null;
      offer.setVisible(false);
    }

    @Override
    public JComponent component() {
      return layout.component();
    }

    /** The embedded form, for tests, or {@code null} before the load completes. */
    @Nullable DictionaryManagerForm form() {
      return form;
    }

    /** The offer row, for tests. */
    JPanel offer() {
      return offer;
    }

    /** The held install callback, for tests. */
    @Nullable Runnable afterSuccess() {
      return afterSuccess;
    }
  }
}
