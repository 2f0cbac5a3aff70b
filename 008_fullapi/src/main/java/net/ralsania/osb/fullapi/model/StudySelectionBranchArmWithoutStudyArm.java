/*
 * Holds the same branch arm fields and keys as StudySelectionBranchArm, without armRoot and
 * studyCohorts, and is the element type of
 * StudySelectionArmWithConnectedBranchArms.armConnectedBranchArms. It has no nested objects or
 * lists, so every accessor reads a scalar through getString, getInt or getBoolean.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionBranchArmWithoutStudyArm extends ApiResource {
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

	default Optional<String> branchArmUid() {
		return getString("branch_arm_uid");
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
	 * The subject count comes back as an OptionalInt, with no range check applied here.
	 */
	default OptionalInt numberOfSubjects() {
		return getInt("number_of_subjects");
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

	/**
	 * The two interfaces are kept in step by hand, since neither extends the other; a key added to
	 * one is not seen by the other.
	 */
	default Optional<Boolean> acceptedVersion() {
		return getBoolean("accepted_version");
	}

}
