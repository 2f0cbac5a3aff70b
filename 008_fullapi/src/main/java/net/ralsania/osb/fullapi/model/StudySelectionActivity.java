/*
 * Exposes one study activity selection as read-only typed accessors over a generic API resource.
 * Each default method passes a fixed snake_case key to an inherited ApiResource reader, so the
 * interface holds no state of its own and the key strings decide which field is read. Nested
 * records come back as other model interfaces through getObject with a target class.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionActivity extends ApiResource {
	default Optional<String> studyUid() {
		return getString("study_uid");
	}
	
	default Optional<String> studyVersion() {
		return getString("study_version");
	}

	/**
	 * The position is read as a primitive OptionalInt, not a boxed Integer, so callers use
	 * isPresent and getAsInt.
	 */
	default OptionalInt order() {
		return getInt("order");
	}

	default Optional<String> projectNumber() {
		return getString("project_number");
	}

	default Optional<String> projectName() {
		return getString("project_name");
	}

	default Optional<Boolean> showActivityInProtocolFlowchart() {
		return getBoolean("show_activity_in_protocol_flowchart");
	}

	default Optional<Boolean> showActivitySubgroupInProtocolFlowchart() {
		return getBoolean("show_activity_subgroup_in_protocol_flowchart");
	}

	default Optional<Boolean> showActivityGroupInProtocolFlowchart() {
		return getBoolean("show_activity_group_in_protocol_flowchart");
	}

	default Optional<Boolean> showSoaGroupInProtocolFlowchart() {
		return getBoolean("show_soa_group_in_protocol_flowchart");
	}

	default Optional<Boolean> keepOldVersion() {
		return getBoolean("keep_old_version");
	}

	default Optional<String> studyActivityUid() {
		return getString("study_activity_uid");
	}

	/**
	 * Subgroup, group and SoA group are read from three separate keys, and nothing here links one
	 * level to another.
	 */
	default Optional<SimpleStudyActivitySubGroup> studyActivitySubgroup() {
		return getObject("study_activity_subgroup", SimpleStudyActivitySubGroup.class);
	}

	default Optional<SimpleStudyActivityGroup> studyActivityGroup() {
		return getObject("study_activity_group", SimpleStudyActivityGroup.class);
	}

	default Optional<SimpleStudySoAGroup> studySoaGroup() {
		return getObject("study_soa_group", SimpleStudySoAGroup.class);
	}

	default Optional<ActivityForStudyActivity> activity() {
		return getObject("activity", ActivityForStudyActivity.class);
	}

	/**
	 * Dates are returned as raw strings; nothing here parses them or checks that the start comes
	 * before the end.
	 */
	default Optional<String> startDate() {
		return getString("start_date");
	}

	default Optional<String> authorUsername() {
		return getString("author_username");
	}

	default Optional<String> endDate() {
		return getString("end_date");
	}

	default Optional<String> status() {
		return getString("status");
	}

	default Optional<String> changeType() {
		return getString("change_type");
	}

	default Optional<ActivityForStudyActivity> latestActivity() {
		return getObject("latest_activity", ActivityForStudyActivity.class);
	}

	default Optional<Boolean> acceptedVersion() {
		return getBoolean("accepted_version");
	}

	/**
	 * The flag is read as stored under its own key; it is not derived by comparing activity() with
	 * latestActivity().
	 */
	default Optional<Boolean> isActivityUpdated() {
		return getBoolean("is_activity_updated");
	}
}
