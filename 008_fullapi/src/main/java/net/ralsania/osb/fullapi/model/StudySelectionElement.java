/*
 * Describes one study element selection as default accessors that pass fixed snake_case keys to
 * the inherited ApiResource readers. Scalar fields cover naming, start and end rules, and colour.
 * Planned duration and the element's type and subtype are nested models read through getObject
 * with a target class.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionElement extends ApiResource {
	default Optional<String> studyUid() {
		return getString("study_uid");
	}

	default Optional<String> studyVersion() {
		return getString("study_version");
	}

	public default OptionalInt order() {
		return getInt("order");
	}

	default Optional<String> projectNumber() {
		return getString("project_number");
	}

	default Optional<String> projectName() {
		return getString("project_name");
	}

	default Optional<String> elementUid() {
		return getString("element_uid");
	}

	default Optional<String> name() {
		return getString("name");
	}

	default Optional<String> shortName() {
		return getString("short_name");
	}

	default Optional<String> code() {
		return getString("code");
	}

	default Optional<String> description() {
		return getString("description");
	}

	/**
	 * The planned duration is a nested DurationJsonModel object, not a number or a string.
	 */
	default Optional<DurationJsonModel> plannedDuration() {
		return getObject("planned_duration", DurationJsonModel.class);
	}

	/**
	 * Start and end rules are free strings returned as stored; nothing here evaluates them.
	 */
	default Optional<String> startRule() {
		return getString("start_rule");
	}

	default Optional<String> endRule() {
		return getString("end_rule");
	}

	/**
	 * The colour is returned as stored text, with no format check.
	 */
	default Optional<String> elementColour() {
		return getString("element_colour");
	}

	default Optional<SimpleCodelistTermModel> elementSubtype() {
		return getObject("element_subtype", SimpleCodelistTermModel.class);
	}

	/**
	 * Type and subtype are read from separate keys; nothing here checks that the subtype fits the
	 * type.
	 */
	default Optional<SimpleCodelistTermModel> elementType() {
		return getObject("element_type", SimpleCodelistTermModel.class);
	}

	default OptionalInt studyCompoundDosingCount() {
		return getInt("study_compound_dosing_count");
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

	default Optional<Boolean> acceptedVersion() {
		return getBoolean("accepted_version");
	}

}
