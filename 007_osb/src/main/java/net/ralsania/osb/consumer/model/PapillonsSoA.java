/*
 * Read-only view of a PapillonsSoA payload: the project, study and version header keys are
 * Optional strings, and soa is read as a list of PapillonsSoAItem rows.
 */
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface PapillonsSoA extends ApiResource {
    default Optional<String> project() {
        return getString("project");
    }

    default Optional<String> studyNumber() {
        return getString("study_number");
    }

    default Optional<String> subpart() {
        return getString("subpart");
    }

    default Optional<String> study() {
        return getString("study");
    }

    default Optional<String> apiVersion() {
        return getString("api_version");
    }

    default Optional<String> studyVersion() {
        return getString("study_version");
    }

    /**
     * specified_dt and fetch_dt are returned as raw strings, and no date parsing happens here.
     */
    default Optional<String> specifiedDt() {
        return getString("specified_dt");
    }

    default Optional<String> fetchDt() {
        return getString("fetch_dt");
    }

    default List<PapillonsSoAItem> soa() {
        return getList("soa", PapillonsSoAItem.class);
    }
}
