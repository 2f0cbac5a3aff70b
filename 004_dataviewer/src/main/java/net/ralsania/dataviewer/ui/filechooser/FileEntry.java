package net.ralsania.dataviewer.ui.filechooser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import org.jspecify.annotations.Nullable;

/**
 * Model representing a file system entry (file or directory) for the file
 * chooser table.
 *
 * @param path         the full path to the entry
 * @param name         the display name (filename only)
 * @param directory    whether this entry is a directory
 * @param size         the file size in bytes (-1 for directories)
 * @param lastModified the last modified time, or null if unavailable
 */
public record FileEntry(

	Path path,
	String name,
	boolean directory,
	long size,
	@Nullable FileTime lastModified

	) implements Comparable<FileEntry> {

	/**
	 * Create a FileEntry from a Path by reading its attributes.
	 *
	 * @param aPath the path to read
	 * @return a new FileEntry
	 * @throws IOException if attributes cannot be read
	 */
	public static FileEntry of(final Path aPath) throws IOException {
		// Reads all attributes in one call; any I/O failure propagates to the caller instead of
		// yielding a partial entry.
		BasicFileAttributes attrs = Files.readAttributes(aPath, BasicFileAttributes.class);

		return of(aPath, attrs);
	}

	/**
	 * Create a FileEntry from a Path with pre-read attributes.
	 *
	 * @param aPath  the path
	 * @param aAttrs the attributes
	 * @return a new FileEntry
	 */
	public static FileEntry of(final Path aPath, final BasicFileAttributes aAttrs) {
		// A root path such as "/" has no file name, so the whole path string becomes the display
		// name.
		String name = (aPath.getFileName() != null) ? aPath.getFileName().toString() : aPath.toString();
		boolean dir = aAttrs.isDirectory();
		// Directories get size -1, which formatSize renders as an empty string.
		long size = dir ? -1 : aAttrs.size();
		FileTime lastMod = aAttrs.lastModifiedTime();

		return new FileEntry(aPath, name, dir, size, lastMod);
	}

	/**
	 * Create a FileEntry for the parent directory (..) navigation entry.
	 *
	 * @param aParentPath the parent path
	 * @return a new FileEntry with name ".."
	 */
	public static FileEntry parentEntry(final Path aParentPath) {
		// Always a directory, so it sorts ahead of regular files; it has no size or timestamp.
		return new FileEntry(aParentPath, "..", true, -1, null);
	}

	/**
	 * Create a FileEntry for a root path.
	 *
	 * @param aRootPath the root path
	 * @return a new FileEntry
	 */
	public static FileEntry rootEntry(final Path aRootPath) {
		return new FileEntry(aRootPath, aRootPath.toString(), true, -1, null);
	}

	// ########################################
	// ## Comparable<FileEntry>
	// ########################################
	@Override
	public int compareTo(final FileEntry aOther) {
		// Directories first (..)
		if (directory != aOther.directory) {
			// Any directory sorts before any file; among directories and among files the order is
			// by case-insensitive name.
			return directory ? -1 : 1;
		}
		// Then by name (case-insensitive)
		return name.compareToIgnoreCase(aOther.name);
	}
}
