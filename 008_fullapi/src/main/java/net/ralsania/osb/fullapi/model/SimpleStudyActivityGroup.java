package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

/**
 * Study activity group entry that pairs the study-level uid with the library group's uid and name,
 * plus a position.
 */
public interface SimpleStudyActivityGroup extends ApiResource {

	public default Optional<String> studyActivityGroupUid() {
		return getString("study_activity_group_uid");
	}

	public default Optional<String> activityGroupUid() {
		return getString("activity_group_uid");
	}

	public default Optional<String> activityGroupName() {
		return getString("activity_group_name");
	}

	/**
	 * order is an OptionalInt, so an empty result and order 0 stay distinct.
	 */
	public default OptionalInt order() {
		return getInt("order");
	}

}
