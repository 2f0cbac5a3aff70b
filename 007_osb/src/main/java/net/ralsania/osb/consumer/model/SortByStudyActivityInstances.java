/*
 * Sort keys for study activity instance lists. The dotted values such as "activity.name" follow
 * the nesting in StudyActivityInstance, where name sits inside the activity and activity_instance
 * objects.
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum SortByStudyActivityInstances
 */
public enum SortByStudyActivityInstances {
    UID("uid"),
    ACTIVITY_NAME("activity.name"),
    ACTIVITY_INSTANCE_NAME("activity_instance.name");

    private final String value;

    SortByStudyActivityInstances(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
