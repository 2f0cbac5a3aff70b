/*
 * Sort keys for study lists; through @JsonValue, each constant is written as its snake_case text,
 * so ID_PREFIX becomes "id_prefix".
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByStudies
 */
public enum SortByStudies {
    UID("uid"),
    ID_PREFIX("id_prefix"),
    NUMBER("number");

    private final String value;

    SortByStudies(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
