/*
 * Wraps one validation detail entry. Error code, message and ctx are read as single optional
 * strings, while field is read through getStringList and so yields a list.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface ValidationDetail extends ApiResource {

    public default Optional<String> errorCode() {
        return getString("error_code");
    }

    public default List<String> field() {
        return getStringList("field");
    }

    public default Optional<String> msg() {
        return getString("msg");
    }

    public default Optional<String> ctx() {
        return getString("ctx");
    }

}
