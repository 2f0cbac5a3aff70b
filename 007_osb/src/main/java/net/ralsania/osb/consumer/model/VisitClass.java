/*
 * Lists the visit classes; Jackson serializes each constant as its readable label from getValue,
 * not as the constant name.
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum VisitClass {
    SINGLE_VISIT("Single visit"),
    SPECIAL_VISIT("Special visit"),
    NON_VISIT("Non visit"),
    UNSCHEDULED_VISIT("Unscheduled visit"),
    MANUALLY_DEFINED_VISIT("Manually defined visit");

    private final String value;

    private VisitClass(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
