/*
 * Reads the study title and short title as optional strings by their snake_case keys.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyDescriptionJsonModel extends ApiResource {
  default Optional<String> studyTitle() {
    return getString("study_title");
  }

  default Optional<String> studyShortTitle() {
    return getString("study_short_title");
  }
}
