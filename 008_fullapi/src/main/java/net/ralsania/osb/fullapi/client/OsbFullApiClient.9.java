package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.ActivityInstructionPreInstance;
import net.ralsania.osb.fullapi.model.ActivityInstructionPreInstanceVersion;
import net.ralsania.osb.fullapi.model.Criteria;
import net.ralsania.osb.fullapi.model.CriteriaPreInstance;
import net.ralsania.osb.fullapi.model.CriteriaTemplate;
import net.ralsania.osb.fullapi.model.CriteriaWithType;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.Footnote;
import net.ralsania.osb.fullapi.model.FootnotePreInstance;
import net.ralsania.osb.fullapi.model.FootnoteTemplate;
import net.ralsania.osb.fullapi.model.FootnoteWithType;
import net.ralsania.osb.fullapi.model.ObjectivePreInstance;
import net.ralsania.osb.fullapi.model.ObjectiveTemplate;
import net.ralsania.web.api.json.JsonApiClient;

/**
 * The getAll methods fetch every page of a list endpoint (100 items per page) and return
 * the collected items as an unmodifiable list.
 */
public class OsbFullApiClient implements Closeable {
    private final JsonApiClient client;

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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/activity-instruction-pre-instances", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<ActivityInstructionPreInstance> items = resp.items(ActivityInstructionPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/activity-instruction-pre-instances/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<ActivityInstructionPreInstanceVersion> items =
                    resp.items(ActivityInstructionPreInstanceVersion.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-templates", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<FootnoteTemplate> items = resp.items(FootnoteTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-templates/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<FootnoteTemplate> items = resp.items(FootnoteTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnotes", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<FootnoteWithType> items = resp.items(FootnoteWithType.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnotes/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<Footnote> items = resp.items(Footnote.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-pre-instances", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<FootnotePreInstance> items = resp.items(FootnotePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/footnote-pre-instances/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<FootnotePreInstance> items = resp.items(FootnotePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-templates", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<CriteriaTemplate> items = resp.items(CriteriaTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-templates/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<CriteriaTemplate> items = resp.items(CriteriaTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-pre-instances", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<CriteriaPreInstance> items = resp.items(CriteriaPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria-pre-instances/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<CriteriaPreInstance> items = resp.items(CriteriaPreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<CriteriaWithType> items = resp.items(CriteriaWithType.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/criteria/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<Criteria> items = resp.items(Criteria.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-templates", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<ObjectiveTemplate> items = resp.items(ObjectiveTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-templates/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<ObjectiveTemplate> items = resp.items(ObjectiveTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-pre-instances", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<ObjectivePreInstance> items = resp.items(ObjectivePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = buildPath("/objective-pre-instances/audit-trail", params);
            CustomPage resp = (CustomPage) client.get(path, CustomPage.class);
            List<ObjectivePreInstance> items = resp.items(ObjectivePreInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
        }
        return Collections.unmodifiableList(all);
    }

}
