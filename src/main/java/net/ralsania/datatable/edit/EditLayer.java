package net.ralsania.datatable.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The pending edits of an editable table: cell edits, added rows and columns, column metadata
 * edits and row delete flags. The source table stays untouched; readers and the export lay these
 * edits over it. View columns are the source columns with the added columns inserted at their
 * anchors; rows are addressed by real row index, added rows by a synthetic id.
 */
public final class EditLayer {

    /** Added rows get the ids Long.MAX_VALUE, Long.MAX_VALUE - 1, ..., far above any real row index. */
    private static final long SYNTHETIC_ROW_MIN = Long.MAX_VALUE - Integer.MAX_VALUE;

    private static final InsertAnchor AT_END = new InsertAnchor(-1, null);

    private final List<String> sourceColumns;
    private final Map<CellKey, CellEdit> cellEdits = new LinkedHashMap<>();
    private final Map<String, ColumnMetaEdit> metaEdits = new HashMap<>();
    private final List<AddedColumn> addedColumns = new ArrayList<>();
    private final Set<Long> deletedRows = new HashSet<>();
    /** Added rows in order of addition: synthetic id to the row it follows (-1: at the end). */
    private final Map<Long, Long> addedRows = new LinkedHashMap<>();
    private final List<EditLayerListener> listeners = new CopyOnWriteArrayList<>();
    private long nextRowId = Long.MAX_VALUE;
    private int nextColumnId = 1;
    private @Nullable List<String> viewColumns;

    /**
     * @param aSourceColumns the column names of the source table, in order.
     */
    public EditLayer(List<String> aSourceColumns) {
        sourceColumns = List.copyOf(aSourceColumns);
    }

    public static boolean isSyntheticAddedRowId(long aRow) {
        return aRow >= SYNTHETIC_ROW_MIN;
    }

    public static InsertAnchor anchorAfterSourceCol(int aSourceColumn) {
        return new InsertAnchor(aSourceColumn, null);
    }

    public static InsertAnchor anchorAfterSyntheticCol(String aSyntheticName) {
        return new InsertAnchor(-1, aSyntheticName);
    }

    public static InsertAnchor anchorAtEnd() {
        return AT_END;
    }

    public void addListener(EditLayerListener aListener) {
        listeners.add(aListener);
    }

    public void removeListener(EditLayerListener aListener) {
        listeners.remove(aListener);
    }

    private void fire(EditLayerEvent.Type aType, long aRow) {
        EditLayerEvent event = new EditLayerEvent(aType, aRow);
        for (EditLayerListener l : listeners) {
            l.editLayerChanged(event);
        }
    }

    // --- columns ------------------------------------------------------------------------------

    /** The original column names (synthetic names for added columns) in view order. */
    public synchronized List<String> getViewColumns() {
        if (viewColumns == null) {
            List<String> cols = new ArrayList<>(sourceColumns);
            for (AddedColumn ac : addedColumns) {
                InsertAnchor a = ac.insertAfter();
                int at;
                if (a.syntheticName() != null) {
                    at = cols.indexOf(a.syntheticName());
                } else if (a.sourceColumn() >= 0 && a.sourceColumn() < sourceColumns.size()) {
                    at = cols.indexOf(sourceColumns.get(a.sourceColumn()));
                } else {
                    at = -1;
                }
                cols.add(at < 0 ? cols.size() : at + 1, ac.syntheticName());
            }
            viewColumns = List.copyOf(cols);
        }
        return viewColumns;
    }

    public String getOriginalColumnNameForViewColumn(int aViewColumn) {
        return getViewColumns().get(aViewColumn);
    }

    /** The index of the view column in the source table; -1 for an added column. */
    public int getSourceColumnIndex(int aViewColumn) {
        return sourceColumns.indexOf(getOriginalColumnNameForViewColumn(aViewColumn));
    }

    public boolean isAddedColumn(int aViewColumn) {
        return getSourceColumnIndex(aViewColumn) < 0;
    }

    public synchronized @Nullable AddedColumn getAddedColumn(int aViewColumn) {
        return findAdded(getOriginalColumnNameForViewColumn(aViewColumn));
    }

    private @Nullable AddedColumn findAdded(String aSyntheticName) {
        for (AddedColumn ac : addedColumns) {
            if (ac.syntheticName().equals(aSyntheticName)) {
                return ac;
            }
        }
        return null;
    }

    /** Adds a column whose cells hold the default value; returns it with its synthetic name. */
    public AddedColumn addColumn(String aName, @Nullable String aLabel, DataValueType aType, int aLength,
            @Nullable String aDisplayFormat, IDataValue aDefaultValue, InsertAnchor aInsertAfter) {
        AddedColumn ac;
        synchronized (this) {
            String synthetic;
            do {
                synthetic = "__ADDED_" + nextColumnId++;
            } while (sourceColumns.contains(synthetic));
            ac = new AddedColumn(synthetic, aName, aLabel, aType, aLength, aDisplayFormat, aDefaultValue, aInsertAfter);
            addedColumns.add(ac);
            viewColumns = null;
        }
        fire(EditLayerEvent.Type.COLUMN_ADDED, -1);
        return ac;
    }

    /** Adds a removed column back under its synthetic name, so the edits that name it find it again. */
    public void restoreAddedColumn(AddedColumn aColumn) {
        synchronized (this) {
            addedColumns.add(aColumn);
            viewColumns = null;
        }
        fire(EditLayerEvent.Type.COLUMN_ADDED, -1);
    }

    /** Removes an added column with its cell and metadata edits. */
    public void removeAddedColumn(String aSyntheticName) {
        synchronized (this) {
            AddedColumn removed = findAdded(aSyntheticName);
            if (removed == null) {
                return;
            }
            addedColumns.remove(removed);
            // Columns placed after the removed one take its place.
            addedColumns.replaceAll(ac -> aSyntheticName.equals(ac.insertAfter().syntheticName())
                    ? new AddedColumn(ac.syntheticName(), ac.name(), ac.label(), ac.type(), ac.length(),
                            ac.displayFormat(), ac.defaultValue(), removed.insertAfter())
                    : ac);
            cellEdits.keySet().removeIf(k -> k.originalColumnName().equals(aSyntheticName));
            metaEdits.remove(aSyntheticName);
            viewColumns = null;
        }
        fire(EditLayerEvent.Type.COLUMN_ADD_REMOVED, -1);
    }

    public synchronized List<AddedColumn> getAddedColumns() {
        return List.copyOf(addedColumns);
    }

    /** Sets the metadata edit of a column; all parts null removes it. */
    public void setColumnMetaEdit(String aOriginalColumn, @Nullable String aNewName, @Nullable String aNewLabel,
            @Nullable String aNewDisplayFormat) {
        synchronized (this) {
            if (aNewName == null && aNewLabel == null && aNewDisplayFormat == null) {
                metaEdits.remove(aOriginalColumn);
            } else {
                metaEdits.put(aOriginalColumn, new ColumnMetaEdit(aNewName, aNewLabel, aNewDisplayFormat));
            }
        }
        fire(EditLayerEvent.Type.COLUMN_META_CHANGED, -1);
    }

    public synchronized @Nullable ColumnMetaEdit getColumnMetaEdit(String aOriginalColumn) {
        return metaEdits.get(aOriginalColumn);
    }

    // --- cells --------------------------------------------------------------------------------

    public void setCellEdit(long aRow, String aOriginalColumn, IDataValue aNewValue, IDataValue aOriginalValue) {
        synchronized (this) {
            cellEdits.put(new CellKey(aRow, aOriginalColumn), new CellEdit(aNewValue, aOriginalValue));
        }
        fire(EditLayerEvent.Type.CELL_EDIT_SET, aRow);
    }

    public synchronized @Nullable CellEdit getCellEdit(long aRow, String aOriginalColumn) {
        return cellEdits.get(new CellKey(aRow, aOriginalColumn));
    }

    public void clearCellEdit(long aRow, String aOriginalColumn) {
        synchronized (this) {
            if (cellEdits.remove(new CellKey(aRow, aOriginalColumn)) == null) {
                return;
            }
        }
        fire(EditLayerEvent.Type.CELL_EDIT_CLEARED, aRow);
    }

    /** A snapshot of all cell edits. */
    public synchronized Map<CellKey, CellEdit> getCellEdits() {
        return Map.copyOf(cellEdits);
    }

    // --- rows ---------------------------------------------------------------------------------

    public void markRowDeleted(long aRow) {
        synchronized (this) {
            if (!deletedRows.add(aRow)) {
                return;
            }
        }
        fire(EditLayerEvent.Type.ROW_DELETED, aRow);
    }

    public void unmarkRowDeleted(long aRow) {
        synchronized (this) {
            if (!deletedRows.remove(aRow)) {
                return;
            }
        }
        fire(EditLayerEvent.Type.ROW_UNDELETED, aRow);
    }

    public synchronized boolean isRowDeleted(long aRow) {
        return deletedRows.contains(aRow);
    }

    /**
     * Adds an empty row after the given row (real index or synthetic id; negative: at the end).
     *
     * @return the synthetic id of the new row.
     */
    public long addRow(long aInsertAfter) {
        long id;
        synchronized (this) {
            id = nextRowId--;
            addedRows.put(id, aInsertAfter);
        }
        fire(EditLayerEvent.Type.ROW_ADDED, id);
        return id;
    }

    /** Adds a removed row back under its synthetic id, so the edits that name it find it again. */
    public void restoreAddedRow(long aSyntheticId, long aInsertAfter) {
        synchronized (this) {
            addedRows.put(aSyntheticId, aInsertAfter);
        }
        fire(EditLayerEvent.Type.ROW_ADDED, aSyntheticId);
    }

    /** Removes an added row with its cell edits and delete flag. */
    public void removeAddedRow(long aSyntheticId) {
        synchronized (this) {
            Long anchor = addedRows.remove(aSyntheticId);
            if (anchor == null) {
                return;
            }
            // Rows placed after the removed one take its place.
            addedRows.replaceAll((id, after) -> after == aSyntheticId ? anchor : after);
            cellEdits.keySet().removeIf(k -> k.realRowIndex() == aSyntheticId);
            deletedRows.remove(aSyntheticId);
        }
        fire(EditLayerEvent.Type.ROW_ADD_REMOVED, aSyntheticId);
    }

    public synchronized boolean isRowAdded(long aRow) {
        return addedRows.containsKey(aRow);
    }

    /**
     * The rows in view order: the source rows 0..n-1 with each added row after the row it
     * follows (a later addition after the same row comes first, right after it).
     */
    public synchronized long[] rowOrder(long aSourceRowCount) {
        Map<Long, List<Long>> after = new HashMap<>();
        List<Long> atEnd = new ArrayList<>();
        for (Map.Entry<Long, Long> e : addedRows.entrySet()) {
            long a = e.getValue();
            boolean known = (a >= 0 && a < aSourceRowCount) || addedRows.containsKey(a);
            (known ? after.computeIfAbsent(a, k -> new ArrayList<>()) : atEnd).add(e.getKey());
        }
        long[] order = new long[Math.toIntExact(aSourceRowCount + addedRows.size())];
        int[] n = { 0 };
        for (long r = 0; r < aSourceRowCount; r++) {
            place(r, order, n, after);
        }
        for (Long r : atEnd) {
            place(r, order, n, after);
        }
        return order;
    }

    private static void place(long aRow, long[] aOrder, int[] aN, Map<Long, List<Long>> aAfter) {
        aOrder[aN[0]++] = aRow;
        List<Long> next = aAfter.get(aRow);
        if (next != null) {
            for (int i = next.size() - 1; i >= 0; i--) {
                place(next.get(i), aOrder, aN, aAfter);
            }
        }
    }
}
