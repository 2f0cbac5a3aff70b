package net.ralsania.dataviewer.ai;

import java.nio.file.Path;
import java.util.List;

import net.ralsania.ai.tool.ToolException;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.beans.Example;

import org.jspecify.annotations.Nullable;

/**
 * Operations the AI agent needs from the viewer's UI/library layer that aren't
 * already exposed on the existing interfaces.
 */
public interface AgentUiBridge {

	/**
	 * Opens the library member in the viewer and returns the ref of the opened table.
	 */
	IDataTableRef openTable(ILibraryMemberRef member) throws ToolException;

	void openExample(Example example) throws ToolException;

	/**
	 * Bring an already-open tab to focus. Returns {@code false} if the table isn't
	 * open or the tab can't be located.
	 */
	boolean focusTable(IDataTableRef table) throws ToolException;

	/**
	 * Display a freshly-created computed table (frequency/descriptive/transpose)
	 * whose rows live in memory rather than a real library member.
	 */
	void openComputedResult(IDataTableRef table) throws ToolException;

	/**
	 * Display a freshly-created SQL-derived computed table on the SQL tab. Sets
	 * the runner panel's SQL field to {@code sql}, switches to the SQL tab,
	 * transfers ownership of {@code table} to the result pane, and presents it
	 * in a new result tab.
	 */
	void openSqlResultTab(IDataTableRef table, String sql) throws ToolException;

	/**
	 * Feeds read-only state to the inspection tools; see TabDescription for the nullable fields.
	 */
	TabDescription describeTab(IDataTableRef table) throws ToolException;

	/**
	 * Replace the table's condition and return the resulting filtered row count.
	 */
	long setCondition(IDataTableRef table, @Nullable ICondition condition) throws ToolException;

	/**
	 * AND the supplied leaf condition with any already-applied condition on the
	 * same column, then submit the combined condition.
	 * <p>
	 * If no prior condition exists, this behaves like setting a fresh column
	 * condition.
	 *
	 * @return the resulting filtered row count.
	 * @throws ToolException if the table isn't supported or {@code addition} does
	 * not bind to a column of the table.
	 */
	long addCondition(IDataTableRef table, ICondition addition) throws ToolException;

	/**
	 * Remove all conditions on {@code column}, or every condition when
	 * {@code column} is {@code null}. Returns the resulting filtered row count.
	 *
	 * @throws ToolException if the table isn't supported.
	 */
	long clearCondition(IDataTableRef table, @Nullable String column) throws ToolException;

	/**
	 * How a {@link #setVisibleColumns} call combines its columns with the
	 * current visibility state.
	 * <ul>
	 * <li>{@link #SET} — show exactly the given columns (every other column
	 * becomes hidden).</li>
	 * <li>{@link #ADD} — additively show the given columns; other columns'
	 * current visibility is unchanged.</li>
	 * <li>{@link #REMOVE} — additively hide the given columns; other columns'
	 * current visibility is unchanged.</li>
	 * </ul>
	 */
	enum VisibilityMode { SET, ADD, REMOVE }

	/**
	 * Apply a column-visibility change to the table's view.
	 * <p>
	 * The {@code columns} list is interpreted according to {@code mode}; see
	 * {@link VisibilityMode}. Returns the resulting visible-column list so
	 * callers can verify the change ({@code ["*"]} indicates every column is
	 * visible).
	 *
	 * @throws ToolException if {@code mode} is missing or the stage does not
	 * support column visibility.
	 */
	List<String> setVisibleColumns(IDataTableRef table, List<String> columns, VisibilityMode mode) throws ToolException;

	/**
	 * Reset the table's column layout: drop user-applied pins and make every
	 * column visible again.
	 */
	void resetColumnLayout(IDataTableRef table) throws ToolException;

	/**
	 * Scroll the named column's header into the horizontal viewport without
	 * changing any other state.
	 */
	void scrollColumnIntoView(IDataTableRef table, String column) throws ToolException;

	/**
	 * Select an entire column by name. When {@code extend} is {@code false} the
	 * selection is replaced by the named column; when {@code true} the column is
	 * added to the existing selection so two columns can be selected and compared.
	 */
	void selectColumn(IDataTableRef table, String column, boolean extend) throws ToolException;

	/**
	 * Focus and scroll to the row identified by {@code visibleRow} (0-based, in
	 * the current sorted and filtered view).
	 */
	void focusRow(IDataTableRef table, int visibleRow, boolean exact) throws ToolException;

	/**
	 * Return the names of columns currently visible in the data grid. A leading
	 * {@code "*"} indicates every column is visible.
	 */
	List<String> getVisibleColumns(IDataTableRef table) throws ToolException;

	/**
	 * How a {@link #setPinnedColumns} call combines its columns with the current
	 * pin state. Symmetric to {@link VisibilityMode}.
	 */
	enum PinMode { SET, ADD, REMOVE }

	/**
	 * Apply a pin state change to the table's column layout.
	 * <p>
	 * The {@code columns} list is interpreted according to {@code mode}; see
	 * {@link PinMode}. Returns the resulting pinned-column list so callers can
	 * verify the change.
	 *
	 * @throws ToolException if {@code mode} is missing or the stage does not
	 * support pinning.
	 */
	List<String> setPinnedColumns(IDataTableRef table, List<String> columns, PinMode mode) throws ToolException;

	/**
	 * Return the names of the user-applied pinned columns.
	 */
	List<String> getPinnedColumns(IDataTableRef table) throws ToolException;

	/**
	 * Apply a sort to the table. {@code null} clears the sort.
	 */
	void setOrder(IDataTableRef table, @Nullable DataTableOrder order) throws ToolException;

	/** The table the tab of {@code table} shows now (a merge swaps it). */
	IDataTableRef currentTable(IDataTableRef table) throws ToolException;

	/** The order the tab of {@code table} uses: its sort order with the tab's by-group count. */
	@Nullable DataTableOrder effectiveOrder(IDataTableRef table) throws ToolException;

	/** The report attached to a library: its finding count and per-member findings. */
	ValidationReportResult describeAttachedReport(IDataTableLibraryRef library) throws ToolException;

	/**
	 * Open a chart view for the table, pre-configured according to
	 * {@code spec}.
	 */
	void openChartView(IDataTableRef table, ChartSpec spec) throws ToolException;

	/**
	 * Apply {@code spec}'s overrides to an already open chart view.
	 * <p>
	 * Returns {@code true} when a chart view was found and updated;
	 * {@code false} when no chart view was open.
	 */
	boolean updateFocusedChartView(ChartSpec spec) throws ToolException;

	/**
	 * Read back the configuration of the focused chart view, or {@code null}
	 * when no chart view is focused.
	 */
	@Nullable ChartViewInfo focusedChartViewInfo() throws ToolException;

	/**
	 * Materialise a merged in-memory result into an existing base table. Returns
	 * the merge result.
	 */
	MergeResult applyMergedToBase(IDataTableRef base, IDataTableRef merged) throws ToolException;

	/**
	 * Run a compare inside the open-tabs layer and return the result.
	 */
	CompareResult compare(IDataTableRef left, IDataTableRef right, List<String> columns, double tolerance)
			throws ToolException;

	/**
	 * When a tab is open for the supplied ref, close it. Returns {@code true} if
	 * a tab was closed; {@code false} when no tab was open.
	 */
	boolean closeOpenTable(IDataTableRef table) throws ToolException;

	/**
	 * Replace any existing BY group-end marks on {@code table} with the supplied
	 * {@code columnName} and re-run group computation. Returns the resulting
	 * group count.
	 */
	int setByGroupEnd(IDataTableRef table, String columnName) throws ToolException;

	/**
	 * Load a validation report file into the library and request that the
	 * matching open tab be refreshed.
	 */
	ValidationReportResult loadValidationReport(IDataTableLibraryRef library, Path requestedPath) throws ToolException;

	/**
	 * Run the core validation interactively for the library, load the resulting
	 * report into the library, and request the matching open tab be refreshed.
	 */
	ValidationReportResult runCoreCheckInteractive(IDataTableLibraryRef library) throws ToolException;

	/**
	 * Every observable outcome of
	 * {@link #openValidationReport(IDataTableLibraryRef)}.
	 */
	sealed interface OpenValidationReportResult
			permits NoReport, EmptyReport, Opened {
	}

	/**
	 * No report could be opened for the requested library.
	 */
	record NoReport() implements OpenValidationReportResult {
	}

	/**
	 * The requested library has no validation report loaded yet.
	 * {@code reportKind} identifies the report the user should load or run.
	 */
	record EmptyReport(String reportKind) implements OpenValidationReportResult {
	}

	/**
	 * The report tab was found and (if necessary) opened. {@code alreadyOpen} is
	 * {@code true} when the tab was already open.
	 */
	record Opened(IDataTableRef reportTabRef, String reportKind, boolean alreadyOpen)
			implements OpenValidationReportResult {
	}

	/**
	 * Chart settings the AI's charting tools are allowed to drive. All fields
	 * nullable so the AI can supply only what it has.
	 */
	record ChartSpec(
			@Nullable String chartType,
			@Nullable List<String> xColumns,
			@Nullable List<String> yColumns,
			@Nullable List<String> byGroupColumns,
			@Nullable String title,
			@Nullable String xLabel,
			@Nullable String yLabel,
			@Nullable String theme) {
	}

	/**
	 * Read-back view of the focused chart view: the AI-tunable settings plus the
	 * source table name.
	 */
	record ChartViewInfo(
			String chartType,
			@Nullable String sourceName,
			List<List<String>> columnSelections,
			List<String> byGroupColumns,
			@Nullable String theme) {
	}

	/**
	 * rowCount is a long while columnCount is an int, matching the row and column count types used
	 * elsewhere in this interface. Each merge error is {@code "<merged column>: <join issue>"}.
	 */
	record MergeResult(long rowCount, int columnCount, List<String> mergedColumns, List<String> mergeErrors) {
	}

	/**
	 * Outcome of {@link #findInTable(IDataTableRef, FindParams)}.
	 * {@link Match} means a hit was found; {@link NoMatch} means the search
	 * exhausted the searched range; {@link Aborted} means the search was
	 * aborted.
	 */
	sealed interface FindOutcome permits Match, NoMatch, Aborted {
	}

	/**
	 * visibleRow is a position in the current sorted and filtered view, the same space focusRow
	 * takes; columnName may be null.
	 */
	record Match(int visibleRow, @Nullable String columnName, String matchedText) implements FindOutcome {
	}

	/**
	 * The range searched depends on FindParams.wrap and scopeSelection.
	 */
	record NoMatch() implements FindOutcome {
	}

	/**
	 * Kept apart from NoMatch so callers do not report "not found" for a search that never
	 * finished.
	 */
	record Aborted() implements FindOutcome {
	}

	/**
	 * Parameters for the {@link #findInTable(IDataTableRef, FindParams)}
	 * bridge call.
	 */
	record FindParams(
			String text,
			boolean forward,
			boolean scopeSelection,
			boolean caseSensitive,
			boolean wholeWords,
			boolean regex,
			boolean wrap) {
	}

	/**
	 * Read-only description of an open table tab, returned by {@link #describeTab}.
	 *
	 * @param libraryName the library display name; null if the table no longer belongs to one.
	 * @param focused true when this table has the focus.
	 * @param sqlQuery the SQL query of the tab, or null when there is none.
	 * @param hiddenColumns names of columns currently hidden from view.
	 * @param pinnedColumns names of user-pinned columns.
	 */
	record TabDescription(
		@Nullable String libraryName,
		boolean focused,
		@Nullable String sqlQuery,
		List<String> hiddenColumns,
		List<String> pinnedColumns) {
	}

	/**
	 * cancelled is set when the interactive run is cancelled; the other fields then need not
	 * describe a loaded report.
	 */
	record ValidationReportResult(boolean cancelled, String library, long totalFindingCount,
			List<String> memberFindings, List<String> notes) {

		ValidationReportResult(boolean cancelled, String library, long totalFindingCount, List<String> memberFindings) {
			this(cancelled, library, totalFindingCount, memberFindings, List.of());
		}
	}

	/**
	 * tableName is nullable, so callers must not assume the compare result has a name.
	 */
	record CompareResult(@Nullable String tableName, long rowCount, int columnCount) {
	}

	/**
	 * Callers switch over the sealed result; a new outcome type must be added to the permits list
	 * and handled by every switch.
	 */
	OpenValidationReportResult openValidationReport(IDataTableLibraryRef library) throws ToolException;

	/**
	 * Returns one of Match, NoMatch or Aborted; the search runs on the current view, so row
	 * indices change when filter or sort changes.
	 */
	FindOutcome findInTable(IDataTableRef table, FindParams params) throws ToolException;
}
