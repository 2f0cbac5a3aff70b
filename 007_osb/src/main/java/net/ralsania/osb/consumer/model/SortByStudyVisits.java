/*
 * Sort keys for study visit lists; through @JsonValue, Jackson writes each constant as its
 * getValue text, so UNIQUE_VISIT_NUMBER becomes "unique_visit_number".
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByStudyVisits
 */
public enum SortByStudyVisits {
    UID("uid"),
    VISIT_NAME("visit_name"),
    UNIQUE_VISIT_NUMBER("unique_visit_number");

    private final String value;

    SortByStudyVisits(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
