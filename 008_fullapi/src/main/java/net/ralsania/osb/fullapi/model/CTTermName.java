/*
 * Reads the name half of a term record, the nested object returned by name() on
 * CTTermNameAndAttributes: the sponsor preferred name in two forms, versioning strings and
 * possible actions. It adds queried_effective_date and the date_conflict flag, which no other term
 * view here reads.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTTermName extends ApiResource {

  default Optional<String> termUid() {
    return getString("term_uid");
  }

  default List<String> catalogueNames() {
    return getStringList("catalogue_names");
  }

  default Optional<String> sponsorPreferredName() {
    return getString("sponsor_preferred_name");
  }

  default Optional<String> sponsorPreferredNameSentenceCase() {
    return getString("sponsor_preferred_name_sentence_case");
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

  default Optional<String> queriedEffectiveDate() {
    return getString("queried_effective_date");
  }

  /**
   * The only Boolean on this type, read as Optional<Boolean> via getBoolean rather than as a
   * string.
   */
  default Optional<Boolean> dateConflict() {
    return getBoolean("date_conflict");
  }

  default List<String> possibleActions() {
    return getStringList("possible_actions");
  }
}
