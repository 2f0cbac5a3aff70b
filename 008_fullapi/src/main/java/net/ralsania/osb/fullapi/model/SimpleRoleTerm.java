/*
 * Role term view that reads the term's uid, its codelist's uid and its name, each as an Optional
 * string.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleRoleTerm extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> codelistUid() {
		return getString("codelist_uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

}
