package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Nested under SimpleCTTermNameAndAttributes; it holds only the NCI preferred name.
 */
public interface SimpleTermAttributes extends ApiResource {

	/**
	 * The NCI Preferred Name of the term
	 */
	public default Optional<String> nciPreferredName() {
		return getString("nci_preferred_name");
	}

}
