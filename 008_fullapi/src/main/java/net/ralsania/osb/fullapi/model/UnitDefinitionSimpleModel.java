/*
 * Gives a reduced unit view of identifier, name and dimension name, each read by key through the
 * inherited getString and returned as an Optional.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface UnitDefinitionSimpleModel extends ApiResource {

    public default Optional<String> uid() {
        return getString("uid");
    }

    public default Optional<String> name() {
        return getString("name");
    }

    public default Optional<String> dimensionName() {
        return getString("dimension_name");
    }

}
