/*
 * Read-only view of a study activity instance: apart from study_uid and uid, every accessor reads
 * a nested object through getObject with a typed view. A caller can therefore chain calls, e.g.
 * activity() then name().
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyActivityInstance extends ApiResource {
    default Optional<String> studyUid() {
        return getString("study_uid");
    }

    default Optional<String> uid() {
        return getString("uid");
    }

    default Optional<SoaGroup> soaGroup() {
        return getObject("soa_group", SoaGroup.class);
    }

    default Optional<StudyActivityGroup> studyActivityGroup() {
        return getObject("study_activity_group", StudyActivityGroup.class);
    }

    default Optional<StudyActivitySubgroup> studyActivitySubgroup() {
        return getObject("study_activity_subgroup", StudyActivitySubgroup.class);
    }

    /**
     * activity and activity_instance hold the name keys that SortByStudyActivityInstances refers
     * to as activity.name and activity_instance.name.
     */
    default Optional<Activity> activity() {
        return getObject("activity", Activity.class);
    }

    default Optional<ActivityInstance> activityInstance() {
        return getObject("activity_instance", ActivityInstance.class);
    }
}
