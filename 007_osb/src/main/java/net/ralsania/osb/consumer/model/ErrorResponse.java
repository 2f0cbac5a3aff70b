/*
 * Typed view over an error payload: the scalar keys come back as Optional strings, and the details
 * key comes back as a list of ValidationDetail views. All of them are read through the inherited
 * ApiResource getters.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Error Response supplied by OSB in case of errors and malformed requests.
 *
 */
public interface ErrorResponse extends ApiResource {
    /**
     * time stays an unparsed string.
     */
    default Optional<String> time() {
        return getString("time");
    }

    default Optional<String> path() {
        return getString("path");
    }

    default Optional<String> method() {
        return getString("method");
    }

    default Optional<String> type() {
        return getString("type");
    }

    default Optional<String> message() {
        return getString("message");
    }

    default List<ValidationDetail> details() {
        return getList("details", ValidationDetail.class);
    }
}
