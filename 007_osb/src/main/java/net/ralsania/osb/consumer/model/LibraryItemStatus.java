/*
 * Lifecycle states of a library item in wire form; @JsonValue makes Jackson write each constant as
 * its getValue text, e.g. DRAFT as "Draft".
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum LibraryItemStatus
 */
public enum LibraryItemStatus {
    FINAL("Final"),
    DRAFT("Draft"),
    RETIRED("Retired");

    private final String value;

    LibraryItemStatus(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
