package net.ralsania.dataviewer.ui.tableview;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import lombok.CustomLog;
import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.values.DataValueHelper;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.adapters.TableColumnModelAdapterEx;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;
import net.ralsania.dataviewer.ui.tables.RangeListSelectionModel;

import org.jspecify.annotations.Nullable;

/**
 * Knows about {@link TableView} and manages the visible columns.
 * 
 */
@CustomLog
public class UiTable extends JTable implements IUiTable {

	private static final long serialVersionUID = -2506868785266084203L;

	@Getter private TableView tableView;
	private UiTableRowHeader rowHeader;
	@Getter @Setter private UndoManager undoManager;
	private int columnMoveUndoRedoDepth = 0;
	private int draggedColumnFrom = -1;
	private int draggedColumnTo = -1;

	/**
	 * Primary renderer for cell values.
	 */
	protected transient TableCellRenderer renderer;

	/**
	 * Number of rows to consider for auto-size columns
	 */
	private final int columnSizeRowCount =
		AppConfig.get().columnSizeRowCount.getOrDefault(200);

	/**
	 * Minimum width for auto-sized columns
	 */
	private final int columnSizeMinWidth =
		AppConfig.get().columnSizeMinWidth.getOrDefault(70);

	/**
	 * Maximum width for auto-sized columns
	 */
	private final int columnSizeMaxWidth =
		AppConfig.get().columnSizeMaxWidth.getOrDefault(250);

	/**
	 * Stroke to be used when drawing lines separating rows by order columns.
	 */
	private final transient Stroke byGrpLineStroke = new BasicStroke(1.3f);

	private final AtomicInteger inColumnUpdate = new AtomicInteger(0);

	/**
	 * Columns removed from the column model, kept here because
	 * {@link TableColumnModel} does not have hidden columns.
	 */
	private final transient List<TableColumn> hiddenColumns =
		new ArrayList<>();

	private transient ContextMenuPresenter contextMenuPresenter;

	/** Component whose focus counts as focus of this table */
	private Component focusSibling;

	/** Routes async model load errors to the dialogs; created once. */
	private final transient AsyncUiTableModel.LoadErrorListener loadErrorListener =
		this::handleLoadError;

	protected static IUiTableModel createTableModel(IDataTableRef aTable)
		throws IOException {
		return new AsyncUiTableModel(aTable);
	}

	/** When TRUE, no row header and no context menu are installed */
	private boolean skipRowHeader;

	/**
	 * True when this table is the pinned side of a split table; such a
	 * table starts without visible columns and does not report load errors.
	 */
	private final boolean pinnedSide;

	/**
	 * Last model whose load error went to the dialogs, so that repeated
	 * failures of the same model do not re-open the dialog.
	 */
	private transient @Nullable AsyncUiTableModel loadErrorShownFor;

	/** True when row header and context menu are skipped for this instance. */
	boolean isCompositeSubtable() {
		return skipRowHeader;
	}

	public UiTable(IDataTableRef aDataTable) throws IOException {
		this(createTableModel(aDataTable));
	}

	public UiTable(IDataTableRef aDataTable, boolean aSkipRowHeaderAndContextMenu) throws IOException {
		this(createTableModel(aDataTable), aSkipRowHeaderAndContextMenu);
	}

	public UiTable(IUiTableModel aModel) {
		this(aModel, false);
	}

	protected UiTable(IUiTableModel aModel, boolean aSkipRowHeaderAndContextMenu) {
		this(aModel, aSkipRowHeaderAndContextMenu, false);
	}

	protected UiTable(
		IUiTableModel aModel,
		boolean aSkipRowHeaderAndContextMenu,
		boolean aPinnedSide
	) {
		// Field initializers have run by this point, so loadErrorListener is set. The model passed
		// to super() got no listener during super(), so it is attached here.
		super(aModel);
		if (aModel instanceof AsyncUiTableModel atm) {
			atm.addLoadErrorListener(loadErrorListener);
		}

		this.skipRowHeader = aSkipRowHeaderAndContextMenu;
		this.pinnedSide = aPinnedSide;

		setAutoResizeMode(AUTO_RESIZE_OFF);
		setAutoCreateRowSorter(false);
		setColumnSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setSelectionModel(new RangeListSelectionModel());

		TableColumnModelAdapterEx tcml = new TableColumnModelAdapterEx();
		tcml.setColumnSelectionChanged(e -> {
			getTableHeader().repaint();
		});
		getColumnModel().addColumnModelListener(tcml);
		if (!aSkipRowHeaderAndContextMenu) {
			this.contextMenuPresenter = new ContextMenuPresenter();
			final var contextMenuHandler = new ContextMenuHandler(
				this,
				this,
				this.contextMenuPresenter
			);
			addMouseListener(contextMenuHandler);
			addKeyListener(contextMenuHandler);
			getTableHeader().addMouseListener(contextMenuHandler);
		}
		setToolTipText("");
		setTransferHandler(new RichTableTransferHandler());
		TableColumnModelAdapterEx tcma = new TableColumnModelAdapterEx();
		tcma.setColumnMoved(this::handleColumnMoved);
		getColumnModel().addColumnModelListener(tcma);
		MouseAdapterEx cmae = new MouseAdapterEx();
		cmae.setMouseReleased(this::handleColumnMovedMouseRelease);
		getTableHeader().addMouseListener(cmae);
		installFocusTraversalBindings();
		updateUI();
		// Sizing runs before a pinned-side table hides everything, so columns keep their
		// auto-sized widths when they are shown later.
		autoSizeColumns(true);
		updateHeaderHeight();
		// A pinned-side table starts with no visible columns.
		if (pinnedSide) {
			// Hiding every column also moves all of them into hiddenColumns.
			applyVisibleColumns(List.of(), List.of());
		}
	}

	protected TableCellRenderer createPrimaryCellRenderer() {
		return new UiTableCellRenderer();
	}

	public void setPrimaryCellRenderer(TableCellRenderer aRenderer) {
		// Setting the same renderer again returns at once, before setDefaultRenderer is called.
		if (aRenderer == this.renderer) {
			return; // avoid possible endless recursion
		}
		if (aRenderer != null) {
			this.renderer = aRenderer;
		} else {
			// Passing null restores the renderer from createPrimaryCellRenderer.
			this.renderer = createPrimaryCellRenderer();
		}
		setDefaultRenderer(Object.class, this.renderer);
	}

	public TableCellRenderer getPrimaryCellRenderer() {
		if (renderer == null) {
			renderer = createPrimaryCellRenderer();
		}
		return renderer;
	}

	@Override
	protected void createDefaultRenderers() {
		super.createDefaultRenderers();

		// The whole class map is replaced by one Object entry. JTable looks up renderers along the
		// superclass chain, so every column class ends at the primary renderer.
		defaultRenderersByColumnClass = new UIDefaults(8, 0.75f);
		defaultRenderersByColumnClass.put(Object.class, getPrimaryCellRenderer());
	}

	/**
	 * Configure focus traversal: Tab / Shift+Tab are the traversal keys of
	 * this table, and Ctrl+Tab / Ctrl+Shift+Tab move the focus to the next /
	 * previous component.
	 */
	private void installFocusTraversalBindings() {
		setFocusTraversalKeys(
			KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
			Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0))
		);
		setFocusTraversalKeys(
			KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK))
		);
		// Bind Ctrl+Tab / Ctrl+Shift+Tab in WHEN_ANCESTOR_OF_FOCUSED_COMPONENT to
		// the focusNextComponent / focusPreviousComponent actions.
		final InputMap inputMap =
			getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final ActionMap actionMap = getActionMap();
		final String focusNextKey = "uiTable.focusNext";
		final String focusPrevKey = "uiTable.focusPrev";
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0x00000080),
			focusNextKey
		);
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0x000000C0),
			focusPrevKey
		);
		actionMap.put(
			focusNextKey,
			new SimpleAction()
				.runOnPerform(() -> KeyboardFocusManager
					.getCurrentKeyboardFocusManager()
					.focusNextComponent())
		);
		actionMap.put(
			focusPrevKey,
			new SimpleAction()
				.runOnPerform(() -> KeyboardFocusManager
					.getCurrentKeyboardFocusManager()
					.focusPreviousComponent())
		);
	}

	// --------------------------------------
	// - IUiTable impl
	// --------------------------------------

	@Override
	public Component asComponent() {
		return this;
	}

	@Override
	public void repaintTable() {
		revalidate();
		repaint();
		var th = getTableHeader();
		if (th != null) {
			th.revalidate();
			th.repaint();
		}
		var rh = rowHeader;
		if (rh != null) {
			rh.revalidate();
			rh.repaint();
		}
	}

	@Override
	public void requestTableFocus() {
		requestFocusInWindow();
	}

	/**
	 * @see TableView#getFindings()
	 */
	public @Nullable MemberFindingReport getFindings() {
		return tableView != null ? tableView.getFindings() : null;
	}

	/**
	 * @see TableView#getFindingsCondition()
	 */
	public @Nullable ICondition getFindingsCondition() {
		return tableView != null ? tableView.getFindingsCondition() : null;
	}

	/**
	 * @see TableView#isFindingAtRow(long)
	 */
	public boolean isFindingAtRow(long aViewRow) {
		return tableView != null && tableView.isFindingAtRow(aViewRow);
	}

	/**
	 * @see TableView#isFindingAtColumn(int)
	 */
	public boolean isFindingAtColumn(int aModelColumn) {
		return tableView != null && tableView.isFindingAtColumn(aModelColumn);
	}

	/**
	 * @see TableView#isFindingAtColumn(String)
	 */
	public boolean isFindingAtColumn(String aColumn) {
		return tableView != null && tableView.isFindingAtColumn(aColumn);
	}

	public boolean isMergedColumn(DataTableColumnMeta aColumn) {
		// A column counts as merged when it carries "MERGED_FROM" metadata. A null column is not
		// merged.
		return aColumn != null && aColumn.getMetaData("MERGED_FROM") != null;
	}

	public boolean isCategoricalFormatAt(int aViewColumn) {
		int midx = convertColumnIndexToModel(aViewColumn);
		// A view column with no model mapping yields a negative index and counts as
		// non-categorical.
		return midx >= 0 && getModel().isCategoricalVariable(midx);
	}

	/**
	 * Lookup for findings to display at particular row.
	 */
	public Supplier<List<ValidationFinding>> findingsLookupForRow(int aModelRow) {
		// Without a table view, the lookup always supplies an empty list.
		return tableView != null ? tableView.findingsLookupForRow(aModelRow) : List::of;
	}
	
	/**
	 * @see TableView#getFindingsForColumn(String)
	 */
	public Stream<ValidationFinding> getFindingsForColumn(String aColumnName) {
		return tableView != null ? tableView.getFindingsForColumn(aColumnName) : Stream.empty();
	}

	/**
	 * @see TableView#hasFindingsAtCell(DataTableColumnMeta, int)
	 */
	public boolean hasFindingsAtCell(DataTableColumnMeta aColumn, int aModelRow) {
		return tableView != null && tableView.hasFindingsAtCell(aColumn, aModelRow);
	}

	/**
	 * Marks begin of update of the table columns. Methods marked with '{@code column}' in their name usually don't
	 * trigger repaint of columns, but a bit quicker. Also, we want to update the look of columns in bulk after updating
	 * the whole column model (also in bulk, e.g.
	 * {@link #applyVisibleColumns(java.util.List, java.util.List)}). You call method
	 * {@link #endColumnUpdate()} at the end of update to close it.
	 * 
	 * @see #endColumnUpdate()
	 */
	public void startColumnUpdate() {
		// inColumnUpdate is null while the JTable super constructor is still running and calling
		// overridden methods such as doLayout, because field initializers only run after super()
		// returns. Start and end are then no-ops.
		if (inColumnUpdate == null) {
			return;
		}

		inColumnUpdate.incrementAndGet();
		UITableHeader th = getTableHeader();
		if (th != null) {
			th.startColumnUpdate();
		}
	}
	
	/** TRUE if we're in column update process */
	public boolean isColumnUpdate() {
		// A null counter means the object is still being constructed, and that counts as being
		// inside a column update.
		return inColumnUpdate == null || inColumnUpdate.get() > 0;
	}

	/**
	 * Marks end of update of the table columns. Methods marked with '{@code column}' in their name usually don't trigger
	 * repaint of columns, but a bit quicker. Also, we want to update the look of columns in bulk after updating the
	 * whole column model (also in bulk, e.g. {@link #applyVisibleColumns(java.util.List, java.util.List)}).
	 * This call closes that and updates the table header.
	 * 
	 * @see #startColumnUpdate()
	 */
	public void endColumnUpdate() {
		if (inColumnUpdate == null) {
			return;
		}

		int res = inColumnUpdate.decrementAndGet();
		UITableHeader th = getTableHeader();
		if (th != null) {
			th.endColumnUpdate();
		}
		// Update the header height once the outermost update ends
		if (res <= 0) {
			updateHeaderHeight();
		}
	}

	/**
	 * @see javax.swing.JTable#doLayout()
	 * Overriden to
	 *      surround heavy logic with {@link #startColumnUpdate()} / {@link #endColumnUpdate()}
	 */
	@Override
	public void doLayout() {
		// Layout is bracketed as a column update, so that header work is batched until it
		// finishes.
		startColumnUpdate();
		try {
			super.doLayout();
		} finally {
			endColumnUpdate();
		}
	}

	/**
	 * Easy access to {@link #getColumnModel()}.{@link TableColumnModel#getSelectionModel()}.
	 * 
	 * @see #getSelectionModel()
	 */
	@Override
	public ListSelectionModel getColumnSelectionModel() {
		return getColumnModel().getSelectionModel();
	}

	@Override
	public void scrollCellToVisible(int aViewRow, int aViewColumn) {
		scrollRectToVisible(getCellRect(aViewRow, aViewColumn, true));
	}

	@Override
	public void scrollRowToCenter(int aViewRow) {
		Rectangle cellRec = getCellRect(aViewRow, 0, true);
		Rectangle vrec = getVisibleRect();
		// A view that has not been laid out has no height, so the code just makes the cell
		// visible.
		if (vrec.height <= 0) {
			scrollRectToVisible(cellRec);
			return;
		}
		// The view is shifted so the row lands in the middle. For example, with a view height of
		// 400, a row height of 20 and a row at y=1000, the new y is 1000 - 190 = 810. The result
		// is clamped at 0.
		vrec.y = Math.max(0, cellRec.y - (vrec.height - cellRec.height) / 2);
		scrollRectToVisible(vrec);
	}

	@Override
	public void scrollColumnToCenter(int aViewColumn) {
		Rectangle cellRec = getCellRect(0, aViewColumn, true);
		Rectangle vrec = getVisibleRect();
		if (vrec.width <= 0) {
			scrollRectToVisible(cellRec);
			return;
		}
		// This centres the column horizontally in the same way as rows are centred, and also
		// clamps at 0.
		int space = (vrec.width - cellRec.width) / 2;
		vrec.x = Math.max(0, cellRec.x - space);
		scrollRectToVisible(vrec);
	}

	@Override
	public void autoSizeColumn(int aColumnIndex, boolean aConsiderHeader) {		
		UIHelper.autoSizeTableColumn(
			this,
			aColumnIndex,
			columnSizeRowCount,
			aConsiderHeader,
			columnSizeMinWidth,
			columnSizeMaxWidth
		);
	}

	@Override
	public final void autoSizeColumns(boolean aConsiderHeader) {
		try {
			var m = getModel();
			// For async model, consider at most columnSizeRowCount rows (first `pages` pages).
			if (m instanceof AsyncUiTableModel atm) {
				int pageSize = atm.getPageSize();
				// This is a ceiling division, so enough pages are requested to cover
				// columnSizeRowCount rows. For example, 200 rows with a page size of 64 gives 4
				// pages, which is 256 rows.
				int pageCount = (columnSizeRowCount + pageSize - 1) / pageSize;
				// Pages are fetched off the event thread. Sizing then runs on AWTExecutor.E
				// because it touches Swing components.
				var f = CompletableFuture
					.supplyAsync(() -> atm.getPagesOrLoadSync(0, pageCount));
				AsyncSupport.fireAndForget(
					f.thenAcceptAsync(lps -> {
						int rowCount = lps.stream().mapToInt(AsyncUiTableModel.Page::getRowCount).sum();
						// With several pages, the loaded total can exceed the limit (256 against
						// 200 above), so it is clamped. A single page is used with its actual row
						// count.
						if (lps.size() > 1) {
							rowCount = Math.min(columnSizeRowCount, rowCount);
						}
						UIHelper.autoSizeTableColumns(
							this,
							rowCount,
							aConsiderHeader,
							columnSizeMinWidth,
							columnSizeMaxWidth
						);
					}, AWTExecutor.E)
					.exceptionallyAsync(ex -> {
						LOGGER.log(System.Logger.Level.ERROR, "autoSize failed", ex);
						return null;
					}, AWTExecutor.E)
				);
			}
			else {
				UIHelper.autoSizeTableColumns(
					this,
					columnSizeRowCount,
					aConsiderHeader,
					columnSizeMinWidth,
					columnSizeMaxWidth
				);
			}
		}
		catch (Exception ex) {
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
		}
	}

	private void addUndoableEdit(UndoableEdit aEdit) {
		// Edits are dropped when no undo manager is set.
		if (undoManager != null) {
			undoManager.addEdit(aEdit);
		}
	}

	@Override
	public void startColumnMoveUndoRedo() {
		columnMoveUndoRedoDepth++;
	}

	/** Tracks column drags, used in creating undo/redo on mouse release */
	protected void handleColumnMoved(TableColumnModelEvent aE) {
		// While an undo or redo replays a column move, the resulting model events must not be
		// recorded as a new drag. The counter allows nested start/end pairs.
		if (columnMoveUndoRedoDepth > 0) {
			return;
		}
		if (aE.getFromIndex() == aE.getToIndex()) {
			return;
		}
		// Only moves made by dragging the header are tracked. The first from-index is kept and the
		// to-index is overwritten, so one whole drag across many positions becomes a single edit.
		if (getTableHeader().getDraggedColumn() != null) {
			if (draggedColumnFrom == -1) {
				draggedColumnFrom = aE.getFromIndex();
			}
			draggedColumnTo = aE.getToIndex();
		}
	}

	protected void handleColumnMovedMouseRelease(MouseEvent aE) {
		// The edit is recorded once, on mouse release, and both indexes are reset to -1 so the
		// next drag starts fresh. A release without a move records nothing.
		if (draggedColumnFrom >= 0 && draggedColumnTo >= 0) {
			addUndoableEdit(new ColumnMoveUndoableEdit(this, draggedColumnFrom, draggedColumnTo));
			draggedColumnFrom = -1;
			draggedColumnTo = -1;
		}
	}

	/**
	 * Logs page-load errors and shows them once per model through the
	 * viewer extensions, again only after the retry offered with them ran.
	 */
	protected void handleLoadError(
		AsyncUiTableModel aModel,
		long aPageIndex,
		Throwable aError,
		boolean aClosed
	) {
		LOGGER.log(WARNING, aError.getMessage(), aError);
		// Pinned-side tables don't report load errors.
		if (pinnedSide) {
			return;
		}
		// A model that already showed its error is not reported again, closed or not: the retry
		// offered with it re-opens a model that has closed meanwhile.
		if (aModel != this.loadErrorShownFor) {
			var vrp = ViewerRootPane.getFor(this).orElse(null);
			var t = aModel.getTable();
			if (vrp == null || t == null) {
				return;
			}
			var tv = SwingUtilities.getAncestorOfClass(TableView.class,
				this);
			// An open model retries by invalidating its cache, a closed one
			// by re-opening it from the table view; decided when the retry
			// runs, after which the model's errors are shown again.
			final Runnable retry = () -> {
				this.loadErrorShownFor = null;
				if (!aModel.isClosed()) {
					aModel.invalidateCache();
				} else if (tv != null) {
					((TableView)tv).reopenFromMember();
				}
			};
			// The model is remembered before the extension runs, since its dialog is modal and
			// the errors of further pages arrive meanwhile. It is forgotten again when the
			// extension did not handle the error or the error maps to ABORTED, so repeats
			// surface again.
			var shownBefore = this.loadErrorShownFor;
			this.loadErrorShownFor = aModel;
			if (!vrp.getExtensions().handleOpenError(vrp, null, aError, t.getUri(),
				retry, null) || DatabaseErrors.map(aError).kind() == DatabaseErrors.Kind.ABORTED) {
				this.loadErrorShownFor = shownBefore;
			}
		}
	}

	@Override
	public void endColumnMoveUndoRedo() {
		columnMoveUndoRedoDepth--;
	}

	@Override
	public void swapModel(IUiTableModel aModel) {
		setModel(aModel);
	}

	/**
	 * @see #createDefaultTableHeader()
	 * Overriden to create our
	 *      own specialized table header and default header cell renderers.
	 */
	@Override
	protected JTableHeader createDefaultTableHeader() {
		var res = new UITableHeader(columnModel);
		res.setDefaultRenderer(createDefaultHeaderCellRenderer());
		return res;
	}

	protected TableCellRenderer createDefaultHeaderCellRenderer() {
		return new UiTableHeaderCellRenderer();
	}

	protected UiTableRowHeader createRowHeader() {
		return new UiTableRowHeader(this);
	}

	/**
	 * Register a component whose focus is treated as focus of this table.
	 */
	public void setFocusSibling(Component aSibling) {
		this.focusSibling = aSibling;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasFocus() {
		// The table reports focus while its registered sibling has focus.
		return super.hasFocus()
			|| focusSibling != null && focusSibling.hasFocus();
	}

	// --------------------------------------
	// - UiTable impl
	// --------------------------------------

	public UiTableRowHeader getRowHeader() {
		// The row header is created on first use.
		if (this.rowHeader == null) {
			this.rowHeader = createRowHeader();
		}
		return this.rowHeader;
	}

	/**
	 * @see javax.swing.JTable#getTableHeader()
	 * Overriden as the
	 *      table header contains special properties.
	 */
	@Override
	public final UITableHeader getTableHeader() {
		return (UITableHeader) super.getTableHeader();
	}

	@Override
	public final void updateUI() {
		super.updateUI();
		// updateUI resets look-and-feel defaults, so vertical lines are turned on again and
		// columns are re-sized after each call.
		setShowVerticalLines(true);
		autoSizeColumns(true);
	}

	@Override
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		if (skipRowHeader) {
			return;
		}
		if (getParent() instanceof JViewport vp) {
			if (vp.getParent() instanceof JScrollPane sp) {
				final JViewport viewport = sp.getViewport();
				// The row header is installed only when this table is the view of the scroll
				// pane's main viewport, not of a header viewport.
				if (viewport != null && viewport.getView() == this) {
					sp.setRowHeaderView(getRowHeader());
				}
			}
		}
	}

	/**
	 * @see javax.swing.JTable#changeSelection(int, int, boolean, boolean)
	 *      Overriden to add more
	 *      auxiliary selection behavior.
	 */
	@Override
	public void changeSelection(int aRowIndex, int aColumnIndex, boolean aToggle, boolean aExtend) {
		super.changeSelection(aRowIndex, aColumnIndex, aToggle, aExtend);

		// When toggling leaves rows selected but no columns, or the reverse, the clicked column or
		// row is selected, so that a cell selection stays visible.
		if (aToggle) {
			int selRows = getSelectedRowCount();
			int selCols = getSelectedColumnCount();
			if (selCols == 0 && selRows > 0) {
				setColumnSelectionInterval(aColumnIndex, aColumnIndex);
			}
			else if (selRows == 0 && selCols > 0) {
				setRowSelectionInterval(aRowIndex, aRowIndex);
			}
		}
	}

	@Override
	public @Nullable IDataValue getValueAt(int aRow, int aColumn) {
		// Both indexes are converted to model indexes. The formatted value comes from the model,
		// not the raw data value.
		int modelRow = convertRowIndexToModel(aRow);
		int modelCol = convertColumnIndexToModel(aColumn);
		return getModel().getFormattedValueAt(modelRow, modelCol);
	}

	private void touchView() {
		var tv = tableView;
		if (tv != null) {
			tv.fireSelectionChanged();
		}
	}

	// Selection, column and model changes notify the table view.
	
	@Override
	public void valueChanged(ListSelectionEvent aE) {
		super.valueChanged(aE);
		touchView();
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent aE) {
		super.columnSelectionChanged(aE);
		touchView();
	}

	@Override
	public void columnAdded(TableColumnModelEvent aE) {
		super.columnAdded(aE);
		touchView();
	}

	@Override
	public void columnRemoved(TableColumnModelEvent aE) {
		super.columnRemoved(aE);
		touchView();
	}

	@Override
	public void tableChanged(TableModelEvent aE) {
		super.tableChanged(aE);
		touchView();
	}

	@Override
	public void setTableView(TableView aView) {
		// A null view clears the reference and registers no listeners.
		this.tableView = aView;
		if (aView == null) {
			return;
		}
		touchView();
		if (this.contextMenuPresenter != null) {
			aView.setContextMenuPresenter(this.contextMenuPresenter);
		}
		// Update the header when the header-display mode changes.
		aView.addPropertyChangeListener("headerDisplayMode", event -> {
			JTableHeader th = getTableHeader();
			if (th instanceof UITableHeader uth) {
				uth.onHeaderDisplayModeChanged();
			} else {
				updateHeaderHeight();
			}
			if (th != null) {
				th.revalidate();
				th.repaint();
			}
		});
		// The row-header width depends on the row-number mode, so recompute
		// its preferred size when the mode changes.
		aView.addPropertyChangeListener("rowNumberDisplayMode", event -> {
			// The row header may not exist yet, because it is created lazily in getRowHeader.
			if (rowHeader != null) {
				rowHeader.updatePreferredSize();
				rowHeader.revalidate();
				rowHeader.repaint();
			}
		});
	}

	public TableView.ValueDisplayMode getValueDisplayMode() {
		return tableView != null ? tableView.getValueDisplayMode() : TableView.ValueDisplayMode.BOTH;
	}

	public TableView.HeaderDisplayMode getHeaderDisplayMode() {
		return tableView != null ? tableView.getHeaderDisplayMode() : TableView.HeaderDisplayMode.NAME_AND_LABEL;
	}

	public TableView.RowNumberDisplayMode getRowNumberDisplayMode() {
		return tableView != null ? tableView.getRowNumberDisplayMode() : TableView.RowNumberDisplayMode.REAL;
	}

	public boolean isSeparateByGroups() {
		return tableView != null && tableView.isSeparateByGroups();
	}
	
	public boolean isDisplayFindings() {
		return tableView != null && tableView.isDisplayFindings();
	}

	@Override
	public List<TableColumn> getSelectedTableColumns() {
		TableColumnModel tcm = getColumnModel();
		return Arrays.stream(getSelectedColumns())
			.mapToObj(tcm::getColumn)
			.toList();
	}

	@Override
	public int[] getSelectedColumns(boolean aInModel) {
		int[] cols = getSelectedColumns();
		if (aInModel) {
			for (int i = 0; i < cols.length; i++) {
				cols[i] = convertColumnIndexToModel(cols[i]);
			}
		}
		return cols;
	}

	@Override
	public int[] getSelectedRows(boolean aInModel) {
		int[] rows = getSelectedRows();
		if (aInModel) {
			// Without a row sorter, view rows equal model rows and are returned unchanged.
			RowSorter<?> sorter = getRowSorter();
			if (sorter != null) {
				for (int i = 0; i < rows.length; i++) {
					rows[i] = sorter.convertRowIndexToModel(rows[i]);
				}
			}
		}
		return rows;
	}

	@Override
	public void setModel(TableModel aDataModel) {
		// Only IUiTableModel instances are accepted, because getModel casts to that type.
		if (!((aDataModel instanceof IUiTableModel))) {
			throw new IllegalArgumentException("Table model must be an IUiTableModel!");
		}
		var oldModel = getModel();
		// Move the load-error listener to the new model.
		if (loadErrorListener != null && oldModel instanceof AsyncUiTableModel atm) {
			atm.removeLoadErrorListener(loadErrorListener);
		}
		super.setModel(aDataModel);
		if (loadErrorListener != null && aDataModel instanceof AsyncUiTableModel atm) {
			atm.addLoadErrorListener(loadErrorListener);
		}
		// The old model is closed only after the new one is installed and has taken over the
		// load-error listener. Closing it must stay last, because the table must not keep painting
		// from a closed model.
		if (oldModel != null) {
			oldModel.close();
		}
	}
	
	@Override
	public IUiTableModel getModel() {
		return (IUiTableModel)super.getModel();
	}

	/**
	 * Return effective order of the member which associated {@link TableView} wants us to use.
	 * 
	 * @see TableView#getEffectiveOrder()
	 */
	public @Nullable DataTableOrder getEffectiveOrder() {
		// Without a table view, the model's own order is used.
		return tableView != null ? tableView.getEffectiveOrder() : getModel().getOrder();
	}

	/** Resizes the custom table header to its current preferred height. */
	private void updateHeaderHeight() {
		final UITableHeader th = getTableHeader();
		if (th != null) {
			th.updateHeaderHeight();
		}
	}

	/**
	 * @see IUiTable#applyVisibleColumns(List, List)
	 */
	@Override
	public final void applyVisibleColumns(List<TableColumn> aPinned, List<TableColumn> aMain) {
		startColumnUpdate();
		try {
			// All columns are collected before the model is emptied, so anything not passed in
			// becomes hidden. Passing two empty lists hides every column.
			var all = getAllColumns();
			var aColumns = new ArrayList<TableColumn>(aPinned.size() + aMain.size());
			aColumns.addAll(aPinned);
			aColumns.addAll(aMain);

			// Remove all columns
			var tcm = getColumnModel();
			// Columns are always removed at index 0 until none remain, because the indexes shift
			// after each removal.
			while (tcm.getColumnCount() > 0) {
				tcm.removeColumn(tcm.getColumn(0));
			}

			// Add the visible columns
			aColumns.forEach(tcm::addColumn);

			// Update list of hidden columns
			all.removeAll(aColumns);
			hiddenColumns.clear();
			hiddenColumns.addAll(all);
		} finally {
			endColumnUpdate();
		}
	}

	@Override
	public void validatePinnedSpaceOrThrow(List<TableColumn> aProposedPinned) {
		// A plain UiTable has no pinned columns, nothing to validate.
	}

	@Override
	public List<TableColumn> getPinnedColumns() {
		// A plain table has no pinned columns. A fresh list is returned on each call.
		return new ArrayList<>();
	}

	@Override
	public List<TableColumn> getMainColumns() {
		return Collections.list(getColumnModel().getColumns());
	}

	@Override
	public List<TableColumn> getVisibleColumns() {
		return Collections.list(getColumnModel().getColumns());
	}
	
	@Override
	public Stream<TableColumn> getHiddenColumns() {
		return hiddenColumns.stream();
	}

	@Override
	public List<TableColumn> getAllColumns() {
		// getVisibleColumns returns a new list, so appending the hidden columns leaves the column
		// model untouched.
		List<TableColumn> all = getVisibleColumns();
		all.addAll(hiddenColumns);
		return all;
	}

	@Override
	public boolean isColumnHidden(DataTableColumnMeta aColumn) {
		int midx = aColumn.getIndex();
		// Columns are matched by model index against the column meta's index.
		return hiddenColumns.stream().anyMatch(tc -> tc.getModelIndex() == midx);
	}
	
	@Override
	public @Nullable TableColumn getTableColumnFor(DataTableColumnMeta aColumn) {
		int midx = aColumn.getIndex();
        // This searches visible columns first and then hidden ones, returning the first whose
        // model index matches, or null.
        return getAllColumns().stream()
			.filter(tc -> tc.getModelIndex() == midx)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Copy from base class {@link JTable} with some enhancements (column width, multiple header rows). For method
	 * description see the parent, the logic in this might be a bit different though.
	 * 
	 * @see javax.swing.JTable#createDefaultColumnsFromModel()
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		// hiddenColumns can still be null here because JTable's constructor calls this method
		// before this class's field initializers run. The same holds for inColumnUpdate, which
		// startColumnUpdate and endColumnUpdate check.
		if (hiddenColumns != null) {
			hiddenColumns.clear();
		}
		
		startColumnUpdate();
		try {
			Font f = getFont();
			if (f == null) {
				f = UIManager.getFont("Table.font");
			}
			FontMetrics fm = getFontMetrics(f);
			// Default column width: twelve digits
			int columnWidth = fm.charWidth('0') * 12;

			// Widths are keyed by column name, so a replacement model keeps the widths of
			// same-named columns whatever their position.
			Map<String, Integer> oldColWidthMap = new HashMap<>();

			IUiTableModel m = getModel();
			if (m != null) {
				TableColumnModel cm = getColumnModel();
				// Remove any current columns
				while (cm.getColumnCount() > 0) {
					// Remember the old column widths, when replacing the model
					TableColumn col = cm.getColumn(0);
					Object id = col.getIdentifier();
					if (id instanceof DataTableColumnMeta metaCol) {
						// remember width
						oldColWidthMap.put(metaCol.getName(), col.getWidth());
					}

					cm.removeColumn(col);
				}

				for (int i = 0; i < m.getColumnCount(); i++) {
					TableColumn newColumn = new TableColumn(i, columnWidth, null, null);
					DataTableColumnMeta metaCol = m.getColumn(i);
					newColumn.setIdentifier(metaCol);
					addColumn(newColumn);

					// apply old column width
					// or automatically resize the column
					Integer oldWidth = oldColWidthMap.get(metaCol.getName());
					if (oldWidth != null) {
						newColumn.setPreferredWidth(oldWidth);
					} else if (getTableHeader() != null) { // if we're already initialized
						try {
							autoSizeColumn(i, true);
						} catch (Exception ex) {
							LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(System.Logger.Level.ERROR, e.getMessage(), e);
			// The exception is logged and rethrown, and the finally block still closes the column
			// update.
			throw e;
		} finally {
			endColumnUpdate();
		}

		// A pinned-side table starts again with no visible columns.
		if (pinnedSide && hiddenColumns != null) {
			applyVisibleColumns(List.of(), List.of());
		}
	}

	/**
	 * @return whether one or more order columns change their values between the given row index and the next row.
	 */
	@Override
	public boolean isByGroupEnd(int aViewRowIndex) {
		var m = getModel();
		// The last row never ends a group, because there is no next row to compare with.
		if (aViewRowIndex == m.getRowCount() - 1) {
			return false; // Last row
		}

		DataTableOrder o = getEffectiveOrder();
		if (o == null) {
			return false;
		}

		int midxR1 = convertRowIndexToModel(aViewRowIndex);
		int midxR2 = convertRowIndexToModel(aViewRowIndex + 1);
		// Only the first getByGroupCount() order entries define groups. A null column meta stops
		// the check with false.
		for (int i = 0; i < o.getByGroupCount(); i++) {
			DataTableColumnOrder co = o.getOrder(i);
			DataTableColumnMeta col = m.getColumn(co.getColumn());
			// A missing column ends the comparison as "no group end".
			if (col == null) {
				return false;
			}

			int cidx = col.getIndex();
			var curVal = m.getDataValueAt(midxR1, cidx);
			var nextVal = m.getDataValueAt(midxR2, cidx);
			// The values are compared through DataValueHelper.valuesEqual.
			if (!DataValueHelper.valuesEqual(curVal, nextVal)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Given that we use order columns (return true for method {@link TableView#isSeparateByGroups()}), we would like to
	 * separate different groups visually by a darker line. Call this for this purpose inside
	 * {@link #paintComponent(Graphics)}.
	 */
	protected void paintByGroupLines(Graphics2D aG) {

		Rectangle clip = aG.getClipBounds();
		// rowAtPoint returns -1 outside the rows, so firstRow is clamped to 0.
		int firstRow = Math.max(0, rowAtPoint(new Point(0, clip.y)));
		int lastRow = rowAtPoint(new Point(0, clip.y + clip.height));
		// This happens when the bottom of the clip lies below the last row. In that case lines are
		// drawn up to the last row, but for no more than 2000 rows past firstRow.
		if (lastRow < firstRow) { // Not in view
			lastRow = getRowCount() - 1;
			lastRow = Math.min(lastRow, firstRow + 2000); // limit it
		}

		aG.setStroke(byGrpLineStroke);
		aG.setColor(getForeground());

		for (int i = firstRow; i <= lastRow; i++) {
			if (isByGroupEnd(i)) {
				final Rectangle rec = getCellRect(i, 0, true);
				int w = getWidth();
				// The line sits on the bottom pixel row of the cell rectangle and spans the full
				// table width.
				int y = rec.y + rec.height - 1;
				aG.drawLine(0, y, w, y);
			}
		}
	}

	/**
	 * @see javax.swing.JTable#paintComponent(java.awt.Graphics)
	 *      Overriden to display a line separating rows by order columns.
	 */
	@Override
	protected void paintComponent(Graphics aG) {
		super.paintComponent(aG);
		if (!isSeparateByGroups()) {
			return;
		}
		// The lines are drawn on a copy of the graphics, so the changed stroke and color do not
		// leak to later painting.
		Graphics2D g2 = (Graphics2D) aG.create();
		try {
			paintByGroupLines(g2);
		} finally {
			g2.dispose();
		}
	}

}
