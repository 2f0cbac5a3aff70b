/*
 * Entity types that a study audit trail can name, in wire form. Through @JsonValue, Jackson writes
 * each constant as its getValue text, so STUDY_VISIT becomes "StudyVisit". Because the text does
 * not always follow the constant name, match values only through getValue.
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum StudyAuditTrailEntity
 */
public enum StudyAuditTrailEntity {
    STUDY_ACTIVITY("StudyActivity"),
    STUDY_ACTIVITY_INSTANCE("StudyActivityInstance"),
    STUDY_ACTIVITY_GROUP("StudyActivityGroup"),
    /**
     * The wire text here is "StudyActivitySubGroup" with a capital G, so it cannot be built by
     * converting the constant name.
     */
    STUDY_ACTIVITY_SUBGROUP("StudyActivitySubGroup"),
    STUDY_ACTIVITY_SCHEDULE("StudyActivitySchedule"),
    STUDY_SOA_GROUP("StudySoAGroup"),
    STUDY_SOA_FOOTNOTE("StudySoAFootnote"),
    STUDY_OBJECTIVE("StudyObjective"),
    STUDY_ENDPOINT("StudyEndpoint"),
    STUDY_CRITERIA("StudyCriteria"),
    STUDY_ARM("StudyArm"),
    STUDY_BRANCH_ARM("StudyBranchArm"),
    STUDY_EPOCH("StudyEpoch"),
    STUDY_COHORT("StudyCohort"),
    STUDY_DESIGN_CELL("StudyDesignCell"),
    STUDY_DESIGN_CLASS("StudyDesignClass"),
    STUDY_ELEMENT("StudyElement"),
    STUDY_FIELD("StudyField"),
    STUDY_ARRAY_FIELD("StudyArrayField"),
    STUDY_BOOLEAN_FIELD("StudyBooleanField"),
    STUDY_INT_FIELD("StudyIntField"),
    STUDY_PROJECT_FIELD("StudyProjectField"),
    STUDY_TEXT_FIELD("StudyTextField"),
    STUDY_TIME_FIELD("StudyTimeField"),
    STUDY_SELECTION("StudySelection"),
    STUDY_STANDARD_VERSION("StudyStandardVersion"),
    STUDY_VALUE("StudyValue"),
    STUDY_VISIT("StudyVisit"),
    /**
     * TEMPLATE_PARAMETER_TERM_ROOT is the only value here without the Study prefix.
     */
    TEMPLATE_PARAMETER_TERM_ROOT("TemplateParameterTermRoot");

    private final String value;

    StudyAuditTrailEntity(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
