/*
 * Activity item class view over a JSON resource. It exposes its own uid and name alongside parent
 * references, all read as Optional strings.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleActivityItemClass extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

	/**
	 * parent_name and parent_uid are read separately; nothing here checks that they describe the
	 * same parent.
	 */
	public default Optional<String> parentName() {
		return getString("parent_name");
	}

	public default Optional<String> parentUid() {
		return getString("parent_uid");
	}

	public default Optional<String> definition() {
		return getString("definition");
	}

	public default Optional<String> modifiedDate() {
		return getString("modified_date");
	}

	public default Optional<String> modifiedBy() {
		return getString("modified_by");
	}

	public default Optional<String> version() {
		return getString("version");
	}

	public default Optional<String> status() {
		return getString("status");
	}

}
