/*
 * Repeats every StudySelectionArm accessor with the same keys and adds the list of branch arms
 * connected to the arm. It extends ApiResource directly rather than StudySelectionArm, so an
 * instance cannot be passed where a StudySelectionArm is expected. A key changed in one of the two
 * interfaces is not seen by the other.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionArmWithConnectedBranchArms extends ApiResource {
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

	default OptionalInt numberOfSubjects() {
		return getInt("number_of_subjects");
	}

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

	default Optional<Boolean> mergeBranchForThisArmForSdtmAdam() {
		return getBoolean("merge_branch_for_this_arm_for_sdtm_adam");
	}

	/**
	 * The elements are StudySelectionBranchArmWithoutStudyArm, which has no armRoot accessor, so
	 * the list items do not point back to an arm record. The result is a List from getList, not an
	 * Optional.
	 */
	default List<StudySelectionBranchArmWithoutStudyArm> armConnectedBranchArms() {
		return getList("arm_connected_branch_arms", StudySelectionBranchArmWithoutStudyArm.class);
	}

}
