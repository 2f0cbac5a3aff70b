package net.ralsania.datatable;

import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** A table of rows and typed cells, described by its {@link DataTableMeta}. */
public interface IDataTable {

	DataTableMeta getMetaData();

	long getRowCount();

	IDataTableRow getRow(long aRow);

	IDataValue getDataValue(long aRow, int aColumn);

	default Stream<IDataTableRow> getRows() {
		// The row count is read once when the stream is made; rows are fetched one by one as it is
		// consumed.
		return LongStream.range(0, getRowCount()).mapToObj(this::getRow);
	}

	/** Index of the column named {@code aName}, -1 if there is none. */
	default int getColumnIndex(String aName) {
		return getMetaData().getColumnIndex(aName);
	}

	/** @throws java.util.NoSuchElementException where the table has no such column */
	default IDataValue getDataValue(long aRow, String aColumn) {
		// Same case-insensitive fallback as DataTableMeta.getColumnIndex.
		int c = getColumnIndex(aColumn);
		if (c < 0) {
			throw new java.util.NoSuchElementException("no column " + aColumn);
		}
		return getDataValue(aRow, c);
	}

	/** The Java value of a cell (see {@link IDataValue#getValue()}). */
	default @Nullable Object getValue(long aRow, int aColumn) {
		return getDataValue(aRow, aColumn).getValue();
	}
}
