package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.GenericFilteringReturn;
import net.ralsania.web.api.json.JsonApiClient;

public class OsbFullApiClient implements Closeable
{
	private final JsonApiClient client;

	public CustomPage getActivitySubgroupsVersionsConceptsActivitiesActivitySubGroupsVersions(String libraryName,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/activities/activity-sub-groups/versions";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getActivitiesForActivitySubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivities(
			String activitySubgroupUid, String version, String searchString, Integer pageNumber, Integer pageSize,
			Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (version != null)
			params.put("version", String.valueOf(version));
		if (searchString != null)
			params.put("search_string", String.valueOf(searchString));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		return client.get(
				buildPath("/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activities",
						params),
				CustomPage.class);
	}

	public CustomPage getActivityGroupsForSubgroupConceptsActivitiesActivitySubGroupsActivitySubgroupUidActivityGroups(
			String activitySubgroupUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (version != null)
			params.put("version", String.valueOf(version));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		return client.get(
				buildPath("/concepts/activities/activity-sub-groups/" + encode(activitySubgroupUid) + "/activity-groups",
						params),
				CustomPage.class);
	}

	public CustomPage getActivityGroupsConceptsActivitiesActivityGroups(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/activities/activity-groups";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getActivityGroupsVersionsConceptsActivitiesActivityGroupsVersions(String libraryName,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/activities/activity-groups/versions";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getActivityGroupSubgroupsConceptsActivitiesActivityGroupsActivityGroupUidSubgroups(
			String activityGroupUid, String version, Integer pageNumber, Integer pageSize, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (version != null)
			params.put("version", String.valueOf(version));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		return client.get(
				buildPath("/concepts/activities/activity-groups/" + encode(activityGroupUid) + "/subgroups", params),
				CustomPage.class);
	}

	public CustomPage getNumericValuesConceptsNumericValues(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/numeric-values";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getNumericValuesConceptsNumericValuesWithUnit(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/numeric-values-with-unit";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getTextValuesConceptsTextValues(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/text-values";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getVisitNamesConceptsVisitNames(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/visit-names";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyDaysConceptsStudyDays(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-days";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyWeeksConceptsStudyWeeks(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-weeks";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyDurationDaysConceptsStudyDurationDays(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-duration-days";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyDurationWeeksConceptsStudyDurationWeeks(String libraryName, String sortBy,
			Integer pageNumber, Integer pageSize, String filters, String operator, Boolean totalCount)
			throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/study-duration-weeks";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getTimePointsConceptsTimePoints(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/time-points";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getLagTimesConceptsLagTimes(String libraryName, String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (libraryName != null)
			params.put("library_name", String.valueOf(libraryName));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/concepts/lag-times";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public GenericFilteringReturn getProjectsProjects(String sortBy, Integer pageNumber, Integer pageSize, String filters,
			String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/projects";
		return client.get(buildPath(path, params), GenericFilteringReturn.class);
	}

	public GenericFilteringReturn getProgrammesClinicalProgrammes(String sortBy, Integer pageNumber, Integer pageSize,
			String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/clinical-programmes";
		return client.get(buildPath(path, params), GenericFilteringReturn.class);
	}

	public CustomPage getCommentTopicsCommentTopics(String topicPath, Boolean topicPathPartialMatch, Integer pageNumber,
			Integer pageSize) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (topicPath != null)
			params.put("topic_path", String.valueOf(topicPath));
		if (topicPathPartialMatch != null)
			params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		String path = "/comment-topics";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getCommentThreadsCommentThreads(String topicPath, Boolean topicPathPartialMatch, String status,
			Integer pageNumber, Integer pageSize) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (topicPath != null)
			params.put("topic_path", String.valueOf(topicPath));
		if (topicPathPartialMatch != null)
			params.put("topic_path_partial_match", String.valueOf(topicPathPartialMatch));
		if (status != null)
			params.put("status", String.valueOf(status));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		String path = "/comment-threads";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getAllStudies(String includeSections, String excludeSections, String hasStudyObjective,
			String hasStudyFootnote, String hasStudyEndpoint, String hasStudyCriteria, String hasStudyActivity,
			String hasStudyActivityInstruction, String sortBy, Integer pageNumber, Integer pageSize, String filters,
			String operator, Boolean totalCount, Boolean deleted) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (includeSections != null)
			params.put("include_sections", String.valueOf(includeSections));
		if (excludeSections != null)
			params.put("exclude_sections", String.valueOf(excludeSections));
		if (hasStudyObjective != null)
			params.put("has_study_objective", String.valueOf(hasStudyObjective));
		if (hasStudyFootnote != null)
			params.put("has_study_footnote", String.valueOf(hasStudyFootnote));
		if (hasStudyEndpoint != null)
			params.put("has_study_endpoint", String.valueOf(hasStudyEndpoint));
		if (hasStudyCriteria != null)
			params.put("has_study_criteria", String.valueOf(hasStudyCriteria));
		if (hasStudyActivity != null)
			params.put("has_study_activity", String.valueOf(hasStudyActivity));
		if (hasStudyActivityInstruction != null)
			params.put("has_study_activity_instruction", String.valueOf(hasStudyActivityInstruction));
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		if (deleted != null)
			params.put("deleted", String.valueOf(deleted));
		String path = "/studies";
		return client.get(buildPath(path, params), CustomPage.class);
	}

	public CustomPage getStudyStructureOverviewStudiesStructureOverview(String sortBy, Integer pageNumber,
			Integer pageSize, String filters, String operator, Boolean totalCount) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (sortBy != null)
			params.put("sort_by", String.valueOf(sortBy));
		if (pageNumber != null)
			params.put("page_number", String.valueOf(pageNumber));
		if (pageSize != null)
			params.put("page_size", String.valueOf(pageSize));
		if (filters != null)
			params.put("filters", String.valueOf(filters));
		if (operator != null)
			params.put("operator", String.valueOf(operator));
		if (totalCount != null)
			params.put("total_count", String.valueOf(totalCount));
		String path = "/studies/structure-overview";
		return client.get(buildPath(path, params), CustomPage.class);
	}

}
