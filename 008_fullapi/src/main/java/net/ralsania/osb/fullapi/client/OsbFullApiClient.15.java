package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable {
  private final JsonApiClient client;

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> getAllGetAllSelectedActivitiesStudiesStudyUidStudyActivities(String studyUid, List<String> activityNames, List<String> activitySubgroupNames, List<String> activityGroupNames, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion, Boolean filterOutRetiredGroupings) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      java.util.Map<String, java.util.List<String>> multiParams = new java.util.LinkedHashMap<>();
      if (activityNames != null) activityNames.forEach(v -> multiParams.computeIfAbsent("activity_names[]", k -> new java.util.ArrayList<>()).add(v));
      if (activitySubgroupNames != null) activitySubgroupNames.forEach(v -> multiParams.computeIfAbsent("activity_subgroup_names[]", k -> new java.util.ArrayList<>()).add(v));
      if (activityGroupNames != null) activityGroupNames.forEach(v -> multiParams.computeIfAbsent("activity_group_names[]", k -> new java.util.ArrayList<>()).add(v));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (filterOutRetiredGroupings != null) params.put("filter_out_retired_groupings", String.valueOf(filterOutRetiredGroupings));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPathWithMulti("/studies/" + encode(studyUid) + "/study-activities", params, multiParams), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionActivity.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> getAllGetAllSelectedActivitiesLiteStudiesStudyUidStudyActivitiesLite(String studyUid, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionActivity> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-activities/lite", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionActivity.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyActivitySubGroup> getAllGetAllSelectedActivitySubgroupsStudiesStudyUidStudyActivitySubgroups(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyActivitySubGroup> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-subgroups", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyActivitySubGroup.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyActivityGroup> getAllGetAllSelectedActivityGroupsStudiesStudyUidStudyActivityGroups(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyActivityGroup> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-activity-groups", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyActivityGroup.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySoAGroup> getAllGetAllSelectedSoaGroupsStudiesStudyUidStudySoaGroups(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySoAGroup> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-soa-groups", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySoAGroup.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> getAllGetAllSelectedArmsStudiesStudyUidStudyArms(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-arms", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> getAllGetAllSelectedArmsForAllStudiesStudyArms(String projectName, String projectNumber, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (projectName != null) params.put("project_name", String.valueOf(projectName));
      if (projectNumber != null) params.put("project_number", String.valueOf(projectNumber));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/study-arms", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionArmWithConnectedBranchArms.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionElement> getAllGetAllSelectedElementsStudiesStudyUidStudyElements(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionElement> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-elements", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionElement.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionBranchArm> getAllGetAllSelectedBranchArmsStudiesStudyUidStudyBranchArms(String studyUid, String studyValueVersion, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionBranchArm> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-branch-arms", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionBranchArm.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySelectionCohort> getAllGetAllSelectedCohortsStudiesStudyUidStudyCohorts(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String armUid, String studyValueVersion, Boolean splitIfInMultipleArmsAndBranches) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySelectionCohort> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (armUid != null) params.put("arm_uid", String.valueOf(armUid));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (splitIfInMultipleArmsAndBranches != null) params.put("split_if_in_multiple_arms_and_branches", String.valueOf(splitIfInMultipleArmsAndBranches));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-cohorts", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySelectionCohort.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyActivityInstruction> getAllGetAllActivityInstructionsForAllStudiesStudyActivityInstructions(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyActivityInstruction> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/study-activity-instructions", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyActivityInstruction.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyCompoundDosing> getAllGetAllSelectedCompoundDosingsStudiesStudyUidStudyCompoundDosings(String studyUid, String studyValueVersion, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyCompoundDosing> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-compound-dosings", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyCompoundDosing.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyDiseaseMilestone> getAllGetAllStudiesStudyUidStudyDiseaseMilestones(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyDiseaseMilestone> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-disease-milestones", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyDiseaseMilestone.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudyEpoch> getAllGetAllStudiesStudyUidStudyEpochs(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudyEpoch> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      if (studyValueVersion != null) params.put("study_value_version", String.valueOf(studyValueVersion));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-epochs", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudyEpoch.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }

  /** Collect all pages of a paged-list method into an unmodifiable list. */
  public java.util.List<net.ralsania.osb.fullapi.model.StudySoAFootnote> getAllGetAllStudySoaFootnotesFromAllStudiesStudySoaFootnotes(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
    java.util.List<net.ralsania.osb.fullapi.model.StudySoAFootnote> all = new java.util.ArrayList<>();
    int page = 1;
    while (true) {
      java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
      if (sortBy != null) params.put("sort_by", String.valueOf(sortBy));
      if (filters != null) params.put("filters", String.valueOf(filters));
      if (operator != null) params.put("operator", String.valueOf(operator));
      if (totalCount != null) params.put("total_count", String.valueOf(totalCount));
      params.put("page_size", String.valueOf(100));
      params.put("page_number", String.valueOf(page));
      var resp = (net.ralsania.osb.fullapi.model.CustomPage) client.get(buildPath("/study-soa-footnotes", params), net.ralsania.osb.fullapi.model.CustomPage.class);
      var items = resp.items(net.ralsania.osb.fullapi.model.StudySoAFootnote.class);
      if (items == null || items.isEmpty()) break;
      all.addAll(items);
      if (items.size() < 100) break;
      page++;
    }
    return java.util.Collections.unmodifiableList(all);
  }
}
