/*
 * Read-only view of one activity instance, with each accessor reading a single snake_case key
 * through the ApiResource getters; unlike Activity, it has no order key.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ActivityInstance extends ApiResource {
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
     * param_code and topic_code are returned as raw strings, and nothing here checks their format.
     */
    default Optional<String> paramCode() {
        return getString("param_code");
    }

    default Optional<String> topicCode() {
        return getString("topic_code");
    }

    default Optional<String> version() {
        return getString("version");
    }
}
