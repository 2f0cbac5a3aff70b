/*
 * Reads one codelist membership of a term, the element type of codelists() on
 * CTTermNameAndAttributes. It gives the codelist's uid, name, submission value and concept id, the
 * term's submission value and order within it, and the start date and library.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface CTTermCodelist extends ApiResource {

  default Optional<String> codelistUid() {
    return getString("codelist_uid");
  }

  default Optional<String> codelistName() {
    return getString("codelist_name");
  }

  default Optional<String> codelistSubmissionValue() {
    return getString("codelist_submission_value");
  }

  default Optional<String> codelistConceptId() {
    return getString("codelist_concept_id");
  }

  default Optional<String> submissionValue() {
    return getString("submission_value");
  }

  /**
   * Read as OptionalInt via getInt, unlike the string fields around it.
   */
  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<String> startDate() {
    return getString("start_date");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }
}
