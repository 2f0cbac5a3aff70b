/*
 * Stands in as the table model when no table is loaded: views bound to it see a table with no rows
 * or columns, and its metadata matches those zero counts.
 */
package net.ralsania.dataviewer.ui.sql;

import java.io.IOException;

import javax.swing.table.AbstractTableModel;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * No-op model without any table. Returns zero, {@code -1} or {@code null} for every getter;
 * throws on table re-pointing (use {@code UiTable.replaceTable} instead).
 */
public class EmptyPlaceholderUiTableModel extends AbstractTableModel implements IUiTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Built once per instance with an empty column array and both row counts at zero, so
	 * getMetaData returns this same object on every call.
	 */
	private final transient DataTableMeta meta = DataTableMeta.builder()
			.name("(no result)")
			.columns(new DataTableColumnMeta[0])
			.rowCount(0L)
			.totalRowCount(0L)
			.build();

	@Nullable @Override
	public IDataTableRef getTable() { return null; }

	@Override
	public void setTable(@NonNull final IDataTableRef aTable) throws IOException {
		// Lombok's null check on aTable runs first, so a null argument gives NullPointerException
		// rather than this exception.
		throw new UnsupportedOperationException(
				"EmptyPlaceholderUiTableModel cannot be re-pointed; use UiTable.replaceTable.");
	}

	@Override public DataTableMeta getMetaData() { return this.meta; }
	@Override public int getRowCount() { return 0; }
	@Override public int getColumnCount() { return 0; }
	/**
	 * With no rows, no index maps in either direction, so both lookups give -1 for any input.
	 */
	@Override public long getRealRowIndex(final long aRowIndex) { return -1L; }
	@Override public long getDisplayRowIndex(final long aRealRowIndex) { return -1L; }
	@Nullable @Override public IDataTableRow getRow(final long aRowIndex) { return null; }
	@Nullable @Override public DataValueFormatted getFormattedValueAt(final int aRowIndex, final int aColumnIndex) { return null; }
	@Nullable @Override public IDataValue getDataValueAt(final int aRowIndex, final int aColumnIndex) { return null; }
	@Nullable @Override public Object getValueAt(final int aRowIndex, final int aColumnIndex) { return null; }
	/**
	 * Gives false for any index, including out-of-range ones, since no columns exist.
	 */
	@Override public boolean isCategoricalVariable(final int aModelIndex) { return false; }

	@Override
	public void close() {
		// Nothing to release.
	}
}
