/*
 * Enumerates schedule item kinds as constants, each paired with the exact string used on the JSON
 * side, so the constant name is not the wire form.
 */
package net.ralsania.osb.fullapi.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SoAItemType {
  
  STUDYACTIVITYSCHEDULE("StudyActivitySchedule"),
  
  STUDYACTIVITY("StudyActivity"),
  
  STUDYACTIVITYINSTANCE("StudyActivityInstance"),
  
  STUDYACTIVITYSUBGROUP("StudyActivitySubGroup"),
  
  STUDYACTIVITYGROUP("StudyActivityGroup"),
  
  STUDYSOAGROUP("StudySoAGroup"),
  
  STUDYEPOCH("StudyEpoch"),
  
  STUDYVISIT("StudyVisit"),
  
  STUDYSOAFOOTNOTE("StudySoAFootnote");

  private final String value;

  SoAItemType(String v) {
    this.value = v;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

}
