/*
 * Describes one criteria selection of a study as default accessors that pass fixed snake_case keys
 * to the inherited ApiResource readers. The criteria and its template each come as a pair, current
 * and latest. The two items in a pair share one model type but are read from separate keys.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionCriteria extends ApiResource {
	default Optional<String> studyUid() {
		return getString("study_uid");
	}

	default Optional<String> studyVersion() {
		return getString("study_version");
	}

	default OptionalInt order() {
		return getInt("order");
	}

	default Optional<String> projectNumber() {
		return getString("project_number");
	}

	default Optional<String> projectName() {
		return getString("project_name");
	}

	default Optional<String> studyCriteriaUid() {
		return getString("study_criteria_uid");
	}

	/**
	 * The criteria type is a nested codelist term, not a plain string.
	 */
	default Optional<SimpleCodelistTermModel> criteriaType() {
		return getObject("criteria_type", SimpleCodelistTermModel.class);
	}

	default Optional<Criteria> criteria() {
		return getObject("criteria", Criteria.class);
	}

	default Optional<CriteriaTemplate> template() {
		return getObject("template", CriteriaTemplate.class);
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

	default Optional<Boolean> keyCriteria() {
		return getBoolean("key_criteria");
	}

	/**
	 * The latest criteria and latest template are read as given. No comparison with criteria() or
	 * template() is made here, and unlike the activity models there is no flag that reports a
	 * difference.
	 */
	default Optional<Criteria> latestCriteria() {
		return getObject("latest_criteria", Criteria.class);
	}

	default Optional<CriteriaTemplate> latestTemplate() {
		return getObject("latest_template", CriteriaTemplate.class);
	}

	default Optional<Boolean> acceptedVersion() {
		return getBoolean("accepted_version");
	}

}
