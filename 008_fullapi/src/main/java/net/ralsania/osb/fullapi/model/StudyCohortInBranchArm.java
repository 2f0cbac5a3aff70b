/*
 * Gives read-only access to the uid, name and code of a cohort, each read by its snake_case key as
 * an optional string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyCohortInBranchArm extends ApiResource {
  default Optional<String> studyCohortUid() {
    return getString("study_cohort_uid");
  }

  default Optional<String> studyCohortName() {
    return getString("study_cohort_name");
  }

  default Optional<String> studyCohortCode() {
    return getString("study_cohort_code");
  }
}
