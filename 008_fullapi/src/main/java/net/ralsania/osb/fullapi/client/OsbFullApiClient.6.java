package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {
    private final JsonApiClient client;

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

}
