/*
 * Gives a read-only view of an instruction attached to a study activity. It carries the uids of
 * this record, the study and the study activity, plus the uid and name of the instruction it
 * refers to. The study version and audit fields are read alongside, all as optional strings
 * fetched by key.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyActivityInstruction extends ApiResource {
  /**
   * This uid identifies the attachment record itself, separate from activityInstructionUid, which
   * identifies the instruction it points to.
   */
  default Optional<String> studyActivityInstructionUid() {
    return getString("study_activity_instruction_uid");
  }

  default Optional<String> studyUid() {
    return getString("study_uid");
  }

  default Optional<String> studyVersion() {
    return getString("study_version");
  }

  default Optional<String> studyActivityUid() {
    return getString("study_activity_uid");
  }

  default Optional<String> activityInstructionUid() {
    return getString("activity_instruction_uid");
  }

  default Optional<String> activityInstructionName() {
    return getString("activity_instruction_name");
  }

  /**
   * start_date, end_date and author_username are returned as raw strings, and nothing here parses
   * or validates them.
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
}
