package net.ralsania.datatable.manager.local.core;

import java.net.URI;
import java.nio.file.Path;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;

/**
 * A view of an in-memory table. Views of one source share its rows; {@code origin} tells where the
 * source was read from ({@code null} for a table the engine computed).
 */
final class LocalTableRef implements IDataTableRef {
    /** Where a table was read from: its file (with the modification time when read) and library member. */
    record Origin(@Nullable URI uri, @Nullable Path file, long stamp, @Nullable LocalMemberRef member) {
    }

    private final CoreLocalDataTableManager manager;
    private final LocalTable view;
    private final @Nullable Origin origin;
    private final boolean largeReadConfirmed;
    /** The format of each column, once looked up. */
    volatile @Nullable LocalFormat @Nullable [] formats;

    LocalTableRef(CoreLocalDataTableManager aManager, LocalTable aView, @Nullable Origin aOrigin,
            boolean aLargeReadConfirmed) {
        manager = aManager;
        view = aView;
        origin = aOrigin;
        largeReadConfirmed = aLargeReadConfirmed;
    }

    LocalTable view() {
        return view;
    }

    @Nullable Origin origin() {
        return origin;
    }

    boolean isLargeReadConfirmed() {
        return largeReadConfirmed;
    }

    /** The library whose format catalog applies to this table. */
    @Nullable LocalLibraryRef library() {
        // Only a table read as a library member has a library. Files and computed tables have no
        // format catalog.
        return origin != null && origin.member() != null ? origin.member().library() : null;
    }

    @Override
    public IDataTableManager getManager() {
        return manager;
    }

    @Override
    public String getName() {
        String n = view.getMetaData().getName();
        // Falls back to "TABLE" when the meta data has no name.
        return n != null ? n : "TABLE";
    }

    @Override
    public @Nullable String getUri() {
        return origin != null && origin.uri() != null ? origin.uri().toString() : null;
    }

    @Override
    public DataTableMeta getMetaData() {
        return view.getMetaData();
    }

    @Override
    public String toString() {
        return getName();
    }
}
