package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Same keys as SimpleReferencedCodelist, yet a separate, unrelated type.
 */
public interface SimpleReferencedCodelistForVariableClass extends ApiResource {

	/**
	 * Codelist ID in CT
	 */
	public default Optional<String> uid() {
		return getString("uid");
	}

	/**
	 * Name of the Codelist in CT
	 */
	public default Optional<String> name() {
		return getString("name");
	}

}
