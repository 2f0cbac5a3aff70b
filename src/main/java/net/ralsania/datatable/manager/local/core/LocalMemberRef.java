/*
 * Identifies one member of an open library: a record holding its name, label, URI and either a
 * data file path or a provider's member, both of which may be null. Queries about its manager are
 * answered by the owning library's manager.
 */
package net.ralsania.datatable.manager.local.core;

import java.net.URI;
import java.nio.file.Path;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

/**
 * A member of an open library: a data file of a folder, or a member listed by a library provider.
 */
record LocalMemberRef(LocalLibraryRef library, String name, @Nullable String label, URI uri, @Nullable FileInfo fileInfo,
        @Nullable Path file, @Nullable ILibraryMember external) implements ILibraryMemberRef {

    @Override
    public IDataTableManager getManager() {
        return library.getManager();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable String getLabel() {
        return label;
    }

    @Override
    public String getUri() {
        return uri.toString();
    }

    /**
     * No metadata is kept per member, so this is null for every member.
     */
    @Override
    public @Nullable MetaTable getMetaData() {
        return null;
    }

    @Override
    public boolean containsFindings() {
        // Nothing is cached here; the manager is asked on every call.
        return library.getManager().hasFinding(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
