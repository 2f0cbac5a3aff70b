package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

/**
 * Study activity subgroup entry that pairs the study-level uid with the library subgroup's uid and
 * name, plus a position.
 */
public interface SimpleStudyActivitySubGroup extends ApiResource {

	public default Optional<String> studyActivitySubgroupUid() {
		return getString("study_activity_subgroup_uid");
	}

	public default Optional<String> activitySubgroupUid() {
		return getString("activity_subgroup_uid");
	}

	public default Optional<String> activitySubgroupName() {
		return getString("activity_subgroup_name");
	}

	/**
	 * order is an OptionalInt, so a missing position is empty and not 0.
	 */
	public default OptionalInt order() {
		return getInt("order");
	}

}
