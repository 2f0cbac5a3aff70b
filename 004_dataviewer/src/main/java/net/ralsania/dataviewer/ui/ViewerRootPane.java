package net.ralsania.dataviewer.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionListener;

import lombok.Generated;

import net.ralsania.config.BooleanConfigElement;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.dataviewer.ai.AiChatAction;
import net.ralsania.dataviewer.ai.AiOptionsAction;
import net.ralsania.dataviewer.ai.ChatPanel;
import net.ralsania.dataviewer.connections.ConnectionFactory;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.actions.ContainerAction;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.actions.LibraryViewAction;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.actions.TableViewAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.PathHistory;
import net.ralsania.dataviewer.ui.beans.PathHistoryEntry;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.chart.ChartView;
import net.ralsania.dataviewer.ui.editor.DataEditorView;
import net.ralsania.dataviewer.ui.editor.DataEditorViewController;
import net.ralsania.dataviewer.ui.libview.LibraryView;
import net.ralsania.dataviewer.ui.menus.RalsaniaMenuFactory;
import net.ralsania.dataviewer.ui.menus.DataBrowserComponentAdder;
import net.ralsania.dataviewer.ui.notification.Notification;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.region.RegionSplitPane;
import net.ralsania.dataviewer.ui.region.SplitDirection;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.ViewerWindow;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.region.actions.ChatBottomLayoutAction;
import net.ralsania.dataviewer.ui.region.actions.ChatRightLayoutAction;
import net.ralsania.dataviewer.ui.region.actions.ClassicNoAiLayoutAction;
import net.ralsania.dataviewer.ui.region.actions.CloseRegionAction;
import net.ralsania.dataviewer.ui.region.actions.MaximizeRegionAction;
import net.ralsania.dataviewer.ui.region.actions.ResetLayoutAction;
import net.ralsania.dataviewer.ui.region.actions.SplitRegionAction;
import net.ralsania.dataviewer.ui.support.TableLoadUiSupport;
import net.ralsania.dataviewer.ui.tableview.ColumnMovePlanner;
import net.ralsania.dataviewer.ui.tableview.ReportTableView;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.tableview.compare.CompareTableView;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jdesktop.swingx.JXBusyLabel;
import org.jspecify.annotations.Nullable;

/**
 * Root pane of the DataViewer main application window.
 *
 * <p>Hosts the menu bar, tool bar, status field and the region layout with the navigator and
 * the editor tabs. Owns the action map (the {@code ACTION_*} command keys), the recent-files /
 * path-history lists loaded from {@link AppConfig}, and the async "open table" dispatcher (it
 * loads tables off the event thread via {@link AsyncSupport}, shows the provider-properties
 * dialog between the metadata and the read phases, and routes the result back into the tab
 * pane on the AWT thread).</p>
 *
 * <h2>Thread confinement</h2>
 *
 * <p>Everything except the off-EDT work inside {@link java.util.concurrent.CompletableFuture}
 * stages must run on the AWT event thread; the UI stages of the open chains run on
 * {@link AWTExecutor}.</p>
 *
 * <h2>Action-map convention</h2>
 *
 * <p>Every {@code ACTION_*} constant doubles as the key in the action map and as the menu-bar /
 * tool-bar item name. Adding a new command means: declare a new {@code ACTION_*}, register the
 * {@link javax.swing.Action} in {@link #loadActions()}, and reference the constant from the
 * menu-bar JSON (see {@code menubar.json})</p>
 */
public class ViewerRootPane extends JRootPane
{

    /** Class-wide logger. */
    @Generated
    private static final System.Logger LOGGER = System.getLogger(ViewerRootPane.class.getName());

    private static final long serialVersionUID = -1277488601357705781L;

    // --- User-facing status messages of the open paths --------------------------

    /**
     * Prefix of the "about to open" status line; the caller appends the URI.
     */
    private static final String MSG_WILL_OPEN = "Will open ";

    /**
     * Status line set when the user dismisses the property dialog before the load starts.
     */
    private static final String MSG_OPEN_CANCELED = "Open canceled by user.";

    /** Timestamp format prefixed to every status line. */
    private static final DateTimeFormatter STATUS_TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Bound-property name fired by {@link #tabContainerChanged} when the selected table changes. */
    public static final String PROPERTY_ACTIVE_TABLE = "activeTable";

    public static final String ACTION_ABOUT = "about";

    public static final String ACTION_EXIT = "exit";

    public static final String ACTION_OPEN_URL = "openURL";

    public static final String ACTION_OPEN_TABLE_FILE = "openTableFile";

    public static final String ACTION_OPEN_TABLE_URL = "openTableURL";

    public static final String ACTION_OPEN_LIBRARY_FILE = "openLibraryFile";

    public static final String ACTION_OPEN_LIBRARY_FOLDER = "openLibraryFolder";

    public static final String ACTION_OPEN_LIBRARY_URL = "openLibraryURL";

    /**
     * Opens the attached format. Routes off the current focus: a focused
     * {@link net.ralsania.dataviewer.ui.libview.LibraryView} handles it itself; otherwise the
     * selected {@link TableView} does. Shows a warning when the application is busy or no
     * table is selected.
     */
    public static final String ACTION_OPEN_ATTACHED_FORMAT = "openAttachedFormat";

    public static final String ACTION_REMOVE_LIBRARY = "removeLibrary";

    public static final String ACTION_OPEN_IN_EDITOR = "openInEditor";
    public static final String ACTION_OPEN_MEMBER = "openMember";
    public static final String ACTION_OPEN_MEMBER_PROPS = "openMemberWithProperties";
    public static final String ACTION_RENAME_LIBRARY = "renameLibrary";

    /** Keeps the selected library in memory. */
    public static final String ACTION_LOCK_LIBRARY_MEMORY = "lockLibraryInMemory";

    /** Removes the "keep in memory" flag from the selected library. */
    public static final String ACTION_UNLOCK_LIBRARY_MEMORY = "unlockLibraryInMemory";

    public static final String ACTION_UNDO = "undo";

    public static final String ACTION_REDO = "redo";

    public static final String ACTION_ZOOM_IN = "zoomIn";

    public static final String ACTION_ZOOM_OUT = "zoomOut";

    public static final String ACTION_ZOOM_RESET = "zoomReset";

    public static final String ACTION_SCREENSHOT_MODE = "screenshotMode";

    public static final String ACTION_FIND = "find";

    public static final String ACTION_CHANGE_SORT_ORDER = "changeSortOrder";

    public static final String ACTION_SORT_ASCENDING = "sortAscending";

    public static final String ACTION_SORT_APPEND_ASCENDING = "sortAppendAscending";

    public static final String ACTION_SORT_DESCENDING = "sortDescending";

    public static final String ACTION_SORT_APPEND_DESCENDING = "sortAppendDescending";

    public static final String ACTION_SORT_CLEAR = "sortClear";

    public static final String ACTION_SORT_REMOVE_FROM_COLUMN = "sortRemoveFromColumn";

    public static final String ACTION_SORT_DEFAULT = "sortDefault";

    public static final String ACTION_SORT_SET_BY_GROUP_END = "setByGroupEnd";

    public static final String ACTION_HEADER_DISPLAY_NAMES = "headerDisplayNames";
    public static final String ACTION_HEADER_DISPLAY_LABELS = "headerDisplayLabels";
    public static final String ACTION_HEADER_DISPLAY_BOTH = "headerDisplayBoth";

    public static final String ACTION_ROW_NUMBER_DISPLAY_REAL = "rowNumberDisplayReal";
    public static final String ACTION_ROW_NUMBER_DISPLAY_NUMBERS = "rowNumberDisplayNumbers";
    public static final String ACTION_ROW_NUMBER_DISPLAY_BOTH = "rowNumberDisplayBoth";

    public static final String ACTION_VALUE_DISPLAY_NATIVE = "valueDisplayNative";
    public static final String ACTION_VALUE_DISPLAY_FORMATTED = "valueDisplayFormatted";
    public static final String ACTION_VALUE_DISPLAY_BOTH = "valueDisplayBoth";

    public static final String ACTION_CONTAINER_WRAPPED = "containerLayoutWrapped";
    public static final String ACTION_CONTAINER_SCROLLING = "containerLayoutScrolling";
    public static final String ACTION_CONTAINER_PLACEMENT_TOP = "containerPlacementTop";
    public static final String ACTION_CONTAINER_PLACEMENT_BOTTOM = "containerPlacementBottom";
    public static final String ACTION_CONTAINER_PLACEMENT_LEFT = "containerPlacementLeft";
    public static final String ACTION_CONTAINER_PLACEMENT_RIGHT = "containerPlacementRight";

    public static final String ACTION_HIDE_SELECTED_COLUMNS = "hideSelectedColumns";

    public static final String ACTION_HIDE_NOT_SELECTED_COLUMNS = "hideNotSelectedColumns";

    public static final String ACTION_SHOW_HIDE_COLUMNS = "showHideColumns";

    public static final String ACTION_SHOW_ALL_COLUMNS = "showAllColumns";

    public static final String ACTION_PIN_SELECTED_COLUMNS = "pinSelectedColumns";
    public static final String ACTION_UNPIN_SELECTED_COLUMNS = "unpinSelectedColumns";
    public static final String ACTION_UNPIN_ALL_COLUMNS = "unpinAllColumns";

    public static final String ACTION_RESET_COLUMN_ORDER = "resetColumnOrder";
    public static final String ACTION_MOVE_COLUMN_LEFT = "moveColumnLeft";
    public static final String ACTION_MOVE_COLUMN_RIGHT = "moveColumnRight";
    public static final String ACTION_MOVE_COLUMN_FIRST = "moveColumnFirst";
    public static final String ACTION_MOVE_COLUMN_LAST = "moveColumnLast";

    public static final String ACTION_FIND_COLUMN = "findColumn";

    public static final String ACTION_GO_TO_ROW = "goToRow";

    /** Toggles the deleted state of the selected rows. Editor-only. */
    public static final String ACTION_TOGGLE_ROW_DELETED = "toggleRowDeleted";

    /** Appends a new row to the active table view when it is an editor. */
    public static final String ACTION_ADD_ROW = "addRow";

    /** Appends a new column to the active table view when it is an editor. */
    public static final String ACTION_ADD_COLUMN = "addColumn";

    public static final String ACTION_FILTER_EQ = "filterEQ";

    public static final String ACTION_FILTER_NE = "filterNE";

    public static final String ACTION_FILTER_IN = "filterIN";

    public static final String ACTION_FILTER_REMOVE = "filterRemove";

    public static final String ACTION_FILTER_REMOVE_FROM_COLUMN = "filterRemoveFromColumn";

    public static final String ACTION_FILTER_VALUE = "filterValue";
    public static final String ACTION_FILTER_CONTAINS = "filterContains";
    public static final String ACTION_FILTER_MATCHES = "filterMatches";
    public static final String ACTION_FILTER_CUSTOM = "filterCustom";
    public static final String ACTION_FILTER_EDIT = "filterEdit";
    public static final String ACTION_FILTER_WITH_ISSUES = "filterWithIssues";
    public static final String ACTION_FILTER_UNMAPPED = "filterUnmapped";

    public static final String ACTION_TOGGLE_SHOW_BY_GROUPS = "toggleShowByGroups";

    public static final String ACTION_TOGGLE_SHOW_FINDINGS = "toggleShowFindings";

    public static final String ACTION_TOGGLE_SHOW_TOOL_TIPS = "toggleShowToolTips";

    public static final String ACTION_CREATE_FREQUENCY = "createFrequency";

    public static final String ACTION_CREATE_FREQUENCY_BY = "createFrequencyBy";

    public static final String ACTION_CREATE_DESCRIPTIVE = "createDescriptive";

    public static final String ACTION_CREATE_DESCRIPTIVE_BY = "createDescriptiveBy";

    public static final String ACTION_CREATE_CHART = "createChart";

    public static final String ACTION_MERGE_DM = "mergeDM";

    public static final String ACTION_MERGE_ADSL = "mergeADSL";

    public static final String ACTION_MERGE_SUPP = "mergeSUPP";

    public static final String ACTION_MERGE_SUPPDM = "mergeSUPPDM";

    public static final String ACTION_MERGE_RELREC = "mergeRELREC";

    public static final String ACTION_MERGE_CUSTOM = "mergeCustom";

    public static final String ACTION_COMPARE_CUSTOM = "compareCustom";

    public static final String ACTION_TRANSPOSE_CUSTOM = "transposeCustom";

    public static final String ACTION_ADD_VALIDATION_REPORT = "addValidationReport";
    public static final String ACTION_SHOW_VALIDATION_REPORT = "showValidationReport";
    public static final String ACTION_RUN_CORE_CHECK = "runCoreCheck";
    public static final String ACTION_VALIDATE_DEFINE = "validateDefine";

    public static final String ACTION_SQL_QUERY = "sqlQuery";

    public static final String ACTION_TOGGLE_SQL_PANE = "toggleSqlPane";

    public static final String ACTION_EXPORT = "export";

    public static final String ACTION_CONVERT_DATA = "convertData";

    public static final String ACTION_NEXT_TABLE = "nextTable";

    public static final String ACTION_PREVIOUS_TABLE = "previousTable";

    public static final String ACTION_SELECT_LIB_VIEW = "selectLibView";

    public static final String ACTION_CLOSE_VIEW = "closeView";

    public static final String ACTION_SEND_FEEDBACK = "sendFeedback";

    public static final String ACTION_SUBSCRIBE = "subscribe";

    // --- Connection handling ----------------------------------------------------
    // One IConnection per JVM: injected via setConnection(...) or resolved lazily on
    // the first call to getConnection().

    private static volatile @Nullable IConnection connection;

    /**
     * Injects an already-built {@link IConnection} into the static slot, bypassing
     * {@link ConnectionFactory#createConnection()}.
     *
     * @param aConnection the connection to use; replaces any prior instance
     */
    public static void setConnection(IConnection aConnection)
    {
        connection = aConnection;
    }

    /**
     * Returns the JVM-wide connection, constructing one on first call.
     *
     * <p>The check-then-construct is double-checked locked so concurrent callers never end up
     * with two different {@link IConnection} instances.</p>
     *
     * @return the (non-null) connection that all library managers should share
     */
    public static IConnection getConnection()
    {
        IConnection res = connection;
        if (res != null) {
            return res;
        }
        synchronized (ViewerRootPane.class) {
            res = connection;
            if (res != null) {
                return res;
            }
            connection = ConnectionFactory.createConnection();
            return connection;
        }
    }

    /**
     * Finds the {@link ViewerRootPane} ancestor of the supplied component, if any.
     *
     * <p>Walks up the {@link Component#getParent() parent chain} until it lands on an
     * instance of {@link ViewerRootPane} or runs out of ancestors.</p>
     *
     * @param aComponent the component to start from; {@code null} safe
     * @return the first matching ancestor, or an empty {@link Optional} if {@code aComponent}
     *         is {@code null} or not attached to a {@link ViewerRootPane}
     */
    public static Optional<ViewerRootPane> getFor(Component aComponent)
    {
        for (Component parent = aComponent; parent != null; parent = parent.getParent()) {
            if (parent instanceof ViewerRootPane vrp) {
                return Optional.of(vrp);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the {@link ViewerRootPane} of the first {@link JFrame} in
     * {@link Frame#getFrames()} whose root pane is one, or empty if no such frame exists.
     *
     * @return the pane attached to the first such frame, or empty
     */
    public static Optional<ViewerRootPane> getFirst()
    {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame jf && jf.getRootPane() instanceof ViewerRootPane vrp) {
                return Optional.of(vrp);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the {@link ViewerRootPane} hosting the supplied component, falling back to
     * {@link #getFirst()}.
     *
     * @param aComponent the component to walk from; may be {@code null} or not attached
     *            anywhere, in which case only the frame lookup runs
     * @return the resolved pane, or empty when neither lookup finds one
     */
    public static Optional<ViewerRootPane> getForOrFirst(Component aComponent)
    {
        return getFor(aComponent).or(ViewerRootPane::getFirst);
    }

    // --- Container access ------------------------------------------------------
    // Role-keyed helpers to find a live UiViewContainer.

    /**
     * Returns the EDITOR-role tab container, or {@code null} before
     * {@link #regionManager} has been wired (i.e. before this pane's constructor
     * has reached the {@code buildDefaultLayout(...)} call).
     */
    private @Nullable UiViewContainer getEditorContainer()
    {
        return regionManager == null ? null : regionManager.getRegionForRole(RegionRole.EDITOR);
    }

    /**
     * Non-null variant of {@link #getEditorContainer()} &mdash; throws
     * {@link NullPointerException} if the EDITOR role has no live container.
     */
    private UiViewContainer requireEditorContainer()
    {
        return Objects.requireNonNull(getEditorContainer(), "EDITOR container is not available — caller invoked before regionManager was built, or the EDITOR role has no region.");
    }

    /**
     * Streams every {@link UiViewContainer} of every window registered in
     * {@link WindowRegistry}. When no window is registered, falls back to the regions of
     * this pane's own {@link #regionManager}.
     *
     * @return the (possibly empty) stream; safe to call before {@link #regionManager}
     *         has been wired (returns empty)
     */
    public Stream<UiViewContainer> getContainers()
    {
        List<ViewerWindow> windows = WindowRegistry.get().allWindows();
        if (windows.isEmpty()) {
            return regionManager == null ? Stream.empty() : regionManager.getSplitPane().getRegions().stream();
        }
        return windows.stream().map(ViewerWindow::getSplitPane).filter(Objects::nonNull).flatMap(rsp -> rsp.getRegions().stream());
    }

    /**
     * Streams every tab hosted by every live container that is an {@link AbstractView};
     * other tabs are skipped.
     *
     * @return the (possibly empty) stream of every open {@link AbstractView} tab
     */
    public Stream<AbstractView> getAllViews()
    {
        return getContainers()
                .flatMap(c -> {
                    int n = c.getTabCount();
                    Component[] tabs = new Component[n];
                    for (int i = 0; i < n; i++) {
                        tabs[i] = c.getComponentAt(i);
                    }
                    return Arrays.stream(tabs);
                })
                .mapMulti((c, out) -> {
                    if (c instanceof AbstractView v) {
                        out.accept(v);
                    }
                });
    }

    /**
     * Streams the currently-selected {@link AbstractView} in every container,
     * skipping containers whose selected tab is empty or not an
     * {@link AbstractView}.
     *
     * @return the (possibly empty) stream of selected views
     */
    public Stream<AbstractView> getSelectedViews()
    {
        return getContainers()
                .map(JTabbedPane::getSelectedComponent)
                .mapMulti((c, out) -> {
                    if (c instanceof AbstractView v) {
                        out.accept(v);
                    }
                });
    }

    private final class StatusFieldExclusionPolicy extends LayoutFocusTraversalPolicy
    {

        private static final long serialVersionUID = 1L;

        /**
         * Rejects the status field and the position field so focus traversal does not stop
         * on these read-only display components.
         */
        @Override
        protected boolean accept(Component aComponent)
        {
            if (aComponent == statusField || aComponent == positionField) {
                return false;
            }
            return super.accept(aComponent);
        }
    }

    /**
     * Holder for the data produced by an off-EDT table load (read phase), consumed on the
     * EDT by {@link #handleTableLoaded} and {@link #handleEditableTableLoaded}.
     */
    private static class TableLoadResult
    {
        IDataTableRef table;
        @Nullable MemberFindingReport report;
        @Nullable ILibraryMemberRef member;
        @Nullable FileInfo fileInfo;
        @Nullable Map<String, String> properties;
    }

    /** Status line widget on the south edge. */
    private JTextField statusField;

    /** Selection-position readout on the south edge; reflects the active table's selection. */
    private JTextField positionField;

    /**
     * Library tree view, added as a tab to the NAVIGATOR region.
     */
    private LibraryView libView;

    /**
     * Shared instance of the AI chat panel. Reference is stable so we can ask
     * the {@link WindowRegistry} which window currently hosts it.
     */
    private ChatPanel chatPanel;

    /**
     * Layout manager owning the role-keyed {@link RegionSplitPane} of this pane.
     */
    private transient RegionManager regionManager;

    /** Spinner shown next to the tool bar while {@link #busy} &gt; 0. */
    private JXBusyLabel busyLabel;

    /** Outstanding busy-state callers; the {@link #busyLabel} spins iff this is positive. */
    private int busy = 0;

    /** Table view last reported via {@link #PROPERTY_ACTIVE_TABLE} by {@link #tabContainerChanged}. */
    private @Nullable TableView curActiveTab;

    // --- Backing data structures ------------------------------------------------

    /**
     * Controller the actions dispatch to. Constructed before any action is wired.
     */
    private final transient ViewerRootPaneController controller;

    /**
     * Most-recently-opened files, loaded from {@link AppConfig}.
     */
    private transient RecentFiles.RecentFilesBuilder recentFiles;

    /**
     * Recently-used path registry, loaded from {@link AppConfig}; captures the URIs of
     * tables opened directly by URI, including URL-scheme forms that can't be resolved through
     * {@link java.nio.file.Paths#get}.
     */
    private transient PathHistory.PathHistoryBuilder pathHistory;

    /**
     * Single daemon worker that drives every off-EDT table load triggered from this pane.
     */
    private final transient ExecutorService executor = Executors.newSingleThreadExecutor(aR -> {
        Thread t = new Thread(aR, "Table Open Thread");
        t.setDaemon(true);
        return t;
    });

    /**
     * Builds and wires the entire GUI tree.
     *
     * <p>The {@link #controller} is created first, then the recent-files / path-history lists
     * are loaded and the actions registered before the menu bar and tool bar are built, since
     * those look up their actions by command key.</p>
     */
    public ViewerRootPane()
    {
        controller = new ViewerRootPaneController(this);

        loadRecentFiles();
        loadPathHistory();

        loadActions();

        getContentPane().setLayout(new BorderLayout(5, 5));
        setPreferredSize(new Dimension(800, 700));
        setOpaque(true);

        setJMenuBar(createMenuBar());

        busyLabel = new JXBusyLabel();
        toolBar = createToolBar();

        JPanel toolBarPanel = new JPanel(new BorderLayout());
        if(toolBar != null) {
            toolBarPanel.add(toolBar, BorderLayout.WEST);
        }
        toolBarPanel.add(busyLabel, BorderLayout.EAST);
        getContentPane().add(toolBarPanel, BorderLayout.NORTH);

        RegionSplitPane regionSplitPane = new RegionSplitPane();
        regionManager = new RegionManager(regionSplitPane);
        regionManager.buildDefaultLayout(false);
        // Wire change listeners on every region container.
        regionManager.forEachContainer(c -> c.addChangeListener(this::tabContainerChanged));
        applyTabLayout();
        applyTabPlacement();

        libView = (LibraryView) ViewRegistry.get().get("library");
        UiViewContainer navContainer = regionManager.getRegionForRole(RegionRole.NAVIGATOR);
        if (navContainer != null && libView != null) {
            Icon ico = IconRegistry.getInstance().getIconForName("library");
            navContainer.addTab(libView.viewKind(), ico, libView, libView.viewKind());
        }

        chatPanel = (ChatPanel) ViewRegistry.get().get("chat");

        getContentPane().add(regionSplitPane, BorderLayout.CENTER);

        JPanel statusPanel = new JPanel(new BorderLayout());
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        statusField = new JTextField();
        statusField.setEditable(false);

        positionField = new JTextField();
        positionField.setColumns(20);
        positionField.setEditable(false);

        statusPanel.add(statusField, BorderLayout.CENTER);
        statusPanel.add(positionField, BorderLayout.EAST);

        // Double-click on the status field triggers a manual GC and shows the heap usage in
        // the status field.
        MouseAdapterEx stma = new MouseAdapterEx();
        stma.setMouseClicked((e) -> {
            if (e.getClickCount() == 2) {
                Runtime rt = Runtime.getRuntime();
                rt.gc();
                long usedMem = rt.totalMemory() - rt.freeMemory();

                String msg = MessageFormat.format("Memory usage: {0}", ToolTipBuilder.buildSizeString(usedMem, true));
                setStatusText(msg);
            }
        });
        statusField.addMouseListener(stma);
    }

    /**
     * Installs a focus traversal policy that skips the status and position fields.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(this);
        if (window != null && !(window.getFocusTraversalPolicy() instanceof StatusFieldExclusionPolicy)) {
            window.setFocusTraversalPolicy(new StatusFieldExclusionPolicy());
        }
    }

    /**
     * Loads the most recent file list from {@link AppConfig}; falls back to a fresh builder when
     * it is missing or unreadable. Failures are reported as a warning but never block startup.
     */
    private void loadRecentFiles()
    {
        RecentFiles rfs = null;
        try {
            rfs = AppConfig.get().recentFiles.get().orElse(null);
        }
        catch(Exception ex) {
            NotificationManager.reportWarning("Could not load recent files", ex);
        }

        if (rfs != null) {
            recentFiles = rfs.toBuilder();
        }
        else {
            recentFiles = RecentFiles.builder();
        }
    }

    /**
     * Snapshot of the currently loaded recent-file list (limited to 200 entries).
     *
     * @return an immutable {@link RecentFiles} suitable for serialisation
     */
    public RecentFiles getRecentFiles()
    {
        return recentFiles.limit(200).build();
    }

    /**
     * Replaces the in-memory recent-file list with the supplied value.
     *
     * @param aRecent the new list; never {@code null}
     */
    public void setRecentFiles(RecentFiles aRecent)
    {
        recentFiles = aRecent.toBuilder();
    }

    /**
     * Resolves the short display name from {@code aUri} and records a new {@link RecentFile} entry.
     *
     * <p>The name resolution prefers {@link URI#getPath()} when present and falls back to the
     * full string otherwise. Trailing slashes are stripped before extracting the last segment.</p>
     *
     * <p>Acts as a no-op when {@code aUri} is {@code null}.</p>
     *
     * @param aUri the provider URI; {@code null} is silently ignored
     * @param aName pre-computed display name &mdash; pass {@code null} to derive from URI
     * @param aType coarse file type
     * @param aFileInfo provider info block; its UUID is stored with the entry
     */
    public void addRecentFile(@Nullable String aUri, @Nullable String aName, FileType aType, @Nullable FileInfo aFileInfo)
    {
        addRecentFile(aUri, aName, aType, aFileInfo, Map.of());
    }

    /**
     * Variant carrying the named {@code aProperties} map so the entry can replay the
     * same selection when re-opened.
     *
     * @param aUri the provider URI; {@code null} is silently ignored
     * @param aName pre-computed display name &mdash; pass {@code null} to derive from URI
     * @param aType coarse file type
     * @param aFileInfo provider info block; its UUID is stored with the entry
     * @param aProperties named provider-property map from the open dialog; {@code null}
     *            is stored as an empty map on the resulting {@link RecentFile}
     */
    public void addRecentFile(@Nullable String aUri, @Nullable String aName, FileType aType, @Nullable FileInfo aFileInfo, @Nullable Map<String, String> aProperties)
    {
        if(aUri == null) {
            return;
        }

        String name = aName;
        if (CDT.isBlankOrNull(name)) {
            name = aUri;
            try {
                var u = new URI(aUri);
                String path = u.getPath();
                if (path != null) {
                    name = path;
                }
            }
            catch(URISyntaxException e) {
                // ignore
            }

            while(name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            name = CDT.getAfterLast(name, '/');
        }

        final String resolvedName = Objects.requireNonNull(name);
        String uuid = aFileInfo != null ? aFileInfo.getUuid() : null;
        RecentFile rf = RecentFile.builder()
                .name(resolvedName).uri(aUri).fileInfoId(uuid).pinned(false).type(aType)
                .timestamp(System.currentTimeMillis())
                .properties(aProperties != null ? Map.copyOf(aProperties) : Map.of())
                .build();
        recentFiles.addRecentFiles(rf);
    }

    /**
     * Loads the path history from {@link AppConfig}; falls back to a fresh builder when it is
     * missing or unreadable, mirroring {@link #loadRecentFiles()}.
     */
    private void loadPathHistory()
    {
        PathHistory ph = null;
        try {
            ph = AppConfig.get().pathHistory.get().orElse(null);
        }
        catch(Exception ex) {
            NotificationManager.reportWarning("Could not load path history", ex);
        }

        pathHistory = ph != null ? ph.toBuilder() : PathHistory.builder();
    }

    /**
     * Snapshot of the currently loaded path history.
     *
     * @return an immutable {@link PathHistory} suitable for serialisation
     */
    public PathHistory getPathHistory()
    {
        return pathHistory.build();
    }

    /**
     * Replaces the in-memory path history.
     *
     * @param aHistory the new history; {@code null} clears the history
     */
    public void setPathHistory(@Nullable PathHistory aHistory)
    {
        pathHistory = aHistory != null ? aHistory.toBuilder() : PathHistory.builder();
    }

    /**
     * Records an entry in the path history. The display name is derived the same way as in
     * {@link #addRecentFile} so file-system and URL forms render consistently.
     *
     * @param aUri the resolved URI string; blank or {@code null} is ignored
     * @param aName pre-computed display name &mdash; pass {@code null} to derive from URI
     * @param aFileInfo provider info block; its UUID is stored with the entry
     * @param aType coarse file type
     */
    public void addPathHistoryEntry(@Nullable String aUri, @Nullable String aName, @Nullable FileInfo aFileInfo, @Nullable FileType aType)
    {
        if (CDT.isBlankOrNull(aUri)) {
            return;
        }
        final String uri = Objects.requireNonNull(aUri);
        String name = aName;
        if (CDT.isBlankOrNull(name)) {
            name = uri;
            try {
                var u = new URI(uri);
                String path = u.getPath();
                if (path != null) {
                    name = path;
                }
            }
            catch(URISyntaxException e) {
                // ignore
            }
            while(name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            name = CDT.getAfterLast(name, '/');
        }
        PathHistoryEntry e = PathHistoryEntry.builder()
                .uri(uri)
                .name(name)
                .fileInfoId(aFileInfo != null ? aFileInfo.getUuid() : null)
                .timestamp(System.currentTimeMillis())
                .type(aType)
                .build();
        pathHistory.addEntries(e);
    }

    // --- Actions ----------------------------------------------------------------
    // Factory helpers for the controller-dispatching action flavours.

    protected TableViewAction cTblAction(String aActionCommand)
    {
        return new TableViewAction(getController(), aActionCommand);
    }

    protected LibraryViewAction cLibAction(String aActionCommand)
    {
        return new LibraryViewAction(getController(), aActionCommand);
    }

    protected ContainerAction cCntAction(String aActionCommand)
    {
        return new ContainerAction(getController(), aActionCommand);
    }

    /**
     * Registers every {@code Action} once, in a fixed order, so the menu bar / tool bar factories
     * can look up actions by command key during construction.
     *
     * <p>Action flavours:</p>
     *
     * <ul>
     *   <li>{@link GenericControllerAction} &mdash; runs a controller method directly</li>
     *   <li>{@link TableViewAction} / {@link LibraryViewAction} /
     *       {@link net.ralsania.dataviewer.ui.actions.ContainerAction} &mdash; call back with a
     *       view- or container-specific controller at perform time</li>
     * </ul>
     */
    protected void loadActions()
    {
        LOGGER.log(System.Logger.Level.DEBUG, "Will load global actions.");
        long start = System.currentTimeMillis();

        addAction(new GenericControllerAction(getController(), ACTION_ABOUT).setRunnable(getController()::showAboutDialog));

        addAction(new GenericControllerAction(getController(), ACTION_EXIT).setRunnable(getController()::exitApplicaton));

        addAction(new GenericControllerAction(getController(), ACTION_OPEN_TABLE_FILE).setRunnable(getController()::openTableFromFile));
        addAction(new GenericControllerAction(getController(), ACTION_OPEN_TABLE_URL).setRunnable(getController()::openTableFromURL));

        addAction(cLibAction(ACTION_OPEN_LIBRARY_URL).callOnPerform(c -> c.openLibraryFromURL()));
        addAction(cLibAction(ACTION_OPEN_LIBRARY_FILE).callOnPerform(c -> c.openLibraryFile()));
        addAction(cLibAction(ACTION_OPEN_LIBRARY_FOLDER).callOnPerform(c -> c.openFolderLibrary()));

        addAction(new GenericControllerAction(getController(), ACTION_ZOOM_IN).setRunnable(getController()::zoomIn));
        addAction(new GenericControllerAction(getController(), ACTION_ZOOM_OUT).setRunnable(getController()::zoomOut));
        addAction(new GenericControllerAction(getController(), ACTION_ZOOM_RESET).setRunnable(getController()::zoomReset));
        addAction(
                (new SimpleAction()).setActionCommandKey(ACTION_SCREENSHOT_MODE).setAcceleratorKey(KeyStroke.getKeyStroke("ctrl alt shift F1")).setRunnable(getController()::screenshotMode),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        addAction(new GenericControllerAction(getController(), ACTION_FIND).setRunnable(getController()::showFindPanel));

        // Global commands: select the library view, close the selected view.
        addAction(new GenericControllerAction(getController(), ACTION_SELECT_LIB_VIEW).setRunnable(getController()::selectLibView));
        addAction(new GenericControllerAction(getController(), ACTION_CLOSE_VIEW).setRunnable(getController()::closeSelectedView));

        addAction(cLibAction(ACTION_REMOVE_LIBRARY).callOnPerform(c -> c.removeSelectedLibrary()));
        addAction(cLibAction(ACTION_RENAME_LIBRARY).callOnPerform(c -> c.renameLibrary()));
        addAction(cLibAction(ACTION_LOCK_LIBRARY_MEMORY).callOnPerform(c -> c.lockSelectedLibraryInMemory()));
        addAction(cLibAction(ACTION_UNLOCK_LIBRARY_MEMORY).callOnPerform(c -> c.unlockSelectedLibraryFromMemory()));

        addAction(new AiChatAction(getController()));
        addAction(new AiOptionsAction(getController()));

        addAction(cLibAction(ACTION_ADD_VALIDATION_REPORT).callOnPerform(c -> c.addValidationReport()));
        addAction(cLibAction(ACTION_SHOW_VALIDATION_REPORT).callOnPerform(c -> c.showValidationReport()));
        addAction(cLibAction(ACTION_RUN_CORE_CHECK).callOnPerform(c -> c.runCoreCheck()));
        addAction(cLibAction(ACTION_VALIDATE_DEFINE).callOnPerform(c -> c.validateDefine()));
        addAction(cLibAction(ACTION_OPEN_IN_EDITOR).callOnPerform(c -> c.openSelectedTableInEditor()));
        addAction(cLibAction(ACTION_OPEN_MEMBER).callOnPerform(c -> c.openSelectedMember()));
        addAction(cLibAction(ACTION_OPEN_MEMBER_PROPS).callOnPerform(c -> c.openSelectedMemberWithProperties()));

        addAction(cTblAction(ACTION_UNDO).callOnPerform(c -> c.undo()));
        addAction(cTblAction(ACTION_REDO).callOnPerform(c -> c.redo()));

        addAction(cTblAction(ACTION_CHANGE_SORT_ORDER).callOnPerform(c -> c.changeSortOrder()));
        addAction(cTblAction(ACTION_SORT_ASCENDING).callOnPerform(c -> c.sortAscending()));
        addAction(cTblAction(ACTION_SORT_APPEND_ASCENDING).callOnPerform(c -> c.appendToOrderAscending()));
        addAction(cTblAction(ACTION_SORT_DESCENDING).callOnPerform(c -> c.sortDescending()));
        addAction(cTblAction(ACTION_SORT_APPEND_DESCENDING).callOnPerform(c -> c.appendToOrderDescending()));
        addAction(cTblAction(ACTION_SORT_DEFAULT).callOnPerform(c -> c.sortDefault()));
        addAction(cTblAction(ACTION_SORT_CLEAR).callOnPerform(c -> c.sortClear()));
        addAction(cTblAction(ACTION_SORT_REMOVE_FROM_COLUMN).callOnPerform(c -> c.sortRemoveFromColumn()));
        addAction(cTblAction(ACTION_SORT_SET_BY_GROUP_END).callOnPerform(c -> c.setByGroupEnd()));

        addAction(new GenericControllerAction(getController(), ACTION_OPEN_ATTACHED_FORMAT)
                .setRunnable(() -> {
                    // Focus-aware dispatch: a focused library view opens the attached format
                    // itself; anything else defers to the selected table view.
                    AbstractView focused = WindowRegistry.get().getLastFocusedView().orElse(null);
                    if (focused instanceof LibraryView lv) {
                        lv.getController().openAttachedFormat();
                        return;
                    }
                    if (isBusy()) {
                        net.ralsania.dataviewer.ui.notification.NotificationManager.getInstance()
                                .show(net.ralsania.dataviewer.ui.notification.NotificationSeverity.WARNING,
                                      "Currently not possible!", "Application is busy!");
                        return;
                    }
                    TableView tv = getSelectedTableView();
                    if (tv == null) {
                        net.ralsania.dataviewer.ui.notification.NotificationManager.getInstance()
                                .show(net.ralsania.dataviewer.ui.notification.NotificationSeverity.WARNING,
                                      "Currently not possible!", "No table or library column selected!");
                        return;
                    }
                    tv.getController().openAttachedFormat();
                }));

        addAction(createHeaderDisplayAction(TableView.HeaderDisplayMode.NAME, ACTION_HEADER_DISPLAY_NAMES));
        addAction(createHeaderDisplayAction(TableView.HeaderDisplayMode.LABEL, ACTION_HEADER_DISPLAY_LABELS));
        addAction(createHeaderDisplayAction(TableView.HeaderDisplayMode.NAME_AND_LABEL, ACTION_HEADER_DISPLAY_BOTH));

        addAction(createRowNumberDisplayAction(TableView.RowNumberDisplayMode.REAL, ACTION_ROW_NUMBER_DISPLAY_REAL));
        addAction(createRowNumberDisplayAction(TableView.RowNumberDisplayMode.DISPLAY, ACTION_ROW_NUMBER_DISPLAY_NUMBERS));
        addAction(createRowNumberDisplayAction(TableView.RowNumberDisplayMode.REAL_AND_DISPLAY, ACTION_ROW_NUMBER_DISPLAY_BOTH));

        addAction(createValueDisplayAction(TableView.ValueDisplayMode.NATIVE, ACTION_VALUE_DISPLAY_NATIVE));
        addAction(createValueDisplayAction(TableView.ValueDisplayMode.FORMATTED, ACTION_VALUE_DISPLAY_FORMATTED));
        addAction(createValueDisplayAction(TableView.ValueDisplayMode.BOTH, ACTION_VALUE_DISPLAY_BOTH));
        // Re-apply changed display preferences to every open table.
        AppConfig acfgInit = AppConfig.get();
        acfgInit.headerDisplayMode.addListener(e -> applyHeaderDisplayModeToAllTables());
        acfgInit.rowNumberDisplayMode.addListener(e -> applyRowNumberDisplayModeToAllTables());
        acfgInit.valueDisplayMode.addListener(e -> applyValueDisplayModeToAllTables());

        addAction(createTabLayoutAction(UiViewContainer.TabLayout.WRAPPING, ACTION_CONTAINER_WRAPPED));
        addAction(createTabLayoutAction(UiViewContainer.TabLayout.SCROLLING, ACTION_CONTAINER_SCROLLING));
        addAction(createTabPlacementAction(UiViewContainer.TabPlacement.TOP, ACTION_CONTAINER_PLACEMENT_TOP));
        addAction(createTabPlacementAction(UiViewContainer.TabPlacement.BOTTOM, ACTION_CONTAINER_PLACEMENT_BOTTOM));
        addAction(createTabPlacementAction(UiViewContainer.TabPlacement.LEFT, ACTION_CONTAINER_PLACEMENT_LEFT));
        addAction(createTabPlacementAction(UiViewContainer.TabPlacement.RIGHT, ACTION_CONTAINER_PLACEMENT_RIGHT));
        acfgInit.tabLayout.addListener(e -> applyTabLayout());
        acfgInit.tabPlacement.addListener(e -> applyTabPlacement());

        addAction(cCntAction(ACTION_NEXT_TABLE).callOnPerform(c -> c.nextTable()));
        addAction(cCntAction(ACTION_PREVIOUS_TABLE).callOnPerform(c -> c.previousTable()));

        addAction(cTblAction(ACTION_SHOW_HIDE_COLUMNS).callOnPerform(c -> c.showHideColumns()));
        addAction(cTblAction(ACTION_HIDE_SELECTED_COLUMNS).callOnPerform(c -> c.hideSelectedColumns()));
        addAction(cTblAction(ACTION_HIDE_NOT_SELECTED_COLUMNS).callOnPerform(c -> c.hideNotSelectedColumns()));
        addAction(cTblAction(ACTION_SHOW_ALL_COLUMNS).callOnPerform(c -> c.showAllColumns()));
        addAction(cTblAction(ACTION_PIN_SELECTED_COLUMNS).callOnPerform(c -> c.pinSelectedColumns()));
        addAction(cTblAction(ACTION_UNPIN_SELECTED_COLUMNS).callOnPerform(c -> c.unpinSelectedColumns()));
        addAction(cTblAction(ACTION_UNPIN_ALL_COLUMNS).callOnPerform(c -> c.unpinAllColumns()));
        addAction(cTblAction(ACTION_RESET_COLUMN_ORDER).callOnPerform(c -> c.resetColumnOrder()));
        addAction(cTblAction(ACTION_MOVE_COLUMN_LEFT).callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.LEFT)));
        addAction(cTblAction(ACTION_MOVE_COLUMN_RIGHT).callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.RIGHT)));
        addAction(cTblAction(ACTION_MOVE_COLUMN_FIRST).callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.FIRST)));
        addAction(cTblAction(ACTION_MOVE_COLUMN_LAST).callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.LAST)));
        addAction(cTblAction(ACTION_FIND_COLUMN).callOnPerform(c -> c.findColumn()));
        addAction(cTblAction(ACTION_GO_TO_ROW).callOnPerform(c -> c.goToRow()));

        // Editor-only row commands: forwarded only when the controller is a
        // DataEditorViewController.
        addAction(cTblAction(ACTION_TOGGLE_ROW_DELETED).callOnPerform(c -> {
            if(c instanceof DataEditorViewController dec) {
               dec.toggleRowDeleted();
            }
        }));
        addAction(cTblAction(ACTION_ADD_ROW).callOnPerform(c -> {
            if(c instanceof DataEditorViewController dec) {
               dec.addRow();
            }
        }));
        addAction(cTblAction(ACTION_ADD_COLUMN).callOnPerform(c -> {
            if(c instanceof DataEditorViewController dec) {
               dec.addColumn();
            }
        }));

        addAction(cTblAction(ACTION_FILTER_EQ).callOnPerform(c -> c.filterByEQ()));
        addAction(cTblAction(ACTION_FILTER_NE).callOnPerform(c -> c.filterByNE()));
        addAction(cTblAction(ACTION_FILTER_IN).callOnPerform(c -> c.filterByIN()));
        addAction(cTblAction(ACTION_FILTER_VALUE).callOnPerform(c -> c.filterByValue()));
        addAction(cTblAction(ACTION_FILTER_CONTAINS).callOnPerform(c -> c.filterByContains()));
        addAction(cTblAction(ACTION_FILTER_MATCHES).callOnPerform(c -> c.filterByMatches()));
        addAction(cTblAction(ACTION_FILTER_CUSTOM).callOnPerform(c -> c.filterByCustom()));
        addAction(cTblAction(ACTION_FILTER_EDIT).callOnPerform(c -> c.filterEdit()));
        addAction(cTblAction(ACTION_FILTER_WITH_ISSUES).callOnPerform(c -> c.filterWithIssues()));
        addAction(cTblAction(ACTION_FILTER_UNMAPPED).callOnPerform(c -> c.filterByUnmappedValues()));
        addAction(cTblAction(ACTION_FILTER_REMOVE).callOnPerform(c -> c.filterRemove()));
        addAction(cTblAction(ACTION_FILTER_REMOVE_FROM_COLUMN).callOnPerform(c -> c.filterRemoveFromColumn()));

        addAction(createBooleanToggleAction(ACTION_TOGGLE_SHOW_BY_GROUPS, acfgInit.separateByGroups));
        addAction(createBooleanToggleAction(ACTION_TOGGLE_SHOW_FINDINGS, acfgInit.displayFindings));
        acfgInit.separateByGroups.addListener(e -> applySeparateByGroupsToAllTables());
        acfgInit.displayFindings.addListener(e -> applyDisplayFindingsToAllTables());

        addAction(cTblAction(ACTION_CREATE_FREQUENCY).callOnPerform(c -> c.createFrequency()));
        addAction(cTblAction(ACTION_CREATE_FREQUENCY_BY).callOnPerform(c -> c.createFrequencyBy()));
        addAction(cTblAction(ACTION_CREATE_DESCRIPTIVE).callOnPerform(c -> c.createDescriptive()));
        addAction(cTblAction(ACTION_CREATE_DESCRIPTIVE_BY).callOnPerform(c -> c.createDescriptiveBy()));
        addAction(cTblAction(ACTION_MERGE_DM).callOnPerform(c -> c.mergeDM()));
        addAction(cTblAction(ACTION_MERGE_ADSL).callOnPerform(c -> c.mergeADSL()));
        addAction(cTblAction(ACTION_MERGE_SUPP).callOnPerform(c -> c.mergeSUPP()));
        addAction(cTblAction(ACTION_MERGE_SUPPDM).callOnPerform(c -> c.mergeSUPPDM()));
        addAction(cTblAction(ACTION_MERGE_RELREC).callOnPerform(c -> c.mergeRELREC()));
        addAction(cTblAction(ACTION_MERGE_CUSTOM).callOnPerform(c -> c.mergeCustom()));
        addAction(cTblAction(ACTION_COMPARE_CUSTOM).callOnPerform(c -> c.compareCustom()));
        addAction(cTblAction(ACTION_TRANSPOSE_CUSTOM).callOnPerform(c -> c.transposeCustom()));
        addAction(cLibAction(ACTION_SQL_QUERY).callOnPerform(c -> c.showSqlQueryDialog()));
        addAction(cTblAction(ACTION_TOGGLE_SQL_PANE).callOnPerform(c -> c.toggleSqlPane()));

        addAction(cTblAction(ACTION_EXPORT).callOnPerform(c -> c.export()));
        addAction(new GenericControllerAction(getController(), ACTION_CONVERT_DATA).setRunnable(getController()::convertData));
        addAction(cTblAction(ACTION_CREATE_CHART).callOnPerform(c -> c.showChartCreationDialog()));
        addAction(createBooleanToggleAction(ACTION_TOGGLE_SHOW_TOOL_TIPS, acfgInit.showToolTips));
        acfgInit.showToolTips.addListener(e -> ToolTipManager.sharedInstance().setEnabled(AppConfig.get().showToolTips.value()));
        ToolTipManager.sharedInstance().setEnabled(acfgInit.showToolTips.value());

        addAction(new GenericControllerAction(getController(), ACTION_SUBSCRIBE).setRunnable(getController()::subscribe));

        addAction(new GenericControllerAction(getController(), ACTION_SEND_FEEDBACK).setRunnable(getController()::sendFeedback));

        // Region-manipulation actions (split, close, reset, layouts, maximize).
        addAction(new SplitRegionAction(getController(), SplitDirection.RIGHT));
        addAction(new SplitRegionAction(getController(), SplitDirection.LEFT));
        addAction(new SplitRegionAction(getController(), SplitDirection.ABOVE));
        addAction(new SplitRegionAction(getController(), SplitDirection.BELOW));
        addAction(new CloseRegionAction(getController()));
        addAction(new ResetLayoutAction(getController()));
        addAction(new ClassicNoAiLayoutAction(getController()));
        addAction(new ChatRightLayoutAction(getController()));
        addAction(new ChatBottomLayoutAction(getController()));
        addAction(new MaximizeRegionAction(getController()));

        long end = System.currentTimeMillis();
        LOGGER.log(System.Logger.Level.INFO, "All actions loaded in {0}ms.", end - start);
    }

    /**
     * Builds a {@link SimpleAction} that sets the header display mode in {@link AppConfig}
     * to {@code aMode}. The action's {@code SwingSelectedKey} tracks the current config value via
     * a config listener so menu / tool-bar toggles refresh automatically when the mode changes.
     *
     * @param aMode the header display mode the action targets
     * @param aCommandKey the action command key (one of the {@code ACTION_HEADER_DISPLAY_*} constants)
     * @return the ready-to-use action
     */
    protected Action createHeaderDisplayAction(TableView.HeaderDisplayMode aMode, String aCommandKey)
    {
        AppConfig acfg = AppConfig.get();
        SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
        a.setRunnable(() -> {
            acfg.setHeaderDisplayMode(aMode);
            setStatusText("Changed Header Display Mode to " + aMode);
        });
        a.putValue(Action.SELECTED_KEY, acfg.getHeaderDisplayMode() == aMode);
        acfg.headerDisplayMode.addListener(e -> a.putValue(Action.SELECTED_KEY, acfg.getHeaderDisplayMode() == aMode));
        return a;
    }

    /**
     * Builds a {@link SimpleAction} that sets the row number display mode in {@link AppConfig}
     * to {@code aMode}. Selected-state tracking mirrors {@link #createHeaderDisplayAction}.
     *
     * @param aMode the row number display mode the action targets
     * @param aCommandKey the action command key (one of the {@code ACTION_ROW_NUMBER_DISPLAY_*} constants)
     * @return the ready-to-use action
     */
    protected Action createRowNumberDisplayAction(TableView.RowNumberDisplayMode aMode, String aCommandKey)
    {
        AppConfig acfg = AppConfig.get();
        SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
        a.setRunnable(() -> {
            acfg.setRowNumberDisplayMode(aMode);
            setStatusText("Changed Row Number Display Mode to " + aMode);
        });
        a.putValue(Action.SELECTED_KEY, acfg.getRowNumberDisplayMode() == aMode);
        acfg.rowNumberDisplayMode.addListener(e -> a.putValue(Action.SELECTED_KEY, acfg.getRowNumberDisplayMode() == aMode));
        return a;
    }

    /**
     * Builds a {@link SimpleAction} that sets the value display mode in {@link AppConfig}
     * to {@code aMode}. Selected-state tracking mirrors {@link #createHeaderDisplayAction}.
     *
     * @param aMode the value display mode the action targets
     * @param aCommandKey the action command key (one of the {@code ACTION_VALUE_DISPLAY_*} constants)
     * @return the ready-to-use action
     */
    protected Action createValueDisplayAction(TableView.ValueDisplayMode aMode, String aCommandKey)
    {
        AppConfig acfg = AppConfig.get();
        SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
        a.setRunnable(() -> {
            acfg.setValueDisplayMode(aMode);
            setStatusText("Changed Value Display Mode to " + aMode);
        });
        a.putValue(Action.SELECTED_KEY, acfg.getValueDisplayMode() == aMode);
        acfg.valueDisplayMode.addListener(e -> a.putValue(Action.SELECTED_KEY, acfg.getValueDisplayMode() == aMode));
        return a;
    }

    /**
     * Walks every {@link TableView} currently hosted in any registered window and hands each
     * one to {@code aAction}. When no primary window is registered, walks this pane's own
     * {@link #regionManager} instead.
     *
     * @param aAction callback invoked once per discovered {@link TableView}; {@code null}
     *            silently no-ops
     */
    public void forEachTableView(Consumer<TableView> aAction)
    {
        if(aAction == null) {
            return;
        }
        WindowRegistry reg = WindowRegistry.get();
        if (reg.getPrimary() == null) {
            // No registered primary window: walk this pane's own regions.
            if (regionManager == null) return;
            regionManager.forEachContainer(container -> {
                for(int i = 0; i < container.getTabCount(); i++) {
                    Component c = container.getComponentAt(i);
                    if(c instanceof TableView tv) {
                        aAction.accept(tv);
                    }
                }
            });
            return;
        }
        reg.forEachWindow(w -> {
            RegionManager mgr = w.getRegionManager();
            // Skip windows without a region manager.
            if (mgr == null) {
                return;
            }
            mgr.forEachContainer(container -> {
                for (int i = 0; i < container.getTabCount(); i++) {
                    Component c = container.getComponentAt(i);
                    if (c instanceof TableView tv) {
                        aAction.accept(tv);
                    }
                }
            });
        });
    }

    private void applyHeaderDisplayModeToAllTables()
    {
        TableView.HeaderDisplayMode mode = AppConfig.get().getHeaderDisplayMode();
        forEachTableView(tv -> tv.setHeaderDisplayMode(mode));
    }

    private void applyRowNumberDisplayModeToAllTables()
    {
        TableView.RowNumberDisplayMode mode = AppConfig.get().getRowNumberDisplayMode();
        forEachTableView(tv -> tv.setRowNumberDisplayMode(mode));
    }

    private void applyValueDisplayModeToAllTables()
    {
        TableView.ValueDisplayMode mode = AppConfig.get().getValueDisplayMode();
        forEachTableView(tv -> tv.setValueDisplayMode(mode));
    }

    /**
     * Builds a {@link SimpleAction} that sets the tab placement in {@link AppConfig}
     * to {@code aPlacement}; selected-state tracking matches {@link #createHeaderDisplayAction}.
     *
     * @param aPlacement the tab placement the action targets
     * @param aCommandKey the action command key (one of the {@code ACTION_CONTAINER_PLACEMENT_*} constants)
     * @return the ready-to-use action
     */
    protected Action createTabPlacementAction(UiViewContainer.TabPlacement aPlacement, String aCommandKey)
    {
        AppConfig acfg = AppConfig.get();
        SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
        a.setRunnable(() -> acfg.setTabPlacement(aPlacement));
        a.putValue(Action.SELECTED_KEY, acfg.getTabPlacement() == aPlacement);
        acfg.tabPlacement.addListener(e -> a.putValue(Action.SELECTED_KEY, acfg.getTabPlacement() == aPlacement));
        return a;
    }

    /**
     * Builds a {@link SimpleAction} that sets the tab layout in {@link AppConfig} to
     * {@code aLayout}; selected-state tracking matches {@link #createTabPlacementAction}.
     *
     * @param aLayout the tab layout the action targets
     * @param aCommandKey the action command key ({@code ACTION_CONTAINER_WRAPPED} or
     *            {@code ACTION_CONTAINER_SCROLLING})
     * @return the ready-to-use action
     */
    protected Action createTabLayoutAction(UiViewContainer.TabLayout aLayout, String aCommandKey)
    {
        AppConfig acfg = AppConfig.get();
        SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
        a.setRunnable(() -> acfg.setTabLayout(aLayout));
        a.putValue(Action.SELECTED_KEY, acfg.getTabLayout() == aLayout);
        acfg.tabLayout.addListener(e -> a.putValue(Action.SELECTED_KEY, acfg.getTabLayout() == aLayout));
        return a;
    }

    /**
     * Generic factory for boolean toggle actions whose backing store is an {@link AppConfig}
     * {@link BooleanConfigElement}; mirrors {@link #createTabLayoutAction} but flips the boolean
     * instead of swapping a discrete enum value.
     *
     * @param aCommandKey menu / tool-bar key identifying the action
     * @param aElement the bound config element to read / write / observe
     * @return a fresh {@link SimpleAction} configured for the supplied element
     */
    protected Action createBooleanToggleAction(String aCommandKey, BooleanConfigElement aElement)
    {
        SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
        a.setRunnable(() -> aElement.set(!aElement.getOrDefault(Boolean.FALSE)));
        a.putValue(Action.SELECTED_KEY, aElement.getOrDefault(Boolean.FALSE));
        aElement.addListener(e -> a.putValue(Action.SELECTED_KEY, aElement.getOrDefault(Boolean.FALSE)));
        return a;
    }

    /**
     * Re-applies the current {@link AppConfig#separateByGroups} value to every open
     * {@link TableView}. Called from the listener registered in {@link #loadActions()}.
     */
    private void applySeparateByGroupsToAllTables()
    {
        boolean val = AppConfig.get().separateByGroups.value();
        forEachTableView(tv -> tv.setSeparateByGroups(val));
    }

    /**
     * Re-applies the current {@link AppConfig#displayFindings} value to every open
     * {@link TableView}. Called from the listener registered in {@link #loadActions()}.
     */
    private void applyDisplayFindingsToAllTables()
    {
        boolean val = AppConfig.get().displayFindings.value();
        forEachTableView(tv -> tv.setDisplayFindings(val));
    }

    /**
     * Pushes the current {@link AppConfig#tabLayout} value onto every {@link UiViewContainer}
     * of this pane's region manager.
     */
    private void applyTabLayout()
    {
        if (regionManager == null) return;
        UiViewContainer.TabLayout layout = AppConfig.get().getTabLayout();
        regionManager.forEachContainer(c -> c.setTabLayout(layout));
    }

    /**
     * Pushes the current {@link AppConfig#tabPlacement} value onto every
     * {@link UiViewContainer} of this pane's region manager.
     */
    private void applyTabPlacement()
    {
        if (regionManager == null) return;
        UiViewContainer.TabPlacement placement = AppConfig.get().getTabPlacement();
        regionManager.forEachContainer(c -> c.setViewTabPlacement(placement));
    }

    /**
     * Registers an action with the default {@link JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}
     * condition.
     *
     * @param aAction the action to register; an action without an {@code ActionCommandKey} silently
     *            no-ops because the {@link javax.swing.ActionMap} key would otherwise be {@code null}
     */
    protected void addAction(Action aAction)
    {
        addAction(aAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Registers an action under its {@code ActionCommandKey} and binds the action's
     * {@code AcceleratorKey}, if any, into the supplied {@link JComponent#getInputMap(int) input map}.
     *
     * <p>The {@code aCondition} parameter is meaningful for accelerators only &mdash; the action
     * itself is still reachable by name from the menu-bar / tool-bar factories.</p>
     *
     * @param aAction the action to register
     * @param aCondition the {@link JComponent} input-map condition
     */
    protected void addAction(Action aAction, int aCondition)
    {
        if(aAction == null) {
            return;
        }
        Object cmdKey = aAction.getValue(Action.ACTION_COMMAND_KEY);
        if(cmdKey == null) {
            return;
        }
        getActionMap().put(cmdKey, aAction);
        Object kso = aAction.getValue(Action.ACCELERATOR_KEY);
        if (kso instanceof KeyStroke ks) {
            getInputMap(aCondition).put(ks, cmdKey);
        }
    }

    /**
     * Looks up a registered action by its command key.
     *
     * @param aCommandKey the {@code ACTION_*} constant the caller wants to fetch
     * @return the registered action, or {@code null} if no such action has been added
     */
    public Action getAction(String aCommandKey)
    {
        return getActionMap().get(aCommandKey);
    }

    /**
     * Returns the shared {@link ChatPanel} instance.
     */
    public ChatPanel getAiChatPanel()
    {
        return chatPanel;
    }

    /**
     * Inverts the current visibility of the AI chat panel via
     * {@link #setAiChatPanelVisible(boolean)}.
     */
    public void toggleAiChatPanel()
    {
        boolean show = !isAiChatPanelVisible();
        setAiChatPanelVisible(show);
    }

    /**
     * Shows the chat singleton through {@link WindowRegistry#showSingleton(String)}, or hides it
     * from whichever window currently hosts it (falling back to this pane's region manager).
     */
    public void setAiChatPanelVisible(boolean aVisible)
    {
        if (aVisible) {
            boolean wasAttached = isAiChatPanelVisible();
            net.ralsania.dataviewer.ui.region.WindowRegistry.get()
                    .showSingleton("chat");

            // When the panel was not shown before, also track selection changes of the
            // INFO region.
            if (!wasAttached && regionManager != null) {
                UiViewContainer info = regionManager.getRegionForRole(RegionRole.INFO);
                if (info != null) {
                    info.addChangeListener(this::tabContainerChanged);
                }
            }
        }
        else {
            if (chatPanel == null) return;
            // Remove from whichever window currently hosts the panel.
            java.util.Optional<net.ralsania.dataviewer.ui.region.ViewerWindow> host =
                    net.ralsania.dataviewer.ui.region.WindowRegistry.get().findWindowHosting(chatPanel);
            if (host.isPresent()) {
                host.get().getRegionManager().hideSingleton("chat");
            }
            else if (regionManager != null) {
                regionManager.hideSingleton("chat");
            }
        }
    }

    /**
     * @return {@code true} iff the AI chat panel is currently hosted by a window (or, when no
     *         panel instance exists, attached to this pane's region manager)
     */
    public boolean isAiChatPanelVisible()
    {
        if (chatPanel == null) {
            return regionManager != null && regionManager.isAttached("chat");
        }
        return net.ralsania.dataviewer.ui.region.WindowRegistry.get().findWindowHosting(chatPanel).isPresent();
    }

    /**
     * Adjusts the busy reference count by one and starts / stops the busy spinner accordingly.
     *
     * <p>The count is guarded against going negative but no diagnostics fire on unbalanced
     * use. Each {@code true} call should be paired with a {@code false} call.</p>
     *
     * @param aBusy {@code true} to increment, {@code false} to decrement
     */
    public void setBusy(boolean aBusy)
    {
        if(aBusy) {
            busy++;
        }
        else {
            busy--;
            if (busy < 0) {
                busy = 0;
            }
        }
        busyLabel.setBusy(busy > 0);
    }

    /**
     * @return {@code true} iff at least one caller has called {@link #setBusy(boolean)} with
     *         {@code true} since the last matching {@code false}
     */
    public boolean isBusy()
    {
        return busy > 0;
    }

    /**
     * Builds the top {@link JMenuBar} from {@code menubar.json} (preferring the file in the
     * application directory over the bundled resource). Failures are reported as a warning so
     * a malformed JSON does not blank out the entire window.
     *
     * @return the populated menu bar, or {@code null} when the JSON is missing or fails to load
     */
    protected @Nullable JMenuBar createMenuBar()
    {
        LOGGER.log(System.Logger.Level.DEBUG, "Will create ToolBar.");
        long start = System.currentTimeMillis();

        try {
            RalsaniaMenuFactory cmf = new RalsaniaMenuFactory(null, new DataBrowserComponentAdder(this));
            cmf.setActionProvider((container, me) -> getAction(me.getName()));

            String name = "menubar.json";
            File cbf = new File(ViewerMain.getApplicationDirectory(), name);
            if(cbf.isFile()) {
                return cmf.createMenuBarFrom(cbf);
            }

            URL toolBarUrl = ViewerRootPane.class.getResource(name);
            if (toolBarUrl != null) {
                return cmf.createMenuBarFrom(toolBarUrl);
            }
            else {
                LOGGER.log(System.Logger.Level.WARNING, "Can''t find resource {0} to generate menu bar.", name);
                return null;
            }
        }
        catch(Exception ex) {
            NotificationManager.reportWarning("Could not build menu bar", ex);
            return null;
        }
        finally {
            long end = System.currentTimeMillis();
            LOGGER.log(System.Logger.Level.INFO, "ToolBar created in {0}ms.", end - start);
        }
    }

    /**
     * Tool bar built by {@link #createToolBar()}, or {@code null} when none could be built.
     */
    private @Nullable JToolBar toolBar;

    /**
     * Builds the top {@link JToolBar}. Same JSON / fallback resolution as
     * {@link #createMenuBar()}; same failure path (warning + null).
     *
     * @return the populated tool bar, or {@code null} when the JSON is missing or fails to load
     */
    protected @Nullable JToolBar createToolBar()
    {
        LOGGER.log(System.Logger.Level.DEBUG, "Will create ToolBar.");
        long start = System.currentTimeMillis();

        try {
            RalsaniaMenuFactory cmf = new RalsaniaMenuFactory(null, new DataBrowserComponentAdder(this));
            cmf.setActionProvider((container, me) -> getAction(me.getName()));

            String name = "toolbar.json";
            File cbf = new File(ViewerMain.getApplicationDirectory(), name);
            if(cbf.isFile()) {
                return cmf.createToolBarFrom(cbf);
            }

            URL toolBarUrl = ViewerRootPane.class.getResource(name);
            if (toolBarUrl != null) {
                return cmf.createToolBarFrom(toolBarUrl);
            }
            else {
                LOGGER.log(System.Logger.Level.WARNING, "Can''t find resource {0} to generate tool bar.", name);
                return null;
            }
        }
        catch(Exception ex) {
            NotificationManager.reportWarning("Could not build tool bar", ex);
            return null;
        }
        finally {
            long end = System.currentTimeMillis();
            LOGGER.log(System.Logger.Level.INFO, "ToolBar created in {0}ms.", end - start);
        }
    }

    /**
     * Creates a fresh tab container with its default settings.
     *
     * @return the new container
     */
    protected UiViewContainer createTableContainer()
    {
        return new UiViewContainer();
    }

    /**
     * Bridges container {@link ChangeEvent}s into the {@link #PROPERTY_ACTIVE_TABLE} bound
     * property: fires a transition only when the selected table of the EDITOR container
     * actually changes.
     *
     * @param aE the change event (ignored, the selected component is re-read)
     */
    private void tabContainerChanged(ChangeEvent aE)
    {
        // The active table is always derived from the EDITOR container's selection,
        // whichever container fired the event.
        Component curSelCmp = requireEditorContainer().getSelectedComponent();
        if(curSelCmp == curActiveTab) {
            // no change
            return;
        }

        TableView newActiveTab = null;
        if (curSelCmp instanceof TableView vp) {
            newActiveTab = vp;
        }

        if (newActiveTab != curActiveTab) {
            firePropertyChange(PROPERTY_ACTIVE_TABLE, curActiveTab, newActiveTab);
            curActiveTab = newActiveTab;
        }
    }

    /**
     * Exposes the worker executor so controllers can submit off-EDT jobs against the same thread
     * the pane uses internally.
     *
     * @return the single-thread daemon executor that drives every off-EDT table load
     */
    public ExecutorService getExecutor()
    {
        return executor;
    }

    /**
     * Convenience overload that opens a library member without a post-open callback.
     *
     * @param aLibMember the member to open
     */
    public void addTable(ILibraryMemberRef aLibMember)
    {
        addTable(aLibMember, null, false);
    }

    /**
     * Adds a new {@link TableView} for the supplied {@link ILibraryMemberRef}, prompting for
     * provider properties via {@link #showPropertyDialog(List)} between the two load phases
     * (read provider properties &rarr; show dialog on AWT thread &rarr; read content &rarr;
     * assemble tab on AWT thread).
     *
     * <p>The {@code aOnOpened} hook is invoked on the AWT thread <em>after</em> the new tab is
     * added.</p>
     *
     * @param aLibMember the member to open
     * @param aOnOpened optional callback fired on the AWT thread once the new tab is inserted
     */
    public void addTable(ILibraryMemberRef aLibMember, @Nullable Consumer<TableView> aOnOpened)
    {
        addTable(aLibMember, aOnOpened, false);
    }

    /**
     * Variant that lets callers skip the parameter dialog and apply each property's default
     * instead. The dialog is bypassed only when {@code aPreferDefaults} is {@code true} and every
     * property has a non-null default and no dependency; otherwise the dialog is shown.
     *
     * @param aLibMember the member to open
     * @param aOnOpened callback fired on the AWT thread once the tab is inserted
     * @param aPreferDefaults when {@code true} and every prop has a default, skip the dialog
     */
    public void addTable(ILibraryMemberRef aLibMember, @Nullable Consumer<TableView> aOnOpened, boolean aPreferDefaults)
    {
        try {
            statusField.setText(MSG_WILL_OPEN + aLibMember.getUri());
            long start = System.currentTimeMillis();

            TableLoadUiSupport tlus = new TableLoadUiSupport(this);
            tlus.setBlocked(true);
            tlus.setAbortable(true);

            AsyncSupport.fireAndForget(
                CompletableFuture
                    .supplyAsync(() -> fetchProviderProperties(aLibMember), executor)
                    .thenApplyAsync(props -> resolvePropertyValues(props, aPreferDefaults), AWTExecutor.E)
                    .thenApplyAsync(props -> {
                        if(props == null) {
                            return null;
                        }
                        return loadFromMember(aLibMember, props, tlus);
                    }, executor)
                    .thenAcceptAsync(tlr -> {
                        if(tlr != null) {
                            TableView tv = handleTableLoaded(tlr, start);
                            if (aOnOpened != null) {
                                aOnOpened.accept(tv);
                            }
                        }
                        else {
                            statusField.setText(MSG_OPEN_CANCELED);
                        }
                    }, AWTExecutor.E)
                    .exceptionallyAsync(ViewerRootPane.this::handleAsyncError, AWTExecutor.E)
                    .whenCompleteAsync((v, e) -> tlus.close(), AWTExecutor.E));
        }
        catch(Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Decides whether to show the parameter dialog or short-circuit with provider defaults.
     * Mirrors the rule documented on
     * {@link #addTable(ILibraryMemberRef, java.util.function.Consumer, boolean)}.
     */
    private @Nullable Map<Property, String> resolvePropertyValues(List<Property> aProps, boolean aPreferDefaults)
    {
        if (aProps == null || aProps.isEmpty()) {
            return new LinkedHashMap<>();
        }
        if (aPreferDefaults && canUseDefaults(aProps)) {
            Map<Property, String> values = new LinkedHashMap<>();
            for (Property p : aProps) {
                values.put(p, p.defaultValue());
            }
            return values;
        }
        return showPropertyDialog(aProps);
    }

    /**
     * @return {@code true} iff every supplied prop has a non-null default <em>and</em> no
     *         dependency condition
     */
    private static boolean canUseDefaults(List<Property> aProps)
    {
        for (Property p : aProps) {
            if (p.defaultValue() == null) {
                return false;
            }
            if (p.dependsOn() != null && !p.dependsOn().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a {@link TableView} for the table obtained from an {@link IFormatRef} via
     * {@link IDataTableManager#getDataTableRef(IFormatRef)}.
     *
     * <p>No parameter dialog is shown. The table is fetched on the worker executor and handed
     * to {@link #handleTableLoaded} on the AWT thread.</p>
     *
     * @param aFormat the format to materialize
     */
    public void addTable(IFormatRef aFormat)
    {
        long start = System.currentTimeMillis();
        TableLoadUiSupport tlus = new TableLoadUiSupport(this);
        tlus.setBlocked(true);
        AsyncSupport.fireAndForget(
            CompletableFuture
                .supplyAsync(() -> loadFromFormat(aFormat), executor)
                .thenAcceptAsync(tlr -> handleTableLoaded(tlr, start), AWTExecutor.E)
                .exceptionallyAsync(ViewerRootPane.this::handleAsyncError, AWTExecutor.E)
                .whenCompleteAsync((v, e) -> tlus.close(), AWTExecutor.E));
    }

    /**
     * Off-EDT read phase for the format-open path: asks the format's manager for the table
     * and packs it into a {@link TableLoadResult} that {@link #handleTableLoaded} can consume
     * on the EDT.
     *
     * @param aFormat the format to materialize
     * @return the result payload (table only &mdash; no member, no findings, no file info)
     * @throws UncheckedIOException if the table cannot be materialized from the format
     */
    private TableLoadResult loadFromFormat(IFormatRef aFormat)
    {
        try {
            TableLoadResult res = new TableLoadResult();
            res.table = aFormat.getManager().getDataTableRef(aFormat);
            return res;
        }
        catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Convenience overload that opens a URI without preset properties (the property dialog
     * is shown).
     *
     * @param aURI the provider URI (e.g. {@code file:///...})
     * @param aFileInfo optional provider-info block &mdash; pass {@code null} for unknown providers
     */
    public void addTable(URI aURI, @Nullable FileInfo aFileInfo)
    {
        addTable(aURI, aFileInfo, null);
    }

    /**
     * Opens a table by URI, optionally with pre-resolved provider properties.
     *
     * <p>The off-EDT phase fetches the provider-specific {@link Property} list. When
     * {@code aPresetProperties} is non-null, the values are taken from it via
     * {@link #matchProperties(List, Map)} instead of showing the dialog: each prop's name is
     * looked up in the map, falling back to {@link Property#defaultValue()} when the map omits
     * a key. When it is {@code null}, the property dialog is shown.</p>
     *
     * @param aURI the URI to open
     * @param aFileInfo optional file-info for the provider
     * @param aPresetProperties provider properties keyed by {@link Property#name()}, or
     *            {@code null} to ask the user
     */
    public void addTable(URI aURI, @Nullable FileInfo aFileInfo, @Nullable Map<String, String> aPresetProperties)
    {
        try {
            statusField.setText(MSG_WILL_OPEN + aURI.toString());
            long start = System.currentTimeMillis();

            TableLoadUiSupport tlus = new TableLoadUiSupport(this);
            tlus.setBlocked(true);
            tlus.setAbortable(true);

            AsyncSupport.fireAndForget(
                CompletableFuture
                    .supplyAsync(() -> fetchProviderProperties(aURI, aFileInfo), executor)
                    .thenApplyAsync(props -> {
                        if(aPresetProperties != null) {
                            return matchProperties(props, aPresetProperties);
                        }
                        return showPropertyDialog(props);
                    }, AWTExecutor.E)
                    .thenApplyAsync(props -> {
                        if(props == null) {
                            return null;
                        }
                        return loadFromUri(aURI, aFileInfo, props, tlus);
                    }, executor)
                    .thenAcceptAsync(tlr -> {
                        if(tlr != null) {
                            handleTableLoaded(tlr, start);
                        }
                        else {
                            statusField.setText(MSG_OPEN_CANCELED);
                        }
                    }, AWTExecutor.E)
                    .exceptionallyAsync(ViewerRootPane.this::handleAsyncError, AWTExecutor.E)
                    .whenCompleteAsync((v, e) -> tlus.close(), AWTExecutor.E));

        }
        catch(Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Off-EDT helper for the library path: reads the data of {@code aMember} with the supplied
     * properties and packages the result into a {@link TableLoadResult}.
     *
     * <p>Beyond the raw table, the result also carries:</p>
     * <ul>
     *   <li>the {@link MemberFindingReport} of the member (can be {@code null});</li>
     *   <li>the source {@link ILibraryMemberRef};</li>
     *   <li>the {@code aProperties} map converted to a name&rarr;value {@link Map} via
     *       {@link #toNameMap(Map)}.</li>
     * </ul>
     *
     * @param aMember the member to read
     * @param aProperties user-selected provider properties
     * @param aTlus shared loading-listener wrapper that drives the progress UI
     * @return a fully-populated load result
     * @throws UncheckedIOException if the read fails with an {@link IOException}
     */
    private TableLoadResult loadFromMember(ILibraryMemberRef aMember, Map<Property, String> aProperties, TableLoadUiSupport aTlus)
    {
        try {
            TableLoadResult res = new TableLoadResult();

            IDataTableManager dtm = aMember.getManager();
            res.table = dtm.getDataTableRef(aMember, null, aProperties, aTlus.getLoadingListener());
            res.report = dtm.getFindings(aMember);
            res.member = aMember;
            res.properties = toNameMap(aProperties);

            return res;
        }
        catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Off-EDT helper for the URI path: reads the data at {@code aUri} with the supplied
     * properties and packages the result. URI-based loads have no member and no findings
     * report, but carry the optional {@link FileInfo} so it can be stored in the
     * {@link RecentFile} entry on success.
     *
     * @param aUri the provider URI
     * @param aFileInfo provider-info block &mdash; passed through to {@code getDataTableRef}
     * @param aProperties user-selected provider properties
     * @param aTlus shared loading-listener wrapper that drives the progress UI
     * @return a populated load result with no member and no findings report
     * @throws UncheckedIOException if the read fails with an {@link IOException}
     */
    private TableLoadResult loadFromUri(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties, TableLoadUiSupport aTlus)
    {
        try {
            TableLoadResult res = new TableLoadResult();

            IConnection con = getConnection();
            IDataTableManager dtm = con.getManager();
            res.table = dtm.getDataTableRef(aUri, aFileInfo, aProperties, aTlus.getLoadingListener());
            res.fileInfo = aFileInfo;
            res.properties = toNameMap(aProperties);

            return res;
        }
        catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Collapses the {@link Property}-keyed selection map into a simple {@code name &rarr; value}
     * {@link Map}.
     *
     * <p>Returns an immutable {@link Map#of()} for the empty / null path so callers can blindly
     * forward the result into a builder.</p>
     *
     * @param aProperties the user-selected properties (may be {@code null} when none were chosen)
     * @return an immutable name&rarr;value snapshot
     */
    public static Map<String, String> toNameMap(Map<Property, String> aProperties) {
        if (aProperties == null || aProperties.isEmpty()) {
            return Map.of();
        }
        final Map<String, String> result = new HashMap<>();
        for (Map.Entry<Property, String> e : aProperties.entrySet()) {
            result.put(e.getKey().name(), e.getValue());
        }
        return Map.copyOf(result);
    }

    /**
     * Builds a {@link Property}-keyed value map out of a name&rarr;value preset supplied by a
     * non-GUI caller.
     *
     * <p>For each property advertised by the provider, the preset lookup falls back to
     * {@link Property#defaultValue()} when the preset has no value for the name. Properties
     * without any preset value and without a default are skipped.</p>
     *
     * @param aProperties provider-advertised properties for the URI being opened
     * @param aPreset name&rarr;value preset (may be {@code null})
     * @return value map keyed by the actual {@link Property} instances; never {@code null},
     *         empty for a {@code null} {@code aProperties}
     */
    public static Map<Property, String> matchProperties(List<Property> aProperties, Map<String, String> aPreset) {
        Map<Property, String> result = new HashMap<>();
        if(aProperties == null) {
            return result;
        }
        for(Property p : aProperties) {
            String v = aPreset != null ? aPreset.get(p.name()) : null;
            if(v == null) {
                v = p.defaultValue();
            }
            if(v != null) {
                result.put(p, v);
            }
        }
        return result;
    }

    /**
     * Asks the provider for the list of {@link Property} values for {@code aUri} so the
     * GUI dialog can render them. Runs on the worker executor inside the CompletableFuture chain.
     *
     * @param aUri the URI to query for provider metadata
     * @param aFileInfo provider info block
     * @return the property list
     */
    private List<Property> fetchProviderProperties(URI aUri, @Nullable FileInfo aFileInfo)
    {
        IConnection con = getConnection();
        IDataTableManager dtm = con.getManager();

        return dtm.getProviderProperties(aUri, aFileInfo);
    }

    /**
     * Library-path counterpart of {@link #fetchProviderProperties(URI, FileInfo)} &mdash;
     * asks the member's manager for the property list.
     *
     * @param aMember the member to query
     * @return the property list
     */
    private List<Property> fetchProviderProperties(ILibraryMemberRef aMember)
    {
        IDataTableManager dtm = aMember.getManager();

        return dtm.getProviderProperties(aMember, null);
    }

    /**
     * Shows the provider-properties dialog and returns the selected values, or {@code null} when
     * the user cancelled.
     *
     * <p>Runs on the AWT thread &mdash; the chain uses {@link AWTExecutor#E}. The
     * property-list-empty path returns an empty {@link Map} (not {@code null}) so downstream
     * futures still proceed to load with no properties.</p>
     *
     * @param aProps the provider-supplied property list (may be {@code null} or empty)
     * @return the user's property selection, an empty map when there were no props, or
     *         {@code null} when the user cancelled the dialog
     */
    private @Nullable Map<Property, String> showPropertyDialog(@Nullable List<Property> aProps)
    {
        if (aProps == null || aProps.isEmpty()) {
            return Collections.emptyMap();
        }
        IConnection con = getConnection();
        FileSystem fs = con.getPrimrayFileSystem();
        PropertyPanel propPanel = new PropertyPanel(aProps, fs);
        SimpleDialog sd = new SimpleDialog(this, propPanel, SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle("Provider Properties");
        sd.lockAsMinimumSize();
        SimpleDialog.ResultOption result = sd.askUser();
        if(result != SimpleDialog.ResultOption.OK) {
            return null;
        }
        return propPanel.getPropertyValues();
    }

    /**
     * Opens {@code aLibMember} as an editable copy in the editor container, or focuses an
     * already open editor for the same member.
     *
     * @param aLibMember the source member (URI is matched against existing editor tabs)
     */
    public void addTableInEditor(ILibraryMemberRef aLibMember)
    {
        // Single-editor mode: if a DataEditorView is already open for this URI, focus it
        // instead of opening a second editable copy. Identified by member URI match.
        DataEditorView existing = (DataEditorView) getAllViews()
                .filter(v -> v instanceof DataEditorView)
                .map(v -> (DataEditorView) v)
                .filter(dev -> dev.getMember() != null && Objects.equals(dev.getMember().getUri(), aLibMember.getUri()))
                .findFirst()
                .orElse(null);
        if (existing != null) {
            // Focus the tab in whichever container hosts it.
            focusView(existing);
            return;
        }
        try {
            statusField.setText("Will open " + aLibMember.getUri() + " in editor");
            long start = System.currentTimeMillis();

            TableLoadUiSupport tlus = new TableLoadUiSupport(this);
            tlus.setBlocked(true);
            tlus.setAbortable(true);

            AsyncSupport.fireAndForget(
                CompletableFuture
                    .supplyAsync(() -> fetchProviderProperties(aLibMember), executor)
                    .thenApplyAsync(this::showPropertyDialog, AWTExecutor.E)
                    .thenApplyAsync(props -> {
                        if(props == null) {
                            return null;
                        }
                        return loadFromMember(aLibMember, props, tlus);
                    }, executor)
                    .thenAcceptAsync(tlr -> {
                        if(tlr != null) {
                            handleEditableTableLoaded(tlr, start);
                        }
                        else {
                            statusField.setText(MSG_OPEN_CANCELED);
                        }
                    }, AWTExecutor.E)
                    .exceptionallyAsync(ViewerRootPane.this::handleAsyncError, AWTExecutor.E)
                    .whenCompleteAsync((v, e) -> tlus.close(), AWTExecutor.E));
        }
        catch(Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * EDT-side companion to {@link #addTableInEditor(ILibraryMemberRef)}: makes the loaded
     * table editable, wraps it in a {@link DataEditorView} tab and sets its member.
     *
     * @param aTlr the payload produced by {@link #loadFromMember}
     * @param aStart start time ({@link System#currentTimeMillis()}) used to compute the
     *            reported load duration
     */
    private void handleEditableTableLoaded(TableLoadResult aTlr, long aStart)
    {
        try {
            // Obtain an editable copy of the loaded table from its manager.
            IDataTableRef editable = aTlr.table.getManager().makeEditable(aTlr.table);

            DataEditorView dev = addTableInEditor(editable);
            dev.setMember(aTlr.member);

            long end = System.currentTimeMillis();
            statusField.setText("Opened " + aTlr.table.getName() + " in editor in " + (end - aStart) + "ms");
        }
        catch(Exception ex) {
            handleAsyncError(ex);
        }
    }

    /**
     * Adds a pre-built editable table as a {@link DataEditorView} tab in the editor container,
     * selects it and requests focus for it.
     *
     * @param aEditableRef the editable table to wrap
     * @return the freshly added view (also the selected tab on return)
     * @throws IOException propagating from {@link DataEditorView} construction
     */
    public DataEditorView addTableInEditor(IDataTableRef aEditableRef) throws IOException
    {
        DataEditorView dev = new DataEditorView(aEditableRef);

        // apply the configured display preferences
        dev.getController().applyDisplayPreferences(AppConfig.get());

        Icon ico = dev.getViewIcon();
        DataTableMeta m = dev.getDataTableMeta();
        String name = m.getName() + " *";
        // Mark editor tabs with an "Editor —" label prefix so browser-mode and
        // editor-mode tabs are visually distinguishable.
        String label = "Editor — " + (m.getLabel() != null ? m.getLabel() : "");

        requireEditorContainer().addTab(name, ico, dev, label);
        requireEditorContainer().setSelectedComponent(dev);
        focusViewSoon(dev);

        return dev;
    }

    /**
     * Adds a new {@link TableView} for the supplied {@link IDataTableRef} to the editor
     * container as the selected tab.
     *
     * <ul>
     *   <li>applies the display preferences from {@link AppConfig};</li>
     *   <li>binds one {@link ListSelectionListener} to both the row- and column-selection
     *       models, routed through {@link #tableSelectionChanged(TableViewController)}.</li>
     * </ul>
     *
     * @param aTable the table to wrap
     * @return the freshly added view
     * @throws IOException propagating from {@link TableView} construction
     */
    public TableView addTable(IDataTableRef aTable) throws IOException
    {
        TableView vp = new TableView(aTable);
        TableViewController ctrl = vp.getController();
        ctrl.applyDisplayPreferences(AppConfig.get());

        ListSelectionListener lsl = (e) -> tableSelectionChanged(ctrl);
        ctrl.getRowSelectionModel().addListSelectionListener(lsl);
        ctrl.getColumnSelectionModel().addListSelectionListener(lsl);

        Icon ico = vp.getViewIcon();
        DataTableMeta m = vp.getDataTableMeta();
        String name = m.getName();
        String label = m.getLabel();

        requireEditorContainer().addTab(name, ico, vp, label);
        requireEditorContainer().setSelectedComponent(vp);
        focusViewSoon(vp);

        return vp;
    }

    /**
     * O(n) lookup over open views for an existing {@link TableView} (not a
     * {@link ReportTableView}) whose member has the same URI as {@code aMember}.
     * Returns the first match.
     *
     * @param aMember the source to look for; {@code null} or URI-less members
     *            short-circuit to {@code null}
     * @return the existing view, or {@code null} when no view currently shows this
     *         source
     */
    public @Nullable TableView findOpenMemberView(@Nullable ILibraryMemberRef aMember)
    {
        if (aMember == null || aMember.getUri() == null) return null;
        String targetUri = Objects.requireNonNull(aMember.getUri());
        return getAllViews()
                .filter(v -> v instanceof TableView && !(v instanceof ReportTableView))
                .map(v -> (TableView) v)
                .filter(tv -> tv.getMember() != null && targetUri.equals(tv.getMember().getUri()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Makes {@code aView} the selected tab of the container that currently hosts it, in
     * whichever registered window that is, and brings that window's frame to the front.
     *
     * <p>Windows are searched in {@link WindowRegistry#allWindows()} order; the first container
     * that hosts the view wins. Silent no-op when no container hosts the view.</p>
     *
     * @param aView the view to focus; {@code null} is a no-op
     */
    public void focusView(AbstractView aView)
    {
        if (aView == null) {
            return;
        }
        // Resolve the region manager per window at walk time.
        for (ViewerWindow w : WindowRegistry.get().allWindows()) {
            RegionManager mgr = w.getRegionManager();
            if (mgr == null) {
                continue;
            }
            UiViewContainer host = mgr.findContainerFor(aView);
            if (host == null) {
                continue;
            }
            host.setSelectedComponent(aView);
            JFrame frame = w.getFrame();
            if (frame != null) {
                frame.toFront();
            }
            return;
        }
    }

    /**
     * Alias for {@link #focusView(AbstractView)}.
     *
     * @param aView the view to focus; {@code null} is a no-op
     */
    public void focusTable(TableView aView)
    {
        focusView(aView);
    }

    /**
     * Requests focus for a freshly inserted view on a later event-loop turn: for
     * {@link TableView}s through the controller's {@code requestTableFocus()}, for every other
     * view via {@link AbstractView#requestFocusInWindow()}.
     *
     * @param aView the freshly inserted view; {@code null} is silently ignored
     */
    private static void focusViewSoon(AbstractView aView)
    {
        if (aView == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (aView instanceof TableView tv) {
                tv.getController().requestTableFocus();
            }
            else {
                aView.requestFocusInWindow();
            }
        });
    }

    /**
     * Marks every open {@link ReportTableView} of the given library as belonging to a closed
     * library.
     *
     * @param aLibrary the library being closed; {@code null} is a no-op
     */
    public void markReportViewsClosedForLibrary(IDataTableLibraryRef aLibrary)
    {
        if (aLibrary == null) return;
        getAllViews()
                .filter(ReportTableView.class::isInstance)
                .map(v -> (ReportTableView) v)
                .filter(rtv -> sameLibrary(rtv.getLibraryRef(), aLibrary))
                .forEach(ReportTableView::markLibraryClosed);
    }

    /**
     * Scans the pane for any {@link ReportTableView} whose library matches
     * {@code aLibrary}, focuses the first one it finds, and returns it so callers
     * know whether the lookup succeeded.
     *
     * @param aLibrary library identity to match against
     * @return the focused view, or {@code null} when no match was found
     */
    public @Nullable ReportTableView focusExistingReportView(IDataTableLibraryRef aLibrary)
    {
        ReportTableView found = getAllViews()
                .filter(ReportTableView.class::isInstance)
                .map(v -> (ReportTableView) v)
                .filter(rtv -> sameLibrary(rtv.getLibraryRef(), aLibrary))
                .findFirst()
                .orElse(null);
        if (found != null) {
            focusView(found);
        }
        return found;
    }

    /**
     * Hosts a prepared {@link ChartView} as a new tab in the editor container. The tab title
     * is the chart type name followed by the source table name, if any.
     *
     * @param aChartView the chart view to add
     * @return the same view
     */
    public ChartView addChartView(ChartView aChartView)
    {
        IDataTableRef chartSourceRef = aChartView.getSourceRef();
        String resolvedSrcName = chartSourceRef != null ? chartSourceRef.getName() : null;
        String srcName = resolvedSrcName != null ? resolvedSrcName : "";
        String typeName = aChartView.getChartType() != null ? aChartView.getChartType().getName() : "Chart";
        String title = typeName + (srcName.isEmpty() ? "" : " — " + srcName);
        Icon ico = net.ralsania.dataviewer.ui.IconRegistry.getInstance()
                .getIconForName(aChartView.getChartType() != null ? aChartView.getChartType().getIconName() : "chart");
        requireEditorContainer().addTab(title, ico, aChartView, title);
        requireEditorContainer().setSelectedComponent(aChartView);
        focusViewSoon(aChartView);
        return aChartView;
    }

    /**
     * Returns the last focused view when it is a
     * {@link net.ralsania.dataviewer.ui.chart.ChartView ChartView}; otherwise {@code null}.
     *
     * @return the focused chart view, or {@code null}
     */
    public @Nullable net.ralsania.dataviewer.ui.chart.ChartView focusedChartView()
    {
        return WindowRegistry.get().getLastFocusedView()
                .filter(v -> v instanceof net.ralsania.dataviewer.ui.chart.ChartView)
                .map(v -> (net.ralsania.dataviewer.ui.chart.ChartView) v)
                .orElse(null);
    }

    /**
     * Hosts {@code aReportTable} as a new {@link ReportTableView} tab bound to
     * {@code aLibrary} and brings it forward. Also registers the standard selection
     * listeners so the status bar tracks the cursor like any other tab.
     *
     * @param aReportTable the already-generated report
     * @param aLibrary the owner library, also used for the tab title
     * @return the view (also installed as the new selected tab)
     */
    public ReportTableView addReportTable(IDataTableRef aReportTable, IDataTableLibraryRef aLibrary)
    {
        try {
            ReportTableView vp = new ReportTableView(aReportTable, aLibrary, lib -> getLibView()
                    .getController()
                    .selectLibraryNode(lib));
            TableViewController ctrl = vp.getController();
            ctrl.applyDisplayPreferences(AppConfig.get());

            ListSelectionListener lsl = (e) -> tableSelectionChanged(ctrl);
            ctrl.getRowSelectionModel().addListSelectionListener(lsl);
            ctrl.getColumnSelectionModel().addListSelectionListener(lsl);

            Icon ico = vp.getViewIcon();
            DataTableMeta m = vp.getDataTableMeta();
            String title = "Report — " + aLibrary.getName();
            requireEditorContainer().addTab(title, ico, vp, m.getLabel());
            requireEditorContainer().setSelectedComponent(vp);
            focusViewSoon(vp);
            return vp;
        }
        catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Hosts {@code aCompareTable} as a new {@link CompareTableView} tab bound to
     * {@code aConfig} and brings it forward. Mirrors {@link #addReportTable} without
     * a library reference.
     *
     * @param aCompareTable the compare table
     * @param aConfig the compare configuration that produced the table
     * @return the view (also installed as the new selected tab)
     */
    public CompareTableView addCompareTable(IDataTableRef aCompareTable, CompareConfig aConfig)
    {
        try {
            CompareTableView vp = new CompareTableView(aCompareTable, aConfig);
            TableViewController ctrl = vp.getController();
            ctrl.applyDisplayPreferences(AppConfig.get());

            ListSelectionListener lsl = (e) -> tableSelectionChanged(ctrl);
            ctrl.getRowSelectionModel().addListSelectionListener(lsl);
            ctrl.getColumnSelectionModel().addListSelectionListener(lsl);

            Icon ico = vp.getViewIcon();
            DataTableMeta m = vp.getDataTableMeta();
            String name = m.getName();
            String label = m.getLabel();
            requireEditorContainer().addTab(name, ico, vp, label);
            requireEditorContainer().setSelectedComponent(vp);
            focusViewSoon(vp);
            return vp;
        }
        catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Null-safe library equality: the same instance, or two libraries with an equal non-null
     * URI. Two {@code null} libraries count as equal.
     */
    private static boolean sameLibrary(@Nullable net.ralsania.datatable.manager.IDataTableLibraryRef a,
                                       @Nullable net.ralsania.datatable.manager.IDataTableLibraryRef b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        String uriA = a.getUri();
        String uriB = b.getUri();
        return uriA != null && uriA.equals(uriB);
    }

    /**
     * Adds a new empty SQL {@link TableView} for {@code aLibrary} to the editor container.
     *
     * <p>Wired with the same selection fan-out as the regular {@link #addTable(IDataTableRef)}
     * path so the status bar stays consistent across regular and SQL-driven tabs.</p>
     *
     * @param aLibrary library the SQL views run against
     * @return the new empty view (also selected on return)
     */
    public TableView addEmptySqlTable(IDataTableLibraryRef aLibrary)
    {
        TableView vp = TableView.emptySqlView(aLibrary);
        TableViewController ctrl = vp.getController();
        ctrl.applyDisplayPreferences(AppConfig.get());

        ListSelectionListener lsl = (e) -> tableSelectionChanged(ctrl);
        ctrl.getRowSelectionModel().addListSelectionListener(lsl);
        ctrl.getColumnSelectionModel().addListSelectionListener(lsl);

        String title = "SQL — " + aLibrary.getName();
        requireEditorContainer().addTab(title, net.ralsania.dataviewer.ui.IconRegistry.getInstance()
                .getIconForName("sqlQuery"),
                vp, "SQL workbench against " + aLibrary.getName());
        requireEditorContainer().setSelectedComponent(vp);
        focusViewSoon(vp);
        return vp;
    }

    /**
     * Convenience overload: writes {@code aText} to the status field with the default
     * {@link NotificationSeverity#INFO} severity.
     *
     * @param aText the status text
     */
    public void setStatusText(@Nullable String aText)
    {
        setStatusText(NotificationSeverity.INFO, aText);
    }

    /**
     * Writes {@code aText} to the status field prefixed with a wall-clock timestamp.
     *
     * <p>Format: {@code yyyy-MM-dd HH:mm:ss: <text>}.</p>
     *
     * @param aSeverity severity tag (currently not used for rendering)
     * @param aText the status text
     */
    public void setStatusText(NotificationSeverity aSeverity, @Nullable String aText)
    {
        String ts = java.time.LocalDateTime.now(java.time.ZoneId.systemDefault()).format(STATUS_TS_FMT);
        statusField.setText(ts + ": " + aText);
    }

    /**
     * Selection-listener for both selection models of a table; pushes the "{@code N cells from
     * [c:r] to [c:r]}" string into the position field.
     *
     * @param aCtrl the controller owning both selection models
     */
    private void tableSelectionChanged(TableViewController aCtrl)
    {
        ListSelectionModel csm = aCtrl.getColumnSelectionModel();
        ListSelectionModel rsm = aCtrl.getRowSelectionModel();

        int count = csm.getSelectedItemsCount() * rsm.getSelectedItemsCount();
        if(count == 0) {
            positionField.setText("[ ]");
        }
        else {
            int colMin = csm.getMinSelectionIndex() + 1;
            int colMax = csm.getMaxSelectionIndex() + 1;
            int rowMin = rsm.getMinSelectionIndex() + 1;
            int rowMax = rsm.getMaxSelectionIndex() + 1;
            positionField.setText("%d cells from [%d:%d] to [%d:%d]".formatted(count, colMin, rowMin, colMax, rowMax));
        }
    }

    /**
     * @return the last focused view when it is a {@link TableView}, otherwise
     *         {@link WindowRegistry#getLastFocusedTableView()}, or {@code null} when neither
     *         yields one
     */
    public @Nullable TableView getSelectedTableView()
    {
        // Prefer the most-recently-focused view; fall back to the last focused table view.
        return WindowRegistry.get().getLastFocusedView()
                .filter(TableView.class::isInstance)
                .map(TableView.class::cast)
                .or(() -> WindowRegistry.get().getLastFocusedTableView())
                .orElse(null);
    }

    /**
     * Failure handler for the async open chains: unwraps the cause of the throwable, logs it,
     * shows an ERROR {@link Notification} and writes the message to the status field.
     *
     * @param ex the throwable from the async chain
     * @return {@code null} so the enclosing {@code exceptionallyAsync} stage produces a value of
     *         type {@code Void}
     */
    private Void handleAsyncError(Throwable ex)
    {
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        LOGGER.log(System.Logger.Level.ERROR, cause.getMessage(), cause);
        String causeMsg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        Notification n = Notification.builder()
                .severity(NotificationSeverity.ERROR)
                .title("Error in open Table")
                .text(causeMsg)
                .exception(cause)
                .build();
        NotificationManager.getInstance().show(n);

        setStatusText(causeMsg);
        return null;
    }

    /**
     * AWT-thread post-processing of a successfully-loaded table:
     *
     * <ol>
     *   <li>compute column / row counts and the elapsed time, format the status text;</li>
     *   <li>insert the table into a new tab via {@link #addTable(IDataTableRef)};</li>
     *   <li>set the member reference on the new view;</li>
     *   <li>forward the member findings report into the new view;</li>
     *   <li>record a {@link RecentFile} and path-history entry only for plain URI loads &mdash;
     *       member-driven opens are handled by the library;</li>
     *   <li>push the status text.</li>
     * </ol>
     *
     * @param aTlr results of the loading phase
     * @param aStartTime start time captured when the load was dispatched; used to compute the
     *            reported elapsed time
     * @return the new view
     */
    private TableView handleTableLoaded(TableLoadResult aTlr, long aStartTime)
    {
        try {
            IDataTableRef t = aTlr.table;
            DataTableMeta m = t.getMetaData();

            long end = System.currentTimeMillis();
            int colCount = m.getColumnCount();
            long recCount = m.getRowCount();
            String size = ToolTipBuilder.buildSizeString(-1L, false);
            String time = ToolTipBuilder.buildTimeString(end - aStartTime);
            String msg = MessageFormat.format("\"{0}\" (columns={2} rows={3} size={1}) opened in {4}.", t.getUri(), size, colCount, recCount, time);

            TableView tv = addTable(t);
            tv.setMember(aTlr.member);
            if(aTlr.report != null) {
                tv.getController().addFindings(aTlr.report);
            }

            // recent files only for direct URI loading
            // loading from member is handled by library
            if(aTlr.member == null) {
                if (t.getUri() != null) {
                    addRecentFile(t.getUri(), t.getName(), FileType.TABLE, aTlr.fileInfo, aTlr.properties);
                    addPathHistoryEntry(t.getUri(), t.getName(), aTlr.fileInfo, FileType.TABLE);
                }
            }

            setStatusText(msg);
            return tv;
        }
        catch(IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }

    /**
     * @return the pane's library view instance
     */
    @Generated
    public LibraryView getLibView()
    {
        return libView;
    }

    /**
     * @return the pane's region manager instance (never {@code null} after
     *         construction)
     */
    @Generated
    public RegionManager getRegionManager()
    {
        return regionManager;
    }

    /**
     * @return the controller the pane's actions dispatch to
     */
    @Generated
    public ViewerRootPaneController getController()
    {
        return controller;
    }
}
