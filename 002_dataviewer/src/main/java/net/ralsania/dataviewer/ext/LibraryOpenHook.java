package net.ralsania.dataviewer.ext;

import java.io.IOException;
import java.net.URI;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jspecify.annotations.Nullable;

/**
 * Hook for extensions that take over library handling from the viewer. All methods default
 * to "not mine".
 *
 * @see ExtensionRegistry#hooks(Class)
 */
public interface LibraryOpenHook {

    /**
     * Opens the library member if this hook claims it.
     *
     * @return {@code true} when the hook claims the member and opens it; {@code false} otherwise
     */
    default boolean openMemberWithOptions(ViewerRootPane aPane, ILibraryMemberRef aMember) {
        // Returning true means the hook opened the member itself and the viewer does nothing more.
        return false;
    }

    /**
     * Checks whether the given connection can open the library at the given uri. The
     * default passes every uri through.
     *
     * @param aFileInfo what the caller already knows about the uri, or {@code null}
     * @throws IOException when the library cannot be opened
     */
    default void checkSupportedLibrary(IDataTableManager aManager, URI aURI, @Nullable FileInfo aFileInfo)
            throws IOException {
    }

    /**
     * The file info of the library at the given uri, or {@code null} when unknown.
     */
    default @Nullable FileInfo libraryFileInfo(String aURI) {
        return null;
    }

    /**
     * Would this extension offer a refresh for the given library?
     *
     * @param aLibRef the library the action would reload
     */
    default boolean offersRefresh(IDataTableLibraryRef aLibRef) {
        // Defaults to false so the viewer offers no refresh unless a hook opts in.
        return false;
    }
}
