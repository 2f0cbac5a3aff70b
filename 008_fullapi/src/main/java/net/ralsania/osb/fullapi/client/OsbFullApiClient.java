package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CustomPage;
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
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
        return (CustomPage) client.get(buildPath(path, params), CustomPage.class);
    }
}
