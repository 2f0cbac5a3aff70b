/*
 * Read-only flat row of an operational SoA: each row carries study, study activity, activity
 * instance, visit and epoch data as separate snake_case keys. No value here needs a nested lookup.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyOperationalSoA extends ApiResource {
    default Optional<String> studyUid() {
        return getString("study_uid");
    }

    /**
     * study_id is read alongside study_uid, while StudyDetailedSoA has no study_id key.
     */
    default Optional<String> studyId() {
        return getString("study_id");
    }

    default Optional<String> studyActivityUid() {
        return getString("study_activity_uid");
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

    default Optional<String> activityUid() {
        return getString("activity_uid");
    }

    default Optional<String> activityGroupName() {
        return getString("activity_group_name");
    }

    default Optional<String> activityGroupUid() {
        return getString("activity_group_uid");
    }

    default Optional<String> activitySubgroupName() {
        return getString("activity_subgroup_name");
    }

    default Optional<String> activitySubgroupUid() {
        return getString("activity_subgroup_uid");
    }

    /**
     * The activity_instance_ keys add the instance's name, concept data and uid, none of which
     * StudyDetailedSoA reads.
     */
    default Optional<String> activityInstanceName() {
        return getString("activity_instance_name");
    }

    default Optional<String> activityInstanceNciConceptId() {
        return getString("activity_instance_nci_concept_id");
    }

    default Optional<String> activityInstanceNciConceptName() {
        return getString("activity_instance_nci_concept_name");
    }

    default Optional<String> activityInstanceUid() {
        return getString("activity_instance_uid");
    }

    default Optional<String> epochName() {
        return getString("epoch_name");
    }

    /**
     * param_code and topic_code use the same key names as ActivityInstance and
     * LibraryActivityInstance.
     */
    default Optional<String> paramCode() {
        return getString("param_code");
    }

    default Optional<String> soaGroupName() {
        return getString("soa_group_name");
    }

    default Optional<String> topicCode() {
        return getString("topic_code");
    }

    /**
     * visit_short_name and visit_uid are also values that SortByStudyOperationalSoA sorts on,
     * together with activity_name.
     */
    default Optional<String> visitShortName() {
        return getString("visit_short_name");
    }

    default Optional<String> visitUid() {
        return getString("visit_uid");
    }
}
