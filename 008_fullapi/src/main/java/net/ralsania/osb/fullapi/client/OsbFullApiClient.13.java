package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.ActivityGroup;
import net.ralsania.osb.fullapi.model.CommentThread;
import net.ralsania.osb.fullapi.model.CommentTopic;
import net.ralsania.osb.fullapi.model.CompactStudy;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.LagTime;
import net.ralsania.osb.fullapi.model.NumericValue;
import net.ralsania.osb.fullapi.model.NumericValueWithUnit;
import net.ralsania.osb.fullapi.model.SimpleSubGroup;
import net.ralsania.osb.fullapi.model.StudyStructureOverview;
import net.ralsania.osb.fullapi.model.TextValue;
import net.ralsania.osb.fullapi.model.TimePoint;
import net.ralsania.osb.fullapi.model.VisitName;
import net.ralsania.web.api.json.JsonApiClient;

/**
 * The getAll methods fetch every page of a listing, 100 items at a time,
 * and return the combined results as an unmodifiable list.
 */
public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

    public List<ActivityGroup> getAllGetActivityGroupsConceptsActivitiesActivityGroups(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityGroup> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/activities/activity-groups";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<ActivityGroup> items = resp.items(ActivityGroup.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<ActivityGroup> getAllGetActivityGroupsVersionsConceptsActivitiesActivityGroupsVersions(String libraryName, String filters, String operator, Boolean totalCount) throws IOException {
        List<ActivityGroup> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/activities/activity-groups/versions";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<ActivityGroup> items = resp.items(ActivityGroup.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<SimpleSubGroup> getAllGetActivityGroupSubgroupsConceptsActivitiesActivityGroupsActivityGroupUidSubgroups(String activityGroupUid, String version, Boolean totalCount) throws IOException {
        List<SimpleSubGroup> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (version != null) {
                params.put("version", String.valueOf(version));
            }
            if (totalCount != null) {
                params.put("total_count", String.valueOf(totalCount));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/concepts/activities/activity-groups/" + encode(activityGroupUid) + "/subgroups";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<SimpleSubGroup> items = resp.items(SimpleSubGroup.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetNumericValuesConceptsNumericValues(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/numeric-values";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValueWithUnit> getAllGetNumericValuesConceptsNumericValuesWithUnit(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValueWithUnit> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/numeric-values-with-unit";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<NumericValueWithUnit> items = resp.items(NumericValueWithUnit.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<TextValue> getAllGetTextValuesConceptsTextValues(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<TextValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/text-values";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<TextValue> items = resp.items(TextValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<VisitName> getAllGetVisitNamesConceptsVisitNames(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<VisitName> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/visit-names";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<VisitName> items = resp.items(VisitName.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyDaysConceptsStudyDays(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/study-days";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyWeeksConceptsStudyWeeks(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/study-weeks";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyDurationDaysConceptsStudyDurationDays(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/study-duration-days";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<NumericValue> getAllGetStudyDurationWeeksConceptsStudyDurationWeeks(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<NumericValue> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/study-duration-weeks";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<NumericValue> items = resp.items(NumericValue.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<TimePoint> getAllGetTimePointsConceptsTimePoints(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<TimePoint> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/time-points";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<TimePoint> items = resp.items(TimePoint.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<LagTime> getAllGetLagTimesConceptsLagTimes(String libraryName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<LagTime> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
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
            String path = "/concepts/lag-times";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<LagTime> items = resp.items(LagTime.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CommentTopic> getAllGetCommentTopicsCommentTopics(String topicPath, Boolean topicPathPartialMatch) throws IOException {
        List<CommentTopic> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (topicPath != null) {
                params.put("topic_path", String.valueOf(topicPath));
            }
            if (topicPathPartialMatch != null) {
                params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/comment-topics";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<CommentTopic> items = resp.items(CommentTopic.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CommentThread> getAllGetCommentThreadsCommentThreads(String topicPath, Boolean topicPathPartialMatch, String status) throws IOException {
        List<CommentThread> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (topicPath != null) {
                params.put("topic_path", String.valueOf(topicPath));
            }
            if (topicPathPartialMatch != null) {
                params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
            }
            if (status != null) {
                params.put("status", String.valueOf(status));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/comment-threads";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<CommentThread> items = resp.items(CommentThread.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<CompactStudy> getAllGetAllStudies(String includeSections, String excludeSections, String hasStudyObjective, String hasStudyFootnote, String hasStudyEndpoint, String hasStudyCriteria, String hasStudyActivity, String hasStudyActivityInstruction, String sortBy, String filters, String operator, Boolean totalCount, Boolean deleted) throws IOException {
        List<CompactStudy> all = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, String> params = new LinkedHashMap<>();
            if (includeSections != null) {
                params.put("include_sections", String.valueOf(includeSections));
            }
            if (excludeSections != null) {
                params.put("exclude_sections", String.valueOf(excludeSections));
            }
            if (hasStudyObjective != null) {
                params.put("has_study_objective", String.valueOf(hasStudyObjective));
            }
            if (hasStudyFootnote != null) {
                params.put("has_study_footnote", String.valueOf(hasStudyFootnote));
            }
            if (hasStudyEndpoint != null) {
                params.put("has_study_endpoint", String.valueOf(hasStudyEndpoint));
            }
            if (hasStudyCriteria != null) {
                params.put("has_study_criteria", String.valueOf(hasStudyCriteria));
            }
            if (hasStudyActivity != null) {
                params.put("has_study_activity", String.valueOf(hasStudyActivity));
            }
            if (hasStudyActivityInstruction != null) {
                params.put("has_study_activity_instruction", String.valueOf(hasStudyActivityInstruction));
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
            if (deleted != null) {
                params.put("deleted", String.valueOf(deleted));
            }
            params.put("page_size", String.valueOf(100));
            params.put("page_number", String.valueOf(page));
            String path = "/studies";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<CompactStudy> items = resp.items(CompactStudy.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

    public List<StudyStructureOverview> getAllGetStudyStructureOverviewStudiesStructureOverview(String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        List<StudyStructureOverview> all = new ArrayList<>();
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
            String path = "/studies/structure-overview";
            CustomPage resp = (CustomPage) client.get(buildPath(path, params), CustomPage.class);
            List<StudyStructureOverview> items = resp.items(StudyStructureOverview.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < 100) {
                break;
            }
        }
        return Collections.unmodifiableList(all);
    }

}
