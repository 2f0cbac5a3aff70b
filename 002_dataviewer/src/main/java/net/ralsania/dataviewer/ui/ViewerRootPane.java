package net.ralsania.dataviewer.ui;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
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

import lombok.Getter;

import net.ralsania.config.BooleanConfigElement;
import net.ralsania.config.ConfigElement;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.GlobalProperties;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.merge.RelrecLinks;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.dataviewer.connections.ConnectionFactory;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ext.BuiltInExtensions;
import net.ralsania.dataviewer.ext.ExtensionContext;
import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ext.ExtensionState;
import net.ralsania.dataviewer.ext.UiExtensions;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ssl.TrustOperation;
import net.ralsania.dataviewer.ui.actions.ActionContext;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.actions.Applicability;
import net.ralsania.dataviewer.ui.actions.ContainerAction;
import net.ralsania.dataviewer.ui.actions.GenericControllerAction;
import net.ralsania.dataviewer.ui.actions.LibraryViewAction;
import net.ralsania.dataviewer.ui.actions.Rules;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.actions.TableViewAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.PathHistory;
import net.ralsania.dataviewer.ui.beans.PathHistoryEntry;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.chart.ChartView;
import net.ralsania.dataviewer.ui.config.FieldLock;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSupportUi;
import net.ralsania.dataviewer.ui.editor.DataEditorView;
import net.ralsania.dataviewer.ui.editor.DataEditorViewController;
import net.ralsania.dataviewer.ui.libview.CachingNode;
import net.ralsania.dataviewer.ui.libview.LibraryView;
import net.ralsania.dataviewer.ui.libview.LibraryViewController;
import net.ralsania.dataviewer.ui.menus.RalsaniaMenuFactory;
import net.ralsania.dataviewer.ui.menus.DataBrowserComponentAdder;
import net.ralsania.dataviewer.ui.menus.ExamplesMenu;
import net.ralsania.dataviewer.ui.menus.elements.MenuElementType;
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
import net.ralsania.dataviewer.ui.region.actions.CloseRegionAction;
import net.ralsania.dataviewer.ui.region.actions.MaximizeRegionAction;
import net.ralsania.dataviewer.ui.region.actions.ResetLayoutAction;
import net.ralsania.dataviewer.ui.region.actions.SplitRegionAction;
import net.ralsania.dataviewer.ui.report.ReportViewParts;
import net.ralsania.dataviewer.ui.report.ValidationReportView;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.stored.StoredSettingsMarkers;
import net.ralsania.dataviewer.ui.support.TableLoadUiSupport;
import net.ralsania.dataviewer.ui.support.UpdateUiSupport;
import net.ralsania.dataviewer.ui.tableview.ColumnMovePlanner;
import net.ralsania.dataviewer.ui.tableview.ReloadOptions;
import net.ralsania.dataviewer.ui.tableview.ReportTableView;
import net.ralsania.dataviewer.ui.tableview.TabBadges;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.TableViewController;
import net.ralsania.dataviewer.ui.tableview.compare.CompareTableView;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jdesktop.swingx.JXBusyLabel;
import org.jspecify.annotations.Nullable;

public final class ViewerRootPane extends JRootPane {
	private static final System.Logger log = System.getLogger(ViewerRootPane.class.getName());

	private static final long serialVersionUID = -1277488601357705781L;

	private static final String MSG_WILL_OPEN = "Will open ";

	/** Status-line text after a table open the user canceled. */
	private static final String MSG_OPEN_CANCELED = "Open canceled by user.";

	/** Timestamp format for the status-bar message prefix ({@code yyyy-MM-dd HH:mm:ss}); computed once. */
	private static final DateTimeFormatter STATUS_TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Bound property fired by {@link #tabContainerChanged} when the active table
	 * view changes. Listeners receive the previous and new active table as the
	 * property's old/new values.
	 */
	public static final String PROPERTY_ACTIVE_TABLE = "activeTable";


	public static final String ACTION_ABOUT = "about";

	public static final String ACTION_EXIT = "exit";

	public static final String ACTION_OPEN_URL = "openURL";

	public static final String ACTION_OPEN_TABLE_FILE = "openTableFile";

	public static final String ACTION_OPEN_TABLE_URL = "openTableURL";

	public static final String ACTION_OPEN_LIBRARY_FILE = "openLibraryFile";

	public static final String ACTION_OPEN_LIBRARY_FOLDER = "openLibraryFolder";

	public static final String ACTION_OPEN_LIBRARY_URL = "openLibraryURL";

	public static final String ACTION_OPEN_ATTACHED_FORMAT = "openAttachedFormat";

	public static final String ACTION_REMOVE_LIBRARY = "removeLibrary";

	public static final String ACTION_OPEN_IN_EDITOR = "openInEditor";

	public static final String ACTION_OPEN_MEMBER = "openMember";

	public static final String ACTION_OPEN_MEMBER_PROPS = "openMemberWithProperties";

	public static final String ACTION_RENAME_LIBRARY = "renameLibrary";

	public static final String ACTION_LOCK_LIBRARY_MEMORY = "lockLibraryInMemory";

	public static final String ACTION_UNLOCK_LIBRARY_MEMORY = "unlockLibraryInMemory";

	public static final String ACTION_UNDO = "undo";

	public static final String ACTION_REDO = "redo";

	public static final String ACTION_ZOOM_IN = "zoomIn";

	public static final String ACTION_ZOOM_OUT = "zoomOut";

	public static final String ACTION_ZOOM_RESET = "zoomReset";

	/** Toggles between the light and the dark Look-and-Feel. */
	public static final String ACTION_TOGGLE_THEME = "toggleTheme";

	/** Ctrl+Alt+Shift+F1: switches to the screenshot mode. */
	public static final String ACTION_SCREENSHOT_MODE = "screenshotMode";

	// -- Find ---------------------------------------------------------------

	/** Shows the find panel. */
	public static final String ACTION_FIND = "find";

	// -- Context menu ------------------------------------------------------

	public static final String ACTION_COPY = "copySelection";

	public static final String ACTION_COPY_VALUES_ONLY = "copyValuesOnly";

	/** Flips the "Copy colors as shown" setting. */
	public static final String ACTION_TOGGLE_COPY_COLORS_AS_SHOWN = "toggleCopyColorsAsShown";

	// -- Column sort --------------------------------------------------------

	public static final String ACTION_CHANGE_SORT_ORDER = "changeSortOrder";

	public static final String ACTION_SORT_ASCENDING = "sortAscending";

	public static final String ACTION_SORT_APPEND_ASCENDING = "sortAppendAscending";

	public static final String ACTION_SORT_DESCENDING = "sortDescending";

	public static final String ACTION_SORT_APPEND_DESCENDING = "sortAppendDescending";

	/** Clears the sort order, if any. */
	public static final String ACTION_SORT_CLEAR = "sortClear";

	/** Removes the selected column from the sort order. */
	public static final String ACTION_SORT_REMOVE_FROM_COLUMN = "sortRemoveFromColumn";

	public static final String ACTION_SORT_DEFAULT = "sortDefault";

	/** Sets the end of the by-groups at the selected sorted column. */
	public static final String ACTION_SORT_SET_BY_GROUP_END = "setByGroupEnd";

	// -- Header display mode ------------------------------------------------

	public static final String ACTION_HEADER_DISPLAY_NAMES = "headerDisplayNames";

	public static final String ACTION_HEADER_DISPLAY_LABELS = "headerDisplayLabels";

	public static final String ACTION_HEADER_DISPLAY_BOTH = "headerDisplayBoth";

	// -- Row Number display mode --------------------------------------------

	public static final String ACTION_ROW_NUMBER_DISPLAY_REAL = "rowNumberDisplayReal";

	public static final String ACTION_ROW_NUMBER_DISPLAY_NUMBERS = "rowNumberDisplayNumbers";

	public static final String ACTION_ROW_NUMBER_DISPLAY_BOTH = "rowNumberDisplayBoth";

	// -- Value Display Mode -------------------------------------------------

	public static final String ACTION_VALUE_DISPLAY_NATIVE = "valueDisplayNative";

	public static final String ACTION_VALUE_DISPLAY_FORMATTED = "valueDisplayFormatted";

	public static final String ACTION_VALUE_DISPLAY_BOTH = "valueDisplayBoth";

	// -- Container layout: how the view tabs are laid out ------------------
	// Mode selector: SwingSelectedKey tracks the active TabLayout, and the
	// setting's listener applies it to every container.

	public static final String ACTION_CONTAINER_WRAPPED = "containerLayoutWrapped";

	public static final String ACTION_CONTAINER_SCROLLING = "containerLayoutScrolling";

	// -- Container tab placement: at which edge the view tabs go -----------
	// Mode selector, same mechanics as the layout selector above.

	public static final String ACTION_CONTAINER_PLACEMENT_TOP = "containerPlacementTop";

	public static final String ACTION_CONTAINER_PLACEMENT_BOTTOM = "containerPlacementBottom";

	public static final String ACTION_CONTAINER_PLACEMENT_LEFT = "containerPlacementLeft";

	public static final String ACTION_CONTAINER_PLACEMENT_RIGHT = "containerPlacementRight";

	// -- Show/Hide columns ---------------------------------------------------

	/** Hides the selected columns of the visible table view. */
	public static final String ACTION_HIDE_SELECTED_COLUMNS = "hideSelectedColumns";

	/** Hides every column that is not selected in the visible table view. */
	public static final String ACTION_HIDE_NOT_SELECTED_COLUMNS = "hideNotSelectedColumns";

	/** Opens the Show/Hide columns dialog. */
	public static final String ACTION_SHOW_HIDE_COLUMNS = "showHideColumns";

	/** Makes every hidden column of the visible table view visible again. */
	public static final String ACTION_SHOW_ALL_COLUMNS = "showAllColumns";

	/** Pins the selected columns of the visible table view. */
	public static final String ACTION_PIN_SELECTED_COLUMNS = "pinSelectedColumns";

	/** Unpins the selected columns of the visible table view. */
	public static final String ACTION_UNPIN_SELECTED_COLUMNS = "unpinSelectedColumns";

	/** Unpins all pinned columns of the visible table view. */
	public static final String ACTION_UNPIN_ALL_COLUMNS = "unpinAllColumns";

	/** Moves every column of the visible table view back to its original order. */
	public static final String ACTION_RESET_COLUMN_ORDER = "resetColumnOrder";

	/** Moves the selected columns of the visible table view. */
	public static final String ACTION_MOVE_COLUMN_LEFT = "moveColumnLeft";

	public static final String ACTION_MOVE_COLUMN_RIGHT = "moveColumnRight";

	public static final String ACTION_MOVE_COLUMN_FIRST = "moveColumnFirst";

	public static final String ACTION_MOVE_COLUMN_LAST = "moveColumnLast";

	/** Jumps to a column chosen by the user. */
	public static final String ACTION_FIND_COLUMN = "findColumn";

	/** Jumps to a row chosen by the user. */
	public static final String ACTION_GO_TO_ROW = "goToRow";

	// -- Row/column add & delete ---------------------------------------------

	/** Marks / unmarks the selected rows of the editor table as deleted. */
	public static final String ACTION_TOGGLE_ROW_DELETED = "toggleRowDeleted";

	/** Appends a new row to the editor table. */
	public static final String ACTION_ADD_ROW = "addRow";

	/** Appends a new column to the editor table. */
	public static final String ACTION_ADD_COLUMN = "addColumn";

	// -- Filter --------------------------------------------------------------

	/** Keeps only the rows matching the values of the selected cells. */
	public static final String ACTION_FILTER_EQ = "filterEQ";

	/** Keeps only the rows matching none of the values of the selected cells. */
	public static final String ACTION_FILTER_NE = "filterNE";

	/** Applies a row filter built from the values of the selected column, combined by IN. */
	public static final String ACTION_FILTER_IN = "filterIN";

	/** Removes the row filter, if any. */
	public static final String ACTION_FILTER_REMOVE = "filterRemove";

	/** Removes the filter terms referencing the selected column. */
	public static final String ACTION_FILTER_REMOVE_FROM_COLUMN = "filterRemoveFromColumn";

	/** Opens the filter editor with a row filter for the selected column and values. */
	public static final String ACTION_FILTER_VALUE = "filterValue";

	/** Opens the filter editor with a {@code contains(column, 'value')} row filter. */
	public static final String ACTION_FILTER_CONTAINS = "filterContains";

	/** Opens the filter editor with a {@code matches(column, 'regex')} row filter. */
	public static final String ACTION_FILTER_MATCHES = "filterMatches";

	/** Opens the filter editor with an empty condition. */
	public static final String ACTION_FILTER_CUSTOM = "filterCustom";

	/** Opens the filter editor initialized with the current row filter. */
	public static final String ACTION_FILTER_EDIT = "filterEdit";

	/** Filters the rows that have validation findings. */
	public static final String ACTION_FILTER_WITH_ISSUES = "filterWithIssues";

	/** Filters the rows whose value in the selected column is not covered by any format of that column. */
	public static final String ACTION_FILTER_UNMAPPED = "filterUnmapped";

	/** Lists the distinct values of the selected column that are not covered by any format of that column. */
	public static final String ACTION_LIST_UNMAPPED_VALUES = "listUnmappedValues";

	// -- Settings -------------------------------------------------------------

	public static final String ACTION_TOGGLE_SHOW_BY_GROUPS = "toggleShowByGroups";

	public static final String ACTION_TOGGLE_SHOW_FINDINGS = "toggleShowFindings";

	/** Toggles the {@code showToolTips} setting and applies it to the global Swing tooltip manager. */
	public static final String ACTION_TOGGLE_SHOW_TOOL_TIPS = "toggleShowToolTips";

	// -- Frequency / descriptive tables ------------------------------------

	public static final String ACTION_CREATE_FREQUENCY = "createFrequency";

	public static final String ACTION_CREATE_FREQUENCY_BY = "createFrequencyBy";

	public static final String ACTION_CREATE_DESCRIPTIVE = "createDescriptive";

	public static final String ACTION_CREATE_DESCRIPTIVE_BY = "createDescriptiveBy";

	// -- Chart view -----------------------------------------------------------

	/** Opens the chart creation dialog for the selected table. */
	public static final String ACTION_CREATE_CHART = "createChart";

	// -- Merge operations ------------------------------------------------------

	public static final String ACTION_MERGE_DM = "mergeDM";

	public static final String ACTION_MERGE_ADSL = "mergeADSL";

	public static final String ACTION_MERGE_SUPP = "mergeSUPP";

	public static final String ACTION_MERGE_SUPPDM = "mergeSUPPDM";

	public static final String ACTION_MERGE_RELREC = "mergeRELREC";

	/** Merges the selected table with a chosen target table. */
	public static final String ACTION_MERGE_CUSTOM = "mergeCustom";

	/** Compares the selected table with a chosen target table. */
	public static final String ACTION_COMPARE_CUSTOM = "compareCustom";

	/** Transposes the selected table. */
	public static final String ACTION_TRANSPOSE_CUSTOM = "transposeCustom";

	// -- Validation reports ----------------------------------------------------

	/** Adds an external validation report to the selected library. */
	public static final String ACTION_ADD_VALIDATION_REPORT = "addValidationReport";

	/** Opens the findings of the selected library in a Validation Report view. */
	public static final String ACTION_SHOW_VALIDATION_REPORT = "showValidationReport";

	// -- Library operations ------------------------------------------------------

	/** Runs the CORE check on the selected library. */
	public static final String ACTION_RUN_CORE_CHECK = "runCoreCheck";

	/** Validates the define of the selected library. */
	public static final String ACTION_VALIDATE_DEFINE = "validateDefine";

	// -- Dictionaries -------------------------------------------------------------
	/** Opens the dialog that manages the terminology dictionaries. */
	public static final String ACTION_MANAGE_DICTIONARIES = "manageDictionaries";

	/** Updates the metadata cache. */
	public static final String ACTION_UPDATE_METADATA_CACHE = "updateMetadataCache";

	/** Opens the Settings view. */
	public static final String ACTION_SETTINGS = "settings";

	// Databricks catalogs and database connections.
	/** Opens a Databricks catalog. */
	public static final String ACTION_OPEN_DATABRICKS_CATALOG = "openDatabricksCatalog";
	/** Connects a database. */
	public static final String ACTION_CONNECT_DATABASE = "connectDatabase";

	/** Manages the database drivers. */
	public static final String ACTION_MANAGE_DATABASE_DRIVERS = "manageDatabaseDrivers";
	/** Refreshes the selected library. */
	public static final String ACTION_REFRESH_LIBRARY = "refreshLibrary";

	/** Opens a SQL query dialog against the open libraries. */
	public static final String ACTION_SQL_QUERY = "sqlQuery";

	/** Flips the embedded SQL pane of the selected SQL table view. */
	public static final String ACTION_TOGGLE_SQL_PANE = "toggleSqlPane";

	/** Exports the selected table to a file. */
	public static final String ACTION_EXPORT = "export";

	/** Converts data from one file format to another. */
	public static final String ACTION_CONVERT_DATA = "convertData";

	/** Activates the next tab of the active region. */
	public static final String ACTION_NEXT_TABLE = "nextTable";

	/** Activates the previous tab of the active region. */
	public static final String ACTION_PREVIOUS_TABLE = "previousTable";

	/** Selects the Libraries view. */
	public static final String ACTION_SELECT_LIB_VIEW = "selectLibView";

	/** Closes the selected closable tab. */
	public static final String ACTION_CLOSE_VIEW = "closeView";

	// -- Jump from a table to its library member ---------------------------------

	/** Selects the selected table view's member node in the Libraries tree; reveals the tree if hidden. */
	public static final String ACTION_SELECT_IN_LIBRARIES = "selectInLibraries";

	/** Stores the settings of the selected table view. */
	public static final String ACTION_STORE_TABLE_SETTINGS = "storeTableSettings";

	/** Removes the stored settings of the selected table view. */
	public static final String ACTION_REMOVE_STORED_SETTINGS = "removeStoredSettings";

	/** Status message when the selected table was not opened from a library. */
	public static final String MSG_NOT_FROM_LIBRARY = "Not available: this table was not opened from a library.";

	/** Status message when the table's library is no longer open. */
	public static final String MSG_LIBRARY_NOT_OPEN = "Not available: its library is no longer open.";

	/** Status message when the table's library could not be determined. */
	public static final String MSG_LIBRARY_UNKNOWN = "Not available: the library of this table could not be determined.";

	// -- Help menu ---------------------------------------------------------

	public static final String ACTION_MANUAL = "manual";

	public static final String ACTION_SEND_FEEDBACK = "sendFeedback";

	public static final String ACTION_SUBSCRIBE = "subscribe";

	private static final String META_KEY_DATASET_SIZE = "dataset_size";

	/**
	 * The datalake connection. The initializing double-check in
	 * {@link #getConnection()} publishes through this field: it is
	 * {@code volatile} so the lock-free fast-path read is guaranteed to see the
	 * fully constructed connection.
	 */
	private static volatile @Nullable IConnection connection = null;

	private final JTextField statusField;

	private final JTextField positionField;

	@Getter
	private final LibraryView libView;

	@Getter
	private final transient RegionManager regionManager;

	private final JXBusyLabel busyLabel;

	private int busy = 0;

	private @Nullable TableView curActiveTab;

	@Getter
	private final transient ViewerRootPaneController controller;

	private transient RecentFiles.RecentFilesBuilder recentFiles;

	/** The additions registered by the installed extensions. */
	private final transient ExtensionRegistry extensions = new ExtensionRegistry();

	/** Updates the enablement of the rule-gated actions. */
	@Getter
	private final transient ActionEnabler actionEnabler;

	private transient PathHistory.PathHistoryBuilder pathHistory;

	/**
	 * The features required per action key, verified against the data table
	 * manager; see {@link #gateFeatureActions()}.
	 */
	static final Map<String, Feature[]> FEATURE_ACTIONS = Map.ofEntries(
			Map.entry(ACTION_OPEN_TABLE_FILE, new Feature[] { Feature.OPEN_FILES }),
			Map.entry(ACTION_OPEN_TABLE_URL, new Feature[] { Feature.OPEN_FILES }),
			Map.entry(ACTION_OPEN_LIBRARY_FILE, new Feature[] { Feature.OPEN_FILES }),
			Map.entry(ACTION_OPEN_LIBRARY_FOLDER, new Feature[] { Feature.OPEN_FILES }),
			Map.entry(ACTION_OPEN_LIBRARY_URL, new Feature[] { Feature.OPEN_FILES }),
			Map.entry(ACTION_RENAME_LIBRARY, new Feature[] { Feature.LIBRARY_RENAME }),
			Map.entry(ACTION_LOCK_LIBRARY_MEMORY, new Feature[] { Feature.LIBRARY_MEMORY_LOCK }),
			Map.entry(ACTION_UNLOCK_LIBRARY_MEMORY, new Feature[] { Feature.LIBRARY_MEMORY_LOCK }),
			Map.entry(ACTION_ADD_VALIDATION_REPORT, new Feature[] { Feature.VALIDATION_REPORTS }),
			Map.entry(ACTION_SHOW_VALIDATION_REPORT, new Feature[] { Feature.VALIDATION_REPORTS }),
			Map.entry(ACTION_FILTER_WITH_ISSUES, new Feature[] { Feature.VALIDATION_REPORTS }),
			Map.entry(ACTION_RUN_CORE_CHECK, new Feature[] { Feature.CORE_CHECK }),
			Map.entry(ACTION_VALIDATE_DEFINE, new Feature[] { Feature.DEFINE_CHECK }),
			Map.entry(ACTION_MANAGE_DICTIONARIES, new Feature[] { Feature.DICTIONARIES }),
			Map.entry(ACTION_UPDATE_METADATA_CACHE, new Feature[] { Feature.METADATA_CACHE_SEED }),
			Map.entry(ACTION_OPEN_IN_EDITOR, new Feature[] { Feature.EDIT }),
			Map.entry(ACTION_TOGGLE_ROW_DELETED, new Feature[] { Feature.EDIT }),
			Map.entry(ACTION_ADD_ROW, new Feature[] { Feature.EDIT }),
			Map.entry(ACTION_ADD_COLUMN, new Feature[] { Feature.EDIT }),
			Map.entry(ACTION_OPEN_ATTACHED_FORMAT, new Feature[] { Feature.FORMAT_CATALOGS }),
			Map.entry(ACTION_FILTER_UNMAPPED, new Feature[] { Feature.FORMAT_CATALOGS }),
			Map.entry(ACTION_LIST_UNMAPPED_VALUES, new Feature[] { Feature.UNMAPPED_VALUES }),
			Map.entry(ACTION_MERGE_DM, new Feature[] { Feature.MERGE }),
			Map.entry(ACTION_MERGE_ADSL, new Feature[] { Feature.MERGE }),
			Map.entry(ACTION_MERGE_SUPP, new Feature[] { Feature.MERGE }),
			Map.entry(ACTION_MERGE_SUPPDM, new Feature[] { Feature.MERGE }),
			Map.entry(ACTION_MERGE_RELREC, new Feature[] { Feature.MERGE }),
			Map.entry(ACTION_MERGE_CUSTOM, new Feature[] { Feature.MERGE }),
			Map.entry(ACTION_COMPARE_CUSTOM, new Feature[] { Feature.COMPARE }),
			Map.entry(ACTION_TRANSPOSE_CUSTOM, new Feature[] { Feature.TRANSPOSE }),
			Map.entry(ACTION_SQL_QUERY, new Feature[] { Feature.SQL }),
			Map.entry(ACTION_TOGGLE_SQL_PANE, new Feature[] { Feature.SQL }),
			Map.entry(ACTION_EXPORT, new Feature[] { Feature.EXPORT }),
			Map.entry(ACTION_CONVERT_DATA, new Feature[] { Feature.EXPORT, Feature.OPEN_FILES }),
			Map.entry(ACTION_CREATE_FREQUENCY, new Feature[] { Feature.FREQUENCY_TABLE }),
			Map.entry(ACTION_CREATE_FREQUENCY_BY, new Feature[] { Feature.FREQUENCY_TABLE }),
			Map.entry(ACTION_CREATE_DESCRIPTIVE, new Feature[] { Feature.DESCRIPTIVE_TABLE }),
			Map.entry(ACTION_CREATE_DESCRIPTIVE_BY, new Feature[] { Feature.DESCRIPTIVE_TABLE }));

	/** Reason shown while the table has no stored settings to remove. */
	public static final String MSG_NO_STORED_SETTINGS = "No stored settings for this table.";

	/**
	 * One daemon worker runs every table open, property fetch, feature probe and stored-settings
	 * preparation in submission order; being a daemon it never keeps the JVM alive on exit.
	 */
	private final transient ExecutorService executor = Executors.newSingleThreadExecutor(aR -> {
		Thread t = new Thread(aR, "Table Open Thread");
		t.setDaemon(true);
		return t;
	});

	public static void setConnection(IConnection aConnection) {
		connection = aConnection;
	}

	/**
	 * Double-checked lazy creation: the first read skips the lock once a connection exists; the
	 * second read inside the lock stops two threads from both calling the factory.
	 */
	@SuppressWarnings("NullAway")
	public static IConnection getConnection() {
		IConnection res = connection;
		if (res != null) {
			return res;
		}
		synchronized (ViewerRootPane.class) {
			res = connection;
			if (res != null) {
				return res;
			}
			// A connection set through setConnection before the first get is kept and the factory
			// is never called.
			connection = ConnectionFactory.createConnection();
			return connection;
		}
	}

	/**
	 * The root pane that owns {@code aComponent}, or empty if it belongs to
	 * none.
	 */
	public static Optional<ViewerRootPane> getFor(Component aComponent) {
		// Walks up the parent chain including the component itself, so passing the root pane
		// returns it; a component not yet added to a window yields empty.
		for (Component parent = aComponent; parent != null; parent = parent.getParent()) {
			if (parent instanceof ViewerRootPane vrp) {
				return Optional.of(vrp);
			}
		}
		return Optional.empty();
	}

	/**
	 * The root pane of the first application window. Prefers a displayable
	 * window; if only disposed ones exist, falls back to the first disposed
	 * one.
	 */
	public static Optional<ViewerRootPane> getFirst() {
		// A closed frame stays in Frame.getFrames until collected, so a disposed root pane is only
		// a fallback when no displayable window has one.
		ViewerRootPane disposed = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof JFrame jf && jf.getRootPane() instanceof ViewerRootPane vrp) {
				if (f.isDisplayable()) {
					return Optional.of(vrp);
				}
				if (disposed == null) {
					disposed = vrp; // remember the first disposed fallback, keep scanning for showing
				}
			}
		}
		return Optional.ofNullable(disposed);
	}

	/** The root pane owning {@code aComponent} if known, else the first application window. */
	public static Optional<ViewerRootPane> getForOrFirst(Component aComponent) {
		return getFor(aComponent).or(ViewerRootPane::getFirst);
	}

	/**
	 * The editor table container, or {@code null} before the region manager
	 * is built (e.g. while the tool bar and menu are created during startup).
	 */
	private @Nullable UiViewContainer getEditorContainer() {
		// Called from action setup while the constructor has not yet assigned regionManager, so
		// the null check is reachable.
		return regionManager == null ? null : regionManager.getRegionForRole(RegionRole.EDITOR);
	}

	/**
	 * The editor table container for code paths where its availability is a
	 * precondition; fails with a {@link NullPointerException} if it is missing.
	 * Use {@link #getEditorContainer()} where the caller must handle absence.
	 */
	private UiViewContainer requireEditorContainer() {
		return java.util.Objects.requireNonNull(getEditorContainer(),
				"EDITOR container is not available — caller invoked before regionManager was built, or the EDITOR role has no region.");
	}

	/**
	 * All view containers, across every window; without registered windows
	 * the regions of this pane's own region manager.
	 */
	public java.util.stream.Stream<UiViewContainer> getContainers() {
		// With no registered window, for example early in startup, only this pane's own split pane
		// supplies containers.
		java.util.List<ViewerWindow> windows = WindowRegistry.get().allWindows();
		if (windows.isEmpty()) {
			return regionManager == null ? java.util.stream.Stream.empty()
					: regionManager.getSplitPane().getRegions().stream();
		}
		return windows.stream().map(ViewerWindow::getSplitPane).filter(java.util.Objects::nonNull)
				.flatMap(rsp -> rsp.getRegions().stream());
	}

	/**
	 * All open views, across every container of every window: each tab that
	 * is an {@link AbstractView}. The tabs are copied per container before
	 * they are streamed.
	 */
	public java.util.stream.Stream<AbstractView> getAllViews() {
		return getContainers()
				.flatMap(c -> {
					// The tabs are copied into an array first so a consumer that adds or closes
					// tabs does not shift indices mid-stream.
					Component[] tabs = new Component[c.getTabCount()];
					for (int i = 0; i < tabs.length; i++) {
						tabs[i] = c.getComponentAt(i);
					}
					return java.util.Arrays.stream(tabs);
				})
				.mapMulti((c, out) -> {
					if (c instanceof AbstractView v) {
						out.accept(v);
					}
				});
	}

	/**
	 * The currently selected view of every container — one per region.
	 */
	public java.util.stream.Stream<AbstractView> getSelectedViews() {
		return getContainers()
				.map(JTabbedPane::getSelectedComponent)
				.mapMulti((c, out) -> {
					if (c instanceof AbstractView v) {
						out.accept(v);
					}
				});
	}

	/**
	 * All open table views: every {@link TableView} tab plus every table view
	 * kept by a {@link TableViewContainer} tab.
	 */
	public java.util.stream.Stream<TableView> getAllTableViews() {
		return getAllViews().flatMap(ViewerRootPane::tableViewsOf);
	}

	/**
	 * The table views behind {@code aView}: the view itself (if it is a
	 * {@link TableView}) or every {@link TableView} a
	 * {@link TableViewContainer} keeps open. Empty for other views.
	 */
	public static java.util.stream.Stream<TableView> tableViewsOf(@Nullable AbstractView aView) {
		if (aView instanceof TableView tv) {
			return java.util.stream.Stream.of(tv);
		}
		if (aView instanceof TableViewContainer c) {
			return c.tableViews();
		}
		return java.util.stream.Stream.empty();
	}

	/**
	 * The visible table view of {@code aView}, or {@code null} for other views:
	 * the view itself if it is a {@link TableView}, or the table view a
	 * {@link TableViewContainer} currently shows.
	 */
	public static @Nullable TableView visibleTableView(@Nullable AbstractView aView) {
		if (aView instanceof TableView tv) {
			return tv;
		}
		if (aView instanceof TableViewContainer c) {
			return c.visibleTableView();
		}
		return null;
	}

	/**
	 * The visible table view behind each of {@code aViews}; views without one
	 * are skipped.
	 */
	public static java.util.stream.Stream<TableView> visibleTableViews(java.util.stream.Stream<AbstractView> aViews) {
		return aViews.mapMulti((v, out) -> {
			TableView tv = visibleTableView(v);
			if (tv != null) {
				out.accept(tv);
			}
		});
	}

	/**
	 * The outermost view in {@code aView}'s ancestor chain below the
	 * {@link UiViewContainer} it is a tab of — {@code aView} itself in the
	 * common case.
	 */
	public static AbstractView topLevelViewOf(AbstractView aView) {
		// Keeps the outermost AbstractView seen so far; a nested view inside a container view
		// resolves to the container's tab.
		AbstractView top = aView;
		for (Component p = aView.getParent(); p != null; p = p.getParent()) {
			if (p instanceof UiViewContainer) {
				return top;
			}
			if (p instanceof AbstractView v) {
				top = v;
			}
		}
		// Reached when no UiViewContainer is an ancestor, i.e. the view is detached; returns the
		// outermost view found.
		return top;
	}

	/**
	 * Order matters: actions must exist before the menu and tool bar are built, because those look
	 * actions up by name, and the region manager must exist before tab layout and change listeners
	 * are applied.
	 */
	public ViewerRootPane() {
		controller = new ViewerRootPaneController(this);
		// stored-settings detection runs on the worker executor; the index
		// wakeup is queued back onto the EDT so the library tree repaints
		StoredSettingsMarkers.get().setFillExecutor(executor);
		StoredSettingsMarkers.get().setOnIndexed(() -> SwingUtilities.invokeLater(() -> getLibView().getTree().repaint()));
		// Recent files and path history load before the actions so that actions reading them find
		// builders, not null.
		loadRecentFiles();
		loadPathHistory();
		loadActions();
		// Created after loadActions so every action is registered before the enabler evaluates
		// them.
		actionEnabler = new ActionEnabler(this);
		getContentPane().setLayout(new BorderLayout(5, 5));

		setPreferredSize(new Dimension(800, 700));
		setOpaque(true);
		setJMenuBar(createMenuBar());
		busyLabel = new JXBusyLabel();
		JToolBar toolBar = createToolBar();
		JPanel toolBarPanel = new JPanel(new BorderLayout());
		if (toolBar != null) {
			toolBarPanel.add(toolBar, BorderLayout.WEST);
		}
		toolBarPanel.add(busyLabel, BorderLayout.EAST);
		getContentPane().add(toolBarPanel, BorderLayout.NORTH);
		RegionSplitPane regionSplitPane = new RegionSplitPane();
		regionManager = new RegionManager(regionSplitPane);
		// The change listener goes on the containers of the default layout only; containers
		// created later, like the INFO region, are hooked in setSingletonViewVisible.
		regionManager.buildDefaultLayout(false);
		regionManager.forEachContainer(c -> c.addChangeListener(this::tabContainerChanged));
		// Requested after the listeners are in place so the first evaluation sees the built menus
		// and tool bar.
		actionEnabler.requestUpdate(); // menus and toolbar are already built; bring them in sync
		// apply the configured tab layout and placement before any view is added
		applyTabLayout();
		applyTabPlacement();
		// The cast assumes the "library" view kind is registered as a LibraryView; a null result
		// simply skips docking.
		libView = (LibraryView) ViewRegistry.get().get("library");
		UiViewContainer navContainer = regionManager.getRegionForRole(RegionRole.NAVIGATOR);
		if (navContainer != null && libView != null) {
			Icon ico = IconRegistry.getInstance().getIconForName("library");
			navContainer.addTab(libView.viewKind(), ico, libView, libView.viewKind());
		}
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

		MouseAdapterEx stma = new MouseAdapterEx();
		stma.setMouseClicked(e -> {
			// A double click forces a garbage collection before measuring, so the figure shows
			// live heap rather than garbage not yet reclaimed.
			if (e.getClickCount() == 2) {
				showMemoryUsage();
			}
		});
		statusField.addMouseListener(stma);
	}

	private void showMemoryUsage() {
		Runtime rt = Runtime.getRuntime();
		// gc is only a request; the used-memory figure is total minus free heap at this moment.
		rt.gc();
		long usedMem = rt.totalMemory() - rt.freeMemory();
		String msg = MessageFormat.format("Memory usage: {0}", ToolTipBuilder.buildSizeString(usedMem, true));
		setStatusText(msg);
	}

	/** The status and position readouts are for reading; keyboard focus skips them. */
	private final class StatusFieldExclusionPolicy extends LayoutFocusTraversalPolicy {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean accept(Component aComponent) {
			if (aComponent == statusField || aComponent == positionField) {
				return false;
			}
			return super.accept(aComponent);
		}

	}

	/**
	 * The window does not exist until the pane is added to one, so the focus policy cannot be
	 * installed in the constructor.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// install the focus policy once the window exists
		Window window = SwingUtilities.getWindowAncestor(this);
		// The instanceof check keeps repeated addNotify calls, for example after re-parenting,
		// from replacing an installed policy.
		if (window != null && !(window.getFocusTraversalPolicy() instanceof StatusFieldExclusionPolicy)) {
			window.setFocusTraversalPolicy(new StatusFieldExclusionPolicy());
		}
	}

	private void loadRecentFiles() {
		RecentFiles rfs = null;
		try {
			rfs = AppConfig.get().recentFiles.get().orElse(null);
		}
		catch (Exception ex) {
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
	 * Keeps at most 200 entries each time the list is built for saving.
	 */
	public RecentFiles getRecentFiles() {
		// prevent too many recent files
		return recentFiles.limit(200).build();
	}

	public void setRecentFiles(RecentFiles aRecent) {
		this.recentFiles = aRecent.toBuilder();
	}

	public void addRecentFile(@Nullable String aUri, @Nullable String aName, FileType aType, @Nullable FileInfo aFileInfo) {
		addRecentFile(aUri, aName, aType, aFileInfo, Map.of());
	}

	/**
	 * Records a recent file together with the table-open properties it was
	 * opened with, so a later reopen can pre-fill the property dialog.
	 */
	public void addRecentFile(@Nullable String aUri, @Nullable String aName, FileType aType, @Nullable FileInfo aFileInfo,
			@Nullable Map<String, String> aProperties) {
		// A null URI is silently dropped; no entry is recorded.
		if (aUri == null) {
			return;
		}
		String name = aName;
		if (CDT.isBlankOrNull(name)) {
			// no name given: derive it from the URI's path (drop query and
			// fragment, then everything before the last '/')
			name = aUri;
			String path;
			try {
				path = new URI(aUri).getPath();
			}
			catch (URISyntaxException e) {
				path = null; // malformed URI; keep the raw string
			}
			if (path != null) {
				name = path;
			}
			// Trailing slashes are stripped so a folder URI names the folder instead of an empty
			// last segment.
			while (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			name = CDT.getAfterLast(name, '/');
		}
		java.util.Objects.requireNonNull(name); // both branches above assign a non-null value
		String uuid = aFileInfo != null ? aFileInfo.getUuid() : null;
		RecentFile rf = RecentFile.builder()
				.name(name)
				.uri(aUri)
				.fileInfoId(uuid)
				.pinned(false)
				.type(aType)
				.timestamp(System.currentTimeMillis())
				.properties(aProperties != null ? Map.copyOf(aProperties) : Map.of())
				.build();
		recentFiles.addRecentFiles(rf);
	}

	private void loadPathHistory() {
		PathHistory ph = null;
		try {
			ph = AppConfig.get().pathHistory.get().orElse(null);
		}
		catch (Exception ex) {
			NotificationManager.reportWarning("Could not load path history", ex);
		}
		pathHistory = (ph != null) ? ph.toBuilder() : PathHistory.builder();
	}

	public PathHistory getPathHistory() {
		return pathHistory.build(); // no limit
	}

	public void setPathHistory(@Nullable PathHistory aHistory) {
		pathHistory = (aHistory != null) ? aHistory.toBuilder() : PathHistory.builder();
	}

	public void addPathHistoryEntry(@Nullable String aUri, @Nullable String aName, @Nullable FileInfo aFileInfo, @Nullable FileType aType) {
		// Blank URIs are skipped too, unlike addRecentFile which only skips null.
		if (CDT.isBlankOrNull(aUri)) {
			return;
		}
		java.util.Objects.requireNonNull(aUri);
		String name = aName;
		if (CDT.isBlankOrNull(name)) {
			// no name given: derive it from the URI's path (drop query and
			// fragment, then everything before the last '/')
			name = aUri;
			// Same name derivation as addRecentFile: URI path without query and fragment, then the
			// last non-empty segment.
			String path;
			try {
				path = new URI(aUri).getPath();
			}
			catch (URISyntaxException e) {
				path = null; // malformed URI; keep the raw string
			}
			if (path != null) {
				name = path;
			}
			while (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			name = CDT.getAfterLast(name, '/');
		}
		PathHistoryEntry e = PathHistoryEntry.builder()
				.uri(aUri)
				.name(name)
				.fileInfoId((aFileInfo != null) ? aFileInfo.getUuid() : null)
				.timestamp(System.currentTimeMillis())
				.type(aType)
				.build();
		pathHistory.addEntries(e);
	}

	/**
	 * Factory for table-view actions bound to the controller, e.g.
	 * {@code cTblAction("undo").callOnPerform(TableViewController::undo)}.
	 */
	private TableViewAction cTblAction(String aActionCommand) {
		return new TableViewAction(getController(), aActionCommand);
	}

	/** Factory for library-view actions bound to the controller. */
	private LibraryViewAction cLibAction(String aActionCommand) {
		return new LibraryViewAction(getController(), aActionCommand);
	}

	/**
	 * Factory for actions bound to the active view container
	 * ({@code UiViewContainer}), not to any specific view.
	 */
	private ContainerAction cCntAction(String aActionCommand) {
		return new ContainerAction(getController(), aActionCommand);
	}

	/**
	 * Besides registering actions this attaches setting listeners, sets the tooltip manager,
	 * installs extensions and starts the feature probe; it must run once per pane.
	 */
	private void loadActions() {
		log.log(DEBUG, "Will load global actions.");
		long start = System.currentTimeMillis();
		addAction(new GenericControllerAction(getController(), ACTION_ABOUT).setRunnable(getController()::showAboutDialog));
		addAction(new GenericControllerAction(getController(), ACTION_EXIT).setRunnable(getController()::exitApplicaton));
		addAction(new GenericControllerAction(getController(), ACTION_OPEN_TABLE_FILE).setRunnable(getController()::openTableFromFile));
		addAction(new GenericControllerAction(getController(), ACTION_OPEN_TABLE_URL).setRunnable(getController()::openTableFromURL));

		addAction(cLibAction(ACTION_OPEN_LIBRARY_URL).callOnPerform(LibraryViewController::openLibraryFromURL));
		addAction(cLibAction(ACTION_OPEN_LIBRARY_FILE).callOnPerform(LibraryViewController::openLibraryFile));
		addAction(cLibAction(ACTION_OPEN_LIBRARY_FOLDER).callOnPerform(LibraryViewController::openFolderLibrary));
		addAction(new GenericControllerAction(getController(), ACTION_SETTINGS).setRunnable(() -> SettingsViewSupport.show(null, null)));
		addAction(cLibAction(ACTION_REFRESH_LIBRARY).callOnPerform(LibraryViewController::refreshSelectedLibrary)
				.applicableWhen(Rules.when(ActionContext::selectedLibraryOffersRefresh,
						"Not available: the selected library cannot be refreshed.")));

		addAction(new GenericControllerAction(getController(), ACTION_ZOOM_IN).setRunnable(getController()::zoomIn));
		addAction(new GenericControllerAction(getController(), ACTION_ZOOM_OUT).setRunnable(getController()::zoomOut));
		addAction(new GenericControllerAction(getController(), ACTION_ZOOM_RESET).setRunnable(getController()::zoomReset));

		// Theme toggle: one action with small and large toggle icons; the
		// tooltip shows the lock reason, or else the current theme tooltip.
		SimpleAction themeToggle = new GenericControllerAction(getController(), ACTION_TOGGLE_THEME)
				.setRunnable(() -> LookAndFeelService.getInstance().toggleTheme())
				.setSmallIcon(new ThemeToggle.ToggleIcon(UIHelper.getIconHeight()))
				.setLargeIcon(new ThemeToggle.ToggleIcon(UIHelper.getToolBarIconHeight()))
				.setToolTipSupplier(() -> FieldLock.reason(AppConfig.get().lafMode).orElseGet(ThemeToggle::currentTooltip));
		addAction(themeToggle);
		// The theme toggle is disabled while the look-and-feel setting is locked.
		followLock(themeToggle, AppConfig.get().lafMode);
		// Bound WHEN_IN_FOCUSED_WINDOW so the shortcut works wherever focus is in the window, not
		// only inside this pane's descendants.
		addAction(new SimpleAction().setActionCommandKey(ACTION_SCREENSHOT_MODE)
				.setAcceleratorKey(KeyStroke.getKeyStroke("ctrl alt shift F1"))
				.setRunnable(getController()::screenshotMode),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		addAction(new GenericControllerAction(getController(), ACTION_FIND).setRunnable(getController()::showFindPanel));
		addAction(new GenericControllerAction(getController(), ACTION_SELECT_LIB_VIEW).setRunnable(getController()::selectLibView));
		addAction(new GenericControllerAction(getController(), ACTION_CLOSE_VIEW).setRunnable(getController()::closeSelectedView)
				.applicableWhen(Rules.when(ActionContext::isClosableTabSelected,
						"Not available: the selected tab cannot be closed.")));
		addAction(new GenericControllerAction(getController(), ACTION_SELECT_IN_LIBRARIES)
				.setRunnable(() -> selectInLibraries(getSelectedTableView()))
				.applicableWhen(Rules.core(ActionContext::selectInLibrariesReason)));
		addAction(cLibAction(ACTION_REMOVE_LIBRARY).callOnPerform(LibraryViewController::removeSelectedLibrary).applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_RENAME_LIBRARY).callOnPerform(LibraryViewController::renameLibrary).applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_LOCK_LIBRARY_MEMORY).callOnPerform(LibraryViewController::lockSelectedLibraryInMemory)
				.applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_UNLOCK_LIBRARY_MEMORY).callOnPerform(LibraryViewController::unlockSelectedLibraryFromMemory)
				.applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_ADD_VALIDATION_REPORT).callOnPerform(LibraryViewController::addValidationReport)
				.applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_SHOW_VALIDATION_REPORT).callOnPerform(LibraryViewController::showValidationReport)
				.applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_RUN_CORE_CHECK).callOnPerform(LibraryViewController::runCoreCheck).applicableWhen(Rules.library()));
		addAction(cLibAction(ACTION_VALIDATE_DEFINE).callOnPerform(LibraryViewController::validateDefine).applicableWhen(Rules.library()));
		addAction(new GenericControllerAction(getController(), ACTION_MANAGE_DICTIONARIES).setRunnable(getController()::manageDictionaries));
		addAction(new GenericControllerAction(getController(), ACTION_UPDATE_METADATA_CACHE).setRunnable(getController()::updateMetadataCache));
		addAction(cLibAction(ACTION_OPEN_IN_EDITOR).callOnPerform(LibraryViewController::openSelectedTableInEditor).applicableWhen(Rules.member()));
		addAction(cLibAction(ACTION_OPEN_MEMBER).callOnPerform(LibraryViewController::openSelectedMember).applicableWhen(Rules.member()));
		addAction(cLibAction(ACTION_OPEN_MEMBER_PROPS).callOnPerform(LibraryViewController::openSelectedMemberWithProperties).applicableWhen(Rules.member()));

		// Undo/Redo act on the selected table
		addAction(cTblAction(ACTION_UNDO)
				.callOnPerform(TableViewController::undo)
				.applicableWhen(Rules.table(ActionContext::canUndo,
						"Not available: there is nothing to undo.")));
		addAction(cTblAction(ACTION_REDO)
				.callOnPerform(TableViewController::redo)
				.applicableWhen(Rules.table(ActionContext::canRedo,
						"Not available: there is nothing to redo.")));

		// -- Context menu: cell-selection actions ---------------------------
		// Enabled exactly while a cell is selected.
		addAction(cTblAction(ACTION_COPY)
				.callOnPerform(c -> c.copy(false))
				.applicableWhen(Rules.table(ActionContext::hasSelectedCells,
						"Not available: no cell is selected. Select cells first.")));
		addAction(cTblAction(ACTION_COPY_VALUES_ONLY)
				.callOnPerform(c -> c.copy(true))
				.applicableWhen(Rules.table(ActionContext::hasSelectedCells,
						"Not available: no cell is selected. Select cells first.")));

		// -- Column sort: each rule carries the reason shown while the action
		// is not applicable.
		Applicability oneColumn = Rules.table(c -> c.selectedColumnCount() == 1,
				"Not available: this needs exactly one selected column.");
		Applicability someColumns = Rules.table(c -> c.selectedColumnCount() > 0,
				"Not available: no column is selected. Select at least one column.");
		addAction(cTblAction(ACTION_CHANGE_SORT_ORDER)
				.callOnPerform(TableViewController::changeSortOrder)
				.applicableWhen(Rules.table()));
		addAction(cTblAction(ACTION_SORT_ASCENDING)
				.callOnPerform(TableViewController::sortAscending)
				.applicableWhen(oneColumn));
		addAction(cTblAction(ACTION_SORT_APPEND_ASCENDING)
				.callOnPerform(TableViewController::appendToOrderAscending)
				.applicableWhen(oneColumn));
		addAction(cTblAction(ACTION_SORT_DESCENDING)
				.callOnPerform(TableViewController::sortDescending)
				.applicableWhen(oneColumn));
		addAction(cTblAction(ACTION_SORT_APPEND_DESCENDING)
				.callOnPerform(TableViewController::appendToOrderDescending)
				.applicableWhen(oneColumn));
		addAction(cTblAction(ACTION_SORT_DEFAULT)
				.callOnPerform(TableViewController::sortDefault)
				.applicableWhen(Rules.table(c -> c.proposedOrder() != null,
						"Not available: this table proposes no default sort order.")));
		addAction(cTblAction(ACTION_SORT_CLEAR)
				.callOnPerform(TableViewController::sortClear)
				.applicableWhen(Rules.table(ActionContext::isOrderSet,
						"Not available: the table has no sort order. Set a sort order first.")));
		addAction(cTblAction(ACTION_SORT_REMOVE_FROM_COLUMN)
				.callOnPerform(TableViewController::sortRemoveFromColumn)
				.applicableWhen(Rules.table(ActionContext::selectedColumnOrdered,
						"Not available: no selected column is part of a sort order. Set a sort order and select a column of it.")));
		addAction(cTblAction(ACTION_SORT_SET_BY_GROUP_END)
				.callOnPerform(TableViewController::setByGroupEnd)
				.applicableWhen(Rules.table(ActionContext::oneSortedColumnSelected,
						"Not available: this needs exactly one selected column of the sort order.")));

		addAction(new GenericControllerAction(getController(), ACTION_OPEN_ATTACHED_FORMAT)
				.setRunnable(() -> {
					// act on the last-focused view: the library view, else the selected table view
					AbstractView view = WindowRegistry.get().getLastFocusedView().orElse(null);
					if (view instanceof LibraryView lv) {
						lv.getController().openAttachedFormat();
						return;
					}
					// The busy check applies only to the table path; a library view opens its
					// format even while busy.
					if (isBusy()) {
						NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Currently not possible!", "Application is busy!");
					}
					else {
						TableView tv = getSelectedTableView();
						if (tv == null) {
							NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Currently not possible!",
									"No table or library column selected!");
						}
						else {
							tv.getController().openAttachedFormat();
						}
					}
				})
				.applicableWhen(Rules.core(ActionContext::openAttachedFormatReason)));

		// -- Header display mode ------------------------------------------
		addAction(createHeaderDisplayAction(TableView.HeaderDisplayMode.NAME, ACTION_HEADER_DISPLAY_NAMES));
		addAction(createHeaderDisplayAction(TableView.HeaderDisplayMode.LABEL, ACTION_HEADER_DISPLAY_LABELS));
		addAction(createHeaderDisplayAction(TableView.HeaderDisplayMode.NAME_AND_LABEL, ACTION_HEADER_DISPLAY_BOTH));

		// -- Row Number display mode --------------------------------------
		addAction(createRowNumberDisplayAction(TableView.RowNumberDisplayMode.REAL, ACTION_ROW_NUMBER_DISPLAY_REAL));
		addAction(createRowNumberDisplayAction(TableView.RowNumberDisplayMode.DISPLAY, ACTION_ROW_NUMBER_DISPLAY_NUMBERS));
		addAction(createRowNumberDisplayAction(TableView.RowNumberDisplayMode.REAL_AND_DISPLAY, ACTION_ROW_NUMBER_DISPLAY_BOTH));

		// -- Value Display Mode -------------------------------------------
		addAction(createValueDisplayAction(TableView.ValueDisplayMode.NATIVE, ACTION_VALUE_DISPLAY_NATIVE));
		addAction(createValueDisplayAction(TableView.ValueDisplayMode.FORMATTED, ACTION_VALUE_DISPLAY_FORMATTED));
		addAction(createValueDisplayAction(TableView.ValueDisplayMode.BOTH, ACTION_VALUE_DISPLAY_BOTH));

		// Reflect changes of the settings in all open tables.
		AppConfig acfgInit = AppConfig.get();
		// Display-mode changes are pushed to every open table; the per-action listeners only
		// update the selected state.
		acfgInit.headerDisplayMode.addListener(e -> applyHeaderDisplayModeToAllTables());
		acfgInit.rowNumberDisplayMode.addListener(e -> applyRowNumberDisplayModeToAllTables());
		acfgInit.valueDisplayMode.addListener(e -> applyValueDisplayModeToAllTables());

		// -- Container tab layout and placement ----------------------------
		// Mode selectors; the layout actions are disabled while the setting is
		// locked. Applying listens to the settings, so every change carries over
		// to all containers.
		addAction(createTabLayoutAction(UiViewContainer.TabLayout.WRAPPING, ACTION_CONTAINER_WRAPPED));
		addAction(createTabLayoutAction(UiViewContainer.TabLayout.SCROLLING, ACTION_CONTAINER_SCROLLING));
		addAction(createTabPlacementAction(UiViewContainer.TabPlacement.TOP, ACTION_CONTAINER_PLACEMENT_TOP));
		addAction(createTabPlacementAction(UiViewContainer.TabPlacement.BOTTOM, ACTION_CONTAINER_PLACEMENT_BOTTOM));
		addAction(createTabPlacementAction(UiViewContainer.TabPlacement.LEFT, ACTION_CONTAINER_PLACEMENT_LEFT));
		addAction(createTabPlacementAction(UiViewContainer.TabPlacement.RIGHT, ACTION_CONTAINER_PLACEMENT_RIGHT));
		acfgInit.tabLayout.addListener(e -> applyTabLayout());
		acfgInit.tabPlacement.addListener(e -> applyTabPlacement());

		// Tab rotation in the active container; needs two tabs.
		Applicability twoTabs = Rules.when(c -> c.activeContainerTabCount() >= 2,
				"Not available: this region shows only one table. Open a second table in it first.");
		addAction(cCntAction(ACTION_NEXT_TABLE).callOnPerform(UiViewContainer::nextTable)
				.applicableWhen(twoTabs));
		addAction(cCntAction(ACTION_PREVIOUS_TABLE).callOnPerform(UiViewContainer::previousTable)
				.applicableWhen(twoTabs));

		// -- Show/Hide columns ---------------------------------------------
		addAction(cTblAction(ACTION_SHOW_HIDE_COLUMNS)
				.callOnPerform(TableViewController::showHideColumns)
				.applicableWhen(Rules.table()));
		addAction(cTblAction(ACTION_HIDE_SELECTED_COLUMNS)
				.callOnPerform(TableViewController::hideSelectedColumns)
				.applicableWhen(someColumns));
		addAction(cTblAction(ACTION_HIDE_NOT_SELECTED_COLUMNS)
				.callOnPerform(TableViewController::hideNotSelectedColumns)
				.applicableWhen(someColumns));
		addAction(cTblAction(ACTION_SHOW_ALL_COLUMNS)
				.callOnPerform(TableViewController::showAllColumns)
				.applicableWhen(Rules.table(ActionContext::hasHiddenColumns,
						"Not available: no column is hidden. Hide a column first.")));

		// -- Pin / move columns ----------------------------------------------
		Applicability unpinnedSelection = Rules.table(c -> c.selectedUnpinnedColumnCount() > 0,
				"Not available: no unpinned column is selected. Select at least one column that is not pinned.");
		Applicability pinnedSelection = Rules.table(c -> c.selectedPinnedColumnCount() > 0,
				"Not available: no pinned column is selected. Select at least one pinned column.");
		addAction(cTblAction(ACTION_PIN_SELECTED_COLUMNS)
				.callOnPerform(TableViewController::pinSelectedColumns).applicableWhen(unpinnedSelection));
		addAction(cTblAction(ACTION_UNPIN_SELECTED_COLUMNS)
				.callOnPerform(TableViewController::unpinSelectedColumns).applicableWhen(pinnedSelection));
		addAction(cTblAction(ACTION_UNPIN_ALL_COLUMNS)
				.callOnPerform(TableViewController::unpinAllColumns)
				.applicableWhen(Rules.table(ActionContext::hasPinnedColumns,
						"Not available: no column is pinned. Pin a column first.")));
		addAction(cTblAction(ACTION_RESET_COLUMN_ORDER)
				.callOnPerform(TableViewController::resetColumnOrder)
				.applicableWhen(Rules.table()));
		addAction(cTblAction(ACTION_MOVE_COLUMN_LEFT)
				.callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.LEFT)).applicableWhen(someColumns));
		addAction(cTblAction(ACTION_MOVE_COLUMN_RIGHT)
				.callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.RIGHT)).applicableWhen(someColumns));
		addAction(cTblAction(ACTION_MOVE_COLUMN_FIRST)
				.callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.FIRST)).applicableWhen(someColumns));
		addAction(cTblAction(ACTION_MOVE_COLUMN_LAST)
				.callOnPerform(c -> c.moveSelectedColumns(ColumnMovePlanner.Op.LAST)).applicableWhen(someColumns));

		// -- Find column / go to row; the row jump needs a non-empty table ---
		addAction(cTblAction(ACTION_FIND_COLUMN)
				.callOnPerform(TableViewController::findColumn)
				.applicableWhen(Rules.table()));
		addAction(cTblAction(ACTION_GO_TO_ROW)
				.callOnPerform(TableViewController::goToRow)
				.applicableWhen(Rules.table(c -> c.rowCount() > 0, "Not available: this table has no rows.")));

		// -- Row/column add & delete: only for tables open in the editor ----
		Applicability editor = Rules.table(ActionContext::isEditorTable,
				"Not available: the table is not open in the editor. Open it in the editor first.");
		addAction(cTblAction(ACTION_TOGGLE_ROW_DELETED)
				.callOnPerform(c -> {
					if (c instanceof DataEditorViewController dec) {
						dec.toggleRowDeleted();
					}
				})
				.applicableWhen(Rules.core(c -> !c.hasTable() ? "Not available: no table is selected. Select a table first."
						: !c.isEditorTable() ? "Not available: the table is not open in the editor. Open it in the editor first."
						: c.selectedRowCount() > 0 ? null : "Not available: no row is selected. Select at least one row.")));
		addAction(cTblAction(ACTION_ADD_ROW)
				.callOnPerform(c -> {
					if (c instanceof DataEditorViewController dec) {
						dec.addRow();
					}
				})
				.applicableWhen(editor));
		addAction(cTblAction(ACTION_ADD_COLUMN)
				.callOnPerform(c -> {
					if (c instanceof DataEditorViewController dec) {
						dec.addColumn();
					}
				})
				.applicableWhen(editor));

		// -- Filter: the cell-value filters take cells in at most 10 rows ----
		Applicability cellsInTenRows = Rules.core(c -> !c.hasTable() ? "Not available: no table is selected. Select a table first."
				: !c.hasSelectedCells() ? "Not available: no cell is selected. Select cells first."
				: c.selectedRowCount() <= 10 ? null
						: "Not available: the selection spans more than 10 rows. Select cells in at most 10 rows.");
		addAction(cTblAction(ACTION_FILTER_EQ)
				.callOnPerform(TableViewController::filterByEQ).applicableWhen(cellsInTenRows));
		addAction(cTblAction(ACTION_FILTER_NE)
				.callOnPerform(TableViewController::filterByNE).applicableWhen(cellsInTenRows));
		addAction(cTblAction(ACTION_FILTER_IN)
				.callOnPerform(TableViewController::filterByIN).applicableWhen(oneColumn));
		addAction(cTblAction(ACTION_FILTER_VALUE)
				.callOnPerform(TableViewController::filterByValue).applicableWhen(oneColumn));
		Applicability oneTextColumn = Rules.table(ActionContext::oneTextColumnSelected,
				"Not available: this needs exactly one selected text column.");
		addAction(cTblAction(ACTION_FILTER_CONTAINS)
				.callOnPerform(TableViewController::filterByContains).applicableWhen(oneTextColumn));
		addAction(cTblAction(ACTION_FILTER_MATCHES)
				.callOnPerform(TableViewController::filterByMatches).applicableWhen(oneTextColumn));
		addAction(cTblAction(ACTION_FILTER_CUSTOM)
				.callOnPerform(TableViewController::filterByCustom).applicableWhen(Rules.table()));
		addAction(cTblAction(ACTION_FILTER_EDIT)
				.callOnPerform(TableViewController::filterEdit).applicableWhen(Rules.table()));

		// -- Stored table settings: store / removal ---------------------------
		addAction(cTblAction(ACTION_STORE_TABLE_SETTINGS)
				.callOnPerform(c -> getController().storeTableSettings(c.getView()))
				.applicableWhen(Rules.table()));
		addAction(cTblAction(ACTION_REMOVE_STORED_SETTINGS)
				.callOnPerform(c -> getController().removeStoredSettings(c.getView()))
				.applicableWhen(Rules.table(c -> hasStoredDataSetEntry(c.target()),
						MSG_NO_STORED_SETTINGS)));

		// -- Filter with issues: needs findings for the table -----------------
		addAction(cTblAction(ACTION_FILTER_WITH_ISSUES)
				.callOnPerform(TableViewController::filterWithIssues)
				.applicableWhen(Rules.table(ActionContext::hasFindings,
						"Not available: no validation report covers this table. Attach one first.")));

		// -- Unmapped values: one selected column with unmapped format values --
		addAction(cTblAction(ACTION_FILTER_UNMAPPED)
				.callOnPerform(TableViewController::filterByUnmappedValues)
				.applicableWhen(Rules.table(ActionContext::oneColumnWithUnmappedValuesSelected,
						"Not available: this needs exactly one selected column with unmapped format values.")));
		addAction(cTblAction(ACTION_LIST_UNMAPPED_VALUES)
				.callOnPerform(TableViewController::listUnmappedValues)
				.applicableWhen(Rules.table(ActionContext::oneColumnWithUnmappedValuesSelected,
						"Not available: this needs exactly one selected column with unmapped format values.")));

		// -- Filter remove: enabled iff the view has a filter -----------------
		addAction(cTblAction(ACTION_FILTER_REMOVE)
				.callOnPerform(TableViewController::filterRemove)
				.applicableWhen(Rules.table(ActionContext::isConditionSet,
						"Not available: the table has no filter. Set a filter first.")));
		addAction(cTblAction(ACTION_FILTER_REMOVE_FROM_COLUMN)
				.callOnPerform(TableViewController::filterRemoveFromColumn)
				.applicableWhen(Rules.table(ActionContext::selectedColumnFiltered,
						"Not available: no selected column is used by a filter."
								+ " Set a filter and select a column it uses.")));

		// -- Settings toggles ------------------------------------------------
		addAction(createBooleanToggleAction(ACTION_TOGGLE_SHOW_BY_GROUPS, acfgInit.separateByGroups));
		addAction(createBooleanToggleAction(ACTION_TOGGLE_SHOW_FINDINGS, acfgInit.displayFindings));
		addAction(createBooleanToggleAction(ACTION_TOGGLE_COPY_COLORS_AS_SHOWN, acfgInit.copyColorsAsShown));
		acfgInit.separateByGroups.addListener(e -> applySeparateByGroupsToAllTables());
		acfgInit.displayFindings.addListener(e -> applyDisplayFindingsToAllTables());

		// -- Frequency / descriptive tables -----------------------------------
		addAction(cTblAction(ACTION_CREATE_FREQUENCY)
				.callOnPerform(TableViewController::createFrequency)
				.applicableWhen(someColumns));
		addAction(cTblAction(ACTION_CREATE_FREQUENCY_BY)
				.callOnPerform(TableViewController::createFrequencyBy)
				.applicableWhen(someColumns));
		// descriptive statistics need numeric columns
		Applicability numericColumns = Rules.table(ActionContext::allSelectedColumnsNumeric,
				"Not available: a selected column is not numeric. Select numeric columns only.");
		addAction(cTblAction(ACTION_CREATE_DESCRIPTIVE)
				.callOnPerform(TableViewController::createDescriptive)
				.applicableWhen(numericColumns));
		addAction(cTblAction(ACTION_CREATE_DESCRIPTIVE_BY)
				.callOnPerform(TableViewController::createDescriptiveBy)
				.applicableWhen(numericColumns));

		// -- Merges ------------------------------------------------------------
		// DM/ADSL merges need the subject keys STUDYID + USUBJID.
		Applicability subjectKeys = Rules.data(c -> c.hasColumns("STUDYID", "USUBJID"),
				"Not available: the selected table lacks the columns STUDYID and USUBJID.");
		Applicability subjectAndDomainKeys = Rules.data(c -> c.hasColumns("STUDYID", "USUBJID", "DOMAIN"),
				"Not available: the selected table lacks the columns STUDYID, USUBJID and DOMAIN.");
		addAction(cTblAction(ACTION_MERGE_DM)
				.callOnPerform(TableViewController::mergeDM).applicableWhen(subjectKeys));
		addAction(cTblAction(ACTION_MERGE_ADSL)
				.callOnPerform(TableViewController::mergeADSL).applicableWhen(subjectKeys));
		// SUPP merge needs STUDYID + USUBJID + DOMAIN; SUPPDM the subject keys
		addAction(cTblAction(ACTION_MERGE_SUPP)
				.callOnPerform(TableViewController::mergeSUPP).applicableWhen(subjectAndDomainKeys));
		addAction(cTblAction(ACTION_MERGE_SUPPDM)
				.callOnPerform(TableViewController::mergeSUPPDM).applicableWhen(subjectKeys));

		// RELREC merge needs STUDYID + DOMAIN and one of the subject
		// identifier columns (USUBJID, APID, POOLID, SPDEVID).
		Applicability relrecPrimaryKeys = Rules.data(
				c -> c.hasColumns("STUDYID", "DOMAIN") && c.hasAnyColumn(RelrecLinks.SUBJECT_COLUMNS),
				"Not available: the selected table lacks STUDYID, DOMAIN"
						+ " or a subject identifier (USUBJID, APID, POOLID or SPDEVID).");
		addAction(cTblAction(ACTION_MERGE_RELREC)
				.callOnPerform(TableViewController::mergeRELREC).applicableWhen(relrecPrimaryKeys));

		// Custom merge/compare/transpose: available when a data table is selected.
		addAction(cTblAction(ACTION_MERGE_CUSTOM)
				.callOnPerform(TableViewController::mergeCustom).applicableWhen(Rules.data()));
		addAction(cTblAction(ACTION_COMPARE_CUSTOM)
				.callOnPerform(TableViewController::compareCustom).applicableWhen(Rules.data()));
		addAction(cTblAction(ACTION_TRANSPOSE_CUSTOM)
				.callOnPerform(TableViewController::transposeCustom).applicableWhen(Rules.data()));

		// SQL query: needs at least one open library.
		addAction(cLibAction(ACTION_SQL_QUERY)
				.callOnPerform(LibraryViewController::showSqlQueryDialog)
				.applicableWhen(Rules.when(c -> c.openLibraryCount() > 0,
						"Not available: no library is open. Open a library first.")));

		addAction(cTblAction(ACTION_TOGGLE_SQL_PANE)
				.callOnPerform(TableViewController::toggleSqlPane)
				.applicableWhen(Rules.table(ActionContext::canToggleSqlPane,
						"Not available: the selected table offers no SQL pane, or its pane is pinned open.")));

		// Data export of the selected data table.
		addAction(cTblAction(ACTION_EXPORT)
				.callOnPerform(TableViewController::export)
				.applicableWhen(Rules.data()));

		// Data conversion: no rule.
		addAction(new GenericControllerAction(getController(), ACTION_CONVERT_DATA)
				.setRunnable(getController()::convertData));

		// Chart view of the selected data table.
		addAction(cTblAction(ACTION_CREATE_CHART)
				.callOnPerform(TableViewController::showChartCreationDialog)
				.applicableWhen(Rules.data()));

		addAction(createBooleanToggleAction(ACTION_TOGGLE_SHOW_TOOL_TIPS, acfgInit.showToolTips));
		// reflect the setting in the global Swing tooltip manager once and react on changes
		acfgInit.showToolTips.addListener(e -> ToolTipManager.sharedInstance().setEnabled(AppConfig.get().showToolTips.value()));
		// Applied once here because the listener fires only on later changes.
		ToolTipManager.sharedInstance().setEnabled(acfgInit.showToolTips.value());

		// -- Help ----------------------------------------------------------------
		addAction(new GenericControllerAction(getController(), ACTION_MANUAL).setRunnable(getController()::openManual));
		addAction(new GenericControllerAction(getController(), ACTION_SUBSCRIBE).setRunnable(getController()::subscribe));
		addAction(new GenericControllerAction(getController(), ACTION_SEND_FEEDBACK).setRunnable(getController()::sendFeedback));

		// Region actions: split per direction, close, reset layout, maximize.
		for (SplitDirection dir : SplitDirection.values()) {
			addAction(new SplitRegionAction(getController(), dir)
					.applicableWhen(Rules.when(c -> c.canSplit(dir),
							"Not available: this region cannot be split in that direction.")));
		}
		addAction(new CloseRegionAction(getController())
				.applicableWhen(Rules.when(ActionContext::canCloseRegion,
						"Not available: this region cannot be closed.")));
		addAction(new ResetLayoutAction(getController()));
		addAction(new MaximizeRegionAction(getController())
				.applicableWhen(Rules.when(ActionContext::canMaximizeRegion,
						"Not available: there is only one region. Open a second region first.")));

		// Extensions are installed before gating so their feature-dependent actions are included
		// in the same probe.
		installExtensions();
		gateFeatureActions();

		long end = System.currentTimeMillis();
		log.log(INFO, "All actions loaded in {0}ms.", end - start);
	}

	/**
	 * Gates the actions of {@link #FEATURE_ACTIONS} and the extensions' gated
	 * actions by their required features; the probe against the data table
	 * manager runs on the worker executor, and its result decides the
	 * visibility of feature-dependent menus.
	 */
	private void gateFeatureActions() {
		// Only actions that actually exist are gated; keys in FEATURE_ACTIONS without a registered
		// action are skipped.
		List<Action> gated = new ArrayList<>();
		FEATURE_ACTIONS.forEach((key, features) -> {
			Action a = getAction(key);
			if (a != null) {
				FeatureGate.gate(a, features);
				gated.add(a);
			}
		});
		// actions contributed by extensions with required features
		for (ExtensionRegistry.GatedAction ga : extensions.gatedActions()) {
			// Extension actions without required features stay ungated and always available.
			if (!ga.features().isEmpty()) {
				FeatureGate.gate(ga.action(), ga.features().toArray(new Feature[0]));
				gated.add(ga.action());
			}
		}
		// The probe calls the manager on the worker executor, so startup does not block on the
		// connection; menu visibility is adjusted when it completes.
		AsyncSupport.fireAndForget(FeatureGate.probe(gated, () -> getConnection().getManager(), getExecutor())
				.thenAccept(this::applyFeatureVisibility));
		noteAbsentExtensions();
	}

	/**
	 * Lets the UI extensions contribute their slot actions and hooks to this
	 * pane.
	 */
	private void installExtensions() {
		UiExtensions.installInto(this, new ExtensionContext() {
			@Override
			public ViewerRootPane pane() {
				return ViewerRootPane.this;
			}

			@Override
			public ViewerRootPaneController controller() {
				return ViewerRootPane.this.getController();
			}

			@Override
			public Action addAction(String aSlot, Action aAction, Feature... aFeatures) {
				// The action goes into this pane's action map as well as the slot list, so menus
				// can find it by command key.
				ViewerRootPane.this.addAction(aAction);
				extensions.addSlotAction(aSlot, aAction, aFeatures);
				return aAction;
			}

			@Override
			public <H> void addHook(Class<H> aType, H aHook) {
				extensions.addHook(aType, aHook);
			}
		});
	}

	/** The contributions registered by the installed extensions. */
	public ExtensionRegistry getExtensions() {
		return extensions;
	}

	/** The context the action rules are evaluated against. */
	public ActionContext currentActionContext() {
		return ActionContext.current(this);
	}

	/**
	 * Notifies the user about each built-in extension that is not installed
	 * although the data table manager offers its capability. The manager is
	 * asked on the worker executor; the notices are shown on the EDT.
	 */
	private void noteAbsentExtensions() {
		List<BuiltInExtensions> absent = BuiltInExtensions.absentIn(extensions);
		if (absent.isEmpty()) {
			return; // all built-in extensions loaded; no notice
		}
		// Asking the manager may create the connection, so it runs on the worker thread; notices
		// are shown back on the EDT.
		AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
			List<BuiltInExtensions> wanted = new ArrayList<>();
			IDataTableManager m = getConnection().getManager();
			for (BuiltInExtensions b : absent) {
				if (b.wantedBy(m)) {
					wanted.add(b);
				}
			}
			return wanted;
		}, getExecutor())
				.thenAcceptAsync(wanted -> {
					for (BuiltInExtensions b : wanted) {
						// Prefers the recorded extension state detail; without a recorded state
						// the jar is assumed absent.
						String why = extensions.state(b.id()).map(ExtensionState::detail)
								.orElse("its jar is not installed");
						NotificationManager.getInstance().show(NotificationSeverity.INFO,
								"Extension not available",
								"The data table manager offers " + b.capability() + ", but the extension "
								+ b.displayName() + " (" + b.id() + ") is not installed: " + why);
					}
				}, AWTExecutor.E)
				.exceptionally(ex -> {
					log.log(DEBUG, "The absent-extension probe failed.", ex); // notice is best-effort
					return null;
				}));
	}

	private void applyFeatureVisibility(Set<Feature> aSupported) {
		JMenuBar mb = getJMenuBar();
		// Null when the menu definition could not be loaded; then there is nothing to hide.
		if (mb == null) {
			return;
		}
		boolean files = aSupported.contains(Feature.OPEN_FILES);
		for (int i = 0; i < mb.getMenuCount(); i++) {
			JMenu m = mb.getMenu(i);
			if (m == null) {
				continue;
			}
			for (Component c : m.getMenuComponents()) {
				// Only the Examples menus react; every other menu stays visible regardless of
				// supported features.
				if (c instanceof ExamplesMenu) {
					c.setVisible(files);
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// Display modes
	// ------------------------------------------------------------------

	/** Creates a selectable action that selects the given header display mode. */
	private Action createHeaderDisplayAction(TableView.HeaderDisplayMode aMode, String aCommandKey) {
		AppConfig acfg = AppConfig.get();
		SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
		a.setRunnable(() -> {
			acfg.setHeaderDisplayMode(aMode);
			setStatusText("Changed Header Display Mode to " + aMode);
		});
		// initial state and reaction if changed from outside
		a.putValue("SwingSelectedKey", acfg.getHeaderDisplayMode() == aMode);
		acfg.headerDisplayMode.addListener(e -> a.putValue("SwingSelectedKey", acfg.getHeaderDisplayMode() == aMode));
		followLock(a, acfg.headerDisplayMode);
		return a;
	}

	/** Creates a selectable action that selects the given row number display mode. */
	private Action createRowNumberDisplayAction(TableView.RowNumberDisplayMode aMode, String aCommandKey) {
		AppConfig acfg = AppConfig.get();
		SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
		a.setRunnable(() -> {
			acfg.setRowNumberDisplayMode(aMode);
			setStatusText("Changed Row Number Display Mode to " + aMode);
		});
		// initial state and reaction if changed from outside
		a.putValue("SwingSelectedKey", acfg.getRowNumberDisplayMode() == aMode);
		acfg.rowNumberDisplayMode.addListener(e -> a.putValue("SwingSelectedKey", acfg.getRowNumberDisplayMode() == aMode));
		followLock(a, acfg.rowNumberDisplayMode);
		return a;
	}

	/** Creates a selectable action that selects the given value display mode. */
	private Action createValueDisplayAction(TableView.ValueDisplayMode aMode, String aCommandKey) {
		AppConfig acfg = AppConfig.get();
		SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
		a.setRunnable(() -> {
			acfg.setValueDisplayMode(aMode);
			setStatusText("Changed Value Display Mode to " + aMode);
		});
		// initial state and reaction if changed from outside
		a.putValue("SwingSelectedKey", acfg.getValueDisplayMode() == aMode);
		acfg.valueDisplayMode.addListener(e -> a.putValue("SwingSelectedKey", acfg.getValueDisplayMode() == aMode));
		followLock(a, acfg.valueDisplayMode);
		return a;
	}

	/** Calls aAction for every open table view across all containers and windows. */
	public void forEachTableView(Consumer<TableView> aAction) {
		// A null consumer is ignored rather than failing.
		if (aAction == null) {
			return;
		}
		WindowRegistry reg = WindowRegistry.get();
		// Without a primary window only this pane's regions are walked; with one, every registered
		// window is walked and this pane's regions are reached through it.
		if (reg.getPrimary() == null) {// no primary window registered: use this pane's regions
			if (regionManager == null) {
				return;
			}
			regionManager.forEachContainer(container -> {
				for (int i = 0; i < container.getTabCount(); i++) {
					Component c = container.getComponentAt(i);
					tableViewsOf(c instanceof AbstractView v ? v : null).forEach(aAction);
				}
			});
			return;
		}
		reg.forEachWindow(w -> {
			RegionManager mgr = w.getRegionManager();
			if (mgr == null) {
				return;
			}
			mgr.forEachContainer(container -> {
				for (int i = 0; i < container.getTabCount(); i++) {
					Component c = container.getComponentAt(i);
					// includes the table views of a TableViewContainer
					tableViewsOf(c instanceof AbstractView v ? v : null).forEach(aAction);
				}
			});
		});
	}

	/** Applies the current global AppConfig header display mode to all open tables. */
	private void applyHeaderDisplayModeToAllTables() {
		TableView.HeaderDisplayMode mode = AppConfig.get().getHeaderDisplayMode();
		forEachTableView(tv -> tv.setHeaderDisplayMode(mode));
	}

	/** Applies the current global AppConfig row number display mode to all open tables. */
	private void applyRowNumberDisplayModeToAllTables() {
		TableView.RowNumberDisplayMode mode = AppConfig.get().getRowNumberDisplayMode();
		forEachTableView(tv -> tv.setRowNumberDisplayMode(mode));
	}

	/** Applies the current global AppConfig value display mode to all open tables. */
	private void applyValueDisplayModeToAllTables() {
		TableView.ValueDisplayMode mode = AppConfig.get().getValueDisplayMode();
		forEachTableView(tv -> tv.setValueDisplayMode(mode));
	}

	// ------------------------------------------------------------------
	// Container layout: tab layout and tab placement
	// ------------------------------------------------------------------

	/** Creates a selectable action that selects a tab placement. */
	private Action createTabPlacementAction(UiViewContainer.TabPlacement aPlacement, String aCommandKey) {
		AppConfig acfg = AppConfig.get();
		SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
		// Unlike the tab-layout actions, the placement actions do not follow the setting's lock.
		a.setRunnable(() -> acfg.setTabPlacement(aPlacement));
		// initial state and reaction if changed from outside
		a.putValue("SwingSelectedKey", acfg.getTabPlacement() == aPlacement);
		acfg.tabPlacement.addListener(e -> a.putValue("SwingSelectedKey", acfg.getTabPlacement() == aPlacement));
		return a;
	}

	/** Creates a selectable action that selects a tab layout; disabled while the setting is locked. */
	private Action createTabLayoutAction(UiViewContainer.TabLayout aLayout, String aCommandKey) {
		AppConfig acfg = AppConfig.get();
		SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
		a.setRunnable(() -> acfg.setTabLayout(aLayout));
		// initial state and reaction if changed from outside
		a.putValue("SwingSelectedKey", acfg.getTabLayout() == aLayout);
		acfg.tabLayout.addListener(e -> a.putValue("SwingSelectedKey", acfg.getTabLayout() == aLayout));
		followLock(a, acfg.tabLayout);
		return a;
	}

	/**
	 * Creates a checkbox style toggle bound to a boolean setting: the selected
	 * state tracks the current value, the action flips it, and the action
	 * follows the setting's lock state.
	 */
	private Action createBooleanToggleAction(String aCommandKey, BooleanConfigElement aElement) {
		SimpleAction a = new GenericControllerAction(getController(), aCommandKey);
		// An unset element counts as false, so the first toggle sets it to true.
		a.setRunnable(() -> aElement.set(!aElement.getOrDefault(false)));
		a.putValue("SwingSelectedKey", aElement.getOrDefault(false));
		aElement.addListener(e -> a.putValue("SwingSelectedKey", aElement.getOrDefault(false)));
		followLock(a, aElement);
		return a;
	}

	/** Disables the action while the setting is locked, showing the lock reason as tooltip. */
	static void followLock(Action aAction, ConfigElement<?> aElement) {
		Runnable sync = () -> {
			Optional<String> reason = FieldLock.reason(aElement);
			// Only the disabled state writes the tooltip; when the lock lifts the lock reason
			// stays as tooltip until something else replaces it.
			aAction.setEnabled(reason.isEmpty());
			if (reason.isPresent()) {
				aAction.putValue(Action.SHORT_DESCRIPTION, reason.get());
			}
		};
		// Run once immediately so the initial enabled state matches the lock before any change
		// event.
		sync.run();
		aElement.addListener(e -> sync.run());
	}

	/** Applies the current separate-by-groups setting to all open tables. */
	private void applySeparateByGroupsToAllTables() {
		boolean val = AppConfig.get().separateByGroups.value();
		forEachTableView(tv -> tv.setSeparateByGroups(val));
	}

	/** Applies the current display-findings setting to all open tables. */
	private void applyDisplayFindingsToAllTables() {
		boolean val = AppConfig.get().displayFindings.value();
		forEachTableView(tv -> tv.setDisplayFindings(val));
	}

	/** Applies the configured tab layout to every container. */
	private void applyTabLayout() {
		if (regionManager == null) {
			return;
		}
		UiViewContainer.TabLayout layout = AppConfig.get().getTabLayout();
		regionManager.forEachContainer(c -> c.setTabLayout(layout));
	}

	/** Places the container tabs at the configured edge. */
	private void applyTabPlacement() {
		if (regionManager == null) {
			return;
		}
		UiViewContainer.TabPlacement placement = AppConfig.get().getTabPlacement();
		regionManager.forEachContainer(c -> c.setViewTabPlacement(placement));
	}

	/**
	 * Registers an action to the action map. Without an explicit condition the
	 * accelerator is bound while the focus is inside this pane
	 * ({@link JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}).
	 */
	private void addAction(Action aAction) {
		addAction(aAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	private void addAction(Action aAction, int aInputMapCondition) {
		if (aAction == null) {
			return;
		}
		Object cmdKey = aAction.getValue(Action.ACTION_COMMAND_KEY);
		// Actions without a command key cannot be looked up and are silently not registered.
		if (cmdKey == null) {
			return;
		}
		getActionMap().put(cmdKey, aAction);
		Object kso = aAction.getValue(Action.ACCELERATOR_KEY);
		// Only a KeyStroke accelerator is bound; the action map entry is added either way.
		if (kso instanceof KeyStroke) {
			getInputMap(aInputMapCondition).put((KeyStroke) kso, cmdKey);
		}
	}

	/** Looks up a registered action by its command key. */
	public Action getAction(String aCommandKey) {
		return getActionMap().get(aCommandKey);
	}

	/**
	 * Whether stored settings exist for the table of {@code aView}; looked up
	 * in the stored-settings markers.
	 */
	public static boolean hasStoredDataSetEntry(@Nullable TableView aView) {
		if (aView == null) {
			return false;
		}
		StoredSettingsOpen.TableKey key = StoredSettingsOpen.keyOf(aView);
		// Without a key, for example a view without a resolvable table URI, the table counts as
		// having no stored settings.
		return key != null && AppConfig.get().storedSettingsMarkers().memberMarked(key.managerId(), key.tableUri());
	}

	/**
	 * Builds the tab menu items for storing and removing the stored settings
	 * of {@code aView}, with the action's name and icon; enablement and
	 * tooltip come from {@link #bindToView}.
	 */
	public List<JMenuItem> createStoredSettingsTabItems(TableView aView) {
		List<JMenuItem> items = new ArrayList<>();
		for (String key : List.of(ACTION_STORE_TABLE_SETTINGS, ACTION_REMOVE_STORED_SETTINGS)) {
			Action a = getAction(key);
			// Assumes both actions were registered in loadActions; a missing action would fail
			// here.
			JMenuItem item = new JMenuItem(String.valueOf(a.getValue(Action.NAME)));
			if (a.getValue(Action.SMALL_ICON) instanceof Icon ico) {
				item.setIcon(ico);
			}
			item.setName(key);
			// the listener, not the Action, carries the tab's view as target
			item.addActionListener(e -> {
				if (ACTION_STORE_TABLE_SETTINGS.equals(key)) {
					getController().storeTableSettings(aView);
				}
				else {
					getController().removeStoredSettings(aView);
				}
			});
			bindToView(item, a, aView);
			items.add(item);
		}
		return items;
	}

	/**
	 * Performs an action by its command key; the event's source is this pane.
	 */
	public void performAction(String aCommandKey) {
		Action a = getActionMap().get(aCommandKey);
		if (a == null) {
			log.log(WARNING, "No action registered for " + aCommandKey);
			return;
		}
		// The event carries this pane as source and the command key, so actions that read the
		// source see the root pane.
		a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, aCommandKey));
	}

	/** Shows or hides the AI chat panel (the {@code "chat"} singleton view). */
	public void toggleAiChatPanel() {
		toggleSingletonView("chat");
	}

	/**
	 * Toggles the visibility of the singleton view of the given kind; kinds
	 * not registered in the view registry are ignored.
	 */
	public void toggleSingletonView(String aViewKind) {
		setSingletonViewVisible(aViewKind, !isSingletonViewVisible(aViewKind));
	}

	public void setSingletonViewVisible(String aViewKind, boolean aVisible) {
		ViewRegistry registry = ViewRegistry.get();
		if (aViewKind == null || !registry.isRegistered(aViewKind)) {
			log.log(DEBUG, "No singleton view of kind {0} is registered; ignored.", aViewKind);
			return;
		}
		if (aVisible) {
			// Read before showing, so the change listener is added only on the first attach and
			// not once per call.
			boolean wasAttached = isSingletonViewVisible(aViewKind);
			if (WindowRegistry.get().getPrimary() != null) {
				WindowRegistry.get().showSingleton(aViewKind);
			}
			else if (regionManager != null) {
				regionManager.showSingleton(aViewKind);
			}
			// listen to the info container the view was attached to
			if (!wasAttached && regionManager != null) {
				UiViewContainer info = regionManager.getRegionForRole(RegionRole.INFO);
				if (info != null) {
					// Every attach after a detach adds another listener; the guard only prevents
					// adding it while already attached.
					info.addChangeListener(this::tabContainerChanged);
				}
			}
		}
		else {
			AbstractView view = registry.peek(aViewKind);
			if (view == null) {
				// peek does not create the view; a view that was never created needs no hiding.
				return; // never opened: nothing docked
			}
			// hide it in the window that hosts it, else in this pane's regions
			java.util.Optional<ViewerWindow> host = WindowRegistry.get().findWindowHosting(view);
			if (host.isPresent()) {
				host.get().getRegionManager().hideSingleton(aViewKind);
			}
			else if (regionManager != null) {
				regionManager.hideSingleton(aViewKind);
			}
		}
	}

	/**
	 * Whether the singleton view of the given kind is currently docked into a
	 * container, in any window.
	 */
	public boolean isSingletonViewVisible(String aViewKind) {
		AbstractView view = aViewKind == null ? null : ViewRegistry.get().peek(aViewKind);
		if (view == null) {
			return false;
		}
		return WindowRegistry.get().findWindowHosting(view).isPresent()
				|| regionManager != null && regionManager.findContainerFor(view) != null;
	}

	/**
	 * Registers/Unregisters a currently running asynchronous action.
	 *
	 * @param aBusy True if the action is currently running.
	 */
	public void setBusy(boolean aBusy) {
		// A counter rather than a flag, so overlapping operations keep the busy label on until the
		// last one ends.
		if (aBusy) {
			busy++;
		}
		else {
			busy--;
			// Extra false calls are clamped at zero so an unbalanced release cannot make the next
			// true call leave the label off.
			if (busy < 0) {
				busy = 0;
			}
		}
		busyLabel.setBusy(busy > 0);
	}

	public boolean isBusy() {
		return busy > 0;
	}

	private @Nullable JMenuBar createMenuBar() {
		log.log(DEBUG, "Will create ToolBar.");
		long start = System.currentTimeMillis();
		try {
			RalsaniaMenuFactory cmf = new RalsaniaMenuFactory(null, new DataBrowserComponentAdder(this));
			cmf.setActionProvider((container, me) -> getAction(me.getName()));
			cmf.setSlotProvider(extensions::slotActions);
			String name = "menubar.json";
			// A menubar.json in the application directory takes precedence over the bundled
			// resource.
			File cbf = new File(ViewerMain.getApplicationDirectory(), name);
			if (cbf.isFile()) {
				noteOverrideWithoutSlots(cmf, cbf);
				noteMenubarWithoutSettings(cmf, cbf);
				return cmf.createMenuBarFrom(cbf);
			}
			URL toolBarUrl = ViewerRootPane.class.getResource(name);
			if (toolBarUrl != null) {
				return cmf.createMenuBarFrom(toolBarUrl);
			}
			else {
				// The doubled quote is MessageFormat escaping for one apostrophe.
				log.log(WARNING, "Can''t find resource {0} to generate menu bar.", name);
			}
		}
		catch (Exception ex) {
			NotificationManager.reportWarning("Could not build menu bar", ex);
		}
		finally {
			long end = System.currentTimeMillis();
			log.log(INFO, "ToolBar created in {0}ms.", end - start);
		}
		// Reached when no definition was found or building failed; the pane then has no menu bar.
		return null;
	}

	/**
	 * Inspects a menu-definition file in the application directory and notes
	 * an absent {@code slot} element — without it the extensions' entries do
	 * not appear.
	 */
	private static void noteOverrideWithoutSlots(RalsaniaMenuFactory aFactory, File aFile) {
		try {
			// Only informs through the log; the file is still used for the menu bar.
			if (!aFactory.readElement(aFile).containsType(MenuElementType.SLOT)) {
				log.log(INFO, "The menu definition {0} declares no extension slot: the extensions'' entries are absent from it.", aFile);
			}
		}
		catch (IOException | RuntimeException ex) {
			log.log(DEBUG, "Could not read " + aFile, ex);
		}
	}

	/**
	 * Inspects a menu-definition file in the application directory and notes
	 * an absent {@code Settings} entry; returns whether it is absent.
	 */
	static boolean noteMenubarWithoutSettings(RalsaniaMenuFactory aFactory, File aFile) {
		try {
			if (!aFactory.readElement(aFile).containsAction(ACTION_SETTINGS)) {
				log.log(INFO, "The menu definition {0} has no Settings entry; Settings opens with Ctrl+,.", aFile);
				return true;
			}
		}
		catch (IOException | RuntimeException ex) {
			log.log(DEBUG, "Could not read " + aFile, ex);
		}
		return false;
	}

	private @Nullable JToolBar createToolBar() {
		log.log(DEBUG, "Will create ToolBar.");
		long start = System.currentTimeMillis();
		try {
			RalsaniaMenuFactory cmf = new RalsaniaMenuFactory(null, new DataBrowserComponentAdder(this));
			cmf.setActionProvider((container, me) -> getAction(me.getName()));
			cmf.setSlotProvider(extensions::slotActions);
			String name = "toolbar.json";
			// A toolbar.json in the application directory takes precedence over the bundled
			// resource.
			File cbf = new File(ViewerMain.getApplicationDirectory(), name);
			if (cbf.isFile()) {
				noteOverrideWithoutSlots(cmf, cbf);
				return cmf.createToolBarFrom(cbf);
			}
			URL toolBarUrl = ViewerRootPane.class.getResource(name);
			if (toolBarUrl != null) {
				return cmf.createToolBarFrom(toolBarUrl);
			}
			else {
				log.log(WARNING, "Can''t find resource {0} to generate tool bar.", name);
			}
		}
		catch (Exception ex) {
			NotificationManager.reportWarning("Could not build tool bar", ex);
		}
		finally {
			long end = System.currentTimeMillis();
			log.log(INFO, "ToolBar created in {0}ms.", end - start);
		}
		return null;
	}

	private void tabContainerChanged(ChangeEvent aE) {
		// re-evaluate the gated actions
		actionEnabler.requestUpdate();
		// the active table is the visible table view of the selected editor tab
		Component curSelCmp = requireEditorContainer().getSelectedComponent();
		// Compares the selected component itself first, which avoids resolving a container's
		// visible table when a plain table view stays selected.
		if (curSelCmp != curActiveTab) {
			TableView newActiveTab = visibleTableView(curSelCmp instanceof AbstractView v ? v : null);
			if (newActiveTab != curActiveTab) {
				// Fired before the field is updated so listeners receive the old and new table as
				// old and new values.
				firePropertyChange(PROPERTY_ACTIVE_TABLE, curActiveTab, newActiveTab);
				curActiveTab = newActiveTab;
			}
		}
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public void addTable(ILibraryMemberRef aLibMember) {
		addTable(aLibMember, null, false);
	}

	public void addTable(ILibraryMemberRef aLibMember, @Nullable Consumer<TableView> aOnOpened) {
		addTable(aLibMember, aOnOpened, true);
	}

	/**
	 * Opens a library member; {@code aPreferDefaults} decides between the
	 * property dialog and the provider defaults when they are usable
	 * ({@link #canUseDefaults}). {@code aOnOpened} receives the opened view.
	 */
	public void addTable(ILibraryMemberRef aLibMember, @Nullable Consumer<TableView> aOnOpened, boolean aPreferDefaults) {
		addTable(aLibMember, aOnOpened, aPreferDefaults, null);
	}

	/**
	 * Like {@link #addTable(ILibraryMemberRef, java.util.function.Consumer, boolean)},
	 * plus {@code aOnFailed}: called with the cause when the open is canceled
	 * or fails, so a caller waiting for the table can move on.
	 */
	public void addTable(ILibraryMemberRef aLibMember, @Nullable Consumer<TableView> aOnOpened, boolean aPreferDefaults, @Nullable Consumer<Throwable> aOnFailed) {
		// The trust scope stays open for the property fetch, the optional dialog and the load; it
		// is closed only after the load UI closes, on success, failure or an early exception.
		TrustOperation trust = TlsTrust.beginOperation(aLibMember.getUri());
		// A one-slot array lets the catch block close the load UI created inside the try.
		TableLoadUiSupport[] ui = new TableLoadUiSupport[1];
		try {
			statusField.setText(MSG_WILL_OPEN + aLibMember.getUri());
			long start = System.currentTimeMillis();
			TableLoadUiSupport tlus = new TableLoadUiSupport(this);
			ui[0] = tlus;
			tlus.setBlocked(true);
			tlus.setAbortable(true);
			// property fetch and load run on the worker executor, the property
			// dialog and the view creation on the EDT; the stored settings are
			// prepared before the view is created
			AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> fetchProviderProperties(aLibMember), executor)
					.thenApplyAsync(props -> resolvePropertyValues(props, aPreferDefaults), AWTExecutor.E)
					.thenApplyAsync(props -> {
						if (props == null) {
							return null; // dialog canceled
						}
						return loadFromMember(aLibMember, props, tlus);
					}, executor)
					.thenComposeAsync(tlr -> applyStoredSettings(tlr, aLibMember), executor)
					.thenAcceptAsync(tlr -> {
						if (tlr != null) {
							TableView tv = handleTableLoaded(tlr, start);
							if (aOnOpened != null) {
								aOnOpened.accept(tv);
							}
						}
						else {
							statusField.setText(MSG_OPEN_CANCELED);
							// A canceled open is reported to aOnFailed as a CancellationException
							// so waiting callers do not hang.
							failed(aOnFailed, new CancellationException(MSG_OPEN_CANCELED));
						}
					}, AWTExecutor.E)
					.exceptionallyAsync(
							err -> handleAsyncError(err, () -> addTable(aLibMember, aOnOpened, aPreferDefaults, aOnFailed),
									() -> failed(aOnFailed, err.getCause() != null ? err.getCause() : err), aLibMember.getUri()),
							AWTExecutor.E)
					.whenCompleteAsync((v, e) -> trust.closeAfter(tlus::close), AWTExecutor.E));
		}
		catch (Exception ex) {
			trust.closeAfter(() -> closeIfOpen(ui[0]));
			log.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			failed(aOnFailed, ex);
		}
	}

	/** Reports a failed open to a waiting caller; a throwing callback is logged, not rethrown. */
	private static void failed(@Nullable Consumer<Throwable> aOnFailed, Throwable aCause) {
		if (aOnFailed == null) {
			return;
		}
		try {
			// A throwing callback must not break the error path that calls it.
			aOnFailed.accept(aCause);
		}
		catch (RuntimeException re) {
			log.log(WARNING, "A caller waiting for an open failed", re);
		}
	}

	/** Closes the load UI if it was created. */
	private static void closeIfOpen(@Nullable UpdateUiSupport aUi) {
		if (aUi != null) {
			aUi.close();
		}
	}

	/**
	 * Resolves the property values for an open.
	 *
	 * @param aPreferDefaults {@code true} takes the provider defaults without a
	 *                        dialog when {@link #canUseDefaults} allows it;
	 *                        otherwise the property dialog is shown.
	 * @return the property values, or {@code null} if they were needed and the
	 *         dialog was canceled
	 */
	private @Nullable Map<Property, String> resolvePropertyValues(List<Property> aProps, boolean aPreferDefaults) {
		// No properties needs no dialog: an empty map opens the table without asking.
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
	 * Whether the provider properties can be taken at their defaults without
	 * asking: every property has a default value and none depends on another
	 * ({@link Property#dependsOn()}).
	 */
	private static boolean canUseDefaults(List<Property> aProps) {
		for (Property p : aProps) {
			if (p.defaultValue() == null) {
				return false;
			}
			// A property whose value depends on another needs the dialog to resolve the
			// dependency, so defaults are not taken.
			if (p.dependsOn() != null && !p.dependsOn().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public void addTable(IFormatRef aFormat) {
		long start = System.currentTimeMillis();
		TableLoadUiSupport tlus = new TableLoadUiSupport(this);
		tlus.setBlocked(true);
		try {
			// Opening by format has no property dialog, no trust scope and no cancel button.
			AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> loadFromFormat(aFormat), executor)
					.thenAcceptAsync(tlr -> handleTableLoaded(tlr, start), AWTExecutor.E)
					.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
					.whenCompleteAsync((v, e) -> tlus.close(), AWTExecutor.E));
		}
		catch (RuntimeException ex) {
			tlus.close();
			handleAsyncError(ex);
		}
	}

	private TableLoadResult loadFromFormat(IFormatRef aFormat) {
		try {
			TableLoadResult res = new TableLoadResult();
			res.table = aFormat.getManager().getDataTableRef(aFormat);
			return res;
		}
		catch (IOException ex) {
			// Wrapped unchecked so it can cross the CompletableFuture lambda; the error handler
			// unwraps the cause.
			throw new UncheckedIOException(ex);
		}
	}

	public void addTable(URI aURI, @Nullable FileInfo aFileInfo) {
		addTable(aURI, aFileInfo, null);
	}

	/**
	 * Opens a table from a URI with optionally preset provider properties.
	 *
	 * @param aPresetProperties properties not preset fall back to the
	 *        provider defaults; without a preset the property dialog opens
	 */
	public void addTable(URI aURI, @Nullable FileInfo aFileInfo, @Nullable Map<String, String> aPresetProperties) {
		// a database table not signed in asks for the password first and then runs this open again
		if (!extensions.ensureConnected(this, aURI, () -> addTable(aURI, aFileInfo, aPresetProperties))) {
			return;
		}
		// one trust scope spanning the whole chain: the property fetch, the
		// optional property dialog and the data load
		TrustOperation trust = TlsTrust.beginOperation(aURI);
		TableLoadUiSupport[] ui = new TableLoadUiSupport[1];
		try {
			statusField.setText(MSG_WILL_OPEN + aURI.toString());
			long start = System.currentTimeMillis();
			TableLoadUiSupport tlus = new TableLoadUiSupport(this);
			ui[0] = tlus;
			tlus.setBlocked(true);
			tlus.setAbortable(true);
			// property fetch and load run on the worker executor, the property
			// dialog and the view creation on the EDT
			AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> fetchProviderProperties(aURI, aFileInfo), executor)
					.thenApplyAsync(props -> {
						// A preset, even an empty one, skips the dialog entirely; missing names
						// fall back to defaults.
						if (aPresetProperties != null) {
							return matchProperties(props, aPresetProperties);
						}
						return showPropertyDialog(props);
					}, AWTExecutor.E)
					.thenApplyAsync(props -> {
						if (props == null) {
							return null; // dialog canceled
						}
						return loadFromUri(aURI, aFileInfo, props, tlus);
					}, executor)
					.thenComposeAsync(tlr -> applyStoredSettings(tlr, null), executor)
					.thenAcceptAsync(tlr -> {
						if (tlr != null) {
							handleTableLoaded(tlr, start);
						}
						else {
							statusField.setText(MSG_OPEN_CANCELED);
						}
					}, AWTExecutor.E)
					.exceptionallyAsync(err -> handleAsyncError(err, () -> addTable(aURI, aFileInfo, aPresetProperties), null, aURI.toString()),
							AWTExecutor.E)
					.whenCompleteAsync((v, e) -> trust.closeAfter(tlus::close), AWTExecutor.E));
		}
		catch (Exception ex) {
			trust.closeAfter(() -> closeIfOpen(ui[0]));
			log.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Prepares the stored settings for the loaded table on the worker
	 * executor; they are applied by {@link StoredSettingsOpen#finish} once the
	 * view exists. A canceled open ({@code null}) passes through.
	 */
	private CompletableFuture<@Nullable TableLoadResult> applyStoredSettings(@Nullable TableLoadResult aLoaded,
			@Nullable ILibraryMemberRef aMember) {
		if (aLoaded == null) {
			// A completed null future keeps a canceled open flowing to the cancel branch.
			return CompletableFuture.completedFuture(null); // dialog canceled
		}
		return StoredSettingsOpen.prepare(aLoaded.table, aMember, executor)
				.thenApply(loaded -> {
					// The prepared settings may replace the table reference; the result is updated
					// in place.
					aLoaded.table = loaded.ref();
					aLoaded.stored = loaded.prepared();
					return aLoaded;
				});
	}

	/**
	 * @implNote runs on the worker executor
	 */
	private TableLoadResult loadFromMember(ILibraryMemberRef aMember, Map<Property, String> aProperties,
			TableLoadUiSupport aTlus) {
		try {
			TableLoadResult res = new TableLoadResult();
			IDataTableManager dtm = aMember.getManager();
			res.table = dtm.getDataTableRef(aMember, null, aProperties, aTlus.getLoadingListener());
			res.report = dtm.getFindings(aMember);
			res.member = aMember;
			res.memberProperties = aProperties;
			// The library URI is kept so reloads and Select in Libraries can find the library
			// node.
			IDataTableLibraryRef borrowed = dtm.getLibraryRef(aMember);
			res.libraryUri = (borrowed != null) ? borrowed.getUri() : null;
			res.properties = toNameMap(aProperties);
			return res;
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * @implNote runs on the worker executor
	 */
	private TableLoadResult loadFromUri(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties,
			TableLoadUiSupport aTlus) {
		try {
			TableLoadResult res = new TableLoadResult();
			IConnection con = getConnection();
			IDataTableManager dtm = con.getManager();
			res.table = dtm.getDataTableRef(aUri, aFileInfo, aProperties, aTlus.getLoadingListener());
			res.fileInfo = aFileInfo;
			res.properties = toNameMap(aProperties);
			return res;
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** Converts table-open property values to the name-keyed form persisted with a recent entry. */
	public static Map<String, String> toNameMap(Map<Property, String> aProperties) {
		if (aProperties == null || aProperties.isEmpty()) {
			return Map.of();
		}
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<Property, String> e : aProperties.entrySet()) {
			result.put(e.getKey().name(), e.getValue());
		}
		// Returned immutable so the stored recent entry cannot be changed later.
		return Map.copyOf(result);
	}

	/**
	 * Builds the property-value map for an open without any user dialog: a
	 * name-keyed preset value is used as-is, everything else falls back to the
	 * provider default. Properties without any value are omitted.
	 */
	public static Map<Property, String> matchProperties(List<Property> aProperties, Map<String, String> aPreset) {
		Map<Property, String> result = new HashMap<>();
		if (aProperties == null) {
			return result;
		}
		for (Property p : aProperties) {
			String v = (aPreset != null) ? aPreset.get(p.name()) : null;
			if (v == null) {
				v = p.defaultValue();
			}
			// Properties with neither preset nor default are left out rather than mapped to null.
			if (v != null) {
				result.put(p, v);
			}
		}
		return result;
	}

	/**
	 * @implNote runs on the worker executor
	 */
	private List<Property> fetchProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		IConnection con = getConnection();
		IDataTableManager dtm = con.getManager();
		return dtm.getProviderProperties(aUri, aFileInfo);
	}

	/** The provider properties of a library member. */
	private List<Property> fetchProviderProperties(ILibraryMemberRef aMember) {
		IDataTableManager dtm = aMember.getManager();
		return dtm.getProviderProperties(aMember, null);
	}

	private @Nullable Map<Property, String> showPropertyDialog(@Nullable List<Property> aProps) {
		if (aProps == null || aProps.isEmpty()) {
			// An empty map, not null, so callers proceed with the open; null means canceled.
			return Collections.emptyMap();
		}
		// When every property is global the dialog is skipped and defaults are taken.
		if (aProps.stream().allMatch(GlobalProperties::isGlobal)) {
			// only global properties: no dialog, take the defaults
			return matchProperties(aProps, Map.of());
		}
		IConnection con = getConnection();
		FileSystem fs = con.getPrimrayFileSystem();
		PropertyPanel propPanel = new PropertyPanel(aProps, fs);
		SimpleDialog sd = new SimpleDialog(this, propPanel, SimpleDialog.DialogOption.OK_CANCEL);
		sd.setTitle("Provider Properties");
		sd.lockAsMinimumSize();
		SimpleDialog.ResultOption result = sd.askUser();
		// Anything but OK, including closing the dialog, counts as canceled.
		if (result != SimpleDialog.ResultOption.OK) {
			return null; // canceled
		}
		return propPanel.getPropertyValues();
	}

	public void addTableInEditor(ILibraryMemberRef aLibMember) {
		// Don't open the same member twice: focus the existing editor table
		DataEditorView existing = getAllViews()
				.filter(DataEditorView.class::isInstance)
				.map(DataEditorView.class::cast)
				.filter(dev -> dev.getMember() != null
						&& java.util.Objects.equals(dev.getMember().getUri(), aLibMember.getUri()))
				.findFirst()
				.orElse(null);
		if (existing != null) {
			focusView(existing);
			return;
		}
		TrustOperation trust = TlsTrust.beginOperation(aLibMember.getUri());
		TableLoadUiSupport[] ui = new TableLoadUiSupport[1];
		try {
			statusField.setText(MSG_WILL_OPEN + aLibMember.getUri() + " in editor");
			long start = System.currentTimeMillis();
			TableLoadUiSupport tlus = new TableLoadUiSupport(this);
			ui[0] = tlus;
			tlus.setBlocked(true);
			tlus.setAbortable(true);
			AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> fetchProviderProperties(aLibMember), executor)
					.thenApplyAsync(props -> resolvePropertyValues(props, true), AWTExecutor.E)
					.thenApplyAsync(props -> {
						if (props == null) {
							return null; // dialog canceled
						}
						return loadFromMember(aLibMember, props, tlus);
					}, executor)
					.thenAcceptAsync(tlr -> {
						if (tlr != null) {
							handleEditableTableLoaded(tlr, start);
						}
						else {
							statusField.setText(MSG_OPEN_CANCELED);
						}
					}, AWTExecutor.E)
					.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
					.whenCompleteAsync((v, e) -> trust.closeAfter(tlus::close), AWTExecutor.E));
		}
		catch (Exception ex) {
			trust.closeAfter(() -> closeIfOpen(ui[0]));
			log.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
		}
	}

	private void handleEditableTableLoaded(TableLoadResult aTlr, long aStartTime) {
		try {
			// The loaded table is converted to an editable one on the EDT before the editor view
			// is created.
			IDataTableRef editable = aTlr.table.getManager().makeEditable(aTlr.table);
			DataEditorView dev = addTableInEditor(editable);
			dev.setMember(aTlr.member);
			long end = System.currentTimeMillis();
			statusField.setText("Opened " + aTlr.table.getName() + " in editor in " + (end - aStartTime) + "ms");
		}
		catch (Exception ex) {
			handleAsyncError(ex);
		}
	}

	public DataEditorView addTableInEditor(IDataTableRef aEditableRef) throws IOException {
		DataEditorView dev = new DataEditorView(aEditableRef);
		dev.getController().applyDisplayPreferences(AppConfig.get());
		Icon ico = dev.getViewIcon();
		DataTableMeta m = dev.getDataTableMeta();
		// The trailing asterisk marks editor tabs in the tab title.
		String name = m.getName() + " *";
		String label = "Editor — " + (m.getLabel() != null ? m.getLabel() : "");
		requireEditorContainer().addTab(name, ico, dev, label);
		requireEditorContainer().setSelectedComponent(dev);
		focusViewSoon(dev);
		return dev;
	}

	public TableView addTable(IDataTableRef aTable) throws IOException {
		// Built on the EDT; large tables may make this call slow.
		TableView vp = new TableView(aTable); //might take some time
		TableViewController ctrl = vp.getController();
		ctrl.applyDisplayPreferences(AppConfig.get());
		// One listener instance serves both selection models so either change updates the position
		// field.
		ListSelectionListener lsl = e -> tableSelectionChanged(ctrl);
		ctrl.getRowSelectionModel().addListSelectionListener(lsl);
		ctrl.getColumnSelectionModel().addListSelectionListener(lsl);
		Icon ico = vp.getViewIcon();
		DataTableMeta m = vp.getDataTableMeta();
		String name = m.getName();
		String label = m.getLabel();
		requireEditorContainer().addTab(name, ico, vp, label);
		requireEditorContainer().setSelectedComponent(vp);
		installTabBadges(vp);
		focusViewSoon(vp);
		return vp;
	}

	/** Shows the tab badge of the view and keeps it current on view state changes. */
	private void installTabBadges(TableView aView) {
		updateTabBadges(aView);
		// The badge follows "viewState" property changes of the view.
		aView.addPropertyChangeListener("viewState", e -> updateTabBadges(aView));
	}

	/**
	 * Sets the badge icon of {@code aView} on its tab in every container.
	 */
	public void updateTabBadges(TableView aView) {
		Icon ico = TabBadges.iconFor(aView);
		getContainers().forEach(c -> {
			int idx = c.indexOfComponent(aView);
			if (idx >= 0) {
				c.setIconAt(idx, ico);
			}
		});
	}

	/**
	 * The first open table view of {@code aMember}, matched by member URI;
	 * report table views never match.
	 */
	public @Nullable TableView findOpenMemberView(@Nullable ILibraryMemberRef aMember) {
		if (aMember == null || aMember.getUri() == null) {
			return null;
		}
		String targetUri = Objects.requireNonNull(aMember.getUri());
		return getAllTableViews()
				.filter(tv -> !(tv instanceof ReportTableView))
				.filter(tv -> tv.getMember() != null && targetUri.equals(tv.getMember().getUri()))
				.findFirst()
				.orElse(null);
	}

	/**
	 * The view {@link #revealMember} would activate for {@code aMember}: the
	 * most recently focused open view whose member carries the URI — report
	 * and compare views never qualify. A null or URI-less member resolves to
	 * none.
	 */
	public @Nullable TableView findMemberViewToReveal(@Nullable ILibraryMemberRef aMember) {
		String uri = (aMember != null) ? aMember.getUri() : null;
		if (uri == null) {
			return null;
		}
		WindowRegistry reg = WindowRegistry.get();
		TableView best = null;
		// Starts below any valid focus order so the first matching view is chosen even with order
		// 0.
		long bestOrder = -1;
		for (TableView tv : getAllTableViews().toList()) {
			if (tv instanceof ReportTableView || tv instanceof CompareTableView) {
				continue;
			}
			ILibraryMemberRef m = tv.getMember();
			if (m != null && uri.equals(m.getUri())) {
				long order = reg.focusOrderOf(tv);
				if (order > bestOrder) {
					best = tv;
					bestOrder = order;
				}
			}
		}
		return best;
	}

	/**
	 * Reveals the table of {@code aMember}: focuses the open view found by
	 * {@link #findMemberViewToReveal} and reveals {@code aColumns} in it;
	 * otherwise opens the member through
	 * {@link #addTable(ILibraryMemberRef, java.util.function.Consumer, boolean)}
	 * and reveals the columns in the new view.
	 */
	public void revealMember(ILibraryMemberRef aMember, List<String> aColumns, boolean aPreferDefaults) {
		// Copied so the deferred reveal uses the columns as they were at the call.
		List<String> columns = List.copyOf(aColumns);
		TableView open = findMemberViewToReveal(aMember);
		if (open != null) {
			focusView(open);
			// Called after focusing because a maximized layout can keep the focused view's region
			// at zero weight.
			revealHost(open); // restores a maximized layout that hides the view
			if (!columns.isEmpty()) {
				open.getController().revealColumns(columns);
			}
			focusViewSoon(open);
		}
		else {
			addTable(aMember, tv -> {
				revealHost(tv);
				if (!columns.isEmpty()) {
					// once the new view is realized
					SwingUtilities.invokeLater(() -> tv.getController().revealColumns(columns));
				}
			}, aPreferDefaults);
		}
	}

	/**
	 * Selects {@code aView}'s member node in the Libraries tree, reveals the
	 * Libraries view, and reports the outcome in the status bar. A view not
	 * opened from a library gets the not-applicable reason as status.
	 */
	public void selectInLibraries(@Nullable TableView aView) {
		String reason = selectInLibrariesReason(aView);
		if (reason == null && aView != null) {
			// Non-null because a null reason guarantees a member and a library node.
			ILibraryMemberRef member = java.util.Objects.requireNonNull(aView.getMember());
			LibraryViewController lvc = libView.getController();
			CachingNode libNode = java.util.Objects.requireNonNull(libraryNodeOf(aView, member));
			revealLibraryView();
			String lib = (libNode.getBean() instanceof IDataTableLibraryRef l) ? l.getName() : String.valueOf(libNode.getBean());
			AsyncSupport.fireAndForget(lvc.selectMemberNode(libNode, member)
					.thenAccept(result -> setStatusText(switch (result) {
						case SELECTED -> "Selected " + member.getName() + " in the Libraries view.";
						case GONE -> member.getName() + " is no longer in library " + lib;
						case LISTING_FAILED -> "The members of library " + lib + " could not be listed; " + member.getName() + " was not selected.";
						case MOVED_ON -> member.getName() + " was not selected in the Libraries view: the selection or the focus moved on while library " + lib + " was listed.";
						case NOT_SHOWN -> member.getName() + " could not be shown in the Libraries view.";
					})));
			return;
		}
		setStatusText(reason != null ? reason : MSG_NOT_FROM_LIBRARY);
	}

	/**
	 * Why {@link #selectInLibraries} is not applicable for {@code aView}, or
	 * {@code null} when it is.
	 */
	public @Nullable String selectInLibrariesReason(@Nullable TableView aView) {
		ILibraryMemberRef member = (aView != null) ? aView.getMember() : null;
		if (aView == null || member == null) {
			return MSG_NOT_FROM_LIBRARY;
		}
		if (libraryNodeOf(aView, member) == null) {
			// A view with a library URI whose node is gone means the library was closed; without a
			// URI the library could not be determined.
			return (aView.getLibraryUri() != null) ? MSG_LIBRARY_NOT_OPEN : MSG_LIBRARY_UNKNOWN;
		}
		return null;
	}

	/**
	 * The library node hosting {@code aView}'s member: the node of the view's
	 * library URI if it has one, otherwise the library node listing the
	 * member.
	 */
	private @Nullable CachingNode libraryNodeOf(TableView aView, ILibraryMemberRef aMember) {
		LibraryViewController lvc = libView.getController();
		String libraryUri = aView.getLibraryUri();
		return (libraryUri != null) ? lvc.findLibraryNode(libraryUri) : lvc.findLibraryNodeListing(aMember.getUri());
	}

	/**
	 * Shows the Libraries view and restores a maximized layout that hides it.
	 */
	private void revealLibraryView() {
		WindowRegistry.get().showSingleton(libView.viewKind());
		revealHost(libView);
	}

	/**
	 * Restores a maximized layout when it hides the container hosting
	 * {@code aView}; uses the manager of the hosting window, falling back to
	 * this pane's manager.
	 */
	void revealHost(AbstractView aView) {
		RegionManager mgr = WindowRegistry.get().findWindowHosting(aView)
				.map(ViewerWindow::getRegionManager)
				.orElse(regionManager);
		if (mgr == null) {
			return;
		}
		UiViewContainer host = mgr.findContainerFor(aView);
		// Only a maximize that collapses the host, i.e. leaf weight at or below zero, is undone; a
		// maximized host keeps its layout.
		if (mgr.isMaximized() && host != null && mgr.getSplitPane().getLeafWeight(host) <= 0) {
			mgr.restoreFromMaximize();
		}
	}

	/**
	 * A "Select in Libraries" menu item for {@code aView}'s context menu, with
	 * the action's name, icon and accelerator; enablement and tooltip come
	 * from {@link #bindToView}. The listener carries the target view.
	 */
	public JMenuItem createSelectInLibrariesItem(@Nullable TableView aView) {
		Action a = getAction(ACTION_SELECT_IN_LIBRARIES);
		JMenuItem item = new JMenuItem(String.valueOf(a.getValue(Action.NAME)));
		if (a.getValue(Action.SMALL_ICON) instanceof Icon ico) {
			item.setIcon(ico);
		}
		if (a.getValue(Action.ACCELERATOR_KEY) instanceof KeyStroke ks) {
			item.setAccelerator(ks);
		}
		item.setName(ACTION_SELECT_IN_LIBRARIES);
		item.addActionListener(e -> selectInLibraries(aView));
		bindToView(item, a, aView);
		return item;
	}

	/**
	 * Binds a context-menu item to its view: an action carrying an
	 * applicability rule is evaluated for the given view; the item is enabled
	 * only if the action's features are supported and the rule applies, and
	 * the rule's reason becomes the tooltip.
	 */
	public void bindToView(JMenuItem aItem, Action aAction, @Nullable TableView aView) {
		// Actions without an applicability rule leave the item enabled and its tooltip unchanged.
		if (aAction.getValue("ralsania.applicability") instanceof Applicability rule) {
			// Evaluated for the given view, not the current selection, so each tab's menu reflects
			// its own table.
			String reason = Rules.evaluate(rule, ActionContext.of(this, aView, false));
			aItem.setEnabled(FeatureGate.isSupported(aAction) && reason == null);
			if (reason != null) {
				aItem.setToolTipText(reason);
			}
		}
	}

	/**
	 * Focuses the given view — in any window — by selecting its top-level
	 * tab and bringing the window to the front.
	 */
	public void focusView(AbstractView aView) {
		if (aView == null) {
			return;
		}
		AbstractView top = topLevelViewOf(aView);
		// Windows are checked in registry order; the first one hosting the top view is used. A
		// view hosted by no window is not focused.
		for (ViewerWindow w : WindowRegistry.get().allWindows()) {
			RegionManager mgr = w.getRegionManager();
			if (mgr == null) {
				continue;
			}
			UiViewContainer host = mgr.findContainerFor(top);
			if (host == null) {
				continue;
			}
			host.setSelectedComponent(top);
			// inside a multi-table container show the exact table
			if (top != aView && top instanceof TableViewContainer c && aView instanceof TableView tv) {
				c.showTableView(tv);
			}
			JFrame frame = w.getFrame();
			if (frame != null) {
				frame.toFront();
			}
			return;
		}
	}

	/**
	 * Focuses the given table; an alias of {@link #focusView}.
	 */
	public void focusTable(TableView aView) {
		focusView(aView);
	}

	/**
	 * Requests the focus for a freshly added view one event-loop turn later,
	 * so the component is realized in its container; a view showing a table
	 * focuses that table.
	 */
	private static void focusViewSoon(AbstractView aView) {
		if (aView == null) {
			return;
		}
		// Deferred so the view is realized before focus is requested; focusing earlier would be
		// ignored.
		SwingUtilities.invokeLater(() -> {
			TableView tv = visibleTableView(aView);
			if (tv != null) {
				tv.getController().requestTableFocus();
			}
			else {
				aView.requestFocusInWindow();
			}
		});
	}

	/**
	 * Marks every open report view bound to {@code aLibrary} as
	 * library-closed.
	 */
	public void markReportViewsClosedForLibrary(IDataTableLibraryRef aLibrary) {
		if (aLibrary == null) {
			return;
		}
		reportViews()
				.filter(rv -> sameLibrary(rv.getLibraryRef(), aLibrary))
				.forEach(ValidationReportView::markLibraryClosed);
	}

	private java.util.stream.Stream<ValidationReportView> reportViews() {
		return getAllViews()
				.filter(ValidationReportView.class::isInstance)
				.map(ValidationReportView.class::cast);
	}

	/**
	 * The number of open report views holding {@code aLibrary}; reports whose
	 * library was marked closed do not count.
	 */
	public long countReportViewsForLibrary(IDataTableLibraryRef aLibrary) {
		// Reports already marked library-closed do not count, so a closed library's reports do not
		// keep it held.
		return reportViews().filter(rv -> holdsLibrary(rv.getLibraryRef(), rv.isLibraryClosed(), aLibrary)).count();
	}

	/**
	 * Whether a report view holds {@code aLibrary}: its library is not marked
	 * closed and is the same library.
	 */
	static boolean holdsLibrary(@Nullable IDataTableLibraryRef aViewLibrary, boolean aViewLibraryClosed, IDataTableLibraryRef aLibrary) {
		return !aViewLibraryClosed && sameLibrary(aViewLibrary, aLibrary);
	}

	/** Focuses an open report view for {@code aLibrary} and returns it, or {@code null} without one. */
	public @Nullable ValidationReportView focusExistingReportView(IDataTableLibraryRef aLibrary) {
		ValidationReportView found = reportViews()
				.filter(rv -> holdsLibrary(rv.getLibraryRef(), rv.isLibraryClosed(), aLibrary))
				.findFirst().orElse(null);
		if (found != null) {
			focusView(found);
		}
		return found;
	}

	/**
	 * Closes every open report view holding {@code aLibrary}, in any window.
	 * Returns the number of closed report views.
	 */
	public int closeReportViewsForLibrary(IDataTableLibraryRef aLibrary) {
		List<ValidationReportView> stale = reportViews()
				.filter(rv -> holdsLibrary(rv.getLibraryRef(), rv.isLibraryClosed(), aLibrary))
				.toList();
		int closed = 0;
		for (ValidationReportView rv : stale) {
			// Each view closes in the first window hosting it; a view hosted by none is not
			// counted.
			for (ViewerWindow w : WindowRegistry.get().allWindows()) {
				RegionManager mgr = w.getRegionManager();
				UiViewContainer host = (mgr != null) ? mgr.findContainerFor(rv) : null;
				if (host != null) {
					host.closeView(rv);
					closed++;
					break;
				}
			}
		}
		return closed;
	}

	/** Adds a chart view as a tab of the EDITOR region and focuses it. */
	public ChartView addChartView(ChartView aChartView) {
		// the tab title names the chart type and the source table
		IDataTableRef chartSourceRef = aChartView.getSourceRef();
		String resolvedSrcName = (chartSourceRef != null) ? chartSourceRef.getName() : null;
		String srcName = (resolvedSrcName != null) ? resolvedSrcName : "";
		String typeName = (aChartView.getChartType() != null) ? aChartView.getChartType().getName() : "Chart";
		String title = typeName + (srcName.isEmpty() ? "" : " — " + srcName);
		Icon icon = IconRegistry.getInstance().getIconForName(aChartView.getChartType() != null ? aChartView.getChartType().getIconName() : "chart");
		requireEditorContainer().addTab(title, icon, aChartView, title);
		requireEditorContainer().setSelectedComponent(aChartView);
		focusViewSoon(aChartView);
		return aChartView;
	}

	/** The last focused view if it is a chart view, or null. */
	public @Nullable ChartView focusedChartView() {
		return WindowRegistry.get().getLastFocusedView()
				.filter(ChartView.class::isInstance)
				.map(ChartView.class::cast)
				.orElse(null);
	}

	/**
	 * Opens a validation-report view for a library and focuses it; the view
	 * can select the library's node in the Libraries view.
	 */
	public ValidationReportView addReportView(ReportViewParts aParts) {
		try {
			ValidationReportView vp = new ValidationReportView(aParts, lib -> getLibView().getController().selectLibraryNode(lib));
			vp.tableViews().forEach(tv -> {
				TableViewController ctrl = tv.getController();
				ctrl.applyDisplayPreferences(AppConfig.get());
				ListSelectionListener lsl = e -> tableSelectionChanged(ctrl);
				ctrl.getRowSelectionModel().addListSelectionListener(lsl);
				ctrl.getColumnSelectionModel().addListSelectionListener(lsl);
			});
			String title = vp.getViewTitle();
			requireEditorContainer().addTab(title, vp.getIcon(), vp, "Validation report of " + aParts.library().getName());
			requireEditorContainer().setSelectedComponent(vp);
			focusViewSoon(vp);
			return vp;
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** Opens a compare result table as a compare-view tab and focuses it. */
	public CompareTableView addCompareTable(IDataTableRef aCompareTable, CompareConfig aConfig) {
		try {
			CompareTableView vp = new CompareTableView(aCompareTable, aConfig);
			TableViewController ctrl = vp.getController();
			ctrl.applyDisplayPreferences(AppConfig.get());
			ListSelectionListener lsl = e -> tableSelectionChanged(ctrl);
			ctrl.getRowSelectionModel().addListSelectionListener(lsl);
			ctrl.getColumnSelectionModel().addListSelectionListener(lsl);
			DataTableMeta m = vp.getDataTableMeta();
			String name = m.getName();
			String label = m.getLabel();
			requireEditorContainer().addTab(name, vp.getViewIcon(), vp, label);
			requireEditorContainer().setSelectedComponent(vp);
			focusViewSoon(vp);
			return vp;
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Identity-or-URI library match: the same instance, or two instances with
	 * the same non-null URI.
	 */
	private static boolean sameLibrary(@Nullable IDataTableLibraryRef a, @Nullable IDataTableLibraryRef b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		String uriA = a.getUri();
		String uriB = b.getUri();
		// Two instances without a URI are never the same library.
		return uriA != null && uriA.equals(uriB);
	}

	/**
	 * Opens an empty SQL table view against {@code aLibrary} and focuses it.
	 */
	public TableView addEmptySqlTable(IDataTableLibraryRef aLibrary) {
		TableView vp = TableView.emptySqlView(aLibrary);
		TableViewController ctrl = vp.getController();
		ctrl.applyDisplayPreferences(AppConfig.get());
		ListSelectionListener lsl = e -> tableSelectionChanged(ctrl);
		ctrl.getRowSelectionModel().addListSelectionListener(lsl);
		ctrl.getColumnSelectionModel().addListSelectionListener(lsl);
		String title = "SQL — " + aLibrary.getName();
		requireEditorContainer().addTab(title, IconRegistry.getInstance().getIconForName("sqlQuery"), vp,
				"SQL workbench against " + aLibrary.getName());
		requireEditorContainer().setSelectedComponent(vp);
		focusViewSoon(vp);
		return vp;
	}

	/**
	 * Shows {@code aText} in the status bar with a timestamp prefix
	 * ({@code yyyy-MM-dd HH:mm:ss: text}).
	 *
	 * @param aText the message; {@code null} renders as the literal {@code "null"}.
	 */
	public void setStatusText(@Nullable String aText) {
		setStatusText(NotificationSeverity.INFO, aText);
	}

	/**
	 * Shows {@code aText} in the status bar, prefixed with the local-time
	 * timestamp.
	 *
	 * @param aSeverity the severity of the message; not used for the display
	 * @param aText the message; {@code null} renders as the literal {@code "null"}
	 */
	public void setStatusText(NotificationSeverity aSeverity, @Nullable String aText) {
		// Uses the system default zone, e.g. "2024-01-05 14:03:09: Opened".
		String timestamp = LocalDateTime.now(ZoneId.systemDefault()).format(STATUS_TS_FMT);
		statusField.setText(timestamp + ": " + aText);
	}

	private void tableSelectionChanged(TableViewController aCtrl) {
		ListSelectionModel csm = aCtrl.getColumnSelectionModel();
		ListSelectionModel rsm = aCtrl.getRowSelectionModel();
		// The product counts cells in the bounding selection, e.g. 3 columns by 4 rows gives 12,
		// even if the selection is not contiguous.
		int count = csm.getSelectedItemsCount() * rsm.getSelectedItemsCount();
		if (count == 0) {
			positionField.setText("[ ]");
		}
		else {
			// Indices are shown one-based; the text lists column then row for each corner.
			int colMin = csm.getMinSelectionIndex() + 1;
			int colMax = csm.getMaxSelectionIndex() + 1;
			int rowMin = rsm.getMinSelectionIndex() + 1;
			int rowMax = rsm.getMaxSelectionIndex() + 1;

			positionField.setText("%d cells from [%d:%d] to [%d:%d]".formatted(count, colMin, rowMin, colMax, rowMax));
		}

	}

	public @Nullable TableView getSelectedTableView() {
		// the last focused view decides: a table view, or the visible table
		// of a table view container
		AbstractView selected = WindowRegistry.get().getLastFocusedView().orElse(null);
		if (selected instanceof TableView tv) {
			return tv;
		}
		if (selected instanceof TableViewContainer c) {
			return c.visibleTableView();
		}
		// focus elsewhere (menu bar, tree): the last focused table view
		return WindowRegistry.get().getLastFocusedTableView().orElse(null);
	}

	/**
	 * The {@value #META_KEY_DATASET_SIZE} metadata of {@code aMeta} as a size
	 * in bytes, or {@code null} when absent, not a number or negative.
	 */
	private static @Nullable Long datasetSizeOf(DataTableMeta aMeta) {
		Object raw = aMeta.getMetaData(META_KEY_DATASET_SIZE);
		if (raw instanceof Number n) {
			long size = n.longValue();
			// A negative size is treated as unknown rather than displayed.
			return size >= 0 ? size : null;
		}
		return null;
	}

	/** Single point to show unexpected async errors */
	private @Nullable Void handleAsyncError(Throwable ex) {
		return handleAsyncError(ex, null, null, null);
	}

	/**
	 * Handles a failed open: the extensions may claim the error (and get the
	 * retry and final actions); otherwise it is reported and
	 * {@code aOnFinal} runs.
	 *
	 * @param ex the failure
	 * @param aRetry the action that repeats the open; may be {@code null}
	 * @param aOnFinal run after the error was reported; may be {@code null}
	 * @param aUri the address being opened, so a database source can offer to sign in again; may be {@code null}
	 */
	private @Nullable Void handleAsyncError(Throwable ex, @Nullable Runnable aRetry, @Nullable Runnable aOnFinal,
			@Nullable String aUri) {
		// An extension that claims the error takes over reporting, the retry and the final action;
		// nothing is reported here then.
		if (extensions.handleOpenError(this, null, ex, aUri, aRetry, aOnFinal)) {
			return null;
		}
		try {
			report(ex);
		}
		finally {
			// The final action runs even if reporting throws.
			if (aOnFinal != null) {
				aOnFinal.run();
			}
		}
		return null;
	}

	/** The report of an open failure: the log record, the status line and one user notice. */
	private void report(Throwable ex) {
		// Unwraps one level so a CompletionException shows the real failure.
		Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
		log.log(System.Logger.Level.ERROR, cause.getMessage(), cause);
		// getMessage may be null; the class name from toString is shown instead.
		String causeMsg = (cause.getMessage() != null) ? cause.getMessage() : cause.toString(); // toString never returns null
		setStatusText(causeMsg);
		Notification n = Notification.builder()
				.severity(NotificationSeverity.ERROR)
				.title("Error in open Table")
				.text(causeMsg)
				.exception(cause)
				.build();
		NotificationManager.getInstance().show(n);
	}

	/**
	 * The row count of {@code aMeta} for a status message, or
	 * {@code "not yet counted"} while the count is negative (unknown).
	 */
	private static Object rowsForStatus(DataTableMeta aMeta) {
		// A negative count means not yet counted, so the text replaces the number.
		return aMeta.getRowCount() < 0 ? "not yet counted" : aMeta.getRowCount();
	}

	/**
	 * Shows an opened table; runs on the EDT.
	 *
	 * @param tlr the load result
	 * @param aStartTime the start time of the open
	 */
	private TableView handleTableLoaded(TableLoadResult tlr, long aStartTime) {
		try {
			IDataTableRef t = tlr.table;
			DataTableMeta m = t.getMetaData();
			long end = System.currentTimeMillis();
			String time = ToolTipBuilder.buildTimeString(end - aStartTime);
			Long bytes = datasetSizeOf(m);
			String msg = (bytes == null)
					? MessageFormat.format("\"{0}\" (columns={1} rows={2}) opened in {3}.", t.getUri(), m.getColumnCount(), rowsForStatus(m), time)
					: MessageFormat.format("\"{0}\" (columns={2} rows={3} size={1}) opened in {4}.", t.getUri(), ToolTipBuilder.buildSizeString(bytes, false), m.getColumnCount(), rowsForStatus(m), time);
			TableView tv = addTable(t);
			tv.setMember(tlr.member);
			if (tlr.member != null) {
				// remember how the member was opened, for reloads
				LibraryView lv = this.libView;
				// Without a library view, reload options keep only the member properties.
				tv.setReloadOptions(lv != null ? lv.getController().reloadOptionsFor(tlr.libraryUri, tlr.memberProperties)
						: new ReloadOptions(null, Map.of(), tlr.memberProperties));
			}
			DatabaseSupportUi.noteSnapshot(this, m, t.getUri());
			if (tlr.report != null) {
				tv.getController().addFindings(tlr.report);
			}
			// apply the prepared stored settings to the opened view
			StoredSettingsOpen.finish(this, tv, tlr.stored);
			// library members get no recent-file or path-history entry
			if (tlr.member == null && t.getUri() != null) {
				addRecentFile(t.getUri(), t.getName(), FileType.TABLE, tlr.fileInfo, tlr.properties);
				addPathHistoryEntry(t.getUri(), t.getName(), tlr.fileInfo, FileType.TABLE);
			}
			setStatusText(msg);
			return tv;
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Mutable carrier filled on the worker thread and read on the EDT; each stage hands it on
	 * through the future chain.
	 */
	private static final class TableLoadResult {

		IDataTableRef table;

		/**
		 * The prepared stored settings, applied by
		 * {@link StoredSettingsOpen#finish} once the view exists
		 */
		StoredSettingsOpen.@Nullable Prepared stored;

		/** The findings of the member, or null */
		@Nullable MemberFindingReport report;

		/** The opened library member; {@code null} for URI opens */
		@Nullable ILibraryMemberRef member;

		/** For URI-based opens */
		@Nullable FileInfo fileInfo;

		/** Provider properties with which the member was opened */
		Map<Property, String> memberProperties = Map.of();

		/** The library's URI for member opens */
		@Nullable String libraryUri;

		/** Open-time properties, keyed by name, for the recent-file entry */
		@Nullable Map<String, String> properties;

	}

}
