package net.ralsania.dataviewer.ui.libview;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.Tier;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.ValidationReportProviderFactory;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ext.LibraryOpenHook;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ssl.TrustOperation;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractViewController;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.beans.CoreCheckHistoryMigration;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.filechooser.NioPathFilter;
import net.ralsania.dataviewer.ui.notification.Notification;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.osopen.LibraryNames;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.report.ReportViewParts;
import net.ralsania.dataviewer.ui.support.CoreCheckUiSupport;
import net.ralsania.dataviewer.ui.support.UpdateViewUiSupport;
import net.ralsania.dataviewer.ui.tableview.ReloadOptions;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.UriPickerField;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Controller for the library view.
 */
public class LibraryViewController extends AbstractViewController<LibraryView> {

  private static final System.Logger LOGGER = System.getLogger(LibraryViewController.class.getName());

  private static final String MSG_NO_LIBRARY_SELECTED = "No library selected!";
  private static final String MSG_NOT_POSSIBLE = "Not possible!";
  private static final String MSG_NO_DEFINE_LIBRARY =
      "The selected library is not a define.xml library.";
  private static final String MSG_USER_SELECTED_FILE = "User selected file \"{0}\".";
  private static final String MSG_OPEN_LIBRARY_FAILED = "Open Library Failed";
  private static final String MSG_NO_FILE_SELECTED = "No file selected!";
  private static final String MSG_NO_DATASET_SELECTED = "No data set selected in the library tree.";
  /** Title of the coreJ check dialog and its options. */
  private static final String TITLE_CORE_CHECK = "Check Using coreJ";
  /** Wrap width (in columns) of the offer dialogs' text. */
  private static final int OFFER_COLUMNS = 70;
  /** Title of the Define-XML conformance dialog. */
  private static final String TITLE_DEFINE_CHECK = "Validate Define-XML";
  /** Metadata-store offers declined this session, by problem text. */
  private static final Set<String> STORE_SEED_DECLINED = ConcurrentHashMap.newKeySet();
  /** Whether the dictionary-install offer has been declined this session. */
  private static final AtomicBoolean DICTIONARY_OFFER_DECLINED = new AtomicBoolean();

  /**
   * Constructor.
   *
   * @param aView The view.
   */
  public LibraryViewController(LibraryView aView) {
    super(aView);
  }

  /**
   * Returns the library tree associated with the view.
   *
   * @return The library tree.
   */
  public LibraryTree getLibraryTree() {
    return getView().getTree();
  }

  /**
   * Returns the currently selected library in the library tree (walks up from the selected node
   * until the first library is reached).
   *
   * @return The currently selected library or {@code null}.
   */
  public @Nullable IDataTableLibraryRef getSelectedLibrary() {
    LibraryTree tree = getLibraryTree();
    int row = tree.getSelectedRow();
    TreePath path = tree.getPathForRow(row);
    while (path != null) {
      Object lpc = ((CachingNode) path.getLastPathComponent()).getBean();
      // The walk climbs from the selected node towards the root, so a member or column selection
      // still finds its library.
      if (lpc instanceof IDataTableLibraryRef lib) return lib;
      path = path.getParentPath();
    }
    return null;
  }

  /**
   * Returns the currently selected library member in the library tree (only checks the selected
   * item).
   *
   * @return The currently selected library member or {@code null}.
   */
  public @Nullable ILibraryMemberRef getSelectedLibraryMember() {
    return getSelectedLibraryMember(false);
  }

  /**
   * Returns the currently selected library member in the library tree.
   *
   * @param aSupportChilds If {@code true} then the parents of the selected node are searched too.
   * @return The library member or {@code null}.
   */
  public @Nullable ILibraryMemberRef getSelectedLibraryMember(boolean aSupportChilds) {
    LibraryTree tree = getLibraryTree();
    int row = tree.getSelectedRow();
    TreePath path = tree.getPathForRow(row);
    while (path != null) {
      Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
      if (bean instanceof ILibraryMemberRef lm) return lm;
      // Without child support only the selected node counts; its parents are not searched.
      if (!aSupportChilds) return null;
      path = path.getParentPath();
    }
    return null;
  }

  /**
   * Returns the currently selected column in the library tree.
   *
   * @return The column or {@code null}.
   */
  public @Nullable DataTableColumnMeta getSelectedColumn() {
    LibraryTree tree = getLibraryTree();
    int row = tree.getSelectedRow();
    TreePath path = tree.getPathForRow(row);
    if (path == null) return null;
    Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
    if (bean instanceof DataTableColumnMeta col) return col;
    return null;
  }

  /** Open the currently selected table in an editor view. */
  public void openSelectedTableInEditor() {
    ILibraryMemberRef member = getSelectedLibraryMember();
    if (member == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              "Open in Editor failed",
              MSG_NO_DATASET_SELECTED);
      return;
    }
    ViewerRootPane vrp = getViewerRootPane();
    vrp.addTableInEditor(member);
  }

  /** Open the selected library member in a DataTable. */
  public void openSelectedMember() {
    ILibraryMemberRef member = getSelectedLibraryMember();
    if (member == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              "Open failed",
              MSG_NO_DATASET_SELECTED);
      return;
    }
    ViewerRootPane vrp = getViewerRootPane();
    vrp.addTable(member, null, true);
  }

  /**
   * Open the selected library member with its open options. A library-open extension that takes
   * over the open wins first; otherwise the member is opened by the viewer.
   */
  public void openSelectedMemberWithProperties() {
    ILibraryMemberRef member = getSelectedLibraryMember();
    if (member == null) {
      NotificationManager.getInstance()
          .show(NotificationSeverity.ERROR, "Open failed", MSG_NO_DATASET_SELECTED);
      return;
    }
    ViewerRootPane vrp = getViewerRootPane();
    for (LibraryOpenHook h : vrp.getExtensions().libraryHooks()) {
      // The first hook that takes over ends the loop; the viewer opens the member only when no
      // hook answers.
      if (ExtensionRegistry.hookAnswers(() -> h.openMemberWithOptions(vrp, member))) return;
    }
    vrp.addTable(member, null, false);
  }

  /** User wants to open a library from its URL. */
  public void openLibraryFromURL() {
    LOGGER.log(System.Logger.Level.INFO, "Received request to open a library from URL.");
    ViewerRootPaneController appCtl = getAppController();
    appCtl.ensureNotBusy();
    UriPickerField picker = new UriPickerField("URI:", true, true);
    IConnection con = ViewerRootPane.getConnection();
    IDataTableManager dtm = con.getManager();
    List<FileInfo> fis = dtm.getSupportedDataLibraryInfos();
    FileInfo combined = FileInfo.createCombined(fis, null);
    List<FileInfo> withCombined = new ArrayList<>(fis.size() + 1);
    withCombined.add(combined);
    withCombined.addAll(fis);
    picker.setFileInfos(withCombined, combined);
    SimpleDialog sd = new SimpleDialog(getView(), picker, SimpleDialog.DialogOption.OK_CANCEL);
    sd.setTitle("Enter the URL to open as Library");
    sd.pack();
    sd.lockAsMinimumSize();
    SimpleDialog.ResultOption res = sd.askUser();
    if (res != SimpleDialog.ResultOption.OK) {
      setStatusText("User aborted to open a library from a URL.");
      return;
    }
    URI uri = picker.getSelectedUri();
    if (uri == null) {
      setStatusText("No URI provided.");
      return;
    }
    final FileInfo fi = picker.getSelectedFileInfo();
    // The combined entry means "no explicit type": the manager auto-detects.
    FileInfo usedFi = (fi == combined) ? null : fi;
    try {
      appCtl.openURI(uri, FileType.LIBRARY, usedFi);
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_OPEN_LIBRARY_FAILED, ex.getMessage(), ex);
      setStatusText(ex.getMessage());
    }
  }

  /** User wants to open a library file. */
  public void openLibraryFile() {
    LOGGER.log(System.Logger.Level.INFO, "Received request to open a library file");
    ViewerRootPaneController appCtl = getAppController();
    appCtl.ensureNotBusy();
    try {
      IConnection con = ViewerRootPane.getConnection();
      IDataTableManager dtm = con.getManager();
      List<FileInfo> fis = dtm.getSupportedDataLibraryInfos();
      FileSystem fs = con.getPrimrayFileSystem();
      NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
      Path curDir = appCtl.getCurrentDirectory(fs);
      if (curDir != null) fch.navigateTo(curDir);
      int res = fch.showOpenDialog(getView());
      // Any result other than 0 is treated as a cancel.
      if (res != 0) {
        LOGGER.log(System.Logger.Level.INFO, "User canceled file open action.");
        setStatusText("User canceled.");
        return;
      }
      Path f = fch.getSelectedPath();
      if (f == null) {
        LOGGER.log(System.Logger.Level.ERROR, MSG_NO_FILE_SELECTED);
        return;
      }
      LOGGER.log(System.Logger.Level.INFO, MSG_USER_SELECTED_FILE, f.toAbsolutePath().toString());
      appCtl.setCurrentDirectory(fch.getCurrentDirectory());
      FileInfo fi = (fch.getSelectedFilter() instanceof NioPathFilter npf) ? npf.getFileInfo() : null;
      // The chosen filter's type wins; the file name is the fallback when the filter names no
      // type.
      if (fi == null) fi = FileInfo.findByFileName(f.getFileName().toString(), fis);
      if (fi == null) {
        String msg = "Cannot determine library type for \""
            + f.getFileName() + "\". Please choose a File Type explicitly.";
        LOGGER.log(System.Logger.Level.WARNING, msg);
        setStatusText(msg);
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_OPEN_LIBRARY_FAILED, msg, null);
        return;
      }
      openLibrary(f.toUri(), fi);
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_OPEN_LIBRARY_FAILED, ex.getMessage(), ex);
      setStatusText("ERROR: " + ex.getMessage());
    }
  }

  /** Select a folder and open it as a directory library. */
  public void openFolderLibrary() {
    LOGGER.log(System.Logger.Level.INFO, "Received request to open a folder library");
    ViewerRootPaneController appCtl = getAppController();
    try {
      appCtl.ensureNotBusy();
      IConnection con = ViewerRootPane.getConnection();
      FileSystem fs = con.getPrimrayFileSystem();
      NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, null, new DefaultIconProvider());
      Path curDir = appCtl.getCurrentDirectory(fs);
      if (curDir != null) fch.navigateTo(curDir);
      fch.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
      int res = fch.showOpenDialog(getView());
      if (res != 0) {
        LOGGER.log(System.Logger.Level.INFO, "User canceled open action.");
        setStatusText("User canceled.");
        return;
      }
      Path f = fch.getSelectedPath();
      if (f == null) {
        LOGGER.log(System.Logger.Level.ERROR, MSG_NO_FILE_SELECTED);
        return;
      }
      LOGGER.log(System.Logger.Level.INFO, MSG_USER_SELECTED_FILE, f.toAbsolutePath().toString());
      curDir = fch.getCurrentDirectory();
      appCtl.setCurrentDirectory(curDir);
      openLibrary(f.toUri(), null, null, derivedFolderName(f));
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open Folder Failed", ex.getMessage(), ex);
      setStatusText("ERROR: " + ex.getMessage());
    }
  }

  /**
   * Test if the given URI and file info can be opened as library with the selected manager.
   *
   * @param aUri The URI of the supposed library.
   * @param aFileInfo The file info that describes the library file.
   * @return {@code true} if this can be opened as library with current manager.
   */
  public boolean isSupportedAsLibrary(URI aUri, FileInfo aFileInfo) {
    IConnection con = ViewerRootPane.getConnection();
    IDataTableManager dtm = con.getManager();
    return dtm.isSupportedAsLibrary(aUri, aFileInfo);
  }

  /**
   * Open a library with the specified URI and file info.
   *
   * @param aUri The URI
   * @param aFileInfo The file info - can be {@code null}.
   */
  public void openLibrary(final URI aUri, final @Nullable FileInfo aFileInfo) {
    openLibrary(aUri, aFileInfo, null);
  }

  /**
   * Name a folder is opened under: its file name (or the whole path when it has none),
   * disambiguated against the libraries already open.
   */
  private String derivedFolderName(Path aFolder) {
    List<String> names = new ArrayList<>();
    for (IDataTableLibraryRef lib : view.getTreeModel().getLibraries()) names.add(lib.getName());
    Path name = aFolder.getFileName();
    return LibraryNames.derive(name != null ? name.toString() : aFolder.toString(), names);
  }

  /**
   * Open a folder as library under a caller-chosen name. The property prompt is skipped when every
   * property has a default. The returned future completes with the library held by the tree (an
   * already open one when the folder is open), exceptionally on failure, and with a
   * {@link CancellationException} when the user cancels.
   */
  public CompletableFuture<IDataTableLibraryRef> openFolderLibrary(
      URI aFolder, String aName) {
    ViewerRootPane vrp = getViewerRootPane();
    Map<String, String> preset = Map.of("Library Name", aName);
    CompletableFuture<IDataTableLibraryRef> result = new CompletableFuture<>();
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
            () -> {
              requireSupportedLibrary(aFolder, null);
              return fetchLibraryProviderProperties(aFolder, null);
            },
            vrp.getExecutor())
        .thenApplyAsync(
            props -> allHaveDefaults(props)
                ? ViewerRootPane.matchProperties(props, preset)
                : showPropertyDialog(props, preset),
            AWTExecutor.E)
        .thenApplyAsync(
            props -> props == null ? null : loadLibraryWithProblems(aFolder, null, props),
            vrp.getExecutor())
        .thenAcceptAsync(
            res -> {
              if (res != null) {
                result.complete(handleLibraryLoaded(
                    res.lib(), null, res.properties(), res.problems()));
              } else {
                setStatusText("Open canceled by user.");
                result.completeExceptionally(new CancellationException("cancelled"));
              }
            },
            AWTExecutor.E)
        .exceptionallyAsync(
            ex -> {
              // The caller's future fails first, then the usual error handling runs.
              result.completeExceptionally(ex);
              return handleAsyncError(ex);
            },
            AWTExecutor.E));
    return result;
  }

  /**
   * Whether every listed property has a default and depends on no other property, so the property
   * prompt can be skipped. A {@code null} list counts as all defaulted.
   */
  static boolean allHaveDefaults(@Nullable List<Property> aProps) {
    if (aProps == null) return true;
    for (Property p : aProps) {
      // A property that depends on another needs the prompt even with a default, since its value
      // may follow from the other one.
      if (p.defaultValue() == null
          || (p.dependsOn() != null && !p.dependsOn().isEmpty())) return false;
    }
    return true;
  }

  /** Relist the members of an open library; nothing happens when it is not open. */
  public CompletableFuture<Void> relistLibrary(IDataTableLibraryRef aLibrary) {
    CachingNode node = findLibraryNode(aLibrary.getUri());
    if (node == null) return CompletableFuture.completedFuture(null);
    // A failed listing completes normally with null, so callers need no error handling for it.
    return view.getTreeModel().listChildNodes(node).exceptionally(e -> null);
  }

  /**
   * Open a library with the specified URI, file info and preset property values. With preset
   * values no property prompt is shown; they are matched to the provider's properties by name.
   *
   * @param aUri The URI
   * @param aFileInfo The file info - can be {@code null}.
   * @param aPresetProperties Property name → value injections; values for unknown names are
   *     ignored. Can be {@code null}, in which case the property prompt appears.
   */
  public void openLibrary(
      final URI aUri,
      final @Nullable FileInfo aFileInfo,
      final @Nullable Map<String, String> aPresetProperties) {
    openLibrary(aUri, aFileInfo, aPresetProperties, null);
  }

  /**
   * Open a library with the specified URI, file info, preset property values, and a suggested
   * library name. Without preset values the property prompt appears, its {@code Library Name}
   * entry pre-filled with the suggested name.
   *
   * @param aUri The URI
   * @param aFileInfo The file info - can be {@code null}.
   * @param aPresetProperties Property name → value injections; values for unknown names are
   *     ignored. Can be {@code null} — in which case the prompt appears.
   * @param aLibName The library name to suggest. Can be {@code null}.
   */
  public void openLibrary(
      final URI aUri,
      final @Nullable FileInfo aFileInfo,
      final @Nullable Map<String, String> aPresetProperties,
      final @Nullable String aLibName) {
    openLibrary(aUri, aFileInfo, aPresetProperties, aLibName, null);
  }

  /**
   * Open a library. {@code aFailureHint}, when non-{@code null}, is appended to the error
   * notification of a failure of this open.
   */
  private void openLibrary(
      final URI aUri,
      final @Nullable FileInfo aFileInfo,
      final @Nullable Map<String, String> aPresetProperties,
      final @Nullable String aLibName,
      final @Nullable String aFailureHint) {
    ViewerRootPane vrp = getViewerRootPane();
    // a database library not signed in asks for the password first and then runs this open again
    if (!vrp.getExtensions().ensureConnected(vrp, aUri,
        () -> openLibrary(aUri, aFileInfo, aPresetProperties, aLibName, aFailureHint))) return;
    UpdateViewUiSupport uuis = new UpdateViewUiSupport(vrp);
    uuis.setBlocked(true);
    uuis.setAbortable(false);
    uuis.setStatusText("Opening " + aUri.toString());
    // The TLS trust operation stays open across the whole chain; every completion or error path
    // must close it, hence the callback.
    TrustOperation trust = TlsTrust.beginOperation(aUri);
    Runnable unblock = () -> {
      uuis.setBlocked(false);
      uuis.close();
    };
    try {
      openLibraryChain(aUri, aFileInfo, aPresetProperties, aLibName, aFailureHint, vrp,
          () -> trust.closeAfter(unblock));
    } catch (RuntimeException ex) {
      // Reached only when building the chain throws synchronously; the stages never ran, so their
      // end callback will not close the operation.
      trust.closeAfter(unblock); // the chain never started, so close here
      handleAsyncError(ex, null, aFailureHint, aUri.toString());
    }
  }

  /**
   * The asynchronous chain of {@code openLibrary} above: support check and property fetch off the
   * EDT, the property prompt on it, the load off it again, and the result handling on it.
   * {@code aEnd} runs once the chain is done, after success or error handling.
   */
  private void openLibraryChain(
      final URI aUri,
      final @Nullable FileInfo aFileInfo,
      final @Nullable Map<String, String> aPresetProperties,
      final @Nullable String aLibName,
      final @Nullable String aFailureHint,
      ViewerRootPane vrp,
      Runnable aEnd) {
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
            () -> {
              requireSupportedLibrary(aUri, aFileInfo);
              return fetchLibraryProviderProperties(aUri, aFileInfo);
            },
            vrp.getExecutor())
        .thenApplyAsync(
            props -> {
              if (aPresetProperties != null) {
                return ViewerRootPane.matchProperties(props, aPresetProperties);
              }
              Map<String, String> init = CDT.isBlankOrNull(aLibName)
                  ? null
                  : Map.of("Library Name", aLibName);
              return showPropertyDialog(props, init);
            },
            AWTExecutor.E)
        .thenApplyAsync(
            props -> props == null ? null : loadLibraryWithProblems(aUri, aFileInfo, props),
            vrp.getExecutor())
        .thenAcceptAsync(
            res -> {
              if (res != null) {
                handleLibraryLoaded(res.lib(), aFileInfo, res.properties(), res.problems());
              } else setStatusText("Open canceled by user.");
            },
            AWTExecutor.E)
        .exceptionallyAsync(
            ex -> handleAsyncError(
                ex,
                // a retry runs the whole open again
                () -> openLibrary(aUri, aFileInfo, aPresetProperties, aLibName, aFailureHint),
                aFailureHint, aUri.toString()),
            AWTExecutor.E)
        .whenCompleteAsync((v, e) -> aEnd.run(), AWTExecutor.E));
  }

  /**
   * Open the attached format of the selected column.
   */
  public void openAttachedFormat() {
    DataTableColumnMeta col = getSelectedColumn();
    if (col == null) {
     NotificationManager.getInstance()
          .show(
              NotificationSeverity.WARNING,
              "Not a column",
              "The selected element is not a column.");
      return;
    }
    DataValueType fmtValType = col.getType();
    if (CDT.isBlankOrNull(col.getDisplayFormat())) {
      NotificationManager.getInstance().show(
          NotificationSeverity.WARNING,
          "No format",
          "The selected column has no format defined.");
      return;
    }
    String fmtName = Objects.requireNonNull(col.getDisplayFormat());
    ILibraryMemberRef mem = getSelectedLibraryMember(true);
    if (mem == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              "Not in data set",
              "The selected element is not in a data set.");
      return;
    }
    IFormatRef fmt = null;
    String memberUri = mem.getUri();
    // Prefer the format of an already open table of this member.
    IDataTableRef openTbl = (memberUri == null) ? null :
        ViewerRootPane.getFor(getView()).stream()
            .flatMap(ViewerRootPane::getAllTableViews)
            .map(TableView::getDataTable)
            .filter(t -> t != null && memberUri.equals(t.getUri()))
            .findFirst().orElse(null);
    if (openTbl != null) {
      try {
        fmt = openTbl.getManager().getFormat(openTbl, col.getName());
      } catch (IOException ex) {
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Error fetching format",
            "Can't fetch format for selected column from open member.", ex);
        return;
      }
    }
    if (fmt == null) {
      IDataTableLibraryRef lib = getSelectedLibrary();
      if (lib == null) {
        NotificationManager.getInstance()
            .show(
                NotificationSeverity.ERROR,
                "Not in library",
                "The selected element is not in a library.");
        return;
      }
      try {
        IFormatCatalogRef fc = lib.getManager().getFormatCatalog(lib);
        if (fc != null) fmt = lib.getManager().getFormat(fc, fmtName, fmtValType);
      } catch (IOException ex) {
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Error fetching format",
            "Can not fetch format for selected column.", ex);
        return;
      }
    }
    if (fmt != null) {
      Optional<ViewerRootPane> ovrp = ViewerRootPane.getFor(getView());
      if (ovrp.isEmpty()) {
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Internal error", "Internal Error!");
        return;
      }
      ovrp.get().addTable(fmt);
    } else
      NotificationManager.getInstance().show(
          NotificationSeverity.WARNING,
          "No format",
          "Can't find the format for selected column.");
  }

  /**
   * The result of the open chain: the loaded library, the property values it was opened with, and
   * the load problems the manager reported. Problems do not fail the open, so they travel with the
   * result instead of through the error path.
   */
  private record LibraryLoadResult(
      IDataTableLibraryRef lib, Map<Property, String> properties, List<String> problems) {}

  /**
   * The file info and properties each library was opened with, keyed by URI, replayed by refresh
   * and member reloads. Kept in memory only.
   */
  private final Map<String, ReloadOptions> libraryOpenOptions = new ConcurrentHashMap<>();

  /**
   * The reload options for a member: the recorded library options plus the member's own values.
   * Without a recorded library entry only the member's values are used.
   *
   * @param aLibraryUri URI of the member's library, or {@code null}.
   * @param aMemberProperties The member's own values.
   * @return The options for the member reload.
   */
  public ReloadOptions reloadOptionsFor(
      @Nullable String aLibraryUri, Map<Property, String> aMemberProperties) {
    ReloadOptions library = aLibraryUri != null ? libraryOpenOptions.get(aLibraryUri) : null;
    return library != null
        ? new ReloadOptions(
            library.libraryFileInfo(), library.libraryProperties(), aMemberProperties)
        : new ReloadOptions(null, Map.of(), aMemberProperties);
  }

  /** The blocking open (run on the viewer's executor): loads the library, then its load problems. */
  private LibraryLoadResult loadLibraryWithProblems(
      URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) {
    IDataTableLibraryRef lib = loadLibrary(aUri, aFileInfo, aProperties);
    return new LibraryLoadResult(lib, aProperties, loadProblemsOf(lib));
  }

  /**
   * The load problems a freshly loaded library reports, e.g. linked metadata or a validation
   * report that failed to load. A manager that cannot be asked yields a single problem entry
   * instead of failing the open.
   */
  static List<String> loadProblemsOf(IDataTableLibraryRef aLibrary) {
    try {
      // Copied so the result does not depend on later changes to the manager's list.
      return List.copyOf(aLibrary.getManager().getLibraryLoadProblems(aLibrary));
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.WARNING,
          "Could not ask whether the linked metadata / report of "
              + aLibrary.getName() + " loaded: " + ex.getMessage(), ex);
      return List.of("Could not ask whether the linked metadata / report loaded: "
          + ex.getMessage());
    }
  }

  /**
   * Surface a library's load problems as warning notifications, one per entry, titled with the
   * library's name.
   */
  public static void showLoadProblems(
      String aLibraryName, List<String> aProblems, Consumer<Notification> aSink) {
    for (String problem : aProblems) {
      aSink.accept(Notification.builder()
          .severity(NotificationSeverity.WARNING)
          .title("Library " + aLibraryName + " opened with problems")
          .text(problem)
          .build());
    }
  }

  /** Fetch the library provider properties. */
  private List<Property> fetchLibraryProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
    IConnection con = ViewerRootPane.getConnection();
    IDataTableManager dtm = con.getManager();
    return dtm.getLibraryProviderProperties(aUri, aFileInfo);
  }

  /**
   * Collect library provider property values from the user. Without any property (including
   * {@code null}) nothing is asked and an empty map is returned; {@code null} when the user
   * cancels. {@code aInitialValues} pre-fill the dialog.
   */
  private @Nullable Map<Property, String> showPropertyDialog(
      List<Property> aProps, @Nullable Map<String, String> aInitialValues) {
    if (aProps == null || aProps.isEmpty()) return Collections.emptyMap();
    IConnection con = ViewerRootPane.getConnection();
    FileSystem fs = con.getPrimrayFileSystem();
    PropertyPanel propPanel = new PropertyPanel(aProps, fs, aInitialValues);
    SimpleDialog sd = new SimpleDialog(getView(), propPanel, SimpleDialog.DialogOption.OK_CANCEL);
    sd.setTitle("Library Provider Properties");
    sd.lockAsMinimumSize();
    SimpleDialog.ResultOption result = sd.askUser();
    if (result != SimpleDialog.ResultOption.OK) return null;
    return propPanel.getPropertyValues();
  }

  /** Open a library (blocking, for use inside a task). */
  private IDataTableLibraryRef loadLibrary(URI aUri, @Nullable FileInfo aFileInfo,
      Map<Property, String> aProperties) {
    try {
      IConnection con = ViewerRootPane.getConnection();
      IDataTableManager dtm = con.getManager();
      return dtm.getLibraryRef(aUri, aFileInfo, aProperties, null);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** Post-open flow: show the load problems, admit, record, history, status, select. */
  private IDataTableLibraryRef handleLibraryLoaded(
      IDataTableLibraryRef aLib, @Nullable FileInfo aFileInfo,
      Map<Property, String> aProperties, List<String> aProblems) {
    showLoadProblems(aLib.getName(), aProblems, NotificationManager.getInstance()::show);
    LibraryTreeModel.Admission a = admit(aLib);
    IDataTableLibraryRef held = a.held();
    // Only a newly admitted library gets its open options recorded (see recordOpenOptions).
    recordOpenOptions(a, aFileInfo, aProperties);
    // Add to recent-files/open-path history.
    var vrp = getViewerRootPane();
    vrp.addRecentFile(
        aLib.getUri(),
        aLib.getName(),
        FileType.LIBRARY,
        aFileInfo,
        ViewerRootPane.toNameMap(aProperties));
    vrp.addPathHistoryEntry(aLib.getUri(), aLib.getName(), aFileInfo, FileType.LIBRARY);
    setStatusText(
        a.added()
            ? "Library %s opened from %s".formatted(held.getName(), held.getUri())
            : "Library %s is already open.".formatted(held.getName()));
    // Select the library's row
    ListSelectionModel lsm = view.getTree().getSelectionModel();
    // The admission's path is used, so an already open library's existing row is selected rather
    // than a new one.
    int row = view.getTree().getRowForPath(a.path());
    lsm.clearSelection();
    lsm.addSelectionInterval(row, row);
    view.getTree().scrollRowToVisible(row);
    return held;
  }

  /** Shared handler of failures inside the asynchronous chains. */
  private @Nullable Void handleAsyncError(Throwable ex) {
    return handleAsyncError(ex, null);
  }

  private @Nullable Void handleAsyncError(Throwable ex, @Nullable Runnable aRetry) {
    return handleAsyncError(ex, aRetry, null, null);
  }

  private @Nullable Void handleAsyncError(
      Throwable ex, @Nullable Runnable aRetry, @Nullable String aHint, @Nullable String aUri) {
    // When an extension handles the error, nothing is logged or shown here.
    if (getViewerRootPane().getExtensions().handleOpenError(
        getViewerRootPane(), null, ex, aUri, aRetry, null)) return null;
    // The extensions get the wrapped error; the user is shown its cause.
    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
    LOGGER.log(System.Logger.Level.ERROR, cause.getMessage(), cause);
    setStatusText(cause.getMessage());
    NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Library Error",
        aHint == null ? cause.getMessage() : cause.getMessage() + "\n\n" + aHint, cause);
    return null;
  }

  /**
   * Programmatically add a library to the viewer's library tree.
   *
   * <p>If the library is already represented in the viewer then the existing library is shown
   * instead of a new one added.
   *
   * @param aLibrary The library.
   * @return The tree path of the library's node.
   */
  public @Nullable TreePath addLibrary(IDataTableLibraryRef aLibrary) {
    return addLibrary(aLibrary, null, Map.of());
  }

  /**
   * Programmatically add a library to the viewer's library tree, recording the options it was
   * opened with (reload replay, see {@link #reloadOptionsFor}).
   *
   * <p>If the library is already represented in the viewer the existing entry is kept and nothing
   * is recorded.
   *
   * @param aLibrary The library.
   * @param aFileInfo The file info the library was opened with — can be {@code null}.
   * @param aProperties The option values the library was opened with.
   * @return The tree path of the library's node.
   */
  public @Nullable TreePath addLibrary(IDataTableLibraryRef aLibrary, @Nullable FileInfo aFileInfo,
      Map<Property, String> aProperties) {
    LibraryTreeModel.Admission a = admit(aLibrary);
    recordOpenOptions(a, aFileInfo, aProperties);
    return a.path();
  }

  /**
   * Record the options a newly admitted library was opened with, under its URI. No-op for an
   * already represented library or a URI-less ref.
   */
  private void recordOpenOptions(
      LibraryTreeModel.Admission aAdmission,
      @Nullable FileInfo aFileInfo,
      Map<Property, String> aProperties) {
    String heldUri = aAdmission.held().getUri();
    // A duplicate admission records nothing, so the options of the first open stay in effect for
    // refresh and member reloads.
    if (aAdmission.added() && heldUri != null) {
      libraryOpenOptions.put(
          heldUri, new ReloadOptions(aFileInfo, aProperties, Map.of()));
    }
  }

  /**
   * Admit a library ref into the tree and show it. A duplicate ref of an already open library is
   * released on the viewer's executor.
   */
  private LibraryTreeModel.Admission admit(IDataTableLibraryRef aLibrary) {
    LibraryView lv = getView();
    LibraryTreeModel.Admission a = lv.getTreeModel().admitLibrary(aLibrary);
    // Only a distinct ref that lost to an already held one is released; when the tree returns the
    // same instance, releasing it would close the library being shown.
    if (!a.added() && a.held() != aLibrary) releaseDuplicate(aLibrary);
    TreePath path = a.path();
    LibraryTree lt = lv.getTree();
    lt.expandPath(path);
    lt.scrollPathToVisible(path);
    return a;
  }

  /** Off-EDT release of a never-admitted duplicate ref; see admit(). */
  private void releaseDuplicate(IDataTableLibraryRef aDuplicate) {
    Runnable release = () -> {
      try {
        aDuplicate.getManager().releaseLibraryRef(aDuplicate);
      } catch (IOException | RuntimeException ex) {
        logDuplicateReleaseFailure(aDuplicate, ex);
      }
    };
    try {
      // The release may block on I/O, so it is moved off the EDT; a rejected submission is logged
      // rather than thrown, since the open itself has already succeeded.
      AsyncSupport.fireAndForget(
          CompletableFuture.runAsync(release, getViewerRootPane().getExecutor()));
    } catch (RejectedExecutionException ex) {
      logDuplicateReleaseFailure(aDuplicate, ex);
    }
  }

  private static void logDuplicateReleaseFailure(
      IDataTableLibraryRef aDuplicate, Exception aEx) {
    LOGGER.log(
        System.Logger.Level.WARNING,
        "Releasing the duplicate ref of library {0} failed: {1}",
        aDuplicate.getName(),
        aEx.toString());
  }

  /** Rename the selected library (when its manager supports renaming). */
  public void renameLibrary() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) return;
    IDataTableManager mgr = lib.getManager();
    if (!FeatureGate.isSupported(mgr, Feature.LIBRARY_RENAME)) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.INFO,
              "Rename not supported",
              "This library's manager does not support renaming."
          );
      return;
    }
    LibraryView lv = getView();
    LibraryPropertyPanel lpp = new LibraryPropertyPanel(lib.getName(), lib.getLabel());
    SimpleDialog sd = new SimpleDialog(lv, lpp, SimpleDialog.DialogOption.OK_CANCEL);
    sd.setTitle("Rename Library");
    sd.lockAsMinimumSize();
    SimpleDialog.ResultOption res = sd.askUser();
    if (res != SimpleDialog.ResultOption.OK) return;
    try {
      mgr.renameLibrary(lib, lpp.getLibraryName(), lpp.getLibraryLabel());
    } catch (IOException | RuntimeException ex) {
      NotificationManager.getInstance().show(
          NotificationSeverity.ERROR, "Rename failed",
          ex.getMessage() != null ? ex.getMessage() : ex.toString());
      return;
    }
    // let the tree re-render the library's node
    lv.getTreeModel().fireLibraryChanged(lib);
  }

  /** Attach a validation report to the selected library. */
  public void addValidationReport() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    Path curDir = getCurrentDirectory();
    IConnection con = ViewerRootPane.getConnection();
    FileSystem fs = con.getPrimrayFileSystem();
    ValidationReportProviderFactory vpf = ValidationReportProviderFactory.getFactory();
    List<FileInfo> fis = vpf.getFileInfos();
    NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
    if (curDir != null) fch.navigateTo(curDir);
    int res = fch.showOpenDialog(getView());
    if (res != 0) {
      LOGGER.log(System.Logger.Level.INFO, "User canceled file open action.");
      setStatusText("User canceled.");
      return;
    }
    Path f = fch.getSelectedPath();
    if (f == null) {
      LOGGER.log(System.Logger.Level.ERROR, MSG_NO_FILE_SELECTED);
      return;
    }
    LOGGER.log(System.Logger.Level.INFO, MSG_USER_SELECTED_FILE, f.toAbsolutePath().toString());
    getAppController().setCurrentDirectory(fch.getCurrentDirectory());
    ViewerRootPane vrp = getViewerRootPane();
    AsyncSupport.fireAndForget(CompletableFuture.runAsync(() -> attachReport(lib, f), vrp.getExecutor())
        .thenRunAsync(() -> handleReportAttached(lib), AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** Blocking attach of the picked report file (for use inside a task). */
  private void attachReport(IDataTableLibraryRef aLib, Path aFile) {
    try {
      aLib.getManager().attachReport(aLib, aFile.toUri(), null);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** Post-attach flow: tree refresh and close of stale report views. */
  private void handleReportAttached(IDataTableLibraryRef aLib) {
    Object root = view.getTreeModel().getRoot();
    CachingNode libNode = view.getTreeModel().getChildForBean(root, aLib);
    if (libNode != null) view.getTreeModel().updateChildNodes(libNode);
    // A report view of the previous run shows old contents; the next "Show Report" opens a fresh
    // view instead.
    int stale = getViewerRootPane().closeReportViewsForLibrary(aLib);
    setStatusText(
        stale > 0
            ? "Report attached; the report view of the previous run was closed."
            : "Report attached");
  }

  /** Open the attached validation report of the selected library. */
  public void showValidationReport() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    ViewerRootPane vrp = getViewerRootPane();
    // An existing report view is focused instead of building a second one for the same library.
    if (vrp.focusExistingReportView(lib) != null) return; // report view already open
    setStatusText("Preparing validation report\u2026");
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> fetchReportParts(lib), vrp.getExecutor())
        .thenAcceptAsync(parts -> openReportView(vrp, lib, parts), AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** Blocking report-parts fetch (for use inside a task); {@code null} when the library has no report. */
  private static @Nullable ReportViewParts fetchReportParts(IDataTableLibraryRef aLib) {
    try {
      return ReportViewParts.fetch(aLib);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** Show the prepared report view, or tell the user there is no report. */
  private void openReportView(ViewerRootPane aVrp,
      IDataTableLibraryRef aLib, @Nullable ReportViewParts aParts) {
    if (aParts == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.INFO,
              "No report",
              "The selected library has no validation report attached.");
      setStatusText("No validation report attached.");
      return;
    }
    // The fetch ran off the EDT, so a report view may have been opened meanwhile; the fetched
    // parts are then released so they are not left held by nothing.
    if (aVrp.focusExistingReportView(aLib) != null) {
      // a report view was opened meanwhile: drop the fetched parts
      aParts.release();
      return;
    }
    aVrp.addReportView(aParts);
  }

  /**
   * Select and expand the tree node of the given library.
   *
   * @param aLib The library to select. Selects nothing if {@code null} or not found.
   */
  public void selectLibraryNode(IDataTableLibraryRef aLib) {
    if (aLib == null) return;
    Object root = view.getTreeModel().getRoot();
    CachingNode libNode = view.getTreeModel().getChildForBean(root, aLib);
    if (libNode == null) return;
    TreePath tp = view.getTreeModel().getPathFor(libNode);
    LibraryTree tree = view.getTree();
    tree.expandPath(tp);
    int row = tree.getRowForPath(tp);
    if (row >= 0) {
      ListSelectionModel lsm = tree.getSelectionModel();
      lsm.clearSelection();
      lsm.addSelectionInterval(row, row);
      tree.scrollRowToVisible(row);
    }
    tree.requestFocusInWindow();
  }

  /**
   * The node of an open library by URI. {@code null} for a {@code null} URI or when no open
   * library has that URI.
   */
  public @Nullable CachingNode findLibraryNode(@Nullable String aLibraryUri) {
    if (aLibraryUri == null) return null;
    // A node matches when its library is open and has the given URI.
    LibraryTreeModel model = view.getTreeModel();
    CachingNode root = (CachingNode) model.getRoot();
    List<IDataTableLibraryRef> open = model.getLibraries();
    for (int i = 0; i < root.getChildCount(); i++) {
      CachingNode n = root.getChildAt(i);
      if (n.getBean() instanceof IDataTableLibraryRef lib
          && open.contains(lib)
          && aLibraryUri.equals(lib.getUri())) return n;
    }
    return null;
  }

  /**
   * The node of the open library whose already listed members contain a member with the given
   * URI. {@code null} for a {@code null} URI or when no listed member matches.
   */
  public @Nullable CachingNode findLibraryNodeListing(@Nullable String aMemberUri) {
    if (aMemberUri == null) return null;
    LibraryTreeModel model = view.getTreeModel();
    CachingNode root = (CachingNode) model.getRoot();
    List<IDataTableLibraryRef> open = model.getLibraries();
    for (int i = 0; i < root.getChildCount(); i++) {
      CachingNode n = root.getChildAt(i);
      if (n.getBean() instanceof IDataTableLibraryRef lib
          && open.contains(lib)
          && findMemberChild(n, aMemberUri) != null) return n;
    }
    return null;
  }

  /** What {@link #selectMemberNode} settled on. */
  public enum MemberSelection {
    /** the member was listed and is now selected (tree focused). */
    SELECTED,
    /** the listing completed but the member is not listed. */
    GONE,
    /** listing the library's members failed — the member's fate is unknown, unlike {@link #GONE}. */
    LISTING_FAILED,
    /** the user's input or selection moved on while the listing was built — left untouched. */
    MOVED_ON,
    /** the member's node was found but has no visible row, so nothing was selected. */
    NOT_SHOWN,
  }

  /**
   * Select the given member's node. When the member is not listed yet the library's listing is
   * loaded first; if the user clicks, types or changes the selection meanwhile, nothing is
   * selected. When the member is not found after the listing, the library's node is selected.
   *
   * @param aLibraryNode The library node.
   * @param aMember The member to select.
   * @return The selection outcome — see {@link MemberSelection}.
   */
  public CompletableFuture<MemberSelection> selectMemberNode(
      CachingNode aLibraryNode, ILibraryMemberRef aMember) {
    LibraryTree tree = view.getTree();
    TreePath libPath = view.getTreeModel().getPathFor(aLibraryNode);
    CachingNode known = findMemberChild(aLibraryNode, aMember.getUri());
    if (known != null) {
      tree.expandPath(libPath);
      return CompletableFuture.completedFuture(
          selectAndFocus(known) ? MemberSelection.SELECTED : MemberSelection.NOT_SHOWN);
    }
    // User input or a changed selection during the listing means the user moved on.
    List<Object> selectionBefore = selectedBeans(tree);
    AtomicBoolean userInput = new AtomicBoolean();
    AWTEventListener input = e -> {
      if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == KeyEvent.KEY_PRESSED) {
        userInput.set(true);
      }
    };
    // Removed by the completion handler — or right away if expandAndLoad throws.
    Toolkit.getDefaultToolkit().addAWTEventListener(input, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    boolean started = false;
    CompletableFuture<Void> listing;
    try {
      listing = tree.expandAndLoad(libPath);
      started = true;
    } finally {
      // Without this the listener added above would leak when expandAndLoad throws before
      // returning a future.
      if (!started) Toolkit.getDefaultToolkit().removeAWTEventListener(input);
    }
    // The listener must be removed on every completion, failed listing included, or it would stay
    // registered on the toolkit for good.
    return listing.handleAsync((v, ex) -> {
      Toolkit.getDefaultToolkit().removeAWTEventListener(input);
      // A click or key press anywhere counts, not only in the tree; a changed selection is
      // compared by bean, so a row shift caused by the listing itself does not count as moving on.
      if (userInput.get() || !selectionBefore.equals(selectedBeans(tree))) {
        return MemberSelection.MOVED_ON;
      }
      // After a failed listing the children are not searched at all, so a stale child cannot be
      // reported as selected.
      CachingNode listed = ex == null ? findMemberChild(aLibraryNode, aMember.getUri()) : null;
      if (listed != null) {
        return selectAndFocus(listed) ? MemberSelection.SELECTED : MemberSelection.NOT_SHOWN;
      }
      // The fallback selection happens for GONE and LISTING_FAILED alike; only the returned
      // outcome tells them apart.
      selectAndFocus(aLibraryNode); // fall back to the library itself
      return ex != null ? MemberSelection.LISTING_FAILED : MemberSelection.GONE;
    }, AWTExecutor.E);
  }

  private static List<Object> selectedBeans(LibraryTree aTree) {
    List<Object> beans = new ArrayList<>();
    for (int row : aTree.getSelectedRows()) {
      TreePath p = aTree.getPathForRow(row);
      if (p != null && p.getLastPathComponent() instanceof CachingNode n) {
        beans.add(n.getBean());
      }
    }
    return beans;
  }

  /**
   * The listed member node by URI — {@code null} when the URI is {@code null} or not listed.
   */
  private static @Nullable CachingNode findMemberChild(CachingNode aLibraryNode, @Nullable String aUri) {
    if (aUri == null) return null;
    for (int i = 0; i < aLibraryNode.getChildCount(); i++) {
      CachingNode n = aLibraryNode.getChildAt(i);
      if (n.getBean() instanceof ILibraryMemberRef m && aUri.equals(m.getUri())) return n;
    }
    return null;
  }

  /** Select the node and focus the tree; returns whether the node had a visible row. */
  private boolean selectAndFocus(CachingNode aNode) {
    LibraryTree tree = view.getTree();
    TreePath tp = view.getTreeModel().getPathFor(aNode);
    int row = tree.getRowForPath(tp);
    if (row >= 0) {
      ListSelectionModel lsm = tree.getSelectionModel();
      lsm.clearSelection();
      lsm.addSelectionInterval(row, row);
    }
    // Scroll and focus on the next EDT turn.
    SwingUtilities.invokeLater(() -> {
      // re-resolve: the row may have changed meanwhile
      int r = tree.getRowForPath(tp);
      if (r >= 0) {
        tree.scrollRowToVisible(r);
      }
      tree.requestFocusInWindow();
    });
    return row >= 0;
  }

  /** User wants to perform a conformance check against CDISC Core rules. */
  public void runCoreCheck() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    runCoreCheck(lib, true, true);
  }

  /** The one background trip of the check flow: the properties plus the offer probes. */
  private record CoreCheckPrep(
      List<Property> props, DictionaryProbe dictionaries, boolean noRulePackages) {}

  /**
   * The dictionary-install offer: none, no dictionaries in the store ({@code EMPTY}), or the
   * configured store path not existing ({@code MISSING}).
   */
  enum DictionaryOffer {
    NONE,
    EMPTY,
    MISSING
  }

  /** The dictionary probe's outcome plus the store it applies to ({@code null}: no store known). */
  record DictionaryProbe(DictionaryOffer offer, @Nullable Path store) {
    /**
     * The shared "no offer" outcome; it carries no store.
     */
    static final DictionaryProbe NONE = new DictionaryProbe(DictionaryOffer.NONE, null);
  }

  @FunctionalInterface
  public interface RulePackageLookup {
    List<LabeledOption> list(Map<Property, String> aValues) throws IOException;
  }

  /** The check flow behind runCoreCheck; the flags let the offer retries re-enter without repeating a decided offer. */
  private void runCoreCheck(IDataTableLibraryRef lib, boolean aOfferSeed, boolean aOfferDictionaries) {
    ViewerRootPane vrp = getViewerRootPane();
    setStatusText("Preparing coreJ check\u2026");
    Map<String, String> remembered = AppConfig.get().getCoreCheckValues(lib.getUri());
    String rememberedDictionaries = remembered.get("Dictionaries Directory");
    // Evaluated on the EDT before the background trip, so a decline made during this session skips
    // the dictionary probe.
    boolean askDictionaries = aOfferDictionaries && !DICTIONARY_OFFER_DECLINED.get();
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
      try {
        IDataTableManager manager = lib.getManager();
        List<Property> props = manager.getCoreCheckProperties(lib);
        // Only managers supporting dictionaries are probed for the install offer.
        DictionaryProbe dictionaries = askDictionaries
            && FeatureGate.isSupported(manager, Feature.DICTIONARIES)
            ? probeDictionaryStore(rememberedDictionaries,
                DictionaryStoreLocator.configuredStore(),
                manager::getDictionarySelectedVersions)
            : DictionaryProbe.NONE;
        boolean noRulePackages =
            noRulePackagesListable(props, remembered, values -> manager.getCoreCheckPackageOptions(lib, values));
        return new CoreCheckPrep(props, dictionaries, noRulePackages);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }, vrp.getExecutor())
        .thenAcceptAsync(
            prep -> {
              List<Property> props = prep.props();
              // Store setup first, dictionaries second.
              if (aOfferSeed
                  && offerStoreSeed(
                      lib,
                      props,
                      TITLE_CORE_CHECK,
                      remembered.get("Metadata Store"),
                      () -> {
                        // The remembered store is dropped before re-entering so that the freshly
                        // seeded store is used; aOfferSeed false keeps the same offer from
                        // appearing again in the retry.
                        forgetRememberedValue(lib, "Metadata Store");
                        runCoreCheck(lib, false, aOfferDictionaries);
                      }))
                return;
              if (prep.dictionaries().offer() != DictionaryOffer.NONE
                  && offerDictionaryInstall(
                      lib,
                      prep.dictionaries(),
                      () -> {
                        forgetRememberedValue(lib, "Dictionaries Directory");
                        // Both offers are passed as already decided, so the retry goes straight to
                        // the dialog.
                        runCoreCheck(lib, false, false);
                      }))
                return;
              showCoreCheckDialog(lib, props,
                  prep.noRulePackages()
                      ? noRulePackagesMessage(dialogValue(props, remembered, "Rules Directory"),
                          CoreCheckValidation.storeIsOnThisMachine(lib.getManager()))
                      : null);
            },
            AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** The coreJ-check dialog's lazy option sources and blank labels. */
  public static PropertyOptionResolver coreCheckOptionResolver(IDataTableLibraryRef aLibrary) {
    return new PropertyOptionResolver() {
      @Override
      public List<LabeledOption> resolve(String aKey, Map<Property, String> aCurrentValues)
          throws IOException {
        return resolveCoreCheckOption(aLibrary, aKey, aCurrentValues);
      }

      @Override
      public @Nullable String blankLabel(Property aProperty) {
        return coreCheckBlankLabel(aProperty);
      }

      @Override
      public boolean blankSelectsAll(Property aProperty) {
        // A blank Exclude Rules excludes nothing; every other blank selects all.
        return !EXCLUDE_RULES_NAME.equals(aProperty.name());
      }
    };
  }

  /**
   * The Define-XML check dialog's blank labels: a blank rule-families field means all published
   * families, a blank CT Packages field the default.
   */
  static final PropertyOptionResolver DEFINE_CHECK_RESOLVER = new PropertyOptionResolver() {
    @Override
    public List<LabeledOption> resolve(String aKey, Map<Property, String> aCurrentValues) {
      return List.of();
    }

    @Override
    public @Nullable String blankLabel(Property aProperty) {
      if ("Define-XML Rule Families".equals(aProperty.name())) {
        return "<all published>";
      }
      return "CT Packages".equals(aProperty.name()) ? DEFAULT_MARKER : null;
    }
  };

  /**
   * Shown as the label of a blank entry that stands for a default.
   */
  static final String DEFAULT_MARKER = "<default>";
  static final String ALL_PUBLISHED_MARKER = "<all published>";
  /**
   * The blank label of Exclude Rules, where blank means nothing is excluded.
   */
  static final String NONE_MARKER = "NONE";
  static final String EXCLUDE_RULES_NAME = "Exclude Rules";
  static final String DEFINE_RULE_FAMILIES_NAME = "Define-XML Rule Families";
  private static final String DICTIONARY_VERSIONS_KEY_PREFIX = "core-check.dictionary-versions.";
  /**
   * Looked up in the Rule Packages description; the note starts there.
   */
  static final String NO_MATCHING_PACKAGE_NOTE_PREFIX = "The attached metadata declares ";
  static final String RULE_PACKAGES_NAME = "Rule Packages";
  /**
   * Both the problem detection and the abort decision depend on this exact start of the text.
   */
  static final String STORE_FORMAT_NOTE_PREFIX = "The configured metadata store is format ";
  static final String REFRESH_FAILED_HINT =
      "The library was closed for the refresh and could not be opened again. Reopen it from"
      + " File \u25b8 Recent Files once the cause is fixed.";

  /** The label of a coreJ-check property's blank entry, or {@code null} for the plain blank. */
  static @Nullable String coreCheckBlankLabel(Property aProperty) {
    if (EXCLUDE_RULES_NAME.equals(aProperty.name())) {
      return NONE_MARKER;
    }
    // Metadata products, CT packages and the dictionary-version rows (recognized by their
    // resolver key prefix) fall back to a default when blank.
    String key = aProperty.dynamicResolverKey();
    if ("Metadata Products".equals(aProperty.name())
        || "CT Packages".equals(aProperty.name())
        || (key != null && key.startsWith(DICTIONARY_VERSIONS_KEY_PREFIX))) {
      return DEFAULT_MARKER;
    }
    return null;
  }

  /**
   * Dispatches the coreJ-check dialog's lazy option lists by resolver key: rules, tables, rule
   * packages, metadata products, CT packages and the installed dictionary versions.
   */
  private static List<LabeledOption> resolveCoreCheckOption(
      IDataTableLibraryRef aLibrary, String key, Map<Property, String> currentValues)
      throws IOException {
    if ("core-check.rules".equals(key)) {
      return aLibrary.getManager().getCoreCheckRuleOptions(aLibrary, currentValues);
    }
    if ("core-check.tables".equals(key)) {
      return aLibrary.getManager().getCoreCheckTableOptions(aLibrary, currentValues);
    }
    if ("core-check.packages".equals(key)) {
      return aLibrary.getManager().getCoreCheckPackageOptions(aLibrary, currentValues);
    }
    if ("core-check.metadata-products".equals(key)) {
      try {
        List<LabeledOption> options =
            aLibrary.getManager().getCoreCheckMetadataProductOptions(aLibrary, currentValues);
        if (options.isEmpty()) {
          NotificationManager.getInstance()
              .show(
                  NotificationSeverity.INFO,
                  "Metadata products",
                  noMetadataStoreHint("metadata products", aLibrary.getManager()));
        }
        return options;
      } catch (IOException ex) {
        NotificationManager.getInstance()
            .show(NotificationSeverity.ERROR, "Metadata products", ex.getMessage());
        // The error is rethrown after the notification so the panel still sees the failure.
        throw ex;
      }
    }
    if ("core-check.ct-packages".equals(key)) {
      try {
        List<LabeledOption> options =
            aLibrary.getManager().getCoreCheckCtPackageOptions(aLibrary, currentValues);
        if (options.isEmpty()) {
          NotificationManager.getInstance()
              .show(
                  NotificationSeverity.INFO,
                  "CT packages",
                  noMetadataStoreHint("CT packages", aLibrary.getManager()));
        }
        return options;
      } catch (IOException ex) {
        NotificationManager.getInstance()
            .show(NotificationSeverity.ERROR, "CT packages", ex.getMessage());
        throw ex;
      }
    }
    if (key.startsWith(DICTIONARY_VERSIONS_KEY_PREFIX)) {
      return dictionaryVersionOptions(
          aLibrary.getManager(),
          key.substring(DICTIONARY_VERSIONS_KEY_PREFIX.length()),
          currentValues);
    }
    return List.of();
  }

  /**
   * The hint shown when no metadata products or CT packages can be offered. Mentions seeding only
   * when the manager supports it.
   */
  static String noMetadataStoreHint(String aWhat, IDataTableManager aManager) {
    String hint =
        "No " + aWhat + " can be offered: no unified metadata store is configured."
        + " Point the \"Metadata Store\" field at a seeded store zip";
    if (FeatureGate.isSupported(aManager, Feature.METADATA_CACHE_SEED)) {
      hint += ", or seed one via Tools \u25b8 Update Metadata Cache\u2026"
          + " (from the pinned upstream release, or from a local pickle directory for an air-gapped install)";
    }
    return hint + ".";
  }

  /**
   * The installed dictionary versions of one type, with the default entry first. Empty when the
   * store is not on this machine.
   */
  static List<LabeledOption> dictionaryVersionOptions(
      IDataTableManager aManager, String aTypeId, Map<Property, String> aCurrentValues) {
    // Versions are read from the local file system, which says nothing about a store on a server.
    if (!CoreCheckValidation.storeIsOnThisMachine(aManager)) return List.of();
    Path store = dialogStorePath(aCurrentValues);
    List<LabeledOption> out = new ArrayList<>();
    // The store's selected version of the type is named in the default entry's label.
    String selected =
        store != null && Files.isDirectory(store)
            ? aManager.getDictionarySelectedVersions(store).get(aTypeId)
            : null;
    // The empty-value entry is always first, so a blank field selects the default.
    out.add(new LabeledOption("", dictionaryDefaultLabel(selected)));
    if (store != null && Files.isDirectory(store)) {
      for (String version : aManager.getDictionaryInstalledVersions(store, aTypeId)) {
        out.add(LabeledOption.of(version));
      }
    }
    return List.copyOf(out);
  }

  /** The label of the dictionary rows' default entry, naming the store's selected version if any. */
  static String dictionaryDefaultLabel(@Nullable String aSelected) {
    return
        "<default> — the define's version, else "
            + (aSelected != null && !aSelected.isBlank()
                ? aSelected + " from the store"
                : "what the store provides (no version selected there)");
  }

  /**
   * The dialog's current Dictionaries Directory as a local path; {@code null} when the entered
   * value is unusable. Without an entered value the configured store is used.
   */
  private static @Nullable Path dialogStorePath(Map<Property, String> aCurrentValues) {
    String value = null;
    for (Map.Entry<Property, String> e : aCurrentValues.entrySet()) {
      if (e.getKey() != null && "Dictionaries Directory".equals(e.getKey().name())) {
        value = e.getValue();
        break;
      }
    }
    // An entered but unusable path yields null instead of falling back to the configured store.
    if (value != null && !value.isBlank()) {
      Path resolved = CoreCheckValidation.localPathOrNull(value);
      if (resolved == null) {
        LOGGER.log(
            System.Logger.Level.DEBUG,
            "Unusable Dictionaries Directory value \"" + value + "\"");
      }
      return resolved;
    }
    return DictionaryStoreLocator.configuredStore();
  }

  /**
   * Show the coreJ-check property dialog with the remembered values and, on OK, remember the
   * values and run the check in the background.
   *
   * <p>{@code aNoPackagesWarning}, when non-null, is shown as a warning notification before the
   * dialog opens.
   */
  private void showCoreCheckDialog(
      IDataTableLibraryRef aLibrary, List<Property> aProps, @Nullable String aNoPackagesWarning) {
    if (aProps == null || aProps.isEmpty()) {
      // a manager offering no coreJ-check properties does not support the check
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              "The current manager does not support coreJ checks.");
      setStatusText("coreJ check not supported.");
      return;
    }
    String storeStatus = coreCheckStoreStatus(aProps);
    if (storeStatus != null) {
      setStatusText(storeStatus);
    }
    IConnection con = ViewerRootPane.getConnection();
    FileSystem fs = con.getPrimrayFileSystem();
    PropertyOptionResolver resolver = coreCheckOptionResolver(aLibrary);
    // Remembered values are migrated to the current properties; what cannot be carried over is
    // reported.
    String libraryUri = aLibrary.getUri();
    CoreCheckHistoryMigration.Result migrated =
        CoreCheckHistoryMigration.migrate(AppConfig.get().getCoreCheckValues(libraryUri), aProps);
    String unresolved = CoreCheckHistoryMigration.describeUnresolved(migrated);
    if (unresolved != null) {
      NotificationManager.getInstance()
          .show(NotificationSeverity.WARNING, "coreJ check settings", unresolved);
    }
    Set<String> offered = CoreCheckValidation.offeredNames(aProps);
    if (aNoPackagesWarning != null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.WARNING,
              "No rule corpus found",
              aNoPackagesWarning);
    }
    PropertyPanel panel = new PropertyPanel(aProps, fs, migrated.values(), resolver);
    SimpleDialog sd =
        new CoreCheckDialog(
            getView(),
            panel,
            offered,
            CoreCheckValidation.storeIsOnThisMachine(aLibrary.getManager()),
            coreCheckPackageNote(aProps, migrated.values()));
    sd.setTitle(TITLE_CORE_CHECK);
    // reopen on the tab last used
    panel.setSelectedTabIndex(AppConfig.get().coreCheckLastTab.value());
    // OK is enabled only while the values leave something to run.
    Runnable gate =
        () ->
            sd.setOkEnabled(
                CoreCheckValidation.hasSomethingToRun(panel.getPropertyValuesByName(), offered));
    panel.addValuesChangeListener(gate);
    // Run once by hand so that OK starts in the right state before any value changes.
    gate.run();
    sd.lockAsMinimumSize();
    SimpleDialog.ResultOption res = sd.askUser();
    // The tab is remembered on every exit, cancel included.
    AppConfig.get().coreCheckLastTab.set(panel.getSelectedTabIndex());
    if (res != SimpleDialog.ResultOption.OK) {
      setStatusText("coreJ check canceled by user.");
      return;
    }
    Map<Property, String> values = panel.getPropertyValues();
    AppConfig.get().recordCoreCheckValues(libraryUri, panel.getPropertyValuesByName());
    ViewerRootPane vrp = getViewerRootPane();
    setStatusText("Running coreJ check\u2026");
    CoreCheckUiSupport ui = new CoreCheckUiSupport(vrp);
    ui.setBlocked(true);
    // Progress goes to the UI support's listener; loaded-row events also update the status line.
    ILoadingProgressListener progress =
        (LoadingProgressEvent ev) -> {
          // The UI support's answer is returned unchanged, so its abort request reaches the
          // manager's loader.
          int abort = ui.getLoadingListener().progressUpdate(ev);
          if (ev.type() == LoadingProgressEvent.EventType.ROW_LOADED) {
            // Progress events arrive on the worker thread, so the status line is updated through
            // the EDT executor.
            AWTExecutor.E.execute(() -> setStatusText(coreCheckProgressText(ev)));
          }
          return abort;
        };
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
            () -> {
              // the UI support is closed however the run ends
              try (CoreCheckUiSupport support = ui) {
                aLibrary.getManager().runCoreCheck(aLibrary, values, progress);
                return null;
              } catch (InterruptedIOException ex) {
                // an interrupted run was cancelled, not failed
                CancellationException cancelled = new CancellationException(ex.getMessage());
                cancelled.initCause(ex);
                throw cancelled;
              } catch (IOException ex) {
                throw new UncheckedIOException(ex);
              }
            },
            vrp.getExecutor())
        // The run attached a report: refresh as for a manually attached one.
        .thenRunAsync(() -> handleReportAttached(aLibrary), AWTExecutor.E)
        .exceptionallyAsync(this::handleCoreCheckError, AWTExecutor.E));
  }

  /**
   * Whether the check offers rule packages but none can be listed with the dialog's initial
   * values. A failing lookup counts as nothing listable.
   */
  public static boolean noRulePackagesListable(
      List<Property> aProps, Map<String, String> aRemembered, RulePackageLookup aLookup) {
    Property packages = null;
    // The last property named Rule Packages wins when several are listed.
    for (Property p : aProps) {
      if (RULE_PACKAGES_NAME.equals(p.name())) {
        packages = p;
      }
    }
    if (packages == null) {
      return false;
    }
    try {
      return aLookup.list(dialogValues(aProps, aRemembered)).isEmpty();
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.WARNING,
          "Could not list the rule packages: " + ex.getMessage(), ex);
      return true;
    }
  }

  /** The dialog's initial value assignments: per property, the remembered value or the declared default. */
  static Map<Property, String> dialogValues(List<Property> aProps, Map<String, String> aRemembered) {
    Map<Property, String> values = new LinkedHashMap<>();
    for (Property p : aProps) {
      String value = dialogValue(aProps, aRemembered, p.name());
      // Properties with neither a remembered value nor a default are left out of the map.
      if (value != null) {
        values.put(p, value);
      }
    }
    return values;
  }

  /** Remembered value, else the declared default of the named property. */
  public static @Nullable String dialogValue(
      List<Property> aProps, Map<String, String> aRemembered, String aName) {
    String remembered = aRemembered.get(aName);
    // An empty remembered string still wins over the default; only an absent entry falls back.
    if (remembered != null) {
      return remembered;
    }
    for (Property p : aProps) {
      if (aName.equals(p.name())) {
        return p.defaultValue();
      }
    }
    return null;
  }

  /**
   * The warning shown when no rule packages can be listed, naming the Rules Directory and how to
   * set one up.
   *
   * @param aRulesDir The Rules Directory value, or {@code null}.
   * @param aOnThisMachine Whether the check runs on this machine rather than on a server.
   * @return The warning text.
   */
  public static String noRulePackagesMessage(@Nullable String aRulesDir, boolean aOnThisMachine) {
    String where = aOnThisMachine ? "" : " on the server";
    String dir =
        aRulesDir != null && !aRulesDir.isBlank()
            ? "The Rules Directory " + aRulesDir.strip() + where
                + " does not exist, or holds no readable packages.json."
            : "No Rules Directory is set" + where + ".";
    String remedy =
        aOnThisMachine
            ? " Set \"Rules Directory\" in the dialog, or the corej.rules.dir system property /"
                + " COREJ_RULES_DIR environment variable, to a directory containing packages.json."
            : " Set \"Rules Directory\" in the dialog to a directory on the server containing"
                + " packages.json, or ask the server's operator to configure its corpus.";
    return "No rule packages could be listed. " + dir + remedy
        + " (A run is still possible from an extra rule file alone.)";
  }

  /** Error handler of the check run: a cancelled run only updates the status line. */
  private @Nullable Void handleCoreCheckError(Throwable aThrowable) {
    // Exceptions thrown inside supplyAsync arrive wrapped in a CompletionException; only one level
    // is unwrapped before the cancellation test.
    Throwable cause = aThrowable instanceof CompletionException ? aThrowable.getCause() : aThrowable;
    if (cause instanceof CancellationException) {
      setStatusText("coreJ check cancelled.");
      return null;
    }
    return handleAsyncError(aThrowable);
  }

  /** The status-line text of one loader progress event of a check run. */
  static String coreCheckProgressText(LoadingProgressEvent aEvent) {
    return CoreCheckUiSupport.statusFor(aEvent);
  }

  /**
   * Validate the selected library against the Define-XML specification. Mirrors {@link
   * #runCoreCheck()}: property dialog with remembered values, status text, report attached and
   * opened on completion.
   */
  public void validateDefine() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    if (!lib.getManager().supportsDefineCheck(lib)) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_DEFINE_LIBRARY);
      setStatusText(MSG_NO_DEFINE_LIBRARY);
      return;
    }
    validateDefine(lib, true);
  }

  /** Off-thread property collection, then the store offer and the Define-XML check dialog. */
  private void validateDefine(IDataTableLibraryRef lib, boolean aOfferSeed) {
    ViewerRootPane vrp = getViewerRootPane();
    setStatusText("Preparing Define-XML conformance check\u2026");
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
            () -> {
              try {
                return lib.getManager().getDefineCheckProperties(lib);
              } catch (IOException ex) {
                throw new UncheckedIOException(ex);
              }
            },
            vrp.getExecutor())
        .thenAcceptAsync(
            props -> {
              // Same store offer as the coreJ check; no dictionary offer here.
              if (!aOfferSeed
                  || !offerStoreSeed(
                      lib,
                      props,
                      TITLE_DEFINE_CHECK,
                      null,
                      () -> validateDefine(lib, false))) {
                showDefineCheckDialog(lib, props);
              }
            },
            AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** The option dialog with remembered values; runs the check on OK. */
  private void showDefineCheckDialog(IDataTableLibraryRef aLibrary, List<Property> aProps) {
    if (aProps == null || aProps.isEmpty()) {
      // Nothing offered: run immediately with defaults.
      runDefineCheck(aLibrary, Map.of());
      return;
    }
    // Remembered values the current properties no longer offer are reported.
    String libraryUri = aLibrary.getUri();
    Map<String, String> remembered = AppConfig.get().getDefineCheckValues(libraryUri);
    String stale = describeStaleDefineCheckValues(remembered, aProps);
    if (stale != null) {
      NotificationManager.getInstance()
          .show(NotificationSeverity.WARNING, "Define-XML check settings", stale);
    }
    IConnection con = ViewerRootPane.getConnection();
    FileSystem fs = con.getPrimrayFileSystem();
    PropertyPanel panel = new PropertyPanel(aProps, fs, remembered, DEFINE_CHECK_RESOLVER);
    SimpleDialog sd = new SimpleDialog(getView(), panel, SimpleDialog.DialogOption.OK_CANCEL);
    sd.setTitle(TITLE_DEFINE_CHECK);
    sd.lockAsMinimumSize();
    if (sd.askUser() != SimpleDialog.ResultOption.OK) {
      setStatusText("Define-XML check canceled by user.");
      return;
    }
    // Remembered per library, exactly as entered.
    Map<String, String> byName = panel.getPropertyValuesByName();
    AppConfig.get().recordDefineCheckValues(libraryUri, byName);
    runDefineCheck(aLibrary, defineCheckRunValues(aProps, byName));
  }

  /**
   * The note of the coreJ-check dialog explaining why no rule package matches the attached
   * metadata, taken from the Rule Packages property's description.
   *
   * @param aInitialValues The initial values handed to the dialog; a non-blank Rule Packages value
   *     suppresses the note. Can be {@code null}.
   * @return The note, or {@code null}.
   */
  public static @Nullable String coreCheckPackageNote(
      List<Property> aProps, @Nullable Map<String, String> aInitialValues) {
    String initial = aInitialValues == null ? null : aInitialValues.get(RULE_PACKAGES_NAME);
    // A non-blank initial Rule Packages value means a package is chosen, so the no-match note
    // would mislead.
    if (initial != null && !initial.isBlank()) {
      return null;
    }
    for (Property p : aProps) {
      String description = p.description();
      if (RULE_PACKAGES_NAME.equals(p.name()) && description != null) {
        int at = description.indexOf(NO_MATCHING_PACKAGE_NOTE_PREFIX);
        // The note is the description from the prefix onward; a Rule Packages description without
        // the prefix gives no note.
        return at >= 0 ? description.substring(at).strip() : null;
      }
    }
    return null;
  }

  /** The user's answer to a seed or install offer. */
  enum OfferChoice {
    ACCEPT,
    CONTINUE,
    CANCEL;

    /** Maps the option dialog's result; "continue" is the second option when it is offered. */
    static OfferChoice fromDialogResult(int aResult, boolean aContinueOffered) {
      if (aResult == 0) {
        return ACCEPT;
      }
      // With aContinueOffered false, the second button is Cancel, so result 1 must map to CANCEL
      // rather than CONTINUE.
      return aContinueOffered && aResult == 1 ? CONTINUE : CANCEL;
    }
  }

  /**
   * Offer to seed the metadata store when the check's properties show a store problem.
   *
   * @return {@code true} when the check must not continue now (seeding started, or canceled).
   */
  private boolean offerStoreSeed(IDataTableLibraryRef aLibrary, List<Property> aProps,
      String aCheckTitle, @Nullable String aRememberedStore, Runnable aReopen) {
    String problem = storeSetupProblem(aProps);
    IDataTableManager manager = aLibrary.getManager();
    if (problem == null
        || !shouldOfferStoreSeed(problem,
            FeatureGate.isSupported(manager, Feature.METADATA_CACHE_SEED), STORE_SEED_DECLINED)
        || rememberedStoreOverrides(aRememberedStore, manager.getMetadataStoreFile())) {
      return false;
    }
    // A format problem stops the check, so continuing without a store is not offered for it.
    boolean aborts = storeProblemAbortsRun(problem);
    Object[] options = aborts
        ? new Object[] {"Seed Now\u2026", "Cancel"}
        : new Object[] {"Seed Now\u2026", "Continue Without", "Cancel"};
    int result = JOptionPane.showOptionDialog(getView(),
        WrappedText.label(storeSeedOfferText(problem), OFFER_COLUMNS), aCheckTitle,
        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    // Option 0 is always the accept button; a closed dialog returns a negative result and maps to
    // CANCEL.
    return switch (OfferChoice.fromDialogResult(result, !aborts)) {
      case ACCEPT -> {
        getAppController().updateMetadataCache(aReopen);
        yield true;
      }
      case CONTINUE -> {
        // Declines are remembered by problem text for the session, so a different problem is still
        // offered.
        STORE_SEED_DECLINED.add(problem);
        yield false;
      }
      case CANCEL -> {
        setStatusText(aCheckTitle + " canceled by user.");
        yield true;
      }
    };
  }

  /** Drop one remembered coreJ-check value of the library. */
  private static void forgetRememberedValue(IDataTableLibraryRef aLibrary, String aName) {
    Map<String, String> remembered = AppConfig.get().getCoreCheckValues(aLibrary.getUri());
    if (remembered.containsKey(aName)) {
      Map<String, String> kept = new HashMap<>(remembered);
      kept.remove(aName);
      AppConfig.get().recordCoreCheckValues(aLibrary.getUri(), kept);
    }
  }

  /**
   * Offer to install dictionaries. "Continue Without" is offered only for an empty store.
   *
   * @return {@code true} when the check must not continue now (install started, or canceled).
   */
  private boolean offerDictionaryInstall(IDataTableLibraryRef aLibrary, DictionaryProbe aProbe,
      Runnable aReopen) {
    boolean continueOffered = aProbe.offer() == DictionaryOffer.EMPTY;
    Object[] options = continueOffered
        ? new Object[] {"Install Now\u2026", "Continue Without", "Cancel"}
        : new Object[] {"Install Now\u2026", "Cancel"};
    int result = JOptionPane.showOptionDialog(getView(),
        WrappedText.label(dictionaryOfferText(aProbe, aLibrary.getManager().getDictionaryTypes()),
            OFFER_COLUMNS),
        TITLE_CORE_CHECK, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
        options[0]);
    return switch (OfferChoice.fromDialogResult(result, continueOffered)) {
      case ACCEPT -> {
        getAppController().manageDictionaries(aProbe.store(), aReopen);
        yield true;
      }
      case CONTINUE -> {
        DICTIONARY_OFFER_DECLINED.set(true);
        yield false;
      }
      case CANCEL -> {
        setStatusText(TITLE_CORE_CHECK + " canceled by user.");
        yield true;
      }
    };
  }

  /**
   * Decide the dictionary-install offer. A remembered store is probed first: only an existing but
   * empty one is offered, unless the configured store has dictionaries. Otherwise the configured
   * store decides: none known or empty gives {@code EMPTY}, a missing directory {@code MISSING}.
   */
  static DictionaryProbe probeDictionaryStore(@Nullable String aRemembered, @Nullable Path aConfigured,
      Function<Path, Map<String, String>> aSelectedVersions) {
    if (aRemembered != null && !aRemembered.isBlank()) {
      Path store = CoreCheckValidation.localPathOrNull(aRemembered);
      // A remembered store is offered only when it exists and is empty; a missing or unparseable
      // remembered path gives no offer rather than MISSING.
      if (store != null && Files.isDirectory(store) && aSelectedVersions.apply(store).isEmpty()) {
        // A populated configured store takes precedence over an empty remembered one, so no offer
        // is shown.
        if (aConfigured != null && Files.isDirectory(aConfigured)
            && !aSelectedVersions.apply(aConfigured).isEmpty()) {
          return DictionaryProbe.NONE;
        }
        return new DictionaryProbe(DictionaryOffer.EMPTY, store);
      }
      return DictionaryProbe.NONE;
    }
    // With no store known the offer is EMPTY with a null store, which the offer text words as "No
    // external dictionaries are installed."
    if (aConfigured == null) {
      return new DictionaryProbe(DictionaryOffer.EMPTY, null);
    }
    if (!Files.isDirectory(aConfigured)) {
      return new DictionaryProbe(DictionaryOffer.MISSING, aConfigured);
    }
    return aSelectedVersions.apply(aConfigured).isEmpty()
        ? new DictionaryProbe(DictionaryOffer.EMPTY, aConfigured)
        : DictionaryProbe.NONE;
  }

  /** The text of the dictionary-install offer. */
  static String dictionaryOfferText(DictionaryProbe aProbe, List<DictionaryType> aTypes) {
    List<String> free = new ArrayList<>();
    List<String> supplied = new ArrayList<>();
    for (DictionaryType type : aTypes) {
      (type.tier() == Tier.DOWNLOAD ? free : supplied).add(type.label());
    }
    List<String> all = new ArrayList<>(free);
    all.addAll(supplied);
    StringBuilder sb = new StringBuilder();
    if (aProbe.offer() == DictionaryOffer.MISSING) {
      sb.append("The configured dictionary store ").append(String.valueOf(aProbe.store()))
          .append(" does not exist, so the check cannot run until it does. Installing dictionaries creates it.");
    } else {
      sb.append(aProbe.store() != null
          ? "No external dictionaries are installed in " + aProbe.store() + "."
          : "No external dictionaries are installed.");
      sb.append("\n\nRules that check against ").append(String.join(", ", all))
          .append(" are skipped until that dictionary is installed.");
    }
    if (!free.isEmpty()) {
      sb.append("\n\n").append(String.join(", ", free))
          .append(free.size() == 1 ? " downloads" : " download")
          .append(" free, with no account");
      sb.append(supplied.isEmpty() ? "." : "; the others need your own files.");
    }
    sb.append("\n\nInstall dictionaries now? Once one is installed, the check opens again.");
    return sb.toString();
  }

  /**
   * Whether the store-seed offer applies.
   *
   * @param aProblem The detected problem text, or {@code null} when the store is usable.
   * @param aCanSeed Whether the manager supports seeding.
   * @param aDeclined The problem texts already declined this session.
   */
  static boolean shouldOfferStoreSeed(
      @Nullable String aProblem, boolean aCanSeed, Set<String> aDeclined) {
    return aProblem != null && aCanSeed && !aDeclined.contains(aProblem);
  }

  /**
   * Whether a remembered metadata store differs from the machine's store, in which case the seed
   * offer does not apply.
   *
   * @param aRemembered The remembered value (null / blank = nothing).
   * @param aAmbientStore The machine's metadata store.
   */
  static boolean rememberedStoreOverrides(@Nullable String aRemembered, Path aAmbientStore) {
    if (aRemembered == null || aRemembered.isBlank()) {
      return false;
    }
    try {
      // Both sides are made absolute and normalized, so "./s/../s" and the absolute "s" path
      // compare as equal.
      return !Path.of(aRemembered.strip()).toAbsolutePath().normalize()
          .equals(aAmbientStore.toAbsolutePath().normalize());
    } catch (InvalidPathException ex) {
      // An unparseable value names no store.
      return false;
    }
  }

  /**
   * The store setup problem shown by a check's properties, or {@code null} for none. A CT Packages
   * property that is not a pick list means there is no usable store; the manager's format note in
   * its description, when present, is the problem text.
   */
  static @Nullable String storeSetupProblem(List<Property> aProps) {
    Property ct = null;
    for (Property p : aProps) {
      if ("CT Packages".equals(p.name())) {
        ct = p;
      }
    }
    // An ANY_OF CT Packages property means the store could list packages, so there is no problem;
    // an absent property means nothing to report either.
    if (ct == null || ct.type() == PropertyType.ANY_OF) {
      return null;
    }
    int at = ct.description().indexOf(STORE_FORMAT_NOTE_PREFIX);
    if (at >= 0) {
      // Substring from the prefix on, so the problem text starts with STORE_FORMAT_NOTE_PREFIX,
      // which storeProblemAbortsRun relies on.
      return ct.description().substring(at);
    }
    return "No usable CDISC metadata store is set up on this machine, or the store holds no"
        + " controlled terminology.";
  }

  /**
   * Whether the store problem stops the check from running: only a store format problem does.
   */
  static boolean storeProblemAbortsRun(String aProblem) {
    return aProblem.startsWith(STORE_FORMAT_NOTE_PREFIX);
  }

  /** The seed-offer text: the problem, its consequence, and the question. */
  static String storeSeedOfferText(String aProblem) {
    String consequence =
        storeProblemAbortsRun(aProblem)
            ? "The check cannot run until the store is replaced."
            : "Until a store is seeded, rules that need controlled terminology or the CDISC Library"
                + " are skipped.";
    return aProblem + "\n\n" + consequence
        + "\n\nSeed the metadata store now? Afterwards the check opens again over the new store.";
  }

  /**
   * The status line for the store state, or {@code null} for a usable store.
   */
  static @Nullable String coreCheckStoreStatus(List<Property> aProps) {
    String problem = storeSetupProblem(aProps);
    if (problem == null) {
      return null;
    }
    if (problem.startsWith(STORE_FORMAT_NOTE_PREFIX)) {
      return "coreJ check: " + problem + " The check cannot run until then.";
    }
    return "coreJ check: no metadata store \u2014 values entered as free text.";
  }

  /** Maps the entered values by offered property; names no longer offered are dropped. */
  static Map<Property, String> defineCheckRunValues(
      List<Property> aOffered, Map<String, String> aByName) {
    // Names no longer offered are dropped here, while the remembered map above still keeps them as
    // entered.
    Map<Property, String> values = new HashMap<>();
    for (Property offered : aOffered) {
      String value = aByName.get(offered.name());
      if (value != null) {
        values.put(offered, value);
      }
    }
    return values;
  }

  /** Warning text for remembered Define-XML selections the current property set does not offer. */
  static @Nullable String describeStaleDefineCheckValues(
      Map<String, String> aRemembered, List<Property> aOffered) {
    List<String> warnings = new ArrayList<>();
    for (Property offered : aOffered) {
      List<String> universe = offered.allowedValues();
      String remembered = aRemembered.get(offered.name());
      if (universe != null && !universe.isEmpty() && remembered != null && !remembered.isBlank()) {
        List<String> stale = new ArrayList<>();
        // Only rule family names are matched without regard to case; CT package ids must match
        // exactly.
        boolean ignoreCase = DEFINE_RULE_FAMILIES_NAME.equals(offered.name());
        // The limit -1 keeps trailing empty tokens; they are skipped below by the empty-id test.
        for (String token : remembered.split("[\\r\\n,]", -1)) {
          String id = token.trim();
          boolean offeredValue =
              ignoreCase
                  ? universe.stream().anyMatch(u -> u.equalsIgnoreCase(id))
                  : universe.contains(id);
          if (!id.isEmpty() && !offeredValue) {
            stale.add(id);
          }
        }
        if (stale.isEmpty()) {
          continue;
        }
        if (DEFINE_RULE_FAMILIES_NAME.equals(offered.name())) {
          warnings.add("The remembered rule family(ies) " + stale
              + " are not published by the installed Define-XML corpus."
              + " They are kept as entered; the check drops them with a warning,"
              + " and stops only when none of the selected families is published.");
        } else {
          warnings.add("The remembered CT package(s) " + stale
              + " are not held by the current metadata store."
              + " They are kept as entered; the check will stop on them unless"
              + " you change the CT Packages field.");
        }
      }
    }
    return warnings.isEmpty() ? null : String.join(" ", warnings);
  }

  /** Run the Define-XML check and open (or focus) its report view on success. */
  private void runDefineCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues) {
    ViewerRootPane vrp = getViewerRootPane();
    setStatusText("Running Define-XML conformance check\u2026");
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(
            () -> {
              try {
                aLibrary.getManager().runDefineCheck(aLibrary, aValues);
              } catch (IOException ex) {
                throw new UncheckedIOException(ex);
              }
              return fetchReportParts(aLibrary);
            },
            vrp.getExecutor())
        .thenAcceptAsync(
            parts -> {
              // stale report views close before the new one opens
              handleReportAttached(aLibrary);
              openReportView(vrp, aLibrary, parts);
            },
            AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** Remove a library from the viewer (tree node included). */
  public void removeLibrary(IDataTableLibraryRef aLibrary) {
    // Mark the library's report views closed before the release.
    getViewerRootPane().markReportViewsClosedForLibrary(aLibrary);
    try {
      aLibrary.getManager().releaseLibraryRef(aLibrary);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    view.getTreeModel().removeLibrary(aLibrary);
    // The recorded open options go once no open library has this URI any more.
    String uri = aLibrary.getUri();
    // Another open library may share this URI; its recorded options must survive, so the entry is
    // removed only when no open library has the URI left.
    if (uri != null
        && view.getTreeModel().getLibraries().stream().noneMatch(l -> uri.equals(l.getUri()))) {
      libraryOpenOptions.remove(uri);
    }
  }

  /**
   * Let every library-open extension check the library before it is opened. A failing check is
   * logged and skipped; a negative answer fails the open.
   */
  private void requireSupportedLibrary(URI aUri, @Nullable FileInfo aFileInfo) {
    IDataTableManager manager = ViewerRootPane.getConnection().getManager();
    for (LibraryOpenHook h : getViewerRootPane().getExtensions().libraryHooks()) {
      try {
        h.checkSupportedLibrary(manager, aUri, aFileInfo);
      } catch (RuntimeException | LinkageError ex) {
        LOGGER.log(
            System.Logger.Level.WARNING, "An extension's library check failed; skipped.", ex);
      } catch (IOException ex) {
        // Wrapped so it can leave the supplier; the error handler unwraps one level and shows the
        // IOException.
        throw new CompletionException(ex);
      }
    }
  }

  /**
   * The message for a library the manager cannot open, {@code null} when it can.
   *
   * @param aSupported Whether the manager supports the URI as library.
   * @param aUri The library's URI.
   */
  public static @Nullable String unsupportedLibraryMessage(boolean aSupported, URI aUri) {
    return aSupported
        ? null
        : "The data table manager in use cannot open " + aUri + " as a library (it has no provider for it).";
  }

  /**
   * The file info a library-open extension knows for {@code aUri}.
   *
   * @param aUri The URI of the library.
   * @return The file info, or {@code null} when no extension answers.
   */
  private @Nullable FileInfo libraryFileInfo(String aUri) {
    // The first extension with an answer wins.
    for (LibraryOpenHook h : getViewerRootPane().getExtensions().libraryHooks()) {
      FileInfo fi = ExtensionRegistry.hookAnswer(() -> h.libraryFileInfo(aUri));
      if (fi != null) return fi;
    }
    return null;
  }

  /** Why a library with open report views cannot be refreshed, or {@code null} when it can. */
  static @Nullable String refreshRefusal(long aOpenReports, String aName) {
    // With no open report views a refresh may proceed; otherwise the count is named in the
    // message, e.g. "L has 2 open validation report view(s)."
    return aOpenReports == 0L
        ? null
        : ("%s has %d open validation report view(s). A refresh closes and reopens the library,"
            + " which would leave them without their data: close them first.")
            .formatted(aName, aOpenReports);
  }

  /** Why a library cannot be refreshed (no longer open, or with open report views), or {@code null}. */
  static @Nullable String refreshRefusal(boolean aOpen, long aOpenReports, String aName) {
    return aOpen
        ? refreshRefusal(aOpenReports, aName)
        : aName + " is no longer open (it was closed or refreshed meanwhile); nothing to refresh.";
  }

  /**
   * Refresh the selected library: close it and open it again with the file info and properties
   * it was opened with, under the same name. When the reopen fails the library stays closed and
   * the error says so.
   */
  public void refreshSelectedLibrary() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    final URI uri;
    try {
      uri = new URI(lib.getUri());
    } catch (URISyntaxException ex) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              "The library has no valid URI: " + lib.getUri());
      return;
    }
    final String name = lib.getName();
    // Options are looked up by the URI's string form, the same key recordOpenOptions uses with the
    // ref's URI.
    ReloadOptions opened = libraryOpenOptions.get(uri.toString());
    // The recorded file info wins; an extension's file info is the fallback.
    FileInfo openedFi = opened != null ? opened.libraryFileInfo() : null;
    final FileInfo fi = openedFi != null ? openedFi : libraryFileInfo(uri.toString());
    // The recorded properties are replayed with the library name fixed to the current name.
    final Map<String, String> preset = new HashMap<>(
        opened != null ? ViewerRootPane.toNameMap(opened.libraryProperties()) : Map.of());
    // The current name overrides any recorded Library Name, so a library renamed after opening
    // keeps its new name across a refresh.
    preset.put("Library Name", name);
    ViewerRootPane vrp = getViewerRootPane();
    AsyncSupport.fireAndForget(runRefresh(
            new RefreshSteps() {
              @Override
              public @Nullable String refusal() {
                boolean open = view.getTreeModel().getLibraries().contains(lib);
                return refreshRefusal(open, vrp.countReportViewsForLibrary(lib), name);
              }

              @Override
              public void refused(String aReason) {
                NotificationManager.getInstance().show(NotificationSeverity.WARNING, MSG_NOT_POSSIBLE, aReason);
                setStatusText(aReason);
              }

              @Override
              public void checkSupported() {
                requireSupportedLibrary(uri, fi);
              }

              @Override
              public void releaseAndReopen() {
                // The old ref is released before the reopen starts; if the reopen fails the
                // library stays closed, which is why the reopen passes REFRESH_FAILED_HINT.
                removeLibrary(lib);
                openLibrary(uri, fi, preset, null, REFRESH_FAILED_HINT);
              }
            },
            vrp.getExecutor(),
            AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** The steps of a refresh, see {@link #runRefresh}. */
  interface RefreshSteps {
    /** The refusal reason, {@code null} when refreshing may proceed. */
    @Nullable String refusal();

    /** Reports a refusal. */
    void refused(String aReason);

    /** The support check — throws for a library that cannot be opened. */
    void checkSupported();

    /** Close the old ref and open the library again. */
    void releaseAndReopen();
  }

  /**
   * The refresh flow: refusal check, support check on the worker, then on the EDT a second refusal
   * check and the close-and-reopen.
   *
   * @param aSteps The flow steps.
   * @param aWorker Runs the support check.
   * @param aEdt Runs the re-check and the close-and-reopen.
   * @return The future of the flow; already completed on a first refusal.
   */
  static CompletableFuture<Void> runRefresh(RefreshSteps aSteps, Executor aWorker, Executor aEdt) {
    String refusal = aSteps.refusal();
    if (refusal != null) {
      aSteps.refused(refusal);
      return CompletableFuture.completedFuture(null);
    }
    // The support check may block on I/O, so it runs on the worker; the close-and-reopen touches
    // the tree and so runs on the EDT.
    return CompletableFuture.runAsync(aSteps::checkSupported, aWorker)
        .thenRunAsync(
            () -> {
              // the state may have changed during the check
              String again = aSteps.refusal();
              if (again != null) {
                aSteps.refused(again);
                return;
              }
              aSteps.releaseAndReopen();
            },
            aEdt);
  }

  /**
   * Remove the selected library from the viewer.
   */
  public void removeSelectedLibrary() {
    int row = view.getTree().getSelectedRow();
    TreePath path = view.getTree().getPathForRow(row);
    while (path != null) {
      Object lpc = ((CachingNode) path.getLastPathComponent()).getBean();
      if (lpc instanceof IDataTableLibraryRef lib) {
        removeLibrary(lib);
        break;
      }
      path = path.getParentPath();
    }
    // The loop leaves path non-null only after a break, so null here means no library was found
    // above the selection.
    if (path == null) {
      NotificationManager.getInstance()
          .show(
              NotificationSeverity.ERROR,
              MSG_NOT_POSSIBLE,
              MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
    }
  }

  /** Load all tables of the selected library into memory, in the background. */
  public void lockSelectedLibraryInMemory() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    ViewerRootPane vrp = getViewerRootPane();
    setStatusText("Loading all tables of '" + lib.getName() + "' into memory\u2026");
    AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
              try {
                lib.getManager().lockLibraryInMemory(lib, null);
                return null;
              } catch (IOException ex) {
                throw new UncheckedIOException(ex);
              }
            }, vrp.getExecutor())
        .thenRunAsync(() -> {
              // let the tree re-render the library's node
              view.getTreeModel().fireLibraryChanged(lib);
              setStatusText("Library '" + lib.getName() + "' locked in memory.");
            }, AWTExecutor.E)
        .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
  }

  /** Unlock the selected library from memory. */
  public void unlockSelectedLibraryFromMemory() {
    IDataTableLibraryRef lib = getSelectedLibrary();
    if (lib == null) {
      NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
      setStatusText(MSG_NO_LIBRARY_SELECTED);
      return;
    }
    try {
      lib.getManager().unlockLibraryInMemory(lib);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    view.getTreeModel().fireLibraryChanged(lib);
    setStatusText("Library '" + lib.getName() + "' unlocked from memory.");
  }

  /**
   * Open an empty SQL query editor table. Uses the selected library if present,
   * otherwise the first available library, otherwise tells the user in the status line.
   */
  public void showSqlQueryDialog() {
    IDataTableLibraryRef libRef = getSelectedLibrary();
    if (libRef == null) {
      List<IDataTableLibraryRef> libs = view.getTreeModel().getLibraries();
      if (libs.isEmpty()) {
        setStatusText("No library open. Open a library first to use SQL queries.");
        return;
      }
      // Falls back to the first library in the tree model's order.
      libRef = libs.get(0);
    }
    ViewerRootPane vrp = getViewerRootPane();
    vrp.addEmptySqlTable(libRef);
  }
}
