package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Activity instance class as seen from an activity item. Each method reads one snake_case key of
 * the underlying resource through the ApiResource getters.
 */
public interface SimpleActivityInstanceClassForItem extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

	/**
	 * Four boolean flags follow; each is an Optional<Boolean>, so a missing key is not read as
	 * false.
	 */
	public default Optional<Boolean> adamParamSpecificEnabled() {
		return getBoolean("adam_param_specific_enabled");
	}

	public default Optional<Boolean> isAdditionalOptional() {
		return getBoolean("is_additional_optional");
	}

	public default Optional<Boolean> isDefaultLinked() {
		return getBoolean("is_default_linked");
	}

	public default Optional<Boolean> mandatory() {
		return getBoolean("mandatory");
	}

	/**
	 * Modification metadata and version are returned as raw strings.
	 */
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
