package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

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
}
