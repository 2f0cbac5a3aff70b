package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.ActivityInstance;
import net.ralsania.osb.fullapi.model.ActivityInstanceClass;
import net.ralsania.osb.fullapi.model.ActivityItemClass;
import net.ralsania.osb.fullapi.model.ActivityItemClassCodelist;
import net.ralsania.osb.fullapi.model.CTCodelistName;
import net.ralsania.osb.fullapi.model.CTTermAttributes;
import net.ralsania.osb.fullapi.model.CTTermNameAndAttributes;
import net.ralsania.osb.fullapi.model.Compound;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.DictionaryCodelist;
import net.ralsania.osb.fullapi.model.DictionaryTerm;
import net.ralsania.osb.fullapi.model.DictionaryTermSubstance;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

  /** Internal HTTP client. */
  private final JsonApiClient client;

  /**
   * Retrieves the names of all codelists associated with the selected library.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param catalogueName The catalogue from which the codelists are retrieved.
   * @param libraryName The library name in which the names of the returned Codelists are retrieved
   * @param package_ The term package version in which the names of the returned Codelists are retrieved
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link CTCodelistName} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<CTCodelistName> getAllGetCodelistsCtCodelistsNames(String catalogueName, String libraryName,
      String package_, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    List<CTCodelistName> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (catalogueName != null) params.put("catalogue_name", String.valueOf(catalogueName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/codelists/names";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<CTCodelistName> items = resp.items(CTCodelistName.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Returns a list of all terms with their names and attributes given the filters specified in the query parameters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param codelistName Return terms belonging to Codelist whose name is specified in this parameter.
   * @param libraryName Return terms belonging to the library identified by library_name.
   * @param package_ Return terms that belong to the specified package.
   * @param isSponsor Return sponsor terms.
   * @param includeRemovedTerms Include removed terms in response.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link CTTermNameAndAttributes} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<CTTermNameAndAttributes> getAllGetAllTermsCtTerms(String codelistUid, String codelistName,
      String libraryName, String package_, Boolean isSponsor, Boolean includeRemovedTerms, String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<CTTermNameAndAttributes> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (isSponsor != null) params.put("is_sponsor", String.valueOf(isSponsor));
      if (includeRemovedTerms != null) params.put("include_removed_terms", String.valueOf(includeRemovedTerms));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/terms";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<CTTermNameAndAttributes> items = resp.items(CTTermNameAndAttributes.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Returns a list of all terms attributes given the filters specified in the query parameters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param codelistName Return terms belonging to Codelist whose name is specified in this parameter.
   * @param libraryName Return terms belonging to library identified by library name.
   * @param package_ Return terms that belong to the specified package.
   * @param inCodelist Include only CT Codelist terms or all terms.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link CTTermAttributes} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<CTTermAttributes> getAllGetTermsCtTermsAttributes(String codelistUid, String codelistName,
      String libraryName, String package_, Boolean inCodelist, String sortBy, String filters, String operator,
      Boolean totalCount) throws IOException {
    List<CTTermAttributes> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (inCodelist != null) params.put("in_codelist", String.valueOf(inCodelist));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/terms/attributes";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<CTTermAttributes> items = resp.items(CTTermAttributes.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves the names of all terms given the filters specified in the query parameters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param codelistName Return terms belonging to Codelist whose name is specified in this parameter.
   * @param libraryName Return terms belonging to library identified by library name.
   * @param package_ Return terms that belong to the specified package.
   * @param compactResponse Request a compact response.
   * @param inCodelist Include only terms part of a codelist, or include all.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ApiResource} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ApiResource> getAllGetTermsCtTermsNames(String codelistUid, String codelistName, String libraryName,
      String package_, Boolean compactResponse, Boolean inCodelist, String sortBy, String filters, String operator,
      Boolean totalCount) throws IOException {
    List<ApiResource> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (codelistName != null) params.put("codelist_name", String.valueOf(codelistName));
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (package_ != null) params.put("package", String.valueOf(package_));
      if (compactResponse != null) params.put("compact_response", String.valueOf(compactResponse));
      if (inCodelist != null) params.put("in_codelist", String.valueOf(inCodelist));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/ct/terms/names";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<ApiResource> items = resp.items(ApiResource.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all dictionary codelists associated with the selected library.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName The library name to filter on.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link DictionaryCodelist} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<DictionaryCodelist> getAllGetCodelistsDictionariesCodelists(String libraryName, String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<DictionaryCodelist> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/dictionaries/codelists";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<DictionaryCodelist> items = resp.items(DictionaryCodelist.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all dictionary terms.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param codelistUid Return terms belonging to Codelist whose uid is specified in this parameter.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link DictionaryTerm} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<DictionaryTerm> getAllGetTermsDictionariesTerms(String codelistUid, String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<DictionaryTerm> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (codelistUid != null) params.put("codelist_uid", String.valueOf(codelistUid));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/dictionaries/terms";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<DictionaryTerm> items = resp.items(DictionaryTerm.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all dictionary substances.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link DictionaryTermSubstance} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<DictionaryTermSubstance> getAllGetSubstancesDictionariesSubstances(String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<DictionaryTermSubstance> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/dictionaries/substances";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<DictionaryTermSubstance> items = resp.items(DictionaryTermSubstance.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity instances applying any specified filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param names Filter by ActivityInstance name
   * @param activityNames Filter by Activity name
   * @param activitySubgroupNames Filter by ActivitySubgroup name
   * @param activityGroupNames Filter by ActivityGroup name
   * @param activityInstanceClassNames Filter by ActivityInstanceClass name
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityInstance} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityInstance> getAllGetActivitiesConceptsActivitiesActivityInstances(String libraryName,
      List<String> names, List<String> activityNames, List<String> activitySubgroupNames,
      List<String> activityGroupNames, List<String> activityInstanceClassNames, String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<ActivityInstance> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      Map<String, List<String>> multiParams = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (names != null) {
        names.forEach(v -> multiParams.computeIfAbsent("names[]", k -> new ArrayList<>()).add(v));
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
      if (activityInstanceClassNames != null) {
        activityInstanceClassNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_class_names[]", k -> new ArrayList<>()).add(v));
      }
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/activities/activity-instances";
      var resp = (CustomPage) client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
      List<ActivityInstance> items = resp.items(ActivityInstance.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity instance version history applying any specified filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param activityNames Filter by Activity name
   * @param activityInstanceClassNames Filter by ActivityInstanceClass name
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityInstance} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityInstance> getAllGetActivityInstancesVersionsConceptsActivitiesActivityInstancesVersions(
      String libraryName, List<String> activityNames, List<String> activityInstanceClassNames, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<ActivityInstance> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      Map<String, List<String>> multiParams = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (activityNames != null) {
        activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new ArrayList<>()).add(v));
      }
      if (activityInstanceClassNames != null) {
        activityInstanceClassNames.forEach(v -> multiParams.computeIfAbsent("activity_instance_class_names[]", k -> new ArrayList<>()).add(v));
      }
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/activities/activity-instances/versions";
      var resp = (CustomPage) client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
      List<ActivityInstance> items = resp.items(ActivityInstance.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity instance classes.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityInstanceClass} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityInstanceClass> getAllGetActivityInstanceClassesActivityInstanceClasses(String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<ActivityInstanceClass> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/activity-instance-classes";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<ActivityInstanceClass> items = resp.items(ActivityInstanceClass.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all activity item classes applying any specified filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityItemClass} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityItemClass> getAllGetActivityItemClassesActivityItemClasses(String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<ActivityItemClass> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/activity-item-classes";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<ActivityItemClass> items = resp.items(ActivityItemClass.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all codelists associated with the selected activity item class and dataset applying any filters.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param activityItemClassUid Unique identifier of the ActivityItemClass.
   * @param datasetUid Unique identifier of the dataset associated with the ActivityItemClass.
   * @param useSponsorModel Whether the sponsor model should be used.
   * @param ctCatalogueName CT catalogue name.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link ActivityItemClassCodelist} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<ActivityItemClassCodelist> getAllGetAllCodelistsActivityItemClassesActivityItemClassUidDatasetsDatasetUidCodelists(
      String activityItemClassUid, String datasetUid, Boolean useSponsorModel, String ctCatalogueName, String sortBy,
      String filters, String operator, Boolean totalCount) throws IOException {
    List<ActivityItemClassCodelist> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (useSponsorModel != null) params.put("use_sponsor_model", String.valueOf(useSponsorModel));
      if (ctCatalogueName != null) params.put("ct_catalogue_name", String.valueOf(ctCatalogueName));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (CustomPage) client.get(buildPath("/activity-item-classes/" + encode(activityItemClassUid) + "/datasets/" + encode(datasetUid) + "/codelists", params), CustomPage.class);
      List<ActivityItemClassCodelist> items = resp.items(ActivityItemClassCodelist.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all compounds.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param sortBy JSON string containing field -> order mapping.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link Compound} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<Compound> getAllGetCompoundsConceptsCompounds(String libraryName, String sortBy, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<Compound> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/compounds";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<Compound> items = resp.items(Compound.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }

  /**
   * Retrieves a list of all compounds version history.
   * Automatically fetches all pages and returns an unmodifiable list.
   *
   * @param libraryName Filter by library name.
   * @param filters Filters the results by specified filters.
   * @param operator Operator for filters.
   * @param totalCount Count the total number of records.
   * @return an unmodifiable list of {@link Compound} for all fetched pages
   * @throws IOException if an I/O error occurs
   */
  public List<Compound> getAllGetCompoundsVersionsConceptsCompoundsVersions(String libraryName, String filters,
      String operator, Boolean totalCount) throws IOException {
    List<Compound> all = new ArrayList<>();
    int page = 1;
    while (true) {
      Map<String, String> params = new LinkedHashMap<>();
      if (libraryName != null) params.put("library_name", String.valueOf(libraryName));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      String path = "/concepts/compounds/versions";
      var resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
      List<Compound> items = resp.items(Compound.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return Collections.unmodifiableList(all);
  }
}
