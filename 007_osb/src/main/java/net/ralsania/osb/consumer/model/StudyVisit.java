/*
 * Presents a study visit record as read-only typed accessors over an ApiResource. Each default
 * method reads one snake_case key through the inherited getters and returns it as an Optional,
 * OptionalInt or OptionalDouble, so callers never handle the key names themselves. Related values
 * come as pairs of uid and display name: visit type, window unit, study epoch and time unit.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudyVisit extends ApiResource {
    default Optional<String> studyUid() {
        return getString("study_uid");
    }

    default Optional<String> uid() {
        return getString("uid");
    }

    default Optional<String> visitClass() {
        return getString("visit_class");
    }

    default Optional<String> visitSubclass() {
        return getString("visit_subclass");
    }

    default Optional<String> visitName() {
        return getString("visit_name");
    }

    default OptionalInt visitOrder() {
        return getInt("visit_order");
    }

    default OptionalInt uniqueVisitNumber() {
        return getInt("unique_visit_number");
    }

    /**
     * Read through getDouble, unlike the int-typed visitOrder and uniqueVisitNumber, so this
     * number may carry a fractional part.
     */
    default OptionalDouble visitNumber() {
        return getDouble("visit_number");
    }

    default Optional<String> visitShortName() {
        return getString("visit_short_name");
    }

    /**
     * The window bounds carry no unit of their own; read them together with visitWindowUnitUid or
     * visitWindowUnitName.
     */
    default OptionalInt visitWindowMin() {
        return getInt("visit_window_min");
    }

    default OptionalInt visitWindowMax() {
        return getInt("visit_window_max");
    }

    /**
     * Returned as Optional<Boolean>, so callers must handle an empty result separately from false.
     */
    default Optional<Boolean> isGlobalAnchorVisit() {
        return getBoolean("is_global_anchor_visit");
    }

    default Optional<String> visitTypeUid() {
        return getString("visit_type_uid");
    }

    default Optional<String> visitTypeName() {
        return getString("visit_type_name");
    }

    default Optional<String> visitWindowUnitUid() {
        return getString("visit_window_unit_uid");
    }

    default Optional<String> visitWindowUnitName() {
        return getString("visit_window_unit_name");
    }

    default Optional<String> studyEpochUid() {
        return getString("study_epoch_uid");
    }

    default Optional<String> studyEpochName() {
        return getString("study_epoch_name");
    }

    default Optional<String> timeUnitUid() {
        return getString("time_unit_uid");
    }

    default Optional<String> timeUnitName() {
        return getString("time_unit_name");
    }

    default Optional<String> timeValueUid() {
        return getString("time_value_uid");
    }

    /**
     * Holds only the number; its unit comes from timeUnitUid or timeUnitName and its reference
     * point from timeReferenceName.
     */
    default OptionalInt timeValue() {
        return getInt("time_value");
    }

    default Optional<String> timeReferenceName() {
        return getString("time_reference_name");
    }
}
