/*
 * Sort keys for operational SoA rows; each value is a key that StudyOperationalSoA reads, such as
 * VISIT_UID for "visit_uid", and @JsonValue writes that text.
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByStudyOperationalSoA
 */
public enum SortByStudyOperationalSoA {
    ACTIVITY_NAME("activity_name"),
    VISIT_UID("visit_uid"),
    VISIT_SHORT_NAME("visit_short_name");

    private final String value;

    SortByStudyOperationalSoA(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
