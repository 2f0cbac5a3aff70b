/*
 * Read-only flat row of a detailed SoA: each row carries one study_activity_uid and one visit_uid.
 * The row repeats the activity's group, subgroup and SoA group names next to the visit and epoch,
 * and each is read as a single snake_case key.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyDetailedSoA extends ApiResource {
    default Optional<String> studyUid() {
        return getString("study_uid");
    }

    default Optional<String> studyActivityUid() {
        return getString("study_activity_uid");
    }

    /**
     * visit_uid and visit_short_name identify the visit, and SortByStudyDetailedSoA sorts on
     * visit_short_name, not on the uid.
     */
    default Optional<String> visitUid() {
        return getString("visit_uid");
    }

    default Optional<String> visitShortName() {
        return getString("visit_short_name");
    }

    default Optional<String> epochName() {
        return getString("epoch_name");
    }

    default Optional<String> activityUid() {
        return getString("activity_uid");
    }

    default Optional<String> activityName() {
        return getString("activity_name");
    }

    default Optional<String> activityNciConceptId() {
        return getString("activity_nci_concept_id");
    }

    default Optional<String> activityNciConceptName() {
        return getString("activity_nci_concept_name");
    }

    /**
     * Group and subgroup come back as flat uid and name keys here, not as nested objects as in
     * StudyActivityInstance.
     */
    default Optional<String> activitySubgroupUid() {
        return getString("activity_subgroup_uid");
    }

    default Optional<String> activitySubgroupName() {
        return getString("activity_subgroup_name");
    }

    default Optional<String> activityGroupUid() {
        return getString("activity_group_uid");
    }

    default Optional<String> activityGroupName() {
        return getString("activity_group_name");
    }

    default Optional<String> soaGroupName() {
        return getString("soa_group_name");
    }

    /**
     * is_data_collected is read as a Boolean through getBoolean.
     */
    default Optional<Boolean> isDataCollected() {
        return getBoolean("is_data_collected");
    }
}
