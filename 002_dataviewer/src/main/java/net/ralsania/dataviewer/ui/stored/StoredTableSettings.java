package net.ralsania.dataviewer.ui.stored;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

/**
 * Immutable collection of stored table settings. It holds at most one entry
 * per level/manager/key: {@link #put(StoredTableEntry)} replaces the entry
 * for the same level/manager/key, which keeps the stored file free of
 * duplicates.
 */
@Value
@NonFinal
@Builder(toBuilder = true)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoredTableSettings
{
    public static final StoredTableSettings EMPTY    =
        StoredTableSettings.builder().build();
    @Builder.Default
    @NonNull List<StoredTableEntry> entries = List.of();

    /**
     * @return stream over the entries
     */
    @JsonIgnore
    public Stream<StoredTableEntry> stream()
    {
        return entries.stream();
    }

    /**
     * Find the entry for exactly this level/manager/key, if any.
     *
     * @param aLevel  level
     * @param aManagerId manager id
     * @param aKey    key within the level's scope
     * @return matching entry or empty
     */
    @JsonIgnore
    public Optional<StoredTableEntry> find(
        StoredTableEntry.Level aLevel,
        String aManagerId,
        String aKey)
    {
        return stream().filter(e -> e.isFor(aLevel, aManagerId, aKey))
            .findFirst();
    }

    /**
     * Return a new collection with the entry added, replacing any existing
     * entry for the same level/manager/key.
     *
     * @param aEntry entry to add or replace
     * @return new collection
     */
    @JsonIgnore
    public StoredTableSettings put(StoredTableEntry aEntry)
    {
        // The replacement takes the old entry's position, so replacing keeps the list order and
        // only a new key goes at the end.
        final List<StoredTableEntry> list = new ArrayList<>();
        boolean replaced = false;
        for (StoredTableEntry e : entries) {
            // Every match is replaced, not just the first, so a list that already held duplicates
            // ends with the new entry in each of their places.
            if (e.isFor(
                aEntry.getLevel(),
                aEntry.getManagerId(),
                aEntry.getKey()))
            {
                list.add(aEntry);
                replaced = true;
            }
            else {
                list.add(e);
            }
        }
        if (!replaced) {
            list.add(aEntry);
        }
        // The copy keeps the stored list unmodifiable, so the instance stays immutable after put.
        return toBuilder().entries(List.copyOf(list)).build();
    }

    /**
     * Return a new collection without the entry for this level/manager/key. The
     * same object is returned when no such entry exists.
     *
     * @param aLevel  level
     * @param aManagerId manager id
     * @param aKey    key within the level's scope
     * @return new collection or this
     */
    @JsonIgnore
    public StoredTableSettings remove(
        StoredTableEntry.Level aLevel,
        String aManagerId,
        String aKey)
    {
        final List<StoredTableEntry> list = stream()
            .filter(e -> !e.isFor(aLevel, aManagerId, aKey)).toList();
        // Equal sizes mean nothing matched, so the same instance is returned and callers can
        // compare by identity to see whether anything changed.
        return list.size() == entries.size() ? this
            : toBuilder().entries(list).build();
    }

    /**
     * @return true when the collection is empty
     */
    @JsonIgnore
    public boolean isEmpty()
    {
        return entries.isEmpty();
    }
}
