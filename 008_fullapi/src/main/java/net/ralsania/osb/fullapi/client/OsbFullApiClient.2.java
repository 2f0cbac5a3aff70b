package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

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

}
