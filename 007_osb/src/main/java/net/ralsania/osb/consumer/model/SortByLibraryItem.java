/*
 * Sort keys for library item lists; @JsonValue makes Jackson write each one as its getValue text,
 * e.g. NAME as "name".
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByLibraryItem
 */
public enum SortByLibraryItem {
    UID("uid"),
    NAME("name");

    private final String value;

    SortByLibraryItem(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
