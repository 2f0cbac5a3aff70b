/*
 * Describes one cohort selection as default accessors that read fixed snake_case keys from the
 * inherited ApiResource. Besides its scalar fields it returns two lists, the branch arm roots and
 * the arm roots, each built by getList with the model class its elements map onto.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionCohort extends ApiResource {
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

	default Optional<String> cohortUid() {
		return getString("cohort_uid");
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
	 * The subject count is an OptionalInt; nothing here checks it against the number_of_subjects
	 * of the arms or branch arms.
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

	default Optional<Boolean> acceptedVersion() {
		return getBoolean("accepted_version");
	}

	/**
	 * Branch arm roots use the full StudySelectionBranchArm type, so each element can lead on to
	 * its own armRoot and studyCohorts.
	 */
	default List<StudySelectionBranchArm> branchArmRoots() {
		return getList("branch_arm_roots", StudySelectionBranchArm.class);
	}

	default List<StudySelectionArm> armRoots() {
		return getList("arm_roots", StudySelectionArm.class);
	}

}
