package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Data model minimal attributes
 */
public interface SimpleDataModel extends ApiResource {

	/**
	 * Both keys are read independently; a name may come without a uid.
	 */
	public default Optional<String> uid() {
		return getString("uid");
	}

	/**
	 * Name of the data model
	 */
	public default Optional<String> name() {
		return getString("name");
	}

}
