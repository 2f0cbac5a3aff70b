/*
 * Sort keys for study activity lists; through @JsonValue, Jackson writes each constant as its
 * getValue text, e.g. ACTIVITY_NAME as "activity_name".
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByStudyActivities
 */
public enum SortByStudyActivities {
    UID("uid"),
    ACTIVITY_NAME("activity_name");

    private final String value;

    SortByStudyActivities(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
