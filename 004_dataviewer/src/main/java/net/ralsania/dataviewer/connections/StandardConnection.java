/*
 * Connection that builds a table manager and a single file system once, in its constructor,
 * choosing both from system properties. The manager class comes from dataviewer.connection.manager
 * or a built-in default and is created through DataTableManagerFactory. The file system is the
 * class named by dataviewer.connection.fileSystem; otherwise a Windows-specific class on Windows;
 * otherwise the JVM default. Later calls return these same instances unchanged.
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

public class StandardConnection implements IConnection {

	private static final System.Logger LOGGER = System.getLogger(StandardConnection.class.getName());

	private static final String WIN_NATIVE_FS_CLASS = "net.ralsania.datatable.manager.local.filesystem.WinNativeFileSystem";
	private static final String DEFAULT_MANAGER = "net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager";
	private static final String PROPERTY_MANAGER = "dataviewer.connection.manager";
	private static final String PROPERTY_FILE_SYSTEM = "dataviewer.connection.fileSystem";

	@Getter
	private final IDataTableManager manager;
	private final FileSystem fileSystem;

	public StandardConnection() {
		this.manager = createManager();
		this.fileSystem = createFileSystem();
	}

	/**
	 * Runs from the constructor, so an override in a subclass executes before that subclass's own
	 * fields are initialized.
	 */
	protected IDataTableManager createManager() {
		String managerClass = System.getProperty(PROPERTY_MANAGER);
		if (managerClass == null) {
			LOGGER.log(System.Logger.Level.DEBUG, "No manager class given. Will use default: \"{0}\".", DEFAULT_MANAGER);
			managerClass = DEFAULT_MANAGER;
		}
		LOGGER.log(System.Logger.Level.INFO, "Will load manager: \"{0}\".", managerClass);
		return DataTableManagerFactory.newInstance(managerClass);
	}

	@Override
	public List<FileSystem> getFileSystems() {
		// A one-element immutable list, so the interface's default primary lookup and the override
		// below yield the same instance.
		return List.of(fileSystem);
	}

	@Override
	public FileSystem getPrimrayFileSystem() {
		return fileSystem;
	}

	/**
	 * A class named by the property must load, or construction fails with IllegalStateException.
	 * The Windows class may fail, in which case only a warning is logged and the default is used.
	 */
	private FileSystem createFileSystem() {
		String fileSystemClass = System.getProperty(PROPERTY_FILE_SYSTEM);
		if (fileSystemClass != null) {
			LOGGER.log(System.Logger.Level.INFO, "Will load file system: \"{0}\".", fileSystemClass);
			try {
				return loadFileSystemFromClass(fileSystemClass);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Failed to load file system class: " + fileSystemClass, ex);
			}
		} else if (isWindows()) {
			LOGGER.log(System.Logger.Level.INFO, "Will load file system: \"{0}\".", WIN_NATIVE_FS_CLASS);
			try {
				Class<?> clazz = Class.forName(WIN_NATIVE_FS_CLASS);
				return (FileSystem) clazz.getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				String msg = MessageFormat.format(
						"Failed to create WinNativeFileSystem, falling back to default. Exception was: {0}",
						ex.getMessage());
				LOGGER.log(System.Logger.Level.WARNING, msg, ex);
			}
		}
		FileSystem defaultFileSystem = FileSystems.getDefault();
		LOGGER.log(System.Logger.Level.INFO, "Will use default file system: \"{0}\".",
				defaultFileSystem.getClass().getName());
		return defaultFileSystem;
	}

	private FileSystem loadFileSystemFromClass(String aClass) throws ReflectiveOperationException {
		Class<?> clazz = Class.forName(aClass);
        return (FileSystem) clazz.getDeclaredConstructor().newInstance();
	}

	private static boolean isWindows() {
		// A missing os.name reads as empty, which counts as not Windows. The name is lowercased
		// with the root locale before the prefix test.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");
	}
}
