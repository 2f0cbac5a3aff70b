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
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.DataModel;
import net.ralsania.osb.fullapi.model.DataModelIG;
import net.ralsania.osb.fullapi.model.DataSupplier;
import net.ralsania.osb.fullapi.model.Dataset;
import net.ralsania.osb.fullapi.model.DatasetClass;
import net.ralsania.osb.fullapi.model.DatasetScenario;
import net.ralsania.osb.fullapi.model.DatasetVariable;
import net.ralsania.osb.fullapi.model.SponsorModel;
import net.ralsania.osb.fullapi.model.SponsorModelDataset;
import net.ralsania.osb.fullapi.model.SponsorModelDatasetVariable;
import net.ralsania.osb.fullapi.model.VariableClass;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.JdkHttpTransport;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {
    private final JsonApiClient client;
    private final JdkHttpTransport transport = new JdkHttpTransport();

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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/adam/" + encode(adamReport), params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/data-models";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<DataModel> items = resp.items(DataModel.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/data-model-igs";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<DataModelIG> items = resp.items(DataModelIG.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/sponsor-models/models";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<SponsorModel> items = resp.items(SponsorModel.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/sponsor-models/datasets";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<SponsorModelDataset> items = resp.items(SponsorModelDataset.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/sponsor-models/dataset-variables";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<SponsorModelDatasetVariable> items = resp.items(SponsorModelDatasetVariable.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/dataset-classes";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<DatasetClass> items = resp.items(DatasetClass.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/datasets";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<Dataset> items = resp.items(Dataset.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/dataset-scenarios";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<DatasetScenario> items = resp.items(DatasetScenario.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/class-variables";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<VariableClass> items = resp.items(VariableClass.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/standards/dataset-variables";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<DatasetVariable> items = resp.items(DatasetVariable.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/data-suppliers";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<DataSupplier> items = resp.items(DataSupplier.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
