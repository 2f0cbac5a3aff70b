package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

/**
 * Study SoA group entry that pairs the study-level uid with a group term's uid and name, plus a
 * position.
 */
public interface SimpleStudySoAGroup extends ApiResource {

	public default Optional<String> studySoaGroupUid() {
		return getString("study_soa_group_uid");
	}

	public default Optional<String> soaGroupTermUid() {
		return getString("soa_group_term_uid");
	}

	public default Optional<String> soaGroupTermName() {
		return getString("soa_group_term_name");
	}

	/**
	 * An OptionalInt here keeps an absent order apart from 0.
	 */
	public default OptionalInt order() {
		return getInt("order");
	}

}
