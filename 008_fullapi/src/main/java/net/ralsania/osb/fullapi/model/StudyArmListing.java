/*
 * Exposes one row of a study arm listing whose keys are uppercase column names. Each accessor
 * passes a key identical to its own method name, so the two must stay in step. Every value,
 * including the order column, comes back as a string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyArmListing extends ApiResource {
  default Optional<String> STUDYID() {
    return getString("STUDYID");
  }

  default Optional<String> DOMAIN() {
    return getString("DOMAIN");
  }

  default Optional<String> ARMCD() {
    return getString("ARMCD");
  }

  default Optional<String> ARM() {
    return getString("ARM");
  }

  /**
   * The value is read as a string even though the listing uses it for ordering, so parse it before
   * sorting numerically, or "10" sorts before "2".
   */
  default Optional<String> TAETORD() {
    return getString("TAETORD");
  }

  default Optional<String> ETCD() {
    return getString("ETCD");
  }

  default Optional<String> ELEMENT() {
    return getString("ELEMENT");
  }

  default Optional<String> TABRANCH() {
    return getString("TABRANCH");
  }

  default Optional<String> TATRANS() {
    return getString("TATRANS");
  }

  default Optional<String> EPOCH() {
    return getString("EPOCH");
  }
}
