/*
 * Describes one version of an activity: its uid and version as optional strings, plus its
 * groupings and its instances as lists of nested ApiResource views.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ActivityVersionDetail extends ApiResource {

  default Optional<String> activityUid() {
    return getString("activity_uid");
  }

  default Optional<String> activityVersion() {
    return getString("activity_version");
  }

  /**
   * Each grouping carries its own group, subgroup and instance list.
   */
  default List<ActivityVersionDetailGrouping> activityGroupings() {
    return getList("activity_groupings", ActivityVersionDetailGrouping.class);
  }

  default List<ActivityHierarchySimpleModel> activityInstances() {
    return getList("activity_instances", ActivityHierarchySimpleModel.class);
  }
}
