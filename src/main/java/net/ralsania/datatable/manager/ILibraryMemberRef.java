package net.ralsania.datatable.manager;

import net.ralsania.datatable.MetaTable;

import org.jspecify.annotations.Nullable;

/**
 * Handle of a member (a table) of an open library.
 */
public interface ILibraryMemberRef {
    IDataTableManager getManager();

    String getName();

    @Nullable String getLabel();

    /**
     * Never null; MergeTableResolver passes it to URI.create, so it must parse as a URI.
     */
    String getUri();

    @Nullable MetaTable getMetaData();

    /** Whether a validation report attached to the library has findings for this member. */
    boolean containsFindings();
}
