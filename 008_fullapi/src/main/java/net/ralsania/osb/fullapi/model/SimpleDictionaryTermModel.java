/*
 * Dictionary term view with three independent string keys: the term's uid, its name and the id of
 * the dictionary holding it.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleDictionaryTermModel extends ApiResource {

	/**
	 * The DictionaryTerm uid
	 */
	public default Optional<String> termUid() {
		return getString("term_uid");
	}

	/**
	 * The DictionaryTerm name
	 */
	public default Optional<String> name() {
		return getString("name");
	}

	/**
	 * The dictionary id
	 */
	public default Optional<String> dictionaryId() {
		return getString("dictionary_id");
	}

}
