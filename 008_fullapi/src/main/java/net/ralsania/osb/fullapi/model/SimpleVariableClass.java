/*
 * Reads a resource's uid and name, each by its literal key through getString.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleVariableClass extends ApiResource {
  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> name() {
    return getString("name");
  }
}
