/*
 * Reads an activity instance class from its JSON keys. Each method returns one Optional field
 * through the inherited ApiResource getters and holds no state of its own.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleActivityInstanceClass extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

	public default Optional<String> definition() {
		return getString("definition");
	}

	/**
	 * This is the only flag, and it is an Optional<Boolean>, so absent differs from false.
	 */
	public default Optional<Boolean> isDomainSpecific() {
		return getBoolean("is_domain_specific");
	}

	public default Optional<String> libraryName() {
		return getString("library_name");
	}

	/**
	 * The modification date stays a raw string here.
	 */
	public default Optional<String> modifiedDate() {
		return getString("modified_date");
	}

	public default Optional<String> modifiedBy() {
		return getString("modified_by");
	}

	public default Optional<String> version() {
		return getString("version");
	}

	public default Optional<String> status() {
		return getString("status");
	}

}
