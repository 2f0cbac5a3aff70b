/*
 * Exposes two sponsor naming fields of a term-name resource as optional strings, each read through
 * the inherited ApiResource string getter by its snake_case key.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleTermName extends ApiResource {
  default Optional<String> sponsorPreferredName() {
    return getString("sponsor_preferred_name");
  }

  default Optional<String> sponsorPreferredNameSentenceCase() {
    return getString("sponsor_preferred_name_sentence_case");
  }
}
