/*
 * Exposes one row of a study criterion listing with uppercase column keys that match the method
 * names exactly. Every field is an optional string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyCriterionListing extends ApiResource {
  default Optional<String> STUDYID() {
    return getString("STUDYID");
  }

  default Optional<String> DOMAIN() {
    return getString("DOMAIN");
  }

  default Optional<String> IETESTCD() {
    return getString("IETESTCD");
  }

  default Optional<String> IETEST() {
    return getString("IETEST");
  }

  default Optional<String> IECAT() {
    return getString("IECAT");
  }

  default Optional<String> IESCAT() {
    return getString("IESCAT");
  }

  /**
   * Read as a string like every other column here, with no parsing applied.
   */
  default Optional<String> TIRL() {
    return getString("TIRL");
  }

  default Optional<String> TIVERS() {
    return getString("TIVERS");
  }
}
