package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CTCodelistAttributes;
import net.ralsania.osb.fullapi.model.CTCodelistNameAndAttributes;
import net.ralsania.osb.fullapi.model.CTCodelistTerm;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.Endpoint;
import net.ralsania.osb.fullapi.model.EndpointPreInstance;
import net.ralsania.osb.fullapi.model.EndpointTemplate;
import net.ralsania.osb.fullapi.model.Objective;
import net.ralsania.osb.fullapi.model.Timeframe;
import net.ralsania.osb.fullapi.model.TimeframeTemplate;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/objectives", q), CustomPage.class);
            List<Objective> items = resp.items(Objective.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/objectives/audit-trail", q), CustomPage.class);
            List<Objective> items = resp.items(Objective.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/endpoint-templates", q), CustomPage.class);
            List<EndpointTemplate> items = resp.items(EndpointTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/endpoint-templates/audit-trail", q), CustomPage.class);
            List<EndpointTemplate> items = resp.items(EndpointTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/endpoint-pre-instances", q), CustomPage.class);
            List<EndpointPreInstance> items = resp.items(EndpointPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/endpoint-pre-instances/audit-trail", q), CustomPage.class);
            List<EndpointPreInstance> items = resp.items(EndpointPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/endpoints", q), CustomPage.class);
            List<Endpoint> items = resp.items(Endpoint.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/endpoints/audit-trail", q), CustomPage.class);
            List<Endpoint> items = resp.items(Endpoint.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/timeframe-templates", q), CustomPage.class);
            List<TimeframeTemplate> items = resp.items(TimeframeTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/timeframe-templates/audit-trail", q), CustomPage.class);
            List<TimeframeTemplate> items = resp.items(TimeframeTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/timeframes", q), CustomPage.class);
            List<Timeframe> items = resp.items(Timeframe.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/timeframes/audit-trail", q), CustomPage.class);
            List<Timeframe> items = resp.items(Timeframe.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/ct/codelists", q), CustomPage.class);
            List<CTCodelistNameAndAttributes> items = resp.items(CTCodelistNameAndAttributes.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/ct/codelists/" + encode(codelistUid) + "/sub-codelists", q), CustomPage.class);
            List<CTCodelistNameAndAttributes> items = resp.items(CTCodelistNameAndAttributes.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/ct/codelists/" + encode(codelistUid) + "/terms", q), CustomPage.class);
            List<CTCodelistTerm> items = resp.items(CTCodelistTerm.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/ct/codelists/terms", q), CustomPage.class);
            List<CTCodelistTerm> items = resp.items(CTCodelistTerm.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            q.put("page_size", String.valueOf(100));
            q.put("page_number", String.valueOf(page));
            CustomPage resp = (CustomPage) client.get(buildPath("/ct/codelists/attributes", q), CustomPage.class);
            List<CTCodelistAttributes> items = resp.items(CTCodelistAttributes.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

}
