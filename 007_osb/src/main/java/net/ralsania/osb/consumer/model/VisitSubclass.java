/*
 * Lists the visit subclasses, which Jackson serializes as the label from getValue;
 * StudyVisit.visitSubclass still returns the raw string, not this enum.
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum VisitSubclass {
    SINGLE_VISIT("Single visit"),
    ADDITIONAL_SUBVISIT("Additional subvisit in a group of subvisits"),
    ANCHOR_VISIT("Anchor visit in group of subvisits"),
    REPEATING_VISIT("Repeating visit");

    private final String value;

    private VisitSubclass(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
