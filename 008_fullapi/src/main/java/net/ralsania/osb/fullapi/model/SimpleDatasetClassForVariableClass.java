/*
 * Dataset class reference for a variable class, holding its ordinal and name.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleDatasetClassForVariableClass extends ApiResource {

	/**
	 * This ordinal is a string, not an OptionalInt.
	 */
	public default Optional<String> ordinal() {
		return getString("ordinal");
	}

	public default Optional<String> datasetClassName() {
		return getString("dataset_class_name");
	}

}
