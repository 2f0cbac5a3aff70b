/*
 * Group and subgroup placement that also names its activity, used as the element type of
 * LibraryActivityInstance.groupings(); its first four keys match LibraryActivityGrouping.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface LibraryActivityGroupingWithActivity extends ApiResource {
    default Optional<String> activityGroupUid() {
        return getString("activity_group_uid");
    }

    default Optional<String> activityGroupName() {
        return getString("activity_group_name");
    }

    default Optional<String> activitySubgroupUid() {
        return getString("activity_subgroup_uid");
    }

    default Optional<String> activitySubgroupName() {
        return getString("activity_subgroup_name");
    }

    /**
     * activity_uid and activity_name link the placement to an activity, and
     * LibraryActivityInstance exposes no activity key of its own.
     */
    default Optional<String> activityUid() {
        return getString("activity_uid");
    }

    default Optional<String> activityName() {
        return getString("activity_name");
    }
}
