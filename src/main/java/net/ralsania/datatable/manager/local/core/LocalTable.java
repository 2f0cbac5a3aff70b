package net.ralsania.datatable.manager.local.core;

import java.util.Arrays;
import java.util.List;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * An in-memory table: row-major values and, for a filtered or sorted view, the source rows in
 * view order. Views share the rows of their source.
 */
public final class LocalTable implements IDataTable {
    private final DataTableMeta meta;
    private final List<IDataValue[]> rows;
    private final int @Nullable [] index;
    /**
     * Built on the first lookup, under the method's lock. The index never changes, so this is
     * filled at most once per view.
     */
    private int @Nullable [] inverse;

    public LocalTable(DataTableMeta aMeta, List<IDataValue[]> aRows) {
        this(aMeta, aRows, null);
    }

    private LocalTable(DataTableMeta aMeta, List<IDataValue[]> aRows, int @Nullable [] aIndex) {
        meta = aMeta;
        rows = aRows;
        index = aIndex;
    }

    /** A view of the source rows {@code aIndex} (in that order) of this table's source. */
    public LocalTable view(DataTableMeta aMeta, int[] aIndex) {
        // The values of aIndex are source row numbers, not rows of this view, so a view of a view
        // must map its rows through getRealRowIndex first.
        return new LocalTable(aMeta, rows, aIndex);
    }

    /** The source rows of the whole table, unfiltered and unsorted. */
    public List<IDataValue[]> getSourceRows() {
        return rows;
    }

    @Override
    public DataTableMeta getMetaData() {
        return meta;
    }

    @Override
    public long getRowCount() {
        return index == null ? rows.size() : index.length;
    }

    /** The source row of view row {@code aRow}. */
    public int getRealRowIndex(long aRow) {
        // Math.toIntExact throws ArithmeticException for a row number beyond the int range rather
        // than wrapping.
        return index == null ? Math.toIntExact(aRow) : index[Math.toIntExact(aRow)];
    }

    /** The view row of source row {@code aRealRow}, -1 when the view does not show it. */
    public synchronized long getDisplayRowIndex(long aRealRow) {
        if (index == null) {
            return aRealRow >= 0 && aRealRow < rows.size() ? aRealRow : -1;
        }
        if (inverse == null) {
            // Sized to the source, so source rows the view leaves out stay -1. Example: index {2,
            // 0} over 3 source rows gives inverse {1, -1, 0}.
            inverse = new int[rows.size()];
            Arrays.fill(inverse, -1);
            for (int i = 0; i < index.length; i++) {
                inverse[index[i]] = i;
            }
        }
        return aRealRow >= 0 && aRealRow < inverse.length ? inverse[(int) aRealRow] : -1;
    }

    @Override
    public IDataTableRow getRow(long aRow) {
        IDataValue[] r = rows.get(getRealRowIndex(aRow));
        // The row reads the source array itself, so it sees later changes to that array.
        return new IDataTableRow() {
            @Override
            public int getColumnCount() {
                return r.length;
            }

            @Override
            public IDataValue getDataValue(int aColumn) {
                return r[aColumn];
            }
        };
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        return rows.get(getRealRowIndex(aRow))[aColumn];
    }
}
