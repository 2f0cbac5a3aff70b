/*
 * Reads a clinical programme's uid and name as optional strings from the underlying ApiResource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ClinicalProgramme extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> name() {
    return getString("name");
  }
}
