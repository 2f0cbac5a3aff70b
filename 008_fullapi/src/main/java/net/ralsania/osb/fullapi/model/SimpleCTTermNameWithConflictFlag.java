package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Simple with just the term uid, the sponsor preferred name, the queried effective date, and the date conflict flag
 */
public interface SimpleCTTermNameWithConflictFlag extends ApiResource {

	/**
	 * The term uid
	 */
	public default Optional<String> termUid() {
		return getString("term_uid");
	}

	/**
	 * The sponsor preferred name of the term
	 */
	public default Optional<String> sponsorPreferredName() {
		return getString("sponsor_preferred_name");
	}

	/**
	 * Queried effective date
	 */
	public default Optional<String> queriedEffectiveDate() {
		// The queried date comes back as an unparsed string.
		return getString("queried_effective_date");
	}

	/**
	 * Date conflict
	 */
	public default Optional<Boolean> dateConflict() {
		// Boxed Boolean: an absent flag is distinct from false, so callers must choose a default
		// explicitly.
		return getBoolean("date_conflict");
	}

}
