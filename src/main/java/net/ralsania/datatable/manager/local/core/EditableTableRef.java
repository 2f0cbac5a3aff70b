/*
 * Presents a source table with an edit layer applied, as a table ref the rest of the manager can
 * read. A Session per source owns the EditLayer and rebuilds a full copy of the edited table
 * whenever the layer's version counter has moved since the last build. Each EditableTableRef then
 * applies its own condition and order to that copy and caches the result until the Session hands
 * out a new build. A build's ids array maps each position in the copy to a real source row index
 * or an added row's synthetic id, and page, displayRow and forExport translate rows through it.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.CellKey;
import net.ralsania.datatable.edit.ColumnMetaEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A table opened in the editor: its source with the edits of an {@link EditLayer} laid over it,
 * optionally filtered and sorted. The edited table is built anew after each change of the layer;
 * its rows carry the real row indexes of the source and the synthetic ids of added rows.
 */
final class EditableTableRef implements IDataTableRef {

    /** The edits of one table and the edited table built from them. */
    static final class Session {
        final CoreLocalDataTableManager manager;
        final LocalTableRef source;
        final EditLayer layer;
        /**
         * Bumped by the layer listener on each change; a build records the version it was made
         * from.
         */
        private long version;
        private @Nullable Built built;

        Session(CoreLocalDataTableManager aManager, LocalTableRef aSource) {
            manager = aManager;
            source = aSource;
            layer = new EditLayer(aSource.getMetaData().getAllColumns().map(DataTableColumnMeta::getName).toList());
            // The listener only bumps the version, so edits stay cheap and the rebuild waits until
            // the next read.
            layer.addListener(e -> changed());
        }

        private synchronized void changed() {
            version++;
        }

        /** The edited table, unfiltered, with the real row id of each row. */
        synchronized Built built() {
            // Rebuilds when nothing was built yet or the layer has changed since; this and changed
            // both lock the session, so the version read during build matches the one stored in
            // Built.
            if (built == null || built.version != version) {
                built = build();
            }
            return built;
        }

        private Built build() {
            LocalTable src = source.view();
            DataTableMeta sm = src.getMetaData();
            List<String> viewCols = layer.getViewColumns();
            List<DataTableColumnMeta> cols = new ArrayList<>();
            List<AddedColumn> added = layer.getAddedColumns();
            IDataValue[] defaults = new IDataValue[viewCols.size()];
            int[] srcCol = new int[viewCols.size()];
            for (int c = 0; c < viewCols.size(); c++) {
                // A negative source index marks a column added in the layer, which has no source
                // values and is found by its synthetic name; orElseThrow fails if the layer lists
                // an added column it cannot describe.
                srcCol[c] = layer.getSourceColumnIndex(c);
                DataTableColumnMeta cm;
                if (srcCol[c] >= 0) {
                    cm = sm.getColumn(srcCol[c]);
                } else {
                    String synthetic = viewCols.get(c);
                    AddedColumn ac = added.stream().filter(a -> a.syntheticName().equals(synthetic)).findFirst()
                            .orElseThrow();
                    defaults[c] = ac.defaultValue();
                    cm = DataTableColumnMeta.builder().name(ac.name()).label(ac.label()).type(ac.type())
                            .length(ac.length()).displayFormat(ac.displayFormat()).build();
                }
                ColumnMetaEdit me = layer.getColumnMetaEdit(viewCols.get(c));
                // An edited column keeps the source's name, label or format for each part the edit
                // leaves null; index is always the view position c.
                DataTableColumnMeta.DataTableColumnMetaBuilder b = DataTableColumnMeta.builderFrom(cm).index(c);
                if (me != null) {
                    b.name(me.newName() != null ? me.newName() : cm.getName())
                            .label(me.newLabel() != null ? me.newLabel() : cm.getLabel())
                            .displayFormat(me.newDisplayFormat() != null ? me.newDisplayFormat() : cm.getDisplayFormat());
                }
                cols.add(b.build());
            }
            // rowOrder gives the edited row sequence as ids, with real source indexes for original
            // rows and synthetic ids for added ones; positions maps each id back to its slot. Rows
            // marked deleted stay in this list, and forExport drops them.
            long[] ids = layer.rowOrder(src.getSourceRows().size());
            Map<Long, Integer> positions = new HashMap<>();
            List<IDataValue[]> rows = new ArrayList<>(ids.length);
            for (int p = 0; p < ids.length; p++) {
                positions.put(ids[p], p);
                // Added rows have no source row, so s is null and their source columns get the
                // default value of the column's type.
                IDataValue[] s = EditLayer.isSyntheticAddedRowId(ids[p]) ? null : src.getSourceRows().get((int) ids[p]);
                IDataValue[] row = new IDataValue[cols.size()];
                for (int c = 0; c < row.length; c++) {
                    // Added columns take their declared default in every row, including rows that
                    // came from the source.
                    row[c] = srcCol[c] < 0 ? defaults[c]
                            : s != null ? s[srcCol[c]] : DataValueSupport.defaultForType(cols.get(c).getType());
                }
                rows.add(row);
            }
            // Cell edits are applied last so they override defaults and source values; an edit
            // whose row or column is no longer in the view is skipped.
            for (Map.Entry<CellKey, CellEdit> e : layer.getCellEdits().entrySet()) {
                Integer p = positions.get(e.getKey().realRowIndex());
                int c = viewCols.indexOf(e.getKey().originalColumnName());
                if (p != null && c >= 0) {
                    rows.get(p)[c] = e.getValue().newValue();
                }
            }
            // The copy holds all rows unfiltered and unsorted, so condition and order are cleared
            // here and applied per ref in current.
            DataTableMeta meta = DataTableMeta.builderFrom(sm).setColumns(cols).rowCount(rows.size())
                    .totalRowCount(rows.size()).condition(null).order(DataTableOrder.NO_ORDER).build();
            return new Built(new LocalTableRef(manager, new LocalTable(meta, rows), source.origin(), true), ids,
                    positions, version);
        }
    }

    /** An edited table with the real row id of each of its rows and the row of each id. */
    record Built(LocalTableRef table, long[] ids, Map<Long, Integer> positions, long version) {
    }

    final Session session;
    private final @Nullable ICondition condition;
    private final @Nullable DataTableOrder order;
    /**
     * The Session build that current was derived from; comparing it by identity tells when current
     * is stale.
     */
    private @Nullable Built currentBuilt;
    private @Nullable LocalTableRef current;

    EditableTableRef(Session aSession, @Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
        session = aSession;
        condition = aCondition;
        order = aOrder;
    }

    /** The current edited table, with this ref's condition and order. */
    synchronized LocalTableRef current() {
        Built b = session.built();
        // A different Built object means the layer changed, so the filtered or sorted view must be
        // redone.
        if (b != currentBuilt || current == null) {
            // With no condition and no real order, the built table is used directly; otherwise the
            // manager derives a filtered and sorted table from it.
            current = condition == null && !DataTableOrder.isRealOrder(order) ? b.table()
                    : (LocalTableRef) session.manager.updateDataTable(b.table(), condition, order);
            currentBuilt = b;
        }
        return current;
    }

    /** The edited table behind {@link #current()}. */
    private synchronized Built built() {
        // Calling current first keeps currentBuilt and current from the same build, which the
        // callers below rely on when they index ids with current's rows.
        current();
        return currentBuilt;
    }

    /** The current edited table without the rows marked deleted, as exported. */
    synchronized LocalTableRef forExport() {
        long[] ids = built().ids();
        LocalTable v = current.view();
        List<IDataValue[]> rows = new ArrayList<>();
        // Walks the view in display order; getRealRowIndex gives the row's position in the built
        // table, and ids turns that into the id the layer's deleted marks use. Example: with ids
        // {4, 0, 1}, a view row at position 0 checks whether real row 4 is deleted.
        for (long r = 0; r < v.getRowCount(); r++) {
            if (!session.layer.isRowDeleted(ids[(int) v.getRealRowIndex(r)])) {
                rows.add(v.getSourceRows().get((int) v.getRealRowIndex(r)));
            }
        }
        // Row counts are reset to the rows kept, while the view's column metadata is carried over
        // unchanged.
        DataTableMeta m = DataTableMeta.builderFrom(v.getMetaData()).rowCount(rows.size()).totalRowCount(rows.size())
                .build();
        return new LocalTableRef(session.manager, new LocalTable(m, rows), session.source.origin(), true);
    }

    /** The view row of a real row id, -1 if not shown. */
    synchronized long displayRow(long aRealRow) {
        // Works in two steps: positions gives the row's slot in the built table, then the current
        // view maps that slot to its display row; an id not in the build gives -1.
        Integer p = built().positions().get(aRealRow);
        return p == null ? -1 : current.view().getDisplayRowIndex(p);
    }

    /** Reads a page of the current table. */
    @FunctionalInterface
    interface PageReader {
        IDataTablePage read(LocalTableRef aTable) throws IOException;
    }

    /** A page of the edited table whose real row indexes are those of the source and the added rows. */
    synchronized IDataTablePage page(PageReader aReader) throws IOException {
        // ids is taken before reading the page so that it belongs to the same build as current.
        long[] ids = built().ids();
        IDataTablePage inner = aReader.read(current);
        return new IDataTablePage() {
            @Override
            public long getFirstRow() {
                return inner.getFirstRow();
            }

            @Override
            public int getRowCount() {
                return inner.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return inner.getColumnCount();
            }

            @Override
            public IDataValue getDataValue(int aRow, int aColumn) {
                return inner.getDataValue(aRow, aColumn);
            }

            @Override
            public DataValueFormatted getFormattedDataValue(int aRow, int aColumn) {
                return inner.getFormattedDataValue(aRow, aColumn);
            }

            @Override
            public @Nullable Object getValue(int aRow, int aColumn) {
                return inner.getValue(aRow, aColumn);
            }

            @Override
            public IDataValue getDataValueAbs(long aRow, int aColumnIndex) {
                return inner.getDataValueAbs(aRow, aColumnIndex);
            }

            @Override
            public DataValueFormatted getFormattedDataValueAbs(long aRow, int aColumnIndex) {
                return inner.getFormattedDataValueAbs(aRow, aColumnIndex);
            }

            @Override
            public @Nullable Object getValueAbs(long aRow, int aColumnIndex) {
                return inner.getValueAbs(aRow, aColumnIndex);
            }

            @Override
            public long getRealRowIndexAbs(long aRow) {
                // The inner page reports positions in the built table, and ids maps them to source
                // row indexes or synthetic ids. Example: with ids {3, 0, 1, 2}, position 0 returns
                // 3.
                return ids[(int) inner.getRealRowIndexAbs(aRow)];
            }
        };
    }

    @Override
    public IDataTableManager getManager() {
        return session.manager;
    }

    @Override
    public String getName() {
        return current().getName();
    }

    @Override
    public @Nullable String getUri() {
        // The URI comes from the source, not from the built copy.
        return session.source.getUri();
    }

    @Override
    public DataTableMeta getMetaData() {
        return current().getMetaData();
    }

    @Override
    public String toString() {
        return getName();
    }
}
