package net.ralsania.dataviewer.ui.filechooser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Swing file chooser panel backed by the {@link java.nio.file} API.
 *
 * <p>
 * Works with any {@link FileSystem}.
 *
 * <p>
 * All I/O operations are performed on a background thread and results are delivered on the EDT via
 * {@link AWTExecutor} to keep the UI responsive.
 */
public final class NioFileChooserPanel extends JPanel implements FileDisplayInteractionListener {

    private static final System.Logger LOGGER = System.getLogger(NioFileChooserPanel.class.getName());

    private static final long serialVersionUID = 7945398889191265191L;

    private static final String MSG_ERROR_PREFIX = "Error: ";

    /** Option returned when the user approves the selection (Save/Open/Select Directory). */
    public static final int APPROVE_OPTION = 0;

    /** Option returned when the user cancels the dialog. */
    public static final int CANCEL_OPTION = 1;

    /** Property name fired when the user approves the selection. */
    public static final String PROPERTY_APPROVE = "approve";

    /**
     * Property name fired when the current directory changes, see
     * {@link #addPropertyChangeListener(String, java.beans.PropertyChangeListener)}.
     */
    public static final String PROPERTY_CURRENT_DIRECTORY = "currentDirectory";

    /** Property name fired when the selected path changes. */
    public static final String PROPERTY_SELECTED_PATH = "selectedPath";

    // ==================== Selection Mode ====================

    /**
     * Selection mode controlling which entries the user can select.
     */
    public enum SelectionMode {
        /** Only files can be selected. */
        FILES_ONLY,
        /** Only directories can be selected. */
        DIRECTORIES_ONLY,
        /** Both files and directories can be selected. */
        FILES_AND_DIRECTORIES
    }

    // ==================== Fields ====================

    private transient FileSystem fileSystem;
    private transient @Nullable Path currentDirectory;
    private SelectionMode selectionMode = SelectionMode.FILES_ONLY;
    private boolean multiSelectionEnabled;
    private boolean confirmOverwrite;

    // Data / caching
    private final transient DirectoryCache cache = new DirectoryCache();
    private final transient DirectoryLoader loader = new DirectoryLoader();
    private transient List<FileEntry> unfilteredEntries = Collections.emptyList();

    // View management
    private final transient Map<FileDisplayMode, FileDisplayView> views = new EnumMap<>(FileDisplayMode.class);
    private final CardLayout viewCardLayout = new CardLayout();
    private final JPanel viewPanel = new JPanel(viewCardLayout);
    @SuppressWarnings("NullAway.Init")
    private transient FileDisplayView currentView;
    private FileDisplayMode displayMode = FileDisplayMode.DETAILS;

    // Navigation
    private final BreadcrumbPathBar breadcrumbBar = new BreadcrumbPathBar();

    // Bottom controls
    private final JTextField fileNameField = new JTextField();
    private final JComboBox<PathFilter> filterCombo = new JComboBox<>();
    private final JLabel statusLabel = new JLabel(" ");

    // Type-ahead
    private final StringBuilder typeAheadPrefix = new StringBuilder();
    private long typeAheadLastTime;

    private static final long TYPE_AHEAD_TIMEOUT_MS = 800;

    // Single daemon thread for all file system I/O
    private final transient ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NioFileChooser-IO");
        t.setDaemon(true);
        return t;
    });

    // ==================== Constructors ====================

    /** Creates a file chooser panel using the default file system. */
    public NioFileChooserPanel() {
        this(FileSystems.getDefault(), null, null, null);
    }

    /**
     * Creates a file chooser panel for the given file system.
     *
     * @param aFileSystem
     *            the file system to browse
     * @param aInitialDir
     *            initial directory, or {@code null} for the default
     * @param aFilters
     *            file type filters, or {@code null}/empty for no filtering
     */
    public NioFileChooserPanel(FileSystem aFileSystem, @Nullable Path aInitialDir, @Nullable List<FileInfo> aFilters) {
        this(aFileSystem, aInitialDir, aFilters, null);
    }

    /**
     * Creates a file chooser panel for the given file system.
     *
     * @param aFileSystem
     *            the file system to browse
     * @param aInitialDir
     *            initial directory, or {@code null} for the default
     * @param aFilters
     *            file type filters, or {@code null}/empty for no filtering
     * @param aIconProvider
     *            icon provider for files, or {@code null} for the default
     */
    public NioFileChooserPanel(FileSystem aFileSystem, @Nullable Path aInitialDir, @Nullable List<FileInfo> aFilters,
            @Nullable FileIconProvider aIconProvider) {
        super(new BorderLayout(0, 4));
        this.fileSystem = aFileSystem;

        // The icon provider is shared by both views, so they show the same icons.
        FileIconProvider iconProvider = aIconProvider != null
                ? aIconProvider
                : FileIconProvider.defaultProvider();

        // Build views
        DetailsFileDisplayView detailsView = new DetailsFileDisplayView(iconProvider);
        detailsView.setInteractionListener(this);
        views.put(FileDisplayMode.DETAILS, detailsView);

        ListFileDisplayView listView = new ListFileDisplayView(iconProvider);
        listView.setInteractionListener(this);
        views.put(FileDisplayMode.LIST, listView);

        this.currentView = detailsView;

        viewPanel.add(new JScrollPane(detailsView.getComponent()), FileDisplayMode.DETAILS.name());
        viewPanel.add(new JScrollPane(listView.getComponent()), FileDisplayMode.LIST.name());
        // The card names are the mode names, so setDisplayMode can show a card by aMode.name().
        viewCardLayout.show(viewPanel, FileDisplayMode.DETAILS.name());

        // Breadcrumb bar
        breadcrumbBar.setFileSystem(aFileSystem);
        breadcrumbBar.setNavigationListener(this::navigateTo);

        // Toolbar actions
        SimpleAction upAction = new SimpleAction().setToolTip("Go to parent directory")
                .setSmallIcon(UIManager.getIcon("FileChooser.upFolderIcon"))
                .setAcceleratorKey(KeyEvent.VK_UP, KeyEvent.ALT_MASK)
                .setRunnable(this::navigateUp);

        SimpleAction homeAction = new SimpleAction().setToolTip("Go to home directory")
                .setSmallIcon(UIManager.getIcon("FileChooser.homeFolderIcon")).setRunnable(this::navigateHome);

        SimpleAction newFolderAction = new SimpleAction().setToolTip("Create new folder")
                .setSmallIcon(UIManager.getIcon("FileChooser.newFolderIcon")).setRunnable(this::createNewFolder);

        SimpleAction refreshAction = new SimpleAction().setName("\u21BB") // refresh symbol
                .setToolTip("Refresh directory listing (F5)")
                .setAcceleratorKey(KeyEvent.VK_F5, 0).setRunnable(this::refresh);

        // View mode toggle buttons
        JToggleButton listBtn = createViewToggle("List view", UIManager.getIcon("FileChooser.listViewIcon"), "List",
                FileDisplayMode.LIST);
        JToggleButton detailsBtn = createViewToggle("Details view", UIManager.getIcon("FileChooser.detailsViewIcon"),
                "Details", FileDisplayMode.DETAILS);
        detailsBtn.setSelected(true);

        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(listBtn);
        viewGroup.add(detailsBtn);

        // Toolbar
        JPanel toolBar = new JPanel(new BorderLayout(4, 0));
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        btnPanel.add(listBtn);
        btnPanel.add(detailsBtn);

        JButton upBtn = new JButton(upAction);
        JButton homeBtn = new JButton(homeAction);
        JButton newFolderBtn = new JButton(newFolderAction);
        JButton refreshBtn = new JButton(refreshAction);

        upBtn.setFocusable(false);
        homeBtn.setFocusable(false);
        newFolderBtn.setFocusable(false);
        refreshBtn.setFocusable(false);

        btnPanel.add(upBtn);
        btnPanel.add(homeBtn);
        btnPanel.add(newFolderBtn);
        btnPanel.add(refreshBtn);

        toolBar.add(breadcrumbBar, BorderLayout.CENTER);
        toolBar.add(btnPanel, BorderLayout.EAST);

        add(toolBar, BorderLayout.NORTH);
        add(viewPanel, BorderLayout.CENTER);

        // Bottom panel: file name + filter + status
        JPanel southPanel = new JPanel(new BorderLayout(0, 2));

        JLabel nameLabel = new JLabel("File name:");
        JLabel filterLabel = new JLabel("File type:");

        int labelWidth = Math.max(nameLabel.getPreferredSize().width, filterLabel.getPreferredSize().width);
        Dimension labelSize = new Dimension(labelWidth, nameLabel.getPreferredSize().height);
        nameLabel.setPreferredSize(labelSize);
        filterLabel.setPreferredSize(labelSize);

        JPanel namePanel = new JPanel(new BorderLayout(4, 0));
        namePanel.add(nameLabel, BorderLayout.WEST);
        namePanel.add(fileNameField, BorderLayout.CENTER);

        JPanel filterPanel = new JPanel(new BorderLayout(4, 0));
        filterPanel.add(filterLabel, BorderLayout.WEST);
        filterPanel.add(filterCombo, BorderLayout.CENTER);

        southPanel.add(namePanel, BorderLayout.NORTH);
        southPanel.add(filterPanel, BorderLayout.CENTER);
        southPanel.add(statusLabel, BorderLayout.SOUTH);

        add(southPanel, BorderLayout.SOUTH);

        // Filter combo renderer
        filterCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(
                    JList<?> aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
                super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);
                if (aValue instanceof PathFilter pf) {
                    setText(pf.getDescription());
                }
                return this;
            }
        });
        filterCombo.addActionListener(e -> applyFilter());

        // File name field Enter key
        fileNameField.addActionListener(e -> onFileNameEnter());

        // Apply initial filters
        if (aFilters != null && !aFilters.isEmpty()) {
            setFilters(aFilters);
        }

        // Navigate to initial directory
        Path startDir = aInitialDir;
        if (startDir == null) {
            startDir = getDefaultDirectory(aFileSystem);
        }
        // Navigation comes last, so the views, the selection mode and the filters are all in place
        // before the first entries are displayed.
        navigateTo(startDir);
    }

    // ==================== FileDisplayInteractionListener ====================

    @Override
    public void onSelectionChanged() {
        FileEntry entry = getSelectedEntry();
        // The ".." entry is a navigation aid, not a real selection. It never fills the name field
        // and never fires a selected-path event.
        if (entry != null && !"..".equals(entry.name())) {
            // In DIRECTORIES_ONLY mode the field holds the full directory path. In the other modes
            // it holds only the file name, and selecting a directory leaves the field unchanged.
            if (selectionMode == SelectionMode.DIRECTORIES_ONLY) {
                if (entry.directory()) {
                    fileNameField.setText(entry.path().toString());
                }
            } else {
                if (!entry.directory()) {
                    Path fileName = entry.path().getFileName();
                    if (fileName != null) {
                        fileNameField.setText(fileName.toString());
                    }
                }
            }
            firePropertyChange(PROPERTY_SELECTED_PATH, null, entry.path());
        }
    }

    @Override
    public void onEntryActivated() {
        int idx = currentView.getSelectedIndex();
        if (idx < 0) {
            return;
        }
        FileEntry entry = currentView.getEntryAt(idx);
        if (entry.directory()) {
            navigateTo(entry.path());
        } else {
            firePropertyChange(PROPERTY_APPROVE, false, true);
        }
    }

    @Override
    public void onTypeAheadChar(char c) {
        typeAheadSearch(c);
    }

    @Override
    public void onNavigateUp() {
        navigateUp();
    }

    @Override
    public void onDeleteRequested() {
        deleteSelected();
    }

    // ==================== View Mode ====================

    /**
     * Sets the display mode for the file listing.
     *
     * @param aMode
     *            the display mode
     */
    public void setDisplayMode(FileDisplayMode aMode) {
        if (this.displayMode == aMode) {
            return;
        }
        // The selection is captured before the views are switched and matched again by path
        // afterwards, because the index can differ once the new view has been refilled.
        FileEntry selected = currentView.getSelectedIndex() >= 0
                ? currentView.getEntryAt(currentView.getSelectedIndex())
                : null;

        this.displayMode = aMode;
        this.currentView = Objects.requireNonNull(views.get(aMode));
        // Multi-selection is kept in this field and pushed onto each view when it becomes current.
        // A view that was not current when the setting changed would otherwise keep its old mode.
        this.currentView.setMultiSelectionEnabled(multiSelectionEnabled);

        viewCardLayout.show(viewPanel, aMode.name());

        // Re-apply filter and display entries in the new view
        applyFilter();

        // Try to restore selection
        if (selected != null) {
            for (int i = 0; i < currentView.getEntryCount(); i++) {
                if (currentView.getEntryAt(i).path().equals(selected.path())) {
                    currentView.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns the current display mode.
     *
     * @return the display mode
     */
    public FileDisplayMode getDisplayMode() {
        return displayMode;
    }

    // ==================== Configuration ====================

    /**
     * Sets the file type filters.
     *
     * @param aFilters
     *            list of {@link FileInfo} filters
     */
    public void setFilters(List<FileInfo> aFilters) {
        // A combined filter is added only when more than one type is given. The "all files" filter
        // is always added last, so the combo box is never empty after this call.
        setFilters(aFilters, aFilters.size() > 1);
    }

    /**
     * Sets the file type filters with optional combined extension filter.
     *
     * @param aFilters
     *            list of {@link FileInfo} filters
     * @param aAddCombinedFilter
     *            whether to add a combined filter for multiple extensions
     */
    public void setFilters(List<FileInfo> aFilters, boolean aAddCombinedFilter) {
        List<PathFilter> pathFilters = new ArrayList<>();

        // The combined filter goes first, so the combo box selects it by default once it is
        // filled.
        if (aAddCombinedFilter && aFilters.size() > 1) {
            pathFilters.add(NioPathFilter.combined(aFilters));
        }

        for (FileInfo fi : aFilters) {
            pathFilters.add(NioPathFilter.fromFileInfo(fi));
        }

        pathFilters.add(NioPathFilter.allFiles());
        setPathFilters(pathFilters);
    }

    /**
     * Sets the path filters.
     *
     * @param aFilters
     *            list of {@link PathFilter} instances
     */
    public void setPathFilters(List<PathFilter> aFilters) {
        // Refilling the combo box fires its action listener, so the listing is filtered again as
        // the items change.
        filterCombo.removeAllItems();
        for (PathFilter pf : aFilters) {
            filterCombo.addItem(pf);
        }
    }

    /**
     * Selects a filter whose {@link FileInfo} matches the given one.
     *
     * @param aFilter
     *            the {@link FileInfo} to match
     */
    public void setSelectedFilter(FileInfo aFilter) {
        for (int i = 0; i < filterCombo.getItemCount(); i++) {
            PathFilter pf = filterCombo.getItemAt(i);
            if (pf instanceof NioPathFilter npf) {
                // Only NioPathFilter instances carry a FileInfo. Other PathFilter types are never
                // matched here, and if nothing matches the current selection stays as it is.
                if (npf.getFileInfo() != null && npf.getFileInfo().equals(aFilter)) {
                    filterCombo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Selects a specific path filter.
     *
     * @param aFilter
     *            the filter to select
     */
    public void setSelectedPathFilter(PathFilter aFilter) {
        for (int i = 0; i < filterCombo.getItemCount(); i++) {
            // This compares by identity, so only the exact instance that was passed to
            // setPathFilters will match.
            if (filterCombo.getItemAt(i) == aFilter) {
                filterCombo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Sets the selection mode.
     *
     * @param aMode
     *            the selection mode
     */
    public void setSelectionMode(SelectionMode aMode) {
        this.selectionMode = aMode;
    }

    /**
     * Sets a display name for the file system root in the breadcrumb bar.
     *
     * @param aName
     *            the name to display
     */
    public void setFileSystemName(String aName) {
        breadcrumbBar.setRootName(aName);
    }

    /**
     * Enables or disables multi-selection in the file list.
     *
     * @param aEnabled
     *            true to enable multi-selection
     */
    public void setMultiSelectionEnabled(boolean aEnabled) {
        this.multiSelectionEnabled = aEnabled;
        currentView.setMultiSelectionEnabled(aEnabled);
    }

    /**
     * Enables or disables overwrite confirmation on save.
     *
     * @param aConfirm
     *            true to confirm overwrite
     */
    public void setConfirmOverwrite(boolean aConfirm) {
        this.confirmOverwrite = aConfirm;
    }

    // ==================== State ====================

    /**
     * Returns the current directory.
     *
     * @return the current directory, or {@code null} if at the root listing
     */
    public @Nullable Path getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Returns the selected path. Prefers the text field value (resolved against current directory),
     * then the first selected entry in the view.
     *
     * @return the selected path, or {@code null}
     */
    public @Nullable Path getSelectedPath() {
        String name = fileNameField.getText().trim();
        // Typed text wins over the view selection, but only when there is a current directory. In
        // the roots listing the field is ignored here.
        if (!name.isEmpty() && currentDirectory != null) {
            // The extension of the selected filter is appended unless the name already ends with
            // it, compared case-insensitively. For example, with extension "csv", "data" becomes
            // "data.csv" while "DATA.CSV" is kept unchanged.
            name = appendExtensionIfNeeded(name);
            return currentDirectory.resolve(name);
        }
        Path viewPath = getSelectedViewPath();
        if (viewPath != null) {
            return viewPath;
        }
        // When nothing is typed or selected, DIRECTORIES_ONLY mode treats the directory being
        // shown as the selection.
        if (selectionMode == SelectionMode.DIRECTORIES_ONLY && currentDirectory != null) {
            return currentDirectory;
        }
        return null;
    }

    /**
     * Returns all selected paths in multi-selection mode. Returns the single selected path
     * otherwise.
     *
     * @return list of selected paths (non-null)
     */
    public List<Path> getSelectedPaths() {
        if (!multiSelectionEnabled) {
            Path p = getSelectedPath();
            return p != null ? List.of(p) : List.of();
        }
        // In multi-selection mode only the view selection counts, and the ".." entry is skipped.
        // The name field is ignored completely.
        int[] indices = currentView.getSelectedIndices();
        List<Path> paths = new ArrayList<>();
        for (int idx : indices) {
            FileEntry entry = currentView.getEntryAt(idx);
            if (!"..".equals(entry.name())) {
                paths.add(entry.path());
            }
        }
        return paths;
    }

    /**
     * Returns the selected path filter.
     *
     * @return the selected filter
     */
    public PathFilter getSelectedFilter() {
        return (PathFilter) filterCombo.getSelectedItem();
    }

    /**
     * Returns the file name from the text field.
     *
     * @return the file name
     */
    public String getFileName() {
        return fileNameField.getText().trim();
    }

    /**
     * Sets the file name text field.
     *
     * @param aName
     *            the file name to set
     */
    public void setFileName(String aName) {
        fileNameField.setText(aName);
    }

    // ==================== Navigation ====================

    /**
     * Navigates to the given directory. I/O runs in a background thread; results are delivered on
     * the EDT.
     *
     * @param aDir
     *            the directory to navigate to, or {@code null} for file system roots
     */
    public void navigateTo(@Nullable Path aDir) {
        if (aDir == null) {
            navigateToRoots();
            return;
        }

        Path oldDir = currentDirectory;
        // The directory is made current before any I/O starts. The async callbacks compare their
        // own directory against this field to tell whether their result is still wanted.
        currentDirectory = aDir;
        breadcrumbBar.setPath(aDir);

        if (selectionMode == SelectionMode.DIRECTORIES_ONLY) {
            fileNameField.setText(aDir.toString());
        }

        // Check cache first (fast path, no I/O)
        Optional<List<FileEntry>> cached = cache.get(aDir, null);
        if (cached.isPresent()) {
            displayEntries(cached.get());
            statusLabel.setText(" ");
            currentView.setViewEnabled(true);
            firePropertyChange(PROPERTY_CURRENT_DIRECTORY, oldDir, aDir);
            return;
        }

        // Async load
        statusLabel.setText("Loading...");
        // The view stays disabled until the load either succeeds or fails for this same directory.
        // If the user navigates away first, the next navigateTo re-enables it, either through a
        // cache hit's display or through that load's own completion.
        currentView.setViewEnabled(false);

        loader.loadAsync(aDir, ioExecutor)
                .thenAcceptAsync(entries -> {
                    cache.put(aDir, entries);
                    // Several loads can be in flight at once, because the user may navigate again
                    // before a listing arrives. Only the one whose directory is still current may
                    // update the view, so a late result for an older directory cannot overwrite
                    // the newer one. Every listing is still put into the cache either way.
                    if (aDir.equals(currentDirectory)) {
                        displayEntries(entries);
                        statusLabel.setText(" ");
                        currentView.setViewEnabled(true);
                    }
                }, AWTExecutor.E)
                .exceptionally(ex -> {
                    // The same stale-result guard applies to failures. An error for a directory
                    // the user has already left is neither shown nor logged.
                    if (aDir.equals(currentDirectory)) {
                        // Failures inside the async chain usually arrive wrapped in a
                        // CompletionException, so the cause's message is preferred when a cause
                        // exists.
                        String msg = ex.getCause() != null
                                ? ex.getCause().getMessage()
                                : ex.getMessage();
                        statusLabel.setText(MSG_ERROR_PREFIX + msg);
                        currentView.setViewEnabled(true);
                        LOGGER.log(System.Logger.Level.WARNING, "Failed to list directory: {0}", aDir, ex);
                    }
                    return null;
                });

        // On the async path this event fires right away, before the listing has arrived. Listeners
        // therefore see the new directory while the view may still show "Loading..." and be
        // disabled.
        firePropertyChange(PROPERTY_CURRENT_DIRECTORY, oldDir, aDir);
    }

    private void navigateToRoots() {
        Path oldDir = currentDirectory;
        currentDirectory = null;
        breadcrumbBar.setPath(null);

        if (selectionMode == SelectionMode.DIRECTORIES_ONLY) {
            fileNameField.setText("");
        }

        List<FileEntry> roots = new ArrayList<>();
        for (Path root : fileSystem.getRootDirectories()) {
            roots.add(FileEntry.rootEntry(root));
        }
        Collections.sort(roots);
        displayEntries(roots);
        statusLabel.setText(" ");
        currentView.setViewEnabled(true);

        firePropertyChange(PROPERTY_CURRENT_DIRECTORY, oldDir, null);
    }

    /** Navigates to the parent directory. */
    public void navigateUp() {
        // From the roots listing there is nothing higher, so going up does nothing there. From a
        // root directory it goes to the roots listing.
        if (currentDirectory == null) {
            return;
        }
        if (currentDirectory.getParent() != null) {
            navigateTo(currentDirectory.getParent());
        } else {
            navigateTo(null);
        }
    }

    /** Navigates to the home directory. */
    public void navigateHome() {
        navigateTo(getDefaultDirectory(fileSystem));
    }

    /** Creates a new folder in the current directory. */
    public void createNewFolder() {
        // Folders cannot be created in the roots listing because there is no directory to resolve
        // the name against.
        if (currentDirectory == null) {
            return;
        }
        String name = JOptionPane.showInputDialog(this, "Folder name:", "New Folder", JOptionPane.PLAIN_MESSAGE);
        if (name != null && !name.isBlank()) {
            String trimmed = name.trim();
            Path newDir = currentDirectory.resolve(trimmed);
            AsyncSupport.fireAndForget(
                    CompletableFuture.runAsync(() -> {
                        try {
                            Files.createDirectory(newDir);
                        } catch (IOException ex) {
                            throw new UncheckedIOException(ex);
                        }
                    }, ioExecutor)
                            .thenRunAsync(() -> {
                                // Refreshing drops the cached listing, so the new folder shows up.
                                // The name is put into the field after refresh, because refresh
                                // may clear or reset the field in DIRECTORIES_ONLY mode.
                                refresh();
                                fileNameField.setText(trimmed);
                            }, AWTExecutor.E)
                            .exceptionallyAsync(ex -> {
                                Throwable cause = ex.getCause() != null
                                        ? ex.getCause()
                                        : ex;
                                statusLabel.setText(
                                        MSG_ERROR_PREFIX + cause.getMessage());
                                return null;
                            }, AWTExecutor.E));
        }
    }

    /** Deletes the currently selected file or folder (with confirmation). */
    public void deleteSelected() {
        FileEntry entry = getSelectedEntry();
        if (entry == null || "..".equals(entry.name())) {
            return;
        }

        Path path = entry.path();
        String name = path.getFileName() != null ? path.getFileName().toString() : path.toString();
        String type = entry.directory() ? "folder" : "file";

        int confirm = JOptionPane.showConfirmDialog(this, "Delete " + type + " \"" + name + "\"?", "Confirm Delete",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // The delete runs on the I/O thread. Files.delete refuses non-empty directories, and that
        // case gets its own message instead of the raw exception text.
        AsyncSupport.fireAndForget(
                CompletableFuture.runAsync(() -> {
                    try {
                        Files.delete(path);
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                }, ioExecutor)
                        .thenRunAsync(this::refresh, AWTExecutor.E)
                        .exceptionallyAsync(ex -> {
                            Throwable cause = ex.getCause() != null
                                    ? ex.getCause()
                                    : ex;
                            if (cause instanceof DirectoryNotEmptyException) {
                                statusLabel.setText("Error: folder is not empty.");
                            } else {
                                statusLabel.setText(
                                        MSG_ERROR_PREFIX + cause.getMessage());
                            }
                            return null;
                        }, AWTExecutor.E));
    }

    /** Refreshes the current directory listing. */
    public void refresh() {
        if (currentDirectory != null) {
            // The cached listing has to be dropped first, otherwise navigateTo would take the
            // cache path and show the stale entries again.
            cache.invalidate(currentDirectory);
            navigateTo(currentDirectory);
        }
    }

    // ==================== Dialog Helpers ====================

    /**
     * Shows an open dialog and blocks until the user selects or cancels.
     *
     * @param aParent
     *            parent component
     * @return {@link #APPROVE_OPTION} or {@link #CANCEL_OPTION}
     */
    public int showOpenDialog(Component aParent) {
        return showDialog(aParent, selectionMode == SelectionMode.DIRECTORIES_ONLY
                ? "Select Directory"
                : "Open File");
    }

    /**
     * Shows a save dialog and blocks until the user selects or cancels.
     *
     * @param aParent
     *            parent component
     * @return {@link #APPROVE_OPTION} or {@link #CANCEL_OPTION}
     */
    public int showSaveDialog(Component aParent) {
        return showDialog(aParent, "Save File");
    }

    /**
     * Shows a dialog and blocks until the user selects or cancels.
     *
     * @param aParent
     *            parent component
     * @param aTitle
     *            dialog title
     * @return {@link #APPROVE_OPTION} or {@link #CANCEL_OPTION}
     */
    public int showDialog(Component aParent, String aTitle) {
        // The preferred size is reset on every call, so the dialog opens at this size each time,
        // and pack then fixes it as the minimum.
        setPreferredSize(new Dimension(600, 300));
        @SuppressWarnings("serial")
        SimpleDialog dlg = new SimpleDialog(aParent, this, SimpleDialog.DialogOption.OK_CANCEL) {

            @Override
            protected void doOk() {
                // Both ways of approving, the OK button and the approve event from a double-click
                // or Enter, run the same overwrite check. Declining the check leaves the dialog
                // open.
                if (confirmOverwrite && !checkOverwrite(this)) {
                    return;
                }
                super.doOk();
            }

        };
        dlg.setTitle(aTitle);
        dlg.pack();
        dlg.lockAsMinimumSize();
        PropertyChangeListener approveListener = e -> {
            if (confirmOverwrite && !checkOverwrite(dlg)) {
                return;
            } else {
                dlg.doResult(SimpleDialog.ResultOption.OK);
            }
        };
        addPropertyChangeListener(PROPERTY_APPROVE, approveListener);
        SimpleDialog.ResultOption result = dlg.askUser();
        // The listener is removed once askUser returns, so approvals fired later by a reused panel
        // do not reach a closed dialog.
        removePropertyChangeListener(PROPERTY_APPROVE, approveListener);
        // OK with nothing selected still reports CANCEL_OPTION, so callers of APPROVE_OPTION can
        // rely on getSelectedPath returning non-null.
        if (result == SimpleDialog.ResultOption.OK && getSelectedPath() != null) {
            return APPROVE_OPTION;
        } else {
            return CANCEL_OPTION;
        }
    }

    private boolean checkOverwrite(Component aParent) {
        Path selected = getSelectedPath();
        // Only existing regular files trigger the prompt. Directories and paths that do not exist
        // pass without asking.
        if (selected != null && Files.exists(selected) && !Files.isDirectory(selected)) {
            String name = selected.getFileName() != null
                    ? selected.getFileName().toString()
                    : selected.toString();
            int confirm = JOptionPane.showConfirmDialog(aParent,
                    "\"" + name + "\" already exists.\nDo you want to replace it?", "Confirm Overwrite",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            return confirm == JOptionPane.YES_OPTION;
        }
        return true;
    }

    // ==================== Internal ====================

    private void displayEntries(List<FileEntry> aEntries) {
        this.unfilteredEntries = aEntries;
        applyFilter();
    }

    /**
     * Filtering rebuilds the list from the unfiltered entries on every call. Changing the filter
     * or the view never needs another directory read.
     */
    private void applyFilter() {
        PathFilter filter = getSelectedFilter();

        List<FileEntry> filtered = new ArrayList<>();
        for (FileEntry entry : unfilteredEntries) {
            // In DIRECTORIES_ONLY mode files are dropped before the user's filter is consulted, so
            // only directories can reach the view.
            if (selectionMode == SelectionMode.DIRECTORIES_ONLY && !entry.directory()) {
                continue;
            }
            if (filter != null && !filter.accept(entry.path(), entry.directory())) {
                continue;
            }
            filtered.add(entry);
        }

        // The ".." entry is added after filtering, so no filter or directories-only rule can hide
        // it. It always sits at index 0 whenever the current directory has a parent, and is never
        // added in the roots listing.
        if (currentDirectory != null && currentDirectory.getParent() != null) {
            filtered.add(0, FileEntry.parentEntry(currentDirectory.getParent()));
        }

        currentView.setEntries(filtered);
    }

    private void onFileNameEnter() {
        String text = fileNameField.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        // In the roots listing the text is treated as a path of its own within this file system
        // instead of being resolved against a directory.
        Path path = currentDirectory != null
                ? currentDirectory.resolve(text)
                : fileSystem.getPath(text);

        // Check type asynchronously
        AsyncSupport.fireAndForget(
                CompletableFuture.supplyAsync(() -> Files.isDirectory(path), ioExecutor)
                        .thenAcceptAsync(isDir -> {
                            // A directory name navigates into that directory. Anything else,
                            // including a path that does not exist, is treated as an approval, so
                            // a new file name can be saved.
                            if (isDir) {
                                navigateTo(path);
                                fileNameField.setText("");
                            } else {
                                firePropertyChange(PROPERTY_APPROVE, false, true);
                            }
                        }, AWTExecutor.E)
                        .exceptionallyAsync(ex -> {
                            Throwable cause = ex.getCause() != null
                                    ? ex.getCause()
                                    : ex;
                            statusLabel.setText(
                                    MSG_ERROR_PREFIX + cause.getMessage());
                            return null;
                        }, AWTExecutor.E));
    }

    private void typeAheadSearch(char aChar) {
        long now = System.currentTimeMillis();
        // More than 800 ms since the last key starts a new prefix. Keys pressed faster than that
        // extend the current one.
        if (now - typeAheadLastTime > TYPE_AHEAD_TIMEOUT_MS) {
            typeAheadPrefix.setLength(0);
        }
        typeAheadLastTime = now;
        typeAheadPrefix.append(aChar);

        String prefix = typeAheadPrefix.toString().toLowerCase(Locale.ROOT);
        int count = currentView.getEntryCount();
        // A single character continues past the current selection, so pressing the same key
        // repeatedly cycles through the matching entries. A longer prefix starts at the current
        // entry so that it keeps matching while the user types more. For example, with "a"
        // selected at index 2, pressing "a" again searches from 3 and wraps around through index
        // 2.
        int startIdx = currentView.getSelectedIndex() + 1;
        if (prefix.length() > 1) {
            startIdx = Math.max(0, currentView.getSelectedIndex());
        }

        // When the list is empty, count is 0 and the loop body never runs, so the modulo never
        // divides by zero.
        for (int i = 0; i < count; i++) {
            int idx = (startIdx + i) % count;
            FileEntry entry = currentView.getEntryAt(idx);
            if (entry.name().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                currentView.setSelectedIndex(idx);
                return;
            }
        }
    }

    private @Nullable FileEntry getSelectedEntry() {
        int idx = currentView.getSelectedIndex();
        if (idx < 0) {
            return null;
        }
        return currentView.getEntryAt(idx);
    }

    private @Nullable Path getSelectedViewPath() {
        FileEntry entry = getSelectedEntry();
        if (entry != null && !"..".equals(entry.name())) {
            return entry.path();
        }
        return null;
    }

    private String appendExtensionIfNeeded(String aName) {
        PathFilter filter = getSelectedFilter();
        if (filter == null) {
            return aName;
        }
        String ext = filter.getFileExtension();
        if (ext == null || ext.isEmpty()) {
            return aName;
        }
        String suffix = "." + ext;
        if (aName.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
            return aName;
        }
        return aName + suffix;
    }

    private JToggleButton createViewToggle(String aTooltip, Icon aIcon, String aFallbackText,
            FileDisplayMode aMode) {
        JToggleButton btn;
        if (aIcon != null) {
            btn = new JToggleButton(aIcon);
        } else {
            btn = new JToggleButton(aFallbackText);
        }
        btn.setToolTipText(aTooltip);
        btn.setFocusable(false);
        btn.addActionListener(e -> setDisplayMode(aMode));
        return btn;
    }

    private static Path getDefaultDirectory(FileSystem aFS) {
        // The user home directory is used only for the platform default file system, where that
        // path has a meaning. Other file systems fall back to their first root.
        if (aFS == FileSystems.getDefault()) {
            String home = System.getProperty("user.home");
            if (home != null) {
                Path homePath = aFS.getPath(home);
                if (Files.isDirectory(homePath)) {
                    return homePath;
                }
            }
        }
        for (Path root : aFS.getRootDirectories()) {
            return root;
        }
        // This is reached only when the file system reports no root directories at all.
        return aFS.getPath("/");
    }

}
