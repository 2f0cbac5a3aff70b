/*
 * Links an activity version to one group and subgroup pair, read as nested
 * ActivityVersionDetailGroup and ActivityVersionDetailSubgroup views. It also carries the valid
 * group uid and the activity instances listed under that grouping.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ActivityVersionDetailGrouping extends ApiResource {

  default Optional<String> validGroupUid() {
    return getString("valid_group_uid");
  }

  default Optional<ActivityVersionDetailGroup> group() {
    return getObject("group", ActivityVersionDetailGroup.class);
  }

  default Optional<ActivityVersionDetailSubgroup> subgroup() {
    return getObject("subgroup", ActivityVersionDetailSubgroup.class);
  }

  default List<ActivityHierarchySimpleModel> activityInstances() {
    return getList("activity_instances", ActivityHierarchySimpleModel.class);
  }
}
