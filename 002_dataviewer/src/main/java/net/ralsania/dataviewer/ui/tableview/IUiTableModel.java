package net.ralsania.dataviewer.ui.tableview;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.swing.table.TableModel;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Interface to be implemented by all the different ui models.
 * 
 */
public interface IUiTableModel extends TableModel {
	/**
	 * The {@link IDataTableRef} used to create this model, or null if there is none.
	 */
	@Nullable
	IDataTableRef getTable();

	void setTable(@NonNull IDataTableRef aTable) throws IOException;

	DataTableMeta getMetaData();

	/**
	 * Getter for current condition this model has applied to it.
	 * 
	 * @return The condition.
	 */
	@Nullable
	default ICondition getCondition() {
		return getMetaData().getCondition();
	}

	/**
	 * Getter for current order this model has applied to it.
	 * 
	 * @return The order.
	 */
	@Nullable
	default DataTableOrder getOrder() {
		return getMetaData().getOrder();
	}

	@Override
	default int getColumnCount() {
		return getMetaData().getColumnCount();
	}

	default DataTableColumnMeta getColumn(String aColumn) throws NoSuchElementException {
		return getMetaData().getColumn(aColumn);
	}

	default DataTableColumnMeta getColumn(int aColumn) throws IndexOutOfBoundsException {
		return getMetaData().getColumn(aColumn);
	}

	default Stream<DataTableColumnMeta> getColumns() {
		return getMetaData().getAllColumns();
	}

	/**
	 * The lookup is by column name, so a column meta from another table with the same name maps to
	 * this table's index.
	 */
	default int getColumnIndex(DataTableColumnMeta aColumn) {
		return getMetaData().getColumnIndex(aColumn.getName());
	}

	@Override
	default String getColumnName(int aColumn) throws IndexOutOfBoundsException {
		return getColumn(aColumn).getName();
	}

	// ------------------------------------------------------------------
	// Windowed scrolling API (pass-through defaults).
	// ------------------------------------------------------------------

	@Override
	default int getRowCount() {
		// A negative count means the total is not known yet; Swing gets 0 rows then, and counts
		// beyond int range are capped at Integer.MAX_VALUE, e.g. 3_000_000_000 shows as
		// 2_147_483_647.
		long rc = getMetaData().getRowCount();
		if (rc < 0) {
			return 0;
		}
		return (int) Math.min(Integer.MAX_VALUE, rc);
	}

	/**
	 * Is the total number of rows of the current view known (0 for an empty view)?
	 */
	default boolean isRowCountKnown() {
		// Only the sign of the meta data count is checked, so an empty view with count 0 counts as
		// known.
		return getMetaData().getRowCount() >= 0;
	}

	/** The absolute (over-the-whole-view) row count, 0 if not known. */
	default long getAbsoluteRowCount() {
		// Same clamping as getRowCount but without the int cap, so callers that work with long
		// indexes see the full count.
		return Math.max(0, getMetaData().getRowCount());
	}

	/**
	 * The known total row count of the current view as reported by the meta data.
	 */
	default long getKnownTotalRowCount() {
		return getMetaData().getTotalRowCount();
	}

	/** Map a displayed (window) row index to the absolute (over-the-whole-view) row index. For pass-through models a row IS its own absolute. */
	default long toAbsoluteRow(int aRow) {
		// Pass-through models have no window, so window row and absolute row are the same number.
		return aRow;
	}

	/** Map an absolute row index to the window index when it lies inside the window, or -1 when it does not. */
	default int toWindowRow(long aAbsolute) {
		// Anything at or beyond getRowCount, including rows past the int cap, is reported as
		// outside the window with -1.
		return aAbsolute >= 0 && aAbsolute < getRowCount() ? (int) aAbsolute : -1;
	}

	/** Move the data window so that the given absolute row becomes (more or less) its top row; the new window row 0. */
	default long moveWindowTo(long aAbsolute) {
		// A pass-through model never moves, so the requested row is always at window row 0 of the
		// unchanged view.
		return 0;
	}

	/**
	 * Mapping from the in this model visible rows to the actual table rows.
	 * 
	 * @param aRow The row's index.
	 * @return The row's index in the actual table.
	 */
	long getRealRowIndex(long aRow) throws IndexOutOfBoundsException;

	/**
	 * Reverse mapping from the actual table rows to the in this model visible rows.
	 * 
	 * @param aRow The row's index.
	 * @return The row's index in the model.
	 */
	long getDisplayRowIndex(long aRow) throws IOException;

	/**
	 * Get the visible row.
	 * 
	 * @param aRow The rows index.
	 * @return The row.
	 * @throws IndexOutOfBoundsException The row is not displayed.
	 */
	@Nullable
	IDataTableRow getRow(long aRow) throws IndexOutOfBoundsException;

	/**
	 * Get the value with formatting.
	 * 
	 * @param aRowIndex Index of the row.
	 * @param aColumnIndex Index of the column.
	 * @return The value with formatting or null if not available.
	 */
	@Nullable
	DataValueFormatted getFormattedValueAt(int aRowIndex, int aColumnIndex);

	default @Nullable IDataValue getDataValueAt(int aRowIndex, int aColumnIndex) {
		DataValueFormatted dvf = getFormattedValueAt(aRowIndex, aColumnIndex);
		// A missing formatted value gives null instead of a native value.
		return (dvf != null) ? dvf.getNativeValue() : null;
	}

	// ------------------------------------------------------------------
	// Synchronous variants (index by window row / absolute row). The default
	// implementations delegate to the regular getters; absolute rows outside
	// the int range yield null.
	// ------------------------------------------------------------------

	default @Nullable IDataValue getDataValueAtSync(int aRowIndex, int aColumnIndex) {
		return getDataValueAt(aRowIndex, aColumnIndex);
	}

	default @Nullable IDataValue getDataValueAtAbsSync(long aAbsolute, int aColumnIndex) {
		// Rows that cannot be cast to int are answered with null rather than truncated, e.g. 2^31
		// would otherwise wrap to a negative index.
		if (aAbsolute < 0 || aAbsolute > Integer.MAX_VALUE) {
			return null;
		}
		return getDataValueAtSync((int) aAbsolute, aColumnIndex);
	}

	default @Nullable DataValueFormatted getFormattedValueAtAbsSync(long aAbsolute, int aColumnIndex) {
		if (aAbsolute < 0 || aAbsolute > Integer.MAX_VALUE) {
			return null;
		}
		return getFormattedValueAt((int) aAbsolute, aColumnIndex);
	}

	@Override
	@Nullable
	Object getValueAt(int aRowIndex, int aColumnIndex);

	boolean isCategoricalVariable(int aColumn);

	/**
	 * Close the underlying resources of this model.
	 */
	void close();
}
