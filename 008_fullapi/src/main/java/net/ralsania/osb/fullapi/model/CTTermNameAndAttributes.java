/*
 * Ties a term uid to its nested CTTermName and CTTermAttributes views and to the codelists it
 * belongs to, each read as a CTTermCodelist element. Nested values come back as views, so each is
 * queried through its own accessors.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTTermNameAndAttributes extends ApiResource {

  default Optional<String> termUid() {
    return getString("term_uid");
  }

  default List<String> catalogueNames() {
    return getStringList("catalogue_names");
  }

  default List<CTTermCodelist> codelists() {
    return getList("codelists", CTTermCodelist.class);
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default Optional<CTTermName> name() {
    return getObject("name", CTTermName.class);
  }

  default Optional<CTTermAttributes> attributes() {
    return getObject("attributes", CTTermAttributes.class);
  }
}
