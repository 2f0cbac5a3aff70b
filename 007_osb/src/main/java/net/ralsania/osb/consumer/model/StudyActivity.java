/*
 * Read-only view of a study activity: flat keys give the activity's uid, name and concept data,
 * while the subgroup, group and SoA group are nested objects.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyActivity extends ApiResource {
    default Optional<String> studyUid() {
        return getString("study_uid");
    }

    default Optional<String> uid() {
        return getString("uid");
    }

    /**
     * These three return bare ApiResource views via single-argument getObject, so callers read
     * their keys with getString directly; StudyActivityInstance returns the same keys as typed
     * views.
     */
    default Optional<ApiResource> studyActivitySubgroup() {
        return getObject("study_activity_subgroup");
    }

    default Optional<ApiResource> studyActivityGroup() {
        return getObject("study_activity_group");
    }

    default Optional<ApiResource> soaGroup() {
        return getObject("soa_group");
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

    default Optional<Boolean> isDataCollected() {
        return getBoolean("is_data_collected");
    }
}
