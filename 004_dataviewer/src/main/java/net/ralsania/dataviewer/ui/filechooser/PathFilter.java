package net.ralsania.dataviewer.ui.filechooser;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Filter interface for NIO file/directory acceptance.
 * Replaces {@link java.io.FileFilter} for use with {@link java.nio.file.Path}.
 */
public interface PathFilter {

	/**
	 * Test whether a path should be accepted (displayed in the file list).
	 *
	 * @param aPath The path to test.
	 * @param aIsDirectory True if the path is a directory.
	 * @return True if the path should be displayed.
	 */
	boolean accept(Path aPath, boolean aIsDirectory);

	/**
	 * Get a human-readable description of this filter.
	 *
	 * @return The description, e.g. "Text Files (*.txt;*.csv)".
	 */
	String getDescription();

	/**
	 * Get the file extension associated with this filter, or null if pattern-based/multiple.
	 *
	 * @return The file extension.
	 */
	default @Nullable String getFileExtension() {
		// By default no extension is implied; callers must handle null.
		return null;
	}
}
