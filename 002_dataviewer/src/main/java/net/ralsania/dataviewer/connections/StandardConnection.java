/*
 * Builds one connection from a data-table manager and one file system, each picked through JVM
 * system properties when they are set. The constructor creates the manager first and the file
 * system second, and both stay fixed for the life of the connection. The file system comes from an
 * explicitly named class if one is set. Otherwise, on Windows, a native class is tried by
 * reflection with a fallback, and everywhere else the JDK default is used. The list getter and the
 * primary getter return that same instance.
 */
package net.ralsania.dataviewer.connections;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;

/**
 * Standard connection object.
 */
public final class StandardConnection implements IConnection {

    private static final System.Logger LOGGER = System.getLogger(StandardConnection.class.getName());

    private static final String WIN_NATIVE_FS_CLASS =
            "net.ralsania.datatable.manager.local.filesystem.WinNativeFileSystem";

    private static final String DEFAULT_MANAGER =
            "net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager";

    private static final String PROPERTY_MANAGER = "dataviewer.connection.manager";

    private static final String PROPERTY_FILE_SYSTEM = "dataviewer.connection.fileSystem";

    @Getter
    private final IDataTableManager manager;

    private final FileSystem fileSystem;

    public StandardConnection() {
        manager = createManager();
        // If an explicitly configured file system class fails to load, construction ends with
        // IllegalStateException even though the manager has already been created.
        fileSystem = createFileSystem();
    }

    private IDataTableManager createManager() {
        String managerClass = System.getProperty(PROPERTY_MANAGER);
        // Only an unset property selects the default core manager; any set value goes to the
        // factory unchanged.
        if (managerClass == null) {
            LOGGER.log(System.Logger.Level.DEBUG, "No manager class given. Will use default: \"{0}\".", DEFAULT_MANAGER);
            managerClass = DEFAULT_MANAGER;
        }
        LOGGER.log(System.Logger.Level.INFO, "Will load manager: \"{0}\".", managerClass);
        return DataTableManagerFactory.newInstance(managerClass);
    }

    @Override
    public List<FileSystem> getFileSystems() {
        return List.of(fileSystem);
    }

    @Override
    public FileSystem getPrimrayFileSystem() {
        return fileSystem;
    }

    private FileSystem createFileSystem() {
        final String fileSystemClass = System.getProperty(PROPERTY_FILE_SYSTEM);
        // An explicit class wins over OS detection and has no fallback: a reflective failure
        // becomes IllegalStateException, and other runtime errors propagate.
        if (fileSystemClass != null) {
            LOGGER.log(System.Logger.Level.INFO, "Will load file system: \"{0}\".", fileSystemClass);
            try {
                return loadFileSystemFromClass(fileSystemClass);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Failed to load file system class: " + fileSystemClass, ex);
            }
        } else if (isWindows()) {
            return nativeOrDefault(WIN_NATIVE_FS_CLASS);
        } else {
            return FileSystems.getDefault();
        }
    }

    /**
     * Loads the given {@code nativeFileSystemClass} via reflection, falling back to the JDK
     * default file system if the class is missing, fails to link, or instantiation throws.
     *
     * @param nativeFileSystemClass fully-qualified class name of an optional native file system
     * @return either the instantiated native file system or {@link FileSystems#getDefault}
     */
    static FileSystem nativeOrDefault(String nativeFileSystemClass) {
        LOGGER.log(System.Logger.Level.INFO, "Will load file system: \"{0}\".", nativeFileSystemClass);
        try {
            return loadFileSystemFromClass(nativeFileSystemClass);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            String msg = MessageFormat.format("Failed to create {0}, falling back to the default file system. Exception was: {1}",
                                              nativeFileSystemClass, String.valueOf(ex));
            LOGGER.log(System.Logger.Level.WARNING, msg, ex);
            LOGGER.log(System.Logger.Level.INFO, "Will use the default file system.");
            return FileSystems.getDefault();
        }
    }

    private static FileSystem loadFileSystemFromClass(String fileSystemClass) throws ReflectiveOperationException {
        Class<?> clazz = Class.forName(fileSystemClass);
        // The class needs an accessible no-argument constructor and must extend FileSystem;
        // otherwise the cast throws ClassCastException, which only nativeOrDefault catches.
        return (FileSystem) clazz.getDeclaredConstructor().newInstance();
    }

    private static boolean isWindows() {
        // A missing os.name reads as empty and therefore not Windows. Lowercasing with Locale.ROOT
        // keeps the check independent of locale, so "Windows 11" becomes "windows 11" and matches.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");
    }
}
