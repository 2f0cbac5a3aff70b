/*
 * Exposes an activity item class record as typed, read-only views over named fields of an
 * underlying ApiResource. Each default method passes one snake_case key to an inherited getter and
 * returns its result unchanged. Scalars come back as Optional or OptionalInt. Nested records go
 * through getObject with the target interface, and collections through getList or getStringList,
 * so nested values are read through these same kinds of interfaces. No state lives here beyond
 * what the ApiResource holds, and calls may come in any order.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface ActivityItemClass extends ApiResource {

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

  default Optional<String> definition() {
    return getString("definition");
  }

  default Optional<String> displayName() {
    return getString("display_name");
  }

  /**
   * The one numeric field here, read through getInt as an OptionalInt, while the other scalars are
   * strings.
   */
  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<SimpleDataTypeTerm> dataType() {
    return getObject("data_type", SimpleDataTypeTerm.class);
  }

  default Optional<SimpleRoleTerm> role() {
    return getObject("role", SimpleRoleTerm.class);
  }

  /**
   * Each element is a view typed by the class handed to getList, so it is read through that
   * interface's own accessors.
   */
  default List<CompactActivityInstanceClassForActivityItemClass> activityInstanceClasses() {
    return getList("activity_instance_classes", CompactActivityInstanceClassForActivityItemClass.class);
  }

  default List<SimpleVariableClassForActivityItemClass> variableClasses() {
    return getList("variable_classes", SimpleVariableClassForActivityItemClass.class);
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default Optional<String> nciConceptId() {
    return getString("nci_concept_id");
  }

  default List<String> possibleActions() {
    return getStringList("possible_actions");
  }
}
