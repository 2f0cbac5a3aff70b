/*
 * Serves the local engine's table tools by wrapping helper classes. Statistics, transpose, compare
 * and SQL results become new refs with no origin. Merges first widen the view to every source row
 * with all(), run MergeTools, then re-filter and re-sort through merged(), which keeps the view's
 * origin. Companion tables such as SUPPxx, SUPPDM and RELREC are found by beside(): first among
 * the members of the table's library, then as a sibling of the table's file. local() turns an
 * editable ref into its current local ref and rejects refs of any other engine.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.io.MergeTableNaming;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;

import org.jspecify.annotations.Nullable;

/**
 * The table tools of the local engine (statistics, transpose, merge, compare, edit, SQL). Statistics,
 * transpose and compare work on the rows of the view; merges on all rows of the table, and the
 * merged table gets the view's condition and order again.
 */
class LocalTools {
    final CoreLocalDataTableManager manager;

    LocalTools(CoreLocalDataTableManager aManager) {
        manager = aManager;
    }

    boolean isSupported(Feature aFeature) {
        // Exactly these seven features are reported as supported; every other Feature value yields
        // false.
        return switch (aFeature) {
            case FREQUENCY_TABLE, DESCRIPTIVE_TABLE, TRANSPOSE, MERGE, COMPARE, EDIT, SQL -> true;
            default -> false;
        };
    }

    IDataTableRef frequencyTable(IDataTableRef aTable, String @Nullable [] aByColumns, String[] aColumns)
            throws IOException {
        return result(StatisticTools.frequency(manager.view(aTable), aByColumns, aColumns));
    }

    IDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumns,
            @Nullable ILoadingProgressListener aListener, String[] aColumns) throws IOException {
        return result(StatisticTools.descriptive(manager.view(aTable), aByColumns, aListener, aColumns));
    }

    IDataTableRef transposeDataTable(IDataTableRef aTable, String[] aByColumns, String aTransposeKey,
            @Nullable String aLabel, String aPrimaryValue, String @Nullable [] aSecondaryValues) throws IOException {
        return result(TransposeTool.transpose(manager.view(aTable), aByColumns, aTransposeKey, aLabel, aPrimaryValue,
                aSecondaryValues));
    }

    IDataTableRef compareTables(IDataTableRef aTable, IDataTableRef aOther, String[] aKeyColumns,
            double aNumericTolerance) throws IOException {
        return result(CompareTool.compare(manager.view(aTable), manager.view(aOther), aKeyColumns, aNumericTolerance));
    }

    IDataTableRef mergeKeyTable(IDataTableRef aTable, IDataTableRef aKeyTable, String[] aByColumns,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        // Only the base is widened to all its rows; the key table is read through its current
        // view, so a filter on the key table limits which keys can match.
        return merged(aTable, MergeTools.mergeKeyTable(all(aTable), manager.view(aKeyTable), aByColumns));
    }

    /** Merges SUPP-- of the table's domain, or SUPPDM by subject. */
    IDataTableRef mergeSupplementalVariables(IDataTableRef aTable, boolean aDm) throws IOException {
        LocalTable base = all(aTable);
        // For SUPPDM the domain is fixed to DM and no domain is passed on, so qualifiers are
        // matched by subject only. Otherwise the domain comes from the data, e.g. a DOMAIN value
        // of "ae" gives "AE", the table SUPPAE and the domain "AE".
        String domain = aDm ? "DM" : domain(base);
        LocalTable supp = beside(aTable, "SUPP" + domain);
        return merged(aTable, MergeTools.mergeSupplemental(base, supp, aDm ? null : domain));
    }

    IDataTableRef mergeRelrecRelationships(IDataTableRef aTable, RelrecMergeSpec aSpec) throws IOException {
        LocalTable base = all(aTable);
        // The loader hands each related domain name to beside(), so related domains are looked up
        // the same way as RELREC itself.
        return merged(aTable, MergeTools.mergeRelrec(base, domain(base), base.getMetaData().getName(),
                beside(aTable, "RELREC"), getMergeStandardOfTable(aTable), aSpec, n -> beside(aTable, n)));
    }

    /** The standard named by the library's meta data; else SEND for a table with POOLID, SDTM for one with DOMAIN. */
    MergeStandard getMergeStandardOfTable(IDataTableRef aTable) throws IOException {
        LocalTableRef.Origin o = local(aTable).origin();
        MetaTable lib = o != null && o.member() != null ? o.member().library().getMetaData() : null;
        Object standard = lib != null ? lib.getMetaData("Standard") : null;
        // A "Standard" entry in the library's meta data overrides anything the columns suggest.
        if (standard != null) {
            return MergeStandard.of(standard.toString());
        }
        DataTableMeta m = aTable.getMetaData();
        // POOLID is tested before DOMAIN, so a table with both columns counts as SEND.
        return m.containsColumn("POOLID") ? MergeStandard.SEND
                : m.containsColumn("DOMAIN") ? MergeStandard.SDTM : MergeStandard.UNKNOWN;
    }

    @Nullable EditLayer getEditLayer(IDataTableRef aTable) {
        return aTable instanceof EditableTableRef e ? e.session.layer : null;
    }

    /** An editable table over all rows of the table, with an empty edit layer. */
    IDataTableRef makeEditable(IDataTableRef aTable) {
        // An editable ref is returned as it is, so a second edit layer is never stacked on it.
        if (aTable instanceof EditableTableRef) {
            return aTable;
        }
        // The new source covers every source row, keeps the table's origin and is marked as a
        // confirmed large read.
        LocalTableRef source = new LocalTableRef(manager, all(aTable), local(aTable).origin(), true);
        return new EditableTableRef(new EditableTableRef.Session(manager, source), null, null);
    }

    IDataTableRef executeSql(IDataTableLibraryRef aLibrary, String aSql) throws IOException {
        return result(SqlTool.execute(manager, aLibrary, aSql));
    }

    private LocalTableRef result(LocalTable aTable) {
        // Computed tables have no origin and an unconfirmed large read, so they have no library or
        // file for beside() to search.
        return new LocalTableRef(manager, aTable, null, false);
    }

    private static LocalTableRef local(IDataTableRef aTable) {
        if (aTable instanceof EditableTableRef e) {
            return e.current();
        }
        if (aTable instanceof LocalTableRef r) {
            return r;
        }
        // Refs from other engines cannot be unwrapped to rows, so they fail here with an
        // IllegalArgumentException.
        throw new IllegalArgumentException(aTable + " is no table of the local engine.");
    }

    /** All rows of the table behind a view, unfiltered and unsorted. */
    private LocalTable all(IDataTableRef aTable) {
        LocalTable v = manager.view(aTable);
        DataTableMeta m = v.getMetaData();
        // Reuses the shared source row list with no index, so no rows are copied. Row counts
        // become the source size, the condition is cleared and the order is NO_ORDER; e.g. a view
        // showing 40 of 100 rows gives a table of 100 rows.
        return new LocalTable(DataTableMeta.builderFrom(m).rowCount(v.getSourceRows().size())
                .totalRowCount(v.getSourceRows().size()).condition(null).order(DataTableOrder.NO_ORDER).build(),
                v.getSourceRows());
    }

    /** The merged table with the view's condition and order, read from where the view was read. */
    private IDataTableRef merged(IDataTableRef aView, LocalTable aMerged) throws IOException {
        // The origin is copied so the merged table still knows its library and file.
        LocalTableRef r = new LocalTableRef(manager, aMerged, local(aView).origin(), false);
        ICondition cond = aView.getMetaData().getCondition();
        DataTableOrder order = aView.getMetaData().getOrder();
        // updateDataTable runs only when the view had a condition or a real order; otherwise the
        // unfiltered merged ref is returned directly.
        return cond == null && !DataTableOrder.isRealOrder(order) ? r : manager.updateDataTable(r, cond, order);
    }

    /** The domain of a table: its first DOMAIN value. */
    private static String domain(LocalTable aTable) throws IOException {
        // Only row 0 is read, and the DOMAIN column is only required when the table has rows, so
        // an empty table ends in the IOException below.
        String d = aTable.getRowCount() > 0 ? ToolTable.text(aTable.getDataValue(0, ToolTable.requireColumn(aTable, "DOMAIN")))
                : null;
        if (d == null) {
            throw new IOException("Table " + aTable.getMetaData().getName() + " has no DOMAIN value.");
        }
        return d.toUpperCase(Locale.ROOT);
    }

    /** All rows of the table of the study named aName: a member of the table's library, else the file beside it. */
    private LocalTable beside(IDataTableRef aTable, String aName) throws IOException {
        LocalTableRef.Origin o = local(aTable).origin();
        if (o != null && o.member() != null) {
            // Member names are compared case-insensitively and the first match wins; the result is
            // widened with all(), so it is unfiltered.
            for (ILibraryMemberRef m : manager.getLibraryMembers(o.member().library()).toList()) {
                if (m.getName().equalsIgnoreCase(aName)) {
                    return all(manager.getDataTableRef(m, null, null));
                }
            }
        }
        // When no member matches, or the table has no library, the sibling file is derived from
        // the table's URI; without a URI nothing can be found.
        URI uri = aTable.getMetaData().getTableURI();
        if (uri == null) {
            throw new IOException("Table " + aName + " not found beside " + aTable.getName() + ".");
        }
        return all(manager.getDataTableRef(MergeTableNaming.sibling(uri, aName), null));
    }
}
