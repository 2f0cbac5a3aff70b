/*
 * Holds the subgroup side of an ActivityVersionDetailGrouping, reading uid, name, version and
 * status as optional strings. Its accessors match ActivityVersionDetailGroup key for key.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ActivityVersionDetailSubgroup extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> name() {
    return getString("name");
  }

  default Optional<String> version() {
    return getString("version");
  }

  default Optional<String> status() {
    return getString("status");
  }
}
