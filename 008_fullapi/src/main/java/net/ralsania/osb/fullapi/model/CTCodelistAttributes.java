/*
 * Reads the attribute half of a codelist record, the nested object returned by attributes() on
 * CTCodelistNameAndAttributes and ActivityItemClassCodelist. Strings come back as Optional, and
 * the extensible and ordinal flags as Optional<Boolean> via getBoolean. Catalogue names, child
 * codelist uids and possible actions come back as string lists. Versioning fields such as
 * start_date and end_date stay raw strings, so any date handling is left to callers.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTCodelistAttributes extends ApiResource {

  default List<String> catalogueNames() {
    return getStringList("catalogue_names");
  }

  default Optional<String> codelistUid() {
    return getString("codelist_uid");
  }

  default Optional<String> parentCodelistUid() {
    return getString("parent_codelist_uid");
  }

  /**
   * Read here as plain strings, while the name-and-attributes views take a caller-chosen
   * ApiResource type for the same key.
   */
  default List<String> childCodelistUids() {
    return getStringList("child_codelist_uids");
  }

  default Optional<String> name() {
    return getString("name");
  }

  default Optional<String> submissionValue() {
    return getString("submission_value");
  }

  default Optional<String> nciPreferredName() {
    return getString("nci_preferred_name");
  }

  default Optional<String> definition() {
    return getString("definition");
  }

  default Optional<Boolean> extensible() {
    return getBoolean("extensible");
  }

  default Optional<Boolean> ordinal() {
    return getBoolean("ordinal");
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
