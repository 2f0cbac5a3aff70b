/*
 * Describes one study arm selection as default accessors that pass fixed snake_case keys to the
 * inherited ApiResource readers, with no state of their own. StudySelectionBranchArm.armRoot and
 * StudySelectionCohort.armRoots both return this type.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionArm extends ApiResource {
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

	default Optional<String> armUid() {
		return getString("arm_uid");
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

	default Optional<String> randomizationGroup() {
		return getString("randomization_group");
	}

	/**
	 * The subject count is a primitive OptionalInt, and no range check is made on it here.
	 */
	default OptionalInt numberOfSubjects() {
		return getInt("number_of_subjects");
	}

	/**
	 * The arm type is a nested codelist term, not a plain string.
	 */
	default Optional<SimpleCodelistTermModel> armType() {
		return getObject("arm_type", SimpleCodelistTermModel.class);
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

	/**
	 * The key string has to match the stored field exactly. Renaming the method changes nothing
	 * that is read, but editing this string does.
	 */
	default Optional<Boolean> mergeBranchForThisArmForSdtmAdam() {
		return getBoolean("merge_branch_for_this_arm_for_sdtm_adam");
	}

}
