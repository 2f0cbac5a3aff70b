package net.ralsania.datatable.manager;

import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * Handle of an open table (a view with its condition and order) of a manager.
 */
public interface IDataTableRef {
    /**
     * The manager whose methods, such as confirmLargeRead, take this handle.
     */
    IDataTableManager getManager();

    String getName();

    @Nullable String getUri();

    DataTableMeta getMetaData();
}
