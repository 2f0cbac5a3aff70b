/*
 * Keeps a history of check entries keyed by library URI and finds one by URI. The builder shapes
 * the history: entries and setEntries check and store an array, addOrUpdate merges one entry and
 * re-sorts newest first, and limit trims the length. Calling addOrUpdate before limit therefore
 * keeps the most recent entries. Jackson also builds through this builder, so loaded data gets the
 * same checks.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

@Builder(toBuilder = true)
@ToString
@RequiredArgsConstructor
@JsonDeserialize(builder = CoreCheckHistory.CoreCheckHistoryBuilder.class)
public class CoreCheckHistory {

  /**
   * Null means there is no history, and the getter returns a copy of the array.
   */
  private final CoreCheckHistoryEntry @Nullable [] entries;

  public CoreCheckHistoryEntry @Nullable [] getEntries() {
    if (this.entries == null) {
      return null;
    }
    return Arrays.copyOf(this.entries, this.entries.length);
  }

  @JsonIgnore
  public @Nullable CoreCheckHistoryEntry findByUri(@Nullable String aLibraryUri) {
    if (this.entries == null || aLibraryUri == null) {
      return null;
    }
    // This returns the first match. For builder-made instances at most one entry can match,
    // because duplicate URIs are rejected.
    for (CoreCheckHistoryEntry e : this.entries) {
      if (e != null && aLibraryUri.equals(e.getLibraryUri())) {
        return e;
      }
    }
    return null;
  }

  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class CoreCheckHistoryBuilder {

    // Rejects null elements and duplicate library URIs
    public CoreCheckHistoryBuilder entries(CoreCheckHistoryEntry @Nullable ... aEntries) {
      if (aEntries == null) {
        this.entries = null;
        return this;
      }

      for (int i = 0; i < aEntries.length; i++) {
        CoreCheckHistoryEntry e = aEntries[i];
        if (e == null) {
          throw new IllegalArgumentException("Null element found at index %d".formatted(i));
        }
        // Each element is compared with every later one. A null later element is skipped here and
        // rejected once the outer loop reaches its index.
        for (int j = i + 1; j < aEntries.length; j++) {
          CoreCheckHistoryEntry o = aEntries[j];
          if (o != null && e.getLibraryUri().equals(o.getLibraryUri())) {
            throw new IllegalArgumentException("Duplicate entry for %s".formatted(e.getLibraryUri()));
          }
        }
      }

      // The caller's array is stored itself, not a copy.
      this.entries = aEntries;
      return this;
    }

    @JsonIgnore
    public CoreCheckHistoryBuilder setEntries(@Nullable List<CoreCheckHistoryEntry> aEntries) {
      // A null or empty list clears the history to null; any other list goes through the same
      // checks as entries.
      if (CDT.isEmptyOrNull(aEntries)) {
        this.entries = null;
        return this;
      }
      return entries(Objects.requireNonNull(aEntries).toArray(CoreCheckHistoryEntry[]::new));
    }

    // Replaces any entry with the same library URI and keeps the most recently used first
    @JsonIgnore
    public CoreCheckHistoryBuilder addOrUpdate(@Nullable CoreCheckHistoryEntry aEntry) {
      if (aEntry == null) {
        return this;
      }
      List<CoreCheckHistoryEntry> merged = new ArrayList<>();
      if (this.entries != null) {
        for (CoreCheckHistoryEntry e : this.entries) {
          if (e != null && !aEntry.getLibraryUri().equals(e.getLibraryUri())) {
            merged.add(e);
          }
        }
      }
      merged.add(aEntry);
      // The largest last-used time comes first: existing 5 and 9 plus a new 7 give 9, 7, 5. The
      // sort is stable, so on equal times the new entry follows the older ones.
      merged.sort(Comparator.comparingLong(CoreCheckHistoryEntry::getLastUsedEpochMs).reversed());
      return setEntries(merged);
    }

    @JsonIgnore
    public CoreCheckHistoryBuilder limit(int aCount) {
      if (this.entries != null && this.entries.length > aCount) {
        // Keeps the first aCount elements. On a non-empty history, limit(0) leaves an empty array,
        // not null.
        CoreCheckHistoryEntry[] trimmed = Arrays.copyOf(this.entries, aCount);
        this.entries = trimmed;
        return this;
      }
      return this;
    }

  }

}
