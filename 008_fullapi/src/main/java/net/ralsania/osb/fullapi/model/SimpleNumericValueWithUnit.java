package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalDouble;

import net.ralsania.web.api.ApiResource;

/**
 * Numeric value paired with its unit, read from four keys of the underlying resource.
 */
public interface SimpleNumericValueWithUnit extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	/**
	 * The value is an OptionalDouble from getDouble; it carries no unit by itself.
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

}
