package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Subgroup view that reads identity, version, status, start date and definition, each from one
 * JSON key as an Optional string.
 */
public interface SimpleSubGroup extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

	public default Optional<String> version() {
		return getString("version");
	}

	public default Optional<String> status() {
		return getString("status");
	}

	/**
	 * The start date is returned as an unparsed string.
	 */
	public default Optional<String> startDate() {
		return getString("start_date");
	}

	public default Optional<String> definition() {
		return getString("definition");
	}

}
