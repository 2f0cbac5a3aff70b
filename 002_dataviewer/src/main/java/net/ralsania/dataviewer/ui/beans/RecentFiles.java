/*
 * Holds the recent-file list, which Jackson reads through the builder. Built and deserialized
 * instances therefore pass the builder's checks: no null entries, and no two entries sharing a URI
 * with equal properties. Additions merge entries under the same key and re-sort them with
 * RecentFileComparator. limit trims the list but keeps pinned entries.
 */
package net.ralsania.dataviewer.ui.beans;

import static java.util.Objects.requireNonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

@Getter
@Builder(toBuilder = true)
@ToString
@AllArgsConstructor
@JsonDeserialize(builder = RecentFiles.RecentFilesBuilder.class)
public class RecentFiles {

	private final RecentFile@Nullable [] recentFiles;

	/**
	 * Returns a shallow copy: callers can replace slots without touching this instance, but the
	 * RecentFile objects are shared.
	 */
	public RecentFile@Nullable [] getRecentFiles() {
		if (recentFiles == null) {
			return null;
		}
		return Arrays.copyOf(recentFiles, recentFiles.length);
	}

	@JsonIgnore
	public Stream<RecentFile> getRecentFilesStream() {
		if (recentFiles == null) {
			return Stream.empty();
		}
		return Arrays.stream(recentFiles);
	}

	/**
	 * Used to find duplicates and to merge entries. Record equality compares the URI and the whole
	 * properties map, so the same URI with different properties is a separate entry.
	 */
	private record Key(String uri, Map<String, String> properties) {

		static Key of(RecentFile aFile) {
			return new Key(aFile.getUri(), aFile.getProperties());
		}

	}

	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class RecentFilesBuilder {

		public RecentFilesBuilder recentFiles(final RecentFile@Nullable ... aFiles) {
			if (aFiles == null) {
				this.recentFiles = null;
				return this;
			}
			Set<Key> keys = new HashSet<>();
			for (int i = 0; i < aFiles.length; i++) {
				RecentFile rf = aFiles[i];
				if (rf == null) {
					throw new IllegalArgumentException("Null element found at index %d".formatted(i));
				}
				final Key k = Key.of(rf);
				if (keys.contains(k)) {
					// Adding the same file twice with identical properties is not allowed!
					throw new IllegalArgumentException("At least two entries for %s with identical properties. This is not allowed!".formatted(rf.getUri()));
				}
				keys.add(k);
			}
			this.recentFiles = aFiles;
			return this;
		}

		@JsonIgnore
		public RecentFilesBuilder setRecentFiles(final@Nullable List<RecentFile> aFiles) {
			if (CDT.isEmptyOrNull(aFiles)) {
				this.recentFiles = null;
				return this;
			}
			return recentFiles(requireNonNull(aFiles).toArray(RecentFile[]::new));
		}

		@JsonIgnore
		public RecentFilesBuilder addRecentFiles(final RecentFile@Nullable ... aFiles) {
			if (CDT.isEmptyOrNull(aFiles)) {
				return this;
			}
			// With nothing stored, the new files are only validated, so a key repeated within
			// aFiles throws here instead of being merged.
			if (CDT.isEmptyOrNull(this.recentFiles)) {
				return recentFiles(aFiles);
			}
			final Map<Key, RecentFile> filesByKey = new HashMap<>();
			for (RecentFile rf : requireNonNull(this.recentFiles)) {
				final Key k = Key.of(rf);
				// Existing entries go in first, then each incoming one merges with the entry
				// already under its key. The map then holds one entry per key before sorting.
				filesByKey.put(k, rf.merge(filesByKey.get(k)));
			}
			for (RecentFile rf : requireNonNull(aFiles)) {
				final Key k = Key.of(rf);
				filesByKey.put(k, rf.merge(filesByKey.get(k)));
			}
			final RecentFile[] newFiles = filesByKey.values().stream()
					.sorted(new RecentFileComparator())
					.toArray(RecentFile[]::new);
			return recentFiles(newFiles);
		}

		@JsonIgnore
		public RecentFilesBuilder addRecentFiles(final@Nullable List<RecentFile> aFiles) {
			if (CDT.isEmptyOrNull(aFiles)) {
				return this;
			}
			return addRecentFiles(requireNonNull(aFiles).toArray(RecentFile[]::new));
		}

		@JsonIgnore
		public RecentFilesBuilder limit(final int aCount) {
			if (CDT.isEmptyOrNull(this.recentFiles)) {
				return this;
			}
			RecentFile[] files = requireNonNull(this.recentFiles);
			if (files.length <= aCount) {
				return this;
			}
			// First, keep pinned elements
			final List<RecentFile> pinned = Arrays.stream(files)
					.filter(RecentFile::isPinned)
					.toList();
			// Pinned entries are never dropped. With aCount 5 and 2 of 8 entries pinned, rest is
			// 3, so the result is the 2 pinned entries plus the first 3 unpinned in comparator
			// order. With 6 pinned, rest is 0 and all 6 stay, which exceeds aCount.
			final int rest = Math.max(0, aCount - pinned.size());
			final List<RecentFile> newFiles = new ArrayList<>();
			newFiles.addAll(pinned);
			final List<RecentFile> unpinned = Arrays.stream(files)
					.filter(rf -> !rf.isPinned())
					.sorted(new RecentFileComparator())
					.limit(rest)
					.toList();
			newFiles.addAll(unpinned);
			return recentFiles(newFiles.toArray(RecentFile[]::new));
		}

	}

}
