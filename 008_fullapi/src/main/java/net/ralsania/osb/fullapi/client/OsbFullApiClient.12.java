package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.osb.fullapi.model.ActiveSubstance;
import net.ralsania.osb.fullapi.model.Activity;
import net.ralsania.osb.fullapi.model.ActivityGroupForActivitySubGroup;
import net.ralsania.osb.fullapi.model.ActivitySubGroup;
import net.ralsania.osb.fullapi.model.ActivityVersionDetail;
import net.ralsania.osb.fullapi.model.CompoundAlias;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.MedicinalProduct;
import net.ralsania.osb.fullapi.model.PharmaceuticalProduct;
import net.ralsania.osb.fullapi.model.SimpleActivity;
import net.ralsania.osb.fullapi.model.SimpleCompound;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

    public List<SimpleCompound> getAllGetCompoundsSimpleConceptsCompoundsSimple(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<SimpleCompound> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/compounds-simple";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<SimpleCompound> items = resp.items(SimpleCompound.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActiveSubstance> getAllGetActiveSubstancesConceptsActiveSubstances(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActiveSubstance> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/active-substances";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActiveSubstance> items = resp.items(ActiveSubstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActiveSubstance> getAllGetActiveSubstancesVersionsConceptsActiveSubstancesVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActiveSubstance> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/active-substances/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActiveSubstance> items = resp.items(ActiveSubstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<PharmaceuticalProduct> getAllGetPharmaceuticalProductsConceptsPharmaceuticalProducts(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<PharmaceuticalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/pharmaceutical-products";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<PharmaceuticalProduct> items = resp.items(PharmaceuticalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<PharmaceuticalProduct> getAllGetPharmaceuticalProductsVersionsConceptsPharmaceuticalProductsVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<PharmaceuticalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/pharmaceutical-products/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<PharmaceuticalProduct> items = resp.items(PharmaceuticalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<MedicinalProduct> getAllGetMedicinalProductsConceptsMedicinalProducts(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<MedicinalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/medicinal-products";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<MedicinalProduct> items = resp.items(MedicinalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<MedicinalProduct> getAllGetMedicinalProductsVersionsConceptsMedicinalProductsVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<MedicinalProduct> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/medicinal-products/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<MedicinalProduct> items = resp.items(MedicinalProduct.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompoundAlias> getAllGetAllConceptsCompoundAliases(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<CompoundAlias> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/compound-aliases";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<CompoundAlias> items = resp.items(CompoundAlias.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompoundAlias> getAllGetCompoundsVersionsConceptsCompoundAliasesVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<CompoundAlias> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/compound-aliases/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<CompoundAlias> items = resp.items(CompoundAlias.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Activity> getAllGetActivitiesConceptsActivitiesActivities(final String libraryName, final String activitySubgroupUid, final String activityGroupUid, final List<String> activityNames, final List<String> activitySubgroupNames, final List<String> activityGroupNames, final Boolean groupByGroupings, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<Activity> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            final Map<String, List<String>> multiParams = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (activitySubgroupUid != null) {
                params.put("activity_subgroup_uid", String.valueOf(activitySubgroupUid));
            }
            if (activityGroupUid != null) {
                params.put("activity_group_uid", String.valueOf(activityGroupUid));
            }
            if (activityNames != null) {
                activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activitySubgroupNames != null) {
                activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activityGroupNames != null) {
                activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", s -> new ArrayList<>()).add(v));
            }
            if (groupByGroupings != null) {
                params.put("group_by_groupings", String.valueOf(groupByGroupings));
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
            final String path = "/concepts/activities/activities";
            final CustomPage resp = client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
            final List<Activity> items = resp.items(Activity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<Activity> getAllGetActivitiesVersionsConceptsActivitiesActivitiesVersions(final String libraryName, final String activitySubgroupUid, final List<String> activityNames, final List<String> activitySubgroupNames, final List<String> activityGroupNames, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<Activity> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            final Map<String, List<String>> multiParams = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (activitySubgroupUid != null) {
                params.put("activity_subgroup_uid", String.valueOf(activitySubgroupUid));
            }
            if (activityNames != null) {
                activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activitySubgroupNames != null) {
                activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", s -> new ArrayList<>()).add(v));
            }
            if (activityGroupNames != null) {
                activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", s -> new ArrayList<>()).add(v));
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
            final String path = "/concepts/activities/activities/versions";
            final CustomPage resp = client.get(buildPathWithMulti(path, params, multiParams), CustomPage.class);
            final List<Activity> items = resp.items(Activity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityVersionDetail> getAllGetSpecificActivityVersionGroupingsConceptsActivitiesActivitiesActivityUidVersionsVersionGroupings(final String activityUid, final String version, final Boolean totalCount) throws IOException {
        final List<ActivityVersionDetail> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activities/" + encode(activityUid) + "/versions/" + encode(version) + "/groupings";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivityVersionDetail> items = resp.items(ActivityVersionDetail.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivitySubGroup> getAllGetActivitySubgroupsConceptsActivitiesActivitySubGroups(final String libraryName, final String sortBy, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActivitySubGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/activities/activity-sub-groups";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivitySubGroup> items = resp.items(ActivitySubGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivitySubGroup> getAllGetActivitySubgroupsVersionsConceptsActivitiesActivitySubGroupsVersions(final String libraryName, final String filters, final String operator, final Boolean totalCount) throws IOException {
        final List<ActivitySubGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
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
            final String path = "/concepts/activities/activity-sub-groups/versions";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivitySubGroup> items = resp.items(ActivitySubGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<SimpleActivity> getAllGetActivitiesForActivitySubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivities(final String activitySubgroupUid, final String version, final String searchString, final Boolean totalCount) throws IOException {
        final List<SimpleActivity> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (version != null) {
                params.put("version", String.valueOf(version));
            }
            if (searchString != null) {
                params.put("search_string", String.valueOf(searchString));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activities";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<SimpleActivity> items = resp.items(SimpleActivity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityGroupForActivitySubGroup> getAllGetActivityGroupsForSubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivityGroups(final String activitySubgroupUid, final String version, final Boolean totalCount) throws IOException {
        final List<ActivityGroupForActivitySubGroup> all = new ArrayList<>();
        int page = 1;
        while (true) {
            final Map<String, String> params = new LinkedHashMap<>();
            if (version != null) {
                params.put("version", String.valueOf(version));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            final String path = "/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activity-groups";
            final CustomPage resp = client.get(buildPath(path, params), CustomPage.class);
            final List<ActivityGroupForActivitySubGroup> items = resp.items(ActivityGroupForActivitySubGroup.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return Collections.unmodifiableList(all);
    }

}
