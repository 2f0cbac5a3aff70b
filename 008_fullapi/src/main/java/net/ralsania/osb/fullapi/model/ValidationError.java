/*
 * Wraps one validation error, reading loc as a string list, msg as an optional string, and the
 * "type" key through type_.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ValidationError extends ApiResource {

    public default List<String> loc() {
        return getStringList("loc");
    }

    public default Optional<String> msg() {
        return getString("msg");
    }

    public default Optional<String> type_() {
        return getString("type");
    }

}
