/*
 * Gives a read-only view of a disease milestone in a study, covering its type code, name and
 * definition plus a repetition flag and an order. Study uid, version and audit fields are
 * included, each read by key from the underlying ApiResource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudyDiseaseMilestone extends ApiResource {
  default Optional<String> diseaseMilestoneType() {
    return getString("disease_milestone_type");
  }

  /**
   * Repetition is an Optional<Boolean>, so callers must handle an empty value separately from
   * false.
   */
  default Optional<Boolean> repetitionIndicator() {
    return getBoolean("repetition_indicator");
  }

  /**
   * The order is an OptionalInt and needs a presence check before use.
   */
  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<String> studyUid() {
    return getString("study_uid");
  }

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> studyVersion() {
    return getString("study_version");
  }

  /**
   * The type name and definition are read from their own keys, separate from the
   * diseaseMilestoneType value above.
   */
  default Optional<String> diseaseMilestoneTypeName() {
    return getString("disease_milestone_type_name");
  }

  default Optional<String> diseaseMilestoneTypeDefinition() {
    return getString("disease_milestone_type_definition");
  }

  default Optional<String> startDate() {
    return getString("start_date");
  }

  default Optional<String> endDate() {
    return getString("end_date");
  }

  default Optional<String> status() {
    return getString("status");
  }

  default Optional<String> authorUsername() {
    return getString("author_username");
  }

  default Optional<String> changeType() {
    return getString("change_type");
  }
}
