/*
 * Combines a codelist's identifiers with its nested name and attributes records, each read as its
 * own ApiResource view, plus the uids of the paired codes and names codelists. It matches
 * ActivityItemClassCodelist key for key, except that it has no term_uids list.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTCodelistNameAndAttributes extends ApiResource {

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
   * The caller picks the element type, and the class is handed to getList unchanged.
   */
  default public <T extends ApiResource> List<T> childCodelistUids(Class<T> clazz) {
    return getList("child_codelist_uids", clazz);
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default Optional<CTCodelistName> name() {
    return getObject("name", CTCodelistName.class);
  }

  default Optional<CTCodelistAttributes> attributes() {
    return getObject("attributes", CTCodelistAttributes.class);
  }

  default Optional<String> pairedCodesCodelistUid() {
    return getString("paired_codes_codelist_uid");
  }

  default Optional<String> pairedNamesCodelistUid() {
    return getString("paired_names_codelist_uid");
  }
}
