/*
 * Holds the list of recent files and keeps it free of duplicates, where a duplicate is a file with
 * the same uri and properties. The custom builder methods are the only way to change that list.
 * recentFiles sets the whole array after validating it. addRecentFiles merges new files into the
 * current ones and sorts the result. limit trims the list while keeping pinned files. The other
 * methods delegate to these, so every path ends in recentFiles and its duplicate check.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@AllArgsConstructor
@Builder(toBuilder = true)
@Jacksonized
@ToString
public class RecentFiles {

    private final RecentFile @Nullable [] recentFiles;

    /**
     * Returns a shallow copy, so callers can reorder or replace elements without touching this
     * instance.
     */
    public RecentFile @Nullable [] getRecentFiles() {
        return (this.recentFiles == null) ? null : Arrays.copyOf(this.recentFiles, this.recentFiles.length);
    }

    @JsonIgnore
    public Stream<@NonNull RecentFile> getRecentFilesStream() {
        return (this.recentFiles == null) ? Stream.empty() : Arrays.stream(this.recentFiles);
    }

    /**
     * Record equality compares the uri and the property map contents, so two files differ only if
     * one of these differs. A null map becomes empty first.
     */
    private record Key(String uri, Map<@NonNull String, @NonNull String> properties) {
        static Key of(@NonNull RecentFile aFile) {
            return new Key(aFile.getUri(), aFile.getProperties());
        }
    }

    public static class RecentFilesBuilder {

        /**
         * Sets the (complete) list of recent files.
         *
         * @return this {@link RecentFilesBuilder}
         * @throws IllegalArgumentException if duplicate files are provided
         */
        public RecentFilesBuilder recentFiles(@Nullable RecentFile @Nullable ... aFiles) {
            if (aFiles == null) {
                this.recentFiles = null;
                return this;
            }
            // A null element or a second file with an equal Key rejects the whole array, and the
            // builder keeps its previous value.
            Set<Key> keys = new HashSet<>();
            for (int i = 0; i < aFiles.length; i++) {
                @Nullable
                RecentFile rf = aFiles[i];
                if (rf == null) {
                    throw new IllegalArgumentException("Null element found at index %d".formatted(i));
                }
                Key k = Key.of(rf);
                if (keys.contains(k)) {
                    throw new IllegalArgumentException(
                            "At least two entries for %s with identical properties. This is not allowed!".formatted(
                                    rf.getUri()));
                }
                keys.add(k);
            }
            this.recentFiles = aFiles;
            return this;
        }

        /**
         * Convenience method.
         */
        @JsonIgnore
        public RecentFilesBuilder setRecentFiles(@Nullable List<@NonNull RecentFile> aFiles) {
            if (CDT.isEmptyOrNull(aFiles)) {
                this.recentFiles = null;
                return this;
            }
            return recentFiles(Objects.requireNonNull(aFiles).toArray(RecentFile[]::new));
        }

        /**
         * Adds the provided files to the existing ones. <br>
         * Files with the same URI and properties are merged (see {@link RecentFile#merge(RecentFile)}). <br>
         * The result is sorted with pinned files on top, each group by timestamp descending.
         */
        @SuppressWarnings(value = { "DataFlowIssue", "NullAway", })
        @JsonIgnore
        public RecentFilesBuilder addRecentFiles(@Nullable RecentFile @Nullable ... aFiles) {
            if (CDT.isEmptyOrNull(aFiles)) {
                return this;
            }
            // With nothing stored yet, the input is taken unsorted and unmerged, so duplicates
            // inside aFiles make recentFiles throw.
            if (CDT.isEmptyOrNull(this.recentFiles)) {
                return recentFiles(aFiles);
            }

            Map<Key, RecentFile> filesByKey = new HashMap<>();

            /* add existing files first... */
            for (RecentFile rf : Objects.requireNonNull(this.recentFiles)) {
                Key k = Key.of(rf);
                // Merging with the earlier map entry collapses duplicates already present in the
                // stored array instead of letting recentFiles reject them.
                rf = rf.merge(filesByKey.get(k)); // the previous entry may be null here, that's ok
                filesByKey.put(k, rf);
            }
            /* ...then add new files, overwriting with props of the new one, but keeping the newer timestamp */
            for (RecentFile rf : Objects.requireNonNull(aFiles)) {
                Key k = Key.of(rf);
                // The new file's type and fileInfoId win, the timestamp becomes the later of the
                // two, and pinned stays set if either file was pinned. merge cannot throw here,
                // because both files share the same Key.
                rf = rf.merge(filesByKey.get(k));
                filesByKey.put(k, rf);
            }
            // Iteration order of the HashMap is arbitrary, so sorting is what fixes the final
            // order.
            RecentFile[] newFiles = filesByKey.values().stream().sorted(new RecentFileComparator()).toArray(
                    RecentFile[]::new);
            return recentFiles(newFiles);
        }

        /**
         * Convenience method.
         */
        @JsonIgnore
        public RecentFilesBuilder addRecentFiles(@Nullable List<@NonNull RecentFile> aFiles) {
            if (CDT.isEmptyOrNull(aFiles)) {
                return this;
            }
            return addRecentFiles(Objects.requireNonNull(aFiles).toArray(RecentFile[]::new));
        }

        /**
         * Keeps all pinned files and fills up with the newest unpinned ones up to the given count.
         */
        @JsonIgnore
        public RecentFilesBuilder limit(int aCount) {
            if (CDT.isEmptyOrNull(this.recentFiles)) {
                return this;
            }
            RecentFile[] files = Objects.requireNonNull(this.recentFiles);
            // A count of at least the current size changes nothing, including the current order.
            if (files.length <= aCount) {
                return this;
            }

            List<@NonNull RecentFile> pinned = Arrays.stream(files).filter(RecentFile::isPinned).toList();
            // Pinned files are always kept, even past aCount. With aCount 5, 2 pinned files and 10
            // in total, the 3 newest unpinned files remain. A negative count keeps only the pinned
            // files.
            int rest = Math.max(0, aCount - pinned.size());

            List<@NonNull RecentFile> newFiles = new ArrayList<>();
            newFiles.addAll(pinned);

            @NonNull List<@NonNull RecentFile> lst2 = Arrays.stream(files)//
                    .filter(rf -> !rf.isPinned())//
                    .sorted(new RecentFileComparator())//
                    .limit(rest)//
                    .toList();
            newFiles.addAll(lst2);

            return recentFiles(newFiles.toArray(RecentFile[]::new));
        }
    }
}
