/*
 * Links to a data model implementation guide by ordinal and name.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface SimpleDataModelIG extends ApiResource {

	/**
	 * Ordinal
	 */
	public default OptionalInt ordinal() {
		// getInt yields an OptionalInt, so an absent ordinal stays empty and is not zero.
		return getInt("ordinal");
	}

	public default Optional<String> dataModelIgName() {
		return getString("data_model_ig_name");
	}

}
