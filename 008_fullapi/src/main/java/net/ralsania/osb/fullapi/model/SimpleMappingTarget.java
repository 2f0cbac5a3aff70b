package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Minimal mapping target reference that reads uid and name as Optional strings.
 */
public interface SimpleMappingTarget extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

}
