/*
 * Describes one compound selection of a study as default accessors over a generic ApiResource,
 * each reading a fixed snake_case key and holding no state. Three nested model objects give the
 * compound, its alias and the medicinal product. Five treatment and dispensing attributes, plus a
 * reason for a missing value, are codelist terms read through getObject.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface StudySelectionCompound extends ApiResource {
	default Optional<String> studyUid() {
		return getString("study_uid");
	}

	default Optional<String> studyVersion() {
		return getString("study_version");
	}

	default OptionalInt order() {
		return getInt("order");
	}

	default Optional<String> projectNumber() {
		return getString("project_number");
	}

	default Optional<String> projectName() {
		return getString("project_name");
	}

	default Optional<String> studyCompoundUid() {
		return getString("study_compound_uid");
	}

	/**
	 * Compound, alias and medicinal product are read from separate keys; nothing here checks that
	 * the alias or the product belongs to the returned compound.
	 */
	default Optional<Compound> compound() {
		return getObject("compound", Compound.class);
	}

	default Optional<CompoundAlias> compoundAlias() {
		return getObject("compound_alias", CompoundAlias.class);
	}

	default Optional<MedicinalProduct> medicinalProduct() {
		return getObject("medicinal_product", MedicinalProduct.class);
	}

	default Optional<SimpleCodelistTermModel> typeOfTreatment() {
		return getObject("type_of_treatment", SimpleCodelistTermModel.class);
	}

	default Optional<SimpleCodelistTermModel> dispenser() {
		return getObject("dispenser", SimpleCodelistTermModel.class);
	}

	default Optional<SimpleCodelistTermModel> doseFrequency() {
		return getObject("dose_frequency", SimpleCodelistTermModel.class);
	}

	default Optional<SimpleCodelistTermModel> dispensedIn() {
		return getObject("dispensed_in", SimpleCodelistTermModel.class);
	}

	default Optional<SimpleCodelistTermModel> deliveryDevice() {
		return getObject("delivery_device", SimpleCodelistTermModel.class);
	}

	default Optional<String> otherInfo() {
		return getString("other_info");
	}

	/**
	 * The reason for a missing value is itself a codelist term, read independently of whether the
	 * other fields are present.
	 */
	default Optional<SimpleCodelistTermModel> reasonForMissingNullValue() {
		return getObject("reason_for_missing_null_value", SimpleCodelistTermModel.class);
	}

	/**
	 * Only a count of dosings is held here, as a primitive OptionalInt; the dosings themselves are
	 * not exposed by this interface.
	 */
	default OptionalInt studyCompoundDosingCount() {
		return getInt("study_compound_dosing_count");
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
