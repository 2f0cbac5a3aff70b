package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface SimpleCodelistTermModel extends ApiResource {

	/**
	 * The CTTerm uid
	 */
	public default Optional<String> termUid() {
		return getString("term_uid");
	}

	/**
	 * The CTTerm name
	 */
	public default Optional<String> termName() {
		return getString("term_name");
	}

	/**
	 * The CTTerm preferred term
	 */
	public default Optional<String> preferredTerm() {
		return getString("preferred_term");
	}

	/**
	 * The codelist uid the CTTerm is linked to
	 */
	public default Optional<String> codelistUid() {
		return getString("codelist_uid");
	}

	/**
	 * The codelist name the CTTerm is linked to
	 */
	public default Optional<String> codelistName() {
		return getString("codelist_name");
	}

	/**
	 * The codelist submission value the CTTerm is linked to
	 */
	public default Optional<String> codelistSubmissionValue() {
		return getString("codelist_submission_value");
	}

	/**
	 * OptionalInt: getAsInt throws NoSuchElementException when it is empty, so sorting by order
	 * needs a fallback such as orElse(Integer.MAX_VALUE).
	 */
	public default OptionalInt order() {
		return getInt("order");
	}

	/**
	 * The term's own submission value, read from a different key than codelistSubmissionValue
	 * above.
	 */
	public default Optional<String> submissionValue() {
		return getString("submission_value");
	}

	/**
	 * Queried at date
	 */
	public default Optional<String> queriedEffectiveDate() {
		return getString("queried_effective_date");
	}

	/**
	 * In-date conflict?
	 */
	public default Optional<Boolean> dateConflict() {
		return getBoolean("date_conflict");
	}

}
