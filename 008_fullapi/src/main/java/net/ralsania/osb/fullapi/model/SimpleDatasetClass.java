package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleDatasetClass extends ApiResource {

	/**
	 * Uid of the class which a given class implements - ImplementsClass
	 */
	public default Optional<String> datasetClassUid() {
		return getString("dataset_class_uid");
	}

	/**
	 * Name and uid come from separate keys and may be absent independently.
	 */
	public default Optional<String> datasetClassName() {
		return getString("dataset_class_name");
	}

}
