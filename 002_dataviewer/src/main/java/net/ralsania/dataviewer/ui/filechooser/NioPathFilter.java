package net.ralsania.dataviewer.ui.filechooser;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * A {@link PathFilter} backed by a {@link FileInfo} and/or a file name pattern.
 *
 * <p>Two kinds of filter are supported:</p>
 * <ul>
 *   <li><b>Pattern-based</b> – the regular expression from
 *       {@link FileInfo#getFileNamePattern()}, applied with a precompiled
 *       {@link java.util.regex.Pattern}.</li>
 *   <li><b>All-files</b> – no pattern constraint; every file is accepted.</li>
 * </ul>
 */
public final class NioPathFilter implements PathFilter {

	/** The backing {@link FileInfo}, or {@code null} for combined and "All Files" filters. */
	private final @Nullable FileInfo fileInfo;

	/** Compiled pattern, pre-derived from {@link FileInfo#getFileNamePattern()}, or null for all-files. */
	private final @Nullable Pattern pattern;

	private final String description;

	private NioPathFilter(@Nullable FileInfo aFileInfo, @Nullable Pattern aPattern, String aDescription) {
		this.fileInfo = aFileInfo;
		this.pattern = aPattern;
		this.description = aDescription;
	}

	/**
	 * Creates a filter from a single {@link FileInfo} descriptor.
	 * The pattern is taken from {@link FileInfo#getFileNamePattern()}.
	 */
	public static NioPathFilter fromFileInfo(FileInfo aFileInfo) {
		// The pattern is compiled when the filter is built, so an invalid regex fails here and not
		// during browsing.
		Pattern p = Pattern.compile(aFileInfo.getFileNamePattern());
		return new NioPathFilter(aFileInfo, p, aFileInfo.getDescription());
	}

	/**
	 * Creates a combined filter from multiple {@link FileInfo} descriptors.
	 */
	public static NioPathFilter combined(List<FileInfo> aFileInfos) {
		// The combined filter keeps no FileInfo, so getFileExtension returns null for it.
		FileInfo combined = FileInfo.createCombined(aFileInfos);
		Pattern p = Pattern.compile(combined.getFileNamePattern());
		return new NioPathFilter(null, p, combined.getDescription());
	}

	/**
	 * Creates an "All Files" filter that accepts every file and directory.
	 */
	public static NioPathFilter allFiles() {
		return new NioPathFilter(null, null, "All Files (*.*)");
	}

	// -------------------------------------------------------------------------
	// PathFilter contract
	// -------------------------------------------------------------------------

	@Override
	public boolean accept(Path aPath, boolean aIsDirectory) {
		// Directories are always accepted, so the user can navigate into folders whatever the
		// filter.
		if (aIsDirectory) return true; // directories are always visible for navigation
		if (pattern == null) return true; // all-files filter
		// Match against file name only (not the full path)
		Path fileName = aPath.getFileName();
		return fileName != null && pattern.matcher(fileName.toString()).matches();
	}

	public @Nullable FileInfo getFileInfo() {
		return fileInfo;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public @Nullable String getFileExtension() {
		return fileInfo != null ? fileInfo.getFileExtension() : null;
	}

	@Override
	public String toString() {
		return description;
	}
}
