/*
 * Describes one dosing record that ties a study compound to a study element with a dose value. The
 * two nested resources and the dose are read through getObject, which receives the target
 * interface class so the nested data comes back typed. Scalar fields use getString and getInt.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

/**
 * Compound dosing related to StudyElements
 */
public interface StudyCompoundDosing extends ApiResource {
  default Optional<String> studyUid() {
    return getString("study_uid");
  }

  default Optional<String> studyVersion() {
    return getString("study_version");
  }

  /**
   * The order is an OptionalInt, so check presence before sorting dosings by it.
   */
  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<String> projectNumber() {
    return getString("project_number");
  }

  default Optional<String> projectName() {
    return getString("project_name");
  }

  default Optional<String> studyCompoundDosingUid() {
    return getString("study_compound_dosing_uid");
  }

  /**
   * The class argument sets the returned type, so the data under study_compound is exposed through
   * StudySelectionCompound's accessors.
   */
  default Optional<StudySelectionCompound> studyCompound() {
    return getObject("study_compound", StudySelectionCompound.class);
  }

  default Optional<StudySelectionElement> studyElement() {
    return getObject("study_element", StudySelectionElement.class);
  }

  /**
   * The dose is a nested value-with-unit object, not a bare number, so the amount and unit are
   * read from the returned SimpleNumericValueWithUnit.
   */
  default Optional<SimpleNumericValueWithUnit> doseValue() {
    return getObject("dose_value", SimpleNumericValueWithUnit.class);
  }

  default Optional<String> startDate() {
    return getString("start_date");
  }

  default Optional<String> authorUsername() {
    return getString("author_username");
  }

  default Optional<String> endDate() {
    return getString("end_date");
  }

  default Optional<String> changeType() {
    return getString("change_type");
  }
}
