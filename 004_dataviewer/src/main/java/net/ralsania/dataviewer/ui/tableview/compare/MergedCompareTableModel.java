/*
 * Presents a comparison table as a single merged Swing table model. In the inner table, column 0
 * holds a per-row status and every other column is tagged as coming from side A or side B. The
 * constructor and setTable derive the merged schema from the inner metadata: each A column is
 * paired with any B column whose peer metadata names it, and per-merged-column arrays of inner
 * index, status and difference are stored. Cell reads combine the merged column with the row's
 * status to choose an inner column, so rows present only in B show B's values. Row status,
 * changed-cell flags, counts and modified column names are kept in bounded per-row caches, which
 * are cleared whenever the inner model reports a change or the table is replaced.
 */
package net.ralsania.dataviewer.ui.tableview.compare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.IDataValueNumber;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * Wraps an inner model and exposes one column per A column or B-only column. B peer columns of
 * shared names stay hidden and are reached only through the compare accessors.
 */
public class MergedCompareTableModel extends AbstractTableModel implements IUiTableModel {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Name that inner column 0 must carry; rebuildSchema rejects any inner model where it does
     * not.
     */
    public static final String STATUS_COLUMN = "_STATUS";
    /**
     * Column metadata key whose value must be "A" or "B"; any other value, or none, makes
     * rebuildSchema throw.
     */
    public static final String META_COMPARE_SOURCE = "COMPARE_SOURCE";
    /**
     * Metadata key on a B column giving the name of the A column it pairs with.
     */
    public static final String META_COMPARE_PEER = "COMPARE_PEER";
    
    /**
     * Source of all rows, cell values and column metadata; merged column indexes are translated
     * into its indexes.
     */
    private final transient IUiTableModel inner;
    /**
     * Supplies the numeric tolerance and the blank-equals-missing rule used when comparing A and B
     * cells.
     */
    private final transient CompareConfig config;
    
    // Merged-model metadata: one entry per merged value column.
    private transient DataTableMeta mergedMeta;
    
    // Per merged column:
    private int[] innerColForMerged;        // index into inner (A-name for COMMON/A-only, B-name for B-only)
    /**
     * Holds -1 when there is no B peer, so callers must check the status or the sign before using
     * it as an index.
     */
    private int[] bPeerInnerColForMerged;   // index into inner for B peer (COMMON only), else -1
    /**
     * Status per merged column; isCellChanged and the count methods only examine COMMON columns.
     */
    private ColumnStatus[] columnStatusForMerged;
    /**
     * Column-level type, label and length differences, computed once per schema build.
     */
    private transient ColumnDifference[] columnDifferenceForMerged;
    
    /**
     * Merged column names; for COMMON and A-only columns this is the A name, for B-only columns
     * the B name.
     */
    private String[] mergedColumnNames;
    
    // Bounded LRU row caches keyed by row index.
    private static final int ROW_CACHE_SIZE = 4096;
    /**
     * Caches only statuses that parsed successfully; a null or unrecognised status is re-read from
     * the inner model on every call.
     */
    private final RowCache<RowStatus> rowStatusCache = new RowCache<>(ROW_CACHE_SIZE);
    /**
     * Holds per-row arrays of lazily filled per-cell flags, sized to the merged column count.
     */
    private final RowCache<int[]> changedCellsCache = new RowCache<>(ROW_CACHE_SIZE);
    private final RowCache<Integer> modifiedCellCountCache = new RowCache<>(ROW_CACHE_SIZE);
    private final RowCache<List<String>> modifiedColumnNamesCache = new RowCache<>(ROW_CACHE_SIZE);
    
    /**
     * Fails fast with IllegalArgumentException from rebuildSchema if the inner metadata lacks the
     * status column or the source tags.
     */
    public MergedCompareTableModel(@NonNull IUiTableModel aInner, @NonNull CompareConfig aConfig) {
        inner = aInner;
        config = aConfig;
        rebuildSchema();
        
        // Any inner change may move rows, so every cached row result is discarded before listeners
        // are told.
        inner.addTableModelListener(aEvent -> {
            clearCaches();
            // Deletions and whole-row changes are reported as a full data change, because the
            // merged column layout cannot express them by index.
            if ((aEvent.getType() == TableModelEvent.DELETE)
                    || (aEvent.getColumn() == TableModelEvent.ALL_COLUMNS)) {
                fireTableDataChanged();
            } else {
                // Inner column numbers do not match merged ones, so the event is re-fired for all
                // columns. A negative first row becomes 0, and a negative last row means through
                // the end.
                int firstRow = Math.max(0, aEvent.getFirstRow());
                int lastRow = (aEvent.getLastRow() < 0) ? Integer.MAX_VALUE : aEvent.getLastRow();
                fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, aEvent.getType()));
            }
        });
    }
    
    /**
     * Rebuilds every merged-column array and mergedMeta from the current inner metadata. Example:
     * inner columns _STATUS, x(A), y(A), xb(B, peer "x"), z(B) give merged columns x COMMON (inner
     * 1, peer 3), y ONLY_IN_A (inner 2, peer -1) and z ONLY_IN_B (inner 4, peer -1).
     */
    private void rebuildSchema() {
        DataTableMeta innerMeta = inner.getMetaData();
        int innerCols = innerMeta.getColumnCount();
        if (innerCols < 1) {
            throw new IllegalArgumentException("Inner model is empty; expected at least the _STATUS column.");
        }
        DataTableColumnMeta col0 = innerMeta.getColumn(0);
        if (!STATUS_COLUMN.equals(col0.getName())) {
            throw new IllegalArgumentException("Expected inner column 0 to be '" + STATUS_COLUMN
                    + "' but found '" + col0.getName() + "'.");
        }
        
        // Build: A-name → inner B-column index. Used to discover B peer for COMMON columns.
        Map<String, Integer> bPeerInnerIdxByAName = new HashMap<>();
        // Keeps the peer B metadata so a COMMON column's type, label and length can be compared
        // against its A side.
        Map<String, DataTableColumnMeta> bPeerMetaByAName = new HashMap<>();
        // First pass only indexes B columns that name a non-blank peer; the second pass needs this
        // map complete before it meets any A column.
        for (int i = 1; i < innerCols; i++) {
            DataTableColumnMeta cm = innerMeta.getColumn(i);
            Object src = cm.getMetaData(META_COMPARE_SOURCE);
            if ("B".equals(src)) {
                Object peer = cm.getMetaData(META_COMPARE_PEER);
                if (peer instanceof String aName && !aName.isBlank()) {
                    bPeerInnerIdxByAName.put(aName, i);
                    bPeerMetaByAName.put(aName, cm);
                }
            }
        }
        
        // Walk inner A- and B-only columns to build merged metadata.
        List<int[]> primaryIndex = new ArrayList<>();
        // These lists grow in step, one entry per merged column, so an index k refers to the same
        // column in each of them.
        List<Integer> bPeerIndex = new ArrayList<>();
        List<ColumnStatus> statuses = new ArrayList<>();
        List<ColumnDifference> diffs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<DataTableColumnMeta> mergedCols = new ArrayList<>();
        
        for (int i = 1; i < innerCols; i++) {
            DataTableColumnMeta cm = innerMeta.getColumn(i);
            Object src = cm.getMetaData(META_COMPARE_SOURCE);
            if (src == null) {
                throw new IllegalArgumentException("Inner column " + i + " ('" + cm.getName()
                        + "') is missing " + META_COMPARE_SOURCE + " metadata (expected 'A' or 'B').");
            }
            
            String name = cm.getName();
            if ("A".equals(src)) {
                Integer bIdx = bPeerInnerIdxByAName.get(name);
                ColumnStatus status;
                ColumnDifference diff;
                if (bIdx != null) {
                    status = ColumnStatus.COMMON;
                    DataTableColumnMeta bMeta = Objects.requireNonNull(bPeerMetaByAName.get(name),
                            "B-peer meta present whenever bIdx is non-null");
                    // Flags type and length mismatches by identity or numeric comparison, and
                    // label mismatches with a null-aware equality.
                    diff = new ColumnDifference(name, ColumnStatus.COMMON,
                            cm.getType() != bMeta.getType(),
                            !equalsNullable(cm.getLabel(), bMeta.getLabel()),
                            cm.getLength() != bMeta.getLength());
                } else {
                    status = ColumnStatus.ONLY_IN_A;
                    diff = ColumnDifference.onlyIn(name, ColumnStatus.ONLY_IN_A);
                }
                
                // Taken before the add, so each merged column's metadata index equals its position
                // in the merged order.
                int mergedIdx = mergedCols.size();
                primaryIndex.add(new int[] { i });
                bPeerIndex.add((bIdx == null) ? -1 : bIdx.intValue());
                statuses.add(status);
                diffs.add(diff);
                names.add(name);
                mergedCols.add(DataTableColumnMeta.builderFrom(cm).index(mergedIdx).build());
                
            } else if ("B".equals(src)) {
                // A B column with any peer value is treated as the hidden half of a pair, whether
                // or not an A column of that name exists.
                if (cm.getMetaData(META_COMPARE_PEER) == null) {
                    // B-only column (no peer): its A peer does not exist.
                    int mergedIdx = mergedCols.size();
                    primaryIndex.add(new int[] { i });
                    bPeerIndex.add(Integer.valueOf(-1));
                    statuses.add(ColumnStatus.ONLY_IN_B);
                    diffs.add(ColumnDifference.onlyIn(name, ColumnStatus.ONLY_IN_B));
                    names.add(name);
                    mergedCols.add(DataTableColumnMeta.builderFrom(cm).index(mergedIdx).build());
                }
                // B peers of COMMON columns are reached via A's peer lookup, so we skip them here.
                
            } else {
                throw new IllegalArgumentException("Inner column " + i + " ('" + name
                        + "') has unrecognised " + META_COMPARE_SOURCE + " '" + src
                        + "' (expected 'A' or 'B').");
            }
        }
        
        // Converts the parallel lists into arrays so per-cell lookups during rendering need no
        // boxing.
        int merged = mergedCols.size();
        innerColForMerged = new int[merged];
        bPeerInnerColForMerged = new int[merged];
        columnStatusForMerged = statuses.toArray(new ColumnStatus[0]);
        columnDifferenceForMerged = diffs.toArray(new ColumnDifference[0]);
        mergedColumnNames = names.toArray(new String[0]);
        
        for (int k = 0; k < merged; k++) {
            innerColForMerged[k] = primaryIndex.get(k)[0];
            bPeerInnerColForMerged[k] = bPeerIndex.get(k).intValue();
        }
        
        // Keeps the inner table-level metadata and replaces only the column list with the merged
        // columns.
        mergedMeta = DataTableMeta.builderFrom(innerMeta)
                .setColumns(mergedCols)
                .build();
    }
    
    /**
     * Returns true when both are null; otherwise it uses the left value's equals.
     */
    private static boolean equalsNullable(@Nullable Object aLeft, @Nullable Object aRight) {
        if (aLeft == null) {
            return (aRight == null);
        }
        return aLeft.equals(aRight);
    }
    
    @Override
    public @Nullable IDataTableRef getTable() {
        return inner.getTable();
    }
    
    @Override
    public void setTable(@NonNull IDataTableRef aTable) throws IOException {
        inner.setTable(aTable);
        clearCaches();
        rebuildSchema();
        fireTableStructureChanged();
    }
    
    @Override
    public DataTableMeta getMetaData() {
        return mergedMeta;
    }
    
    @Override
    public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
        return inner.getRealRowIndex(aRowIndex);
    }
    
    @Override
    public long getDisplayRowIndex(long aRealRowIndex) throws IOException {
        return inner.getDisplayRowIndex(aRealRowIndex);
    }
    
    /**
     * Returns the inner row unchanged, so its values are laid out by inner columns, not merged
     * ones.
     */
    @Override
    public @Nullable IDataTableRow getRow(long aRowIndex) throws IndexOutOfBoundsException {
        return inner.getRow(aRowIndex);
    }
    
    /**
     * Cells that do not exist on the row's side come back as a missing value with empty text.
     */
    @Override
    public @Nullable DataValueFormatted getFormattedValueAt(int aRowIndex, int aColumnIndex) {
        int innerCol = translateForRead(aRowIndex, aColumnIndex);
        if (innerCol < 0) {
            return missingFormatted();
        }
        return inner.getFormattedValueAt(aRowIndex, innerCol);
    }
    
    /**
     * Returns a MIS missing value instead of null where the row's side lacks the column.
     */
    @Override
    public @Nullable IDataValue getDataValueAtSync(int aRowIndex, int aColumnIndex) {
        int innerCol = translateForRead(aRowIndex, aColumnIndex);
        if (innerCol < 0) {
            return new DataValueMissing(MissingValue.MIS);
        }
        return inner.getDataValueAtSync(aRowIndex, innerCol);
    }
    
    /**
     * Returns null for a column that does not exist on the row's side.
     */
    @Override
    public @Nullable Object getValueAt(int aRowIndex, int aColumnIndex) {
        int innerCol = translateForRead(aRowIndex, aColumnIndex);
        if (innerCol < 0) {
            return null;
        }
        return inner.getValueAt(aRowIndex, innerCol);
    }
    
    /**
     * Uses the primary inner column (A, or B for B-only columns), not the row-dependent column
     * chosen by translateForRead.
     */
    @Override
    public boolean isCategoricalVariable(int aModelIndex) {
        return inner.isCategoricalVariable(innerColForMerged[aModelIndex]);
    }
    
    @Override
    public int getRowCount() {
        return inner.getRowCount();
    }
    
    @Override
    public int getColumnCount() {
        return mergedMeta.getColumnCount();
    }
    
    @Override
    public String getColumnName(int aColumn) {
        return mergedColumnNames[aColumn];
    }
    
    /**
     * Maps the merged column's data type to a Swing renderer class; STRING and VARIABLE render as
     * text, LONG and DOUBLE as numbers.
     */
    @Override
    public Class<?> getColumnClass(int aColumnIndex) {
        DataTableColumnMeta cm = getColumn(aColumnIndex);
        return switch (cm.getType()) {
            case STRING, VARIABLE -> String.class;
            case LONG, DOUBLE -> Number.class;
            case BOOLEAN -> Boolean.class;
            default -> Object.class;
        };
    }
    
    @Override
    public DataTableColumnMeta getColumn(int aColumn) throws IndexOutOfBoundsException {
        return mergedMeta.getColumn(aColumn);
    }
    
    @Override
    public DataTableColumnMeta getColumn(String aColumn) throws NoSuchElementException {
        return mergedMeta.getColumn(aColumn);
    }
    
    /**
     * Closes the inner model and then drops the row caches.
     */
    @Override
    public void close() {
        inner.close();
        clearCaches();
    }
    
    /**
     * All four caches are keyed by row index, so they are cleared together whenever row positions
     * may change.
     */
    private void clearCaches() {
        rowStatusCache.clear();
        changedCellsCache.clear();
        modifiedCellCountCache.clear();
        modifiedColumnNamesCache.clear();
    }
    
    // aMergedCol is a 0-based index into the merged columns (not the JTable view column).
    private int translateForRead(int aRowIndex, int aMergedCol) {
        // Returns -1 when the column does not exist on the row's side. A row with unknown status
        // falls back to the primary inner column. For example, an ONLY_IN_B row reading a COMMON
        // column returns the B peer index, while MODIFIED rows read the A column.
        ColumnStatus colStatus = columnStatusForMerged[aMergedCol];
        RowStatus rowStatus = getRowStatus(aRowIndex);
        if (rowStatus == null) {
            return innerColForMerged[aMergedCol];
        }
        if ((rowStatus == RowStatus.ONLY_IN_A) && (colStatus == ColumnStatus.ONLY_IN_B)) {
            return -1;
        }
        if ((rowStatus == RowStatus.ONLY_IN_B) && (colStatus == ColumnStatus.ONLY_IN_A)) {
            return -1;
        }
        if ((rowStatus == RowStatus.ONLY_IN_B) && (colStatus == ColumnStatus.COMMON)) {
            int peer = bPeerInnerColForMerged[aMergedCol];
            return (peer >= 0) ? peer : innerColForMerged[aMergedCol];
        }
        return innerColForMerged[aMergedCol];
    }
    
    /**
     * Builds the placeholder shown for cells that are absent on the row's side.
     */
    private static DataValueFormatted missingFormatted() {
        IDataValue mis = new DataValueMissing(MissingValue.MIS);
        return new DataValueFormatted(mis, "");
    }
    
    // --- Compare-specific accessors ---
    
    public @Nullable RowStatus getRowStatus(long aRow) {
        // Parses the _STATUS cell by enum name; a null value or an unknown name yields null.
        Long key = Long.valueOf(aRow);
        RowStatus cached = rowStatusCache.get(key);
        if (cached != null) {
            return cached;
        }
        Object value = inner.getValueAt((int) aRow, 0);
        if (value == null) {
            return null;
        }
        RowStatus parsed;
        try {
            parsed = RowStatus.valueOf(value.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
        rowStatusCache.put(key, parsed);
        return parsed;
    }
    
    /**
     * Scans every row directly instead of going through the row cache, so a full count does not
     * evict cached rows. Every status starts at 0, so the map has a key for each status.
     */
    public Map<RowStatus, Long> countRowsByStatus() {
        int rowCount = inner.getRowCount();
        Map<RowStatus, Long> counts = new EnumMap<>(RowStatus.class);
        for (RowStatus s : RowStatus.values()) {
            counts.put(s, Long.valueOf(0L));
        }
        for (int row = 0; row < rowCount; row++) {
            Object value = inner.getValueAt(row, 0);
            if (value == null) {
                continue;
            }
            try {
                RowStatus s = RowStatus.valueOf(value.toString());
                counts.merge(s, Long.valueOf(1L), Long::sum);
            } catch (IllegalArgumentException ignored) {
                // unknown status string; skip
            }
        }
        return counts;
    }
    
    // aMergedCol is a 0-based index into the merged columns.
    public boolean isCellChanged(long aRow, int aMergedCol) {
        // Only COMMON columns have both an A and a B value to compare, and only MODIFIED rows can
        // differ.
        if (columnStatusForMerged[aMergedCol] != ColumnStatus.COMMON) {
            return false;
        }
        RowStatus rs = getRowStatus(aRow);
        if (rs != RowStatus.MODIFIED) {
            return false;
        }
        
        // Per-cell flags: 0 = not yet computed, 1 = unchanged, 2 = changed.
        int[] flags = changedCellsCache.get(aRow);
        if (flags == null) {
            flags = new int[columnStatusForMerged.length];
            changedCellsCache.put(aRow, flags);
        }
        if (flags[aMergedCol] != 0) {
            return (flags[aMergedCol] == 2);
        }
        
        int aCol = innerColForMerged[aMergedCol];
        int bCol = bPeerInnerColForMerged[aMergedCol];
        IDataValue valA = inner.getDataValueAtSync((int) aRow, aCol);
        IDataValue valB = inner.getDataValueAtSync((int) aRow, bCol);
        
        // Records 2 for changed and 1 for unchanged, so the 0 initial value still marks cells not
        // yet compared.
        boolean changed = !valuesEqual(valA, valB);
        flags[aMergedCol] = changed ? 2 : 1;
        return changed;
    }
    
    /**
     * Returns the B-side native value: the peer for COMMON columns and the column itself for
     * B-only ones. It returns null for A-only columns and for rows present only in A.
     */
    public @Nullable IDataValue getPreviousValue(long aRow, int aMergedCol) {
        ColumnStatus cs = columnStatusForMerged[aMergedCol];
        int bCol = switch (cs) {
            case COMMON -> bPeerInnerColForMerged[aMergedCol];
            case ONLY_IN_B -> innerColForMerged[aMergedCol]; // the only column is the B value
            default -> -1;
        };
        if (bCol < 0) {
            return null;
        }
        
        RowStatus rs = getRowStatus(aRow);
        if (rs == RowStatus.ONLY_IN_A) {
            return null;
        }
        IDataValue v = inner.getDataValueAtSync((int) aRow, bCol);
        return unwrap(v);
    }
    
    public ColumnStatus getColumnStatus(int aMergedCol) {
        return columnStatusForMerged[aMergedCol];
    }
    
    public ColumnDifference getColumnDifference(int aMergedCol) {
        return columnDifferenceForMerged[aMergedCol];
    }
    
    /**
     * Returns null for B-only columns, which have no A side.
     */
    public @Nullable DataTableColumnMeta getInnerColumnMetaA(int aMergedCol) {
        ColumnStatus cs = columnStatusForMerged[aMergedCol];
        if (cs == ColumnStatus.ONLY_IN_B) {
            return null;
        }
        return inner.getColumn(innerColForMerged[aMergedCol]);
    }
    
    /**
     * Returns the B peer's metadata for COMMON columns, the column itself for B-only ones, and
     * null for A-only columns.
     */
    public @Nullable DataTableColumnMeta getInnerColumnMetaB(int aMergedCol) {
        ColumnStatus cs = columnStatusForMerged[aMergedCol];
        if (cs == ColumnStatus.COMMON) {
            return inner.getColumn(bPeerInnerColForMerged[aMergedCol]);
        }
        if (cs == ColumnStatus.ONLY_IN_B) {
            return inner.getColumn(innerColForMerged[aMergedCol]);
        }
        return null;
    }
    
    /**
     * Counting calls isCellChanged on every COMMON column, so it also fills that row's per-cell
     * flags.
     */
    public int getModifiedCellCount(long aRow) {
        Long key = Long.valueOf(aRow);
        Integer cached = modifiedCellCountCache.get(key);
        if (cached != null) {
            return cached.intValue();
        }
        int count;
        RowStatus rs = getRowStatus(aRow);
        if (rs != RowStatus.MODIFIED) {
            count = 0;
        } else {
            count = 0;
            for (int i = 0; i < columnStatusForMerged.length; i++) {
                if ((columnStatusForMerged[i] == ColumnStatus.COMMON) && isCellChanged(aRow, i)) {
                    count++;
                }
            }
        }
        modifiedCellCountCache.put(key, Integer.valueOf(count));
        return count;
    }
    
    /**
     * The cached list is unmodifiable, so callers share one instance per row safely; non-MODIFIED
     * rows get an empty list.
     */
    public List<String> getModifiedColumnNames(long aRow) {
        Long key = Long.valueOf(aRow);
        List<String> cached = modifiedColumnNamesCache.get(key);
        if (cached != null) {
            return cached;
        }
        List<String> result;
        RowStatus rs = getRowStatus(aRow);
        if (rs != RowStatus.MODIFIED) {
            result = Collections.emptyList();
        } else {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < columnStatusForMerged.length; i++) {
                if ((columnStatusForMerged[i] == ColumnStatus.COMMON) && isCellChanged(aRow, i)) {
                    names.add(mergedColumnNames[i]);
                }
            }
            result = Collections.unmodifiableList(names);
        }
        modifiedColumnNamesCache.put(key, result);
        return result;
    }
    
    // --- Helpers ---
    
    private static final DataValueSupport VALUE_SUPPORT = new DataValueSupport();
    
    /**
     * Two blanks are equal, and a blank is never equal to a value. Otherwise numbers within the
     * tolerance are equal. For example, with tolerance 0.01, values 1.004 and 1.01 differ by 0.006
     * and compare equal.
     */
    private boolean valuesEqual(@Nullable IDataValue aVal1, @Nullable IDataValue aVal2) {
        boolean mis1 = isBlank(aVal1);
        boolean mis2 = isBlank(aVal2);
        
        if (mis1 && mis2) {
            return true;
        }
        if (mis1 || mis2) {
            return false;
        }
        
        double tolerance = config.getNumericTolerance();
        // The tolerance only applies when it is positive and both values are numbers both before
        // and after unwrapping. Otherwise the general value comparison decides.
        if ((tolerance > 0)
                && (aVal1 instanceof IDataValueNumber)
                && (aVal2 instanceof IDataValueNumber)) {
            IDataValue v1 = unwrap(aVal1);
            IDataValue v2 = unwrap(aVal2);
            if ((v1 instanceof IDataValueNumber n1) && (v2 instanceof IDataValueNumber n2)) {
                double d1 = n1.getValueAsDouble();
                double d2 = n2.getValueAsDouble();
                return (Math.abs(d1 - d2) <= tolerance);
            }
        }
        
        return (VALUE_SUPPORT.compare(aVal1, aVal2) == 0);
    }
    
    private boolean isBlank(@Nullable IDataValue aVal) {
        // When the config enables it, empty values count as blank alongside missing ones;
        // otherwise only null and missing or invalid values do.
        if (config.isBlankEqualsMissing()) {
            return DataValueSupport.isEmptyOrMissing(aVal);
        }
        return (aVal == null) || aVal.isMissingOrInvalid();
    }
    
    /**
     * Returns the native value behind a formatted wrapper; other values pass through unchanged.
     */
    private static @Nullable IDataValue unwrap(@Nullable IDataValue aVal) {
        if (aVal instanceof DataValueFormatted dvf) {
            return dvf.getNativeValue();
        }
        return aVal;
    }
    
    // Tiny bounded LRU map for per-row caches.
    private static final class RowCache<V> extends LinkedHashMap<Long, V> {
        private static final long serialVersionUID = 1L;
        private final int maxSize;
        
        RowCache(int aMaxSize) {
            // The third argument selects access order, so reads also move an entry to the recent
            // end.
            super(16, 0.75f, true);
            maxSize = aMaxSize;
        }
        
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, V> aEldest) {
            // Evicts the least recently accessed row once the size passes the limit, e.g. adding a
            // 4097th row drops the oldest one.
            return (size() > maxSize);
        }
    }
}
