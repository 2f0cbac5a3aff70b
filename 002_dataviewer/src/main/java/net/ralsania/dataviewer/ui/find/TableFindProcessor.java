/*
 * Finds text in a JTable's cells for the generic find worker: it sets which find options the UI
 * offers or locks, reacts when they change, and answers find requests. A request goes from perform
 * through confirmLargeFind and displayMode to performFind, which walks absolute rows forward or
 * backward using hasRow, inScope and findInRow, reads each row via getRowValuesAbs and tests each
 * cell's text against the request's pattern. highlightFinding then moves the model's window to the
 * match and selects that cell. The selection scope is captured when scope switches to SELECTION
 * and is shared by the search loops and by the wrapping renderer that tints in-scope cells. Swing
 * reads made from a worker thread go through SwingUtilities.invokeAndWait.
 */
package net.ralsania.dataviewer.ui.find;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.largeread.LargeReadGuard;
import net.ralsania.dataviewer.ui.tables.RangeListSelectionModel;
import net.ralsania.dataviewer.ui.tableview.AsyncUiTableModel;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.TableView.ValueDisplayMode;
import net.ralsania.dataviewer.ui.tableview.UiTable;

import org.jspecify.annotations.Nullable;

/**
 * Find implementation for tables.
 */
public class TableFindProcessor extends AbstractFindProcessor<JTable> implements IFindFeatures {

	private static final System.Logger LOGGER = System.getLogger(TableFindProcessor.class.getName());

	/**
	 * Snapshot of the table selection taken when scope becomes SELECTION; null means the whole
	 * table. Both search loops and the tint renderer read it, and initializeUIFeatures and every
	 * scope change reset it.
	 */
	private @Nullable ITableSelection selectionScope;

	/** Client property marking a default renderer whose unselected background holds the scope tint. */
	private static final Object SCOPE_TINT_KEY = new Object();

	public TableFindProcessor(GenericSwingFindWorker aWorker, JTable aTable) {
		super(aWorker, aTable);
	}

	@Override
	public void initializeUIFeatures() {
		// Each listed feature is unlocked here; scope is set to ALL and highlight is forced to
		// false and locked.
		setFeatureLocked("caseSensitive", null, false);
		setFeatureLocked("direction", null, false);
		setFeatureLocked("incremental", null, false);
		setFeatureLocked("regExp", null, false);
		setFeatureLocked("replaceText", null, false);
		setFeatureLocked("restart", null, false);
		setFeatureLocked("scope", SearchScope.ALL, false);
		setFeatureLocked("searchText", null, false);
		setFeatureLocked("wholeWords", null, false);
		setFeatureLocked("highlight", false, true);

		// Same rule as handleDirectionChanged: a backward search cannot be incremental.
		if (getFeature("direction") == SearchDirection.BACKWARD) {
			setFeatureLocked("incremental", false, true);
		}

		// adjust scope
		JTable table = getSearchComponent();
		int selCols = table.getSelectedColumnCount();
		int selRows = table.getSelectedRowCount();
		// A scope of SELECTION needs at least one selected row and one selected column, so
		// otherwise scope is pinned to ALL.
		if (selCols == 0 || selRows == 0) {
			setFeatureLocked("scope", SearchScope.ALL, true);
		}

		// Drops any scope from an earlier session, so a new find does not search a stale
		// selection.
		selectionScope = null;
	}

	@Override
	public void uiFeatureChanged(FeatureChangedEvent aEvent) {
		// Each check is independent; an event is routed by the feature it names.
		if ("scope".equals(aEvent.getFeature())) {
			handleScopeChanged(aEvent);
		}

		if ("direction".equals(aEvent.getFeature())) {
			handleDirectionChanged(aEvent);
		}

		if ("highlight".equals(aEvent.getFeature())) {
			handleHighlightChanged(aEvent);
		}
	}

	private void handleScopeChanged(FeatureChangedEvent aEvent) {
		selectionScope = null;
		if (aEvent.getNewValue() == SearchScope.SELECTION) {
			// The tint renderer is installed before the scope is built. It reads selectionScope
			// when it paints, not when it is installed.
			installscopeHighlighter();
			try {
				JTable table = getSearchComponent();
				ListSelectionModel colSelModel = table.getColumnModel().getSelectionModel();
				int[] cols = colSelModel.getSelectedIndices();
				ListSelectionModel rowSelModel = table.getSelectionModel();
				// The range model is copied rather than referenced, so later selection changes,
				// such as highlightFinding clearing the selection to select a match, do not shrink
				// the scope.
				if (rowSelModel instanceof RangeListSelectionModel) {
					selectionScope = new ListSelectionModelSelection((RangeListSelectionModel) rowSelModel, cols);
				}
				else {
					int[] rows = rowSelModel.getSelectedIndices();
					selectionScope = new TableSelection(rows, cols);
				}
			}
			catch (Exception ex) {
				// The error is logged and selectionScope stays null, so the search then covers the
				// whole table.
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			}
		}
		else {
			uninstallscopeHighlighter();
		}
	}

	private void handleDirectionChanged(FeatureChangedEvent aEvent) {
		// Going backward locks incremental and regExp off; going forward unlocks both without
		// changing their values.
		if (aEvent.getNewValue() == SearchDirection.BACKWARD) {
			setFeatureLocked("incremental", false, true);
			setFeatureLocked("regExp", false, true);
		}
		else {
			setFeatureLocked("incremental", null, false);
			setFeatureLocked("regExp", null, false);
		}
	}

	private void handleHighlightChanged(FeatureChangedEvent aEvent) {
		// Highlight on locks the direction; highlight off unlocks it.
		setFeatureLocked("direction", null,
				Boolean.TRUE.equals(aEvent.getNewValue()) ? true : false);
	}

	/**
	 * Wraps every column's renderer in a tinting renderer. A column without its own renderer gets
	 * the table's default for its column class. A column that is already wrapped is wrapped again
	 * from its base, so repeated installs never nest wrappers.
	 */
	protected void installscopeHighlighter() {
		JTable table = getSearchComponent();
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn tc = table.getColumnModel().getColumn(col);
			TableCellRenderer existing = tc.getCellRenderer();
			if (existing == null) {
				existing = table.getDefaultRenderer(table.getColumnClass(col));
			}
			else if (existing instanceof TableFindProcessor.WrappedTableCellRenderer wtcr) {
				existing = wtcr.getBase();
			}
			tc.setCellRenderer(new WrappedTableCellRenderer(existing));
		}
		table.revalidate();
		table.repaint();
	}

	/**
	 * Puts each wrapped column's base renderer back. The tint is cleared first because a shared
	 * default renderer would otherwise keep the tinted background for every cell it paints later.
	 */
	protected void uninstallscopeHighlighter() {
		JTable table = getSearchComponent();
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn tc = table.getColumnModel().getColumn(col);
			TableCellRenderer renderer = tc.getCellRenderer();
			if (renderer instanceof TableFindProcessor.WrappedTableCellRenderer wtcr) {
				wtcr.clearTint();
				tc.setCellRenderer(wtcr.getBase());
			}
		}

		table.revalidate();
		table.repaint();
	}

	@Override
	public void close() {
		// Renderers are restored before the superclass closes the processor.
		uninstallscopeHighlighter();
		super.close();
	}

	/**
	 * Text tested for one cell. A formatted data value gives both forms; raw "3" with formatted
	 * "3.00" gives "3 - 3.00". A null cell gives null, which matches skips.
	 */
	protected @Nullable String getCellValue(int aRow, int aColumn, @Nullable Object aCellData) {
		if (aCellData instanceof IDataValue) {
			IDataValue dv = (IDataValue) aCellData;
			if (dv instanceof DataValueFormatted dvf) {
				return dvf.getValueAsString() + " - " + dvf.getFormattedValue();
			}
			return dv.getValueAsString();
		}
		return aCellData != null ? aCellData.toString() : null;
	}

	protected @Nullable Object[] getRowValuesJTable(JTable aTable, int aRow) {
		// Off the event dispatch thread, the read is handed to the EDT so that the table is only
		// read there.
		if (!SwingUtilities.isEventDispatchThread()) {
			return getRowValuesJTableOnEdt(aTable, aRow);
		}
		return getRowValuesJTablePlain(aTable, aRow, aTable.getColumnCount());
	}

	// Reads a row on the event dispatch thread, for callers running on other threads.
	private Object[] getRowValuesJTableOnEdt(JTable aTable, int aRow) {
		// One-element array carries the result out of the lambda. On the EDT the recursive call
		// takes the plain branch. Interruption restores the thread's flag, and both failures
		// become IllegalStateException.
		Object[] res = new Object[1];
		try {
			SwingUtilities.invokeAndWait(() -> res[0] = getRowValuesJTable(aTable, aRow));
			return (Object[]) Objects.requireNonNull(res[0]);
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while reading row values on EDT", ex);
		}
		catch (InvocationTargetException ex) {
			throw new IllegalStateException("EDT failed to read row values", ex);
		}
	}

	/**
	 * Reads aColCount cells of one view row through getValueAt and keeps their toString forms.
	 * Null cells stay null.
	 */
	private @Nullable String[] getRowValuesJTablePlain(JTable aTable, int aRow, int aColCount) {
		@Nullable
		String[] res = new @Nullable String[aColCount];
		for (int col = 0; col < aColCount; col++) {
		    @Nullable Object val = aTable.getValueAt(aRow, col);
		    res[col] = val != null ? val.toString() : null;
		}
		return res;
	}

	protected @Nullable Object[] getRowValues(int aRow) {
		return getRowValuesJTable(getSearchComponent(), aRow);
	}

	@Override
	public @Nullable FindResult perform(FindRequest aRequest) {
		SearchTask t = aRequest.getTask();
		List<FindResult.IFinding> findings = new ArrayList<>();
		List<FindResult.IReplacement> replacements = new ArrayList<>();
		Pattern p = getFindPattern(aRequest);
		switch (t) {
			case FIND:
			case FIND_INCREMENTAL: {
				if (!confirmLargeFind(t == SearchTask.FIND)) return new FindResult(aRequest, p, findings, replacements);
				ValueDisplayMode mode = displayMode();
				// null: the display mode could not be read.
				if (mode == null) return new FindResult(aRequest, p, findings, replacements);
				// At most one finding is produced per request.
				TableFinding f = performFind(aRequest, p, mode);
				if (f != null) findings.add(f);
				return new FindResult(aRequest, p, findings, replacements);
			}
			default:
				break;
		}
		return null;
	}

	@Override
	public void highlightFinding(FindResult aFinding) {
		// Only the first finding is shown.
		List<? extends FindResult.IFinding> lfs = aFinding.getFindings();
		if (CDT.isEmptyOrNull(lfs)) return;
		TableFinding tf = (TableFinding) lfs.get(0);
		JTable table = getSearchComponent();
		// Bring the match into the loaded window, then highlight the window-local row (the
		// table displays the window). A row no longer in the window (scrolled past) has no
		// cell to highlight.
		int row;
		if (table instanceof IUiTable uit) {
			IUiTableModel m = uit.getModel();
			if (m instanceof AsyncUiTableModel atm) {
				// An async model is first grown to tf.getRow() + 1 rows, so the matched row exists
				// before the window is moved to it.
				atm.growTo(tf.getRow() + 1);
			}
			m.moveWindowTo(tf.getRow());
			row = m.toWindowRow(tf.getRow());
		}
		else row = (int) tf.getRow();
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		int col = tf.getColumn();
		// Clearing first leaves the match's row and column as the only selection.
		table.clearSelection();
		table.addRowSelectionInterval(row, row);
		table.addColumnSelectionInterval(col, col);

		// A scroll failure is logged at TRACE only; the cell stays selected.
		try {
			Rectangle cellRec = table.getCellRect(row, col, true);
			table.scrollRectToVisible(cellRec);
		}
		catch (Exception ex) {
			LOGGER.log(System.Logger.Level.TRACE, ex.getMessage(), ex);
		}
	}

	protected @Nullable TableFinding performFind(FindRequest aRequest, Pattern aPattern, ValueDisplayMode aMode) {
		TableFinding finding = null;
		SearchDirection direction = aRequest.getDirection();
		// A request without a direction is logged and finds nothing.
		if (direction == null) {
			LOGGER.log(System.Logger.Level.WARNING, "Received find request with no direction.");
			return null;
		}
		switch (direction) {
			case FORWARD:
				finding = performFindForward(aRequest, aPattern, aMode);
				break;
			case BACKWARD:
				finding = performFindBackward(aRequest, aPattern, aMode);
				break;
		}
		return finding;
	}

	/**
	 * Uses find rather than matches, so the pattern may hit anywhere in the cell text; for pattern
	 * "ab" on "xaby" the returned matcher's group() is "ab".
	 */
	protected @Nullable Matcher matches(@Nullable Object[] rowData, Pattern aPattern, int aRow, int aColumn) {
		String valStr = getCellValue(aRow, aColumn, rowData[aColumn]);
		if (valStr != null) {
		    Matcher m = aPattern.matcher(valStr);
			if (m.find()) {
				return m;
			}
		}
		return null;
	}

	/** Tables for which a large find has already been confirmed. */
	private final Set<IDataTableRef> confirmedFinds =
			Collections.newSetFromMap(new IdentityHashMap<IDataTableRef, Boolean>());

	/**
	 * Asks, once per table, before a find that would read a large backing table.
	 *
	 * @param aMayAsk whether the user may be asked; if not, a find that needs confirmation does not run.
	 *
	 * @return whether the find may run.
	 */
	private boolean confirmLargeFind(boolean aMayAsk) {
		// A plain JTable has no backing table to guard, so it always passes.
		IUiTableModel m = uiModel();
		// Not a UI table: nothing to guard.
		if (m == null) return true;
		IDataTableRef ref = m.getTable();
		// A table whose large find was already accepted passes without another question.
		if (ref == null || confirmedFinds.contains(ref)) return true;
		// -1 when the row count is not known yet.
		long rows = m.isRowCountKnown() ? m.getAbsoluteRowCount() : -1;
		if (!LargeReadGuard.needsConfirmation(ref.getManager(), rows)) return true;
		// When asking is not allowed and confirmation is needed, the find is refused.
		if (!aMayAsk) return false;
		boolean[] ok = new boolean[1];
		// confirm returns non-null when the user accepts; it runs on the EDT, directly if already
		// there.
		Runnable ask = () -> ok[0] = LargeReadGuard
				.confirm(getSearchComponent(), "Finding in the table", ref, rows) != null;
		try {
			if (SwingUtilities.isEventDispatchThread()) ask.run();
			else SwingUtilities.invokeAndWait(ask);
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
		catch (InvocationTargetException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "The large-read question failed", ex);
			return false;
		}
		// Only acceptances are remembered, by identity; a declined table is asked again on the
		// next find.
		if (ok[0]) confirmedFinds.add(ref);
		return ok[0];
	}

	private @Nullable IUiTableModel uiModel() {
		// Null when the search component is a plain JTable; callers then fall back to the JTable's
		// own rows.
		return getSearchComponent() instanceof IUiTable t ? t.getModel() : null;
	}

	/**
	 * Whether the absolute row {@code aAbsolute} exists.
	 */
	protected boolean hasRow(long aAbsolute) {
		IUiTableModel m = uiModel();
		// An async model answers synchronously and may load rows to do so. Otherwise the bound is
		// the larger of the model's total and the JTable's rows; with no model and 10 JTable rows,
		// rows 0 to 9 exist.
		if (m instanceof AsyncUiTableModel atm) return atm.hasRowSync(aAbsolute);
		long total = m != null ? m.getAbsoluteRowCount() : 0;
		return aAbsolute >= 0 && aAbsolute < Math.max(total, getSearchComponent().getRowCount());
	}

	/**
	 * Maps a view row to an absolute row.
	 */
	private long toAbsolute(int aViewRow) {
		IUiTableModel m = uiModel();
		// Through the model, a view row is offset by the loaded window; without a model, view and
		// absolute rows are the same.
		return m != null ? m.toAbsoluteRow(aViewRow) : aViewRow;
	}

	/**
	 * The last absolute row. With no table model, the JTable's own rows are used.
	 */
	private long lastRow() {
		IUiTableModel m = uiModel();
		// The result is -1 for an empty table, so a wrap-around loop starting there does not run.
		return (m != null ? m.getAbsoluteRowCount() : getSearchComponent().getRowCount()) - 1;
	}

	/**
	 * In-scope test. Under the full scope every row is in scope; only a selection needs a row lookup.
	 */
	private boolean inScope(ITableSelection aScope, long aAbsolute) {
		if (aScope instanceof FullTableSelection) return true;
		IUiTableModel m = uiModel();
		// Scopes hold window rows, so the absolute row is mapped back first. A row outside the
		// loaded window maps below zero and counts as out of scope.
		int w = m != null ? m.toWindowRow(aAbsolute) : (int) aAbsolute;
		return w >= 0 && aScope.isRowSelected(w);
	}

	protected @Nullable Object[] getRowValuesAbs(long aAbsolute, ValueDisplayMode aMode) {
		IUiTableModel m = uiModel();
		// The model path reads each column's formatted value synchronously by absolute row and
		// turns it into find text. Without a model, the JTable row is read instead; that needs the
		// row to fit in an int.
		if (m != null) {
			// Read the row from the model by its absolute index.
			int colCount = m.getColumnCount();
			Object[] res = new Object[colCount];
			for (int col = 0; col < colCount; col++) {
				res[col] = cellText(m.getFormattedValueAtAbsSync(aAbsolute, col), aMode);
			}
			return res;
		}
		return getRowValues((int) aAbsolute);
	}

	/**
	 * The find's view of a cell: an empty string for no value, the raw value in NATIVE mode or where the
	 * formatted value is the raw one (as the cell shows it), otherwise the raw and the formatted value.
	 */
	static String cellText(@Nullable DataValueFormatted aValue, ValueDisplayMode aMode) {
		// With raw "1" and formatted "1.0", BOTH gives "1 - 1.0" and NATIVE gives "1"; equal forms
		// give the raw value once.
		if (aValue == null) return "";
		if (aMode == ValueDisplayMode.NATIVE || aValue.getValueAsString().equals(aValue.getFormattedValue())) return aValue.getValueAsString();
		return aValue.getValueAsString() + " - " + aValue.getFormattedValue();
	}

	// The table's value display mode, read on the event dispatch thread. Returns null when it could not
	// be read.
	private @Nullable ValueDisplayMode displayMode() {
		if (getSearchComponent() instanceof UiTable t) {
			ValueDisplayMode[] mode = new ValueDisplayMode[1];
			Runnable read = () -> mode[0] = t.getValueDisplayMode();
			try {
				if (SwingUtilities.isEventDispatchThread()) read.run();
				else SwingUtilities.invokeAndWait(read);
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return null;
			}
			catch (InvocationTargetException ex) {
				LOGGER.log(System.Logger.Level.WARNING, "Reading the table's display mode failed", ex);
				return null;
			}
			// A table that reports no mode is treated as BOTH.
			return mode[0] != null ? mode[0] : ValueDisplayMode.BOTH;
		}
		// A component that is not a UiTable has no display mode of its own; use BOTH.
		return ValueDisplayMode.BOTH;
	}

	/**
	 * The first match in a row, scanning columns from {@code aFromCol} toward {@code aToColExcl}.
	 */
	private @Nullable TableFinding findInRow(long aRow, int aFromCol, int aToColExcl, boolean aForward,
			ITableSelection aScope, Pattern aPattern, ValueDisplayMode aMode) {
		@Nullable
		Object[] rowData = getRowValuesAbs(aRow, aMode); // row data in table model index
		// getCellValue takes an int row, so the absolute row is clamped to the int range.
		int clampRow = (int) Math.min(Integer.MAX_VALUE, aRow);
		if (aForward) { // in table model index
			// Forward tests aFromCol up to aToColExcl - 1; (2, 5) tests 2, 3, 4.
			for (int col = aFromCol; col < aToColExcl; col++) {
				if (aScope.isColumnSelected(col)) {
					Matcher m = matches(rowData, aPattern, clampRow, col);
					if (m != null) return new TableFinding(aRow, col, m.group());
				}
			}
		}
		else {
			// Backward tests aFromCol down to aToColExcl inclusive; (4, 1) tests 4, 3, 2, 1.
			for (int col = aFromCol; col >= aToColExcl; col--) {
				if (aScope.isColumnSelected(col)) {
					Matcher m = matches(rowData, aPattern, clampRow, col);
					if (m != null) return new TableFinding(aRow, col, m.group());
				}
			}
		}
		return null;
	}

	/**
	 * Forward search in the table, in absolute rows - the table this works over may not be in memory,
	 * and the model moves its window to the matched row (see {@link #highlightFinding}).
	 */
	protected @Nullable TableFinding performFindForward(FindRequest aRequest, Pattern aPattern, ValueDisplayMode aMode) {
		TableFinding finding = null;
		JTable table = getSearchComponent();

		// With no selection the search starts at row 0. An incremental find starts at the selected
		// column itself, so a growing search text can still match the current cell. FIND starts
		// one column later; with row 3, column 2 selected, it tests row 3 from column 3, then row
		// 4 from column 0.
		long startRow = toAbsolute(Math.max(0, table.getSelectedRow()));
		int startCol = aRequest.getTask() == SearchTask.FIND_INCREMENTAL ? Math.max(0, table.getSelectedColumn())
				: Math.max(0, table.getSelectedColumn() + 1);
		int vcol = startCol;
		int colCount = table.getColumnCount();
		// No scope means every row and column is searched.
		ITableSelection usedSelection = selectionScope != null ? selectionScope : new FullTableSelection();

		// Stops at the first row that does not exist; cancellation is checked once per row.
		for (long row = startRow; hasRow(row); row++) {
			if (aRequest.isCanceled()) return null;
			if (inScope(usedSelection, row)) {
				finding = findInRow(row, vcol, colCount, true, usedSelection, aPattern, aMode);
				if (finding != null) return finding;
			}
			// Every row after the first is scanned from column 0.
			vcol = 0;
		}

		// Wraps to the top and stops at the start row, whose columns 0 to startCol - 1 are the
		// only ones tested there; for FIND this includes the originally selected cell.
		if (aRequest.isRestart()) { // start search again from top
			for (long row = 0; row <= startRow && hasRow(row); row++) {
				if (aRequest.isCanceled()) return null;
				if (inScope(usedSelection, row)) {
					int endCol = row == startRow ? startCol : colCount;
					finding = findInRow(row, 0, endCol, true, usedSelection, aPattern, aMode);
					if (finding != null) return finding;
				}
			}
		}
		return null; // not found
	}

	/**
	 * Backward search, the mirror of {@link #performFindForward}.
	 */
	protected @Nullable TableFinding performFindBackward(FindRequest aRequest, Pattern aPattern, ValueDisplayMode aMode) {
		TableFinding finding = null;
		JTable table = getSearchComponent();

		// For a selection in column 0 this becomes -1, so no cell of the starting row is tested
		// and the search moves to the row above.
		int startCol = table.getSelectedColumn() < 0 ? 0 : table.getSelectedColumn() - 1;
		long startRow = toAbsolute(Math.max(0, table.getSelectedRow()));
		// Keeps the starting column, because startCol is overwritten after the first row.
		int absStartCol = startCol;
		int colCount = table.getColumnCount();
		ITableSelection usedSelection = selectionScope != null ? selectionScope : new FullTableSelection();

		// Rows are walked down to 0. hasRow is only asked for rows in scope.
		for (long abs = startRow; abs >= 0; abs--) {
			if (aRequest.isCanceled()) return null;

			if (inScope(usedSelection, abs) && hasRow(abs)) {
				finding = findInRow(abs, startCol, 0, false, usedSelection, aPattern, aMode);
				if (finding != null) return finding;
			}
			// Every row above the first is scanned from its last column.
			startCol = colCount - 1;
		}

		if (aRequest.isRestart()) { // start search again from the bottom
			// Wraps from the last row up to the start row. With column 2 selected, absStartCol is
			// 1, so the start row tests the last column down to column 2, which the first pass
			// skipped.
			for (long abs = lastRow(); abs >= startRow; abs--) {
				if (aRequest.isCanceled()) return null;
				if (inScope(usedSelection, abs) && hasRow(abs)) {
					int endCol = abs == startRow ? absStartCol + 1 : 0;
					finding = findInRow(abs, colCount - 1, endCol, false, usedSelection, aPattern, aMode);
					if (finding != null) return finding;
				}
			}
		}
		return null; // not found
	}

	/**
	 * One match: an absolute row, a column index and the matched text. The prefix-less builder is
	 * what JSON deserialization uses.
	 */
	@Builder
	@Getter
	@JsonDeserialize(builder = TableFinding.TableFindingBuilder.class)
	public static class TableFinding implements FindResult.IFinding {
		private final long row;
		private final int column;
		private String text;

		@Override
		public String getLocation() {
			// For example "Row 12 Column 3".
			return "Row %d Column %d".formatted(row, column);
		}

		@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
		public static class TableFindingBuilder {
		}
	}

	/**
	 * Rows are window rows and columns are the indices findInRow passes.
	 */
	public interface ITableSelection {

		public boolean isCellSelected(int aRow, int aColumn);

		public boolean isRowSelected(int aRow);

		public boolean isColumnSelected(int aColumn);
	}

	/**
	 * Stands for the whole table when no scope is set.
	 */
	private static final class FullTableSelection implements ITableSelection {
		@Override
		public boolean isCellSelected(int aRow, int aColumn) {
			return true;
		}

		@Override
		public boolean isRowSelected(int aRow) {
			return true;
		}

		@Override
		public boolean isColumnSelected(int aColumn) {
			return true;
		}
	}

	/**
	 * Both arrays must be ascending for the binary searches to be correct.
	 */
	@Getter
	@AllArgsConstructor
	private static final class TableSelection implements ITableSelection {

		private final int[] rows;
		private final int[] columns;

		@Override
		public boolean isCellSelected(int aRow, int aColumn) {
			return Arrays.binarySearch(columns, aColumn) >= 0 && Arrays.binarySearch(rows, aRow) >= 0;
		}

		@Override
		public boolean isRowSelected(int aRow) {
			return Arrays.binarySearch(rows, aRow) >= 0;
		}

		@Override
		public boolean isColumnSelected(int aColumn) {
			return Arrays.binarySearch(columns, aColumn) >= 0;
		}
	}

	/**
	 * Rows are answered by a private copy of a range selection model, and columns by an ascending
	 * index array.
	 */
	private static class ListSelectionModelSelection implements ITableSelection {

		private final ListSelectionModel rowModel;
		private final int[] columns;

		ListSelectionModelSelection(RangeListSelectionModel aRowModel, int[] aColumns) {
			rowModel = aRowModel.copy();
			columns = aColumns;
		}

		@Override
		public boolean isRowSelected(int aRow) {
			return rowModel.isSelectedIndex(aRow);
		}

		@Override
		public boolean isColumnSelected(int aColumn) {
			return Arrays.binarySearch(columns, aColumn) >= 0;
		}

		@Override
		public boolean isCellSelected(int aRow, int aColumn) {
			return isRowSelected(aRow) && isColumnSelected(aColumn);
		}
	}

	/**
	 * Renders through the base renderer, then gives unselected in-scope cells a fixed light or
	 * dark tint, chosen by the current theme. As an inner class it reads the processor's current
	 * selectionScope on every paint.
	 */
	private class WrappedTableCellRenderer implements TableCellRenderer {

	    @Getter
	    private final TableCellRenderer base;
		private final Color selectionBgColorLight;
		private final Color selectionBgColorDark;

		WrappedTableCellRenderer(TableCellRenderer aBase) {
			base = aBase;
			selectionBgColorLight = new Color(185, 176, 180);
			selectionBgColorDark = new Color(94, 86, 90);
		}

		/** Clears the unselected background that the tint left on a default renderer. */
		private void clearTint() {
			// Only a background this wrapper marked is reset, so a background set elsewhere is
			// left alone.
			if (base instanceof DefaultTableCellRenderer dtcr && dtcr.getClientProperty(SCOPE_TINT_KEY) != null) {
				dtcr.putClientProperty(SCOPE_TINT_KEY, null);
				dtcr.setBackground(null);
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected,
				boolean aHasFocus, int aRow, int aColumn) {
			// Cleared before each render because a default renderer is shared by many cells and
			// keeps the last background set on it. Without this, an out-of-scope cell painted
			// after an in-scope one would keep the tint.
			clearTint();
			Component c = base.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
			if (!aIsSelected && selectionScope != null && selectionScope.isCellSelected(aRow, aColumn)) {
				if (UIHelper.isDarkTheme()) {
					c.setBackground(selectionBgColorDark);
				}
				else {
					c.setBackground(selectionBgColorLight);
				}
				if (c instanceof DefaultTableCellRenderer dtcr) {
					// The marker lets clearTint tell the tint apart from other backgrounds.
					dtcr.putClientProperty(SCOPE_TINT_KEY, Boolean.TRUE);
				}
			}
			return c;
		}
	}
}
