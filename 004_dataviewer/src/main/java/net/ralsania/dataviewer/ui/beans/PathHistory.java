package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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

/**
 * Immutable list of visited paths, newest first when built via addEntries. The builder guarantees
 * no null elements and at most one entry per URI.
 */
@AllArgsConstructor
@Builder(toBuilder = true)
@Jacksonized
@ToString
public class PathHistory {

    /**
     * Cap applied only by addEntries; entries(...) accepts arrays of any length.
     */
    public static final int MAX_ENTRIES = 100;
    private final PathHistoryEntry @Nullable [] entries;

    public PathHistoryEntry @Nullable [] getEntries() {
        // Returns a copy so callers cannot reorder or replace elements of this instance's array.
        return (this.entries == null) ? null : Arrays.copyOf(this.entries, this.entries.length);
    }

    @JsonIgnore
    public Stream<@NonNull PathHistoryEntry> getEntriesStream() {
        // Streams the internal array directly; null entries yield an empty stream rather than
        // null.
        return (this.entries == null) ? Stream.empty() : Arrays.stream(this.entries);
    }

    public static class PathHistoryBuilder {

        /**
         * Sets the (complete) list of entries of this {@link PathHistory}. <br>
         * This overrides ALL existing entries, they are NOT merged!
         *
         * <p>
         * See {@link #addEntries(PathHistoryEntry...)} for a more robust creation method, if you are not sure whether
         * or not there are duplicates!
         *
         * @return this {@link PathHistoryBuilder}
         * @throws IllegalArgumentException if duplicate URIs are provided
         */
        public PathHistoryBuilder entries(@Nullable PathHistoryEntry @Nullable ... aEntries) {
            // A null array clears the entries; an empty array is kept as an empty array, not null.
            if (aEntries == null) {
                this.entries = null;
                return this;
            }
            Set<@NonNull String> uris = new HashSet<>();
            for (int i = 0; i < aEntries.length; i++) {
                // Entries are checked in order, so the first null or the first repeated URI
                // decides which exception is thrown.
                PathHistoryEntry h = aEntries[i];
                if (h == null) {
                    throw new IllegalArgumentException("Null element found at index %d".formatted(i));
                }
                if (!uris.add(h.getUri())) {
                    throw new IllegalArgumentException(
                            "Duplicate URI %s in PathHistory entries.".formatted(h.getUri()));
                }
            }
            // Stores the caller's array itself, so later changes to that array show through.
            this.entries = aEntries;
            return this;
        }

        /**
         * Convenience method.
         *
         * @return this {@link PathHistoryBuilder}
         */
        @JsonIgnore
        public PathHistoryBuilder setEntries(@Nullable List<@NonNull PathHistoryEntry> aEntries) {
            // An empty list becomes null here, unlike entries(...) with an empty array.
            if (CDT.isEmptyOrNull(aEntries)) {
                this.entries = null;
                return this;
            }
            return entries(Objects.requireNonNull(aEntries).toArray(PathHistoryEntry[]::new));
        }

        /**
         * Adds the provided entries to the existing ones. <br>
         * Replaces existing entries (based on URI) with the provided ones, if their timestamp is not older. If the
         * existing entries has a newer timestamp, it is kept.
         * Takes maximum {@value PathHistory#MAX_ENTRIES} newest entries, the rest is quietly(!) dropped.
         *
         * @return this {@link PathHistoryBuilder}
         */
        @SuppressWarnings(value = { "DataFlowIssue", "NullAway", })
        @JsonIgnore
        public PathHistoryBuilder addEntries(@Nullable PathHistoryEntry @Nullable ... aEntries) {
            // Nothing to add leaves the builder unchanged, including a null entry set.
            if (CDT.isEmptyOrNull(aEntries)) {
                return this;
            }

            // Keyed by URI so each URI survives only once; existing entries go in first so new
            // ones can replace them.
            Map<@NonNull String, @Nullable PathHistoryEntry> uri2E = new HashMap<>();
            if (!CDT.isEmptyOrNull(this.entries)) {
                for (PathHistoryEntry e : Objects.requireNonNull(this.entries)) {
                    uri2E.put(e.getUri(), e);
                }
            }
            for (PathHistoryEntry e : Objects.requireNonNull(aEntries)) {
                if (e == null) {
                    continue;
                }
                PathHistoryEntry exist = uri2E.get(e.getUri());
                // Ties replace: a new entry with the same timestamp wins over the existing one.
                if ((exist == null) || (e.getTimestamp() >= exist.getTimestamp())) {
                    uri2E.put(e.getUri(), e);
                }
            }
            List<@Nullable PathHistoryEntry> lst = new ArrayList<>(uri2E.values());
            // Newest first, so the cut below drops the oldest. Example: 105 distinct URIs keep the
            // 100 newest and drop 5.
            lst.sort(Comparator.comparingLong(PathHistoryEntry::getTimestamp).reversed());
            if (lst.size() > MAX_ENTRIES) {
                lst = lst.subList(0, MAX_ENTRIES);
            }
            // Goes through entries(...) again, which rechecks nulls and URI uniqueness; the map
            // already makes URIs unique.
            return entries(lst.toArray(PathHistoryEntry[]::new));
        }

        /**
         * Convenience method.
         *
         * @return this {@link PathHistoryBuilder}
         */
        @JsonIgnore
        public PathHistoryBuilder addEntries(@Nullable List<@NonNull PathHistoryEntry> aEntries) {
            if (CDT.isEmptyOrNull(aEntries)) {
                return this;
            }
            return addEntries(Objects.requireNonNull(aEntries).toArray(PathHistoryEntry[]::new));
        }

        /**
         * Removes all entries which have one of the provided URIs as value.
         *
         * @return this {@link PathHistoryBuilder}
         */
        @JsonIgnore
        public PathHistoryBuilder removeUris(@Nullable Set<@NonNull String> aUris) {
            // A null or empty URI set leaves the entries as they are.
            if (CDT.isEmptyOrNull(this.entries) || (aUris == null) || aUris.isEmpty()) {
                return this;
            }
            List<@Nullable PathHistoryEntry> lst = Arrays.stream(Objects.requireNonNull(this.entries))//
                    .filter(e -> !aUris.contains(e.getUri()))//
                    .toList();
            // Removing every entry yields null, not an empty array.
            if (lst.isEmpty()) {
                this.entries = null;
                return this;
            }
            return entries(lst.toArray(PathHistoryEntry[]::new));
        }
    }
}
