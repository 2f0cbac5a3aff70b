/*
 * Gives a typed, read-only view over a sponsor model resource. Each default method pulls one field
 * from the inherited ApiResource data by its snake_case key and returns it as an Optional string.
 * The interface declares no fields, so every value comes from the implementing resource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SponsorModel extends ApiResource {
  /**
   * Start and end dates are returned as raw strings with no parsing, so any date logic has to
   * parse them first.
   */
  default Optional<String> startDate() {
    return getString("start_date");
  }

  default Optional<String> endDate() {
    return getString("end_date");
  }

  default Optional<String> status() {
    return getString("status");
  }

  /**
   * The version is a string, so versions compare as text unless the caller parses them.
   */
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

  default Optional<String> extendedImplementationGuide() {
    return getString("extended_implementation_guide");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }
}
