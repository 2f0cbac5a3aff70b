/*
 * Dataset reference for a dataset variable, made of an integer ordinal and a uid.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface SimpleDatasetForDatasetVariable extends ApiResource {

	/**
	 * Ordinal
	 */
	public default OptionalInt ordinal() {
		// An OptionalInt keeps a missing ordinal apart from 0.
		return getInt("ordinal");
	}

	public default Optional<String> uid() {
		return getString("uid");
	}

}
