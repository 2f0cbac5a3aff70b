package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Minimal study visit reference that reads the uid, the visit name and the visit type name as
 * Optional strings.
 */
public interface SimpleStudyVisit extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> visitName() {
		return getString("visit_name");
	}

	public default Optional<String> visitTypeName() {
		return getString("visit_type_name");
	}

}
