package net.ralsania.datatable;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

/**
 * Meta data of a table: name, columns, row counts and, for a view of a table, the filter condition and
 * sort order applied. Immutable, built with {@link #builder()}. Column names are looked up ignoring case
 * where no exact match exists.
 */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
public class DataTableMeta {
	private final @Nullable String name;
	private final @Nullable String label;
	private final @Nullable URI tableURI;
	@Builder.Default
	private final DataTableColumnMeta[] columns = new DataTableColumnMeta[0];
	/** Rows of this view, i.e. after the condition. */
	private final long rowCount;
	/** Rows of the table before any condition. */
	private final long totalRowCount;
	private final @Nullable ICondition condition;
	private final @Nullable DataTableOrder order;
	/** Order the source proposes, e.g. by its key columns. */
	private final @Nullable DataTableOrder proposedOrder;
	@Getter(lombok.AccessLevel.NONE)
	@Builder.Default
	private final Map<String, Object> metaData = Map.of();

	public static DataTableMetaBuilder builderFrom(DataTableMeta aMeta) {
		return aMeta.toBuilder();
	}

	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException outside 0 to getColumnCount() - 1.
	 */
	public DataTableColumnMeta getColumn(int aIndex) {
		return columns[aIndex];
	}

	/** @throws NoSuchElementException where the table has no such column */
	public DataTableColumnMeta getColumn(String aName) {
		int idx = getColumnIndex(aName);
		if (idx < 0) {
			throw new NoSuchElementException("Table " + name + " has no column " + aName);
		}
		return columns[idx];
	}

	public @Nullable DataTableColumnMeta getOptionalColumn(@Nullable String aName) {
		int idx = getColumnIndex(aName);
		return idx < 0 ? null : columns[idx];
	}

	/** The named columns that the table has, in the order named. */
	public Stream<DataTableColumnMeta> getOptionalColumns(String... aNames) {
		// Unknown names are dropped without error; a name given twice yields its column twice.
		return Arrays.stream(aNames).map(this::getOptionalColumn).filter(Objects::nonNull);
	}

	public boolean containsColumn(@Nullable String aName) {
		return getColumnIndex(aName) >= 0;
	}

	/** Index of the column named {@code aName}: exact match first, else ignoring case; -1 if there is none. */
	public int getColumnIndex(@Nullable String aName) {
		// A null name matches nothing, so the lookups that take null give -1 or null.
		if (aName == null) {
			return -1;
		}
		// Remembers only the first case-insensitive match, used when no exact match turns up; e.g.
		// columns "id", "ID": "ID" gives 1, "Id" gives 0.
		int ic = -1;
		for (int i = 0; i < columns.length; i++) {
			String n = columns[i].getName();
			if (n.equals(aName)) {
				return i;
			}
			if (ic < 0 && n.equalsIgnoreCase(aName)) {
				ic = i;
			}
		}
		return ic;
	}

	public Stream<DataTableColumnMeta> getAllColumns() {
		return Arrays.stream(columns);
	}

	public @Nullable Object getMetaData(String aKey) {
		return metaData.get(aKey);
	}

	public Collection<String> getMetaDataKeys() {
		return metaData.keySet();
	}

	@Override
	public String toString() {
		// A view without a name prints as "null (3 columns, 10 rows)".
		return name + " (" + columns.length + " columns, " + rowCount + " rows)";
	}

	public static class DataTableMetaBuilder {
		/**
		 * Lets builders take a list; the array is built from it, so later changes to the list do
		 * not reach the meta.
		 */
		public DataTableMetaBuilder setColumns(List<DataTableColumnMeta> aColumns) {
			return columns(aColumns.toArray(new DataTableColumnMeta[0]));
		}
	}
}
