/*
 * Backs the menu actions of a viewer root pane: opening tables and libraries from a file chooser,
 * a URL, the recent-files list or paths handed over by the operating system, plus zoom, window,
 * find, stored-settings, data-conversion, dictionary and metadata-store actions. Slow work runs on
 * the pane's executor through CompletableFuture chains, and results, errors and cleanup are handed
 * back on AWTExecutor.E. Worker threads that need a user decision block on a dialog shown through
 * runOnEdtAndWait. The three conversion paths all produce a LibraryConversionResult or a path, and
 * the summary dialog and the shared error handler report them. The remembered directory, the Find
 * panel and the OS-open router are created lazily and then kept per controller.
 */
package net.ralsania.dataviewer.ui;

import com.jgoodies.common.base.Objects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.System.Logger.Level;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.MemberNameUniquifier;
import net.ralsania.datatable.exporter.MultiTableExportProperties;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryInstaller;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.metadatacache.MetadataStoreSeeder;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.dataviewer.ui.dictionary.DictionaryInstallUiSupport;
import net.ralsania.dataviewer.ui.dictionary.DictionaryLicenceDialog;
import net.ralsania.dataviewer.ui.dictionary.DictionaryResultDialog;
import net.ralsania.dataviewer.ui.metadatacache.MetadataCacheResultDialog;
import net.ralsania.dataviewer.ui.metadatacache.MetadataCacheSelection;
import net.ralsania.dataviewer.ui.metadatacache.MetadataCacheUiSupport;
import net.ralsania.dataviewer.ui.settings.PageRequest;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.settings.pages.DictionariesGroup;
import net.ralsania.dataviewer.ui.settings.pages.MetadataStoreGroup;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.convert.ConvertDataDialog;
import net.ralsania.dataviewer.ui.feedback.FeedbackDialog;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.filechooser.NioPathFilter;
import net.ralsania.dataviewer.ui.find.FindReplacePanel;
import net.ralsania.dataviewer.ui.find.GenericSwingFindWorker;
import net.ralsania.dataviewer.ui.menus.RecentFilesEditorPanel;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.osopen.OsOpenRouter;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.stored.LibraryKeys;
import net.ralsania.dataviewer.ui.stored.ManagerIdentity;
import net.ralsania.dataviewer.ui.stored.StoreTableSettingsModel;
import net.ralsania.dataviewer.ui.stored.StoreTableSettingsPanel;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry;
import net.ralsania.dataviewer.ui.stored.StoredTableSettings;
import net.ralsania.dataviewer.ui.support.BatchExportUiSupport;
import net.ralsania.dataviewer.ui.support.SystemBrowser;
import net.ralsania.dataviewer.ui.support.TableExportUiSupport;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.UriPickerField;

import org.jspecify.annotations.Nullable;

/**
 * The controller behind the {@link ViewerRootPane} and therefore all menu actions.
 *
 */
public class ViewerRootPaneController {

    private static final System.Logger log = System.getLogger(ViewerRootPaneController.class.getName());

    /**
     * Two spaces and a bullet character, put before each list entry in the collision prompt and in
     * the conversion summary so the entries line up under their heading.
     */
    private static final String BULLET_INDENT = "  \u2022 ";
    /**
     * Caps the rename notes listed in the summary and the rows they add to its text area. With 25
     * renames, 20 are listed and one extra line reads "… and 5 more".
     */
    private static final int MAX_RENAME_ENTRIES = 20;
    /**
     * Shared prefix of the per-file progress texts in the separate-files conversion and of the
     * single-table status line.
     */
    private static final String CONVERTING_PREFIX = "Converting ";
    /**
     * The reserved table names are compared case-insensitively against converted member names. In
     * the separate-files layout they are also the base of the output file name, and in a single
     * file they are the name requested from the uniquifier.
     */
    private static final String DATASET_METADATA = "METADATA";
    private static final String DATASET_FORMATS = "FORMATS";

    /**
     * Returns the controller of the {@link ViewerRootPane} enclosing the given
     * component, falling back to the first available one.
     */
    public static Optional<ViewerRootPaneController> getFor(Component aComponent) {
        // The lookup is delegated to ViewerRootPane.getForOrFirst, so the result is empty only
        // when that finds no pane. A component outside any pane still gets the first available
        // controller.
        return ViewerRootPane.getForOrFirst(aComponent).map(ViewerRootPane::getController);
    }

    /**
     * The pane this controller acts for. Dialogs are parented to it, background work uses its
     * executor, and opened tables and libraries go into it unless a target pane is given.
     */
    private final ViewerRootPane vrp;

    /**
     * Null until it is read from AppConfig or set after a chooser confirmed a selection. Once
     * resolved, it is kept for the controller's lifetime.
     */
    private @Nullable Path currentDirectory;
    /**
     * Created on the first getOrCreateFindPanel call and reused afterwards, so the panel keeps its
     * state between searches.
     */
    private @Nullable FindReplacePanel findPanel;
    /**
     * Built on the first openFromOs call and reused for every later hand-over from the operating
     * system.
     */
    private @Nullable OsOpenRouter osOpenRouter;

    /** The manual's file name in the application directory. */
    static final String MANUAL_FILE = "manual.pdf";

    /**
     * Package-private, so only code in this package (the pane) creates a controller. The pane
     * reference never changes afterwards.
     */
    ViewerRootPaneController(ViewerRootPane aVrp) {
        vrp = aVrp;
    }

    /**
     * Walks up the parent chain from the pane and returns the first JFrame. It returns null when
     * the pane is not, or not yet, inside a frame. Callers such as screenshotMode and
     * exitApplicaton then do nothing.
     */
    public @Nullable JFrame getFrame() {
        Component cmp = vrp;
        while (cmp != null) {
            if (cmp instanceof JFrame frm) {
                return frm;
            }
            cmp = cmp.getParent();
        }
        return null;
    }

    public ViewerRootPane getRootPane() {
        return vrp;
    }

    public @Nullable Path getCurrentDirectory() {
        // Resolves the remembered directory against the connection's primary file system.
        IConnection con = ViewerRootPane.getConnection();
        return getCurrentDirectory(con.getPrimrayFileSystem());
    }

    public @Nullable Path getCurrentDirectory(FileSystem aFileSystem) {
        // The configured string is parsed only while nothing is cached. A later call with another
        // file system gets the path already cached. An empty config value leaves the field null,
        // so the lookup is retried on the next call.
        if (currentDirectory == null) {
            String dirStr = AppConfig.get().openFileDirectory.get().orElse(null);
            if (dirStr != null) {
                currentDirectory = aFileSystem.getPath(dirStr);
            }
        }
        return currentDirectory;
    }

    public void setCurrentDirectory(@Nullable Path aDirectory) {
        // A null directory is ignored, so a chooser that reports no directory does not wipe the
        // remembered one.
        if (aDirectory == null) {
            return;
        }
        currentDirectory = aDirectory;
        // Stored as an absolute path string so the next session, which parses it again through
        // getCurrentDirectory, starts in the same folder.
        AppConfig.get().openFileDirectory.set(aDirectory.toAbsolutePath().toString());
    }

    public void setStatusText(@Nullable String aText) {
        vrp.setStatusText(aText);
    }

    public void ensureNotBusy() {
        // This is the precondition for every action that starts long work. The status text is set
        // before the exception is thrown, so the user sees the reason even though the caller is
        // aborted.
        if (vrp.isBusy()) {
            setStatusText("Application is busy!");
            throw new IllegalStateException("Application is busy!");
        }
    }

    public void changeZoom(int aChange) {
        // changeLookAndFeelFontSize returns the size that actually applies. When the service keeps
        // the old size, for example at its limit, no status message is shown.
        LookAndFeelService lnfs = LookAndFeelService.getInstance();
        int oldFontSize = lnfs.getCurrentLookAndFeelFontSize();
        int newFontSize = lnfs.changeLookAndFeelFontSize(aChange);
        if (oldFontSize != newFontSize) {
            setStatusText(MessageFormat.format("Changed Font size from {0} to {1}.", oldFontSize, newFontSize));
        }
    }

    public void zoomReset() {
        // The size is read before and after the reset because resetLookAndFeelFontSize returns
        // nothing. A reset from 16 to 13 reports "Changed Font size from 16 to 13."; a reset at
        // the default stays silent.
        LookAndFeelService lnfs = LookAndFeelService.getInstance();
        int oldFontSize = lnfs.getCurrentLookAndFeelFontSize();
        lnfs.resetLookAndFeelFontSize();
        int newFontSize = lnfs.getCurrentLookAndFeelFontSize();
        if (oldFontSize != newFontSize) {
            setStatusText(MessageFormat.format("Changed Font size from {0} to {1}.", oldFontSize, newFontSize));
        }
    }

    public void zoomIn() {
        changeZoom(1);
    }

    public void zoomOut() {
        changeZoom(-1);
    }

    public void screenshotMode() {
        // Without an enclosing frame there is nothing to resize.
        JFrame frm = getFrame();
        if (frm == null) {
            return;
        }
        // Only the two maximized bits are masked out before the fixed size is applied. Other
        // extended-state bits stay as they are.
        if ((frm.getExtendedState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0) {
            frm.setExtendedState(frm.getExtendedState() & ~(Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT));
        }
        frm.setSize(1200, 800);
        // Passing null to setLocationRelativeTo centres the frame on the screen after the resize.
        frm.setLocationRelativeTo(null);
        // The font size is set absolutely, not as a relative zoom step, so repeated calls always
        // end at 13.
        LookAndFeelService.getInstance().setLookAndFeelFontSize(13);
        setStatusText("Screenshot mode: 1200x800, font size 13.");
    }

    public void showAboutDialog() {
        // A JDialog created with only an owner and a title is modeless, so setVisible returns at
        // once and the menu action does not block.
        JDialog about = new JDialog(getFrame(), "About");
        about.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel cp = new JPanel(new BorderLayout());
        cp.add(new AboutPanel(), BorderLayout.CENTER);
        JPanel btnPnl = new JPanel(new FlowLayout(FlowLayout.TRAILING, 20, 10));
        cp.add(btnPnl, BorderLayout.SOUTH);
        // Hides and disposes the dialog, which is the same cleanup DISPOSE_ON_CLOSE does when the
        // window is closed.
        Runnable runOk = () -> {
            about.setVisible(false);
            about.dispose();
        };
        JButton btnOK = new JButton(new SimpleAction().setName("OK").setRunnable(runOk));
        btnPnl.add(btnOK);
        about.setContentPane(cp);
        // Packing before positioning gives the dialog its final size, so centring over the pane
        // uses the real bounds.
        about.pack();
        about.setLocationRelativeTo(vrp);
        about.setResizable(false);
        about.setVisible(true);
    }

    public void openTableFromFile() {
        log.log(Level.INFO, "Received request to open a file");
        // Throws while the pane is busy, before any chooser is shown.
        ensureNotBusy();
        IConnection con = ViewerRootPane.getConnection();
        FileSystem fs = con.getPrimrayFileSystem();
        IDataTableManager dtm = con.getManager();
        List<FileInfo> fis = dtm.getSupportedDataTableInfos();
        // The chooser's filters come from the manager's supported table infos. The same list is
        // used for the file-name fallback below.
        NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
        fch.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);

        // Starts in the remembered folder, if any, for the connection's primary file system.
        Path curDir = getCurrentDirectory(fs);
        if (curDir != null) {
            fch.navigateTo(curDir);
        }

        int res = fch.showOpenDialog(vrp);
        // Any result other than 0 is taken as a cancel, and the remembered directory is left
        // unchanged.
        if (res != 0) {
            log.log(Level.INFO, "User canceled file open action.");
            return;
        }
        Path f = fch.getSelectedPath();
        if (f == null) {
            log.log(Level.ERROR, "No file selected!");
            return;
        }
        log.log(Level.INFO, "User selected file \"{0}\".", f.toAbsolutePath().toString());
        // The directory is remembered only after a confirmed selection, so cancelling leaves the
        // previous start folder.
        setCurrentDirectory(fch.getCurrentDirectory());

        // A filter the user chose explicitly decides the type. A filter that is no NioPathFilter,
        // or has no FileInfo, falls back to matching the file name against the supported infos.
        FileInfo fi = (fch.getSelectedFilter() instanceof NioPathFilter npf) ? npf.getFileInfo() : null;
        if (fi == null) {
            fi = FileInfo.findByFileName(f.getFileName().toString(), fis);
        }

        // With no type from either the filter or the name, the open is refused, and the message
        // goes to the log, the status bar and a notification.
        if (fi == null) {
            String msg = "Cannot determine file type for \"" + f.getFileName() + "\". "
                    + "Please choose a File Type explicitly.";
            log.log(Level.WARNING, msg);
            setStatusText(msg);
            NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open Table Failed", msg, null);
            return;
        }

        // Opening is handed to the pane with the file's URI and the resolved type.
        vrp.addTable(f.toUri(), fi);
    }

    public void openTableFromURL() {
        log.log(Level.INFO, "Received request to open a table from URL.");
        ensureNotBusy();
        UriPickerField picker = new UriPickerField("URI:", true);
        IConnection con = ViewerRootPane.getConnection();
        IDataTableManager dtm = con.getManager();
        List<FileInfo> fis = dtm.getSupportedDataTableInfos();
        // A combined entry built from all supported infos is put first and preselected, so the
        // picker offers automatic detection as its default.
        FileInfo combined = FileInfo.createCombined(fis, null);
        List<FileInfo> withCombined = new ArrayList<>(fis.size() + 1);
        withCombined.add(combined);
        withCombined.addAll(fis);
        // The list is sized for the supported infos plus the combined entry.
        picker.setFileInfos(withCombined, combined);
        SimpleDialog sd = new SimpleDialog(vrp, picker, SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle("Enter the URL to open as Data Set");
        sd.pack();
        sd.lockAsMinimumSize();
        SimpleDialog.ResultOption res = sd.askUser();
        // Anything but OK, including closing the dialog, ends the action with a status text only.
        if (res != SimpleDialog.ResultOption.OK) {
            setStatusText("User aborted to open a table from a URL.");
            return;
        }

        URI uri = picker.getSelectedUri();
        if (uri == null) {
            setStatusText("No URI provided.");
            return;
        }

        FileInfo fi = picker.getSelectedFileInfo();
        // Identity comparison: only the exact combined instance counts as automatic, and it is
        // turned into null so the table open detects the type itself.
        if (fi == combined) {
            fi = null;
        }

        // Errors thrown while starting the open are shown as a notification and status text
        // instead of reaching the menu action.
        try {
            openURI(uri, FileType.TABLE, fi);
        }
        catch (Exception ex) {
            log.log(Level.ERROR, ex.getMessage(), ex);
            NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open Table Failed", ex.getMessage(), ex);
            setStatusText(ex.getMessage());
        }
    }

    public void openRecentFile(RecentFile aRecentFile) {
        // Get specific FileInfo
        FileInfo fi = null;
        // The recent entry stores only a type id. It is matched against the library infos for
        // library entries and against the table infos otherwise. An id no longer supported leaves
        // fi null, so detection is left to the open.
        String fid = aRecentFile.getFileInfoId();
        if (fid != null) {
            IConnection con = ViewerRootPane.getConnection();
            IDataTableManager dtm = con.getManager();
            List<FileInfo> fis;
            if (aRecentFile.getType() == FileType.LIBRARY) {
                fis = dtm.getSupportedDataLibraryInfos();
            } else {
                fis = dtm.getSupportedDataTableInfos();
            }
            for (FileInfo _fi : fis) {
                if (Objects.equals(fid, _fi.getUuid())) {
                    fi = _fi;
                    break;
                }
            }
        }
        // An empty preset map is passed on as null, the same as having no stored properties.
        Map<String, String> preset = aRecentFile.getProperties();
        // Get URI
        URI uri = aRecentFile.getAsURI();
        // An entry whose URI cannot be rebuilt is dropped with a status message instead of
        // failing.
        if (uri == null) {
            setStatusText("Recent file has no valid URI.");
            return;
        }
        // Entries without a stored type open as tables.
        FileType type = aRecentFile.getType() != null ? aRecentFile.getType() : FileType.TABLE;
        openURI(uri, type, fi, preset != null && !preset.isEmpty() ? preset : null);
    }

    /**
     * The library check runs on the pane's executor because it may touch the file system. The
     * decision is then applied on AWTExecutor.E, and any failure from either stage reaches
     * handleAsyncError on the same executor.
     */
    public void openURI(URI aUri) {
        // We need to find out, if the URI is a library - this might block on file system access.
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> checkIfLibrary(aUri), vrp.getExecutor())
                .thenAcceptAsync(isLib -> {
                    if (isLib) {
                        vrp.getLibView().getController().openLibrary(aUri, null);
                    }
                    else {
                        vrp.addTable(aUri, null);
                    }
                }, AWTExecutor.E)
                .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
        );
    }

    /**
     * Runs off the Swing thread. The second argument is passed as null, so no explicit file type
     * steers the check.
     */
    private boolean checkIfLibrary(URI aUri) {
        IConnection con = ViewerRootPane.getConnection();
        return con.getManager().isSupportedAsLibrary(aUri, null);
    }


    /**
     * Convenience overload without preset properties or library name.
     */
    public void openURI(URI aUri, FileType aType, @Nullable FileInfo aFileInfo) {
        openURI(aUri, aType, aFileInfo, null, null);
    }

    /**
     * Convenience overload without a library display name.
     */
    public void openURI(URI aUri, FileType aType, @Nullable FileInfo aFileInfo,
            @Nullable Map<String, String> aPresetProperties) {
        openURI(aUri, aType, aFileInfo, aPresetProperties, null);
    }

    /**
     * Open a URI as table or library, with optional pre-filled properties and,
     * for libraries, an overridden display name. All parameters after
     * {@code aType} are nullable; pass {@code null} for whichever aspect the
     * caller wants to keep at the default.
     */
    public void openURI(URI aUri, FileType aType, @Nullable FileInfo aFileInfo,
            @Nullable Map<String, String> aPresetProperties, @Nullable String aLibName) {
        // The preset properties go to both targets, but the library name is used only for
        // libraries.
        switch (aType) {
            case TABLE -> vrp.addTable(aUri, aFileInfo, aPresetProperties);
            case LIBRARY -> vrp.getLibView().getController().openLibrary(aUri, aFileInfo, aPresetProperties, aLibName);
            // Any other FileType cannot be opened here and is reported as an error notification
            // and status text instead of throwing.
            default -> {
                String msg = "Type %s is not supported!".formatted(aType);
                NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open URI Failed", msg);
                setStatusText(msg);
            }
        }
    }

    public void openDefineLibrary() {
        vrp.getLibView().getController().openLibraryFile();
    }

    public void openFolderLibrary() {
        vrp.getLibView().getController().openFolderLibrary();
    }

    public void showFindPanel() {
        // The panel is shown by getOrCreateFindPanel itself, so the returned instance is not
        // needed here.
        getOrCreateFindPanel();
    }

    /**
     * Singleton access to the Find panel.
     *
     * <p>Lazily creates the panel on first call and wires a
     * {@link GenericSwingFindWorker}. Every call shows the panel as
     * dialog and returns the same instance.</p>
     *
     * @see #showFindPanel()
     */
    public FindReplacePanel getOrCreateFindPanel() {
        // The worker is wired only once, at creation, and keeps pointing to the same panel for
        // every later search.
        if (findPanel == null) {
            findPanel = new FindReplacePanel();
            findPanel.setWorker(new net.ralsania.dataviewer.ui.find.GenericSwingFindWorker(findPanel));
        }
        // The panel is shown on every call, not only on the first one.
        findPanel.showAsDialog(getRootPane(), "Find");
        return findPanel;
    }

    public void editRecentFiles() {
        // The editor is seeded with the pane's current list. The result is written back only on
        // OK, so cancelling leaves the recent files untouched.
        RecentFilesEditorPanel pnl = new RecentFilesEditorPanel(getRootPane().getRecentFiles());
        SimpleDialog dlg = new SimpleDialog(vrp, pnl, SimpleDialog.DialogOption.OK_CANCEL);
        dlg.pack();
        SimpleDialog.ResultOption res = dlg.askUser();
        if (res == SimpleDialog.ResultOption.OK) {
            getRootPane().setRecentFiles(pnl.getRecentFiles());
        }
    }

    public void selectLibView() {
        // Moves keyboard focus to the library tree of this pane.
        getRootPane().getLibView().getTree().requestFocus();
    }

    public void closeSelectedView() {
        // Acts on the container that WindowRegistry reports as active, which may belong to another
        // window than this pane. It does nothing when none is active.
        WindowRegistry.get().getActiveContainer().ifPresent(UiViewContainer::closeSelectedView);
    }

    public void sendFeedback() {
        FeedbackDialog.show(vrp);
    }

    /**
     * Opens the manual ({@value #MANUAL_FILE} in the application directory) in the desktop's default application.
     */
    public void openManual() {
        // The manual is looked up next to the application, not on the connection's file system.
        Path manual = ViewerMain.getApplicationDirectory().toPath().resolve(MANUAL_FILE);
        // A missing or non-regular file is reported as a warning instead of asking the desktop to
        // open it.
        if (!Files.isRegularFile(manual)) {
            String msg = "The manual is not installed: " + manual;
            NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Manual Not Found", msg);
            setStatusText(msg);
            return;
        }
        // The second and third arguments are the title and the fallback hint that browseOrShow
        // uses when the desktop cannot open the file.
        SystemBrowser.browseOrShow(manual.toUri(), "Open the manual", "The manual could not be opened. Open it by hand");
    }

    /**
     * Opens paths handed over by the operating system - the command line, the desktop's open-file handler or a file
     * drop - through the {@link OsOpenRouter}: folders and library files as libraries, member files through their
     * library, anything else as a table.
     *
     * @param aTarget the window that received the paths, or {@code null}
     */
    public void openFromOs(List<Path> aPaths, @Nullable ViewerRootPane aTarget) {
        // The router is built on the first hand-over and then reused for all later ones from this
        // controller.
        if (osOpenRouter == null) {
            osOpenRouter = createOsOpenRouter();
        }
        osOpenRouter.open(aPaths, aTarget);
    }

    /**
     * The router is wired from two adapters. Access answers questions about the connection's
     * manager, and Libraries performs the opens on this pane's library view. Both executors are
     * passed on, and a key function normalises library URIs together with the manager id.
     */
    private OsOpenRouter createOsOpenRouter() {
        IDataTableManager dtm = ViewerRootPane.getConnection().getManager();
        var libraries = vrp.getLibView();
        OsOpenRouter.Access access = new OsOpenRouter.Access() {
            @Override
            public String managerId() {
                // Resolved again on every call, so the id follows the manager captured when the
                // router was built.
                return ManagerIdentity.resolve(dtm);
            }

            @Override
            public boolean isLibrary(URI aUri) {
                // Same library test as checkIfLibrary, with no explicit file type.
                return dtm.isSupportedAsLibrary(aUri, null);
            }

            @Override
            public boolean isMemberName(String aName) {
                // A name counts as a member name when its file name matches one of the supported
                // table types.
                return FileInfo.findByFileName(aName, dtm.getSupportedDataTableInfos()) != null;
            }
        };
        return new OsOpenRouter(access, new OsOpenRouter.Libraries() {
            @Override
            public List<IDataTableLibraryRef> open() {
                // The libraries currently listed in this pane's tree.
                return libraries.getTreeModel().getLibraries();
            }

            @Override
            public CompletableFuture<IDataTableLibraryRef> openFolder(URI aFolder, String aName) {
                // Opening and relisting return futures from the library controller, so the router
                // can chain on their completion.
                return libraries.getController().openFolderLibrary(aFolder, aName);
            }

            @Override
            public CompletableFuture<Void> relist(IDataTableLibraryRef aLibrary) {
                return libraries.getController().relistLibrary(aLibrary);
            }

            @Override
            public List<? extends ILibraryMemberRef> members(IDataTableLibraryRef aLibrary) throws IOException {
                // Lists the members through the library's own manager, not the captured one, and
                // materialises the stream into a list.
                return aLibrary.getManager().getLibraryMembers(aLibrary).toList();
            }

            // The primary pane hosts every window's tables, so a missing target opens there too.
            @Override
            public void openMember(ILibraryMemberRef aMember, @Nullable ViewerRootPane aTarget) {
                (aTarget != null ? aTarget : vrp).addTable(aMember);
            }

            // As with members, a null target opens in this controller's pane.
            @Override
            public void openTable(URI aUri, @Nullable ViewerRootPane aTarget) {
                (aTarget != null ? aTarget : vrp).addTable(aUri, null);
            }

            // A library file opens in the target pane's library view, or in this pane's view when
            // no target is given.
            @Override
            public void openLibraryFile(URI aUri, @Nullable ViewerRootPane aTarget) {
                (aTarget != null ? aTarget : vrp).getLibView().getController().openLibrary(aUri, null);
            }

            @Override
            public void onLibraryRemoved(Consumer<IDataTableLibraryRef> aListener) {
                libraries.getTreeModel().addRemovalHook(aListener);
            }
        }, vrp.getExecutor(), AWTExecutor.E, aUri -> LibraryKeys.normalise(access.managerId(), aUri));
    }

    /**
     * Asks for the scope and parts of the table settings of {@code aView} to store, and stores them.
     */
    public void storeTableSettings(TableView aView) {
        // The model starts from the view's current state, and the panel edits it while the dialog
        // is shown.
        StoreTableSettingsModel model = new StoreTableSettingsModel(StoredSettingsOpen.viewStateOf(aView));
        SimpleDialog sd = new SimpleDialog(vrp, new StoreTableSettingsPanel(model), SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle("Store Table Settings");
        sd.pack();
        // Cancelling stores nothing.
        if (sd.askUser() != SimpleDialog.ResultOption.OK) {
            return;
        }
        // Confirming with no part selected stores nothing and explains why in the status bar.
        if (!model.hasParts()) {
            setStatusText("Nothing was selected to store.");
            return;
        }
        AppConfig cfg = AppConfig.get();
        // put returns the new settings, which are written back to AppConfig. The entry is stamped
        // with the current time in milliseconds.
        cfg.setStoredTableSettings(cfg.getStoredTableSettings().put(model.toEntry(System.currentTimeMillis())));
        ActionEnabler.touch(aView);
        setStatusText("Table settings stored for " + model.levelName() + ".");
    }

    /**
     * Removes, after asking, the settings stored for the data set of {@code aView}.
     */
    public void removeStoredSettings(TableView aView) {
        // A view without a key is handled like one with no stored entry.
        StoredSettingsOpen.TableKey key = StoredSettingsOpen.keyOf(aView);
        AppConfig cfg = AppConfig.get();
        StoredTableSettings settings = cfg.getStoredTableSettings();
        // For a keyed view, only the DATASET-level entry for this manager and table URI is
        // removed.
        StoredTableSettings removed = key == null ? settings
                : settings.remove(StoredTableEntry.Level.DATASET, key.managerId(), key.tableUri());
        // remove answers the same instance when nothing matched
        if (removed == settings) {
            setStatusText(ViewerRootPane.MSG_NO_STORED_SETTINGS);
            return;
        }
        // The confirmation is asked only once it is known that something would be removed.
        // Cancelling keeps the config unchanged.
        if (JOptionPane.showConfirmDialog(vrp, "Remove the settings stored for this data set?", "Remove Stored Settings",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        // The reduced settings are saved only after the user confirmed.
        cfg.setStoredTableSettings(removed);
        ActionEnabler.touch(aView);
        setStatusText("Stored settings removed.");
    }

    public void subscribe() {
        // Shows a fixed informational notice and the same text in the status bar; nothing else is
        // done.
        String msg = "You can soon register to become a P-300 Club member and receive our newsletter!";
        NotificationManager.getInstance().show(NotificationSeverity.INFO, "Soon available!", msg);
        setStatusText(msg);
    }

    public void exitApplicaton() {
        JFrame frm = getFrame();
        if (frm != null) {
            // Dispatching WINDOW_CLOSING runs the frame's normal window-closing handling, the same
            // as the user closing the window. Without a frame nothing happens.
            frm.dispatchEvent(new WindowEvent(frm, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
     * Used as the output file name of the Define-XML document and as its entry in the skipped and
     * failed lists.
     */
    private static final String DEFINE_XML_NAME = "define.xml";

    /**
     * The policy behind the per-dataset error prompt of a batch conversion.
     *
     * <p>{@link #ASK} shows the prompt for every failure;
     * {@link #CONTINUE_ALL} only skips the failed dataset and presents the
     * collected errors in the final summary; {@link #ABORT} stops the batch
     * at the first error.</p>
     */
    private enum ErrorPolicy {
        ASK,
        CONTINUE_ALL,
        ABORT
    }

    /**
     * Convert data via the {@link ConvertDataDialog}: a data table, a library
     * expanded into separate per-dataset files, or a library rendered into one
     * file whose format supports multiple named tables — depending on the
     * dialog's choices. Each run:
     * <ul>
     *     <li>ensures the app is not busy,</li>
     *     <li>opens the source table or library,</li>
     *     <li>exports each member in the output format selected in the dialog,</li>
     *     <li>for a library output, also exports the reserved FORMATS table and the
     *         column metadata table — as {@code FORMATS.<ext>} /
     *         {@code METADATA.<ext>} in the separate-files layout, or as
     *         members of the single file. A library member that is itself named
     *         {@code FORMATS}/{@code METADATA} takes precedence and the
     *         catalog/metadata is not exported on top,</li>
     *     <li>for a separate-files library output, optionally writes the
     *         Define-XML document for the converted datasets,</li>
     *     <li>releases the backing library handle even on partial failure.</li>
     * </ul>
     */
    public void convertData() {
        log.log(Level.INFO, "Received request to convert data.");
        // Throws while the pane is busy, before the dialog opens.
        ensureNotBusy();

        IConnection con = ViewerRootPane.getConnection();
        ConvertDataDialog dlg = new ConvertDataDialog(con);
        if (!dlg.showDialog(vrp)) {
            setStatusText("Convert canceled.");
            return;
        }

        // All dialog choices are read on the Swing thread here, before any background work starts.
        ConvertDataDialog.Mode mode = dlg.getSelectedMode();
        URI sourceUri = dlg.getSourceUri();
        Path outputPath = dlg.getOutputPath();
        FileInfo outputFormat = dlg.getOutputFormat();
        ExpandOptions expandOptions = dlg.getExpandOptions();
        IDataTableManager manager = con.getManager();

        // The dialog may return without all values even after OK. Each of these three is required
        // by every conversion path; no expand options means no expansion.
        if (sourceUri == null || outputPath == null || outputFormat == null) {
            setStatusText("Convert canceled: incomplete selection.");
            return;
        }

        // A data-table mode converts one table. Otherwise the library-output choice picks between
        // one multi-table file and one file per dataset, and only the per-dataset layout can write
        // define.xml.
        if (mode == ConvertDataDialog.Mode.DATA_TABLE) {
            convertSingleDataTable(manager, sourceUri, outputPath, outputFormat, expandOptions);
        } else if (dlg.getLibraryOutput() == ConvertDataDialog.LibraryOutput.SINGLE_FILE) {
            convertLibraryToSingleFile(manager, sourceUri, outputPath, outputFormat, expandOptions);
        } else {
            convertLibrary(manager, sourceUri, outputPath, outputFormat, expandOptions, dlg.isCreateDefine());
        }
    }

    private void convertSingleDataTable(IDataTableManager aManager, URI aSourceUri, Path aOutput,
            FileInfo aFormat, ExpandOptions aExpandOptions) {
        // Created before the status text and closed in the final stage of the chain, whether the
        // export succeeded or failed.
        TableExportUiSupport es = new TableExportUiSupport(vrp);
        setStatusText(CONVERTING_PREFIX + aOutput.getFileName() + "…");
        // Order of the stages: the export runs on the pane's executor, success handling runs on
        // AWTExecutor.E, and an error is turned into null by handleConvertError. Because of that,
        // the final whenComplete stage always runs and closes the export support.
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> {
                try {
                    // The source is opened as a table with no explicit type or presets, so the
                    // manager detects the format from the URI.
                    IDataTableRef tblRef = aManager.getDataTableRef(aSourceUri, null, null, null);
                    aManager.exportDataTable(tblRef, aFormat, Collections.emptyMap(), aOutput,
                        es.getExportListener(), aExpandOptions);
                    return aOutput;
                } catch (IOException ex) {
                    // The supplier cannot throw checked exceptions, so the IOException is wrapped.
                    // handleConvertError later unwraps one level and reports the cause.
                    throw new UncheckedIOException(ex);
                }
            }, vrp.getExecutor())
                .thenAcceptAsync(p -> {
                    setStatusText("Converted to " + p.toAbsolutePath().toString() + ".");
                    // Both ends of the conversion go into the history: the source without a type,
                    // and the output with its file name and the chosen format.
                    vrp.addPathHistoryEntry(aSourceUri.toString(), null, null, FileType.TABLE);
                    vrp.addPathHistoryEntry(p.toUri().toString(), p.getFileName().toString(), aFormat,
                        FileType.TABLE);
                }, AWTExecutor.E)
                .exceptionallyAsync(this::handleConvertError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> es.close(), AWTExecutor.E)
        );
    }

    private void convertLibrary(IDataTableManager aManager, URI aSourceUri, Path aOutputDir,
            FileInfo aFormat, ExpandOptions aExpandOptions, boolean aCreateDefine) {
        // The UI is blocked and given a status before the work starts, so the user sees the
        // library being opened.
        BatchExportUiSupport es = new BatchExportUiSupport(vrp);
        es.setStatusText("Opening library…");
        es.setBlocked(true);
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> runLibraryConversion(aManager, aSourceUri,
                    aOutputDir, aFormat, aExpandOptions, aCreateDefine, es), vrp.getExecutor())
                .thenAcceptAsync(result -> {
                    showLibraryConversionSummary(result);
                    // Counts datasets written, plain or expanded. History entries are added only
                    // when at least one dataset was written, even if the run was then aborted.
                    int ok = result.converted().size() + result.expanded().size();
                    if (ok > 0) {
                        vrp.addPathHistoryEntry(aSourceUri.toString(), null, null, FileType.LIBRARY);
                        // The output folder goes into the history as a library with the chosen
                        // format.
                        vrp.addPathHistoryEntry(result.outputDir().toUri().toString(),
                            null, aFormat, FileType.LIBRARY);
                    }
                }, AWTExecutor.E)
                .exceptionallyAsync(this::handleConvertError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> es.close(), AWTExecutor.E)
        );
    }

    private void convertLibraryToSingleFile(IDataTableManager aManager, URI aSourceUri, Path aOutputFile,
            FileInfo aFormat, ExpandOptions aExpandOptions) {
        // Same setup as convertLibrary, but the worker writes one multi-table file.
        BatchExportUiSupport es = new BatchExportUiSupport(vrp);
        es.setStatusText("Opening library…");
        es.setBlocked(true);
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> runLibrarySingleFileConversion(aManager, aSourceUri,
                    aOutputFile, aFormat, aExpandOptions, es), vrp.getExecutor())
                .thenAcceptAsync(result -> {
                    showLibraryConversionSummary(result);
                    // Here outputDir holds the output file, so the history entry gets that file's
                    // name as its label.
                    int ok = result.converted().size() + result.expanded().size();
                    if (ok > 0) {
                        vrp.addPathHistoryEntry(aSourceUri.toString(), null, null, FileType.LIBRARY);
                        vrp.addPathHistoryEntry(result.outputDir().toUri().toString(),
                            result.outputDir().getFileName().toString(), aFormat, FileType.LIBRARY);
                    }
                }, AWTExecutor.E)
                .exceptionallyAsync(this::handleConvertError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> es.close(), AWTExecutor.E)
        );
    }

    /**
     * Summary of a library-to-files conversion. Counters are mutually exclusive
     * per dataset; {@code formatsExported}/{@code formatsFailed} and
     * {@code metadataExported}/{@code metadataFailed} track the reserved
     * FORMATS and METADATA tables appended after the user datasets (at most one
     * of each per run; {@code failed} stays the count of user datasets only).
     * {@code canceled} is set when the user aborted mid-run. {@code defineExported} /
     * {@code defineFailed} track the optional {@code define.xml} document
     * generated in the same export folder. {@code singleFile} marks a run
     * whose {@code outputDir} field holds the path of the single-file
     * library output instead of a directory. {@code renamed} lists
     * {@code "original → assigned"} entries for members whose names were
     * shortened or de-duplicated to fit the single-file format's
     * member-name budget (empty otherwise). {@code memberNameWarning}
     * carries a message when the export backend declared no member-name
     * limit, so truncation collisions could not be checked.
     */
    private record LibraryConversionResult(
        Path outputDir,
        int total,
        List<String> converted,
        List<String> expanded,
        List<String> skipped,
        List<FailedDataset> failed,
        boolean canceled,
        @Nullable String formatsExported,
        @Nullable FailedDataset formatsFailed,
        @Nullable String metadataExported,
        @Nullable FailedDataset metadataFailed,
        boolean singleFile,
        @Nullable String defineExported,
        @Nullable FailedDataset defineFailed,
        List<String> renamed,
        @Nullable String memberNameWarning
    ) {
    }

    /**
     * One dataset or reserved file that could not be written, with the message shown in the
     * summary.
     */
    private record FailedDataset(String name, String message) {
    }

    /** The user's decision for a single reserved output file that already exists. */
    private enum ExtraTableCollisionChoice {
        /**
         * A closed dialog maps to CANCEL in askExtraTableOverwriteChoice.
         */
        OVERWRITE, SKIP, CANCEL
    }

    /**
     * Runs on the pane's executor. The steps are: create the folder, open the library, list the
     * members, resolve existing-file collisions once, export each member, add the FORMATS and
     * METADATA tables, and optionally write define.xml. Every step after the library open is
     * inside try/finally, so the library ref is released on success, cancel and exceptions alike.
     */
    private LibraryConversionResult runLibraryConversion(IDataTableManager aManager, URI aSourceUri,
            Path aOutputDir, FileInfo aFormat, ExpandOptions aExpandOptions, boolean aCreateDefine,
            BatchExportUiSupport aSupport) {
        try {
            // The folder is created before the library is opened, so an unusable output path fails
            // before any library handle exists.
            Files.createDirectories(aOutputDir);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        IDataTableLibraryRef libRef;
        try {
            // If opening the library fails, there is no handle yet, so nothing needs releasing.
            libRef = aManager.getLibraryRef(aSourceUri, null, null, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        List<String> converted = new ArrayList<>();
        List<String> expanded = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<FailedDataset> failed = new ArrayList<>();
        boolean canceled = false;
        try {
            List<? extends ILibraryMemberRef> members;
            try {
                // The members are listed once and kept. Their order drives progress numbering and
                // the order of names given to writeDefine.
                members = aManager.getLibraryMembers(libRef).toList();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            int total = members.size();
            // An empty library returns a result with total 0. The summary then shows only
            // "Converted 0 of 0 datasets to …" in the status bar, with no dialog.
            if (total == 0) {
                return new LibraryConversionResult(aOutputDir, 0, converted, expanded, skipped, failed, false,
                    null, null, null, null, false, null, null, List.of(), null);
            }

            String ext = aFormat.getFileExtension();
            // Pre-scan: ask once if any target files exist, before doing any heavy work.
            Set<String> skipNames = new HashSet<>();
            List<String> existingNames = new ArrayList<>();
            for (ILibraryMemberRef m : members) {
                Path t = aOutputDir.resolve(outputFileName(m.getName(), ext));
                if (Files.exists(t)) {
                    existingNames.add(outputFileName(m.getName(), ext));
                }
            }
            if (!existingNames.isEmpty()) {
                // The prompt is shown on the Swing thread while this worker waits for the answer.
                CollisionChoice choice = askOverwriteChoice(existingNames, total);
                switch (choice) {
                    // Existence is checked again per member, so a file created between the scan
                    // and the answer is skipped as well.
                    case SKIP -> {
                        for (ILibraryMemberRef m : members) {
                            Path t = aOutputDir.resolve(outputFileName(m.getName(), ext));
                            if (Files.exists(t)) {
                                skipNames.add(m.getName());
                            }
                        }
                    }
                    // Cancelling here returns at once with canceled set. The finally block still
                    // releases the library.
                    case CANCEL -> {
                        // Canceled before any work — no dataset converted, so
                        // no define.xml either.
                        return new LibraryConversionResult(aOutputDir, total, converted, expanded, skipped,
                            failed, true, null, null, null, null, false, null, null, List.of(), null);
                    }
                    // Nothing to record: the member loop writes over existing files.
                    default -> { /* OVERWRITE */ }
                }
            }

            // The library's define plan and the export properties indexed by
            // name, collected once per run; resolveInjectedProps joins them
            // per member.
            DefineExportPlan definePlan = resolveDefinePlan(aManager, libRef, aFormat, aCreateDefine);
            Map<String, Property> exportPropsByName = definePlan.applicable()
                ? exportPropertiesByName(aManager, aFormat, ext) : Map.of();

            // Starts at ASK, so the first failure always prompts.
            ErrorPolicy policy = ErrorPolicy.ASK;
            for (int i = 0; i < members.size(); i++) {
                // Cancellation is checked only between members; an export already running finishes
                // first.
                if (aSupport.isCancelRequested()) {
                    canceled = true;
                    break;
                }
                ILibraryMemberRef member = members.get(i);
                String name = member.getName();
                // Members whose files were kept are listed as skipped and not exported.
                if (skipNames.contains(name)) {
                    skipped.add(name);
                    continue;
                }
                int idx = i + 1;
                // The index shown is 1-based: the third of 12 members shows "Converting AE
                // (3/12)…". The text is built into a local so the posted lambda captures a fixed
                // value.
                String status = String.format("Converting %s (%d/%d)…", name, idx, total);
                // This runs on the worker, so the status update is posted to the Swing thread
                // instead of touching the component here.
                SwingUtilities.invokeLater(() -> aSupport.setStatusText(status));
                Path target = aOutputDir.resolve(outputFileName(name, ext));
                try {
                    IDataTableRef tblRef = aManager.getDataTableRef(member, null, null);
                    // Expansion is decided per member. Members without a suitable ID column are
                    // exported as-is even when the user chose to expand.
                    ExpandOptions memberOpts = resolveMemberExpandOptions(aManager, tblRef, aExpandOptions);
                    Map<Property, String> memberExportProps =
                        resolveInjectedProps(definePlan, exportPropsByName, name);
                    aManager.exportDataTable(tblRef, aFormat, memberExportProps, target,
                        aSupport.getExportListener(), memberOpts);
                    // A non-null option set means this member was split, so it is counted as
                    // expanded and not as converted.
                    if (memberOpts != null) {
                        expanded.add(name);
                    } else {
                        converted.add(name);
                    }
                } catch (IOException ex) {
                    String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    log.log(Level.ERROR, "Failed to convert dataset " + name + ": " + msg, ex);
                    failed.add(new FailedDataset(name, msg));
                    // "Continue" keeps ASK, so the next failure prompts again. "Continue, don't
                    // ask again" switches to CONTINUE_ALL, so later failures are only collected.
                    // "Abort" or closing the dialog ends the loop with canceled set.
                    if (policy == ErrorPolicy.ASK) {
                        ErrorPolicy next = askErrorPolicy(name, msg);
                        if (next == ErrorPolicy.ABORT) {
                            canceled = true;
                            break;
                        }
                        if (next == ErrorPolicy.CONTINUE_ALL) {
                            policy = ErrorPolicy.CONTINUE_ALL;
                        }
                    } else if (policy == ErrorPolicy.ABORT) {
                        canceled = true;
                        break;
                    }
                }
            }

            // Reserved tables after the user datasets: first the format
            // catalog (FORMATS.<ext>), then the column metadata
            // (METADATA.<ext>). Separate-files layout only: in a single-file
            // library both are appended as members instead.
            // Skipped wholesale on abort so an aborted run does not pretend
            // to be complete.
            String formatsExported = null;
            FailedDataset formatsFailed = null;
            if (!canceled) {
                // A genuine library member named FORMATS (or METADATA) takes
                // precedence over the catalog/metadata table.
                boolean memberOwnsFormats = anyEqualsIgnoreCase(converted, DATASET_FORMATS)
                    || anyEqualsIgnoreCase(expanded, DATASET_FORMATS)
                    || anyEqualsIgnoreCase(skipped, DATASET_FORMATS);
                if (memberOwnsFormats) {
                    log.log(Level.DEBUG, "Skipping catalog FORMATS export: library has a FORMATS member "
                        + "that was handled by the member loop.");
                } else {
                    try {
                        // A manager without a catalog returns null here, and then nothing is
                        // recorded, neither exported nor failed.
                        IFormatCatalogRef catRef = aManager.getFormatCatalog(libRef);
                        if (catRef != null) {
                            IDataTableRef formatsRef = aManager.getDataTableRef(catRef);
                            // An empty catalog is not written, so no empty FORMATS file appears.
                            long rows = aManager.getMetaData(formatsRef).getRowCount();
                            if (rows > 0) {
                                String fileName = DATASET_FORMATS + "." + ext;
                                Path target = aOutputDir.resolve(fileName);
                                boolean writeIt = true;
                                // Prompt before clobbering a file that already exists.
                                if (Files.exists(target)) {
                                    ExtraTableCollisionChoice choice =
                                        askExtraTableOverwriteChoice(fileName, "format catalog");
                                    // SKIP lists FORMATS among the skipped entries, so it counts
                                    // in the summary's skipped total. CANCEL also stops the
                                    // METADATA and define.xml steps, which check canceled.
                                    switch (choice) {
                                        case OVERWRITE -> { /* write it */ }
                                        case SKIP -> {
                                            writeIt = false;
                                            skipped.add(DATASET_FORMATS);
                                        }
                                        case CANCEL -> {
                                            writeIt = false;
                                            canceled = true;
                                        }
                                        default -> { /* overwrite */ }
                                    }
                                }
                                if (writeIt) {
                                    SwingUtilities.invokeLater(() ->
                                        aSupport.setStatusText(CONVERTING_PREFIX + fileName + " (formats)…"));
                                    // Written with no export properties and through the overload
                                    // without expand options, so the catalog is never split.
                                    aManager.exportDataTable(formatsRef, aFormat, Collections.emptyMap(), target,
                                        aSupport.getExportListener());
                                    formatsExported = fileName;
                                }
                            } else {
                                log.log(Level.DEBUG, "Skipping FORMATS export: catalog has no value-format mappings.");
                            }
                        }
                    } catch (IOException | RuntimeException ex) {
                        // Runtime failures of the reader are reported like I/O errors
                        // instead of aborting the whole run.
                        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        log.log(Level.ERROR, "Failed to export FORMATS table: " + msg, ex);
                        formatsFailed = new FailedDataset(DATASET_FORMATS, msg);
                    }
                }
            }

            String metadataExported = null;
            FailedDataset metadataFailed = null;
            if (!canceled) {
                // Same rule as for FORMATS: a converted, expanded or kept member named METADATA,
                // in any letter case, wins over the generated table.
                boolean memberOwnsMetadata = anyEqualsIgnoreCase(converted, DATASET_METADATA)
                    || anyEqualsIgnoreCase(expanded, DATASET_METADATA)
                    || anyEqualsIgnoreCase(skipped, DATASET_METADATA);
                if (memberOwnsMetadata) {
                    log.log(Level.DEBUG, "Skipping METADATA export: library has a METADATA member "
                        + "that was handled by the member loop.");
                } else {
                    try {
                        // The column metadata of the whole library, read as a table.
                        IDataTableRef metaRef = aManager.getMetadataAsTable(libRef);
                        // A library without column metadata writes no METADATA file.
                        long rows = aManager.getMetaData(metaRef).getRowCount();
                        if (rows > 0) {
                            String fileName = DATASET_METADATA + "." + ext;
                            Path target = aOutputDir.resolve(fileName);
                            boolean writeIt = true;
                            // Prompt before clobbering a file that already exists — see above.
                            if (Files.exists(target)) {
                                ExtraTableCollisionChoice choice =
                                    askExtraTableOverwriteChoice(fileName, "column-metadata table");
                                // Same outcomes as the FORMATS prompt: SKIP counts as skipped, and
                                // CANCEL stops the define.xml step.
                                switch (choice) {
                                    case OVERWRITE -> { /* write it */ }
                                    case SKIP -> {
                                        writeIt = false;
                                        skipped.add(DATASET_METADATA);
                                    }
                                    case CANCEL -> {
                                        writeIt = false;
                                        canceled = true;
                                    }
                                    default -> { /* overwrite */ }
                                }
                            }
                            if (writeIt) {
                                SwingUtilities.invokeLater(() ->
                                    aSupport.setStatusText(CONVERTING_PREFIX + fileName + " (metadata)…"));
                                aManager.exportDataTable(metaRef, aFormat, Collections.emptyMap(), target,
                                    aSupport.getExportListener());
                                metadataExported = fileName;
                            }
                        } else {
                            log.log(Level.DEBUG, "Skipping METADATA export: library has no column metadata.");
                        }
                    } catch (IOException | RuntimeException ex) {
                        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        log.log(Level.ERROR, "Failed to export METADATA table: " + msg, ex);
                        metadataFailed = new FailedDataset(DATASET_METADATA, msg);
                    }
                }
            }

            // Optional Define-XML document next to the exported datasets. Only
            // when requested, for a non-canceled run and with at least one
            // dataset written (or kept) in the output folder.
            String defineExported = null;
            FailedDataset defineFailed = null;
            if (aCreateDefine && !canceled) {
                // Names are taken in library order from the members that have a file in the
                // folder, kept ones included. Reserved entries in skipped, such as FORMATS, are
                // listed only when a member has exactly that name.
                List<String> writtenNames = members.stream()
                    .map(ILibraryMemberRef::getName)
                    .filter(n -> converted.contains(n) || expanded.contains(n) || skipped.contains(n))
                    .toList();
                // With no dataset file in the folder, no define.xml is attempted.
                if (!writtenNames.isEmpty()) {
                    Path defineTarget = aOutputDir.resolve(DEFINE_XML_NAME);
                    boolean writeIt = true;
                    if (Files.exists(defineTarget)) {
                        ExtraTableCollisionChoice choice =
                            askExtraTableOverwriteChoice(DEFINE_XML_NAME, "Define-XML document");
                        switch (choice) {
                            case OVERWRITE -> { /* write it */ }
                            case SKIP -> {
                                writeIt = false;
                                // A kept define.xml is listed among the skipped entries and counts
                                // in the summary's skipped total.
                                skipped.add(DEFINE_XML_NAME);
                            }
                            case CANCEL -> {
                                writeIt = false;
                                canceled = true;
                            }
                            default -> { /* overwrite */ }
                        }
                    }
                    if (writeIt) {
                        SwingUtilities.invokeLater(() ->
                            aSupport.setStatusText(CONVERTING_PREFIX + DEFINE_XML_NAME + "…"));
                        try {
                            // ISO-8601 UTC timestamp, truncated to seconds.
                            String stamp = LocalDateTime.now(ZoneOffset.UTC)
                                .truncatedTo(ChronoUnit.SECONDS).toString();
                            DefineWriteResult dr = aManager.writeDefine(
                                libRef, writtenNames, aOutputDir, aFormat, stamp);
                            // COPIED and GENERATED both count as written. FAILED records the
                            // manager's message, or a fallback text when there is none.
                            // NOT_SUPPORTED records nothing, so the summary shows no Define-XML
                            // line.
                            if (dr.outcome() == DefineWriteResult.Outcome.COPIED
                                    || dr.outcome() == DefineWriteResult.Outcome.GENERATED) {
                                defineExported = DEFINE_XML_NAME;
                            } else if (dr.outcome() == DefineWriteResult.Outcome.FAILED) {
                                defineFailed = new FailedDataset(DEFINE_XML_NAME,
                                    dr.message() != null ? dr.message() : "unknown error");
                            } else if (dr.outcome() == DefineWriteResult.Outcome.NOT_SUPPORTED) {
                                // document not produced — only logged at debug level
                                log.log(Level.DEBUG, "Manager does not support define.xml generation.");
                            }
                        } catch (IOException | RuntimeException ex) {
                            String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                            log.log(Level.ERROR, "Failed to write define.xml: " + msg, ex);
                            defineFailed = new FailedDataset(DEFINE_XML_NAME, msg);
                        }
                    }
                }
            }

            // Separate-files results carry no renames and no member-name warning; those belong to
            // the single-file path.
            return new LibraryConversionResult(aOutputDir, total, converted, expanded, skipped, failed, canceled,
                formatsExported, formatsFailed, metadataExported, metadataFailed, false, defineExported,
                defineFailed, List.of(), null);
        } finally {
            try {
                // Runs on every exit from the try, including cancel and exceptions. A release
                // failure is only logged, so it does not replace the result or the original error.
                aManager.releaseLibraryRef(libRef);
            } catch (IOException ex) {
                log.log(Level.WARNING, "Failed to release library ref: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Converts a whole library into ONE output file whose format can hold multiple named tables.
     * Every user dataset is written via the writers' append/name export properties; the reserved
     * FORMATS and METADATA tables are appended afterwards as members of their own (budgeted) names.
     *
     * <p>The file is written progressively under the final target name; the first member written
     * does not append, every later one does.</p>
     */
    private LibraryConversionResult runLibrarySingleFileConversion(IDataTableManager aManager, URI aSourceUri,
            Path aOutputFile, FileInfo aFormat, ExpandOptions aExpandOptions, BatchExportUiSupport aSupport) {
        // A path without a file-name part falls back to the whole path string when asking for
        // export properties.
        Path fileName = aOutputFile.getFileName();
        String fileNameStr = fileName != null ? fileName.toString() : aOutputFile.toString();
        // The export properties are asked for using the output file name. They provide the append
        // flag, the member-name property and the name limit.
        List<Property> exportProps = aManager.getExportProperties(fileNameStr, aFormat);
        Property appendProp = MultiTableExportProperties.findAppendProperty(exportProps);
        Property nameProp = MultiTableExportProperties.findMemberNameProperty(exportProps);
        // This check runs before any directory or library is touched, so an unsuitable format
        // fails without side effects.
        if (appendProp == null) {
            // Without an append property the format cannot take more than one table.
            throw new UncheckedIOException(new IOException(
                "The selected format cannot hold multiple tables in one file: " + aFormat.getDescription()));
        }
        Path parent = aOutputFile.getParent();
        // A bare file name has no parent, and then nothing is created.
        if (parent != null) {
            try {
                Files.createDirectories(parent);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        IDataTableLibraryRef libRef;
        try {
            libRef = aManager.getLibraryRef(aSourceUri, null, null, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        List<String> converted = new ArrayList<>();
        List<String> expanded = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<FailedDataset> failed = new ArrayList<>();
        boolean canceled = false;
        // Stays false until the first successful export and decides the append flag. If member 1
        // fails and member 2 succeeds, member 2 is written with append false and starts the file,
        // and later members append.
        boolean wroteAnything = false;
        try {
            List<? extends ILibraryMemberRef> members;
            try {
                members = aManager.getLibraryMembers(libRef).toList();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            int total = members.size();
            // An empty library returns before anything is written, and the result is still marked
            // as single-file.
            if (total == 0) {
                return new LibraryConversionResult(aOutputFile, 0, converted, expanded, skipped, failed, false,
                    null, null, null, null, true, null, null, List.of(), null);
            }

            // Every table in ONE container shares the format's member-name limit:
            // budget each stored name (dataset, FORMATS, METADATA) within that limit,
            // truncating + de-duplicating as needed. A missing limit declaration cannot
            // be enforced; in that case a note accompanies the summary.
            int nameBudget = MultiTableExportProperties.memberNameLimit(exportProps);
            String memberNameWarning = null;
            // The warning is raised only when the format has a member-name property but declares
            // no limit. Without a name property no names are written at all.
            if (nameProp != null && !MultiTableExportProperties.isMemberNameLimitDeclared(exportProps)) {
                memberNameWarning = "The export backend did not report a member-name length limit "
                    + "for this format, so names could not be checked for truncation collisions. "
                    + "If the format shortens member names, datasets whose names differ only past "
                    + "the limit may overwrite each other inside the file. Verify the output, or "
                    + "upgrade the remote backend to match this client.";
                log.log(Level.WARNING, "Member-name limit undeclared for the target format; de-duplication "
                    + "is disabled for this conversion. This usually means the remote backend predates "
                    + "the member-name budget and should be upgraded to match the client.");
            }
            // One uniquifier is shared by all names in the file, so datasets and reserved tables
            // are checked against each other.
            MemberNameUniquifier uniquifier = new MemberNameUniquifier(nameBudget);
            List<String> sourceNames = members.stream().map(ILibraryMemberRef::getName).toList();
            // Assigned names line up with members by index, and memberNames.get(i) in the loop
            // depends on that.
            List<String> memberNames = assignMemberNames(sourceNames, uniquifier);
            List<String> renamed = new ArrayList<>(renameNotes(sourceNames, memberNames));
            // Reserve the reserved members' names in the same budget, in write order
            // (datasets, catalog, metadata) — no later member can report a colliding name.
            String formatsName = uniquifier.unique(DATASET_FORMATS);
            String metadataName = uniquifier.unique(DATASET_METADATA);
            if (!renamed.isEmpty()) {
                log.log(Level.WARNING, "Single-file conversion renamed {0} member(s) to fit the "
                    + "{1}-character member-name limit of the target format: {2}",
                    renamed.size(), nameBudget, String.join(", ", renamed));
            }

            ErrorPolicy policy = ErrorPolicy.ASK;
            // There is no existing-file pre-scan here. The first successful write goes out with
            // append false, and every later member appends to the same file.
            for (int i = 0; i < members.size(); i++) {
                if (aSupport.isCancelRequested()) {
                    canceled = true;
                    break;
                }
                ILibraryMemberRef member = members.get(i);
                String name = member.getName();
                int idx = i + 1;
                String status = String.format("Writing %s (%d/%d)…", name, idx, total);
                // Posted to the Swing thread like the separate-files progress, with a status text
                // captured in a local.
                SwingUtilities.invokeLater(() -> aSupport.setStatusText(status));
                try {
                    IDataTableRef tblRef = aManager.getDataTableRef(member, null, null);
                    ExpandOptions memberOpts = resolveMemberExpandOptions(aManager, tblRef, aExpandOptions);
                    // Builds the append flag from wroteAnything and the name this member was
                    // assigned.
                    Map<Property, String> props = buildMemberExportProps(
                        appendProp, nameProp, memberNames.get(i), wroteAnything);
                    aManager.exportDataTable(tblRef, aFormat, props, aOutputFile,
                        aSupport.getExportListener(), memberOpts);
                    // Set only after a successful export, so a failed first member never makes the
                    // next one append to a file that was not started.
                    wroteAnything = true;
                    if (memberOpts != null) {
                        expanded.add(name);
                    } else {
                        converted.add(name);
                    }
                } catch (IOException ex) {
                    String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    log.log(Level.ERROR, "Failed to convert dataset " + name + ": " + msg, ex);
                    // Same error policy as the separate-files loop: per-dataset IOExceptions are
                    // collected and may prompt, and other exceptions end the run.
                    failed.add(new FailedDataset(name, msg));
                    if (policy == ErrorPolicy.ASK) {
                        ErrorPolicy next = askErrorPolicy(name, msg);
                        if (next == ErrorPolicy.ABORT) {
                            canceled = true;
                            break;
                        }
                        if (next == ErrorPolicy.CONTINUE_ALL) {
                            policy = ErrorPolicy.CONTINUE_ALL;
                        }
                    } else if (policy == ErrorPolicy.ABORT) {
                        canceled = true;
                        break;
                    }
                }
            }

            // Reserved tables after the user datasets — appended like any other member (own
            // table name), written only into a file that already holds data. Skipped wholesale
            // on abort so an aborted run does not pretend to be complete. Same member-wins rule
            // as the separate-files path.
            String formatsExported = null;
            FailedDataset formatsFailed = null;
            // Reserved tables are appended only to a file that already holds data. If every
            // dataset failed, no file is started just for FORMATS or METADATA.
            if (!canceled && wroteAnything) {
                // Skipped is not checked because nothing is skipped in this path.
                boolean memberOwnsFormats = anyEqualsIgnoreCase(converted, DATASET_FORMATS)
                    || anyEqualsIgnoreCase(expanded, DATASET_FORMATS);
                if (memberOwnsFormats) {
                    log.log(Level.DEBUG, "Skipping catalog FORMATS export: library has a FORMATS member.");
                } else {
                    try {
                        IFormatCatalogRef catRef = aManager.getFormatCatalog(libRef);
                        if (catRef != null) {
                            IDataTableRef formatsRef = aManager.getDataTableRef(catRef);
                            long rows = aManager.getMetaData(formatsRef).getRowCount();
                            if (rows > 0) {
                                SwingUtilities.invokeLater(() ->
                                    aSupport.setStatusText("Writing " + DATASET_FORMATS + " (formats)…"));
                                // Always appends, since wroteAnything is already true here.
                                Map<Property, String> props = buildMemberExportProps(
                                    appendProp, nameProp, formatsName, true);
                                aManager.exportDataTable(formatsRef, aFormat, props, aOutputFile,
                                    aSupport.getExportListener());
                                // The name reported is the assigned one. A renamed reserved table
                                // also adds a note, only when it was actually written.
                                formatsExported = formatsName;
                                if (!formatsName.equals(DATASET_FORMATS)) {
                                    renamed.add(DATASET_FORMATS + " \u2192 " + formatsName);
                                }
                            } else {
                                log.log(Level.DEBUG, "Skipping FORMATS export: catalog has no value-format mappings.");
                            }
                        }
                    } catch (IOException | RuntimeException ex) {
                        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        log.log(Level.ERROR, "Failed to export FORMATS table: " + msg, ex);
                        formatsFailed = new FailedDataset(DATASET_FORMATS, msg);
                    }
                }
            }

            String metadataExported = null;
            FailedDataset metadataFailed = null;
            if (!canceled && wroteAnything) {
                boolean memberOwnsMetadata = anyEqualsIgnoreCase(converted, DATASET_METADATA)
                    || anyEqualsIgnoreCase(expanded, DATASET_METADATA);
                if (memberOwnsMetadata) {
                    log.log(Level.DEBUG, "Skipping METADATA export: library has a METADATA member.");
                } else {
                    try {
                        IDataTableRef metaRef = aManager.getMetadataAsTable(libRef);
                        long rows = aManager.getMetaData(metaRef).getRowCount();
                        if (rows > 0) {
                            SwingUtilities.invokeLater(() ->
                                aSupport.setStatusText("Writing " + DATASET_METADATA + " (metadata)…"));
                            // Uses the name reserved up front, so METADATA cannot collide with a
                            // dataset or with the catalog.
                            Map<Property, String> props = buildMemberExportProps(
                                appendProp, nameProp, metadataName, true);
                            aManager.exportDataTable(metaRef, aFormat, props, aOutputFile,
                                aSupport.getExportListener());
                            metadataExported = metadataName;
                            if (!metadataName.equals(DATASET_METADATA)) {
                                renamed.add(DATASET_METADATA + " \u2192 " + metadataName);
                            }
                        } else {
                            log.log(Level.DEBUG, "Skipping METADATA export: library has no column metadata.");
                        }
                    } catch (IOException | RuntimeException ex) {
                        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        log.log(Level.ERROR, "Failed to export METADATA table: " + msg, ex);
                        metadataFailed = new FailedDataset(DATASET_METADATA, msg);
                    }
                }
            }

            // The rename notes are copied into an unmodifiable list, so the record does not share
            // the working list.
            return new LibraryConversionResult(aOutputFile, total, converted, expanded, skipped, failed, canceled,
                formatsExported, formatsFailed, metadataExported, metadataFailed, true, null, null,
                List.copyOf(renamed), memberNameWarning);
        } finally {
            try {
                aManager.releaseLibraryRef(libRef);
            } catch (IOException ex) {
                log.log(Level.WARNING, "Failed to release library ref: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Assigns each member its final table name for a single-file export,
     * as produced by the given uniquifier, in source-name order.
     *
     * @param aSourceNames original dataset names, in library order
     * @return the per-member assigned names, in the same order; the
     *         uniquifier's reservations are updated in place, so callers can
     *         reserve further reserved-member names afterwards
     */
    static List<String> assignMemberNames(List<String> aSourceNames, MemberNameUniquifier aUniquifier) {
        // Names are reserved in list order, so when two names would collide, the earlier one keeps
        // its name and the later one is changed by the uniquifier.
        List<String> assigned = new ArrayList<>(aSourceNames.size());
        for (String name : aSourceNames) {
            assigned.add(aUniquifier.unique(name));
        }
        return assigned;
    }

    /**
     * The "original → assigned" notes of renamed members (elements of
     * {@code assignMemberNames(...)} that differ from their source name).
     */
    static List<String> renameNotes(List<String> aSourceNames, List<String> aAssignedNames) {
        // Expects both lists to have the same length and order. For example, sources [DM,
        // VERYLONGNAME] with assigned [DM, VERYLONG] give the single note "VERYLONGNAME →
        // VERYLONG".
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < aSourceNames.size(); i++) {
            String source = aSourceNames.get(i);
            String assigned = aAssignedNames.get(i);
            if (!source.equals(assigned)) {
                notes.add(source + " \u2192 " + assigned);
            }
        }
        return notes;
    }

    /**
     * Builds the export-property map for one member of a single-file
     * library export: the append flag (append for every member after the
     * first) and, when available, the member-name property carrying the
     * assigned member name.
     *
     * @param aAppendProp append-flag property; never {@code null}
     * @param aNameProp member-name property, or {@code null} when the format
     *                  has none
     */
    static Map<Property, String> buildMemberExportProps(Property aAppendProp, @Nullable Property aNameProp,
            String aMemberName, boolean aFileAlreadyWritten) {
        // The append value is the string "true" or "false". The first member of a file gets
        // {append: "false", name: "DM"}, and every later one gets "true".
        Map<Property, String> props = new HashMap<>();
        props.put(aAppendProp, Boolean.toString(aFileAlreadyWritten));
        if (aNameProp != null) {
            props.put(aNameProp, aMemberName);
        }
        return props;
    }

    /**
     * Returns the {@link ExpandOptions} that should apply to a single library
     * member during batch conversion, or {@code null} when expansion does not
     * apply for this dataset.
     *
     * <p>Two guards run before any expansion is attempted:</p>
     * <ol>
     *   <li><b>Column availability</b> — the member must declare the ID column
     *       the user selected in the dialog.  Datasets that lack it are
     *       converted as-is rather than raising an error.</li>
     *   <li><b>ID column type</b> — the column must hold string values
     *       ({@link DataValueType#STRING}); other ID columns are converted
     *       as-is.</li>
     * </ol>
     *
     * <p>If {@link IDataTableManager#getMetaData} throws {@link IOException},
     * the dataset is converted as-is.</p>
     */
    private @Nullable ExpandOptions resolveMemberExpandOptions(IDataTableManager aManager,
            IDataTableRef aTableRef, @Nullable ExpandOptions aBaseOpts) {
        // Without base options no member is expanded.
        if (aBaseOpts == null) {
            return null;
        }
        try {
            DataTableMeta meta = aManager.getMetaData(aTableRef);
            // A negative index means this member lacks the chosen ID column.
            int idx = meta.getColumnIndex(aBaseOpts.idColumnName());
            if (idx < 0) {
                // Column not present in this member — export as-is.
                return null;
            }
            if (meta.getColumn(idx).getType() != DataValueType.STRING) {
                // Numeric (or other non-string) ID column — export as-is rather
                // than splitting by every distinct value.
                return null;
            }
            return aBaseOpts;
        } catch (IOException ex) {
            // Meta-data unavailable — fall back to a plain export; the error will
            // surface there if the underlying table is truly unreadable.
            log.log(Level.WARNING, "Failed to read metadata for expansion check: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Lower-cases with the root locale so the name does not depend on the user's locale. DM with
     * extension xpt becomes dm.xpt.
     */
    private static String outputFileName(String aDatasetName, String aExt) {
        return aDatasetName.toLowerCase(Locale.ROOT) + "." + aExt;
    }

    /**
     * Builds the Define-XML plan for the whole batch, but only when the user
     * opted in to Define-XML generation. Returns
     * {@link DefineExportPlan#notApplicable()} otherwise, and when the plan
     * cannot be read at all, so a failing planner does not stop the data
     * export itself.
     */
    private DefineExportPlan resolveDefinePlan(IDataTableManager aManager, IDataTableLibraryRef aLibRef,
            FileInfo aFormat, boolean aCreateDefine) {
        // Without the opt-in the planner is never called.
        if (!aCreateDefine) {
            return DefineExportPlan.notApplicable();
        }
        try {
            return aManager.planDefineExport(aLibRef, aFormat);
        } catch (IOException | RuntimeException ex) {
            // Runtime failures of the planner are treated like I/O errors.
            log.log(Level.WARNING, "Failed to plan define.xml export: " + ex.getMessage(), ex);
            return DefineExportPlan.notApplicable();
        }
    }

    /**
     * Index of the export properties of the target format by their names —
     * collected once per run so the per-dataset join does not repeat the
     * lookup for every member.
     */
    private Map<String, Property> exportPropertiesByName(IDataTableManager aManager, FileInfo aFormat, String aExt) {
        Map<String, Property> byName = new HashMap<>();
        // Only the extension matters in the file name passed here. If two properties share a name,
        // the last one listed wins.
        for (Property p : aManager.getExportProperties("x." + aExt, aFormat)) {
            byName.put(p.name(), p);
        }
        return byName;
    }

    /**
     * Maps a dataset's planned export properties, given by name, onto the
     * target format's export properties. Names without a matching property
     * are dropped.
     */
    private Map<Property, String> resolveInjectedProps(DefineExportPlan aPlan,
            Map<String, Property> aByName, String aDatasetName) {
        Map<Property, String> result = new HashMap<>();
        // An inapplicable plan yields an empty map, so the member is exported without injected
        // properties.
        if (!aPlan.applicable()) {
            return result;
        }
        // A plan entry {"label": "Demographics"} becomes one map entry only when the format has a
        // property named label; otherwise it is dropped.
        aPlan.exportPropertiesFor(aDatasetName).forEach((name, value) -> {
            Property p = aByName.get(name);
            if (p != null) {
                result.put(p, value);
            }
        });
        return result;
    }

    /** The user's decision for a batch where some target files already exist. */
    private enum CollisionChoice {
        OVERWRITE, SKIP, CANCEL
    }

    private CollisionChoice askOverwriteChoice(List<String> aExistingNames, int aTotal) {
        // The default is CANCEL, so closing the dialog, or an interrupted wait that never shows
        // it, cancels the whole batch.
        AtomicReference<CollisionChoice> result = new AtomicReference<>(CollisionChoice.CANCEL);
        // With 13 existing files, the first 10 are listed followed by "… and 3 more".
        int maxShow = 10;
        StringBuilder sb = new StringBuilder();
        sb.append(aExistingNames.size()).append(" of ").append(aTotal)
          .append(" target files already exist in the output folder:\n\n");
        for (int i = 0; i < Math.min(maxShow, aExistingNames.size()); i++) {
            sb.append(BULLET_INDENT).append(aExistingNames.get(i)).append('\n');
        }
        if (aExistingNames.size() > maxShow) {
            sb.append("  \u2026 and ").append(aExistingNames.size() - maxShow).append(" more\n");
        }
        sb.append("\nWhat would you like to do?");
        Object[] options = {"Overwrite All", "Skip Existing", "Cancel"};
        String message = sb.toString();
        runOnEdtAndWait(() -> {
            // The third option, Cancel, is the preselected button.
            int choice = JOptionPane.showOptionDialog(vrp, message, "Files Already Exist",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2]);
            switch (choice) {
                case 0 -> result.set(CollisionChoice.OVERWRITE);
                case 1 -> result.set(CollisionChoice.SKIP);
                default -> result.set(CollisionChoice.CANCEL);
            }
        });
        return java.util.Objects.requireNonNull(result.get());
    }

    /**
     * Asks the user what to do with a reserved output file (the library's
     * FORMATS catalog, METADATA table or define.xml) that already exists in
     * the export folder, instead of overwriting it silently.
     */
    private ExtraTableCollisionChoice askExtraTableOverwriteChoice(String aFileName, String aWhat) {
        // Defaults to CANCEL for the same reason as the batch prompt. Here it stops only the
        // remaining reserved steps.
        AtomicReference<ExtraTableCollisionChoice> result =
            new AtomicReference<>(ExtraTableCollisionChoice.CANCEL);
        String message = "\"" + aFileName + "\" already exists in the output folder.\n\n"
            + "This is the file the library's " + aWhat + " would be written to. "
            + "What would you like to do?";
        Object[] options = {"Overwrite", "Skip", "Cancel"};
        runOnEdtAndWait(() -> {
            int choice = JOptionPane.showOptionDialog(vrp, message, "File Already Exists",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2]);
            switch (choice) {
                case 0 -> result.set(ExtraTableCollisionChoice.OVERWRITE);
                case 1 -> result.set(ExtraTableCollisionChoice.SKIP);
                default -> result.set(ExtraTableCollisionChoice.CANCEL);
            }
        });
        return java.util.Objects.requireNonNull(result.get());
    }

    private ErrorPolicy askErrorPolicy(String aDatasetName, String aErrorMessage) {
        // Defaults to ABORT, so a closed dialog or an interrupted wait stops the batch. "Continue"
        // maps to ASK so the user is asked again at the next failure.
        AtomicReference<ErrorPolicy> result = new AtomicReference<>(ErrorPolicy.ABORT);
        String message = "Failed to convert dataset \"" + aDatasetName + "\":\n\n"
            + aErrorMessage + "\n\n"
            + "How do you want to continue?";
        Object[] options = {"Continue", "Continue, don't ask again", "Abort"};
        runOnEdtAndWait(() -> {
            int choice = JOptionPane.showOptionDialog(vrp, message, "Conversion Error",
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[2]);
            switch (choice) {
                case 0 -> result.set(ErrorPolicy.ASK);
                case 1 -> result.set(ErrorPolicy.CONTINUE_ALL);
                default -> result.set(ErrorPolicy.ABORT);
            }
        });
        return java.util.Objects.requireNonNull(result.get());
    }

    private static boolean anyEqualsIgnoreCase(List<String> aList, String aValue) {
        for (String s : aList) {
            // Null entries are skipped, and the comparison ignores letter case, so formats matches
            // FORMATS.
            if (s != null && s.equalsIgnoreCase(aValue)) {
                return true;
            }
        }
        return false;
    }

    private void runOnEdtAndWait(Runnable aRunnable) {
        // On the Swing thread the runnable runs directly, because invokeAndWait must not be called
        // from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(aRunnable);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the method returns, possibly before the dialog
            // ran. The caller then reads the default stored in its AtomicReference.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            // EDT runnable threw — re-raise on the calling thread
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            // Unchecked causes are rethrown as they are. Checked ones are wrapped, so the worker
            // sees the dialog failure as a runtime exception.
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException("EDT dialog failed: " + cause.getMessage(), cause);
        }
    }

    private void showLibraryConversionSummary(LibraryConversionResult aResult) {
        int conv = aResult.converted().size();
        int exp = aResult.expanded().size();
        int ok = conv + exp;
        int skip = aResult.skipped().size();
        int fail = aResult.failed().size();

        String status;
        // An aborted run reports its counts without a total. A completed run reports written
        // against total, mentioning expansions only when there were any.
        if (aResult.canceled()) {
            status = "Convert aborted. " + ok + " ok (" + exp + " expanded), " + skip + " skipped, " + fail + " failed.";
        } else if (exp > 0) {
            status = "Converted " + ok + " of " + aResult.total() + " datasets"
                + " (" + exp + " expanded) to " + aResult.outputDir().toAbsolutePath() + ".";
        } else {
            status = "Converted " + ok + " of " + aResult.total() + " datasets"
                + " to " + aResult.outputDir().toAbsolutePath() + ".";
        }
        setStatusText(status);

        boolean haveFormatsInfo = aResult.formatsExported() != null || aResult.formatsFailed() != null;
        boolean haveMetadataInfo = aResult.metadataExported() != null || aResult.metadataFailed() != null;
        boolean haveDefineInfo = aResult.defineExported() != null || aResult.defineFailed() != null;
        // A clean run, for example 5 converted with nothing skipped, failed, expanded, reserved,
        // renamed or warned, ends with the status text alone and no dialog.
        if (fail == 0 && skip == 0 && exp == 0 && !haveFormatsInfo && !haveMetadataInfo && !haveDefineInfo
                && aResult.renamed().isEmpty() && aResult.memberNameWarning() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // For single-file results outputDir is the file itself, so the label changes to match.
        sb.append(aResult.singleFile() ? "Output file: " : "Output folder: ")
            .append(aResult.outputDir().toAbsolutePath()).append("\n\n");
        sb.append("Expanded:  ").append(exp).append('\n');
        sb.append("Converted: ").append(conv).append('\n');
        sb.append("Skipped:   ").append(skip).append('\n');
        sb.append("Failed:    ").append(fail).append("\n");
        if (aResult.formatsExported() != null) {
            sb.append("Formats catalog → ").append(aResult.formatsExported()).append('\n');
        } else if (aResult.formatsFailed() != null) {
            sb.append("Formats catalog → failed: ").append(aResult.formatsFailed().message()).append('\n');
        }
        if (aResult.metadataExported() != null) {
            sb.append("Metadata table → ").append(aResult.metadataExported()).append('\n');
        } else if (aResult.metadataFailed() != null) {
            sb.append("Metadata table → failed: ").append(aResult.metadataFailed().message()).append('\n');
        }
        if (aResult.defineExported() != null) {
            sb.append("Define-XML → ").append(aResult.defineExported()).append('\n');
        } else if (aResult.defineFailed() != null) {
            sb.append("Define-XML → failed: ").append(aResult.defineFailed().message()).append('\n');
        }
        if (aResult.canceled()) {
            sb.append("\nRun was aborted before completion.\n");
        }
        if (aResult.memberNameWarning() != null) {
            sb.append("\nWarning:\n").append(BULLET_INDENT).append(aResult.memberNameWarning()).append('\n');
        }
        if (!aResult.renamed().isEmpty()) {
            sb.append("\nRenamed inside the file (the format limits member-name length):\n");
            int shown = Math.min(aResult.renamed().size(), MAX_RENAME_ENTRIES);
            for (String n : aResult.renamed().subList(0, shown)) {
                sb.append(BULLET_INDENT).append(n).append('\n');
            }
            if (aResult.renamed().size() > shown) {
                sb.append(BULLET_INDENT).append("\u2026 and ")
                    .append(aResult.renamed().size() - shown).append(" more\n");
            }
        }
        if (!aResult.skipped().isEmpty()) {
            sb.append("\nSkipped datasets:\n");
            for (String n : aResult.skipped()) {
                sb.append(BULLET_INDENT).append(n).append('\n');
            }
        }
        if (!aResult.failed().isEmpty()) {
            sb.append("\nFailed datasets:\n");
            for (FailedDataset f : aResult.failed()) {
                sb.append(BULLET_INDENT).append(f.name()).append(": ").append(f.message()).append('\n');
            }
        }

        JTextArea area = new JTextArea(sb.toString());
        area.setEditable(false);
        // The area is sized to its content but stays within 8 to 20 rows. Two skipped, one failed
        // and no renames give 11 rows.
        area.setRows(Math.min(20, 8 + skip + fail + Math.min(aResult.renamed().size(), MAX_RENAME_ENTRIES)));
        area.setColumns(60);
        JScrollPane sp = new JScrollPane(area);
        // Any failed dataset turns the dialog into a warning. Reserved-table or define.xml
        // failures alone keep it informational.
        JOptionPane.showMessageDialog(vrp, sp, "Convert Data — Summary",
            fail > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    // --- dictionaries and metadata store ---

    /** Opens the dictionary page of the settings. */
    public void manageDictionaries() {
        // Opens the page with no preselected store and no follow-up action.
        manageDictionaries(null, null);
    }

    /**
     * Opens the dictionary page, offering {@code aStore} (the store a check used) and running
     * {@code aAfterInstall} once an installation succeeded.
     */
    public void manageDictionaries(@Nullable Path aStore, @Nullable Runnable aAfterInstall) {
        SettingsViewSupport.show(DictionariesGroup.ID, PageRequest.of(aStore, aAfterInstall));
    }

    /** Why the dictionaries cannot be managed here, or {@code null} when they can. */
    public @Nullable String dictionariesUnavailableReason() {
        // Null means the manager supports dictionaries. Otherwise a fixed explanation is returned
        // for the UI to show.
        return FeatureGate.isSupported(ViewerRootPane.getConnection().getManager(), Feature.DICTIONARIES) ? null
            : "The data manager of this connection keeps no dictionary store on this machine.";
    }

    /** The recorded installations of each dictionary type in the store, by type id. */
    public static Map<String, List<DictionaryInstallation>> dictionaryInstallations(IDataTableManager aManager,
            List<DictionaryType> aTypes, Path aStore) {
        // One entry per type id, each listing the installations built from the versions the
        // manager reports for that store. A type with no versions maps to an empty list.
        Map<String, List<DictionaryInstallation>> res = new HashMap<>();
        for (DictionaryType t : aTypes) {
            res.put(t.id(), aManager.getDictionaryInstalledVersions(aStore, t.id()).stream()
                .map(v -> DictionaryInstaller.installation(aStore, t.id(), v)).toList());
        }
        return res;
    }

    /**
     * Installs the requested dictionaries into the store in the background, each folder-installed one
     * after its supplier's licence was accepted, then shows the outcomes and runs {@code aAfterInstall}.
     */
    public void installDictionaries(IDataTableManager aManager, List<DictionaryType> aTypes, Path aStore,
            Options aOptions, List<InstallRequest> aRequests, Set<String> aReinstallTypes,
            @Nullable Runnable aAfterInstall) {
        // Confirmation is asked only for a real run that replaces installed types. Declining stops
        // before any licence prompt.
        if (!aReinstallTypes.isEmpty() && !aOptions.dryRun() && JOptionPane.showConfirmDialog(vrp,
                "The installed versions of " + String.join(", ", aReinstallTypes) + " are replaced. Continue?",
                "Install Dictionaries", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        List<InstallRequest> requests = new ArrayList<>();
        for (InstallRequest r : aRequests) {
            // The type's label is used for the licence prompt, falling back to the raw type id
            // when the type is not in the list.
            String label = aTypes.stream().filter(t -> t.id().equals(r.type())).map(DictionaryType::label)
                .findFirst().orElse(r.type());
            String notice;
            try {
                // Requests without a local path, or whose notice cannot be read, show an empty
                // notice instead of failing.
                notice = r.localPath() == null ? "" : DictionaryInstaller.licenceNotice(r.localPath());
            } catch (IOException ex) {
                notice = "";
            }
            // A dry run skips the licence prompts. A request whose licence was declined is
            // dropped, and the others go ahead.
            if (aOptions.dryRun() || DictionaryLicenceDialog.acknowledge(vrp, label, notice)) {
                requests.add(r);
            }
        }
        if (requests.isEmpty()) {
            setStatusText("Dictionary installation canceled.");
            return;
        }
        DictionaryInstallUiSupport ui = new DictionaryInstallUiSupport(vrp);
        ui.setBlocked(true);
        ui.setAbortable(true);
        AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
            // The support object is closed by try-with-resources on the worker thread, whether the
            // install returns or throws.
            try (DictionaryInstallUiSupport support = ui) {
                // Progress texts from the installer are posted to the Swing thread, and the abort
                // flag is polled through isAbortRequested.
                return DictionaryInstaller.install(aStore, requests, aOptions, support::isAbortRequested,
                    s -> SwingUtilities.invokeLater(() -> support.setStatusText(s)));
            }
        }, vrp.getExecutor()).thenAcceptAsync(outcomes -> {
            setStatusText("Dictionary installation done.");
            // The selected versions are read after the install, so the dialog shows the store's
            // state after the changes.
            DictionaryResultDialog.show(vrp, aTypes, aManager.getDictionarySelectedVersions(aStore), outcomes, aStore);
            // The follow-up runs only on the success path, after the result dialog was shown.
            if (aAfterInstall != null) {
                aAfterInstall.run();
            }
        }, AWTExecutor.E).exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
    }

    /** Opens the metadata store page of the settings. */
    public void updateMetadataCache() {
        updateMetadataCache(null);
    }

    /** Opens the metadata store page; {@code aAfterSeed} runs once a seed succeeded. */
    public void updateMetadataCache(@Nullable Runnable aAfterSeed) {
        // Opens the metadata store page, passing aAfterSeed on as the action to run after a seed.
        SettingsViewSupport.show(MetadataStoreGroup.ID, PageRequest.after(aAfterSeed));
    }

    /** Why the metadata store cannot be seeded here, or {@code null} when it can. */
    public @Nullable String metadataSeedUnavailableReason() {
        // Null means the manager can seed a metadata store. Otherwise a fixed explanation is
        // returned.
        return FeatureGate.isSupported(ViewerRootPane.getConnection().getManager(), Feature.METADATA_CACHE_SEED) ? null
            : "The data manager of this connection cannot seed a metadata store on this machine.";
    }

    /**
     * Seeds the store {@code aTarget} in the background and shows the outcome; a real run first makes
     * the target this session's (and the remembered) store.
     */
    public void seedMetadataCache(Path aTarget, SeedRequest aRequest, @Nullable Runnable aAfterSuccess) {
        // Only a real run changes the active store and the remembered path. A dry run leaves both
        // as they are.
        if (!aRequest.dryRun()) {
            String problem = MetadataCacheSelection.applyStore(aTarget);
            // If switching to the target store reports a problem, nothing is seeded and the
            // problem is shown as an error.
            if (problem != null) {
                NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Metadata Store", problem);
                return;
            }
            AppConfig.get().metadataStoreFile.set(aTarget.toAbsolutePath().toString());
        }
        MetadataCacheUiSupport ui = new MetadataCacheUiSupport(vrp);
        ui.setBlocked(true);
        ui.setAbortable(true);
        ui.setStatusText("Seeding the metadata store\u2026");
        AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
            // The seeding result comes back from the worker, and the support is closed whether
            // seeding returns or throws. An IOException is wrapped for the future and unwrapped
            // again by handleAsyncError.
            try (MetadataCacheUiSupport support = ui) {
                return MetadataStoreSeeder.seed(aRequest, support::isAbortRequested);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }, vrp.getExecutor()).thenAcceptAsync(outcome -> {
            MetadataCacheResultDialog.show(vrp, outcome, aTarget, aRequest.dryRun());
            // An aborted seed still shows its result dialog but does not run the follow-up action.
            if (!outcome.aborted() && aAfterSuccess != null) {
                aAfterSuccess.run();
            }
        }, AWTExecutor.E).exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
    }

    /**
     * Removes one level of wrapping; an exception without a cause is reported as it is. Returning
     * null completes the chain normally, so the final whenComplete stage still closes the export
     * support.
     */
    private @Nullable Void handleConvertError(Throwable aEx) {
        // CompletableFuture wraps the original exception in CompletionException — unwrap.
        Throwable cause = aEx.getCause() != null ? aEx.getCause() : aEx;
        log.log(Level.ERROR, cause.getMessage(), cause);
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Convert Data Failed",
            cause.getMessage(), cause);
        setStatusText("Convert failed: " + cause.getMessage());
        return null;
    }

    /**
     * Same unwrapping and null result as handleConvertError. It serves the open, dictionary and
     * metadata-store chains, always with the title "Open URI Failed".
     */
    private @Nullable Void handleAsyncError(Throwable aEx) {
        // Unwrap the CompletionException and notify the user.
        Throwable cause = aEx.getCause() != null ? aEx.getCause() : aEx;
        log.log(Level.ERROR, cause.getMessage(), cause);
        NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open URI Failed",
            cause.getMessage(), cause);
        setStatusText(cause.getMessage());
        return null;
    }
}
