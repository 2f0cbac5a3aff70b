/*
 * Lists the OSB REST endpoints that can be exposed, each as a display name, a descriptive label
 * and an endpoint path. OsbLibraryProvider.createFor reads these through the getters. It
 * percent-encodes the braces of placeholders such as {study_uid} and resolves the path against the
 * library URI to form a member's URI.
 */
package net.ralsania.datatable.provider.osb;

import lombok.Getter;

/**
 * Lombok generates getName, getLabel and getEndpoint. getName returns the display string, such as
 * "CT Terms", while the final Enum.name() still returns the constant identifier.
 */
@Getter
public enum OsbMember
{
  /*
   * CONSUMER API
   * =============================================================================================
   */
  //@formatter:off
	CONSUMER_STUDIES("Studies",
                   "List of all available studies",
                   "/consumer-api/v1/studies"),

	CONSUMER_STUDY_VISITS("Study_Visits",
                        "List of all visits inside of a study",
                        "/consumer-api/v1/studies/{study_uid}/study-visits"),

	/**
	 * The {study_uid} placeholder stays literal here. It becomes "%7Bstudy_uid%7D" in the member
	 * URI and is not filled with a study identifier in this code.
	 */
	CONSUMER_STUDY_ACTIVITIES("Study_Activities",
                            "List of all study activities inside of a study",
                            "/consumer-api/v1/studies/{study_uid}/study-activities"),

	CONSUMER_STUDY_ACTIVITY_INSTANCES("Study_Activity_Instances",
                                    "List of all study Activity instances inside of a study",
                                    "/consumer-api/v1/studies/{study_uid}/study-activity-instances"),

	/**
	 * An empty label is allowed and is copied unchanged into the member.
	 */
	CONSUMER_LIBRARY_ACTIVITIES("Library_Activities",
	                            "",
	                            "/consumer-api/v1/library/activities"),

	CONSUMER_LIBRARY_ACTIVITY_INSTANCES("Library_Activity_Instances",
                                      "",
                                      "/consumer-api/v1/library/activity-instances"),

	/*
	 * LISTINGS ANALYSIS META
	 * =============================================================================================
	 */
	ASM_MDVISIT("Listings ASM (MDVISIT)",
	             "Studies -> View Listings -> Analyss Study Meta -> MDVisit",
	             "api/listings/studies/{study_uid}/adam/mdvisit"),
	/**
	 * Listing paths are relative, so they keep any base path of the library URI.
	 * provideLibraryMembers adds MDENDPNT before MDVISIT, unlike the declaration order here.
	 */
	ASM_MDENDPNT("Listings ASM (MDENDPNT)",
               "Studies -> View Listings -> Analyss Study Meta -> MDEndpnt",
               "api/listings/studies/{study_uid}/adam/mdendpnt"),
	ASM_MDFLOW("Listings ASM (MDFLOW)",
             "Studies -> View Listings -> Analyss Study Meta -> MDFlow",
             "api/listings/studies/{study_uid}/adam/mdflow"),

	/*
	 * SDTM STUDY DESIGN DATA
	 * =============================================================================================
	 */
  SDTM_SD_TA("SDTM Study Design Data (TA)",
             "Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Arm",
             "api/listings/studies/{study_uid}/sdtm/ta"),
  SDTM_SD_TE("SDTM Study Design Data (TE)",
             "Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Elements",
             "api/listings/studies/{study_uid}/sdtm/te"),
  SDTM_SD_TV("SDTM Study Design Data (TV)",
             "Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Visits",
             "api/listings/studies/{study_uid}/sdtm/tv"),
  SDTM_SD_TI("SDTM Study Design Data (TI)",
             "Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Inclusion/Exclusion Criteria",
             "api/listings/studies/{study_uid}/sdtm/ti"),
  SDTM_SD_TDM("SDTM Study Design Data (TDM)",
             "Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Disease Milestone",
             "api/listings/studies/{study_uid}/sdtm/tdm"),
  SDTM_SD_TS("SDTM Study Design Data (TS)",
             "Studies -> View Specifications -> SDTM Study Design Datasets -> Trial Summary",
             "api/listings/studies/{study_uid}/sdtm/ts"),

  /*
   * LIBRARY INFORMATION
   * =============================================================================================
   */
  LIB_CDL_CAT("CT Catalogues",
              "Library -> Code Lists -> CT Catalogues",
              "api/ct/codelists"),

  LIB_CDL_TERMS("CT Terms",
                "Library -> Code Lists -> Terms",
                "api/ct/terms"),

  LIB_DICT_SNOMED("Dict SNOMED",
                  "Library -> Dictionaries -> SNOMED",
                  "api/dictionaries/codelists?library_name=SNOMED"),
  LIB_DICT_UNII("Dict UNII",
                  "Library -> Dictionaries -> UNII",
                  "api/dictionaries/codelists?library_name=UNII"),
  /**
   * The query value uses a hyphen, MED-RT, while the constant and display name use an underscore,
   * so the query cannot be derived from the constant name.
   */
  LIB_DICT_MED_RT("Dict MED_RT",
                  "Library -> Dictionaries -> MED_RT",
                  "api/dictionaries/codelists?library_name=MED-RT"),
  LIB_DICT_UCUM("Dict UCUM",
                "Library -> Dictionaries -> UCUM",
                "api/dictionaries/codelists?library_name=UCUM")

  ;
  //@formatter:on
  private final String name;
  private final String label;
  private final String endpoint;

  /**
   * Values are stored as given, without checks. A null endpoint would reach createFor, where
   * calling replace on it throws NullPointerException.
   */
  private OsbMember(final String aName, final String aLabel, final String aEndpoint)
  {
    name = aName;
    label = aLabel;
    endpoint = aEndpoint;
  }

}
