/*
 * Reads the name half of a codelist record, the nested object returned by name() on
 * CTCodelistNameAndAttributes and ActivityItemClassCodelist. It keeps its own versioning fields,
 * separate from those in CTCodelistAttributes, so name and attributes each report their own
 * status, version and dates.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTCodelistName extends ApiResource {

  default List<String> catalogueNames() {
    return getStringList("catalogue_names");
  }

  default Optional<String> codelistUid() {
    return getString("codelist_uid");
  }

  default Optional<String> name() {
    return getString("name");
  }

  /**
   * Read as Optional<Boolean> through getBoolean, so callers must decide what an absent value
   * means.
   */
  default Optional<Boolean> templateParameter() {
    return getBoolean("template_parameter");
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

  default List<String> possibleActions() {
    return getStringList("possible_actions");
  }
}
