package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleNameModel extends ApiResource {

	/**
	 * The uid of the topic code or class
	 */
	public default Optional<String> uid() {
		return getString("uid");
	}

	/**
	 * Name of the topic code
	 */
	public default Optional<String> name() {
		return getString("name");
	}

	/**
	 * Name in sentence case of the topic code
	 */
	public default Optional<String> nameSentenceCase() {
		// The sentence-case name is a separate key, not derived from name here, so the two may
		// disagree.
		return getString("name_sentence_case");
	}

}
