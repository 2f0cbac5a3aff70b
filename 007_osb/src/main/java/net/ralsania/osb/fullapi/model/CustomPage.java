/*
 * Wraps one page of a paged API response: the items list plus the total, page and size counters,
 * each read from its own key.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface CustomPage extends ApiResource {

    default List<ApiResource> items() {
        return getList("items", ApiResource.class);
    }

    /**
     * Reads the same items key as items(), but asks getList for the given resource type.
     */
    default <T extends ApiResource> List<T> items(Class<T> type) {
        return getList("items", type);
    }

    default OptionalInt total() {
        return getInt("total");
    }

    default OptionalInt page() {
        return getInt("page");
    }

    default OptionalInt size() {
        return getInt("size");
    }
}
