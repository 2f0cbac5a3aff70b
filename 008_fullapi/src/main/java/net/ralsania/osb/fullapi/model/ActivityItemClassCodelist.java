/*
 * Gives typed access to a codelist record attached to an activity item class, reading each
 * snake_case key from the underlying ApiResource through inherited getters. Its name and
 * attributes are nested records, read as CTCodelistName and CTCodelistAttributes views.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ActivityItemClassCodelist extends ApiResource {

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
   * The caller chooses the element type, and the given class goes straight to getList.
   * CTCodelistAttributes instead reads the same key as plain strings.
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

  default List<String> termUids() {
    return getStringList("term_uids");
  }
}
