/*
 * Controller behind the library tree panel. It turns the tree's selected row into a library,
 * member or column, and from there opens libraries (from a file, a folder or a URI), opens members
 * and formats, attaches and shows validation reports, runs conformance checks, locks, unlocks,
 * renames and removes libraries. Slow manager calls run on the root pane's executor inside
 * CompletableFuture chains, and steps that touch Swing hop back to AWTExecutor.E. Each chain sends
 * its failures to handleAsyncError. The state these methods share is the view, its LibraryTree and
 * that tree's model, which async steps refresh once work finishes.
 */
package net.ralsania.dataviewer.ui.libview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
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
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractViewController;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.filechooser.NioPathFilter;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.support.UpdateViewUiSupport;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.UriPickerField;

import org.jspecify.annotations.Nullable;

/**
 * Tree-selection actions for a LibraryView. Public methods are meant to be called on the EDT
 * because they read and change Swing state directly.
 */
public class LibraryViewController extends AbstractViewController<LibraryView> {

	/**
	 * Uses System.Logger, so log messages with {0} placeholders, such as MSG_USER_SELECTED_FILE,
	 * are formatted by the logging backend.
	 */
	private static final System.Logger LOGGER = System.getLogger(LibraryViewController.class.getName());
	/**
	 * Message texts reused by several handlers, so their notifications and status lines stay
	 * identical.
	 */
	private static final String MSG_NO_LIBRARY_SELECTED = "No library selected!";
	private static final String MSG_NOT_POSSIBLE = "Not possible!";
	private static final String MSG_NO_DEFINE_LIBRARY = "The selected library is not a define.xml library.";
	private static final String MSG_USER_SELECTED_FILE = "User selected file \"{0}\".";
	private static final String MSG_OPEN_LIBRARY_FAILED = "Open Library Failed";
	private static final String MSG_NO_FILE_SELECTED = "No file selected!";
	private static final String MSG_NO_DATASET_SELECTED = "No data set selected in the library tree.";

	public LibraryViewController(LibraryView aView) {
		super(aView);
	}

	public LibraryTree getLibraryTree() {
		return view.getTree();
	}

	/**
	 * Walks from the selected node up through its ancestors and returns the first bean that is a
	 * library reference. A column selected under a member under a library therefore yields that
	 * library.
	 */
	public @Nullable IDataTableLibraryRef getSelectedLibrary() {
		LibraryTree tree = getLibraryTree();
		// If no row is selected, the row gives no path, the loop never runs and the method returns
		// null.
		int row = tree.getSelectedRow();
		TreePath path = tree.getPathForRow(row);
		while (path != null) {
			Object lpc = ((CachingNode) path.getLastPathComponent()).getBean();
			if (lpc instanceof IDataTableLibraryRef) {
				return (IDataTableLibraryRef) lpc;
			}
			path = path.getParentPath();
		}
		return null;
	}

	/**
	 * Strict variant: only the selected node itself counts, so a selected column or library gives
	 * null.
	 */
	public @Nullable ILibraryMemberRef getSelectedLibraryMember() {
		return getSelectedLibraryMember(false);
	}

	/**
	 * With aSupportChilds false, the first node whose bean is not a member ends the search with
	 * null. With true, the walk continues to the parents, so a selected column resolves to the
	 * data set that holds it.
	 */
	public @Nullable ILibraryMemberRef getSelectedLibraryMember(boolean aSupportChilds) {
		LibraryTree tree = getLibraryTree();
		int row = tree.getSelectedRow();
		TreePath path = tree.getPathForRow(row);
		while (path != null) {
			Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
			if (bean instanceof ILibraryMemberRef) {
				return (ILibraryMemberRef) bean;
			} else {
				// Returning here keeps the strict variant from climbing to a parent member.
				if (!aSupportChilds) {
					return null;
				}
			}
			path = path.getParentPath();
		}
		return null;
	}

	/**
	 * Unlike the library and member lookups, this checks only the selected node and never its
	 * ancestors.
	 */
	public @Nullable DataTableColumnMeta getSelectedColumn() {
		LibraryTree tree = getLibraryTree();
		int row = tree.getSelectedRow();
		TreePath path = tree.getPathForRow(row);
		if (path == null) {
			return null;
		}
		Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
		if (bean instanceof DataTableColumnMeta) {
			return (DataTableColumnMeta) bean;
		}
		return null;
	}

	/**
	 * Resolves the member strictly, so a selected column or library is reported as "no data set
	 * selected".
	 */
	public void openSelectedTableInEditor() {
		ILibraryMemberRef member = getSelectedLibraryMember();
		if (member == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open in Editor failed", MSG_NO_DATASET_SELECTED);
			return;
		}
		getViewerRootPane().addTableInEditor(member);
	}

	/**
	 * The two open variants differ only in the boolean passed to addTable; this one passes true.
	 */
	public void openSelectedMember() {
		ILibraryMemberRef member = getSelectedLibraryMember();
		if (member == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open failed", MSG_NO_DATASET_SELECTED);
			return;
		}
		// The null second argument and the boolean are handed to addTable as they are; their
		// effect lies in ViewerRootPane.
		getViewerRootPane().addTable(member, null, true);
	}

	/**
	 * Same as openSelectedMember except that false is passed to addTable.
	 */
	public void openSelectedMemberWithProperties() {
		ILibraryMemberRef member = getSelectedLibraryMember();
		if (member == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open failed", MSG_NO_DATASET_SELECTED);
			return;
		}
		getViewerRootPane().addTable(member, null, false);
	}

	/**
	 * Asks the user for a URI and an optional library type, then hands both to the app
	 * controller's openURI. Cancel or an empty URI only sets the status text.
	 */
	public void openLibraryFromURL() {
		LOGGER.log(Level.INFO, "Received request to open a library from URL.");
		ViewerRootPaneController appCtl = getAppController();
		// Called before any dialog is built, so a busy application stops the request before the
		// user is prompted.
		appCtl.ensureNotBusy();
		UriPickerField picker = new UriPickerField("URI:", true);
		IConnection con = ViewerRootPane.getConnection();
		IDataTableManager dtm = con.getManager();
		List<FileInfo> fis = dtm.getSupportedDataLibraryInfos();
		// The combined FileInfo is put first in the picker list and preselected, so the default
		// choice covers all supported library types at once.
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
		FileInfo fi = picker.getSelectedFileInfo();
		// The combined entry is only a pick-list choice; it is replaced by null so openURI never
		// receives it as a real library type.
		if (fi == combined) {
			fi = null;
		}
		try {
			// Any exception from openURI is logged, shown as a notification and copied to the
			// status line. It is not rethrown.
			appCtl.openURI(uri, FileType.LIBRARY, fi);
		} catch (Exception ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_OPEN_LIBRARY_FAILED, ex.getMessage(), ex);
			setStatusText(ex.getMessage());
		}
	}

	/**
	 * Opens one library file. The library type comes from the chosen filter first, then from the
	 * file name. If neither yields a type, the user is told to pick a file type and nothing is
	 * opened.
	 */
	public void openLibraryFile() {
		LOGGER.log(Level.INFO, "Received request to open a library file");
		ViewerRootPaneController appCtl = getAppController();
		appCtl.ensureNotBusy();
		try {
			IConnection con = ViewerRootPane.getConnection();
			IDataTableManager dtm = con.getManager();
			List<FileInfo> fis = dtm.getSupportedDataLibraryInfos();
			FileSystem fs = con.getPrimrayFileSystem();
			NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
			// Starts the chooser in the directory remembered for this file system, if there is
			// one.
			Path curDir = appCtl.getCurrentDirectory(fs);
			if (curDir != null) {
				fch.navigateTo(curDir);
			}
			int res = fch.showOpenDialog(view);
			if (res != JFileChooser.APPROVE_OPTION) {
				LOGGER.log(Level.INFO, "User canceled file open action.");
				return;
			}
			Path f = fch.getSelectedPath();
			if (f == null) {
				LOGGER.log(Level.ERROR, MSG_NO_FILE_SELECTED);
				return;
			}
			LOGGER.log(Level.INFO, MSG_USER_SELECTED_FILE, f.toAbsolutePath().toString());
			appCtl.setCurrentDirectory(fch.getCurrentDirectory());
			// A filter that is a NioPathFilter carries the FileInfo of one library type. Any other
			// filter gives null here and falls through to the lookup by file name.
			FileInfo fi = (fch.getSelectedFilter() instanceof NioPathFilter npf) ? npf.getFileInfo() : null;
			if (fi == null) {
				fi = FileInfo.findByFileName(f.getFileName().toString(), fis);
			}
			// Reached only when neither the filter nor the name matched one of the supported types
			// in fis.
			if (fi == null) {
				String msg = "Cannot determine library type for \"" + f.getFileName() + "\". Please choose a File Type explicitly.";
				LOGGER.log(Level.WARNING, msg);
				setStatusText(msg);
				NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_OPEN_LIBRARY_FAILED, msg, null);
				return;
			}
			// The asynchronous openLibrary takes over from here. Errors raised later in its chain
			// go to handleAsyncError, not to this catch.
			openLibrary(f.toUri(), fi);
		} catch (Exception ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_OPEN_LIBRARY_FAILED, ex.getMessage(), ex);
			setStatusText("ERROR: " + ex.getMessage());
		}
	}

	/**
	 * Opens a directory as a library. The chooser gets no file-type list and is set to directories
	 * only, and no FileInfo is passed on.
	 */
	public void openFolderLibrary() {
		LOGGER.log(Level.INFO, "Received request to open a folder library");
		ViewerRootPaneController appCtl = getAppController();
		try {
			// ensureNotBusy is inside the try here, so anything it throws is reported through the
			// notification below.
			appCtl.ensureNotBusy();
			IConnection con = ViewerRootPane.getConnection();
			FileSystem fs = con.getPrimrayFileSystem();
			NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, null, new DefaultIconProvider());
			Path curDir = appCtl.getCurrentDirectory(fs);
			if (curDir != null) {
				fch.navigateTo(curDir);
			}
			// Set after navigateTo and before the dialog is shown, so only directories can be
			// approved.
			fch.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
			int res = fch.showOpenDialog(view);
			if (res != JFileChooser.APPROVE_OPTION) {
				LOGGER.log(Level.INFO, "User canceled open action.");
				setStatusText("User canceled.");
				return;
			}
			Path f = fch.getSelectedPath();
			if (f == null) {
				LOGGER.log(Level.ERROR, MSG_NO_FILE_SELECTED);
				return;
			}
			LOGGER.log(Level.INFO, MSG_USER_SELECTED_FILE, f.toAbsolutePath().toString());
			curDir = fch.getCurrentDirectory();
			appCtl.setCurrentDirectory(curDir);
			// The null FileInfo leaves the choice of library provider to the manager.
			openLibrary(f.toUri(), null);
		} catch (Exception ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Open Folder Failed", ex.getMessage(), ex);
			setStatusText("ERROR: " + ex.getMessage());
		}
	}

	/**
	 * Delegates to the manager of the current connection without opening anything.
	 */
	public boolean isSupportedAsLibrary(URI aUri, FileInfo aFileInfo) {
		IConnection con = ViewerRootPane.getConnection();
		IDataTableManager dtm = con.getManager();
		return dtm.isSupportedAsLibrary(aUri, aFileInfo);
	}

	/**
	 * Convenience overloads that fill the missing trailing arguments with null.
	 */
	public void openLibrary(URI aUri, @Nullable FileInfo aFileInfo) {
		openLibrary(aUri, aFileInfo, null);
	}

	public void openLibrary(URI aUri, @Nullable FileInfo aFileInfo, @Nullable Map<String, String> aPresetProperties) {
		openLibrary(aUri, aFileInfo, aPresetProperties, null);
	}

	/**
	 * Like {@link #openLibrary(URI, FileInfo, Map)} but with an optional
	 * {@code aLibName} that is offered as the initial value of the
	 * "Library Name" property in the properties dialog. It is not used
	 * when {@code aPresetProperties} is given.
	 */
	public void openLibrary(URI aUri, @Nullable FileInfo aFileInfo, @Nullable Map<String, String> aPresetProperties, @Nullable String aLibName) {
		// The UI is blocked and cannot be aborted while the chain runs. The whenComplete step at
		// the end unblocks it and closes the support object, whether the chain succeeded, was
		// canceled or failed.
		ViewerRootPane vrp = getViewerRootPane();
		UpdateViewUiSupport uuis = new UpdateViewUiSupport(vrp);
		uuis.setBlocked(true);
		uuis.setAbortable(false);
		uuis.setStatusText("Opening " + aUri.toString());
		// Chain order: fetch the provider properties on the executor, get their values on the EDT
		// (dialog or presets), load on the executor, then update the tree on the EDT. A null value
		// in the middle means the user canceled, and it is passed through to the final step.
		AsyncSupport.fireAndForget(CompletableFuture
			.supplyAsync(() -> fetchLibraryProviderProperties(aUri, aFileInfo), vrp.getExecutor())
			.thenApplyAsync(props -> {
				// With preset values no dialog is shown; the presets are matched to the provider's
				// properties by ViewerRootPane.matchProperties.
				if (aPresetProperties != null) {
					return ViewerRootPane.matchProperties(props, aPresetProperties);
				}
				// A blank or null aLibName gives no initial values. Otherwise only the "Library
				// Name" entry is pre-filled.
				Map<String, String> init = CDT.isBlankOrNull(aLibName) ? null : java.util.Map.of("Library Name", aLibName);
				return showPropertyDialog(props, init);
			}, AWTExecutor.E)
			.thenApplyAsync(props -> (props == null)
				? null
				: new LibraryLoadResult(loadLibrary(aUri, aFileInfo, props), props), vrp.getExecutor())
			.thenAcceptAsync(res -> {
				// res is null only when the property step returned null, which is the user
				// canceling the dialog.
				if (res != null) {
					handleLibraryLoaded(res.lib(), aFileInfo, res.properties());
				} else {
					setStatusText("Open canceled by user.");
				}
			}, AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
			.whenCompleteAsync((v, e) -> {
				// Runs after exceptionallyAsync has already handled any error, so the block is
				// lifted in every outcome.
				uuis.setBlocked(false);
				uuis.close();
			}, AWTExecutor.E));
	}

	/**
	 * Opens the display format of the selected column in a tab. The format is looked up first
	 * through an already open table of the same member, then in the library's format catalog by
	 * format name and value type.
	 */
	public void openAttachedFormat() {
		DataTableColumnMeta col = getSelectedColumn();
		if (col == null) {
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Not a column", "The selected element is not a column.");
			return;
		}
		DataValueType fmtValType = col.getType();
		// A column without a display format stops here with a warning, before any member or
		// library lookup.
		if (CDT.isBlankOrNull(col.getDisplayFormat())) {
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "No format", "The selected column has no format defined.");
			return;
		}
		// requireNonNull makes non-nullness explicit after the blank check, since the getter is
		// called a second time.
		String fmtName = Objects.requireNonNull(col.getDisplayFormat());
		// true lets a selected column resolve to the member above it in the tree.
		ILibraryMemberRef mem = getSelectedLibraryMember(true);
		if (mem == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Not in data set", "The selected element is not in a data set.");
			return;
		}
		IFormatRef fmt = null;
		String memberUri = mem.getUri();
		// Without a member URI, no open table can be matched and the catalog lookup is used.
		if (memberUri != null) {
			// Prefer the format known to an already opened table of this member.
			IDataTableRef openTbl = (IDataTableRef) ViewerRootPane.getFor(getView()).stream()
				.flatMap(ViewerRootPane::getAllViews)
				.filter(TableView.class::isInstance)
				.map(v -> ((TableView) v).getDataTable())
				.filter(t -> t != null && memberUri.equals(t.getUri()))
				.findFirst().orElse(null);
			if (openTbl != null) {
				try {
					// The open table is asked for the column's format by column name. If it
					// returns null, the catalog fallback below still runs.
					fmt = openTbl.getManager().getFormat(openTbl, col.getName());
				} catch (IOException ex) {
					NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Error fetching format",
						"Can't fetch format for selected column from open member.", ex);
					return;
				}
			}
		}
		// Reached when no open table matched, or when the open table knew no format for the
		// column.
		if (fmt == null) {
			IDataTableLibraryRef lib = getSelectedLibrary();
			if (lib == null) {
				NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Not in library", "The selected element is not in a library.");
				return;
			}
			try {
				// A library without a format catalog leaves fmt null, which ends in the "Can't
				// find the format" warning.
				IFormatCatalogRef fc = lib.getManager().getFormatCatalog(lib);
				if (fc != null) {
					fmt = lib.getManager().getFormat(fc, fmtName, fmtValType);
				}
			} catch (IOException ex) {
				NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Error fetching format",
					"Can not fetch format for selected column.", ex);
				return;
			}
		}
		// The root pane is looked up again from the view, and the tab is added only if one is
		// found.
		if (fmt != null) {
			Optional<ViewerRootPane> ovrp = ViewerRootPane.getFor(getView());
			if (ovrp.isEmpty()) {
				NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Internal error", "Internal Error!");
				return;
			}
			ovrp.get().addTable(fmt);
		} else {
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "No format", "Can't find the format for selected column.");
		}
	}

	/**
	 * Carries the loaded library together with the property values used to load it, so the EDT
	 * step can store both in the recent-file list.
	 */
	private record LibraryLoadResult(IDataTableLibraryRef lib, Map<Property, String> properties) {}

	/**
	 * Runs on the executor as the first step of the openLibrary chain.
	 */
	private List<Property> fetchLibraryProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		IConnection con = ViewerRootPane.getConnection();
		IDataTableManager dtm = con.getManager();
		return dtm.getLibraryProviderProperties(aUri, aFileInfo);
	}

	/**
	 * Returns null when the user cancels, and the chosen values on OK. With no properties it
	 * returns an empty map without showing a dialog, so loading goes ahead.
	 */
	private @Nullable Map<Property, String> showPropertyDialog(List<Property> aProps, @Nullable Map<String, String> aInitialValues) {
		// A null or empty list skips the dialog entirely.
		if (aProps != null && !aProps.isEmpty()) {
			IConnection con = ViewerRootPane.getConnection();
			FileSystem fs = con.getPrimrayFileSystem();
			PropertyPanel propPanel = new PropertyPanel(aProps, fs, aInitialValues);
			SimpleDialog sd = new SimpleDialog(view, propPanel, SimpleDialog.DialogOption.OK_CANCEL);
			sd.setTitle("Library Provider Properties");
			sd.lockAsMinimumSize();
			SimpleDialog.ResultOption result = sd.askUser();
			if (result != SimpleDialog.ResultOption.OK) {
				return null;
			}
			return propPanel.getPropertyValues();
		}
		// An empty map, not null, so the chain treats this as "go on" rather than "canceled".
		return Collections.emptyMap();
	}

	/**
	 * Runs on the executor. The IOException is wrapped unchecked so it can travel through the
	 * future chain to handleAsyncError.
	 */
	private IDataTableLibraryRef loadLibrary(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) {
		try {
			IConnection con = ViewerRootPane.getConnection();
			IDataTableManager dtm = con.getManager();
			return dtm.getLibraryRef(aUri, aFileInfo, aProperties, null);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * EDT step after a successful load. It adds the tree node, records the library in the recent
	 * files and the path history, and selects and reveals the new node.
	 */
	private void handleLibraryLoaded(IDataTableLibraryRef aLib, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) {
		String libUri = aLib.getUri();
		// addLibrary expands and scrolls to the node, so getRowForPath below finds it as a visible
		// row.
		TreePath tp = addLibrary(aLib);
		getViewerRootPane().addRecentFile(aLib.getUri(), aLib.getName(), FileType.LIBRARY, aFileInfo, ViewerRootPane.toNameMap(aProperties));
		getViewerRootPane().addPathHistoryEntry(aLib.getUri(), aLib.getName(), aFileInfo, FileType.LIBRARY);
		setStatusText("Library %s opened from %s".formatted(aLib.getName(), libUri));
		// The tree selection is handled through a ListSelectionModel by row: the selection is
		// cleared, then only the new library's row is selected.
		ListSelectionModel lsm = view.getTree().getSelectionModel();
		int row = view.getTree().getRowForPath(tp);
		lsm.clearSelection();
		lsm.addSelectionInterval(row, row);
		view.getTree().scrollRowToVisible(row);
	}

	/**
	 * Shared failure handler of the async chains. It logs, notifies and sets the status text, then
	 * returns null so the chain completes normally.
	 */
	private @Nullable Void handleAsyncError(Throwable ex) {
		// Failures in a CompletableFuture chain usually arrive wrapped in a CompletionException;
		// taking one level of cause shows the underlying error, such as the UncheckedIOException
		// raised in an executor step.
		Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
		LOGGER.log(Level.ERROR, cause.getMessage(), cause);
		NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Library Error", cause.getMessage(), cause);
		setStatusText(cause.getMessage());
		return null;
	}

	/**
	 * The tree model decides where the node goes and returns its path. The path is expanded and
	 * scrolled into view before it is returned.
	 */
	public @Nullable TreePath addLibrary(IDataTableLibraryRef aLibrary) {
		LibraryView lv = getView();
		TreePath path = lv.getTreeModel().addLibrary(aLibrary);
		LibraryTree lt = lv.getTree();
		lt.expandPath(path);
		lt.scrollPathToVisible(path);
		return path;
	}

	/**
	 * Shows the rename dialog pre-filled with the library's name and label. After OK it checks
	 * whether the manager supports renaming, renames, and refreshes the node. A failed rename
	 * leaves the tree untouched.
	 */
	public void renameLibrary() {
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			return;
		}
		LibraryView lv = getView();
		// The dialog runs before the support check below, so the support message appears only
		// after the user confirms.
		LibraryPropertyPanel lpp = new LibraryPropertyPanel(lib.getName(), lib.getLabel());
		SimpleDialog sd = new SimpleDialog(lv, lpp, SimpleDialog.DialogOption.OK_CANCEL);
		sd.setTitle("Rename Library");
		sd.lockAsMinimumSize();
		SimpleDialog.ResultOption res = sd.askUser();
		if (res != SimpleDialog.ResultOption.OK) {
			return;
		}
		IDataTableManager mgr = lib.getManager();
		if (!mgr.isLibraryRenameSupported()) {
			NotificationManager.getInstance().show(NotificationSeverity.INFO,
				"Rename not supported", "This library's manager does not support renaming.");
			return;
		}
		try {
			mgr.renameLibrary(lib, lpp.getLibraryName(), lpp.getLibraryLabel());
		} catch (java.io.IOException | RuntimeException ex) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Rename failed",
				((ex.getMessage() != null) ? ex.getMessage() : ex.toString()));
			return;
		}
		// Reached only after a successful rename, so the tree shows the new name and label.
		lv.getTreeModel().fireLibraryChanged(lib);
	}

	/**
	 * Lets the user pick a validation report file and attaches it to the
	 * selected library through the library's manager.
	 *
	 * <p>On success, the library node is refreshed so the attached report
	 * shows up in the tree.
	 */
	public void addValidationReport() {
		// lib and the chosen path are captured before the async work, so later changes to the
		// selection do not affect which library gets the report.
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
			return;
		}
		// Uses the controller's current directory. The other choosers ask the app controller with
		// the file system.
		Path curDir = getCurrentDirectory();
		IConnection con = ViewerRootPane.getConnection();
		FileSystem fs = con.getPrimrayFileSystem();
		ValidationReportProviderFactory vpf = ValidationReportProviderFactory.getFactory();
		List<FileInfo> fis = vpf.getFileInfos();
		NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
		if (curDir != null) {
			fch.navigateTo(curDir);
		}
		int res = fch.showOpenDialog(getView());
		if (res != JFileChooser.APPROVE_OPTION) {
			LOGGER.log(Level.INFO, "User canceled file open action.");
			return;
		}
		Path f = fch.getSelectedPath();
		if (f == null) {
			LOGGER.log(Level.ERROR, MSG_NO_FILE_SELECTED);
			return;
		}
		LOGGER.log(Level.INFO, MSG_USER_SELECTED_FILE, f.toAbsolutePath().toString());
		getAppController().setCurrentDirectory(fch.getCurrentDirectory());
		// Attaching runs on the executor. Refreshing the tree runs on the EDT only after the
		// attachment succeeded.
		ViewerRootPane vrp = getViewerRootPane();
		AsyncSupport.fireAndForget(CompletableFuture
			.runAsync(() -> attachReport(lib, f), vrp.getExecutor())
			.thenRunAsync(() -> handleReportAttached(lib), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	private void attachReport(IDataTableLibraryRef aLib, Path aFile) {
		try {
			aLib.getManager().attachReport(aLib, aFile.toUri(), null);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private void handleReportAttached(IDataTableLibraryRef aLib) {
		// Refreshes the library's child nodes so a newly attached or produced report shows up.
		// Only direct children of the root are searched.
		Object root = view.getTreeModel().getRoot();
		CachingNode libNode = view.getTreeModel().getChildForBean(root, aLib);
		// If the library has no node under the root, only the status text changes.
		if (libNode != null) {
			view.getTreeModel().updateChildNodes(libNode);
		}
		setStatusText("Report attached");
	}

	/**
	 * Opens the validation report of the currently selected library in a tab,
	 * or focuses the report tab that is already open for it.
	 *
	 * <p>The report table is loaded off the EDT; the tab is then created on the EDT by
	 * {@link ViewerRootPane#addReportTable(net.ralsania.datatable.manager.IDataTableRef, IDataTableLibraryRef)}.
	 */
	public void showValidationReport() {
		// Three gates run on the calling thread before any async work: a library must be selected,
		// it must have findings, and no report tab may be open for it yet.
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
			return;
		}
		// This probe calls the manager for each member on the calling thread, before the report
		// table is built off the EDT.
		if (!libraryHasFindings(lib)) {
			NotificationManager.getInstance().show(NotificationSeverity.INFO,
				"No findings",
				"The selected library has no validation report attached, or the attached report has no findings.");
			setStatusText("No findings to show.");
			return;
		}
		ViewerRootPane vrp = getViewerRootPane();
		// A non-null result means an open tab was found and focused, so no second tab is created.
		if (vrp.focusExistingReportView(lib) != null) {
			return;
		}
		setStatusText("Preparing validation report table\u2026");
		AsyncSupport.fireAndForget(CompletableFuture
			.supplyAsync(() -> {
				try {
					return lib.getManager().getReportAsTable(lib);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, vrp.getExecutor())
			.thenAcceptAsync(ref -> vrp.addReportTable(ref, lib), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	/**
	 * {@code true} if any member of the library has a finding. Members that
	 * can't be probed count as having none.
	 */
	private boolean libraryHasFindings(IDataTableLibraryRef aLib) {
		try {
			// anyMatch stops at the first member that reports a finding, so not every member is
			// probed when an early one has findings.
			return aLib.getManager().getLibraryMembers(aLib).anyMatch(m -> {
				try {
					return aLib.getManager().hasFinding(m);
				} catch (java.io.IOException e) {
					// An IOException while probing one member only counts that member as having no
					// finding; the remaining members are still checked.
					return false;
				}
			});
		} catch (java.io.IOException ex) {
			// Failing to list the members is reported as a warning and treated as having no
			// findings, so the caller shows its "No findings" message.
			net.ralsania.dataviewer.ui.notification.NotificationManager.reportWarning(
				"Failed to probe library findings", ex);
			return false;
		}
	}

	/**
	 * Selects {@code aLib}'s node in the library tree, expands it, scrolls it
	 * into view and requests the focus for the tree.
	 * No-op if {@code aLib} is null or not a child of the tree root.
	 */
	public void selectLibraryNode(IDataTableLibraryRef aLib) {
		// Used to bring a library forward, for example from another view. It expands the node
		// before asking for its row.
		if (aLib == null) {
			return;
		}
		Object root = view.getTreeModel().getRoot();
		CachingNode libNode = view.getTreeModel().getChildForBean(root, aLib);
		if (libNode == null) {
			return;
		}
		// Expanding first makes the node's children visible rows; the node's own row can still be
		// -1 if the tree does not show it.
		TreePath tp = view.getTreeModel().getPathFor(libNode);
		LibraryTree tree = view.getTree();
		tree.expandPath(tp);
		int row = tree.getRowForPath(tp);
		// Selection and scrolling happen only when the node is a visible row. The focus request
		// below runs in either case.
		if (row >= 0) {
			ListSelectionModel lsm = tree.getSelectionModel();
			lsm.clearSelection();
			lsm.addSelectionInterval(row, row);
			tree.scrollRowToVisible(row);
		}
		tree.requestFocusInWindow();
	}

	/**
	 * Runs a CDISC CORE conformance check on the currently selected library.
	 * The check properties are fetched off the EDT before the dialog is shown.
	 */
	public void runCoreCheck() {
		// The check properties are fetched on the executor, and showCoreCheckDialog then runs on
		// the EDT with that list.
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
			return;
		}
		ViewerRootPane vrp = getViewerRootPane();
		setStatusText("Preparing CDISC CORE check\u2026");
		AsyncSupport.fireAndForget(CompletableFuture
			.supplyAsync(() -> {
				try {
					return lib.getManager().getCoreCheckProperties(lib);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, vrp.getExecutor())
			.thenAcceptAsync(props -> showCoreCheckDialog(lib, props), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	/**
	 * Presents the CORE-check property dialog and runs the check. Shows an
	 * error if the manager offers no CORE-check properties.
	 *
	 * <p>The {@link PropertyPanel} is pre-filled with the values last used for
	 * {@code aLibrary}'s URI, taken from {@link AppConfig AppConfig.get()}. After
	 * {@code OK} is pressed the chosen values are stored back via
	 * {@link AppConfig#recordCoreCheckValues}. The check itself runs off the EDT;
	 * progress updates of the status text are passed to the EDT.
	 */
	private void showCoreCheckDialog(IDataTableLibraryRef aLibrary, List<Property> aProps) {
		// An empty or null property list is taken to mean the manager offers no such check.
		if (aProps == null || aProps.isEmpty()) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE,
				"The current manager does not support CDISC CORE checks.");
			setStatusText("CDISC CORE check not supported.");
			return;
		}
		// Without a CDISC API key the CT Packages property is not offered as a multi-select.
		boolean apiEnriched = aProps.stream().anyMatch(p -> "CT Packages".equals(p.name()) && p.type() == PropertyType.ANY_OF);
		// The check is whether "CT Packages" has type ANY_OF; any other shape only changes the
		// status hint and still shows the dialog.
		if (!apiEnriched) {
			setStatusText("CORE check: no CDISC API key \u2014 values entered as free text.");
		}
		IConnection con = ViewerRootPane.getConnection();
		FileSystem fs = con.getPrimrayFileSystem();
		// Called by the PropertyPanel to build option lists for the two keys it knows, passing the
		// values the user has entered so far. Any other key gets an empty list.
		PropertyOptionResolver resolver =
			(key, currentValues) -> {
				if ("core-check.rules".equals(key)) {
					return aLibrary.getManager().getCoreCheckRuleOptions(aLibrary, currentValues);
				}
				if ("core-check.tables".equals(key)) {
					return aLibrary.getManager().getCoreCheckTableOptions(aLibrary, currentValues);
				}
				return List.of();
			};
		// Pre-fill the panel with the values last used for this library.
		String libraryUri = aLibrary.getUri();
		// Values are stored per library URI, so each library reopens with its own last choices.
		java.util.Map<String, String> historicalValues = AppConfig.get().getCoreCheckValues(libraryUri);
		PropertyPanel panel = new PropertyPanel(aProps, fs, historicalValues, resolver);
		SimpleDialog sd = new SimpleDialog(getView(), panel, SimpleDialog.DialogOption.OK_CANCEL);
		sd.setTitle("Check Using CORE");
		sd.lockAsMinimumSize();
		SimpleDialog.ResultOption res = sd.askUser();
		if (res != SimpleDialog.ResultOption.OK) {
			setStatusText("CORE check canceled by user.");
			return;
		}
		// Read once here and captured by the executor lambda, so later edits to the panel cannot
		// change what the check uses.
		Map<Property, String> values = panel.getPropertyValues();
		// Remember the chosen values for this library.
		AppConfig.get().recordCoreCheckValues(libraryUri, panel.getPropertyValuesByName());
		ViewerRootPane vrp = getViewerRootPane();
		setStatusText("Running CDISC CORE check\u2026");
		// The listener is called from the executor thread while the check runs. Only ROW_LOADED
		// events update the status text, and they do so by posting to the EDT. The listener
		// returns 0 for every event.
		ILoadingProgressListener progress = ev -> {
			if (ev.type() == LoadingProgressEvent.EventType.ROW_LOADED) {
				AWTExecutor.E.execute(() -> setStatusText(coreCheckProgressText(ev)));
			}
			return 0;
		};
		// When the check finishes, the library node is refreshed so its report appears in the
		// tree. Unlike validateDefine, no report tab is opened.
		AsyncSupport.fireAndForget(CompletableFuture
			.supplyAsync(() -> {
				try {
					aLibrary.getManager().runCoreCheck(aLibrary, values, progress);
					return null;
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, vrp.getExecutor())
			.thenRunAsync(() -> handleReportAttached(aLibrary), AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	/** Status-bar text for a CORE progress event. */
	static String coreCheckProgressText(LoadingProgressEvent aEvent) {
		// For loadedRows 3 and totalRows 12 this gives "Running CDISC CORE check… 3/12 data sets
		// validated."
		return "Running CDISC CORE check\u2026 " + aEvent.loadedRows() + "/" + aEvent.totalRows() + " data sets validated.";
	}

	/**
	 * Runs the Define-XML conformance check on the currently selected
	 * define.xml library. Libraries for which
	 * {@link net.ralsania.datatable.manager.IDataTableManager#supportsDefineCheck(IDataTableLibraryRef)}
	 * is {@code false} are rejected. Async; the produced report is attached to the
	 * selected library and shown in the report table view.
	 */
	public void validateDefine() {
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
			return;
		}
		// supportsDefineCheck runs on the calling thread before any async work starts.
		if (!lib.getManager().supportsDefineCheck(lib)) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_DEFINE_LIBRARY);
			setStatusText(MSG_NO_DEFINE_LIBRARY);
			return;
		}
		ViewerRootPane vrp = getViewerRootPane();
		setStatusText("Running Define-XML conformance check\u2026");
		// Run the check and produce the report table off the EDT; attach + view on the EDT.
		AsyncSupport.fireAndForget(CompletableFuture
			.supplyAsync(() -> {
				try {
					// The check runs with an empty property map, and the report table is built
					// right after it in the same executor step. A failure in either step skips the
					// EDT step.
					lib.getManager().runDefineCheck(lib, java.util.Map.of());
					return lib.getManager().getReportAsTable(lib);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, vrp.getExecutor())
			.thenAcceptAsync(ref -> {
				// The node is refreshed first. A tab that is already open for the library is
				// focused instead of adding a second one.
				handleReportAttached(lib);
				if (vrp.focusExistingReportView(lib) == null) {
					vrp.addReportTable(ref, lib);
				}
			}, AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	/**
	 * Order matters: report views are marked closed, then the manager releases the reference, then
	 * the node leaves the tree. If the release fails, the IOException is thrown unchecked and the
	 * node stays in the tree.
	 */
	public void removeLibrary(IDataTableLibraryRef aLibrary) {
		// Close the report views of this library before its reference is released.
		getViewerRootPane().markReportViewsClosedForLibrary(aLibrary);
		try {
			aLibrary.getManager().releaseLibraryRef(aLibrary);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		view.getTreeModel().removeLibrary(aLibrary);
	}

	/**
	 * Same upward walk as getSelectedLibrary, but it removes the library it finds.
	 */
	public void removeSelectedLibrary() {
		int row = view.getTree().getSelectedRow();
		TreePath path = view.getTree().getPathForRow(row);
		while (path != null) {
			Object lpc = ((CachingNode) path.getLastPathComponent()).getBean();
			if (lpc instanceof IDataTableLibraryRef) {
				removeLibrary((IDataTableLibraryRef) lpc);
				// break keeps path non-null, so the error branch below runs only when no library
				// was found above the selection.
				break;
			}
			path = path.getParentPath();
		}
		if (path == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
		}
	}

	/**
	 * Loads every member of the currently selected library into memory via
	 * the library's manager. The work runs on the viewer's executor so the EDT
	 * stays responsive. The library node is refreshed when the work finishes by invoking
	 * {@link LibraryTreeModel#fireLibraryChanged(IDataTableLibraryRef)}.
	 */
	public void lockSelectedLibraryInMemory() {
		// Runs the manager's lock on the executor, then refreshes the node and the status on the
		// EDT. Failures go to handleAsyncError.
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
			return;
		}
		ViewerRootPane vrp = getViewerRootPane();
		setStatusText("Loading all tables of '" + lib.getName() + "' into memory\u2026");
		AsyncSupport.fireAndForget(CompletableFuture
			.supplyAsync(() -> {
				try {
					// The second argument is passed as null.
					lib.getManager().lockLibraryInMemory(lib, null);
					return null;
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, vrp.getExecutor())
			.thenRunAsync(() -> {
				((LibraryView) view).getTreeModel().fireLibraryChanged(lib);
				// Reached only after the lock finished without an exception.
				setStatusText("Library '" + lib.getName() + "' locked in memory.");
			}, AWTExecutor.E)
			.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E));
	}

	/**
	 * Counterpart to {@link #lockSelectedLibraryInMemory()}.
	 * Synchronously unlocks the selected library from memory via
	 * {@link IDataTableManager#unlockLibraryInMemory(IDataTableLibraryRef)}.
	 */
	public void unlockSelectedLibraryFromMemory() {
		IDataTableLibraryRef lib = getSelectedLibrary();
		if (lib == null) {
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, MSG_NOT_POSSIBLE, MSG_NO_LIBRARY_SELECTED);
			setStatusText(MSG_NO_LIBRARY_SELECTED);
			return;
		}
		try {
			// Runs on the calling thread. An IOException is rethrown unchecked, which skips the
			// tree refresh and the status update below.
			lib.getManager().unlockLibraryInMemory(lib);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		view.getTreeModel().fireLibraryChanged(lib);
		setStatusText("Library '" + lib.getName() + "' unlocked from memory.");
	}

	/**
	 * Opens an empty SQL query table for the currently selected library, or
	 * for the first open library if none is selected.
	 */
	public void showSqlQueryDialog() {
		// The selected library, or one of its ancestors, takes priority over the fallback.
		IDataTableLibraryRef libRef = getSelectedLibrary();
		if (libRef == null) {
			// Fall back to the first open library.
			List<IDataTableLibraryRef> libs = view.getTreeModel().getLibraries();
			if (libs.isEmpty()) {
				setStatusText("No library open. Open a library first to use SQL queries.");
				return;
			}
			// "First" follows the order of the tree model's getLibraries list.
			libRef = libs.get(0);
		}
		ViewerRootPane vrp = getViewerRootPane();
		vrp.addEmptySqlTable(libRef);
	}

}
