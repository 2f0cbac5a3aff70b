package net.ralsania.dataviewer.ui.databricks;

import java.util.Collection;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.ext.BuiltInExtensions;

import org.jspecify.annotations.Nullable;

/**
 * Whether the Databricks connection is supported at all.
 */
public final class DatabricksCapability {

    private DatabricksCapability() {
        super();
    }


    /**
     * @param aManager a data table manager.
     * @return whether the manager supports a Databricks library.
     */
    public static boolean isSupported(@Nullable IDataTableManager aManager) {
        // A null manager means no support.
        return aManager != null && isSupported(aManager.getSupportedDataLibraryInfos());
    }


    /**
     * @param aLibraryInfos the supported data library infos.
     * @return whether the built-in extensions offer Databricks libraries for
     *         these infos.
     */
    public static boolean isSupported(@Nullable Collection<FileInfo> aLibraryInfos) {
        // The decision is left entirely to the built-in extensions, including how a null
        // collection is handled.
        return BuiltInExtensions.offersDatabricksLibraries(aLibraryInfos);
    }

}
