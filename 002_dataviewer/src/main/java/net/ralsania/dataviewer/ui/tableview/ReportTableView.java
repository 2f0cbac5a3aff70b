/*
 * Shows a report table and links its findings to the members of a source library. On construction
 * and on every state change, it reads the report's domain, row_index and location_variables
 * columns on the root pane's executor. It turns each finding into cell keys and publishes the set
 * on the AWT thread to ReportHighlightBus, keyed by the library URI; close publishes null under
 * the same URI. A jump reads the selected report row, finds the member by name off the UI thread,
 * then returns to the AWT thread to focus or open that member's view and select the cited cells.
 * After markLibraryClosed, jumps only show a notice.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import lombok.Getter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;

import org.jspecify.annotations.Nullable;

/**
 * Table view over a report {@code IDataTableRef}.
 *
 * <p>A specialisation of {@link TableView} that:
 * <ul>
 *   <li>disables the embedded SQL pane (a report has no SQL surface);</li>
 *   <li>publishes the visible set of cells through {@link ReportHighlightBus};</li>
 *   <li>supports jump-to-source: double-click or "Jump to source" from the context menu opens
 *       the named member in its {@code TableView} and scrolls/selects the cited row /
 *       column; dataset-level scope (row_index &lt; 0) opens the member at the top without scrolling,
 *       and variable-level scope selects the whole referenced column.</li>
 * </ul>
 */
@Getter
public final class ReportTableView extends TableView
{
	private static final long serialVersionUID = 1L;
	private static final System.Logger LOGGER = System.getLogger(ReportTableView.class.getName());

	/**
	 * When null, no highlight set is ever published, and resolveMember returns null, so a jump
	 * ends in the "Member not found" warning.
	 */
	private final transient @Nullable IDataTableLibraryRef libraryRef;
	/**
	 * Read both when the context menu is built (to disable the item) and at the start of
	 * jumpToSource; nothing shown here resets it.
	 */
	private boolean libraryClosed;

	public ReportTableView(final IDataTableRef aReportTable, final @Nullable IDataTableLibraryRef aLibrary) throws IOException
	{
		super(aReportTable);
		this.libraryRef = aLibrary;
		// Installed only after super(...) returns, because the handlers use the table and context
		// menu presenter obtained from the base view.
		this.installJumpToSourceHandlers();
		setStateChangeListener(this::publishFilterAsync);
		// Publishes once right away; the listener set above covers later state changes.
		publishFilterAsync();
	}

	/** Marks the report's source library as closed; jump attempts then only show a notice. */
	public void markLibraryClosed()
	{
		this.libraryClosed = true;
	}

	public boolean isLibraryClosed()
	{
		return this.libraryClosed;
	}

	@Override
	public Icon getViewIcon()
	{
		return IconRegistry.getInstance().getIconForName("emblem-important");
	}

	@Override
	public boolean isSqlPaneAvailable()
	{
		return false;
	}

	@Override
	public void close()
	{
		// Publishing null for the library URI clears whatever this report last put on the bus for
		// that library.
		if (this.libraryRef != null && this.libraryRef.getUri() != null)
			ReportHighlightBus.getInstance().publish(this.libraryRef.getUri(), null);
		super.close();
	}

	/* ======================================================================== */
	/* Filter publication                                                       */
	/* ======================================================================== */

	private void publishFilterAsync()
	{
		// Returns silently, with nothing published, when there is no library URI, no backing table
		// or no root pane.
		if (this.libraryRef == null || this.libraryRef.getUri() == null)
			return;
		final String libUri = this.libraryRef.getUri();
		final IDataTableRef ref = getDataTable();
		if (ref == null)
			return;
		final ViewerRootPane vrp = ViewerRootPane.getForOrFirst(this).orElse(null);
		if (vrp == null)
			return;
		try
		{
			// collectVisible runs on the root pane's executor and the publish runs on the AWT
			// thread. An IOException, wrapped by collectVisible, ends in the exceptionally handler
			// and is only logged.
			CompletableFuture.supplyAsync(() -> collectVisible(ref), vrp.getExecutor())
				.thenAcceptAsync(set -> ReportHighlightBus.getInstance().publish(libUri, set), AWTExecutor.E)
				.exceptionally(ex -> {
					LOGGER.log(System.Logger.Level.WARNING, "Failed to publish report highlight filter: " + ex.getMessage());
					return null;
				});
		}
		catch (final RejectedExecutionException e)
		{
			// The root pane's executor is stopped; the publish is skipped.
			LOGGER.log(System.Logger.Level.WARNING, "Report highlight filter not published: the root pane's executor is stopped");
		}
	}

	private static Set<CellKey> collectVisible(final IDataTableRef aRef)
	{
		try
		{
			// The order of the requested column names fixes the indexes that cellsFromPage reads:
			// domain 0, row_index 1, location_variables 2.
			final IDataTablePage page = aRef.getManager().getRecords(aRef, 0, -1,
				new String[] { "domain", "row_index", "location_variables" });
			return cellsFromPage(page);
		}
		catch (final IOException ex)
		{
			// Wrapped so the failure can travel through the CompletableFuture chain to its
			// exceptionally handler.
			throw new UncheckedIOException(ex);
		}
	}

	private static Set<CellKey> cellsFromPage(final IDataTablePage aPage)
	{
		final Set<CellKey> cells = new HashSet<>();
		final int rowCount = aPage.getRowCount();
		final int domainCol = 0, rowCol = 1, varsCol = 2;
		// A page with fewer than three columns yields an empty set, which is still published and
		// so clears earlier highlights.
		if (aPage.getColumnCount() < 3)
			return cells;
		for (int r = 0; r < rowCount; r++)
		{
			final Object domainObj = aPage.getValue(r, domainCol);
			final Object rowObj = aPage.getValue(r, rowCol);
			final Object varsObj = aPage.getValue(r, varsCol);
			// A null or non-numeric row_index becomes -1, marking a dataset-level finding; a null
			// domain becomes the empty string.
			final int rowIdx = rowObj instanceof Number n ? n.intValue() : -1;
			final String domain = domainObj != null ? domainObj.toString() : "";
			// With no variable list, one key with an empty variable name stands for the finding as
			// a whole.
			if (varsObj == null)
			{
				cells.add(CellKey.of(domain, "", rowIdx));
				continue;
			}
			final String joined = varsObj.toString();
			// Example: "AGE, SEX,," in row 4 of domain DM yields keys (DM, AGE, 4) and (DM, SEX,
			// 4). A list made only of blanks adds no key at all, unlike a null list.
			for (final String v : joined.split(","))
			{
				final String vn = v.trim();
				if (!vn.isEmpty())
					cells.add(CellKey.of(domain, vn, rowIdx));
			}
		}
		return cells;
	}

	/* ======================================================================== */
	/* Jump to source                                                           */
	/* ======================================================================== */

	private void installJumpToSourceHandlers()
	{
		final IUiTable tbl = getTable();
		tbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent aE)
			{
				// Only left-button double-clicks jump; single clicks keep normal selection
				// behaviour.
				if (aE.getClickCount() == 2 && aE.getButton() == MouseEvent.BUTTON1)
					jumpToSource();
			}
		});
		final ContextMenuPresenter cmp = getContextMenuPresenter();
		if (cmp != null)
			cmp.setTableMenuExtension((table, menu) -> {
				menu.addSeparator();
				final JMenuItem jump = new JMenuItem("Jump to source");
				// The enabled state is recomputed each time the menu is built, so it reflects the
				// current selection and library state.
				jump.setEnabled(!this.libraryClosed && table.getSelectedRow() >= 0);
				jump.addActionListener(event -> this.jumpToSource());
				menu.add(jump);
			});
	}

	/**
	 *  Jumps from the currently selected report row to the cited source. If the library has been
	 *  closed, shows a notice and does nothing;
	 *  If another view over the same member is already open, focuses it and scrolls/selects;
	 *  otherwise dispatches {@link ViewerRootPane#addTable} and schedules the scroll/selection on
	 *  its completion callback.
	 */
	public void jumpToSource()
	{
		if (this.libraryClosed)
		{
			NotificationManager.getInstance().show(NotificationSeverity.INFO, "Library closed",
				"Cannot jump to source: the library owning this report has been closed.");
			return;
		}
		final IUiTable tbl = getTable();
		final int viewRow = tbl.getSelectedRow();
		if (viewRow < 0)
			return;
		// The table may be sorted or filtered, so the view row is mapped to the model row before
		// the record is fetched.
		final int modelRow = tbl.convertRowIndexToModel(viewRow);
		final ReportRowTarget target = readReportRow(modelRow);
		// target is null when the fetch at that model row returned no record.
		if (target == null || target.domain == null || target.domain.isBlank())
		{
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Cannot jump",
				"The selected report row has no associated domain.");
			return;
		}
		final ViewerRootPane vrp = ViewerRootPane.getForOrFirst(this).orElse(null);
		if (vrp == null) return;
		try
		{
			// resolveMember runs off the UI thread because it lists library members through the
			// manager. Its UncheckedIOException, and any failure while opening, reach
			// reportWarning.
			CompletableFuture
				.supplyAsync(() -> resolveMember(target.domain), vrp.getExecutor())
				.thenAcceptAsync(member -> openOrFocusAndScroll(vrp, member, target), AWTExecutor.E)
				.exceptionally(ex -> { NotificationManager.reportWarning("Jump to source failed", ex); return null; });
		}
		catch (final RejectedExecutionException e)
		{
			NotificationManager.reportWarning("Jump to source failed", e);
		}
	}

	private @Nullable ReportRowTarget readReportRow(final int aModelRow)
	{
		try
		{
			final IDataTableRef ref = Objects.requireNonNull(getDataTable(),
				"report view has no backing data-table ref");
			// Fetches just the one record at the model row; the requested column order defines the
			// indexes 0 to 3 read below.
			final IDataTablePage page = ref.getManager().getRecords(ref, aModelRow, 1,
				new String[] { "domain", "row_index", "location_variables", "scope" });
			if (page.getRowCount() < 1)
				return null;
			final Object domainObj = page.getValue(0, 0);
			final Object rowObj = page.getValue(0, 1);
			final Object varsObj = page.getValue(0, 2);
			final Object scopeObj = page.getValue(0, 3);
			final String domain = domainObj != null ? domainObj.toString() : null;
			final int rowIndex = rowObj instanceof Number n ? n.intValue() : -1;
			final String vars = varsObj != null ? varsObj.toString() : null;
			// A null scope falls through to the row-level path in scrollAndSelect, just like any
			// scope other than VARIABLE.
			final FindingScope scope = scopeObj != null ? FindingScope.fromJson(scopeObj.toString()) : null;
			return new ReportRowTarget(domain, rowIndex, vars, scope);
		}
		catch (final IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	private @Nullable ILibraryMemberRef resolveMember(final String aDomain)
	{
		if (this.libraryRef == null)
			return null;
		try
		{
			// Matching is case-insensitive on the trimmed domain; if several members match, the
			// first in the manager's order wins.
			final String needle = aDomain.trim();
			return this.libraryRef.getManager().getLibraryMembers(this.libraryRef)
				.filter(m -> needle.equalsIgnoreCase(m.getName()))
				.findFirst()
				.orElse(null);
		}
		catch (final IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	private void openOrFocusAndScroll(final ViewerRootPane aVrp, final ILibraryMemberRef aMember, final ReportRowTarget aTarget)
	{
		if (aMember == null)
		{
			NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Member not found",
				"No member named \"" + aTarget.domain + "\" in the library.");
			return;
		}
		// An already open view of the member is reused instead of opening a second one.
		final TableView existing = aVrp.findOpenMemberView(aMember);
		if (existing != null)
		{
			aVrp.focusTable(existing);
			this.scrollAndSelect(existing, aTarget);
			return;
		}
		// Selection is deferred to a later AWT event rather than run inside the addTable callback
		// itself.
		aVrp.addTable(aMember, tv -> SwingUtilities.invokeLater(() -> this.scrollAndSelect(tv, aTarget)));
	}

	private void scrollAndSelect(final TableView aView, final ReportRowTarget aTarget)
	{
		final IUiTable tbl = aView.getTable();
		// Example: for variables "AGE" the AGE column is used. With no usable name and rowIndex 3
		// on a 10-column table, model column 3 is used instead, converted to its view index.
		if (aTarget.scope == FindingScope.VARIABLE)
		{
			int vcol = singleVariableViewColumn(tbl, aTarget.variables);
			if (vcol < 0 && aTarget.rowIndex >= 0)
			{
				final int colCount = tbl.getModel().getMetaData().getColumnCount();
				if (aTarget.rowIndex < colCount)
					vcol = tbl.convertColumnIndexToView(aTarget.rowIndex);
			}
			// A negative index means the name did not resolve and no fallback column was found or
			// visible.
			if (vcol < 0)
			{
				setStatus(aView, "Variable-level finding — column not found or hidden in " + aTarget.domain + ".");
				return;
			}
			selectWholeColumn(tbl, vcol);
			final String conName = aView.getController().getViewColumnName(vcol);
			setStatus(aView, "Jumped to " + aTarget.domain + " column " + conName + ".");
			return;
		}
		if (aTarget.rowIndex < 0)
		{
			setStatus(aView, "Dataset-level finding — opened " + aTarget.domain + " without scrolling.");
			return;
		}
		// rowIndex is a model row; getDisplayRowIndex maps it through the view's current filter or
		// sort. If that mapping throws, the index is assumed unchanged.
		final long realRow = (long) aTarget.rowIndex;
		long displayRow;
		try
		{
			displayRow = tbl.getModel().getDisplayRowIndex(realRow);
		}
		catch (final Exception ex)
		{
			LOGGER.log(System.Logger.Level.DEBUG, "getDisplayRowIndex failed: " + ex.getMessage());
			displayRow = realRow;
		}
		// A display index outside the current row range means the filter hides the row, which only
		// produces the status message at the end.
		if (displayRow >= 0 && displayRow < tbl.getRowCount())
		{
			final int vrow = (int) displayRow;
			tbl.scrollRowToCenter(vrow);
			tbl.setRowSelectionInterval(vrow, vrow);
			// The named variables that have visible columns are selected; if none do, every column
			// is selected so the whole row is highlighted.
			final List<Integer> existingVcols = existingVariableViewColumns(tbl, aTarget.variables);
			if (!existingVcols.isEmpty())
			{
				tbl.getColumnSelectionModel().clearSelection();
				for (final int vcol : existingVcols)
					tbl.addColumnSelectionInterval(vcol, vcol);
				tbl.scrollCellToVisible(vrow, existingVcols.get(0));
			}
			else
			{
				final int colCount = tbl.getColumnCount();
				if (colCount > 0)
					tbl.setColumnSelectionInterval(0, colCount - 1);
			}
			// Shown one-based: rowIndex 0 reads as "row 1".
			setStatus(aView, "Jumped to " + aTarget.domain + " row " + (aTarget.rowIndex + 1) + ".");
			return;
		}
		setStatus(aView, "Row " + (aTarget.rowIndex + 1) + " is not visible in the current filter.");
	}

	private static void selectWholeColumn(final IUiTable aTable, final int aViewCol)
	{
		final int rowCount = aTable.getRowCount();
		// With no rows there is nothing to select across, so only the column is selected and no
		// scrolling is done.
		if (rowCount <= 0)
		{
			aTable.setColumnSelectionInterval(aViewCol, aViewCol);
			return;
		}
		aTable.setRowSelectionInterval(0, rowCount - 1);
		aTable.setColumnSelectionInterval(aViewCol, aViewCol);
		aTable.scrollCellToVisible(0, aViewCol);
	}

	private static void setStatus(final TableView aView, final String aMessage)
	{
		ViewerRootPane.getForOrFirst(aView).ifPresent(v -> v.setStatusText(aMessage));
	}

	/**
	 * @return the view-column index of the single variable named in {@code aVariables}, or {@code -1} if
	 *         the list is empty, names more than one variable, or names no existing column.
	 */
	private static int singleVariableViewColumn(final IUiTable aTable, final @Nullable String aVariables)
	{
		if (aVariables == null || aVariables.isBlank())
			return -1;
		String only = null;
		// Names with no column are skipped, but any non-blank name after a found one returns -1.
		// So "FOO,AGE" with FOO missing gives AGE's column, while "AGE,FOO" gives -1.
		for (final String v : aVariables.split(","))
		{
			final String vn = v.trim();
			if (vn.isEmpty()) continue;
			if (only != null)
				return -1;
			final int modelCol = aTable.getModel().getMetaData().getColumnIndex(vn);
			if (modelCol >= 0)
				only = vn;
		}
		if (only == null)
			return -1;
		// The index is looked up again for the chosen name, and that model index is converted to
		// its view position.
		final int modelCol = aTable.getModel().getMetaData().getColumnIndex(only);
		if (modelCol < 0)
			return -1;
		return aTable.convertColumnIndexToView(modelCol);
	}

	/** View-column indices for all existing non-hidden variables listed in {@code aVariables}. */
	private static List<Integer> existingVariableViewColumns(final IUiTable aTable, final @Nullable String aVariables)
	{
		if (aVariables == null || aVariables.isBlank())
			return List.of();
		final List<Integer> out = new ArrayList<>();
		final DataTableMeta meta = aTable.getModel().getMetaData();
		for (final String v : aVariables.split(","))
		{
			final String vn = v.trim();
			if (vn.isEmpty()) continue;
			final int modelCol = meta.getColumnIndex(vn);
			if (modelCol < 0) continue;
			final int viewCol = aTable.convertColumnIndexToView(modelCol);
			// Columns whose view index is negative are dropped, so the list may be shorter than
			// the names given.
			if (viewCol >= 0) out.add(viewCol);
		}
		return out;
	}

	/**
	 * domain and variables are null when their cells were null, rowIndex is -1 when row_index was
	 * missing, and scope is null when no scope was stored.
	 */
	private record ReportRowTarget(@Nullable String domain, int rowIndex, @Nullable String variables, @Nullable FindingScope scope)
	{
	}
}
