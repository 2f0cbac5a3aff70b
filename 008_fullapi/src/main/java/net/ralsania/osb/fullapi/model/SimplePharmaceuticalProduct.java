package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Minimal pharmaceutical product reference that reads uid and external_id as Optional strings.
 */
public interface SimplePharmaceuticalProduct extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> externalId() {
		return getString("external_id");
	}

}
