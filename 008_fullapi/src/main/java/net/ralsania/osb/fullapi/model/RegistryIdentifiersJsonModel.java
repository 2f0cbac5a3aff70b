package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/**
 * Read-only view of a study's registry identifiers. Each accessor reads one JSON key, so the
 * string literal fixes the wire format, not the method name. Every identifier has a sibling key
 * ending in "_null_value_code", read independently, so both, one or neither may be present.
 */
public interface RegistryIdentifiersJsonModel extends ApiResource {

	/**
	 * CT.gov Id
	 */
	public default Optional<String> ctGovId() {
		// Identifiers come back as raw strings with no format check; callers must not assume any
		// registry's pattern.
		return getString("ct_gov_id");
	}

	/**
	 * Null Value Code for CT.gov Id
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> ctGovIdNullValueCode() {
		// All thirteen null value codes share this term type, so one handler can serve every pair.
		return getObject("ct_gov_id_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * EUDRACT Id
	 */
	public default Optional<String> eudractId() {
		return getString("eudract_id");
	}

	/**
	 * Null Value Code for EUDRACT Id
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> eudractIdNullValueCode() {
		return getObject("eudract_id_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Universal Trial Number (UTN)
	 */
	public default Optional<String> universalTrialNumberUtn() {
		// Key suffixes vary between pairs, e.g. "_utn", "_ide_number" and "eu_trial_number", so
		// copy keys exactly when adding an identifier rather than deriving them from the method
		// name.
		return getString("universal_trial_number_utn");
	}

	/**
	 * Null Value Code for Universal Trial Number (UTN)
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> universalTrialNumberUtnNullValueCode() {
		return getObject("universal_trial_number_utn_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Japanese Trial Registry Id (JAPIC)
	 */
	public default Optional<String> japaneseTrialRegistryIdJapic() {
		return getString("japanese_trial_registry_id_japic");
	}

	/**
	 * Null Value Code for Japanese Trial Registry Id (JAPIC)
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> japaneseTrialRegistryIdJapicNullValueCode() {
		return getObject("japanese_trial_registry_id_japic_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Investigational New Drug Application (IND) Number
	 */
	public default Optional<String> investigationalNewDrugApplicationNumberInd() {
		return getString("investigational_new_drug_application_number_ind");
	}

	/**
	 * Null Value Code for Investigational New Drug Application (IND) Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> investigationalNewDrugApplicationNumberIndNullValueCode() {
		return getObject("investigational_new_drug_application_number_ind_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * EU Trial Number
	 */
	public default Optional<String> euTrialNumber() {
		return getString("eu_trial_number");
	}

	/**
	 * Null Value Code for EU Trial Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> euTrialNumberNullValueCode() {
		return getObject("eu_trial_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Civ ID SIN Number
	 */
	public default Optional<String> civIdSinNumber() {
		return getString("civ_id_sin_number");
	}

	/**
	 * Null Value Code for Civ ID SIN Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> civIdSinNumberNullValueCode() {
		return getObject("civ_id_sin_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * National Clinical Trial (NCT) Number
	 */
	public default Optional<String> nationalClinicalTrialNumber() {
		// The NCT number and the CT.gov id are separate keys and are not compared here, so the two
		// values may differ.
		return getString("national_clinical_trial_number");
	}

	/**
	 * Null Value Code for National Clinical Trial (NCT) Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> nationalClinicalTrialNumberNullValueCode() {
		return getObject("national_clinical_trial_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Japanese Trial Registry Number (JRCT)
	 */
	public default Optional<String> japaneseTrialRegistryNumberJrct() {
		return getString("japanese_trial_registry_number_jrct");
	}

	/**
	 * Null Value Code for Japanese Trial Registry Number (JRCT)
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> japaneseTrialRegistryNumberJrctNullValueCode() {
		return getObject("japanese_trial_registry_number_jrct_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * National Medical Products Administration (NMPA) Number
	 */
	public default Optional<String> nationalMedicalProductsAdministrationNmpaNumber() {
		return getString("national_medical_products_administration_nmpa_number");
	}

	/**
	 * Null Value Code for National Medical Products Administration (NMPA) Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> nationalMedicalProductsAdministrationNmpaNumberNullValueCode() {
		return getObject("national_medical_products_administration_nmpa_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Eudamed SRN Number
	 */
	public default Optional<String> eudamedSrnNumber() {
		return getString("eudamed_srn_number");
	}

	/**
	 * Null Value Code for Eudamed SRN Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> eudamedSrnNumberNullValueCode() {
		return getObject("eudamed_srn_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * Investigational Device Exemption (IDE) Number
	 */
	public default Optional<String> investigationalDeviceExemptionIdeNumber() {
		return getString("investigational_device_exemption_ide_number");
	}

	/**
	 * Null Value Code for Investigational Device Exemption (IDE) Number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> investigationalDeviceExemptionIdeNumberNullValueCode() {
		// Each null value code is returned as a whole term object; read its termUid or
		// sponsorPreferredName, not the object itself.
		return getObject("investigational_device_exemption_ide_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

	/**
	 * EU PAS number
	 */
	public default Optional<String> euPasNumber() {
		return getString("eu_pas_number");
	}

	/**
	 * Null Value Code for EU PAS number
	 */
	public default Optional<SimpleCTTermNameWithConflictFlag> euPasNumberNullValueCode() {
		return getObject("eu_pas_number_null_value_code", SimpleCTTermNameWithConflictFlag.class);
	}

}
