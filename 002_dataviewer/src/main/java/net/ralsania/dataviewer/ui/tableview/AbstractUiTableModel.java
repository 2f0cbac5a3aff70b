package net.ralsania.dataviewer.ui.tableview;

import com.jgoodies.common.base.Objects;

import java.io.IOException;
import java.io.Serial;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.swing.table.AbstractTableModel;

import lombok.Generated;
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

public abstract class AbstractUiTableModel extends AbstractTableModel implements IUiTableModel {

  @Serial
  private static final long serialVersionUID = 8345904264356039314L;

  private static final System.Logger LOGGER = System.getLogger(AbstractUiTableModel.class.getName());

  protected transient IDataTableRef table;
  protected transient DataTableMeta metaData;
  protected boolean @Nullable [] categoricalFlags;
  protected boolean @Nullable [] formatFlags;
  protected transient @Nullable IFormatRef @Nullable [] formatRefs;

  protected AbstractUiTableModel(@NonNull IDataTableRef aTable) {
    super();
    this.table = aTable;
    this.metaData = aTable.getMetaData();
  }

  @Override
  public void setTable(@NonNull IDataTableRef aTable) throws IOException {
    DataTableMeta newMeta = aTable.getMetaData();
    boolean sameStructure = isSameStructure(metaData, newMeta);
    IDataTableRef oldTable = this.table;
    this.table = aTable;
    this.metaData = newMeta;
    this.categoricalFlags = null;
    this.formatFlags = null;
    this.formatRefs = null;
    tableChanged(oldTable, this.table, !sameStructure);
    if (sameStructure) {
      fireTableDataChanged();
    } else {
      fireTableStructureChanged();
    }
  }

  /**
   * Notifies this model that the underlying table has changed. Subclasses can override this to copy
   * any necessary metadata or caches that rely on the table's properties. Called before table's
   * event is fired.
   * @param aOldTable the old table
   * @param aNewTable the new table
   * @param aStructureChanged <code>true</code> if the column structure has changed
   */

  protected void tableChanged(IDataTableRef aOldTable, IDataTableRef aNewTable,
      boolean aStructureChanged) {
    // nothing to do here.
  }

  protected boolean isSameStructure(DataTableMeta aTable1, DataTableMeta aTable2) {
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
    for (int i = 0; i < colCount; i++) {
      DataTableColumnMeta c1m = aTable1.getColumn(i);
      DataTableColumnMeta c2m = aTable2.getColumn(i);
      if (!Objects.equals(c1m, c2m)) {
        return false;
      }
    }
    return true;
  }

  protected final void loadCategoricalFlags(Executor aExecutor) {
    if (aExecutor == null) {
      FormatFetch f = fetchFormats();
      categoricalFlags = f.categorical();
      formatFlags = f.formats();
      formatRefs = f.refs();
    } else {
      AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(this::fetchFormats, aExecutor)
          .thenAcceptAsync(flags -> {
            categoricalFlags = flags.categorical();
            formatFlags = flags.formats();
            formatRefs = flags.refs();
            fireTableDataChanged();
          }, AWTExecutor.E).exceptionallyAsync(ex -> {
            LOGGER.log(System.Logger.Level.WARNING, "Failed to load categorical flags", ex);
            return null;
          }, AWTExecutor.E));
    }
  }

  private FormatFetch fetchFormats() {
    int colCount = table.getMetaData().getColumnCount();
    boolean[] categorical = new boolean[colCount];
    boolean[] attached = new boolean[colCount];
    @Nullable IFormatRef[] refs = new IFormatRef[colCount];
    try {
      List<IFormatRef> formats = table.getManager().getFormats(table).toList();
      for (int i = 0; i < Math.min(colCount, formats.size()); i++) {
        IFormatRef f = formats.get(i);
        refs[i] = f;
        categorical[i] = f != null && f.isCategorical();
        attached[i] = f != null && (f.isCategorical() || f.getMappingsCount() > 0
            || !f.getMetaDataKeys().isEmpty());
      }
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
      return new FormatFetch(categorical, null, null);
    }
    return new FormatFetch(categorical, attached, refs);
  }

  public @Nullable IFormatRef getFormatRef(int aModelIndex) {
    @Nullable IFormatRef[] r = this.formatRefs;
    return (r == null || aModelIndex < 0 || aModelIndex >= r.length) ? null : r[aModelIndex];
  }

  public boolean areFormatFlagsLoaded() {
    return formatFlags != null;
  }

  public boolean hasAttachedFormat(int aModelIndex) {
    boolean[] f = this.formatFlags;
    return f != null && aModelIndex >= 0 && aModelIndex < f.length && f[aModelIndex];
  }

  @Override
  public boolean isCategoricalVariable(int aModelIndex) {
    if (categoricalFlags != null && categoricalFlags.length > aModelIndex) {
      return categoricalFlags[aModelIndex];
    }
    return false;
  }

  @Override
  public int getRowCount() {
    return IUiTableModel.super.getRowCount();
  }

  @Override
  public int getColumnCount() {
    return IUiTableModel.super.getColumnCount();
  }

  @Override
  public String getColumnName(int aColumn) {
    return IUiTableModel.super.getColumnName(aColumn);
  }

  protected Class<?> getClassForDataType(DataValueType aDataType) {
    return switch (aDataType) {
      case BOOLEAN -> Boolean.class;
      case COMPLEX -> ComplexValue.class;
      case DOUBLE, LONG -> Number.class;
      case MISSING -> MissingValue.class;
      case OTHER -> Object.class;
      case STRING, VARIABLE -> String.class;
    };
  }

  @Override
  public Class<?> getColumnClass(int aColumnIndex) {
    DataTableColumnMeta cm = getColumn(aColumnIndex);
    return getClassForDataType(cm.getType());
  }

  @Override
  @Generated
  public IDataTableRef getTable() {
    return this.table;
  }

  @Override
  @Generated
  public DataTableMeta getMetaData() {
    return this.metaData;
  }

  /** One-shot result of {@link #fetchFormats()}. */
  protected static final class FormatFetch {

    private final boolean[] categorical;
    private final boolean @Nullable [] formats;
    private final @Nullable IFormatRef @Nullable [] refs;

    FormatFetch(boolean[] aCategorical, boolean @Nullable [] aFormats,
        @Nullable IFormatRef @Nullable [] aRefs) {
      this.categorical = aCategorical;
      this.formats = aFormats;
      this.refs = aRefs;
    }

    boolean[] categorical() {
      return this.categorical;
    }

    boolean @Nullable [] formats() {
      return this.formats;
    }

    @Nullable
    IFormatRef @Nullable [] refs() {
      return this.refs;
    }
  }
}
