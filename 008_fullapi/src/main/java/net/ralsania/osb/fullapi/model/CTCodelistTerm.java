/*
 * Reads one term as listed within a codelist: its uid, submission value, order, sponsor and NCI
 * names, concept id and definition. Separate date and status pairs are kept for the name and for
 * the attributes, alongside overall start and end dates. All of these are raw strings.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface CTCodelistTerm extends ApiResource {

  default Optional<String> termUid() {
    return getString("term_uid");
  }

  default Optional<String> submissionValue() {
    return getString("submission_value");
  }

  /**
   * The one numeric field here, read through getInt as an OptionalInt. Check isPresent before
   * calling getAsInt, which throws on an empty value.
   */
  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default Optional<String> sponsorPreferredName() {
    return getString("sponsor_preferred_name");
  }

  default Optional<String> sponsorPreferredNameSentenceCase() {
    return getString("sponsor_preferred_name_sentence_case");
  }

  default Optional<String> conceptId() {
    return getString("concept_id");
  }

  default Optional<String> nciPreferredName() {
    return getString("nci_preferred_name");
  }

  default Optional<String> definition() {
    return getString("definition");
  }

  default Optional<String> nameDate() {
    return getString("name_date");
  }

  default Optional<String> nameStatus() {
    return getString("name_status");
  }

  default Optional<String> attributesDate() {
    return getString("attributes_date");
  }

  default Optional<String> attributesStatus() {
    return getString("attributes_status");
  }

  default Optional<String> startDate() {
    return getString("start_date");
  }

  default Optional<String> endDate() {
    return getString("end_date");
  }
}
