/*
 * Reads a single uid field from the underlying resource as an optional string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleVariableClassForActivityItemClass extends ApiResource {
  default Optional<String> uid() {
    return getString("uid");
  }
}
