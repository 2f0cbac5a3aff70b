package net.ralsania.dataviewer.ui.stored;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

/**
 * Table settings stored for one scope: a data set ({@code key} is its URI), a library ({@code key} is its normalised
 * URI, see {@link LibraryKeys}) or every table ({@link Level#GLOBAL}, empty manager id and key). Each part - filter,
 * sort order, columns - is optional.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoredTableEntry
{
    /** The scope of an entry, narrowest first. */
    public enum Level
    {
        DATASET, LIBRARY, GLOBAL
    }

    /** A column layout: the display order, and the hidden and the pinned columns, by name. */
    @Value
    @Builder
    @Jacksonized
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StoredColumns
    {
        /**
         * Empty when not given to the builder or in JSON.
         */
        @Builder.Default
        List<String> order = List.of();
        @Builder.Default
        List<String> hidden = List.of();
        @Builder.Default
        List<String> pinned = List.of();
    }

    Level level;
    String managerId;
    String key;
    @Nullable
    ICondition filter;
    @Nullable
    DataTableOrder order;
    @Nullable
    StoredColumns columns;
    /**
     * Always written, even when false, since NON_NULL omits only null values.
     */
    boolean askBeforeApplying;
    long updatedEpochMs;

    /** @return true when the entry carries at least one part */
    @JsonIgnore
    public boolean hasParts()
    {
        // askBeforeApplying and the timestamp do not count as parts.
        return filter != null || order != null || columns != null;
    }

    /** @return true when the entry is the one stored for this level, manager and key */
    @JsonIgnore
    public boolean isFor(Level aLevel, String aManagerId, String aKey)
    {
        // Objects.equals lets a null manager id or key match only null. The empty ids of a GLOBAL
        // entry match empty ids.
        return level == aLevel && Objects.equals(managerId, aManagerId) && Objects.equals(key, aKey);
    }
}
