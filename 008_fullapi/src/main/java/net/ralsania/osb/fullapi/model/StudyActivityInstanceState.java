/*
 * Enumerates review states for a study activity instance, each constant bound to a human-readable
 * string containing spaces.
 */
package net.ralsania.osb.fullapi.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum StudyActivityInstanceState {
  
  REVIEW_NOT_NEEDED("Review not needed"),
  
  REVIEW_NEEDED("Review needed"),
  
  REVIEWED("Reviewed"),
  
  ADD_INSTANCE("Add instance"),
  
  REMOVE_INSTANCE("Remove instance"),
  
  NOT_APPLICABLE("Not applicable");

  private final String value;

  StudyActivityInstanceState(String v) {
    this.value = v;
  }

  /**
   * Jackson uses this string in place of the constant name, e.g. REVIEW_NEEDED appears as "Review
   * needed".
   */
  @JsonValue
  public String getValue() {
    return value;
  }

}
