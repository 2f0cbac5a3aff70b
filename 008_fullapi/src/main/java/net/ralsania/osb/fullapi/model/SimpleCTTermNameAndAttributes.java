/*
 * Combines a term uid with two nested objects, which getObject wraps as SimpleTermName and
 * SimpleTermAttributes views for callers to chain into.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleCTTermNameAndAttributes extends ApiResource {

	public default Optional<String> termUid() {
		return getString("term_uid");
	}

	public default Optional<SimpleTermName> name() {
		return getObject("name", SimpleTermName.class);
	}

	public default Optional<SimpleTermAttributes> attributes() {
		return getObject("attributes", SimpleTermAttributes.class);
	}

}
