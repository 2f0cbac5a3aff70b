/*
 * Read-only view of a library activity: scalar keys come back as Optional values,
 * is_data_collected as a Boolean, and groupings as a list of LibraryActivityGrouping views that
 * name a group and a subgroup.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface LibraryActivity extends ApiResource {
    default Optional<String> uid() {
        return getString("uid");
    }

    /**
     * library and status are plain strings here, not the Library or LibraryItemStatus enums, so
     * compare them against the enums' getValue text.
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

    default Optional<Boolean> isDataCollected() {
        return getBoolean("is_data_collected");
    }

    default Optional<String> status() {
        return getString("status");
    }

    default Optional<String> version() {
        return getString("version");
    }

    default List<LibraryActivityGrouping> groupings() {
        return getList("groupings", LibraryActivityGrouping.class);
    }
}
