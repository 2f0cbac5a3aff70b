package net.ralsania.dataviewer.ui.filechooser;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * A {@link PathFilter} implementation backed by a {@link FileInfo} instance.
 * Can also create combined filters spanning multiple FileInfos.
 */
public class NioPathFilter implements PathFilter {

	// ########################################
	// ## Fields
	// ########################################

	private final @Nullable FileInfo fileInfo;
	/**
	 * Null only for the all-files filter, which accepts every path.
	 */
	private final @Nullable Pattern pattern;
	private final String description;

	// ########################################
	// ## Constructor
	// ########################################

	private NioPathFilter(@Nullable FileInfo aFileInfo, @Nullable Pattern aPattern, String aDescription) {
		this.fileInfo = aFileInfo;
		this.pattern = aPattern;
		this.description = aDescription;
	}

	/**
	 * Create a NioPathFilter from a single FileInfo.
	 *
	 * @param aFileInfo The file info.
	 * @return A NioPathFilter.
	 */
	public static NioPathFilter fromFileInfo(FileInfo aFileInfo) {
		// The file name pattern is used as a regular expression and must match the whole name; an
		// invalid pattern throws here.
		var p = Pattern.compile(aFileInfo.getFileNamePattern());
		return new NioPathFilter(aFileInfo, p, aFileInfo.getDescription());
	}

	/**
	 * Create a combined NioPathFilter from multiple FileInfos.
	 *
	 * @param aFileInfos The list of file infos to combine.
	 * @return A NioPathFilter.
	 */
	public static NioPathFilter combined(List<FileInfo> aFileInfos) {
		// No single FileInfo backs this filter, so it has no file extension.
		FileInfo combined = FileInfo.createCombined(aFileInfos);
		var p = Pattern.compile(combined.getFileNamePattern());
		return new NioPathFilter(null, p, combined.getDescription());
	}

	/**
	 * Create a "*.*" filter that accepts all files.
	 *
	 * @return A NioPathFilter that accepts everything.
	 */
	public static NioPathFilter allFiles() {
		return new NioPathFilter(null, null, "All Files (*.*)");
	}

	// ########################################
	// ## PathFilter Implementation
	// ########################################

	@Override
	public boolean accept(Path aPath, boolean aIsDirectory) {
		// Directories are always accepted
		if (aIsDirectory) {
			// Directories stay visible under every filter so the user can navigate.
			return true;
		}

		// No pattern means accept everything
		if (pattern == null) {
			return true;
		}

		// Match filename against pattern
		var fileName = aPath.getFileName();
		// Paths without a file name, such as a root, are rejected as files.
		if (fileName == null) {
			return false;
		}
		
		var fileNameString = fileName.toString();
		return pattern.matcher(fileNameString).matches();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public @Nullable String getFileExtension() {
		// Combined and all-files filters give null, so no extension is implied for them.
		return (fileInfo != null) ? fileInfo.getFileExtension() : null;
	}

	// ########################################
	// ## Public Methods
	// ########################################

	/**
	 * @return The FileInfo this filter is based on, or null for combined/all-files filters.
	 */
	public @Nullable FileInfo getFileInfo() {
		return fileInfo;
	}

	@Override
	public String toString() {
		return description;
	}
}
