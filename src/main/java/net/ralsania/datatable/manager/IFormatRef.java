package net.ralsania.datatable.manager;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Handle of a value format (a mapping of values to labels); character formats are named with a
 * leading {@code $}.
 */
public interface IFormatRef {
    IDataTableManager getManager();

    String getName();

    /**
     * Null when the format has no label.
     */
    @Nullable String getLabel();

    /** Number of mapping entries. */
    long getMappingsCount();

    /** Whether every entry maps a single value (no ranges), so the keys enumerate the categories. */
    boolean isCategorical();

    /** Whether at least one entry maps a value to a different label. */
    boolean isRealMapping();

    /**
     * Null for a key the format lacks; getMetaDataKeys lists the keys present.
     */
    @Nullable String getMetaData(String aKey);

    Collection<String> getMetaDataKeys();
}
