/*
 * Exposes one row of a study element listing, with uppercase column keys matching the method
 * names. Every value, including the start rule, end rule and duration columns, comes back as a
 * string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyElementListing extends ApiResource {
  default Optional<String> STUDYID() {
    return getString("STUDYID");
  }

  default Optional<String> DOMAIN() {
    return getString("DOMAIN");
  }

  default Optional<String> ETCD() {
    return getString("ETCD");
  }

  default Optional<String> ELEMENT() {
    return getString("ELEMENT");
  }

  /**
   * Start and end rules are free strings here, so no rule evaluation happens in this interface.
   */
  default Optional<String> TESTRL() {
    return getString("TESTRL");
  }

  default Optional<String> TEENRL() {
    return getString("TEENRL");
  }

  default Optional<String> TEDUR() {
    return getString("TEDUR");
  }
}
