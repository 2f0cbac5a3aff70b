/*
 * Reads the attribute half of a term record, the nested object returned by attributes() on
 * CTTermNameAndAttributes. It holds concept id, NCI preferred name and definition, plus versioning
 * strings and possible actions as a string list. Its term_uid and catalogue_names repeat keys also
 * read on CTTermNameAndAttributes.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTTermAttributes extends ApiResource {

  default Optional<String> termUid() {
    return getString("term_uid");
  }

  default List<String> catalogueNames() {
    return getStringList("catalogue_names");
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

  default Optional<String> libraryName() {
    return getString("library_name");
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

  default Optional<String> version() {
    return getString("version");
  }

  default Optional<String> changeDescription() {
    return getString("change_description");
  }

  default Optional<String> authorUsername() {
    return getString("author_username");
  }

  /**
   * A list of strings rather than an Optional, so callers iterate it instead of testing for
   * presence.
   */
  default List<String> possibleActions() {
    return getStringList("possible_actions");
  }
}
