package net.ralsania.dataviewer.ui.filechooser;

import java.nio.file.FileSystem;
import java.nio.file.Path;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

/**
 * Represents a file system entry for use in the file system combo box.
 *
 * @param fileSystem       the file system instance
 * @param name             the display name
 * @param icon             the icon to display
 * @param toolTip          the tooltip text
 * @param initialDirectory the directory to start browsing at
 * @param iconProvider     the icon provider to use for files in this file system
 */
public record FileSystemEntry(FileSystem fileSystem, String name, Icon icon, String toolTip, @Nullable Path initialDirectory, @Nullable FileIconProvider iconProvider) {

	/**
	 * Convenience form with no icon provider; the chooser panel receives null for it.
	 */
	public FileSystemEntry(FileSystem fileSystem, String name, Icon icon, String toolTip, Path initialDirectory) {
		this(fileSystem, name, icon, toolTip, initialDirectory, null);
	}

	@Override
	public String toString() {
		// The combo box shows the display name when no custom renderer is used.
		return name;
	}
}
