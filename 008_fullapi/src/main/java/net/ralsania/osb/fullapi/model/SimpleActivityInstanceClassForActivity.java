/*
 * Reduced activity instance class view that reads only the "name" key as an Optional.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleActivityInstanceClassForActivity extends ApiResource {

	public default Optional<String> name() {
		return getString("name");
	}

}
