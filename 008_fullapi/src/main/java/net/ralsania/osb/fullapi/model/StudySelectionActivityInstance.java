/*
 * Models one activity instance selection of a study as read-only accessors over a generic API
 * resource. Each default method hands a fixed snake_case key to an inherited reader (getString,
 * getBoolean, getInt, getObject or getList) and returns that reader's result unchanged, so no
 * state lives in the interface. Nested records map onto compact or simple model types, and the one
 * collection comes back as a List.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionActivityInstance extends ApiResource {
	default Optional<String> studyUid() {
		return getString("study_uid");
	}

	default Optional<Boolean> showActivityInstanceInProtocolFlowchart() {
		return getBoolean("show_activity_instance_in_protocol_flowchart");
	}

	default Optional<Boolean> keepOldVersion() {
		return getBoolean("keep_old_version");
	}

	default Optional<Boolean> isImportant() {
		return getBoolean("is_important");
	}

	default Optional<String> studyActivityInstanceUid() {
		return getString("study_activity_instance_uid");
	}

	default Optional<String> studyActivityUid() {
		return getString("study_activity_uid");
	}

	default Optional<String> studyVersion() {
		return getString("study_version");
	}

	/**
	 * This activity maps onto CompactActivityForSelection, a different type from the
	 * ActivityForStudyActivity returned by StudySelectionActivity.activity(), so the two accessors
	 * are not interchangeable.
	 */
	default Optional<CompactActivityForSelection> activity() {
		return getObject("activity", CompactActivityForSelection.class);
	}

	default Optional<CompactActivityInstance> activityInstance() {
		return getObject("activity_instance", CompactActivityInstance.class);
	}

	default Optional<CompactActivityInstance> latestActivityInstance() {
		return getObject("latest_activity_instance", CompactActivityInstance.class);
	}

	/**
	 * The flag is read from its own key; it is not computed from activityInstance() and
	 * latestActivityInstance().
	 */
	default Optional<Boolean> isActivityInstanceUpdated() {
		return getBoolean("is_activity_instance_updated");
	}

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

	default Optional<String> state() {
		return getString("state");
	}

	default Optional<Boolean> isReviewed() {
		return getBoolean("is_reviewed");
	}

	default Optional<SimpleStudyActivitySubGroup> studyActivitySubgroup() {
		return getObject("study_activity_subgroup", SimpleStudyActivitySubGroup.class);
	}

	default Optional<SimpleStudyActivityGroup> studyActivityGroup() {
		return getObject("study_activity_group", SimpleStudyActivityGroup.class);
	}

	default Optional<SimpleStudySoAGroup> studySoaGroup() {
		return getObject("study_soa_group", SimpleStudySoAGroup.class);
	}

	/**
	 * Unlike the Optional accessors, the baseline visits come back as a List of SimpleStudyVisit
	 * built by getList.
	 */
	default List<SimpleStudyVisit> baselineVisits() {
		return getList("baseline_visits", SimpleStudyVisit.class);
	}

	public default OptionalInt order() {
		return getInt("order");
	}

	/**
	 * The data supplier is carried as two flat strings, a uid and a name, not as a nested object.
	 */
	default Optional<String> studyDataSupplierUid() {
		return getString("study_data_supplier_uid");
	}

	default Optional<String> studyDataSupplierName() {
		return getString("study_data_supplier_name");
	}

	/**
	 * Origin type and origin source share the SimpleCodelistTermModel type but are read from
	 * separate keys.
	 */
	default Optional<SimpleCodelistTermModel> originType() {
		return getObject("origin_type", SimpleCodelistTermModel.class);
	}

	default Optional<SimpleCodelistTermModel> originSource() {
		return getObject("origin_source", SimpleCodelistTermModel.class);
	}

}
