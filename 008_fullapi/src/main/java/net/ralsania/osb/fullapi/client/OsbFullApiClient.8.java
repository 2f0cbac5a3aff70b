package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.ActivityInstruction;
import net.ralsania.osb.fullapi.model.ActivityInstructionTemplate;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.OdmCondition;
import net.ralsania.osb.fullapi.model.OdmForm;
import net.ralsania.osb.fullapi.model.OdmItem;
import net.ralsania.osb.fullapi.model.OdmItemGroup;
import net.ralsania.osb.fullapi.model.OdmMethod;
import net.ralsania.osb.fullapi.model.OdmStudyEvent;
import net.ralsania.osb.fullapi.model.OdmVendorAttribute;
import net.ralsania.osb.fullapi.model.OdmVendorElement;
import net.ralsania.osb.fullapi.model.OdmVendorNamespace;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.json.JsonApiClient;

/**
 * Client for the OSB full API. The "getAll" methods request pages of 100 entries until an
 * empty or short page is returned and hand back all collected entries as an unmodifiable list.
 */
public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/study-events";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmStudyEvent> items = resp.items(OdmStudyEvent.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/forms";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmForm> items = resp.items(OdmForm.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/item-groups";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmItemGroup> items = resp.items(OdmItemGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/items";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmItem> items = resp.items(OdmItem.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/conditions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmCondition> items = resp.items(OdmCondition.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/methods";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmMethod> items = resp.items(OdmMethod.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/vendor-namespaces";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmVendorNamespace> items = resp.items(OdmVendorNamespace.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/vendor-attributes";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmVendorAttribute> items = resp.items(OdmVendorAttribute.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/vendor-elements";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<OdmVendorElement> items = resp.items(OdmVendorElement.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/metadata/aliases";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/metadata/descriptions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/odms/metadata/formal-expressions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ApiResource> items = resp.items(ApiResource.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instruction-templates";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstructionTemplate> items = resp.items(ActivityInstructionTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instruction-templates/audit-trail";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstructionTemplate> items = resp.items(ActivityInstructionTemplate.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instructions";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstruction> items = resp.items(ActivityInstruction.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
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
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/activity-instructions/audit-trail";
            CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            List<ActivityInstruction> items = resp.items(ActivityInstruction.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

}
