/*
 * Sort keys for detailed SoA rows, each matching a key that StudyDetailedSoA reads; for example,
 * SOA_GROUP_NAME is "soa_group_name", the key behind soaGroupName(), and @JsonValue makes Jackson
 * write that text.
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByStudyDetailedSoA
 */
public enum SortByStudyDetailedSoA {
    VISIT_SHORT_NAME("visit_short_name"),
    EPOCH_NAME("epoch_name"),
    ACTIVITY_NAME("activity_name"),
    ACTIVITY_GROUP_NAME("activity_group_name"),
    ACTIVITY_SUBGROUP_NAME("activity_subgroup_name"),
    SOA_GROUP_NAME("soa_group_name");

    private final String value;

    SortByStudyDetailedSoA(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
