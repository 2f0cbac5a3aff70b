package net.ralsania.dataviewer.connections;

import java.nio.file.FileSystem;
import java.util.List;

import net.ralsania.datatable.manager.IDataTableManager;

public interface IConnection {

	IDataTableManager getManager();
	List<FileSystem> getFileSystems();

	/**
	 * Get the primary file system, by default the first of {@link #getFileSystems()}.
	 * @return FileSystem
	 */
	default FileSystem getPrimrayFileSystem() {
		// Throws if getFileSystems() returns an empty list.
		return getFileSystems().get(0);
	}
}
