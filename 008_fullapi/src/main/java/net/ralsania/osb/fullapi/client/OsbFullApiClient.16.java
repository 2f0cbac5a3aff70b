package net.ralsania.osb.fullapi.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.ralsania.osb.fullapi.model.CDISCCTList;
import net.ralsania.osb.fullapi.model.CDISCCTPkg;
import net.ralsania.osb.fullapi.model.CDISCCTVal;
import net.ralsania.osb.fullapi.model.CDISCCTVer;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.osb.fullapi.model.MetaData;
import net.ralsania.osb.fullapi.model.StudyArmListing;
import net.ralsania.osb.fullapi.model.StudyCriterionListing;
import net.ralsania.osb.fullapi.model.StudyDiseaseMilestoneListing;
import net.ralsania.osb.fullapi.model.StudyElementListing;
import net.ralsania.osb.fullapi.model.StudySoAFootnote;
import net.ralsania.osb.fullapi.model.StudySummaryListing;
import net.ralsania.osb.fullapi.model.StudyVisit;
import net.ralsania.osb.fullapi.model.StudyVisitListing;
import net.ralsania.osb.fullapi.model.TopicCdDef;
import net.ralsania.osb.fullapi.model.UnitDefinitionModel;
import net.ralsania.web.api.json.JsonApiClient;

// Methods that page through study, concept and listing resources, collecting every page
// into one unmodifiable list.
public class OsbFullApiClient implements Closeable {

    private final JsonApiClient client;

    /**
     * Fetch every study SoA footnote from the paged {@code /study-soa-footnotes?page_size=100}
     * endpoint and return the concatenated list.
     */
    public List<StudySoAFootnote> getAllGetAllStudySoaFootnotesStudiesStudyUidStudySoaFootnotes(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion, Boolean minimalResponse) throws IOException {
        int pageSize = 100;
        List<StudySoAFootnote> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            if (minimalResponse != null) {
                params.put("minimal_response", String.valueOf(minimalResponse));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-soa-footnotes", params), CustomPage.class);
            List<StudySoAFootnote> items = resp.items(StudySoAFootnote.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every study-visit from the paged {@code /study-visits?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyVisit> getAllGetAllStudiesStudyUidStudyVisits(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudyVisit> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/studies/" + encode(studyUid) + "/study-visits", params), CustomPage.class);
            List<StudyVisit> items = resp.items(StudyVisit.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every unit-definition from the paged {@code /unit-definitions?page_size=100} endpoint and return the concatenated list.
     */
    public List<UnitDefinitionModel> getAllGetAllConceptsUnitDefinitions(String libraryName, String dimension, String subset, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<UnitDefinitionModel> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (libraryName != null) {
                params.put("library_name", String.valueOf(libraryName));
            }
            if (dimension != null) {
                params.put("dimension", String.valueOf(dimension));
            }
            if (subset != null) {
                params.put("subset", String.valueOf(subset));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/concepts" + "/unit-definitions";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<UnitDefinitionModel> items = resp.items(UnitDefinitionModel.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every metadata from the paged {@code /metadata?page_size=100} endpoint and return the concatenated list.
     */
    public List<MetaData> getAllGetMetadataListingsMetadata(String datasetName, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<MetaData> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (datasetName != null) {
                params.put("dataset_name", String.valueOf(datasetName));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/metadata";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<MetaData> items = resp.items(MetaData.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every topiccddef from the paged {@code /topic-cd-def?page_size=100} endpoint and return the concatenated list.
     */
    public List<TopicCdDef> getAllGetAllActivitiesReportListingsLibrariesAllGcmdTopicCdDef(String atSpecifiedDateTime, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<TopicCdDef> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (atSpecifiedDateTime != null) {
                params.put("at_specified_date_time", String.valueOf(atSpecifiedDateTime));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/topic-cd-def";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<TopicCdDef> items = resp.items(TopicCdDef.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctver from the paged {@code /cdisc-ct-ver?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTVer> getAllGetCdiscCtVerDataListingsLibrariesAllGcmdCdiscCtVer(String catalogueName, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<CDISCCTVer> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-ver";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTVer> items = resp.items(CDISCCTVer.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctpkg from the paged {@code /cdisc-ct-pkg?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTPkg> getAllGetCdiscCtPkgDataListingsLibrariesAllGcmdCdiscCtPkg(String catalogueName, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<CDISCCTPkg> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-pkg";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTPkg> items = resp.items(CDISCCTPkg.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctlist from the paged {@code /cdisc-ct-list?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTList> getAllGetCdiscCtListDataListingsLibrariesAllGcmdCdiscCtList(String catalogueName, String package_, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<CDISCCTList> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (package_ != null) {
                params.put("package", String.valueOf(package_));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-list";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTList> items = resp.items(CDISCCTList.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every cdiscctval from the paged {@code /cdisc-ct-val?page_size=100} endpoint and return the concatenated list.
     */
    public List<CDISCCTVal> getAllGetCdiscCtValDataListingsLibrariesAllGcmdCdiscCtVal(String catalogueName, String package_, String afterSpecifiedDate, String sortBy, String filters, String operator, Boolean totalCount) throws IOException {
        int pageSize = 100;
        List<CDISCCTVal> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            if (catalogueName != null) {
                params.put("catalogue_name", String.valueOf(catalogueName));
            }
            if (package_ != null) {
                params.put("package", String.valueOf(package_));
            }
            if (afterSpecifiedDate != null) {
                params.put("after_specified_date", String.valueOf(afterSpecifiedDate));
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
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            String pageSpecificPath = "/listings" + "/libraries" + "/all" + "/gcmd" + "/cdisc-ct-val";
            CustomPage resp = (CustomPage) client.get(buildPath(pageSpecificPath, params), CustomPage.class);
            List<CDISCCTVal> items = resp.items(CDISCCTVal.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studyvisitlisting from the paged {@code /sdtm/tv?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyVisitListing> getAllGetTvListingsStudiesStudyUidSdtmTv(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudyVisitListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/tv", params), CustomPage.class);
            List<StudyVisitListing> items = resp.items(StudyVisitListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studyarmlisting from the paged {@code /sdtm/ta?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyArmListing> getAllGetTaListingsStudiesStudyUidSdtmTa(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudyArmListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ta", params), CustomPage.class);
            List<StudyArmListing> items = resp.items(StudyArmListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studycriterionlisting from the paged {@code /sdtm/ti?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyCriterionListing> getAllGetTiListingsStudiesStudyUidSdtmTi(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudyCriterionListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ti", params), CustomPage.class);
            List<StudyCriterionListing> items = resp.items(StudyCriterionListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studysummarylisting from the paged {@code /sdtm/ts?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudySummaryListing> getAllGetTsListingsStudiesStudyUidSdtmTs(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudySummaryListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/ts", params), CustomPage.class);
            List<StudySummaryListing> items = resp.items(StudySummaryListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studyelementlisting from the paged {@code /sdtm/te?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyElementListing> getAllGetTeListingsStudiesStudyUidSdtmTe(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudyElementListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/te", params), CustomPage.class);
            List<StudyElementListing> items = resp.items(StudyElementListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Fetch every studydiseasemilestonelisting from the paged {@code /sdtm/tdm?page_size=100} endpoint and return the concatenated list.
     */
    public List<StudyDiseaseMilestoneListing> getAllGetTdmListingsStudiesStudyUidSdtmTdm(String studyUid, String sortBy, String filters, String operator, Boolean totalCount, String studyValueVersion) throws IOException {
        int pageSize = 100;
        List<StudyDiseaseMilestoneListing> all = new ArrayList<>();
        int pageNumber = 1;
        while (true) {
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
            if (studyValueVersion != null) {
                params.put("study_value_version", String.valueOf(studyValueVersion));
            }
            params.put("page_size", String.valueOf(pageSize));
            params.put("page_number", String.valueOf(pageNumber));
            CustomPage resp = (CustomPage) client.get(buildPath("/listings/studies/" + encode(studyUid) + "/sdtm/tdm", params), CustomPage.class);
            List<StudyDiseaseMilestoneListing> items = resp.items(StudyDiseaseMilestoneListing.class);
            if (items == null || items.isEmpty()) {
                break;
            }
            all.addAll(items);
            if (items.size() < pageSize) {
                break;
            }
            pageNumber++;
        }
        return Collections.unmodifiableList(all);
    }
}
