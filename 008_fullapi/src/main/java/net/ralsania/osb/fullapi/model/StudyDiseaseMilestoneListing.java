/*
 * Exposes one row of a disease milestone listing, reading each uppercase column key identical to
 * its method name as an optional string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyDiseaseMilestoneListing extends ApiResource {
  default Optional<String> STUDYID() {
    return getString("STUDYID");
  }

  default Optional<String> DOMAIN() {
    return getString("DOMAIN");
  }

  default Optional<String> MIDSTYPE() {
    return getString("MIDSTYPE");
  }

  default Optional<String> TMDEF() {
    return getString("TMDEF");
  }

  default Optional<String> TMRPT() {
    return getString("TMRPT");
  }
}
