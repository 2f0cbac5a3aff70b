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

}
