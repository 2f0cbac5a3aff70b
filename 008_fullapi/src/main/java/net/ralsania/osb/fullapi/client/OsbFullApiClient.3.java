package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.GenericFilteringReturn;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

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

}
