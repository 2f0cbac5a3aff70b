package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Minimal implementation guide reference that reads uid and name as Optional strings.
 */
public interface SimpleImplementationGuide extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

}
