/*
 * Read-only view of an activity record: each default method reads one key through the ApiResource
 * getters, turning camelCase accessor names into snake_case keys, so nciConceptId() reads
 * nci_concept_id.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface Activity extends ApiResource {
    default Optional<String> uid() {
        return getString("uid");
    }

    default Optional<String> name() {
        return getString("name");
    }

    default Optional<String> nciConceptId() {
        return getString("nci_concept_id");
    }

    default Optional<String> nciConceptName() {
        return getString("nci_concept_name");
    }

    /**
     * order is read with getInt, so it comes back as an OptionalInt rather than an Optional
     * wrapping an Integer.
     */
    default OptionalInt order() {
        return getInt("order");
    }

    default Optional<String> version() {
        return getString("version");
    }
}
