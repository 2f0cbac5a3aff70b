package net.ralsania.dataviewer.ui.actions;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * The fact vocabulary the applicability rules read — the concrete carrier state is
 * {@link ActionContext}, which memoizes its answers per context.
 */
public interface ActionFacts {

    /** Whether the pane has a target table. */
    boolean hasTable();

    /** Whether the target table has its data table. */
    boolean hasData();

    /** The columns currently selected in the target table. */
    List<DataTableColumnMeta> selectedColumns();

    /** The number of selected columns in the target table. */
    int selectedColumnCount();

    /** The number of selected rows in the target table. */
    int selectedRowCount();

    /** Whether the target table carries a non-TRUE filter condition. */
    boolean isConditionSet();

    /** Whether the target table carries a non-empty order. */
    boolean isOrderSet();

    /** The library currently selected in the libraries pane. */
    @Nullable
    IDataTableLibraryRef selectedLibrary();

    /** The member behind the libraries-pane selection. */
    @Nullable
    ILibraryMemberRef selectedMember();

    /** The column selected in the libraries pane. */
    @Nullable
    DataTableColumnMeta selectedLibraryColumn();

    /** The number of open libraries shown in the libraries pane. */
    int openLibraryCount();
}
