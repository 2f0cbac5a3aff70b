/*
 * Reads one validation error entry as an optional error code and its message text.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ValidationDetail extends ApiResource {

    default Optional<String> errorCode() {
        return getString("error_code");
    }

    default Optional<String> msg() {
        return getString("msg");
    }
}
