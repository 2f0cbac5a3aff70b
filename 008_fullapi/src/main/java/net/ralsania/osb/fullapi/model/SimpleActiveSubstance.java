/*
 * Reads an active substance record as a typed view over a JSON resource. Each default method looks
 * up one snake_case key through the inherited ApiResource getters and returns an Optional.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleActiveSubstance extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> analyteNumber() {
		return getString("analyte_number");
	}

	public default Optional<String> shortNumber() {
		return getString("short_number");
	}

	public default Optional<String> longNumber() {
		return getString("long_number");
	}

	public default Optional<String> inn() {
		return getString("inn");
	}

	public default Optional<String> externalId() {
		return getString("external_id");
	}

	/**
	 * Unlike the string fields, this nested value is read through getObject as a CompoundSubstance
	 * view.
	 */
	public default Optional<CompoundSubstance> unii() {
		return getObject("unii", CompoundSubstance.class);
	}

}
