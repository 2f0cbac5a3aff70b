/*
 * Reads a reduced codelist attributes record with just uid, name, submission_value and
 * preferred_term, each as an optional string from the underlying ApiResource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CTCodelistAttributesSimpleModel extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> name() {
    return getString("name");
  }

  default Optional<String> submissionValue() {
    return getString("submission_value");
  }

  default Optional<String> preferredTerm() {
    return getString("preferred_term");
  }
}
