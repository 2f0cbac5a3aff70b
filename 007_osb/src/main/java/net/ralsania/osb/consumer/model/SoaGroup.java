/*
 * View of an SoA group with uid, name, integer order and selection_uid;
 * StudyActivityInstance.soaGroup() returns this type.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface SoaGroup extends ApiResource {
    default Optional<String> uid() {
        return getString("uid");
    }

    default Optional<String> name() {
        return getString("name");
    }

    /**
     * order is read with getInt into an OptionalInt.
     */
    default OptionalInt order() {
        return getInt("order");
    }

    default Optional<String> selectionUid() {
        return getString("selection_uid");
    }
}
