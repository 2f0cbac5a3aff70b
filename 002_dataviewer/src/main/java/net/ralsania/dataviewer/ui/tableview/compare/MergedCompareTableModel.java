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
import net.ralsania.datatable.compare.CellEquality;
import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;

import org.jspecify.annotations.Nullable;

/**
 * Presents an inner {@link IUiTableModel} holding two side-by-side
 * comparison tables plus a {@code _STATUS} column as a single merged view:
 * <ul>
 *   <li>the {@code _STATUS} column is hidden;</li>
 *   <li>{@code A.foo} / {@code B.foo} column pairs collapse into one
 *       UI column {@code foo} for {@link ColumnStatus#COMMON} columns;</li>
 *   <li>{@link ColumnStatus#ONLY_IN_A} / {@link ColumnStatus#ONLY_IN_B}
 *       columns are exposed as regular single columns;</li>
 *   <li>value reads pull from the inner column matching the row's
 *       {@link RowStatus} (B side for COMMON columns on ONLY_IN_B rows,
 *       the primary column otherwise);</li>
 *   <li>a {@code TableModelListener} relays change events from the inner
 *       model to listeners of this model.</li>
 * </ul>
 *
 * <p>Column order follows the inner columns, skipping the {@code _STATUS}
 * column and B columns that are folded into their A-side peer. Columns whose
 * {@code COMPARE_SOURCE} is missing or neither {@code "A"} nor {@code "B"}
 * are rejected with an {@link IllegalArgumentException}.
 */
public class MergedCompareTableModel extends AbstractTableModel implements IUiTableModel {

    private static final long serialVersionUID = 1L;

    public static final String STATUS_COLUMN = "_STATUS";
    public static final String META_COMPARE_SOURCE = "COMPARE_SOURCE";
    public static final String META_COMPARE_PEER = "COMPARE_PEER";

    /** Max entries per row-level cache (LRU). */
    private static final int ROW_CACHE_SIZE = 4_096;

    private final transient IUiTableModel inner;
    private final transient CellEquality cellEquality;

    /** Schema derived from the inner table; rebuilt on {@link #rebuildSchema()}. */
    private transient DataTableMeta mergedMeta;

    /** Primary inner column index (A-side for COMMON / ONLY_IN_A; B column for ONLY_IN_B). */
    private int[] innerColForMerged;

    /** B-side inner column index for COMMON columns; -1 otherwise. */
    private int[] bPeerInnerColForMerged;

    /** Per-merged-column status, parallel to {@link #innerColForMerged}. */
    private ColumnStatus[] columnStatusForMerged;

    /** Per-merged-column difference record. */
    private transient ColumnDifference[] columnDifferenceForMerged;

    /**
     * UI column names, built once per {@link #rebuildSchema()}, so
     * {@link #getColumnName(int)} doesn't go through
     * {@code DataTableMeta.getColumn(int)}.
     */
    private String[] mergedColumnNames;

    /**
     * Per-row {@link RowStatus} cache, keyed by row index.
     * Populated on first read from inner column 0. Bounded
     * ({@link #ROW_CACHE_SIZE}) to avoid unbounded memory growth.
     */
    private final RowCache<RowStatus> rowStatusCache = new RowCache<>(ROW_CACHE_SIZE);

    /**
     * Per-row changed-cell flags, one entry per merged column:
     * 0 = not yet computed, 1 = no change, 2 = changed.
     */
    private final RowCache<int[]> changedCellsCache = new RowCache<>(ROW_CACHE_SIZE);

    /** Per-row modified-cell count. Bounded by {@link #ROW_CACHE_SIZE}. */
    private final RowCache<Integer> modifiedCellCountCache = new RowCache<>(ROW_CACHE_SIZE);

    /** Per-row modified-column name list, populated on demand. */
    private final RowCache<List<String>> modifiedColumnNamesCache = new RowCache<>(ROW_CACHE_SIZE);

    /**
     * @param aInner  the table-shaped inner model; its first column must be
     *                {@code _STATUS}, and every other column's metadata must
     *                declare {@code COMPARE_SOURCE = "A" | "B"}.
     * @param aConfig the compare configuration; used to seed
     *                {@link CellEquality}.
     */
    public MergedCompareTableModel(@NonNull IUiTableModel aInner, @NonNull CompareConfig aConfig) {
        inner = aInner;
        cellEquality = new CellEquality(aConfig);
        rebuildSchema();

        // Chain: inner change → forward to our listeners.
        inner.addTableModelListener(aEvent -> {
            if (aEvent.getType() != TableModelEvent.DELETE
                    && aEvent.getColumn() != TableModelEvent.ALL_COLUMNS) {
                // A negative first row is clamped to 0 and a negative last row widened to
                // Integer.MAX_VALUE, so the relayed event always covers a valid range. The column
                // is always rewritten to ALL_COLUMNS because inner column indices do not line up
                // with merged column indices.
                int first = Math.max(0, aEvent.getFirstRow());
                int last = (aEvent.getLastRow() < 0)
                        ? Integer.MAX_VALUE
                        : aEvent.getLastRow();
                this.fireTableChanged(new TableModelEvent(
                        this, first, last, TableModelEvent.ALL_COLUMNS, aEvent.getType()));
            } else {
                // DELETE events and whole-row events from the inner model become a full
                // data-changed event. Cached per-row state is cleared first, because row indices
                // may now refer to different rows.
                clearCaches();
                this.fireTableDataChanged();
            }
        });
    }

    /** Walks inner metadata and populates the merged-column mappings. */
    private void rebuildSchema() {
        DataTableMeta innerMeta = inner.getMetaData();
        int innerCols = innerMeta.getColumnCount();
        if (innerCols < 1) {
            throw new IllegalArgumentException(
                    "Inner model is empty; expected at least the " + STATUS_COLUMN + " column.");
        }
        DataTableColumnMeta col0 = innerMeta.getColumn(0);
        if (!STATUS_COLUMN.equals(col0.getName())) {
            throw new IllegalArgumentException(
                    "Expected inner column 0 to be '" + STATUS_COLUMN + "' but found '"
                            + col0.getName() + "'.");
        }

        // Snapshot B-peer columns keyed by A's name so we can bind them.
        Map<String, Integer> bPeerInnerIdxByAName = new HashMap<>();
        Map<String, DataTableColumnMeta> bPeerMetaByAName = new HashMap<>();
        for (int i = 1; i < innerCols; i++) {
            DataTableColumnMeta cm = innerMeta.getColumn(i);
            Object src = cm.getMetaData(META_COMPARE_SOURCE);
            if ("B".equals(src)) {
                Object peer = cm.getMetaData(META_COMPARE_PEER);
                // Only a non-blank String peer name binds a B column. If two B columns name the
                // same A column, the later index wins in both maps.
                if (peer instanceof String aName && !aName.isBlank()) {
                    bPeerInnerIdxByAName.put(aName, i);
                    bPeerMetaByAName.put(aName, cm);
                }
            }
        }

        List<int[]> primaryIndex = new ArrayList<>();   // [primary inner column]
        List<Integer> bPeerIndex = new ArrayList<>();
        List<ColumnStatus> statuses = new ArrayList<>();
        List<ColumnDifference> diffs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<DataTableColumnMeta> mergedCols = new ArrayList<>();

        for (int i = 1; i < innerCols; i++) {
            DataTableColumnMeta cm = innerMeta.getColumn(i);
            Object src = cm.getMetaData(META_COMPARE_SOURCE);
            if (src == null) {
                throw new IllegalArgumentException(
                        "Inner column " + i + " ('" + cm.getName()
                                + "') is missing " + META_COMPARE_SOURCE
                                + " metadata (expected 'A' or 'B').");
            }
            String name = cm.getName();
            if ("A".equals(src)) {
                // The lookup is by the A column's own name. A B column that names a peer with no
                // matching A column is dropped from the merged view entirely, because the second
                // loop skips every B column whose COMPARE_PEER is non-null.
                Integer bIdx = bPeerInnerIdxByAName.get(name);
                ColumnStatus status;
                ColumnDifference diff;
                if (bIdx != null) {
                    status = ColumnStatus.COMMON;
                    DataTableColumnMeta bMeta = Objects.requireNonNull(
                            bPeerMetaByAName.get(name),
                            "B-peer meta present whenever bIdx is non-null");
                    // Type and length are compared with != and the label with a null-safe equals.
                    // Each flag is true when the two sides differ.
                    diff = new ColumnDifference(name, ColumnStatus.COMMON,
                            cm.getType() != bMeta.getType(),
                            !equalsNullable(cm.getLabel(), bMeta.getLabel()),
                            cm.getLength() != bMeta.getLength());
                } else {
                    status = ColumnStatus.ONLY_IN_A;
                    diff = ColumnDifference.onlyIn(name, ColumnStatus.ONLY_IN_A);
                }
                // The merged index is taken before the column is appended, so the rebuilt column
                // meta carries its position in the merged view rather than its inner position.
                int mergedIdx = mergedCols.size();
                primaryIndex.add(new int[]{ i });
                bPeerIndex.add(bIdx != null ? bIdx : -1);
                statuses.add(status);
                diffs.add(diff);
                names.add(name);
                mergedCols.add(DataTableColumnMeta.builderFrom(cm)
                        .index(mergedIdx).build());
            } else if ("B".equals(src)) {
                // B columns without a COMPARE_PEER are exposed as regular
                // ONLY_IN_B columns. B columns with a peer are skipped here;
                // they are bound to their A-side entry via the map above.
                if (cm.getMetaData(META_COMPARE_PEER) == null) {
                    int mergedIdx = mergedCols.size();
                    primaryIndex.add(new int[]{ i });
                    bPeerIndex.add(-1);
                    statuses.add(ColumnStatus.ONLY_IN_B);
                    diffs.add(ColumnDifference.onlyIn(name, ColumnStatus.ONLY_IN_B));
                    names.add(name);
                    mergedCols.add(DataTableColumnMeta.builderFrom(cm)
                            .index(mergedIdx).build());
                }
            } else {
                throw new IllegalArgumentException(
                        "Inner column " + i + " ('" + name
                                + "') has unrecognised COMPARE_SOURCE '" + src
                                + "' (expected 'A' or 'B').");
            }
        }

        // All the per-merged-column arrays are built from lists appended in lockstep, so index k
        // in every array refers to the same merged column.
        int merged = mergedCols.size();
        innerColForMerged = new int[merged];
        bPeerInnerColForMerged = new int[merged];
        columnStatusForMerged = statuses.toArray(new ColumnStatus[0]);
        columnDifferenceForMerged = diffs.toArray(new ColumnDifference[0]);
        mergedColumnNames = names.toArray(new String[0]);
        for (int k = 0; k < merged; k++) {
            innerColForMerged[k] = primaryIndex.get(k)[0];
            bPeerInnerColForMerged[k] = bPeerIndex.get(k);
        }
        // The merged schema keeps the inner table-level metadata and replaces only the column
        // list, which leaves out _STATUS and every folded B column.
        this.mergedMeta = DataTableMeta.builderFrom(innerMeta).setColumns(mergedCols).build();
    }

    private static boolean equalsNullable(@Nullable Object aLeft, @Nullable Object aRight) {
        if (aLeft == null) {
            return aRight == null;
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
        // Caches are cleared before the schema is rebuilt because the cached flag arrays are sized
        // to the old merged column count. Without this, isCellChanged could index past the end of
        // a stale array.
        clearCaches();
        rebuildSchema();
        // A structure change is fired because the merged column count and names may differ for the
        // new table.
        fireTableStructureChanged();
    }

    @Override
    public DataTableMeta getMetaData() {
        return mergedMeta;
    }

    // -------------------------------------------------------------------------
    // Row / cell access
    // -------------------------------------------------------------------------

    @Override
    public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
        return inner.getRealRowIndex(aRowIndex);
    }

    @Override
    public long getDisplayRowIndex(long aRealRowIndex) throws IOException {
        return inner.getDisplayRowIndex(aRealRowIndex);
    }

    @Override
    public @Nullable IDataTableRow getRow(long aRowIndex) throws IndexOutOfBoundsException {
        return inner.getRow(aRowIndex);
    }

    @Override
    public @Nullable DataValueFormatted getFormattedValueAt(int aRowIndex, int aColumnIndex) {
        int innerCol = translateForRead(aRowIndex, aColumnIndex);
        if (innerCol < 0) {
            return missingFormatted();
        }
        return inner.getFormattedValueAt(aRowIndex, innerCol);
    }

    @Override
    public @Nullable IDataValue getDataValueAtSync(int aRowIndex, int aColumnIndex) {
        int innerCol = translateForRead(aRowIndex, aColumnIndex);
        if (innerCol < 0) {
            return new DataValueMissing(MissingValue.MIS);
        }
        return inner.getDataValueAtSync(aRowIndex, innerCol);
    }

    @Override
    public long toAbsoluteRow(int aRow) {
        return inner.toAbsoluteRow(aRow);
    }

    @Override
    public int toWindowRow(long aAbsolute) {
        return inner.toWindowRow(aAbsolute);
    }

    @Override
    public @Nullable IDataValue getDataValueAtAbsSync(long aAbsolute, int aColumnIndex) {
        // Status is still on inner col 0; fetch it once to translate the column.
        IDataValue status = inner.getDataValueAtAbsSync(aAbsolute, 0);
        if (status == null) {
            // A null status cell makes the whole read return null, whereas the window-row path
            // falls back to the primary column.
            return null;
        }
        // An unparseable status gives null, and translate then uses the primary column.
        int innerCol = translate(parseStatus(status.getValue()), aColumnIndex);
        if (innerCol < 0) {
            return new DataValueMissing(MissingValue.MIS);
        }
        return inner.getDataValueAtAbsSync(aAbsolute, innerCol);
    }

    @Override
    public @Nullable DataValueFormatted getFormattedValueAtAbsSync(long aAbsolute, int aColumnIndex) {
        IDataValue status = inner.getDataValueAtAbsSync(aAbsolute, 0);
        if (status == null) {
            return null;
        }
        int innerCol = translate(parseStatus(status.getValue()), aColumnIndex);
        if (innerCol < 0) {
            return missingFormatted();
        }
        return inner.getFormattedValueAtAbsSync(aAbsolute, innerCol);
    }

    /** Parses a {@link RowStatus} from a raw inner cell value; returns {@code null} on garbage. */
    private static @Nullable RowStatus parseStatus(@Nullable Object aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            // RowStatus.valueOf matches constant names exactly, so different case or surrounding
            // whitespace counts as garbage.
            return RowStatus.valueOf(aValue.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public @Nullable Object getValueAt(int aRowIndex, int aColumnIndex) {
        int innerCol = translateForRead(aRowIndex, aColumnIndex);
        if (innerCol < 0) {
            return null;
        }
        return inner.getValueAt(aRowIndex, innerCol);
    }

    @Override
    public boolean isCategoricalVariable(int aModelIndex) {
        // The category flag always comes from the primary column: the A side for COMMON columns,
        // even on ONLY_IN_B rows.
        return inner.isCategoricalVariable(innerColForMerged[aModelIndex]);
    }

    // -------------------------------------------------------------------------
    // Shape / meta
    // -------------------------------------------------------------------------

    @Override
    public int getRowCount() {
        return inner.getRowCount();
    }

    @Override
    public int getColumnCount() {
        // The count comes from mergedMeta, which excludes _STATUS and folded B columns.
        return mergedMeta.getColumnCount();
    }

    @Override
    public String getColumnName(int aColumn) {
        // Uses the array built alongside mergedMeta, so it must stay in step with rebuildSchema.
        return mergedColumnNames[aColumn];
    }

    @Override
    public Class<?> getColumnClass(int aColumnIndex) {
        DataTableColumnMeta cm = getColumn(aColumnIndex);
        return switch (cm.getType()) {
            case STRING, VARIABLE -> String.class;
            case LONG, DOUBLE     -> Number.class;
            case BOOLEAN          -> Boolean.class;
            default               -> Object.class;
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

    @Override
    public void close() {
        inner.close();
        // The inner model is closed before the caches are cleared.
        clearCaches();
    }

    private void clearCaches() {
        rowStatusCache.clear();
        changedCellsCache.clear();
        modifiedCellCountCache.clear();
        modifiedColumnNamesCache.clear();
    }

    // -------------------------------------------------------------------------
    // Column translation
    // -------------------------------------------------------------------------

    /**
     * Translates a merged column index into the inner column index whose
     * value should be rendered on row {@code aRowIndex}. Returns -1 when the
     * column has no value on that row (e.g. B-only cell on an ONLY_IN_A row).
     */
    private int translateForRead(int aRowIndex, int aMergedCol) {
        return translate(getRowStatus(aRowIndex), aMergedCol);
    }

    /**
     * Core translation rule. Given the row status (or {@code null} when it
     * couldn't be read) and the merged column index, returns the inner
     * column whose value the UI should show, or {@code -1} if the cell
     * should render as missing.
     *
     * <p>Rules:
     * <ul>
     *   <li>No status → the primary inner column.</li>
     *   <li>{@code ONLY_IN_A} row + {@code ONLY_IN_B} column → missing.</li>
     *   <li>{@code ONLY_IN_B} row + {@code ONLY_IN_A} column → missing
     *       (symmetric).</li>
     *   <li>{@code ONLY_IN_B} row + COMMON column → the B peer's inner
     *       column, falling back to the primary column if there is none.</li>
     *   <li>All other combinations read the primary column.</li>
     * </ul>
     */
    private int translate(@Nullable RowStatus aRowStatus, int aMergedCol) {
        ColumnStatus colStatus = columnStatusForMerged[aMergedCol];
        RowStatus rowStatus = aRowStatus;
        // A missing or unreadable status falls back to the primary column rather than rendering as
        // missing.
        if (rowStatus == null) {
            return innerColForMerged[aMergedCol];
        }
        if (rowStatus == RowStatus.ONLY_IN_A && colStatus == ColumnStatus.ONLY_IN_B) {
            return -1;
        }
        if (rowStatus == RowStatus.ONLY_IN_B && colStatus == ColumnStatus.ONLY_IN_A) {
            return -1;
        }
        if (rowStatus == RowStatus.ONLY_IN_B && colStatus == ColumnStatus.COMMON) {
            int peer = bPeerInnerColForMerged[aMergedCol];
            // A COMMON column always has a peer index of 0 or more, so the fallback only applies
            // if the arrays become inconsistent.
            return peer >= 0 ? peer : innerColForMerged[aMergedCol];
        }
        return innerColForMerged[aMergedCol];
    }

    private static DataValueFormatted missingFormatted() {
        IDataValue mis = new DataValueMissing(MissingValue.MIS);
        // The missing value is paired with an empty display string, so the cell renders blank.
        return new DataValueFormatted(mis, "");
    }

    // -------------------------------------------------------------------------
    // Public helpers for foldout / renderer consumption
    // -------------------------------------------------------------------------

    /** Reads {@code _STATUS} (inner column 0) for a row, cached. */
    @Nullable
    public RowStatus getRowStatus(long aRow) {
        Long key = Long.valueOf(aRow);
        RowStatus cached = rowStatusCache.get(key);
        if (cached != null) {
            return cached;
        }
        // The long row is narrowed to int for the inner read, so rows past Integer.MAX_VALUE wrap.
        Object v = inner.getValueAt((int) aRow, 0);
        RowStatus parsed;
        // Null and unparseable statuses are never cached, so such rows re-read the inner model on
        // every call.
        if (v == null) {
            return null;
        }
        try {
            parsed = RowStatus.valueOf(v.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
        rowStatusCache.put(key, parsed);
        return parsed;
    }

    /**
     * Counts rows grouped by {@link RowStatus}. Walks the inner model
     * directly instead of going through the cached {@link #getRowStatus}.
     *
     * @return a map with one entry per {@link RowStatus} constant
     */
    public Map<RowStatus, Long> countRowsByStatus() {
        int rowCount = inner.getRowCount();
        Map<RowStatus, Long> counts = new EnumMap<>(RowStatus.class);
        for (RowStatus s : RowStatus.values()) {
            counts.put(s, 0L);
        }
        // Rows with a null or unknown status are left out, so the counts may add up to less than
        // the row count. Every constant still appears with at least 0.
        for (int row = 0; row < rowCount; row++) {
            Object v = inner.getValueAt(row, 0);
            if (v != null) {
                try {
                    RowStatus s = RowStatus.valueOf(v.toString());
                    counts.merge(s, 1L, Long::sum);
                } catch (IllegalArgumentException ignored) {
                    // Corrupt status — skip.
                }
            }
        }
        return counts;
    }

    /**
     * Whether {@code aMergedCol} on row {@code aRow} carries a different
     * value on the two sides (only meaningful for COMMON columns; always
     * {@code false} for ONLY_IN_A / ONLY_IN_B). Results memoised per row.
     */
    public boolean isCellChanged(long aRow, int aMergedCol) {
        if (columnStatusForMerged[aMergedCol] != ColumnStatus.COMMON) {
            return false;
        }
        RowStatus rs = getRowStatus(aRow);
        if (rs != RowStatus.MODIFIED) {
            return false;
        }
        // A flags array holds one slot per merged column: 0 means not yet computed, 1 means
        // unchanged and 2 means changed. It is filled one column at a time as columns are asked
        // for.
        int[] flags = changedCellsCache.get(aRow);
        if (flags == null) {
            flags = new int[columnStatusForMerged.length];
            // The array is cached before it is filled, and later calls mutate it in place. If the
            // LRU evicts it, only the memoised results are lost.
            changedCellsCache.put(aRow, flags);
        }
        if (flags[aMergedCol] != 0) {
            return flags[aMergedCol] == 2;
        }
        int aCol = innerColForMerged[aMergedCol];
        int bCol = bPeerInnerColForMerged[aMergedCol];
        IDataValue valA = inner.getDataValueAtSync((int) aRow, aCol);
        IDataValue valB = inner.getDataValueAtSync((int) aRow, bCol);
        // Equality follows the CompareConfig rules held by cellEquality, not Object.equals.
        boolean changed = !cellEquality.equal(valA, valB);
        flags[aMergedCol] = changed ? 2 : 1;
        return changed;
    }

    /** B-side cell for the merged column, or {@code null} if absent. */
    @Nullable
    public IDataValue getPreviousValue(long aRow, int aMergedCol) {
        int i;
        switch (columnStatusForMerged[aMergedCol]) {
            case COMMON:
                i = bPeerInnerColForMerged[aMergedCol];
                break;
            case ONLY_IN_B:
                i = innerColForMerged[aMergedCol];
                break;
            default:
                i = -1;
                break;
        }
        int bCol = i;
        // ONLY_IN_A columns have no B side, so they return null before the row status is read.
        if (bCol < 0) {
            return null;
        }
        RowStatus rs = getRowStatus(aRow);
        // Any row status other than ONLY_IN_A reads the B side, including a null status.
        if (rs == RowStatus.ONLY_IN_A) {
            return null;
        }
        IDataValue v = inner.getDataValueAtSync((int) aRow, bCol);
        // A formatted value is unwrapped to its native value, so callers get the raw B-side value
        // without formatting.
        return unwrap(v);
    }

    /** Status of a merged column. */
    public ColumnStatus getColumnStatus(int aMergedCol) {
        return columnStatusForMerged[aMergedCol];
    }

    public ColumnDifference getColumnDifference(int aMergedCol) {
        return columnDifferenceForMerged[aMergedCol];
    }

    /** A-side inner column meta, or {@code null} for an ONLY_IN_B column. */
    @Nullable
    public DataTableColumnMeta getInnerColumnMetaA(int aMergedCol) {
        ColumnStatus cs = columnStatusForMerged[aMergedCol];
        if (cs == ColumnStatus.ONLY_IN_B) {
            return null;
        }
        // For an ONLY_IN_A column, and for a COMMON column, the primary column is the A side.
        return inner.getColumn(innerColForMerged[aMergedCol]);
    }

    /** B-side inner column meta, or {@code null} for an ONLY_IN_A column. */
    @Nullable
    public DataTableColumnMeta getInnerColumnMetaB(int aMergedCol) {
        ColumnStatus cs = columnStatusForMerged[aMergedCol];
        if (cs == ColumnStatus.COMMON) {
            // Only COMMON columns have a non-negative peer index, so this lookup never receives
            // -1.
            return inner.getColumn(bPeerInnerColForMerged[aMergedCol]);
        }
        if (cs == ColumnStatus.ONLY_IN_B) {
            return inner.getColumn(innerColForMerged[aMergedCol]);
        }
        return null;
    }

    /** Number of COMMON columns that carry a diff on the given row. */
    public int getModifiedCellCount(long aRow) {
        Long key = Long.valueOf(aRow);
        Integer cached = modifiedCellCountCache.get(key);
        if (cached != null) {
            return cached.intValue();
        }
        RowStatus rs = getRowStatus(aRow);
        int count = 0;
        // Only MODIFIED rows are counted. Every other status caches 0, and a null status also
        // caches 0 even though the status itself is never cached.
        if (rs == RowStatus.MODIFIED) {
            for (int i = 0; i < columnStatusForMerged.length; i++) {
                if (columnStatusForMerged[i] == ColumnStatus.COMMON
                        && isCellChanged(aRow, i)) {
                    count++;
                }
            }
        }
        modifiedCellCountCache.put(key, count);
        return count;
    }

    /** Merged column names that carry a diff on the given row. */
    public List<String> getModifiedColumnNames(long aRow) {
        Long key = Long.valueOf(aRow);
        List<String> cached = modifiedColumnNamesCache.get(key);
        if (cached != null) {
            return cached;
        }
        RowStatus rs = getRowStatus(aRow);
        List<String> result;
        if (rs != RowStatus.MODIFIED) {
            // The empty result is shared and immutable and is cached like any other result.
            result = Collections.emptyList();
        } else {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < columnStatusForMerged.length; i++) {
                if (columnStatusForMerged[i] == ColumnStatus.COMMON
                        && isCellChanged(aRow, i)) {
                    names.add(mergedColumnNames[i]);
                }
            }
            // The list is read-only because the same cached instance is handed to every caller.
            result = Collections.unmodifiableList(names);
        }
        modifiedColumnNamesCache.put(key, result);
        return result;
    }

    private static @Nullable IDataValue unwrap(@Nullable IDataValue aVal) {
        if (aVal instanceof DataValueFormatted dvf) {
            return dvf.getNativeValue();
        }
        return aVal;
    }

    /**
     * Simple bounded LRU map. Instances are built on {@link LinkedHashMap}
     * in access-order mode and trimmed on overflow.
     */
    private static final class RowCache<V> extends LinkedHashMap<Long, V> {

        private static final long serialVersionUID = 1L;

        private final int maxSize;

        RowCache(int aMaxSize) {
            // Access order makes every get count as a use, so the least recently read row is the
            // eldest and is evicted first.
            super(16, 0.75f, /* accessOrder= */ true);
            this.maxSize = aMaxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, V> aEldest) {
            // Eviction happens after each insert once the size exceeds maxSize, so the cache holds
            // at most 4096 rows.
            return size() > maxSize;
        }
    }
}
