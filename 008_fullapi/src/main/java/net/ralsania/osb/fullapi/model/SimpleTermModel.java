package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Minimal controlled term view that reads term_uid and name as Optional strings.
 */
public interface SimpleTermModel extends ApiResource {

	/**
	 * The CTTerm uid
	 */
	public default Optional<String> termUid() {
		return getString("term_uid");
	}

	/**
	 * The CTTerm name
	 */
	public default Optional<String> name() {
		return getString("name");
	}

}
