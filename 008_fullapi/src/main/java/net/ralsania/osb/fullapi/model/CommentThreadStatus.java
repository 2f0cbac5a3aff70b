/*
 * Enumerates the two thread states; Jackson serialises each through getValue as the string it was
 * built with.
 */
package net.ralsania.osb.fullapi.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CommentThreadStatus {

  ACTIVE("ACTIVE"),
  RESOLVED("RESOLVED")
;

  private final String value;

  private CommentThreadStatus(String v) {
    value = v;
  }

  @JsonValue
  public String getValue() {
    return value;
  }
}
