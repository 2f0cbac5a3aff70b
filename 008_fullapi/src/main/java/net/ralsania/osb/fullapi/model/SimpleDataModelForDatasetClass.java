/*
 * Links a dataset class to a data model by name and ordinal.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleDataModelForDatasetClass extends ApiResource {

	/**
	 * Name of the data model
	 */
	public default Optional<String> dataModelName() {
		return getString("data_model_name");
	}

	/**
	 * Ordinal
	 */
	public default Optional<String> ordinal() {
		// The ordinal is read as a string through getString, not as an int.
		return getString("ordinal");
	}

}
