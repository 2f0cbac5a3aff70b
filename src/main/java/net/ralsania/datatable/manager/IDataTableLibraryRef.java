package net.ralsania.datatable.manager;

import net.ralsania.datatable.MetaTable;

import org.jspecify.annotations.Nullable;

/**
 * Handle of an open library of a manager.
 */
public interface IDataTableLibraryRef {
    IDataTableManager getManager();

    String getName();

    @Nullable String getLabel();

    /**
     * A String rather than a URI; null when the library has none.
     */
    @Nullable String getUri();

    @Nullable MetaTable getMetaData();
}
