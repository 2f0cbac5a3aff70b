/*
 * Connects a data-table reference to a Swing table model. It holds the current table with its
 * metadata and takes row count, column count and names from the IUiTableModel defaults. setTable
 * swaps the table and clears the categorical flags, then calls the tableChanged hook. It then
 * fires a data-changed or structure-changed event, depending on whether the column metadata match.
 * Categorical flags are fetched from the table's manager, either inline or on an executor, and
 * then applied on AWTExecutor.E.
 */
package net.ralsania.dataviewer.ui.tableview;

import com.jgoodies.common.base.Objects;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.swing.table.AbstractTableModel;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.AWTExecutor;

import org.jspecify.annotations.Nullable;

/**
 * Basis-Klasse für TableModels, die Daten aus einer Daten-Tabelle anzeigen.
 */
public abstract class AbstractUiTableModel extends AbstractTableModel implements IUiTableModel {

    @java.io.Serial
    private static final long serialVersionUID = 8345904264356039314L;

    private static final System.Logger LOGGER = System.getLogger(AbstractUiTableModel.class.getName());

    /**
     * Replaced only through setTable, always together with metaData, so the two describe the same
     * table.
     */
    @Getter
    protected transient @NonNull IDataTableRef table;

    @Getter
    protected transient @NonNull DataTableMeta metaData;

    /**
     * Kategorien-Flag pro Spalte der Tabelle. Wird über den Manager der Tabelle geladen,
     * {@code null} solange noch nicht geladen.
     */
    protected boolean @Nullable [] categoricalFlags;

    /**
     * Konstruktor basierend auf einem Basis-Model.
     * 
     * @param aTable Die darzustellende Daten-Tabelle
     */
    protected AbstractUiTableModel(@NonNull IDataTableRef aTable) {
        super();
        this.table = aTable;
        // categoricalFlags stays null until loadCategoricalFlags runs, so isCategoricalVariable
        // answers false for every column until then.
        this.metaData = aTable.getMetaData();
    }

    @Override
    public void setTable(@NonNull IDataTableRef aTable) throws IOException {
        // The new metadata is read before the fields are overwritten, so the comparison sees the
        // old and the new structure.
        DataTableMeta newMeta = aTable.getMetaData();

        boolean sameStructure = isSameStructure(metaData, newMeta);

        IDataTableRef oldTable = this.table;

        this.table = aTable;
        this.metaData = newMeta;
        // The flags belong to the old table; subclasses that need them reload them in
        // tableChanged.
        this.categoricalFlags = null;

        // The hook runs after the fields are updated but before the events fire, so listeners
        // reacting to the event see the subclass's updated state.
        tableChanged(oldTable, this.table, !sameStructure);

        if (sameStructure) {
            fireTableDataChanged();
        }
        else {
            // A structure event makes a JTable rebuild its columns, while the data event above
            // only repaints the rows.
            fireTableStructureChanged();
        }
    }

    /**
     * Wird aufgerufen, nachdem {@link #metaData} bereits auf den neuen Wert gesetzt wurde.
     * 
     * @param aOldTable         Die vorherige Tabelle
     * @param aNewTable         Die neue Tabelle
     * @param aStructureChanged {@code true}, wenn sich die Spaltenstruktur unterscheidet
     */
    protected void tableChanged(
            IDataTableRef aOldTable, IDataTableRef aNewTable, boolean aStructureChanged) {
        // Default: nichts
    }

    /**
     * Prüft, ob zwei Tabellen die gleiche Spaltenstruktur haben.
     */
    protected boolean isSameStructure(DataTableMeta aTable1, DataTableMeta aTable2) {
        // Two null metadata objects count as the same structure; exactly one null counts as
        // different.
        if (aTable1 == null) {
            return aTable2 == null;
        }
        if (aTable2 == null) {
            return false;
        }

        int colCount = aTable1.getColumnCount();
        if (colCount != aTable2.getColumnCount()) {
            return false;
        }

        for (int i = 0; i < colCount; ++i) {
            DataTableColumnMeta c1m = aTable1.getColumn(i);
            DataTableColumnMeta c2m = aTable2.getColumn(i);
            // Columns are compared pairwise by position, so the same columns in a different order
            // count as a different structure.
            if (Objects.equals(c1m, c2m)) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Lädt die Kategorien-Flags der Spalten der Tabelle. Mit Executor wird der aufrufende Thread
     * nicht blockiert, ohne Executor wird synchron geladen. Aufruf nur <b>nach dem Setzen von
     * {@link #table}</b>.
     */
    protected void loadCategoricalFlags(Executor aExecutor) {
        if (aExecutor == null) {
            categoricalFlags = fetchCategoricalFlags();
        }
        else {
            // The fetch runs on the given executor, and assigning the flags and repainting happen
            // on AWTExecutor.E. Any failure is logged there, and categoricalFlags keeps its
            // previous value.
            AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(this::fetchCategoricalFlags, aExecutor)
                    .thenAcceptAsync(flags -> {
                            categoricalFlags = flags;
                            fireTableDataChanged();
                    }, AWTExecutor.E)
                    .exceptionallyAsync(ex -> {
                            LOGGER.log(System.Logger.Level.WARNING, "Failed to load categorical flags", ex);
                            return null;
                    }, AWTExecutor.E));
        }
    }

    private boolean[] fetchCategoricalFlags() {
        // The count comes from the table's current metadata rather than the cached field, so it
        // matches the table the formats are read from.
        int colCount = table.getMetaData().getColumnCount();
        boolean[] categorical = new boolean[colCount];
        try {
            List<IFormatRef> formats = table.getManager().getFormats(table).toList();
            for (int i = 0; i < colCount; ++i) {
                // The format list is indexed by column position. On any exception, the flags set
                // so far are kept and the remaining ones stay false.
                categorical[i] = formats.get(i).isCategorical();
            }
        }
        catch (Exception ex) {
            LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
        }
        return categorical;
    }

    @Override
    public boolean isCategoricalVariable(int aModelIndex) {
        // The length check covers columns beyond the loaded array, for example after a structure
        // change before new flags arrive.
        if ((categoricalFlags != null) && (categoricalFlags.length > aModelIndex)) {
            return categoricalFlags[aModelIndex];
        }
        else {
            return false;
        }
    }

    /**
     * Anzahl der Daten-Zeilen.
     * 
     * @return Wert
     */
    public int getRowCount() {
        return IUiTableModel.super.getRowCount();
    }

    /**
     * Anzahl der Daten-Spalten.
     * 
     * @return Wert
     */
    public int getColumnCount() {
        return IUiTableModel.super.getColumnCount();
    }

    public String getColumnName(int aColumn) {
        return IUiTableModel.super.getColumnName(aColumn);
    }

    protected Class<?> getClassForDataType(DataValueType aDataType) {
        return switch (aDataType) {
            case BOOLEAN -> Boolean.class;

            // Both numeric types map to Number.class, so renderers treat them alike; an unlisted
            // type falls back to Object.class.
            case DOUBLE,
                 LONG -> Number.class;

            case COMPLEX -> ComplexValue.class;

            case MISSING -> MissingValue.class;

            case STRING,
                 VARIABLE -> String.class;

            default -> Object.class;
        };
    }

    @Override
    public Class<?> getColumnClass(int aColumnIndex) {
        DataTableColumnMeta cm = getColumn(aColumnIndex);
        return getClassForDataType(cm.getType());
    }

}
