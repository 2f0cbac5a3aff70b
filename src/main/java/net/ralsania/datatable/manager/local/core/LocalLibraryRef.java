package net.ralsania.datatable.manager.local.core;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.manager.IDataTableLibraryRef;

import org.jspecify.annotations.Nullable;

/**
 * An open library: a folder of data files, a SAS transport file of several members ({@code folder}
 * is then that file), or a library opened by a library provider. While
 * locked in memory its members and their tables are held and the sources are not read again.
 */
final class LocalLibraryRef implements IDataTableLibraryRef {
    /** A member with its table as read when the library was locked. */
    record Locked(LocalMemberRef member, LocalTable table, long stamp) {
    }

    private final CoreLocalDataTableManager manager;
    /**
     * Volatile because rename can run on another thread from the getters.
     */
    private volatile String name;
    private volatile @Nullable String label;
    private final URI uri;
    private final @Nullable FileInfo fileInfo;
    private final @Nullable Path folder;
    private final @Nullable ILibraryProvider provider;
    private final @Nullable IDataTableLibrary library;
    /**
     * Null while the library is not locked. The list is replaced whole rather than changed in
     * place.
     */
    private volatile @Nullable List<Locked> locked;
    /**
     * Copy-on-write so problems can be added while another thread iterates them.
     */
    final List<String> problems = new CopyOnWriteArrayList<>();

    LocalLibraryRef(CoreLocalDataTableManager aManager, String aName, @Nullable String aLabel, URI aUri,
            @Nullable FileInfo aFileInfo, @Nullable Path aFolder, @Nullable ILibraryProvider aProvider,
            @Nullable IDataTableLibrary aLibrary) {
        manager = aManager;
        name = aName;
        label = aLabel;
        uri = aUri;
        fileInfo = aFileInfo;
        folder = aFolder;
        provider = aProvider;
        library = aLibrary;
    }

    @Override
    public CoreLocalDataTableManager getManager() {
        return manager;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable String getLabel() {
        return label;
    }

    void rename(String aName, @Nullable String aLabel) {
        name = aName;
        label = aLabel;
    }

    @Override
    public String getUri() {
        return uri.toString();
    }

    URI uri() {
        return uri;
    }

    @Nullable FileInfo fileInfo() {
        return fileInfo;
    }

    /** The folder of a folder library. */
    @Nullable Path folder() {
        return folder;
    }

    @Nullable ILibraryProvider provider() {
        return provider;
    }

    @Nullable IDataTableLibrary library() {
        return library;
    }

    @Nullable List<Locked> locked() {
        return locked;
    }

    void setLocked(@Nullable List<Locked> aLocked) {
        locked = aLocked;
    }

    @Override
    public @Nullable MetaTable getMetaData() {
        // Whether the path is a folder is checked on each call. A transport file, or a path that
        // no longer exists, is reported under "File". Provider libraries have no folder and return
        // null.
        return folder != null ? new MetaTable(Map.of(Files.isDirectory(folder) ? "Folder" : "File", folder.toString())) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
