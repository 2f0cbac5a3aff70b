package net.ralsania.osb.fullapi.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.ActiveSubstance;
import net.ralsania.osb.fullapi.model.Activity;
import net.ralsania.osb.fullapi.model.ActivityGroup;
import net.ralsania.osb.fullapi.model.ActivityGroupForActivitySubGroup;
import net.ralsania.osb.fullapi.model.ActivityInstance;
import net.ralsania.osb.fullapi.model.ActivityInstanceClass;
import net.ralsania.osb.fullapi.model.ActivityInstruction;
import net.ralsania.osb.fullapi.model.ActivityInstructionPreInstance;
import net.ralsania.osb.fullapi.model.ActivityInstructionPreInstanceVersion;
import net.ralsania.osb.fullapi.model.ActivityInstructionTemplate;
import net.ralsania.osb.fullapi.model.ActivityItemClass;
import net.ralsania.osb.fullapi.model.ActivityItemClassCodelist;
import net.ralsania.osb.fullapi.model.ActivitySubGroup;
import net.ralsania.osb.fullapi.model.ActivityVersionDetail;
import net.ralsania.osb.fullapi.model.CDISCCTList;
import net.ralsania.osb.fullapi.model.CDISCCTPkg;
import net.ralsania.osb.fullapi.model.CDISCCTVal;
import net.ralsania.osb.fullapi.model.CDISCCTVer;
import net.ralsania.osb.fullapi.model.CTCodelistAttributes;
import net.ralsania.osb.fullapi.model.CTCodelistName;
import net.ralsania.osb.fullapi.model.CTCodelistNameAndAttributes;
import net.ralsania.osb.fullapi.model.CTCodelistTerm;
import net.ralsania.osb.fullapi.model.CTTermAttributes;
import net.ralsania.osb.fullapi.model.CTTermNameAndAttributes;
import net.ralsania.osb.fullapi.model.CommentThread;
import net.ralsania.osb.fullapi.model.CommentTopic;
import net.ralsania.osb.fullapi.model.CompactStudy;
import net.ralsania.osb.fullapi.model.Compound;
import net.ralsania.osb.fullapi.model.CompoundAlias;
import net.ralsania.osb.fullapi.model.Criteria;
import net.ralsania.osb.fullapi.model.CriteriaPreInstance;
import net.ralsania.osb.fullapi.model.CriteriaTemplate;
import net.ralsania.osb.fullapi.model.CriteriaWithType;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.DataModel;
import net.ralsania.osb.fullapi.model.DataModelIG;
import net.ralsania.osb.fullapi.model.DataSupplier;
import net.ralsania.osb.fullapi.model.Dataset;
import net.ralsania.osb.fullapi.model.DatasetClass;
import net.ralsania.osb.fullapi.model.DatasetScenario;
import net.ralsania.osb.fullapi.model.DatasetVariable;
import net.ralsania.osb.fullapi.model.DetailedSoAHistory;
import net.ralsania.osb.fullapi.model.DictionaryCodelist;
import net.ralsania.osb.fullapi.model.DictionaryTerm;
import net.ralsania.osb.fullapi.model.DictionaryTermSubstance;
import net.ralsania.osb.fullapi.model.Endpoint;
import net.ralsania.osb.fullapi.model.EndpointPreInstance;
import net.ralsania.osb.fullapi.model.EndpointTemplate;
import net.ralsania.osb.fullapi.model.Footnote;
import net.ralsania.osb.fullapi.model.FootnotePreInstance;
import net.ralsania.osb.fullapi.model.FootnoteTemplate;
import net.ralsania.osb.fullapi.model.FootnoteWithType;
import net.ralsania.osb.fullapi.model.GenericFilteringReturn;
import net.ralsania.osb.fullapi.model.LagTime;
import net.ralsania.osb.fullapi.model.MedicinalProduct;
import net.ralsania.osb.fullapi.model.MetaData;
import net.ralsania.osb.fullapi.model.NumericValue;
import net.ralsania.osb.fullapi.model.NumericValueWithUnit;
import net.ralsania.osb.fullapi.model.Objective;
import net.ralsania.osb.fullapi.model.ObjectivePreInstance;
import net.ralsania.osb.fullapi.model.ObjectiveTemplate;
import net.ralsania.osb.fullapi.model.OdmCondition;
import net.ralsania.osb.fullapi.model.OdmForm;
import net.ralsania.osb.fullapi.model.OdmItem;
import net.ralsania.osb.fullapi.model.OdmItemGroup;
import net.ralsania.osb.fullapi.model.OdmMethod;
import net.ralsania.osb.fullapi.model.OdmStudyEvent;
import net.ralsania.osb.fullapi.model.OdmVendorAttribute;
import net.ralsania.osb.fullapi.model.OdmVendorElement;
import net.ralsania.osb.fullapi.model.OdmVendorNamespace;
import net.ralsania.osb.fullapi.model.PharmaceuticalProduct;
import net.ralsania.osb.fullapi.model.SimpleActivity;
import net.ralsania.osb.fullapi.model.SimpleCompound;
import net.ralsania.osb.fullapi.model.SimpleSubGroup;
import net.ralsania.osb.fullapi.model.SponsorModel;
import net.ralsania.osb.fullapi.model.SponsorModelDataset;
import net.ralsania.osb.fullapi.model.SponsorModelDatasetVariable;
import net.ralsania.osb.fullapi.model.StudyArmListing;
import net.ralsania.osb.fullapi.model.StudyCriterionListing;
import net.ralsania.osb.fullapi.model.StudyDiseaseMilestoneListing;
import net.ralsania.osb.fullapi.model.StudyElementListing;
import net.ralsania.osb.fullapi.model.StudySelectionActivity;
import net.ralsania.osb.fullapi.model.StudySelectionActivityInstance;
import net.ralsania.osb.fullapi.model.StudySelectionCompound;
import net.ralsania.osb.fullapi.model.StudySelectionCriteria;
import net.ralsania.osb.fullapi.model.StudySelectionDataSupplier;
import net.ralsania.osb.fullapi.model.StudySelectionEndpoint;
import net.ralsania.osb.fullapi.model.StudySelectionObjective;
import net.ralsania.osb.fullapi.model.StudySoAFootnote;
import net.ralsania.osb.fullapi.model.StudyStructureOverview;
import net.ralsania.osb.fullapi.model.StudySummaryListing;
import net.ralsania.osb.fullapi.model.StudyVisit;
import net.ralsania.osb.fullapi.model.StudyVisitListing;
import net.ralsania.osb.fullapi.model.TextValue;
import net.ralsania.osb.fullapi.model.TimePoint;
import net.ralsania.osb.fullapi.model.Timeframe;
import net.ralsania.osb.fullapi.model.TimeframeTemplate;
import net.ralsania.osb.fullapi.model.TopicCdDef;
import net.ralsania.osb.fullapi.model.UnitDefinitionModel;
import net.ralsania.osb.fullapi.model.VariableClass;
import net.ralsania.osb.fullapi.model.VisitName;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.JdkHttpTransport;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

    private final JdkHttpTransport transport = new JdkHttpTransport();

    private static final String Q_LIBRARY_NAME = "library_name";
    private static final String Q_SORT_BY = "sort_by";
    private static final String Q_PAGE_NUMBER = "page_number";
    private static final String Q_PAGE_SIZE = "page_size";
    private static final String Q_FILTERS = "filters";
    private static final String Q_OPERATOR = "operator";
    private static final String Q_TOTAL_COUNT = "total_count";
    private static final String Q_VERSION = "version";
    private static final String Q_SEARCH = "search";
    private static final String Q_STATUS = "status";
    private static final int PAGE_SIZE_MAX = 100;
    private static final String PATH_ACTIVITY_INSTANCE_CLASSES = "/activity-instance-classes";
    private static final String PATH_ACTIVITY_ITEM_CLASSES_SLASH = "/activity-item-classes/";
    private static final String PATH_CONCEPTS_ACTIVITIES_ACTIVITIES_SLASH = "/concepts/activities/activities/";
    private static final String PATH_CONCEPTS_ACTIVITIES_ACTIVITY_SUB_GROUPS_SLASH = "/concepts/activities/activity-sub-groups/";
    private static final String PATH_CT_CODELISTS_SLASH = "/ct/codelists/";
    private static final String PATH_LISTINGS_STUDIES_SLASH = "/listings/studies/";
    private static final String PATH_STUDIES_SLASH = "/studies/";
    private static final String PATH_STUDY_ACTIVITIES = "/study-activities";
    private static final String PATH_STUDY_ACTIVITY_INSTANCES = "/study-activity-instances";
    private static final String PATH_STUDY_ARMS = "/study-arms";
    private static final String PATH_STUDY_COMPOUNDS = "/study-compounds";
    private static final String PATH_STUDY_CRITERIA = "/study-criteria";
    private static final String PATH_STUDY_DATA_SUPPLIERS = "/study-data-suppliers";
    private static final String PATH_STUDY_ENDPOINTS = "/study-endpoints";
    private static final String PATH_STUDY_OBJECTIVES = "/study-objectives";
    private static final String PATH_STUDY_SOA_FOOTNOTES = "/study-soa-footnotes";
    private static final String PATH_VERSIONS_SLASH = "/versions/";
    private static final String Q_ACTIVITY_GROUP_NAMES = "activity_group_names[]";
    private static final String Q_ACTIVITY_INSTANCE_CLASS_NAMES = "activity_instance_class_names[]";
    private static final String Q_ACTIVITY_INSTANCE_NAMES = "activity_instance_names[]";
    private static final String Q_ACTIVITY_NAMES = "activity_names[]";
    private static final String Q_ACTIVITY_SUBGROUP_NAMES = "activity_subgroup_names[]";
    private static final String Q_ACTIVITY_SUBGROUP_UID = "activity_subgroup_uid";
    private static final String Q_AFTER_SPECIFIED_DATE = "after_specified_date";
    private static final String Q_AT_SPECIFIC_DATE_TIME = "at_specific_date_time";
    private static final String Q_CATALOGUE_NAME = "catalogue_name";
    private static final String Q_CODELIST_NAME = "codelist_name";
    private static final String Q_CODELIST_UID = "codelist_uid";
    private static final String Q_DATA_MODEL_IG_NAME = "data_model_ig_name";
    private static final String Q_DATA_MODEL_IG_VERSION = "data_model_ig_version";
    private static final String Q_IN_CODELIST = "in_codelist";
    private static final String Q_INCLUDE_REMOVED = "include_removed";
    private static final String Q_IS_SPONSOR = "is_sponsor";
    private static final String Q_NO_BRACKETS = "no_brackets";
    private static final String Q_PACKAGE = "package";
    private static final String Q_PROJECT_NAME = "project_name";
    private static final String Q_PROJECT_NUMBER = "project_number";
    private static final String Q_STUDY_VALUE_VERSION = "study_value_version";
    private static final String Q_TOPIC_PATH = "topic_path";
    private static final String Q_TOPIC_PATH_PARTIAL_MATCH = "topic_path_partial_match";

    /**
     * Creates a client using application/json defaults.
     */
    public OsbFullApiClient(String baseUrl) {
        this.client =
            JsonApiClient.builder()
                .transport(transport)
                .baseUrl(baseUrl)
                .defaultHeader("Accept", "application/json")
                .build();
    }

    public JsonApiClient getClient() {
        return this.client;
    }

    // ================================
    // Concepts / ODM
    // ================================

    /**
     * Fetch all ODM study events (paginated)
     */
    public CustomPage getAllOdmStudyEventsConceptsOdmsStudyEvents(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/study-events";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM forms (paginated)
     */
    public CustomPage getAllOdmFormsConceptsOdmsForms(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/forms";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM item groups (paginated)
     */
    public CustomPage getAllOdmItemGroupsConceptsOdmsItemGroups(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/item-groups";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM items (paginated)
     */
    public CustomPage getAllOdmItemsConceptsOdmsItems(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/items";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM conditions (paginated)
     */
    public CustomPage getAllOdmConditionsConceptsOdmsConditions(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/conditions";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM methods (paginated)
     */
    public CustomPage getAllOdmMethodsConceptsOdmsMethods(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/methods";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM vendor namespaces (paginated)
     */
    public CustomPage getAllOdmVendorNamespacesConceptsOdmsVendorNamespaces(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/vendor-namespaces";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM vendor attributes (paginated)
     */
    public CustomPage getAllOdmVendorAttributesConceptsOdmsVendorAttributes(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/vendor-attributes";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all ODM vendor elements (paginated)
     */
    public CustomPage getAllOdmVendorElementsConceptsOdmsVendorElements(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String version) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put(Q_LIBRARY_NAME, String.valueOf(libraryName));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        if (version != null) params.put(Q_VERSION, String.valueOf(version));
        String path = "/concepts/odms/vendor-elements";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all aliases
     */
    public CustomPage getAliasesConceptsOdmsMetadataAliases(Integer pageNumber, Integer pageSize, String search) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (search != null) params.put(Q_SEARCH, String.valueOf(search));
        String path = "/concepts/odms/metadata/aliases";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all descriptions
     */
    public CustomPage getDescriptionsConceptsOdmsMetadataDescriptions(Integer pageNumber, Integer pageSize, Boolean excludeEnglish, String search) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (excludeEnglish != null) params.put("exclude_english", String.valueOf(excludeEnglish));
        if (search != null) params.put(Q_SEARCH, String.valueOf(search));
        String path = "/concepts/odms/metadata/descriptions";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Fetch all formal expressions
     */
    public CustomPage getFormalExpressionsConceptsOdmsMetadataFormalExpressions(Integer pageSize, Integer pageNumber, String search) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (search != null) params.put(Q_SEARCH, String.valueOf(search));
        String path = "/concepts/odms/metadata/formal-expressions";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    // ================================
    // Activity instruction templates
    // ================================

    /**
     * Get activity instruction templates (paginated)
     */
    public CustomPage getActivityInstructionTemplatesActivityInstructionTemplates(String status, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (status != null) params.put(Q_STATUS, String.valueOf(status));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        String path = "/activity-instruction-templates";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Retrieve audit trail (paginated)
     */
    public CustomPage retrieveAuditTrailActivityInstructionTemplatesAuditTrail(Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        String path = "/activity-instruction-templates/audit-trail";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    // ================================
    // Activity instructions
    // ================================

    /**
     * Get activity instructions (paginated)
     */
    public CustomPage getAllActivityInstructions(String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        String path = "/activity-instructions";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Retrieve audit trail (paginated)
     */
    public CustomPage retrieveAuditTrailActivityInstructionsAuditTrail(Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        String path = "/activity-instructions/audit-trail";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    // ================================
    // Activity instruction pre-instances
    // ================================

    /**
     * Get activity instruction pre instances (paginated)
     */
    public CustomPage activityInstructionPreInstancesActivityInstructionPreInstances(String status, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (status != null) params.put(Q_STATUS, String.valueOf(status));
        if (sortBy != null) params.put(Q_SORT_BY, String.valueOf(sortBy));
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        String path = "/activity-instruction-pre-instances";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /**
     * Retrieve audit trail (paginated)
     */
    public CustomPage retrieveAuditTrailActivityInstructionPreInstancesAuditTrail(Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put(Q_PAGE_NUMBER, String.valueOf(pageNumber));
        if (pageSize != null) params.put(Q_PAGE_SIZE, String.valueOf(pageSize));
        if (filters != null) params.put(Q_FILTERS, String.valueOf(filters));
        if (operator != null) params.put(Q_OPERATOR, String.valueOf(operator));
        if (totalCount != null) params.put(Q_TOTAL_COUNT, String.valueOf(totalCount));
        String path = "/activity-instruction-pre-instances/audit-trail";
        return client.get(buildPath(path, params), CustomPage.class);
    }


    public CustomPage retrieveAuditTrailTimeframeTemplatesAuditTrail(Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/timeframe-templates/audit-trail";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getAllTimeframes(String status, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (status != null) params.put("status", String.valueOf(status));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/timeframes";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage retrieveAuditTrailTimeframesAuditTrail(Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/timeframes/audit-trail";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getCodelistsCtCodelists(String catalogueName, String libraryName, String package_, Boolean isSponsor, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String termFilter) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (isSponsor != null) params.put("is_sponsor", String.valueOf(isSponsor));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (termFilter != null) params.put("term_filter", String.valueOf(termFilter));
        String path = "/ct/codelists";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getSubCodelistsThatHaveGivenTermsCtCodelistsCodelistUidSubCodelists(String codelistUid, String termUids, String libraryName, String sortBy, Integer pageNumber, Integer pageSize, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (termUids != null) params.put("term_uids", String.valueOf(termUids));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        return client.get(buildPath("/ct/codelists/" + encode(codelistUid) + "/sub-codelists", params), CustomPage.class);
    }

    public CustomPage getCodelistTermsCtCodelistsCodelistUidTerms(String codelistUid, String package_, String includeRemoved, String atSpecificDateTime, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (includeRemoved != null) params.put("include_removed", String.valueOf(includeRemoved));
        if (atSpecificDateTime != null) params.put("at_specific_date_time", String.valueOf(atSpecificDateTime));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        return client.get(buildPath("/ct/codelists/" + encode(codelistUid) + "/terms", params), CustomPage.class);
    }

    public CustomPage getCodelistTermsByNameOrSubmvalCtCodelistsTerms(String codelistUid, String codelistSubmissionValue, String codelistName, String package_, String includeRemoved, String atSpecificDateTime, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
        if (codelistSubmissionValue != null) params.put("codelist_submission_value", String.valueOf(codelistSubmissionValue));
        if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (includeRemoved != null) params.put("include_removed", String.valueOf(includeRemoved));
        if (atSpecificDateTime != null) params.put("at_specific_date_time", String.valueOf(atSpecificDateTime));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/ct/codelists/terms";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getCodelistsCtCodelistsAttributes(String catalogueName, String libraryName, String package_, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/ct/codelists/attributes";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getCodelistsCtCodelistsNames(String catalogueName, String libraryName, String package_, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/ct/codelists/names";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getAllTermsCtTerms(String codelistUid, String codelistName, String libraryName, String package_, Boolean isSponsor, Boolean includeRemovedTerms, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
        if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (isSponsor != null) params.put("is_sponsor", String.valueOf(isSponsor));
        if (includeRemovedTerms != null) params.put("include_removed_terms", String.valueOf(includeRemovedTerms));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/ct/terms";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getTermsCtTermsAttributes(String codelistUid, String codelistName, String libraryName, String package_, Boolean inCodelist, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
        if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (inCodelist != null) params.put("in_codelist", String.valueOf(inCodelist));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/ct/terms/attributes";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getTermsCtTermsNames(String codelistUid, String codelistName, String libraryName, String package_, Boolean compactResponse, Boolean inCodelist, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
        if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (compactResponse != null) params.put("compact_response", String.valueOf(compactResponse));
        if (inCodelist != null) params.put("in_codelist", String.valueOf(inCodelist));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/ct/terms/names";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getCodelistsDictionariesCodelists(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/dictionaries/codelists";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getTermsDictionariesTerms(String codelistUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/dictionaries/terms";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getSubstancesDictionariesSubstances(String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/dictionaries/substances";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getActivitiesConceptsActivitiesActivityInstances(String libraryName, List<String> names, List<String> activityNames, List<String> activitySubgroupNames, List<String> activityGroupNames, List<String> activityInstanceClassNames, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<String>> multiParams = new LinkedHashMap<>();
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (names != null) names.forEach(v -> multiParams.computeIfAbsent("names[]", s -> new ArrayList<>()).add(v));
        if (activityNames != null) activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", s -> new ArrayList<>()).add(v));
        if (activitySubgroupNames != null) activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", s -> new ArrayList<>()).add(v));
        if (activityGroupNames != null) activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", s -> new ArrayList<>()).add(v));
        if (activityInstanceClassNames != null) activityInstanceClassNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_class_names[]", s -> new ArrayList<>()).add(v));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/concepts/activities/activity-instances";
        return client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
    }

    public CustomPage getActivityInstancesVersionsConceptsActivitiesActivityInstancesVersions(String libraryName, List<String> activityNames, List<String> activityInstanceClassNames, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<String>> multiParams = new LinkedHashMap<>();
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (activityNames != null) activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", s -> new ArrayList<>()).add(v));
        if (activityInstanceClassNames != null) activityInstanceClassNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_class_names[]", s -> new ArrayList<>()).add(v));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/concepts/activities/activity-instances/versions";
        return client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
    }

    public CustomPage getActivityInstanceClassesActivityInstanceClasses(String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/activity-instance-classes";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public GenericFilteringReturn getChildInstanceClassesActivityInstanceClassesActivityInstanceClassUidChildClasses(String activityInstanceClassUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount, String sortBy) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (version != null) {params.put("version", String.valueOf(version));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}
        return client.get(buildPath("/activity-instance-classes/" + encode(activityInstanceClassUid) + "/child-classes", params), GenericFilteringReturn.class);
    }

    public GenericFilteringReturn getActivityItemClassesPaginatedActivityInstanceClassesActivityInstanceClassUidItemClasses(String activityInstanceClassUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount, String sortBy) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (version != null) {params.put("version", String.valueOf(version));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}
        return client.get(buildPath("/activity-instance-classes/" + encode(activityInstanceClassUid) + "/item-classes", params), GenericFilteringReturn.class);
    }

    public CustomPage getActivityItemClassesActivityItemClasses(String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/activity-item-classes", params), CustomPage.class);
    }

    public CustomPage getAllCodelistsActivityItemClassesActivityItemClassUidDatasetsDatasetUidCodelists(String activityItemClassUid, String datasetUid, Boolean useSponsorModel, String ctCatalogueName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (useSponsorModel != null) {params.put("use_sponsor_model", String.valueOf(useSponsorModel));}if (ctCatalogueName != null) {params.put("ct_catalogue_name", String.valueOf(ctCatalogueName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/activity-item-classes/" + encode(activityItemClassUid) + "/datasets/" + encode(datasetUid) + "/codelists", params), CustomPage.class);
    }

    public GenericFilteringReturn getActivityInstanceClassesUsingItemActivityItemClassesActivityItemClassUidActivityInstanceClasses(String activityItemClassUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (version != null) {params.put("version", String.valueOf(version));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/activity-item-classes/" + encode(activityItemClassUid) + "/activity-instance-classes", params), GenericFilteringReturn.class);
    }

    public CustomPage getCompoundsConceptsCompounds(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/compounds", params), CustomPage.class);
    }

    public CustomPage getCompoundsVersionsConceptsCompoundsVersions(String libraryName, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/compounds/versions", params), CustomPage.class);
    }

    public CustomPage getCompoundsSimpleConceptsCompoundsSimple(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/compounds-simple", params), CustomPage.class);
    }

    public CustomPage getActiveSubstancesConceptsActiveSubstances(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/active-substances", params), CustomPage.class);
    }

    public CustomPage getActiveSubstancesVersionsConceptsActiveSubstancesVersions(String libraryName, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/active-substances/versions", params), CustomPage.class);
    }

    public CustomPage getPharmaceuticalProductsConceptsPharmaceuticalProducts(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/pharmaceutical-products", params), CustomPage.class);
    }

    public CustomPage getPharmaceuticalProductsVersionsConceptsPharmaceuticalProductsVersions(String libraryName, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/pharmaceutical-products/versions", params), CustomPage.class);
    }

    public CustomPage getMedicinalProductsConceptsMedicinalProducts(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/medicinal-products", params), CustomPage.class);
    }

    public CustomPage getMedicinalProductsVersionsConceptsMedicinalProductsVersions(String libraryName, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/medicinal-products/versions", params), CustomPage.class);
    }

    public CustomPage getAllConceptsCompoundAliases(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/compound-aliases", params), CustomPage.class);
    }

    public CustomPage getCompoundsVersionsConceptsCompoundAliasesVersions(String libraryName, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/compound-aliases/versions", params), CustomPage.class);
    }

    public CustomPage getActivitiesConceptsActivitiesActivities(String libraryName, String activitySubgroupUid, String activityGroupUid, List<String> activityNames, List<String> activitySubgroupNames, List<String> activityGroupNames, Boolean groupByGroupings, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();Map<String, List<String>> multiParams = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (activitySubgroupUid != null) {params.put("activity_subgroup_uid", String.valueOf(activitySubgroupUid));}if (activityGroupUid != null) {params.put("activity_group_uid", String.valueOf(activityGroupUid));}if (activityNames != null) {activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));}if (activitySubgroupNames != null) {activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));}if (activityGroupNames != null) {activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));}if (groupByGroupings != null) {params.put("group_by_groupings", String.valueOf(groupByGroupings));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPathWithMulti("/concepts/activities/activities", params, multiParams), CustomPage.class);
    }

    public CustomPage getActivitiesVersionsConceptsActivitiesActivitiesVersions(String libraryName, String activitySubgroupUid, List<String> activityNames, List<String> activitySubgroupNames, List<String> activityGroupNames, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();Map<String, List<String>> multiParams = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (activitySubgroupUid != null) {params.put("activity_subgroup_uid", String.valueOf(activitySubgroupUid));}if (activityNames != null) {activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));}if (activitySubgroupNames != null) {activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));}if (activityGroupNames != null) {activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPathWithMulti("/concepts/activities/activities/versions", params, multiParams), CustomPage.class);
    }

    public CustomPage getSpecificActivityVersionGroupingsConceptsActivitiesActivitiesActivityUidVersionsVersionGroupings(String activityUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/activities/activities/" + encode(activityUid) + "/versions/" + encode(version) + "/groupings", params), CustomPage.class);
    }

    public GenericFilteringReturn getInstancesForSpecificActivityVersionConceptsActivitiesActivitiesActivityUidVersionsVersionInstances(String activityUid, String version, Integer pageNumber, Integer pageSize, Boolean flatten) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (flatten != null) {params.put("flatten", String.valueOf(flatten));}
        return client.get(buildPath("/concepts/activities/activities/" + encode(activityUid) + "/versions/" + encode(version) + "/instances", params), GenericFilteringReturn.class);
    }

    public CustomPage getActivitySubgroupsConceptsActivitiesActivitySubGroups(String libraryName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();if (libraryName != null) {params.put("library_name", String.valueOf(libraryName));}if (sortBy != null) {params.put("sort_by", String.valueOf(sortBy));}if (pageNumber != null) {params.put("page_number", String.valueOf(pageNumber));}if (pageSize != null) {params.put("page_size", String.valueOf(pageSize));}if (filters != null) {params.put("filters", String.valueOf(filters));}if (operator != null) {params.put("operator", String.valueOf(operator));}if (totalCount != null) {params.put("total_count", String.valueOf(totalCount));}
        return client.get(buildPath("/concepts/activities/activity-sub-groups", params), CustomPage.class);
    }

	public CustomPage getActivitySubgroupsVersionsConceptsActivitiesActivitySubGroupsVersions(String libraryName,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/activities/activity-sub-groups/versions";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getActivitiesForActivitySubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivities(
			String activitySubgroupUid, String version, String searchString, Integer pageNumber, Integer pageSize,
			Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (version != null)
			params.put("version", String.valueOf(version));
		if (searchString != null)
			params.put("search_string", String.valueOf(searchString));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		return client.get(
				buildPath("/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activities",
						params),
				CustomPage.class);
	}

	public CustomPage getActivityGroupsForSubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivityGroups(
			String activitySubgroupUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (version != null)
			params.put("version", String.valueOf(version));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		return client.get(
				buildPath("/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activity-groups",
						params),
				CustomPage.class);
	}

	public CustomPage getActivityGroupsConceptsActivitiesActivityGroups(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/activities/activity-groups";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getActivityGroupsVersionsConceptsActivitiesActivityGroupsVersions(String libraryName,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/activities/activity-groups/versions";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getActivityGroupSubgroupsConceptsActivitiesActivityGroupsActivityGroupUidSubgroups(
			String activityGroupUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (version != null)
			params.put("version", String.valueOf(version));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		return client.get(
				buildPath("/concepts/activities/activity-groups/" + encode(activityGroupUid) + "/subgroups", params),
				CustomPage.class);
	}

	public CustomPage getNumericValuesConceptsNumericValues(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/numeric-values";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getNumericValuesConceptsNumericValuesWithUnit(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/numeric-values-with-unit";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getTextValuesConceptsTextValues(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/text-values";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getVisitNamesConceptsVisitNames(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/visit-names";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyDaysConceptsStudyDays(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-days";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyWeeksConceptsStudyWeeks(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-weeks";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyDurationDaysConceptsStudyDurationDays(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-duration-days";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyDurationWeeksConceptsStudyDurationWeeks(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-duration-weeks";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getTimePointsConceptsTimePoints(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/time-points";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getLagTimesConceptsLagTimes(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/lag-times";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public GenericFilteringReturn getProjectsProjects(String sortBy, Integer pageNumber, Integer pageSize, String filters,
			String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/projects";
		return client.get(buildPath(path, params), GenericFilteringReturn.class);
	}

	public GenericFilteringReturn getProgrammesClinicalProgrammes(String sortBy, Integer pageNumber, Integer pageSize,
			String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/clinical-programmes";
		return client.get(buildPath(path, params), GenericFilteringReturn.class);
	}

	public CustomPage getCommentTopicsCommentTopics(String topicPath, Boolean topicPathPartialMatch, Integer pageNumber,
			Integer pageSize) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (topicPath != null)
			params.put("topic_path", String.valueOf(topicPath));
		if (topicPathPartialMatch != null)
			params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		String path = "/comment-topics";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getCommentThreadsCommentThreads(String topicPath, Boolean topicPathPartialMatch, String status,
			Integer pageNumber, Integer pageSize) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (topicPath != null)
			params.put("topic_path", String.valueOf(topicPath));
		if (topicPathPartialMatch != null)
			params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
		if (status != null)
			params.put("status", String.valueOf(status));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		String path = "/comment-threads";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getAllStudies(String includeSections, String excludeSections, String hasStudyObjective,
			String hasStudyFootnote, String hasStudyEndpoint, String hasStudyCriteria, String hasStudyActivity,
			String hasStudyActivityInstruction, String sortBy, Integer pageNumber, Integer pageSize, String filters,
			String operator, Boolean totalCount, Boolean deleted) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (includeSections != null)
			params.put("include_sections", String.valueOf(includeSections));
		if (excludeSections != null)
			params.put("exclude_sections", String.valueOf(excludeSections));
		if (hasStudyObjective != null)
			params.put("has_study_objective", String.valueOf(hasStudyObjective));
		if (hasStudyFootnote != null)
			params.put("has_study_footnote", String.valueOf(hasStudyFootnote));
		if (hasStudyEndpoint != null)
			params.put("has_study_endpoint", String.valueOf(hasStudyEndpoint));
		if (hasStudyCriteria != null)
			params.put("has_study_criteria", String.valueOf(hasStudyCriteria));
		if (hasStudyActivity != null)
			params.put("has_study_activity", String.valueOf(hasStudyActivity));
		if (hasStudyActivityInstruction != null)
			params.put("has_study_activity_instruction", String.valueOf(hasStudyActivityInstruction));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		if (deleted != null)
			params.put("deleted", String.valueOf(deleted));
		String path = "/studies";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyStructureOverviewStudiesStructureOverview(String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/studies/structure-overview";
		return client.get(buildPath(path, params), CustomPage.class);
	}

    /**
     * Retrieves all snapshots for a specific study
     */
    public CustomPage getSnapshotHistoryStudiesStudyUidSnapshotHistory(
        String studyUid,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/snapshot-history", params), CustomPage.class);
    }

    /**
     * Retrieves detailed SOA history for a study.
     */
    public CustomPage getDetailedSoaHistoryStudiesStudyUidDetailedSoaHistory(
        String studyUid,
        Integer pageNumber,
        Integer pageSize,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/detailed-soa-history", params), CustomPage.class);
    }

    /**
     * Retrieves a paginated list of study data suppliers, optionally filtered by study value version.
     */
    public CustomPage getAPaginatedListOfStudyDataSuppliersStudyDataSuppliers(
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount,
        String studyValueVersion
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        return client.get(buildPath("/study-data-suppliers", params), CustomPage.class);
    }

    /**
     * Retrieves a paginated list of study data suppliers for a specific study.
     */
    public CustomPage getAPaginatedListOfStudyDataSuppliersOfAStudyStudiesStudyUidStudyDataSuppliers(
        String studyUid,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount,
        String studyValueVersion
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-data-suppliers", params), CustomPage.class);
    }

    /**
     * Retrieves a paginated list of objectives selected for every study with optional filtering, sorting, and pagination.
     */
    public CustomPage getAllSelectedObjectivesForAllStudiesStudyObjectives(
        Boolean noBrackets,
        String projectName,
        String projectNumber,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (noBrackets != null) {
            params.put("no_brackets", String.valueOf(noBrackets));
        }
        if (projectName != null) {
            params.put("project_name", String.valueOf(projectName));
        }
        if (projectNumber != null) {
            params.put("project_number", String.valueOf(projectNumber));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/study-objectives", params), CustomPage.class);
    }

    /**
     * Retrieves a paginated list of objectives selected for a specific study with optional filtering, sorting, and pagination.
     */
    public GenericFilteringReturn getAllSelectedObjectivesStudiesStudyUidStudyObjectives(
        String studyUid,
        String sortBy,
        Boolean noBrackets,
        String filters,
        Integer pageNumber,
        Integer pageSize,
        String operator,
        Boolean totalCount,
        String studyValueVersion
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (noBrackets != null) {
            params.put("no_brackets", String.valueOf(noBrackets));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-objectives", params), GenericFilteringReturn.class);
    }

    /**
     * Retrieves a paginated list of endpoints selected in every study with optional filtering, sorting, and pagination.
     */
    public CustomPage getAllSelectedEndpointsForAllStudiesStudyEndpoints(
        Boolean noBrackets,
        String projectName,
        String projectNumber,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (noBrackets != null) {
            params.put("no_brackets", String.valueOf(noBrackets));
        }
        if (projectName != null) {
            params.put("project_name", String.valueOf(projectName));
        }
        if (projectNumber != null) {
            params.put("project_number", String.valueOf(projectNumber));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/study-endpoints", params), CustomPage.class);
    }

    /**
     * Retrieves a paginated list of endpoints selected for a specific study with optional filtering, sorting, and pagination.
     */
    public GenericFilteringReturn getAllSelectedEndpointsStudiesStudyUidStudyEndpoints(
        String studyUid,
        Boolean noBrackets,
        String sortBy,
        String filters,
        Integer pageNumber,
        Integer pageSize,
        String operator,
        Boolean totalCount,
        String studyValueVersion
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (noBrackets != null) {
            params.put("no_brackets", String.valueOf(noBrackets));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-endpoints", params), GenericFilteringReturn.class);
    }

    /**
     * List all compounds from every study.
     */
    public CustomPage getAllSelectedCompoundsForAllStudiesStudyCompounds(
        String projectName,
        String projectNumber,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (projectName != null) {
            params.put("project_name", String.valueOf(projectName));
        }
        if (projectNumber != null) {
            params.put("project_number", String.valueOf(projectNumber));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/study-compounds", params), CustomPage.class);
    }

    /**
     * List compounds from a study.
     */
    public GenericFilteringReturn getAllSelectedCompoundsStudiesStudyUidStudyCompounds(
        String studyUid,
        String studyValueVersion,
        String filters,
        Integer pageNumber,
        Integer pageSize,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-compounds", params), GenericFilteringReturn.class);
    }

    /**
     * Retrieves a paginated list of all criteria selected for all studies with optional filtering, sorting, and pagination.
     */
    public CustomPage getAllSelectedCriteriaForAllStudiesStudyCriteria(
        Boolean noBrackets,
        String projectName,
        String projectNumber,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (noBrackets != null) {
            params.put("no_brackets", String.valueOf(noBrackets));
        }
        if (projectName != null) {
            params.put("project_name", String.valueOf(projectName));
        }
        if (projectNumber != null) {
            params.put("project_number", String.valueOf(projectNumber));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPath("/study-criteria", params), CustomPage.class);
    }

    /**
     * Retrieves a paginated list of criteria selected for a specific study with optional filtering, sorting, and pagination.
     */
    public CustomPage getAllSelectedCriteriaStudiesStudyUidStudyCriteria(
        String studyUid,
        Boolean noBrackets,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount,
        String studyValueVersion
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (noBrackets != null) {
            params.put("no_brackets", String.valueOf(noBrackets));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-criteria", params), CustomPage.class);
    }

    /**
     * List all selected Activity Instances for all studies.
     */
    public CustomPage getAllSelectedActivityInstancesForAllStudiesStudyActivityInstances(
        String projectName,
        String projectNumber,
        List<String> activityNames,
        List<String> activitySubgroupNames,
        List<String> activityGroupNames,
        List<String> activityInstanceNames,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<String>> multiParams = new LinkedHashMap<>();
        if (projectName != null) {
            params.put("project_name", String.valueOf(projectName));
        }
        if (projectNumber != null) {
            params.put("project_number", String.valueOf(projectNumber));
        }
        if (activityNames != null) {
            activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activitySubgroupNames != null) {
            activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activityGroupNames != null) {
            activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activityInstanceNames != null) {
            activityInstanceNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_names[]", k -> new ArrayList<>()).add(v));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPathWithMulti("/study-activity-instances", params, multiParams), CustomPage.class);
    }

    /**
     * List all selected Activity Instances for given study.
     */
    public CustomPage getAllSelectedActivityInstancesStudiesStudyUidStudyActivityInstances(
        String studyUid,
        List<String> activityNames,
        List<String> activitySubgroupNames,
        List<String> activityGroupNames,
        List<String> activityInstanceNames,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount,
        String studyValueVersion,
        String hasActivityInstance
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<String>> multiParams = new LinkedHashMap<>();
        if (activityNames != null) {
            activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activitySubgroupNames != null) {
            activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activityGroupNames != null) {
            activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activityInstanceNames != null) {
            activityInstanceNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_names[]", k -> new ArrayList<>()).add(v));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        if (hasActivityInstance != null) {
            params.put("has_activity_instance", String.valueOf(hasActivityInstance));
        }
        return client.get(buildPathWithMulti("/studies/" + encode(studyUid) + "/study-activity-instances", params, multiParams), CustomPage.class);
    }

    /**
     * List all selected Activity Instances for given study (lite form).
     */
    public CustomPage getAllSelectedActivityInstancesLiteStudiesStudyUidStudyActivityInstancesLite(
        String studyUid,
        String studyValueVersion
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-instances/lite", params), CustomPage.class);
    }

    /**
     * List all Activity that have been selected into studies, for all studies.
     */
    public CustomPage getAllSelectedActivitiesForAllStudiesStudyActivities(
        String projectName,
        String projectNumber,
        List<String> activityNames,
        List<String> activitySubgroupNames,
        List<String> activityGroupNames,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<String>> multiParams = new LinkedHashMap<>();
        if (projectName != null) {
            params.put("project_name", String.valueOf(projectName));
        }
        if (projectNumber != null) {
            params.put("project_number", String.valueOf(projectNumber));
        }
        if (activityNames != null) {
            activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activitySubgroupNames != null) {
            activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activityGroupNames != null) {
            activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        return client.get(buildPathWithMulti("/study-activities", params, multiParams), CustomPage.class);
    }

    /**
     * List all Activity that have been selected into study.
     */
    public CustomPage getAllSelectedActivitiesStudiesStudyUidStudyActivities(
        String studyUid,
        List<String> activityNames,
        List<String> activitySubgroupNames,
        List<String> activityGroupNames,
        String sortBy,
        Integer pageNumber,
        Integer pageSize,
        String filters,
        String operator,
        Boolean totalCount,
        String studyValueVersion,
        Boolean filterOutRetiredGroupings
    ) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<String>> multiParams = new LinkedHashMap<>();
        if (activityNames != null) {
            activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activitySubgroupNames != null) {
            activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));
        }
        if (activityGroupNames != null) {
            activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));
        }
        if (sortBy != null) {
            params.put("sort_by", String.valueOf(sortBy));
        }
        if (pageNumber != null) {
            params.put("page_number", String.valueOf(pageNumber));
        }
        if (pageSize != null) {
            params.put("page_size", String.valueOf(pageSize));
        }
        if (filters != null) {
            params.put("filters", String.valueOf(filters));
        }
        if (operator != null) {
            params.put("operator", String.valueOf(operator));
        }
        if (totalCount != null) {
            params.put("total_count", String.valueOf(totalCount));
        }
        if (studyValueVersion != null) {
            params.put("study_value_version", String.valueOf(studyValueVersion));
        }
        if (filterOutRetiredGroupings != null) {
            params.put("filter_out_retired_groupings", String.valueOf(filterOutRetiredGroupings));
        }
        return client.get(buildPathWithMulti("/studies/" + encode(studyUid) + "/study-activities", params, multiParams), CustomPage.class);
    }

    public CustomPage getAllSelectedActivitiesLiteStudiesStudyUidStudyActivitiesLite(String studyUid, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-activities/lite", params), CustomPage.class);
    }

    public CustomPage getAllSelectedActivitySubgroupsStudiesStudyUidStudyActivitySubgroups(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-subgroups", params), CustomPage.class);
    }

    public CustomPage getAllSelectedActivityGroupsStudiesStudyUidStudyActivityGroups(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-groups", params), CustomPage.class);
    }

    public CustomPage getAllSelectedSoaGroupsStudiesStudyUidStudySoaGroups(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-soa-groups", params), CustomPage.class);
    }

    public CustomPage getAllSelectedArmsStudiesStudyUidStudyArms(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-arms", params), CustomPage.class);
    }

    public CustomPage getAllSelectedArmsForAllStudiesStudyArms(	String projectName, String projectNumber, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (projectName != null) params.put("project_name", String.valueOf(projectName));
        if (projectNumber != null) params.put("project_number", String.valueOf(projectNumber));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/study-arms";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getAllSelectedElementsStudiesStudyUidStudyElements(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-elements", params), CustomPage.class);
    }

    public CustomPage getAllSelectedBranchArmsStudiesStudyUidStudyBranchArms(String studyUid, String studyValueVersion, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-branch-arms", params), CustomPage.class);
    }

    public CustomPage getAllSelectedCohortsStudiesStudyUidStudyCohorts(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String armUid, String studyValueVersion, Boolean splitIfInMultipleArmsAndBranches) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (armUid != null) params.put("arm_uid", String.valueOf(armUid));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        if (splitIfInMultipleArmsAndBranches != null) params.put("split_if_in_multiple_arms_and_branches", String.valueOf(splitIfInMultipleArmsAndBranches));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-cohorts", params), CustomPage.class);
    }

    public CustomPage getAllActivityInstructionsForAllStudiesStudyActivityInstructions(String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/study-activity-instructions";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getAllSelectedCompoundDosingsStudiesStudyUidStudyCompoundDosings(String studyUid, String studyValueVersion, String filters, Integer pageNumber, Integer pageSize, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-compound-dosings", params), CustomPage.class);
    }

    public CustomPage getAllStudiesStudyUidStudyDiseaseMilestones(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-disease-milestones", params), CustomPage.class);
    }

    public CustomPage getAllStudiesStudyUidStudyEpochs(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-epochs", params), CustomPage.class);
    }

    public CustomPage getAllStudySoaFootnotesFromAllStudiesStudySoaFootnotes(	String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/study-soa-footnotes";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getAllStudySoaFootnotesStudiesStudyUidStudySoaFootnotes(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion, Boolean minimalResponse) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        if (minimalResponse != null) params.put("minimal_response", String.valueOf(minimalResponse));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-soa-footnotes", params), CustomPage.class);
    }

    public CustomPage getAllStudiesStudyUidStudyVisits(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/studies/" + encode(studyUid) + "/study-visits", params), CustomPage.class);
    }

    public CustomPage getAllConceptsUnitDefinitions(String libraryName, String dimension, String subset, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
        if (dimension != null) params.put("dimension", String.valueOf(dimension));
        if (subset != null) params.put("subset", String.valueOf(subset));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/concepts/unit-definitions";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getMetadataListingsMetadata(String datasetName, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (datasetName != null) params.put("dataset_name", String.valueOf(datasetName));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/listings/metadata";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getAllActivitiesReportListingsLibrariesAllGcmdTopicCdDef(String atSpecifiedDateTime, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (atSpecifiedDateTime != null) params.put("at_specified_date_time", String.valueOf(atSpecifiedDateTime));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/listings/libraries/all/gcmd/topic-cd-def";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public CustomPage getCdiscCtVerDataListingsLibrariesAllGcmdCdiscCtVer(String catalogueName, String afterSpecifiedDate, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (afterSpecifiedDate != null) params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/listings/libraries/all/gcmd/cdisc-ct-ver";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getCdiscCtPkgDataListingsLibrariesAllGcmdCdiscCtPkg(
            String catalogueName, String afterSpecifiedDate, String sortBy, Integer pageNumber, Integer pageSize,
            String filters, String operator, Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (afterSpecifiedDate != null) params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/listings/libraries/all/gcmd/cdisc-ct-pkg";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getCdiscCtListDataListingsLibrariesAllGcmdCdiscCtList(
            String catalogueName, String package_, String afterSpecifiedDate, String sortBy, Integer pageNumber,
            Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (afterSpecifiedDate != null) params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/listings/libraries/all/gcmd/cdisc-ct-list";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getCdiscCtValDataListingsLibrariesAllGcmdCdiscCtVal(
            String catalogueName, String package_, String afterSpecifiedDate, String sortBy, Integer pageNumber,
            Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
        if (package_ != null) params.put("package", String.valueOf(package_));
        if (afterSpecifiedDate != null) params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/listings/libraries/all/gcmd/cdisc-ct-val";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getTvListingsStudiesStudyUidSdtmTv(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/tv", params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getTaListingsStudiesStudyUidSdtmTa(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ta", params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getTiListingsStudiesStudyUidSdtmTi(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ti", params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getTsListingsStudiesStudyUidSdtmTs(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ts", params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getTeListingsStudiesStudyUidSdtmTe(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/te", params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getTdmListingsStudiesStudyUidSdtmTdm(String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/tdm", params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getAdamListingListingsStudiesStudyUidAdamAdamReport(
            String adamReport, String studyUid, String sortBy, Integer pageNumber, Integer pageSize, String filters,
            String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
        return client.get(buildPath("/listings/studies/" + encode(studyUid) + "/adam/" + encode(adamReport), params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getDataModelsStandardsDataModels(String sortBy,
            Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
            throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/data-models";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getDataModelIgsStandardsDataModelIgs(String sortBy,
            Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
            throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/data-model-igs";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getSponsorModelsStandardsSponsorModelsModels(
            String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator,
            Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/sponsor-models/models";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getSponsorModelDatasetsStandardsSponsorModelsDatasets(
            String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator,
            Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/sponsor-models/datasets";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getSponsorModelDatasetVariablesStandardsSponsorModelsDatasetVariables(
            String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator,
            Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/sponsor-models/dataset-variables";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getDatasetClassesStandardsDatasetClasses(String sortBy,
            Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
            throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/dataset-classes";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getDatasetsStandardsDatasets(String dataModelIgName,
            String dataModelIgVersion, String sortBy, Integer pageNumber, Integer pageSize, String filters,
            String operator, Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (dataModelIgName != null) params.put("data_model_ig_name", String.valueOf(dataModelIgName));
        if (dataModelIgVersion != null) params.put("data_model_ig_version", String.valueOf(dataModelIgVersion));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/datasets";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getDatasetScenariosStandardsDatasetScenarios(
            String dataModelIgName, String dataModelIgVersion, String sortBy, Integer pageNumber, Integer pageSize,
            String filters, String operator, Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (dataModelIgName != null) params.put("data_model_ig_name", String.valueOf(dataModelIgName));
        if (dataModelIgVersion != null) params.put("data_model_ig_version", String.valueOf(dataModelIgVersion));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/dataset-scenarios";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getClassVariablesStandardsClassVariables(String dataModelName,
            String dataModelVersion, String datasetClassName, String sortBy, Integer pageNumber, Integer pageSize,
            String filters, String operator, Boolean totalCount) throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (dataModelName != null) params.put("data_model_name", String.valueOf(dataModelName));
        if (dataModelVersion != null) params.put("data_model_version", String.valueOf(dataModelVersion));
        if (datasetClassName != null) params.put("dataset_class_name", String.valueOf(datasetClassName));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/class-variables";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    public net.ralsania.osb.fullapi.model.CustomPage getDatasetVariablesStandardsDatasetVariables(
            String dataModelIgName, String dataModelIgVersion, String datasetScenarioUid, String sortBy,
            Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
            throws IOException {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        if (dataModelIgName != null) params.put("data_model_ig_name", String.valueOf(dataModelIgName));
        if (dataModelIgVersion != null) params.put("data_model_ig_version", String.valueOf(dataModelIgVersion));
        if (datasetScenarioUid != null) params.put("dataset_scenario_uid", String.valueOf(datasetScenarioUid));
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/standards/dataset-variables";
        return client.get(buildPath(path, params), net.ralsania.osb.fullapi.model.CustomPage.class);
    }

    /** Retrieve Data Suppliers. */
    public CustomPage getDataSuppliersDataSuppliers(String sortBy, Integer pageNumber, Integer pageSize, String filters, String operator, String totalCount) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
        if (pageNumber != null) params.put("page_number", String.valueOf(pageNumber));
        if (pageSize != null) params.put("page_size", String.valueOf(pageSize));
        if (filters != null) params.put("filters", String.valueOf(filters));
        if (operator != null) params.put("operator", String.valueOf(operator));
        if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
        String path = "/data-suppliers";
        return client.get(buildPath(path, params), CustomPage.class);
    }

    /** Retrieve all ODM Study Events. */
    public List<OdmStudyEvent> getAllGetAllOdmStudyEventsConceptsOdmsStudyEvents(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmStudyEvent> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/study-events";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmStudyEvent> items = resp.items(OdmStudyEvent.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all ODM Forms. */
    public List<OdmForm> getAllGetAllOdmFormsConceptsOdmsForms(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmForm> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/forms";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmForm> items = resp.items(OdmForm.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all ODM Item Groups. */
    public List<OdmItemGroup> getAllGetAllOdmItemGroupsConceptsOdmsItemGroups(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmItemGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/item-groups";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmItemGroup> items = resp.items(OdmItemGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all ODM Items. */
    public List<OdmItem> getAllGetAllOdmItemsConceptsOdmsItems(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmItem> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/items";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmItem> items = resp.items(OdmItem.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all ODM Conditions. */
    public List<OdmCondition> getAllGetAllOdmConditionsConceptsOdmsConditions(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmCondition> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/conditions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmCondition> items = resp.items(OdmCondition.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Methods. */
    public List<OdmMethod> getAllGetAllOdmMethodsConceptsOdmsMethods(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmMethod> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/methods";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmMethod> items = resp.items(OdmMethod.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Vendor Namespaces. */
    public List<OdmVendorNamespace> getAllGetAllOdmVendorNamespacesConceptsOdmsVendorNamespaces(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmVendorNamespace> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/vendor-namespaces";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmVendorNamespace> items = resp.items(OdmVendorNamespace.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Vendor Attributes. */
    public List<OdmVendorAttribute> getAllGetAllOdmVendorAttributesConceptsOdmsVendorAttributes(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmVendorAttribute> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/vendor-attributes";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmVendorAttribute> items = resp.items(OdmVendorAttribute.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Vendor Elements. */
    public List<OdmVendorElement> getAllGetAllOdmVendorElementsConceptsOdmsVendorElements(String libraryName, String sortBy, String filters, String operator, Boolean totalCount, String version) throws IOException {
        List<OdmVendorElement> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (version != null) params.put("version", String.valueOf(version));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/vendor-elements";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmVendorElement> items = resp.items(OdmVendorElement.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Aliases, optionally narrowed by a search text. */
    public List<ApiResource> getAllGetAliasesConceptsOdmsMetadataAliases(String search) throws IOException {
        List<ApiResource> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (search != null) params.put("search", String.valueOf(search));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/metadata/aliases";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Descriptions, optionally excluding English ones and narrowed by a search text. */
    public List<ApiResource> getAllGetDescriptionsConceptsOdmsMetadataDescriptions(Boolean excludeEnglish, String search) throws IOException {
        List<ApiResource> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (excludeEnglish != null) params.put("exclude_english", String.valueOf(excludeEnglish));
            if (search != null) params.put("search", String.valueOf(search));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/metadata/descriptions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Formal Expressions, optionally narrowed by a search text. */
    public List<ApiResource> getAllGetFormalExpressionsConceptsOdmsMetadataFormalExpressions(String search) throws IOException {
        List<ApiResource> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (search != null) params.put("search", String.valueOf(search));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/metadata/formal-expressions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Activity Instruction Templates, optionally filtered by status. */
    public List<ActivityInstructionTemplate> getAllGetActivityInstructionTemplatesActivityInstructionTemplates(
            String status, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityInstructionTemplate> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) params.put("status", String.valueOf(status));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instruction-templates";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstructionTemplate> items = resp.items(ActivityInstructionTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve the audit trail of the Activity Instruction Templates. */
    public List<ActivityInstructionTemplate> getAllRetrieveAuditTrailActivityInstructionTemplatesAuditTrail(
            String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityInstructionTemplate> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instruction-templates/audit-trail";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstructionTemplate> items = resp.items(ActivityInstructionTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve all Activity Instructions. */
    public List<ActivityInstruction> getAllGetAllActivityInstructions(
            String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityInstruction> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instructions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstruction> items = resp.items(ActivityInstruction.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Retrieve the audit trail of the Activity Instructions. */
    public List<ActivityInstruction> getAllRetrieveAuditTrailActivityInstructionsAuditTrail(
            String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityInstruction> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instructions/audit-trail";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstruction> items = resp.items(ActivityInstruction.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityInstructionPreInstance> getAllActivityInstructionPreInstancesActivityInstructionPreInstances(
            String status, String sortBy, String filters, String operator, Boolean totalCount)
            throws IOException {
        List<ActivityInstructionPreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/activity-instruction-pre-instances", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<ActivityInstructionPreInstance> items = resp.items(ActivityInstructionPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityInstructionPreInstanceVersion> getAllRetrieveAuditTrailActivityInstructionPreInstancesAuditTrail(
            String filters, String operator, Boolean totalCount)
            throws IOException {
        List<ActivityInstructionPreInstanceVersion> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/activity-instruction-pre-instances/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<ActivityInstructionPreInstanceVersion> items =
                    resp.items(ActivityInstructionPreInstanceVersion.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<FootnoteTemplate> getAllGetFootnoteTemplatesFootnoteTemplates(String status, String sortBy,
            String filters, String operator, Boolean totalCount)
            throws IOException {
        List<FootnoteTemplate> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-templates", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<FootnoteTemplate> items = resp.items(FootnoteTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<FootnoteTemplate> getAllRetrieveAuditTrailFootnoteTemplatesAuditTrail(String filters,
            String operator, Boolean totalCount)
            throws IOException {
        List<FootnoteTemplate> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-templates/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<FootnoteTemplate> items = resp.items(FootnoteTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<FootnoteWithType> getAllGetAllFootnotes(String sortBy, String filters, String operator,
            Boolean totalCount)
            throws IOException {
        List<FootnoteWithType> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnotes", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<FootnoteWithType> items = resp.items(FootnoteWithType.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Footnote> getAllRetrieveAuditTrailFootnotesAuditTrail(String filters, String operator,
            Boolean totalCount)
            throws IOException {
        List<Footnote> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnotes/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<Footnote> items = resp.items(Footnote.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<FootnotePreInstance> getAllFootnotePreInstancesFootnotePreInstances(String status, String sortBy,
            String filters, String operator, Boolean totalCount)
            throws IOException {
        List<FootnotePreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-pre-instances", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<FootnotePreInstance> items = resp.items(FootnotePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<FootnotePreInstance> getAllRetrieveAuditTrailFootnotePreInstancesAuditTrail(String filters,
            String operator, Boolean totalCount)
            throws IOException {
        List<FootnotePreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-pre-instances/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<FootnotePreInstance> items = resp.items(FootnotePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CriteriaTemplate> getAllGetCriteriaTemplatesCriteriaTemplates(String status, String sortBy,
            String filters, String operator, Boolean totalCount)
            throws IOException {
        List<CriteriaTemplate> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-templates", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<CriteriaTemplate> items = resp.items(CriteriaTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CriteriaTemplate> getAllRetrieveAuditTrailCriteriaTemplatesAuditTrail(String filters,
            String operator, Boolean totalCount)
            throws IOException {
        List<CriteriaTemplate> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-templates/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<CriteriaTemplate> items = resp.items(CriteriaTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CriteriaPreInstance> getAllCriteriaPreInstancesCriteriaPreInstances(String status, String sortBy,
            String filters, String operator, Boolean totalCount)
            throws IOException {
        List<CriteriaPreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-pre-instances", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<CriteriaPreInstance> items = resp.items(CriteriaPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CriteriaPreInstance> getAllRetrieveAuditTrailCriteriaPreInstancesAuditTrail(String filters,
            String operator, Boolean totalCount)
            throws IOException {
        List<CriteriaPreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-pre-instances/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<CriteriaPreInstance> items = resp.items(CriteriaPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CriteriaWithType> getAllGetAllCriteria(String sortBy, String filters, String operator,
            Boolean totalCount)
            throws IOException {
        List<CriteriaWithType> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<CriteriaWithType> items = resp.items(CriteriaWithType.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Criteria> getAllRetrieveAuditTrailCriteriaAuditTrail(String filters, String operator,
            Boolean totalCount)
            throws IOException {
        List<Criteria> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<Criteria> items = resp.items(Criteria.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ObjectiveTemplate> getAllGetObjectiveTemplatesObjectiveTemplates(String status, String sortBy,
            String filters, String operator, Boolean totalCount)
            throws IOException {
        List<ObjectiveTemplate> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-templates", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<ObjectiveTemplate> items = resp.items(ObjectiveTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ObjectiveTemplate> getAllRetrieveAuditTrailObjectiveTemplatesAuditTrail(String filters,
            String operator, Boolean totalCount)
            throws IOException {
        List<ObjectiveTemplate> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-templates/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<ObjectiveTemplate> items = resp.items(ObjectiveTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ObjectivePreInstance> getAllObjectivePreInstancesObjectivePreInstances(String status,
            String sortBy, String filters, String operator, Boolean totalCount)
            throws IOException {
        List<ObjectivePreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-pre-instances", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<ObjectivePreInstance> items = resp.items(ObjectivePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ObjectivePreInstance> getAllRetrieveAuditTrailObjectivePreInstancesAuditTrail(String filters,
            String operator, Boolean totalCount)
            throws IOException {
        List<ObjectivePreInstance> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-pre-instances/audit-trail", params);
            CustomPage resp = client.get(path, CustomPage.class);
            List<ObjectivePreInstance> items = resp.items(ObjectivePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
        }
        return Collections.unmodifiableList(all);
    }

    // ---- paginated list ----

    /** Fetch every page of a list endpoint into one list, 100 items per request. */
    public List<Objective> getAllGetAllObjectives(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<Objective> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/objectives", q), CustomPage.class);
            List<Objective> items = resp.items(Objective.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Objective> getAllRetrieveAuditTrailObjectivesAuditTrail(String filters, String operator, Boolean totalCount) throws IOException {
        List<Objective> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/objectives/audit-trail", q), CustomPage.class);
            List<Objective> items = resp.items(Objective.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<EndpointTemplate> getAllGetEndpointTemplatesEndpointTemplates(String status, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<EndpointTemplate> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (status != null) q.put("status", String.valueOf(status));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/endpoint-templates", q), CustomPage.class);
            List<EndpointTemplate> items = resp.items(EndpointTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<EndpointTemplate> getAllRetrieveAuditTrailEndpointTemplatesAuditTrail(String filters, String operator, Boolean totalCount) throws IOException {
        List<EndpointTemplate> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/endpoint-templates/audit-trail", q), CustomPage.class);
            List<EndpointTemplate> items = resp.items(EndpointTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<EndpointPreInstance> getAllGetEndpointPreInstancesEndpointPreInstances(String status, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<EndpointPreInstance> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (status != null) q.put("status", String.valueOf(status));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/endpoint-pre-instances", q), CustomPage.class);
            List<EndpointPreInstance> items = resp.items(EndpointPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<EndpointPreInstance> getAllRetrieveAuditTrailEndpointPreInstancesAuditTrail(String filters, String operator, Boolean totalCount) throws IOException {
        List<EndpointPreInstance> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/endpoint-pre-instances/audit-trail", q), CustomPage.class);
            List<EndpointPreInstance> items = resp.items(EndpointPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Endpoint> getAllGetAllEndpoints(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<Endpoint> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/endpoints", q), CustomPage.class);
            List<Endpoint> items = resp.items(Endpoint.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Endpoint> getAllRetrieveAuditTrailEndpointsAuditTrail(String filters, String operator, Boolean totalCount) throws IOException {
        List<Endpoint> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/endpoints/audit-trail", q), CustomPage.class);
            List<Endpoint> items = resp.items(Endpoint.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<TimeframeTemplate> getAllGetTimeframeTemplatesTimeframeTemplates(String status, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<TimeframeTemplate> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (status != null) q.put("status", String.valueOf(status));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/timeframe-templates", q), CustomPage.class);
            List<TimeframeTemplate> items = resp.items(TimeframeTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<TimeframeTemplate> getAllRetrieveAuditTrailTimeframeTemplatesAuditTrail(String filters, String operator, Boolean totalCount) throws IOException {
        List<TimeframeTemplate> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/timeframe-templates/audit-trail", q), CustomPage.class);
            List<TimeframeTemplate> items = resp.items(TimeframeTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Timeframe> getAllGetAllTimeframes(String status, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<Timeframe> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (status != null) q.put("status", String.valueOf(status));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/timeframes", q), CustomPage.class);
            List<Timeframe> items = resp.items(Timeframe.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Timeframe> getAllRetrieveAuditTrailTimeframesAuditTrail(String filters, String operator, Boolean totalCount) throws IOException {
        List<Timeframe> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/timeframes/audit-trail", q), CustomPage.class);
            List<Timeframe> items = resp.items(Timeframe.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CTCodelistNameAndAttributes> getAllGetCodelistsCtCodelists(String catalogueName, String libraryName, String package_, Boolean isSponsor, String sortBy, String filters, String operator, Boolean totalCount, String termFilter) throws IOException {
        List<CTCodelistNameAndAttributes> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (catalogueName != null) q.put("catalogue_name", String.valueOf(catalogueName));
            if (libraryName != null) q.put("library_name", String.valueOf(libraryName));
            if (package_ != null) q.put("package", String.valueOf(package_));
            if (isSponsor != null) q.put("is_sponsor", String.valueOf(isSponsor));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            if (termFilter != null) q.put("term_filter", String.valueOf(termFilter));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/ct/codelists", q), CustomPage.class);
            List<CTCodelistNameAndAttributes> items = resp.items(CTCodelistNameAndAttributes.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CTCodelistNameAndAttributes> getAllGetSubCodelistsThatHaveGivenTermsCtCodelistsCodelistUidSubCodelists(String codelistUid, String termUids, String libraryName, String sortBy, Boolean totalCount) throws IOException {
        List<CTCodelistNameAndAttributes> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (termUids != null) q.put("term_uids", String.valueOf(termUids));
            if (libraryName != null) q.put("library_name", String.valueOf(libraryName));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/ct/codelists/" + encode(codelistUid) + "/sub-codelists", q), CustomPage.class);
            List<CTCodelistNameAndAttributes> items = resp.items(CTCodelistNameAndAttributes.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CTCodelistTerm> getAllGetCodelistTermsCtCodelistsCodelistUidTerms(String codelistUid, String package_, String includeRemoved, String atSpecificDateTime, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CTCodelistTerm> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (package_ != null) q.put("package", String.valueOf(package_));
            if (includeRemoved != null) q.put("include_removed", String.valueOf(includeRemoved));
            if (atSpecificDateTime != null) q.put("at_specific_date_time", String.valueOf(atSpecificDateTime));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/ct/codelists/" + encode(codelistUid) + "/terms", q), CustomPage.class);
            List<CTCodelistTerm> items = resp.items(CTCodelistTerm.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CTCodelistTerm> getAllGetCodelistTermsByNameOrSubmvalCtCodelistsTerms(String codelistUid, String codelistSubmissionValue, String codelistName, String package_, String includeRemoved, String atSpecificDateTime, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CTCodelistTerm> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (codelistUid != null) q.put("codelist_uid", String.valueOf(codelistUid));
            if (codelistSubmissionValue != null) q.put("codelist_submission_value", String.valueOf(codelistSubmissionValue));
            if (codelistName != null) q.put("codelist_name", String.valueOf(codelistName));
            if (package_ != null) q.put("package", String.valueOf(package_));
            if (includeRemoved != null) q.put("include_removed", String.valueOf(includeRemoved));
            if (atSpecificDateTime != null) q.put("at_specific_date_time", String.valueOf(atSpecificDateTime));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/ct/codelists/terms", q), CustomPage.class);
            List<CTCodelistTerm> items = resp.items(CTCodelistTerm.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CTCodelistAttributes> getAllGetCodelistsCtCodelistsAttributes(String catalogueName, String libraryName, String package_, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CTCodelistAttributes> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> q = new LinkedHashMap<>();
            if (catalogueName != null) q.put("catalogue_name", String.valueOf(catalogueName));
            if (libraryName != null) q.put("library_name", String.valueOf(libraryName));
            if (package_ != null) q.put("package", String.valueOf(package_));
            if (sortBy != null) q.put("sort_by", String.valueOf(sortBy));
            if (filters != null) q.put("filters", String.valueOf(filters));
            if (operator != null) q.put("operator", String.valueOf(operator));
            if (totalCount != null) q.put("total_count", String.valueOf(totalCount));
            q.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/ct/codelists/attributes", q), CustomPage.class);
            List<CTCodelistAttributes> items = resp.items(CTCodelistAttributes.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

  /**
   * Retrieves the names of all codelists associated with the selected library.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param catalogueName The catalogue from which the codelists are retrieved.
   * @param libraryName The library name in which the names of the returned Codelists are retrieved
   * @param package_ The term package version in which the names of the returned Codelists are retrieved
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link CTCodelistName} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<CTCodelistName> getAllGetCodelistsCtCodelistsNames(String catalogueName, String libraryName,
      String package_, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    List<CTCodelistName> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/codelists/names";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<CTCodelistName> items = resp.items(CTCodelistName.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Returns a list of all terms with their names and attributes given the filters specified in the query parameters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param codelistName Return terms belonging to Codelist whose name is specified in this parameter.
   * @param libraryName Return terms belonging to the library identified by library_name.
   * @param package_ Return terms that belong to the specified package.
   * @param isSponsor Return sponsor terms.
   * @param includeRemovedTerms Include removed terms in response.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link CTTermNameAndAttributes} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<CTTermNameAndAttributes> getAllGetAllTermsCtTerms(String codelistUid, String codelistName,
      String libraryName, String package_, Boolean isSponsor, Boolean includeRemovedTerms, String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<CTTermNameAndAttributes> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (isSponsor != null) params.put("is_sponsor", String.valueOf(isSponsor));
      if (includeRemovedTerms != null) params.put("include_removed_terms", String.valueOf(includeRemovedTerms));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/terms";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<CTTermNameAndAttributes> items = resp.items(CTTermNameAndAttributes.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Returns a list of all terms attributes given the filters specified in the query parameters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param codelistName Return terms belonging to Codelist whose name is specified in this parameter.
   * @param libraryName Return terms belonging to library identified by library name.
   * @param package_ Return terms that belong to the specified package.
   * @param inCodelist Include only CT Codelist terms or all terms.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link CTTermAttributes} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<CTTermAttributes> getAllGetTermsCtTermsAttributes(String codelistUid, String codelistName,
      String libraryName, String package_, Boolean inCodelist, String sortBy, String filters, String operator,
      Boolean totalCount) throws IOException {
    List<CTTermAttributes> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (inCodelist != null) params.put("in_codelist", String.valueOf(inCodelist));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/terms/attributes";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<CTTermAttributes> items = resp.items(CTTermAttributes.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves the names of all terms given the filters specified in the query parameters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param codelistName Return terms belonging to Codelist whose name is specified in this parameter.
   * @param libraryName Return terms belonging to library identified by library name.
   * @param package_ Return terms that belong to the specified package.
   * @param compactResponse Request a compact response.
   * @param inCodelist Include only terms part of a codelist, or include all.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ApiResource} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ApiResource> getAllGetTermsCtTermsNames(String codelistUid, String codelistName, String libraryName,
      String package_, Boolean compactResponse, Boolean inCodelist, String sortBy, String filters, String operator,
      Boolean totalCount) throws IOException {
    List<ApiResource> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (compactResponse != null) params.put("compact_response", String.valueOf(compactResponse));
      if (inCodelist != null) params.put("in_codelist", String.valueOf(inCodelist));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/terms/names";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<ApiResource> items = resp.items(ApiResource.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all dictionary codelists associated with the selected library.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName The library name to filter on.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link DictionaryCodelist} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<DictionaryCodelist> getAllGetCodelistsDictionariesCodelists(String libraryName, String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<DictionaryCodelist> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/dictionaries/codelists";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<DictionaryCodelist> items = resp.items(DictionaryCodelist.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all dictionary terms.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link DictionaryTerm} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<DictionaryTerm> getAllGetTermsDictionariesTerms(String codelistUid, String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<DictionaryTerm> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/dictionaries/terms";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<DictionaryTerm> items = resp.items(DictionaryTerm.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all dictionary substances.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link DictionaryTermSubstance} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<DictionaryTermSubstance> getAllGetSubstancesDictionariesSubstances(String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<DictionaryTermSubstance> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/dictionaries/substances";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<DictionaryTermSubstance> items = resp.items(DictionaryTermSubstance.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity instances applying any specified filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param names Filter by ActivityInstance name
   * @param activityNames Filter by Activity name
   * @param activitySubgroupNames Filter by ActivitySubgroup name
   * @param activityGroupNames Filter by ActivityGroup name
   * @param activityInstanceClassNames Filter by ActivityInstanceClass name
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityInstance} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityInstance> getAllGetActivitiesConceptsActivitiesActivityInstances(String libraryName,
      List<String> names, List<String> activityNames, List<String> activitySubgroupNames,
      List<String> activityGroupNames, List<String> activityInstanceClassNames, String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<ActivityInstance> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      Map<String, List<String>> multiParams = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (names != null) {
        names.forEach(v -> multiParams.computeIfAbsent("names[]", k -> new ArrayList<>()).add(v));
      }
      if (activityNames != null) {
        activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
      }
      if (activitySubgroupNames != null) {
        activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new ArrayList<>()).add(v));
      }
      if (activityGroupNames != null) {
        activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new ArrayList<>()).add(v));
      }
      if (activityInstanceClassNames != null) {
        activityInstanceClassNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_class_names[]", k -> new ArrayList<>()).add(v));
      }
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/activities/activity-instances";
      var resp = client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
      List<ActivityInstance> items = resp.items(ActivityInstance.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity instance version history applying any specified filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param activityNames Filter by Activity name
   * @param activityInstanceClassNames Filter by ActivityInstanceClass name
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityInstance} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityInstance> getAllGetActivityInstancesVersionsConceptsActivitiesActivityInstancesVersions(
      String libraryName, List<String> activityNames, List<String> activityInstanceClassNames, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<ActivityInstance> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      Map<String, List<String>> multiParams = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (activityNames != null) {
        activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
      }
      if (activityInstanceClassNames != null) {
        activityInstanceClassNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_class_names[]", k -> new ArrayList<>()).add(v));
      }
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/activities/activity-instances/versions";
      var resp = client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
      List<ActivityInstance> items = resp.items(ActivityInstance.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity instance classes.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityInstanceClass} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityInstanceClass> getAllGetActivityInstanceClassesActivityInstanceClasses(String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<ActivityInstanceClass> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/activity-instance-classes";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<ActivityInstanceClass> items = resp.items(ActivityInstanceClass.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity item classes applying any specified filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityItemClass} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityItemClass> getAllGetActivityItemClassesActivityItemClasses(String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<ActivityItemClass> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/activity-item-classes";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<ActivityItemClass> items = resp.items(ActivityItemClass.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all codelists associated with the selected activity item class and dataset applying any filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param activityItemClassUid Unique identifier of the ActivityItemClass.
   * @param datasetUid Unique identifier of the dataset associated with the ActivityItemClass.
   * @param useSponsorModel Whether the sponsor model should be used.
   * @param ctCatalogueName CT catalogue name.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityItemClassCodelist} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityItemClassCodelist> getAllGetAllCodelistsActivityItemClassesActivityItemClassUidDatasetsDatasetUidCodelists(
      String activityItemClassUid, String datasetUid, Boolean useSponsorModel, String ctCatalogueName, String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<ActivityItemClassCodelist> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (useSponsorModel != null) params.put("use_sponsor_model", String.valueOf(useSponsorModel));
      if (ctCatalogueName != null) params.put("ct_catalogue_name", String.valueOf(ctCatalogueName));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = client.get(buildPath("/activity-item-classes/" + encode(activityItemClassUid) + "/datasets/" + encode(datasetUid) + "/codelists", params), CustomPage.class);
      List<ActivityItemClassCodelist> items = resp.items(ActivityItemClassCodelist.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all compounds.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link Compound} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<Compound> getAllGetCompoundsConceptsCompounds(String libraryName, String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<Compound> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/compounds";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<Compound> items = resp.items(Compound.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all compounds version history.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link Compound} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<Compound> getAllGetCompoundsVersionsConceptsCompoundsVersions(String libraryName, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<Compound> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/compounds/versions";
      var resp = client.get(buildPath(path, params), CustomPage.class);
      List<Compound> items = resp.items(Compound.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

    public List<SimpleCompound> getAllGetCompoundsSimpleConceptsCompoundsSimple(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<SimpleCompound> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/compounds-simple";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<SimpleCompound> items = resp.items(SimpleCompound.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActiveSubstance> getAllGetActiveSubstancesConceptsActiveSubstances(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActiveSubstance> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/active-substances";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActiveSubstance> items = resp.items(ActiveSubstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActiveSubstance> getAllGetActiveSubstancesVersionsConceptsActiveSubstancesVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActiveSubstance> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/active-substances/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActiveSubstance> items = resp.items(ActiveSubstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<PharmaceuticalProduct> getAllGetPharmaceuticalProductsConceptsPharmaceuticalProducts(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<PharmaceuticalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/pharmaceutical-products";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<PharmaceuticalProduct> items = resp.items(PharmaceuticalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<PharmaceuticalProduct> getAllGetPharmaceuticalProductsVersionsConceptsPharmaceuticalProductsVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<PharmaceuticalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/pharmaceutical-products/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<PharmaceuticalProduct> items = resp.items(PharmaceuticalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<MedicinalProduct> getAllGetMedicinalProductsConceptsMedicinalProducts(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<MedicinalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/medicinal-products";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<MedicinalProduct> items = resp.items(MedicinalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<MedicinalProduct> getAllGetMedicinalProductsVersionsConceptsMedicinalProductsVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<MedicinalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/medicinal-products/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<MedicinalProduct> items = resp.items(MedicinalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompoundAlias> getAllGetAllConceptsCompoundAliases(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<CompoundAlias> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/compound-aliases";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<CompoundAlias> items = resp.items(CompoundAlias.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompoundAlias> getAllGetCompoundsVersionsConceptsCompoundAliasesVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<CompoundAlias> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/compound-aliases/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<CompoundAlias> items = resp.items(CompoundAlias.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Activity> getAllGetActivitiesConceptsActivitiesActivities(final String libraryName, final String activitySubgroupUid, final String activityGroupUid, final List<String> activityNames, final List<String> activitySubgroupNames, final List<String> activityGroupNames, final Boolean groupByGroupings, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<Activity> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            final Map<String, List<String>> multiParams = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (activitySubgroupUid != null) {
                params.put("activity_subgroup_uid", String.valueOf(activitySubgroupUid));
            }
            if (activityGroupUid != null) {
                params.put("activity_group_uid", String.valueOf(activityGroupUid));
            }
            if (activityNames != null) {
                activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activitySubgroupNames != null) {
                activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activityGroupNames != null) {
                activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", s -> new ArrayList<>()).add(v));
            }
            if (groupByGroupings != null) {
                params.put("group_by_groupings", String.valueOf(groupByGroupings));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activities";
            final CustomPage resp = client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
            final List<Activity> items = resp.items(Activity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Activity> getAllGetActivitiesVersionsConceptsActivitiesActivitiesVersions(final String libraryName, final String activitySubgroupUid, final List<String> activityNames, final List<String> activitySubgroupNames, final List<String> activityGroupNames, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<Activity> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            final Map<String, List<String>> multiParams = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (activitySubgroupUid != null) {
                params.put("activity_subgroup_uid", String.valueOf(activitySubgroupUid));
            }
            if (activityNames != null) {
                activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activitySubgroupNames != null) {
                activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activityGroupNames != null) {
                activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", s -> new ArrayList<>()).add(v));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activities/versions";
            final CustomPage resp = client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
            final List<Activity> items = resp.items(Activity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityVersionDetail> getAllGetSpecificActivityVersionGroupingsConceptsActivitiesActivitiesActivityUidVersionsVersionGroupings(final String activityUid, final String version, final Boolean totalCount) throws IOException {
        final List<ActivityVersionDetail> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activities/" + encode(activityUid) + "/versions/" + encode(version) + "/groupings";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivityVersionDetail> items = resp.items(ActivityVersionDetail.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivitySubGroup> getAllGetActivitySubgroupsConceptsActivitiesActivitySubGroups(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActivitySubGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activity-sub-groups";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivitySubGroup> items = resp.items(ActivitySubGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivitySubGroup> getAllGetActivitySubgroupsVersionsConceptsActivitiesActivitySubGroupsVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActivitySubGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activity-sub-groups/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivitySubGroup> items = resp.items(ActivitySubGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<SimpleActivity> getAllGetActivitiesForActivitySubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivities(final String activitySubgroupUid, final String version, final String searchString, final Boolean totalCount) throws IOException {
        final List<SimpleActivity> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (version != null) {
                params.put("version", String.valueOf(version));
            }
            if (searchString != null) {
                params.put("search_string", String.valueOf(searchString));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activities";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<SimpleActivity> items = resp.items(SimpleActivity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityGroupForActivitySubGroup> getAllGetActivityGroupsForSubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivityGroups(final String activitySubgroupUid, final String version, final Boolean totalCount) throws IOException {
        final List<ActivityGroupForActivitySubGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (version != null) {
                params.put("version", String.valueOf(version));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activity-groups";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivityGroupForActivitySubGroup> items = resp.items(ActivityGroupForActivitySubGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityGroup> getAllGetActivityGroupsConceptsActivitiesActivityGroups(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityGroup> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/activities/activity-groups";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityGroup> items = resp.items(ActivityGroup.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityGroup> getAllGetActivityGroupsVersionsConceptsActivitiesActivityGroupsVersions(String libraryName, String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityGroup> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/activities/activity-groups/versions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityGroup> items = resp.items(ActivityGroup.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<SimpleSubGroup> getAllGetActivityGroupSubgroupsConceptsActivitiesActivityGroupsActivityGroupUidSubgroups(String activityGroupUid, String version, Boolean totalCount) throws IOException {
        List<SimpleSubGroup> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (version != null) {
                params.put("version", String.valueOf(version));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/activities/activity-groups/" + encode(activityGroupUid) + "/subgroups";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<SimpleSubGroup> items = resp.items(SimpleSubGroup.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetNumericValuesConceptsNumericValues(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/numeric-values";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValueWithUnit> getAllGetNumericValuesConceptsNumericValuesWithUnit(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValueWithUnit> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/numeric-values-with-unit";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<NumericValueWithUnit> items = resp.items(NumericValueWithUnit.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<TextValue> getAllGetTextValuesConceptsTextValues(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<TextValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/text-values";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<TextValue> items = resp.items(TextValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<VisitName> getAllGetVisitNamesConceptsVisitNames(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<VisitName> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/visit-names";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<VisitName> items = resp.items(VisitName.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyDaysConceptsStudyDays(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/study-days";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyWeeksConceptsStudyWeeks(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/study-weeks";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyDurationDaysConceptsStudyDurationDays(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/study-duration-days";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyDurationWeeksConceptsStudyDurationWeeks(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/study-duration-weeks";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<TimePoint> getAllGetTimePointsConceptsTimePoints(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<TimePoint> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/time-points";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<TimePoint> items = resp.items(TimePoint.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<LagTime> getAllGetLagTimesConceptsLagTimes(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<LagTime> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/lag-times";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<LagTime> items = resp.items(LagTime.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CommentTopic> getAllGetCommentTopicsCommentTopics(String topicPath, Boolean topicPathPartialMatch) throws IOException {
        List<CommentTopic> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (topicPath != null) {
                params.put("topic_path", String.valueOf(topicPath));
            }
            if (topicPathPartialMatch != null) {
                params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/comment-topics";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<CommentTopic> items = resp.items(CommentTopic.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CommentThread> getAllGetCommentThreadsCommentThreads(String topicPath, Boolean topicPathPartialMatch, String status) throws IOException {
        List<CommentThread> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (topicPath != null) {
                params.put("topic_path", String.valueOf(topicPath));
            }
            if (topicPathPartialMatch != null) {
                params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
            }
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/comment-threads";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<CommentThread> items = resp.items(CommentThread.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompactStudy> getAllGetAllStudies(String includeSections, String excludeSections, String hasStudyObjective, String hasStudyFootnote, String hasStudyEndpoint, String hasStudyCriteria, String hasStudyActivity, String hasStudyActivityInstruction, String sortBy, String filters, String operator, Boolean totalCount, Boolean deleted) throws IOException {
        List<CompactStudy> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (includeSections != null) {
                params.put("include_sections", String.valueOf(includeSections));
            }
            if (excludeSections != null) {
                params.put("exclude_sections", String.valueOf(excludeSections));
            }
            if (hasStudyObjective != null) {
                params.put("has_study_objective", String.valueOf(hasStudyObjective));
            }
            if (hasStudyFootnote != null) {
                params.put("has_study_footnote", String.valueOf(hasStudyFootnote));
            }
            if (hasStudyEndpoint != null) {
                params.put("has_study_endpoint", String.valueOf(hasStudyEndpoint));
            }
            if (hasStudyCriteria != null) {
                params.put("has_study_criteria", String.valueOf(hasStudyCriteria));
            }
            if (hasStudyActivity != null) {
                params.put("has_study_activity", String.valueOf(hasStudyActivity));
            }
            if (hasStudyActivityInstruction != null) {
                params.put("has_study_activity_instruction", String.valueOf(hasStudyActivityInstruction));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (deleted != null) {
                params.put("deleted", String.valueOf(deleted));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/studies";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<CompactStudy> items = resp.items(CompactStudy.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<StudyStructureOverview> getAllGetStudyStructureOverviewStudiesStructureOverview(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<StudyStructureOverview> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/studies/structure-overview";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<StudyStructureOverview> items = resp.items(StudyStructureOverview.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompactStudy> getAllGetSnapshotHistoryStudiesStudyUidSnapshotHistory(String study_uid, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<CompactStudy> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/snapshot-history", qp), CustomPage.class);
            List<CompactStudy> items = resp.items(CompactStudy.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<DetailedSoAHistory> getAllGetDetailedSoaHistoryStudiesStudyUidDetailedSoaHistory(String study_uid, Boolean total_count) throws java.io.IOException {
        List<DetailedSoAHistory> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/detailed-soa-history", qp), CustomPage.class);
            List<DetailedSoAHistory> items = resp.items(DetailedSoAHistory.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionDataSupplier> getAllGetAPaginatedListOfStudyDataSuppliersStudyDataSuppliers(String sort_by, String filters, String operator, Boolean total_count, String study_value_version) throws java.io.IOException {
        List<StudySelectionDataSupplier> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-data-suppliers", qp), CustomPage.class);
            List<StudySelectionDataSupplier> items = resp.items(StudySelectionDataSupplier.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionDataSupplier> getAllGetAPaginatedListOfStudyDataSuppliersOfAStudyStudiesStudyUidStudyDataSuppliers(String study_uid, String sort_by, String filters, String operator, Boolean total_count, String study_value_version) throws java.io.IOException {
        List<StudySelectionDataSupplier> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/study-data-suppliers", qp), CustomPage.class);
            List<StudySelectionDataSupplier> items = resp.items(StudySelectionDataSupplier.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionObjective> getAllGetAllSelectedObjectivesForAllStudiesStudyObjectives(Boolean no_brackets, String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionObjective> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-objectives", qp), CustomPage.class);
            List<StudySelectionObjective> items = resp.items(StudySelectionObjective.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionEndpoint> getAllGetAllSelectedEndpointsForAllStudiesStudyEndpoints(Boolean no_brackets, String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionEndpoint> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-endpoints", qp), CustomPage.class);
            List<StudySelectionEndpoint> items = resp.items(StudySelectionEndpoint.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionCompound> getAllGetAllSelectedCompoundsForAllStudiesStudyCompounds(String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionCompound> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-compounds", qp), CustomPage.class);
            List<StudySelectionCompound> items = resp.items(StudySelectionCompound.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionCriteria> getAllGetAllSelectedCriteriaForAllStudiesStudyCriteria(Boolean no_brackets, String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionCriteria> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-criteria", qp), CustomPage.class);
            List<StudySelectionCriteria> items = resp.items(StudySelectionCriteria.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionCriteria> getAllGetAllSelectedCriteriaStudiesStudyUidStudyCriteria(String study_uid, Boolean no_brackets, String sort_by, String filters, String operator, Boolean total_count, String study_value_version) throws java.io.IOException {
        List<StudySelectionCriteria> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/study-criteria", qp), CustomPage.class);
            List<StudySelectionCriteria> items = resp.items(StudySelectionCriteria.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivityInstance> getAllGetAllSelectedActivityInstancesForAllStudiesStudyActivityInstances(String project_name, String project_number, List<String> activity_names, List<String> activity_subgroup_names, List<String> activity_group_names, List<String> activity_instance_names, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionActivityInstance> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.List<String>> ml = new java.util.LinkedHashMap<>();
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (activity_names != null) activity_names.forEach(v -> ml.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_subgroup_names != null) activity_subgroup_names.forEach(v -> ml.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_group_names != null) activity_group_names.forEach(v -> ml.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_instance_names != null) activity_instance_names.forEach(v -> ml.computeIfAbsent("activity_instance_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPathWithMulti("/study-activity-instances", qp, ml), CustomPage.class);
            List<StudySelectionActivityInstance> items = resp.items(StudySelectionActivityInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivityInstance> getAllGetAllSelectedActivityInstancesStudiesStudyUidStudyActivityInstances(String study_uid, List<String> activity_names, List<String> activity_subgroup_names, List<String> activity_group_names, List<String> activity_instance_names, String sort_by, String filters, String operator, Boolean total_count, String study_value_version, String has_activity_instance) throws java.io.IOException {
        List<StudySelectionActivityInstance> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.List<String>> ml = new java.util.LinkedHashMap<>();
            if (activity_names != null) activity_names.forEach(v -> ml.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_subgroup_names != null) activity_subgroup_names.forEach(v -> ml.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_group_names != null) activity_group_names.forEach(v -> ml.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_instance_names != null) activity_instance_names.forEach(v -> ml.computeIfAbsent("activity_instance_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            if (has_activity_instance != null) qp.put("has_activity_instance", String.valueOf(has_activity_instance));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPathWithMulti("/studies/" + encode(study_uid) + "/study-activity-instances", qp, ml), CustomPage.class);
            List<StudySelectionActivityInstance> items = resp.items(StudySelectionActivityInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivityInstance> getAllGetAllSelectedActivityInstancesLiteStudiesStudyUidStudyActivityInstancesLite(String study_uid, String study_value_version) throws java.io.IOException {
        List<StudySelectionActivityInstance> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/study-activity-instances/lite", qp), CustomPage.class);
            List<StudySelectionActivityInstance> items = resp.items(StudySelectionActivityInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivity> getAllGetAllSelectedActivitiesForAllStudiesStudyActivities(String project_name, String project_number, List<String> activity_names, List<String> activity_subgroup_names, List<String> activity_group_names, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionActivity> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.List<String>> ml = new java.util.LinkedHashMap<>();
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (activity_names != null) activity_names.forEach(v -> ml.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_subgroup_names != null) activity_subgroup_names.forEach(v -> ml.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_group_names != null) activity_group_names.forEach(v -> ml.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPathWithMulti("/study-activities", qp, ml), CustomPage.class);
            List<StudySelectionActivity> items = resp.items(StudySelectionActivity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> getAllGetAllSelectedActivitiesStudiesStudyUidStudyActivities(String studyUid, List<String> activityNames, List<String> activitySubgroupNames, List<String> activityGroupNames, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion, Boolean filterOutRetiredGroupings) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      java.util.Map<String, java.util.List<String>> multiParams = new java.util.LinkedHashMap<>();
      if (activityNames != null) activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
      if (activitySubgroupNames != null) activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
      if (activityGroupNames != null) activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (filterOutRetiredGroupings != null) params.put("filter_out_retired_groupings", String.valueOf(filterOutRetiredGroupings));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPathWithMulti("/studies/" + encode(studyUid) + "/study-activities", params, multiParams), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionActivity.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> getAllGetAllSelectedActivitiesLiteStudiesStudyUidStudyActivitiesLite(String studyUid, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-activities/lite", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionActivity.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyActivitySubGroup> getAllGetAllSelectedActivitySubgroupsStudiesStudyUidStudyActivitySubgroups(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyActivitySubGroup> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-subgroups", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyActivitySubGroup.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyActivityGroup> getAllGetAllSelectedActivityGroupsStudiesStudyUidStudyActivityGroups(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyActivityGroup> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-groups", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyActivityGroup.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySoAGroup> getAllGetAllSelectedSoaGroupsStudiesStudyUidStudySoaGroups(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySoAGroup> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-soa-groups", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySoAGroup.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> getAllGetAllSelectedArmsStudiesStudyUidStudyArms(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-arms", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> getAllGetAllSelectedArmsForAllStudiesStudyArms(String projectName, String projectNumber, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (projectName != null) params.put("project_name", String.valueOf(projectName));
      if (projectNumber != null) params.put("project_number", String.valueOf(projectNumber));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/study-arms", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionElement> getAllGetAllSelectedElementsStudiesStudyUidStudyElements(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionElement> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-elements", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionElement.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionBranchArm> getAllGetAllSelectedBranchArmsStudiesStudyUidStudyBranchArms(String studyUid, String studyValueVersion, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionBranchArm> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-branch-arms", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionBranchArm.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionCohort> getAllGetAllSelectedCohortsStudiesStudyUidStudyCohorts(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String armUid, String studyValueVersion, Boolean splitIfInMultipleArmsAndBranches) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionCohort> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (armUid != null) params.put("arm_uid", String.valueOf(armUid));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (splitIfInMultipleArmsAndBranches != null) params.put("split_if_in_multiple_arms_and_branches", String.valueOf(splitIfInMultipleArmsAndBranches));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-cohorts", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionCohort.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyActivityInstruction> getAllGetAllActivityInstructionsForAllStudiesStudyActivityInstructions(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyActivityInstruction> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/study-activity-instructions", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyActivityInstruction.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyCompoundDosing> getAllGetAllSelectedCompoundDosingsStudiesStudyUidStudyCompoundDosings(String studyUid, String studyValueVersion, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyCompoundDosing> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-compound-dosings", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyCompoundDosing.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyDiseaseMilestone> getAllGetAllStudiesStudyUidStudyDiseaseMilestones(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyDiseaseMilestone> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-disease-milestones", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyDiseaseMilestone.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyEpoch> getAllGetAllStudiesStudyUidStudyEpochs(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyEpoch> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-epochs", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyEpoch.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySoAFootnote> getAllGetAllStudySoaFootnotesFromAllStudiesStudySoaFootnotes(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySoAFootnote> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/study-soa-footnotes", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySoAFootnote.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < PAGE_SIZE_MAX) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

    /**
     * Fetch every study SoA footnote from the paged {@code /study-soa-footnotes?page_size=100}
     * endpoint and return the concatenated list.
     */
    public List<StudySoAFootnote> getAllGetAllStudySoaFootnotesStudiesStudyUidStudySoaFootnotes(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion, Boolean minimalResponse) throws IOException {
        List<StudySoAFootnote> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            if (minimalResponse != null) {
                params.put("minimal_response", String.valueOf(minimalResponse));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/studies/" + encode(studyUid) + "/study-soa-footnotes", params), CustomPage.class);
            List<StudySoAFootnote> items = resp.items(StudySoAFootnote.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every study-visit from the paged {@code /study-visits?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyVisit> getAllGetAllStudiesStudyUidStudyVisits(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudyVisit> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/studies/" + encode(studyUid) + "/study-visits", params), CustomPage.class);
            List<StudyVisit> items = resp.items(StudyVisit.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every unit-definition from the paged {@code /unit-definitions?page_size=100} endpoint and return the concatenated list.
     */
    public List<UnitDefinitionModel> getAllGetAllConceptsUnitDefinitions(String libraryName, String dimension, String subset, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<UnitDefinitionModel> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (dimension != null) {
                params.put("dimension", String.valueOf(dimension));
            }
            if (subset != null) {
                params.put("subset", String.valueOf(subset));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/concepts" + "/unit-definitions";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<UnitDefinitionModel> items = resp.items(UnitDefinitionModel.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every metadata from the paged {@code /metadata?page_size=100} endpoint and return the concatenated list.
     */
    public List<MetaData> getAllGetMetadataListingsMetadata(String datasetName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<MetaData> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (datasetName != null) {
                params.put("dataset_name", String.valueOf(datasetName));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/metadata";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<MetaData> items = resp.items(MetaData.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every topiccddef from the paged {@code /topic-cd-def?page_size=100} endpoint and return the concatenated list.
     */
    public List<TopicCdDef> getAllGetAllActivitiesReportListingsLibrariesAllGcmdTopicCdDef(String atSpecifiedDateTime, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<TopicCdDef> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (atSpecifiedDateTime != null) {
                params.put("at_specified_date_time", String.valueOf(atSpecifiedDateTime));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/topic-cd-def";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<TopicCdDef> items = resp.items(TopicCdDef.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctver from the paged {@code /cdisc-ct-ver?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTVer> getAllGetCdiscCtVerDataListingsLibrariesAllGcmdCdiscCtVer(String catalogueName, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CDISCCTVer> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-ver";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTVer> items = resp.items(CDISCCTVer.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctpkg from the paged {@code /cdisc-ct-pkg?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTPkg> getAllGetCdiscCtPkgDataListingsLibrariesAllGcmdCdiscCtPkg(String catalogueName, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CDISCCTPkg> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-pkg";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTPkg> items = resp.items(CDISCCTPkg.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctlist from the paged {@code /cdisc-ct-list?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTList> getAllGetCdiscCtListDataListingsLibrariesAllGcmdCdiscCtList(String catalogueName, String package_, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CDISCCTList> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (package_ != null) {
                params.put("package", String.valueOf(package_));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-list";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTList> items = resp.items(CDISCCTList.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctval from the paged {@code /cdisc-ct-val?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTVal> getAllGetCdiscCtValDataListingsLibrariesAllGcmdCdiscCtVal(String catalogueName, String package_, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<CDISCCTVal> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (package_ != null) {
                params.put("package", String.valueOf(package_));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
            }
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-val";
            CustomPage resp = client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTVal> items = resp.items(CDISCCTVal.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studyvisitlisting from the paged {@code /sdtm/tv?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyVisitListing> getAllGetTvListingsStudiesStudyUidSdtmTv(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudyVisitListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/tv", params), CustomPage.class);
            List<StudyVisitListing> items = resp.items(StudyVisitListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studyarmlisting from the paged {@code /sdtm/ta?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyArmListing> getAllGetTaListingsStudiesStudyUidSdtmTa(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudyArmListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ta", params), CustomPage.class);
            List<StudyArmListing> items = resp.items(StudyArmListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studycriterionlisting from the paged {@code /sdtm/ti?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyCriterionListing> getAllGetTiListingsStudiesStudyUidSdtmTi(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudyCriterionListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ti", params), CustomPage.class);
            List<StudyCriterionListing> items = resp.items(StudyCriterionListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studysummarylisting from the paged {@code /sdtm/ts?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudySummaryListing> getAllGetTsListingsStudiesStudyUidSdtmTs(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudySummaryListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ts", params), CustomPage.class);
            List<StudySummaryListing> items = resp.items(StudySummaryListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studyelementlisting from the paged {@code /sdtm/te?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyElementListing> getAllGetTeListingsStudiesStudyUidSdtmTe(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudyElementListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/te", params), CustomPage.class);
            List<StudyElementListing> items = resp.items(StudyElementListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studydiseasemilestonelisting from the paged {@code /sdtm/tdm?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyDiseaseMilestoneListing> getAllGetTdmListingsStudiesStudyUidSdtmTdm(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        List<StudyDiseaseMilestoneListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) {
                params.put("sort_by", String.valueOf(sortBy));
            }
            if (filters != null) {
                params.put("filters", String.valueOf(filters));
            }
            if (operator != null) {
                params.put("operator", String.valueOf(operator));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/tdm", params), CustomPage.class);
            List<StudyDiseaseMilestoneListing> items = resp.items(StudyDiseaseMilestoneListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ApiResource> getAllGetAdamListingListingsStudiesStudyUidAdamAdamReport(
            String adamReport,
            String studyUid,
            String sortBy,
            String filters,
            String operator,
            Boolean totalCount,
            String studyValueVersion) throws IOException {
        List<ApiResource> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
            if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/listings/studies/" + encode(studyUid) + "/adam/" + encode(adamReport), params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<DataModel> getAllGetDataModelsStandardsDataModels(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<DataModel> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/data-models";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<DataModel> items = resp.items(DataModel.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<DataModelIG> getAllGetDataModelIgsStandardsDataModelIgs(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<DataModelIG> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/data-model-igs";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<DataModelIG> items = resp.items(DataModelIG.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<SponsorModel> getAllGetSponsorModelsStandardsSponsorModelsModels(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<SponsorModel> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/sponsor-models/models";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<SponsorModel> items = resp.items(SponsorModel.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<SponsorModelDataset> getAllGetSponsorModelDatasetsStandardsSponsorModelsDatasets(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<SponsorModelDataset> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/sponsor-models/datasets";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<SponsorModelDataset> items = resp.items(SponsorModelDataset.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<SponsorModelDatasetVariable> getAllGetSponsorModelDatasetVariablesStandardsSponsorModelsDatasetVariables(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<SponsorModelDatasetVariable> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/sponsor-models/dataset-variables";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<SponsorModelDatasetVariable> items = resp.items(SponsorModelDatasetVariable.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<DatasetClass> getAllGetDatasetClassesStandardsDatasetClasses(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<DatasetClass> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/dataset-classes";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<DatasetClass> items = resp.items(DatasetClass.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Dataset> getAllGetDatasetsStandardsDatasets(String dataModelIgName, String dataModelIgVersion, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<Dataset> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (dataModelIgName != null) params.put("data_model_ig_name", String.valueOf(dataModelIgName));
            if (dataModelIgVersion != null) params.put("data_model_ig_version", String.valueOf(dataModelIgVersion));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/datasets";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<Dataset> items = resp.items(Dataset.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<DatasetScenario> getAllGetDatasetScenariosStandardsDatasetScenarios(String dataModelIgName, String dataModelIgVersion, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<DatasetScenario> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (dataModelIgName != null) params.put("data_model_ig_name", String.valueOf(dataModelIgName));
            if (dataModelIgVersion != null) params.put("data_model_ig_version", String.valueOf(dataModelIgVersion));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/dataset-scenarios";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<DatasetScenario> items = resp.items(DatasetScenario.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<VariableClass> getAllGetClassVariablesStandardsClassVariables(String dataModelName, String dataModelVersion, String datasetClassName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<VariableClass> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (dataModelName != null) params.put("data_model_name", String.valueOf(dataModelName));
            if (dataModelVersion != null) params.put("data_model_version", String.valueOf(dataModelVersion));
            if (datasetClassName != null) params.put("dataset_class_name", String.valueOf(datasetClassName));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/class-variables";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<VariableClass> items = resp.items(VariableClass.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<DatasetVariable> getAllGetDatasetVariablesStandardsDatasetVariables(String dataModelIgName, String dataModelIgVersion, String datasetScenarioUid, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<DatasetVariable> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (dataModelIgName != null) params.put("data_model_ig_name", String.valueOf(dataModelIgName));
            if (dataModelIgVersion != null) params.put("data_model_ig_version", String.valueOf(dataModelIgVersion));
            if (datasetScenarioUid != null) params.put("dataset_scenario_uid", String.valueOf(datasetScenarioUid));
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/dataset-variables";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<DatasetVariable> items = resp.items(DatasetVariable.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<DataSupplier> getAllGetDataSuppliersDataSuppliers(String sortBy, String filters, String operator, String totalCount) throws IOException {
        List<DataSupplier> all = new ArrayList<>();
        int page = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
            if (filters != null) params.put("filters", String.valueOf(filters));
            if (operator != null) params.put("operator", String.valueOf(operator));
            if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
params.put("page_size", String.valueOf(PAGE_SIZE_MAX));
            params.put("page_number", String.valueOf(page));
            String path = "/data-suppliers";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<DataSupplier> items = resp.items(DataSupplier.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < PAGE_SIZE_MAX) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    /** Perform a GET request and return raw JSON. */
    public String getJson(String path, Map<String, String> queryParams) throws IOException {
        return client.getRawJson(buildPath(path, queryParams)).toString();
    }

    /** Perform a GET request with multi-value query params. */
    public String getJson(String path, Map<String, String> queryParams, Map<String, List<String>> multiParams) throws IOException {
        // Build path with query string that includes multi-value params
        String fullPath = buildPath(path, queryParams);
        if (multiParams != null) {
            StringBuilder qs = new StringBuilder();
            multiParams.forEach((k, vals) -> {
                vals.forEach(v -> {
                    if (!qs.isEmpty()) qs.append('&');
                    qs.append(encode(k)).append('=').append(encode(v));
                });
            });
            if (!qs.isEmpty()) {
                fullPath = fullPath + (fullPath.contains("?") ? "&" : "?") + qs;
            }
        }
        return client.getRawJson(fullPath).toString();
    }

    private static String buildPath(String path, Map<String, String> params) {
        if (params == null || params.isEmpty()) return path;
        StringBuilder qs = new StringBuilder();
        params.forEach((k, v) -> {
            if (!qs.isEmpty()) qs.append('&');
            qs.append(encode(k)).append('=').append(encode(v));
        });
        return path + "?" + qs;
    }

    private static String buildPathWithMulti(String path, Map<String, String> params, Map<String, List<String>> multiParams) {
        String result = buildPath(path, params);
        if (multiParams != null) {
            StringBuilder qs = new StringBuilder();
            multiParams.forEach((k, vals) -> {
                vals.forEach(v -> {
                    if (!qs.isEmpty()) qs.append('&');
                    qs.append(encode(k)).append('=').append(encode(v));
                });
            });
            if (!qs.isEmpty()) {
                result = result + (result.contains("?") ? "&" : "?") + qs;
            }
        }
        return result;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Access the underlying ObjectMapper. */
    public ObjectMapper getMapper() {
        return client.objectMapper();
    }

    @Override
    public void close() {
        transport.close();
    }
}
