package net.ralsania.osb.fullapi.client;

import java.util.List;
import net.ralsania.osb.fullapi.model.CompactStudy;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.DetailedSoAHistory;
import net.ralsania.osb.fullapi.model.StudySelectionActivity;
import net.ralsania.osb.fullapi.model.StudySelectionActivityInstance;
import net.ralsania.osb.fullapi.model.StudySelectionCompound;
import net.ralsania.osb.fullapi.model.StudySelectionCriteria;
import net.ralsania.osb.fullapi.model.StudySelectionDataSupplier;
import net.ralsania.osb.fullapi.model.StudySelectionEndpoint;
import net.ralsania.osb.fullapi.model.StudySelectionObjective;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements java.io.Closeable {

    private final JsonApiClient client;

    public List<CompactStudy> getAllGetSnapshotHistoryStudiesStudyUidSnapshotHistory(String study_uid, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<CompactStudy> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/snapshot-history", qp), CustomPage.class);
            List<CompactStudy> items = resp.items(CompactStudy.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<DetailedSoAHistory> getAllGetDetailedSoaHistoryStudiesStudyUidDetailedSoaHistory(String study_uid, Boolean total_count) throws java.io.IOException {
        List<DetailedSoAHistory> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/detailed-soa-history", qp), CustomPage.class);
            List<DetailedSoAHistory> items = resp.items(DetailedSoAHistory.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionDataSupplier> getAllGetAPaginatedListOfStudyDataSuppliersStudyDataSuppliers(String sort_by, String filters, String operator, Boolean total_count, String study_value_version) throws java.io.IOException {
        List<StudySelectionDataSupplier> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-data-suppliers", qp), CustomPage.class);
            List<StudySelectionDataSupplier> items = resp.items(StudySelectionDataSupplier.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionDataSupplier> getAllGetAPaginatedListOfStudyDataSuppliersOfAStudyStudiesStudyUidStudyDataSuppliers(String study_uid, String sort_by, String filters, String operator, Boolean total_count, String study_value_version) throws java.io.IOException {
        List<StudySelectionDataSupplier> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/study-data-suppliers", qp), CustomPage.class);
            List<StudySelectionDataSupplier> items = resp.items(StudySelectionDataSupplier.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionObjective> getAllGetAllSelectedObjectivesForAllStudiesStudyObjectives(Boolean no_brackets, String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionObjective> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-objectives", qp), CustomPage.class);
            List<StudySelectionObjective> items = resp.items(StudySelectionObjective.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionEndpoint> getAllGetAllSelectedEndpointsForAllStudiesStudyEndpoints(Boolean no_brackets, String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionEndpoint> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-endpoints", qp), CustomPage.class);
            List<StudySelectionEndpoint> items = resp.items(StudySelectionEndpoint.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionCompound> getAllGetAllSelectedCompoundsForAllStudiesStudyCompounds(String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionCompound> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-compounds", qp), CustomPage.class);
            List<StudySelectionCompound> items = resp.items(StudySelectionCompound.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionCriteria> getAllGetAllSelectedCriteriaForAllStudiesStudyCriteria(Boolean no_brackets, String project_name, String project_number, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionCriteria> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/study-criteria", qp), CustomPage.class);
            List<StudySelectionCriteria> items = resp.items(StudySelectionCriteria.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionCriteria> getAllGetAllSelectedCriteriaStudiesStudyUidStudyCriteria(String study_uid, Boolean no_brackets, String sort_by, String filters, String operator, Boolean total_count, String study_value_version) throws java.io.IOException {
        List<StudySelectionCriteria> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (no_brackets != null) qp.put("no_brackets", String.valueOf(no_brackets));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/study-criteria", qp), CustomPage.class);
            List<StudySelectionCriteria> items = resp.items(StudySelectionCriteria.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivityInstance> getAllGetAllSelectedActivityInstancesForAllStudiesStudyActivityInstances(String project_name, String project_number, List<String> activity_names, List<String> activity_subgroup_names, List<String> activity_group_names, List<String> activity_instance_names, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionActivityInstance> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.List<String>> ml = new java.util.LinkedHashMap<>();
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (activity_names != null) activity_names.forEach(v -> ml.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_subgroup_names != null) activity_subgroup_names.forEach(v -> ml.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_group_names != null) activity_group_names.forEach(v -> ml.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_instance_names != null) activity_instance_names.forEach(v -> ml.computeIfAbsent("activity_instance_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPathWithMulti("/study-activity-instances", qp, ml), CustomPage.class);
            List<StudySelectionActivityInstance> items = resp.items(StudySelectionActivityInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivityInstance> getAllGetAllSelectedActivityInstancesStudiesStudyUidStudyActivityInstances(String study_uid, List<String> activity_names, List<String> activity_subgroup_names, List<String> activity_group_names, List<String> activity_instance_names, String sort_by, String filters, String operator, Boolean total_count, String study_value_version, String has_activity_instance) throws java.io.IOException {
        List<StudySelectionActivityInstance> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.List<String>> ml = new java.util.LinkedHashMap<>();
            if (activity_names != null) activity_names.forEach(v -> ml.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_subgroup_names != null) activity_subgroup_names.forEach(v -> ml.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_group_names != null) activity_group_names.forEach(v -> ml.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_instance_names != null) activity_instance_names.forEach(v -> ml.computeIfAbsent("activity_instance_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            if (has_activity_instance != null) qp.put("has_activity_instance", String.valueOf(has_activity_instance));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPathWithMulti("/studies/" + encode(study_uid) + "/study-activity-instances", qp, ml), CustomPage.class);
            List<StudySelectionActivityInstance> items = resp.items(StudySelectionActivityInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivityInstance> getAllGetAllSelectedActivityInstancesLiteStudiesStudyUidStudyActivityInstancesLite(String study_uid, String study_value_version) throws java.io.IOException {
        List<StudySelectionActivityInstance> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            if (study_value_version != null) qp.put("study_value_version", String.valueOf(study_value_version));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPath("/studies/" + encode(study_uid) + "/study-activity-instances/lite", qp), CustomPage.class);
            List<StudySelectionActivityInstance> items = resp.items(StudySelectionActivityInstance.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

    public List<StudySelectionActivity> getAllGetAllSelectedActivitiesForAllStudiesStudyActivities(String project_name, String project_number, List<String> activity_names, List<String> activity_subgroup_names, List<String> activity_group_names, String sort_by, String filters, String operator, Boolean total_count) throws java.io.IOException {
        List<StudySelectionActivity> all = new java.util.ArrayList<>();
        int page = 1;
        while (true) {
            java.util.Map<String, String> qp = new java.util.LinkedHashMap<>();
            java.util.Map<String, java.util.List<String>> ml = new java.util.LinkedHashMap<>();
            if (project_name != null) qp.put("project_name", String.valueOf(project_name));
            if (project_number != null) qp.put("project_number", String.valueOf(project_number));
            if (activity_names != null) activity_names.forEach(v -> ml.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_subgroup_names != null) activity_subgroup_names.forEach(v -> ml.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (activity_group_names != null) activity_group_names.forEach(v -> ml.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
            if (sort_by != null) qp.put("sort_by", String.valueOf(sort_by));
            if (filters != null) qp.put("filters", String.valueOf(filters));
            if (operator != null) qp.put("operator", String.valueOf(operator));
            if (total_count != null) qp.put("total_count", String.valueOf(total_count));
            qp.put("page_size", String.valueOf(100));
            qp.put("page_number", String.valueOf(page));
            CustomPage resp = client.get(buildPathWithMulti("/study-activities", qp, ml), CustomPage.class);
            List<StudySelectionActivity> items = resp.items(StudySelectionActivity.class);
            if (items == null || items.isEmpty()) break;
            all.addAll(items);
            if (items.size() < 100) break;
            page++;
        }
        return java.util.Collections.unmodifiableList(all);
    }

}
