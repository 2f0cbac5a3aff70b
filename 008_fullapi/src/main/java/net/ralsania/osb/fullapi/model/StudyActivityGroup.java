/*
 * Gives a read-only view of a study activity group. Its uid keys name a parent SoA group and a
 * list of child subgroups, alongside a display flag and an order. Each value is read by key from
 * the underlying ApiResource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudyActivityGroup extends ApiResource {
  default Optional<Boolean> showActivityGroupInProtocolFlowchart() {
    return getBoolean("show_activity_group_in_protocol_flowchart");
  }

  default Optional<String> studyUid() {
    return getString("study_uid");
  }

  default Optional<String> studySoaGroupUid() {
    return getString("study_soa_group_uid");
  }

  /**
   * Child subgroup uids come back as a plain List, so a group with no subgroups is represented by
   * the list's contents rather than an empty Optional.
   */
  default List<String> studyActivitySubgroupUids() {
    return getStringList("study_activity_subgroup_uids");
  }

  default Optional<String> studyActivityGroupUid() {
    return getString("study_activity_group_uid");
  }

  default Optional<String> activityGroupUid() {
    return getString("activity_group_uid");
  }

  default Optional<String> activityGroupName() {
    return getString("activity_group_name");
  }

  /**
   * The order is an OptionalInt, so check presence before using it to sort groups.
   */
  default OptionalInt order() {
    return getInt("order");
  }
}
