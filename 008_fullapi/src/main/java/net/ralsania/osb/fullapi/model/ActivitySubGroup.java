/*
 * Reads an activity subgroup record from the underlying ApiResource, one snake_case key per
 * default method. Scalars come back as Optional strings and possible_actions as a list of strings.
 * Versioning fields such as start and end date, status, version, change description and author
 * stay raw strings, with no parsing or validation here.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ActivitySubGroup extends ApiResource {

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

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> name() {
    return getString("name");
  }

  /**
   * A separate key from name; no case conversion of name happens in this code.
   */
  default Optional<String> nameSentenceCase() {
    return getString("name_sentence_case");
  }

  default Optional<String> definition() {
    return getString("definition");
  }

  default Optional<String> abbreviation() {
    return getString("abbreviation");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default List<String> possibleActions() {
    return getStringList("possible_actions");
  }
}
