/*
 * Lag time read from JSON. It holds a numeric value, its unit's uid and label, and an SDTM
 * domain's uid and label.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalDouble;

import net.ralsania.web.api.ApiResource;

public interface SimpleLagTime extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	/**
	 * getDouble returns an OptionalDouble; the unit fields below are needed to interpret the
	 * number.
	 */
	public default OptionalDouble value() {
		return getDouble("value");
	}

	public default Optional<String> unitDefinitionUid() {
		return getString("unit_definition_uid");
	}

	public default Optional<String> unitLabel() {
		return getString("unit_label");
	}

	public default Optional<String> sdtmDomainUid() {
		return getString("sdtm_domain_uid");
	}

	public default Optional<String> sdtmDomainLabel() {
		return getString("sdtm_domain_label");
	}

}
