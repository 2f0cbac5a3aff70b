/*
 * Read-only view of a library activity instance, like LibraryActivity but with topic_code and
 * param_code in place of is_data_collected. Its groupings are typed as
 * LibraryActivityGroupingWithActivity, so each entry also carries the activity's uid and name.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface LibraryActivityInstance extends ApiResource {
    default Optional<String> uid() {
        return getString("uid");
    }

    /**
     * library and status are returned as strings, not as the Library or LibraryItemStatus enums.
     */
    default Optional<String> library() {
        return getString("library");
    }

    default Optional<String> name() {
        return getString("name");
    }

    default Optional<String> definition() {
        return getString("definition");
    }

    default Optional<String> nciConceptId() {
        return getString("nci_concept_id");
    }

    default Optional<String> nciConceptName() {
        return getString("nci_concept_name");
    }

    default Optional<String> topicCode() {
        return getString("topic_code");
    }

    default Optional<String> paramCode() {
        return getString("param_code");
    }

    default Optional<String> status() {
        return getString("status");
    }

    default Optional<String> version() {
        return getString("version");
    }

    default List<LibraryActivityGroupingWithActivity> groupings() {
        return getList("groupings", LibraryActivityGroupingWithActivity.class);
    }
}
