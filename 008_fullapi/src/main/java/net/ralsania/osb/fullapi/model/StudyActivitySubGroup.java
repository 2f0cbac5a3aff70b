/*
 * Gives a read-only view of a study activity subgroup. It holds its own uid keys, the uid of a
 * parent study activity group and a list of member study activity uids. The flowchart flag and
 * order are read by key from the underlying ApiResource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudyActivitySubGroup extends ApiResource {
  /**
   * The display flag is an Optional<Boolean>, so callers decide how an empty value is shown.
   */
  default Optional<Boolean> showActivitySubgroupInProtocolFlowchart() {
    return getBoolean("show_activity_subgroup_in_protocol_flowchart");
  }

  default Optional<String> studyUid() {
    return getString("study_uid");
  }

  default Optional<String> studyActivitySubgroupUid() {
    return getString("study_activity_subgroup_uid");
  }

  default Optional<String> activitySubgroupUid() {
    return getString("activity_subgroup_uid");
  }

  default Optional<String> activitySubgroupName() {
    return getString("activity_subgroup_name");
  }

  default Optional<String> studyActivityGroupUid() {
    return getString("study_activity_group_uid");
  }

  /**
   * Member study activity uids come back as a plain List rather than an Optional.
   */
  default List<String> studyActivityUids() {
    return getStringList("study_activity_uids");
  }

  default OptionalInt order() {
    return getInt("order");
  }
}
