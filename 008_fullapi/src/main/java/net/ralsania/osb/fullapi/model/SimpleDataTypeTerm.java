package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SimpleDataTypeTerm extends ApiResource {

	/**
	 * Term in CDISC Terminology for the Data Type of a dataset variable - TargetDatatype
	 */
	public default Optional<String> uid() {
		return getString("uid");
	}

	/**
	 * The codelist uid is read separately from the term uid; either may be absent.
	 */
	public default Optional<String> codelistUid() {
		return getString("codelist_uid");
	}

	public default Optional<String> name() {
		return getString("name");
	}

}
