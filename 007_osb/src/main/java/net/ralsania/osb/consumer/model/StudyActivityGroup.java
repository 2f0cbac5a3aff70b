/*
 * View of a study activity group with uid, name, integer order and selection_uid.
 * StudyActivityInstance.studyActivityGroup() returns it, and StudyActivitySubgroup has the same
 * keys.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudyActivityGroup extends ApiResource {
    default Optional<String> uid() {
        return getString("uid");
    }

    default Optional<String> name() {
        return getString("name");
    }

    default OptionalInt order() {
        return getInt("order");
    }

    default Optional<String> selectionUid() {
        return getString("selection_uid");
    }
}
