/*
 * Describes one data supplier selection of a study as default accessors over a generic
 * ApiResource, each reading a fixed snake_case key. It mixes the fields of the study selection
 * with fields of the underlying supplier, such as its own uid, name, description, order and base
 * URLs.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionDataSupplier extends ApiResource {
	default Optional<String> studyUid() {
		return getString("study_uid");
	}

	default Optional<String> studyVersion() {
		return getString("study_version");
	}

	default Optional<String> studyDataSupplierUid() {
		return getString("study_data_supplier_uid");
	}

	/**
	 * There are two integer positions: study_data_supplier_order here and the plain order key
	 * below. They are separate fields, and neither is derived from the other.
	 */
	public default OptionalInt studyDataSupplierOrder() {
		return getInt("study_data_supplier_order");
	}

	default Optional<SimpleCodelistTermModel> studyDataSupplierType() {
		return getObject("study_data_supplier_type", SimpleCodelistTermModel.class);
	}

	default Optional<String> dataSupplierUid() {
		return getString("data_supplier_uid");
	}

	default Optional<String> name() {
		return getString("name");
	}

	default Optional<String> description() {
		return getString("description");
	}

	public default OptionalInt order() {
		return getInt("order");
	}

	/**
	 * Both base URLs come back as plain strings; nothing here parses or validates them.
	 */
	default Optional<String> apiBaseUrl() {
		return getString("api_base_url");
	}

	default Optional<String> uiBaseUrl() {
		return getString("ui_base_url");
	}

	default Optional<String> startDate() {
		return getString("start_date");
	}

	default Optional<String> authorUsername() {
		return getString("author_username");
	}

	default Optional<String> endDate() {
		return getString("end_date");
	}

	default Optional<String> status() {
		return getString("status");
	}

	default Optional<String> changeType() {
		return getString("change_type");
	}

}
