/*
 * Presents an activity library entry as a read-only view over an ApiResource. Each default method
 * maps a camelCase accessor to one snake_case JSON key through the inherited getters. The
 * interface keeps no state of its own; every value comes from the underlying resource on each
 * call.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleActivity extends ApiResource {

	public default Optional<String> uid() {
		return getString("uid");
	}

	public default Optional<String> nciConceptId() {
		return getString("nci_concept_id");
	}

	public default Optional<String> nciConceptName() {
		return getString("nci_concept_name");
	}

	public default Optional<String> name() {
		return getString("name");
	}

	public default Optional<String> nameSentenceCase() {
		return getString("name_sentence_case");
	}

	/**
	 * This accessor returns a List, not an Optional, through getStringList, so callers get no
	 * separate absent marker for synonyms.
	 */
	public default List<String> synonyms() {
		return getStringList("synonyms");
	}

	public default Optional<String> definition() {
		return getString("definition");
	}

	public default Optional<String> abbreviation() {
		return getString("abbreviation");
	}

	/**
	 * Flags come back as Optional<Boolean>, so a missing key stays distinct from false.
	 */
	public default Optional<Boolean> isDataCollected() {
		return getBoolean("is_data_collected");
	}

	public default Optional<Boolean> isMultipleSelectionAllowed() {
		return getBoolean("is_multiple_selection_allowed");
	}

	public default Optional<String> libraryName() {
		return getString("library_name");
	}

	public default Optional<String> version() {
		return getString("version");
	}

	public default Optional<String> status() {
		return getString("status");
	}

	/**
	 * Start and end dates are returned as raw strings; nothing here parses or compares them.
	 */
	public default Optional<String> startDate() {
		return getString("start_date");
	}

	public default Optional<String> endDate() {
		return getString("end_date");
	}

	public default Optional<String> authorUsername() {
		return getString("author_username");
	}

}
