/*
 * Names one group and subgroup placement by uid and name, as the element type of
 * LibraryActivity.groupings(). LibraryActivityGroupingWithActivity has the same four keys and adds
 * the activity's own uid and name.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface LibraryActivityGrouping extends ApiResource {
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
}
