package net.ralsania.datatable.manager;

/**
 * Handle of the format catalog of a library.
 */
public interface IFormatCatalogRef {
    /**
     * The manager that owns this handle and takes it back in calls.
     */
    IDataTableManager getManager();

    String getName();
}
