/*
 * Gives a read-only view of a study epoch. Each method forwards a fixed snake_case key to the
 * typed ApiResource getter that matches the field. Text uses getString, and order, duration, day,
 * week and visit-count values use getInt. The three CT terms use getObject with
 * SimpleCTTermNameWithConflictFlag, and possible actions use getStringList. The interface holds no
 * state.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudyEpoch extends ApiResource {
  default Optional<String> studyUid() {
    return getString("study_uid");
  }

  default Optional<String> startRule() {
    return getString("start_rule");
  }

  default Optional<String> endRule() {
    return getString("end_rule");
  }

  default Optional<String> epoch() {
    return getString("epoch");
  }

  /**
   * The unit is a separate string from the integer duration, so a duration of 4 cannot be
   * interpreted without also reading this field.
   */
  default Optional<String> durationUnit() {
    return getString("duration_unit");
  }

  default OptionalInt order() {
    return getInt("order");
  }

  default Optional<String> description() {
    return getString("description");
  }

  /**
   * Duration is an OptionalInt, so check presence before combining it with durationUnit.
   */
  default OptionalInt duration() {
    return getInt("duration");
  }

  default Optional<String> colorHash() {
    return getString("color_hash");
  }

  default Optional<String> epochName() {
    return getString("epoch_name");
  }

  default Optional<String> epochSubtypeName() {
    return getString("epoch_subtype_name");
  }

  default Optional<String> epochTypeName() {
    return getString("epoch_type_name");
  }

  default Optional<String> epochSubtype() {
    return getString("epoch_subtype");
  }

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> studyVersion() {
    return getString("study_version");
  }

  /**
   * The three *_ctterm fields are nested objects typed as SimpleCTTermNameWithConflictFlag, unlike
   * epochName, epochTypeName and epochSubtypeName, which are flat strings.
   */
  default Optional<SimpleCTTermNameWithConflictFlag> epochCtterm() {
    return getObject("epoch_ctterm", SimpleCTTermNameWithConflictFlag.class);
  }

  default Optional<SimpleCTTermNameWithConflictFlag> epochSubtypeCtterm() {
    return getObject("epoch_subtype_ctterm", SimpleCTTermNameWithConflictFlag.class);
  }

  default Optional<SimpleCTTermNameWithConflictFlag> epochTypeCtterm() {
    return getObject("epoch_type_ctterm", SimpleCTTermNameWithConflictFlag.class);
  }

  /**
   * Start and end days and weeks are four independent integer keys, and nothing here converts
   * between days and weeks.
   */
  default OptionalInt startDay() {
    return getInt("start_day");
  }

  default OptionalInt endDay() {
    return getInt("end_day");
  }

  default OptionalInt startWeek() {
    return getInt("start_week");
  }

  default OptionalInt endWeek() {
    return getInt("end_week");
  }

  default Optional<String> startDate() {
    return getString("start_date");
  }

  default Optional<String> endDate() {
    return getString("end_date");
  }

  default Optional<String> status() {
    return getString("status");
  }

  default Optional<String> authorUsername() {
    return getString("author_username");
  }

  /**
   * Possible actions come back as a plain List of strings rather than an Optional.
   */
  default List<String> possibleActions() {
    return getStringList("possible_actions");
  }

  default Optional<String> changeDescription() {
    return getString("change_description");
  }

  /**
   * The visit count is read as an OptionalInt from its own key and is not derived from other data
   * in this interface.
   */
  default OptionalInt studyVisitCount() {
    return getInt("study_visit_count");
  }

  default Optional<String> changeType() {
    return getString("change_type");
  }
}
