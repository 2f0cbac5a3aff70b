/*
 * Gives read-only access to a parent study's identifying fields as optional strings read by key.
 * Registry identifiers are returned as a nested typed object through getObject.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * The parent study object
 */
public interface StudyParentPart extends ApiResource {
  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> studyNumber() {
    return getString("study_number");
  }

  default Optional<String> studyAcronym() {
    return getString("study_acronym");
  }

  /**
   * The project number to which the study belongs to
   */
  default Optional<String> projectNumber() {
    return getString("project_number");
  }

  default Optional<String> description() {
    return getString("description");
  }

  /**
   * Read from its own study_id key, distinct from uid and study_number.
   */
  default Optional<String> studyId() {
    return getString("study_id");
  }

  default Optional<String> studyTitle() {
    return getString("study_title");
  }

  /**
   * The class argument makes the nested registry_identifiers data come back as a
   * RegistryIdentifiersJsonModel.
   */
  default Optional<RegistryIdentifiersJsonModel> registryIdentifiers() {
    return getObject("registry_identifiers", RegistryIdentifiersJsonModel.class);
  }
}
